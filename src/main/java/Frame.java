/** A player profile: name, flag, appearance ids and skills (0-10) from playerdata.txt. */
public final class Frame {
   public byte[] name;
   public byte id;
   public byte flagIndex;
   public byte spriteId;
   public byte paletteId;
   public byte topId;
   public byte bottomId;
   public byte headIndex;
   public byte colorIndex;
   public byte styleIndex;
   public byte speed;
   public byte power;
   public byte spin;
   public byte accuracy;
   public byte reach;
   public byte stamina;
   public byte technique;
}
