/** Created once by TennisCanvas.init(); no file reads any setting from it. */
public final class GameConfig {
   /**
    * With no fields, one instance is as good as another.
    */
   public GameConfig() {
   }
}
