/*
 * Serializes save data into one RMS record through a shared cursor. To save, open in write mode,
 * call writeInt and writeBytes, then close to store the bytes. To load, open in read mode, call
 * readInt and readBytes in the same order, then close. Integers take four big-endian bytes, and
 * every call advances offset.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveStore {
   private RecordStore recordStore = null;
   private int offset = 0;
   private boolean writeMode = false;
   /**
    * In write mode this holds 128 bytes, so writes that run past that end throw.
    */
   byte[] buffer = null;

   public final boolean open(String name, boolean write) {
      offset = 0;
      try {
         if (write) {
        	// Deleting first means the new store's only record is id 1, which read mode fetches.
        	RecordStore.deleteRecordStore(name);
         }
      } catch (Exception e) {
      }
      writeMode = write;
      try {
         recordStore = RecordStore.openRecordStore(name, write);
      } catch (RecordStoreException e) {
         return false;
      }

      if (writeMode) {
         buffer = new byte[128];
      } else {
         try {
            buffer = recordStore.getRecord(1);
         } catch (RecordStoreException e) {
            close();
            return false;
         }
      }
      return true;
   }

   public final void close() {
      try {
         if (writeMode) {
            // Only the bytes written so far, up to offset, are stored.
            recordStore.addRecord(buffer, 0, offset);
         }
      } catch (RecordStoreException e) {
         System.out.println("save error = " + e);
      }
      try {
         recordStore.closeRecordStore();
      } catch (RecordStoreException e) {
      }
      recordStore = null;
      buffer = null;
   }

   public final int readInt() {
      int result = bytesToInt(buffer, offset);
      offset += 4;
      return result;
   }

   public static final int bytesToInt(byte[] source, int pos) {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            // The most significant byte comes first, so bytes 00 00 01 02 give 258.
            result += (source[pos + i] & 0xff) << (24 - (i * 8));
        }
        return result;
    }

   public final void readBytes(byte[] output) {
      System.arraycopy(buffer, offset, output, 0, output.length);
      offset += output.length;
   }

   public final void writeInt(int input) {
      intToBytes(buffer, offset, input);
      offset += 4;
   }

   public static final void intToBytes(byte[] output, int pos, int input) {
      for (int i = 0; i < 4; i++) {
         output[pos + i] = (byte)((input >> (24 - (i * 8))) & 0xff);
      }
   }

   public final void writeBytes(byte[] input) {
      System.arraycopy(input, 0, buffer, offset, input.length);
      offset += input.length;
   }

}
