/** A player profile: name, flag, appearance ids and skills (0-10) from playerdata.txt. */
public final class Frame {
   public byte[] name;
   public byte flagIndex;
   public byte spriteId;
   public byte paletteId;
   public byte topId;
   public byte bottomId;
   /**
    * Speed through reach are the five skills, each 0 to 10.
    */
   public byte speed;
   public byte power;
   public byte spin;
   public byte accuracy;
   public byte reach;
}
