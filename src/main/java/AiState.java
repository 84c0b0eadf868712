/** Integer trigonometry for ball arcs: degrees in, results scaled by 64 (sin(90) = 64, cos(90) = 0). */
public final class AiState {
   // Quarter-wave table: round(64 * sin(d)) for d = 0..90.
   private static final byte[] SINE = new byte[]{
      0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18, 19, 20, 21,
      22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 39, 40,
      41, 42, 43, 44, 44, 45, 46, 47, 48, 48, 49, 50, 50, 51, 52, 52, 53, 54, 54, 55,
      55, 56, 57, 57, 58, 58, 58, 59, 59, 60, 60, 61, 61, 61, 62, 62, 62, 62, 63, 63,
      63, 63, 63, 64, 64, 64, 64, 64, 64, 64, 64};

   public AiState() {
   }

   /** Any angle is accepted; it is reduced to 0..359 and folded onto the 0..90 table. */
   public final int sin(int degrees) {
      // Java's % keeps the dividend's sign: -30 % 360 is -30, which the next step lifts to 330.
      int angle = degrees % 360;
      if (angle < 0) {
         angle += 360;
      }

      if (angle <= 90) {
         return SINE[angle];
      } else if (angle <= 180) {
         // The second quadrant mirrors the first: sin(150) reads SINE[30] = 32.
         return SINE[180 - angle];
      } else if (angle <= 270) {
         return -SINE[angle - 180];
      }

      return -SINE[360 - angle];
   }

   public final int cos(int degrees) {
      // Reduced first so that adding 90 cannot overflow; cos(0) = sin(90) = 64.
      return this.sin(degrees % 360 + 90);
   }
}
