/*
 * Writes ints and bytes through SaveStore and reads them back, and shows that a store missing
 * record 1 fails to open for reading but opens for writing. Each open for writing replaces what
 * the store held before.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** SaveStore through MicroEmulator's record store (the headless host's, kept in memory). */
public class SaveStoreTest {
	@BeforeClass
	public static void host() {
		// Starting the headless host with no MIDlet is enough to make the record store calls work.
		org.microemu.app.Headless.main(new String[0]);
	}

	@Test
	public void readsBackTheLastWriteOfIntsAndBytes() {
		SaveStore s = new SaveStore();
		assertTrue(s.open("test", true));
		s.writeInt(99);
		s.close();
		// This second write replaces the 99, so the read below gets 258 first.
		assertTrue(s.open("test", true));
		s.writeInt(258);
		s.writeInt(-7);
		s.writeBytes(new byte[] {1, -2, 3});
		s.close();

		assertTrue(s.open("test", false));
		assertEquals(258, s.readInt());
		assertEquals(-7, s.readInt());
		byte[] b = new byte[3];
		s.readBytes(b);
		assertArrayEquals(new byte[] {1, -2, 3}, b);
		s.close();
	}

	@Test
	public void aStoreWithoutItsRecordDoesNotOpenForReading() throws Exception {
		// As a failed save leaves it: the store exists, record 1 does not.
		javax.microedition.rms.RecordStore.openRecordStore("empty", true).closeRecordStore();
		SaveStore s = new SaveStore();
		// Reading needs record 1 to exist, not just the store.
		assertFalse(s.open("empty", false));
		assertTrue(s.open("empty", true));
		s.writeInt(5);
		s.close();
		assertTrue(s.open("empty", false));
		assertEquals(5, s.readInt());
		s.close();
	}
}
