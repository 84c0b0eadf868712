import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The career through the real MIDlet: new/continue, an event's match, the shop, the skills. */
public class CareerTest {
	/**
	 * Path of a JAD that turns the tester cheat on, passed to every fresh start.
	 */
	static String jad;
	MIDlet m;
	TennisCanvas c;

	@BeforeClass
	public static void cheatJad() throws Exception {
		// The tester cheat ('*' ends the match as won) stands in for playing the rallies out.
		File f = Files.createTempDirectory("career").resolve("cheat.jad").toFile();
		// Only this property line; MicroEmulator reads it through its --propertiesjad option.
		Files.write(f.toPath(), "Default-Cheat: ON\n".getBytes());
		// deleteOnExit works in reverse order of registration, so the file goes before its
		// directory, which must be empty to be deleted.
		f.deleteOnExit();
		f.getParentFile().deleteOnExit();
		jad = f.getPath();
	}

	@After
	public void stop() {
		Emulator.stop();
	}

	void key(int k) {
		Emulator.press(m, k);
		// A pause after each key, so the game takes it in before the next one comes.
		Emulator.sleep(200);
	}

	void at(int screen, int state) {
		// On screen 3, the menus, the menu must also report ready; other screens have no such
		// check.
		Emulator.waitUntil(screen + "/" + state, () -> c.screen == screen && c.state == state && !c.inputLocked
				&& (screen != 3 || c.menu.ready));
		Emulator.sleep(150);
	}

	void boot(boolean restart) {
		// A restart keeps the record store, so the saved career and settings survive; a fresh
		// start begins with an empty store.
		m = restart ? Emulator.restart() : Emulator.start("TennisMidlet", "--propertiesjad", jad);
		c = (TennisCanvas) Emulator.screen(m);
		at(2, 2);
		key(Emulator.OK);
		// Only a fresh store shows the language picker (state 19); after a restart the title leads
		// straight to the main menu.
		if (!restart) {
			at(3, 19);
			key(Emulator.OK);
		}
		at(3, 2);
		// Down to the career item.
		key(Emulator.DOWN);
		key(Emulator.OK);
		at(3, 8);
	}

	/** Main menu › Career › new › second profile › '1': the world map. */
	void newCareer() {
		boot(false);
		key(Emulator.OK);
		at(3, 6);
		key(Emulator.RIGHT);
		key(Emulator.OK);
		at(3, 28);
		key('1');
		at(3, 7);
	}

	/** Back to the map and the main menu, a restart, then Continue: the world map again. */
	void leaveRestartContinue() {
		key(Emulator.BACK);
		at(3, 7);
		key(Emulator.BACK);
		at(3, 2);
		boot(true);
		key(Emulator.OK);
		at(3, 7);
	}

	/** From the preview: OK, the career pre-match page, OK, play. */
	void startMatch() {
		key(Emulator.OK);
		at(4, 4);
		// Page 11 is the career pre-match page.
		assertEquals(11, c.menuPage);
		key(Emulator.OK);
		at(4, 2);
	}

	@Test
	public void newCareerContinuesAfterRestart() {
		newCareer();
		assertEquals(1, c.careerStarted);
		assertEquals(100, c.rating);
		key(Emulator.BACK);
		at(3, 2);
		boot(true);
		assertEquals("the cursor starts on continue", 1, c.menu.selected);
		key(Emulator.OK);
		at(3, 7);
		assertEquals("the chosen player", 1, c.playerIndex);
		assertEquals("the rating", 100, c.rating);
		key(Emulator.BACK);
		at(3, 2);
		key(Emulator.OK);
		at(3, 8);
		key(Emulator.DOWN); // wraps to "new": a saved career asks before it is overwritten
		key(Emulator.OK);
		at(3, 18);
		key('2');
		at(3, 8);
		assertEquals(1, c.careerStarted);
	}

	@Test
	public void eventMatchWinPaysAndLossResetsTheRound() {
		newCareer();
		for (int i = 0; i < 6; i++) {
			// Six lefts from the start slot 10 land on slot 4.
			key(Emulator.LEFT); // slot 4 needs a rating of 60 or better
		}
		assertEquals(4, c.menu.selected);
		key(Emulator.OK);
		Emulator.sleep(400);
		assertEquals("a locked event does not open", 7, c.state);
		// Four more lefts reach slot 0, the first event, with a prize of 100.
		for (int i = 0; i < 4; i++) {
			key(Emulator.LEFT);
		}
		key(Emulator.OK);
		at(3, 9);
		assertEquals(100, c.prizeAmount);
		startMatch();
		key('*');
		at(3, 9); // the next round's preview
		assertEquals(100, c.money);
		// Lower is better: the win takes the rating from 100 to 90, and the loss below adds 5.
		assertEquals(90, c.rating);
		assertEquals(1, c.tournamentRounds[0]);
		startMatch();
		c.matchEvent = 5; // the match lost, as the scoring decides it when the player loses the last point
		at(3, 7);
		assertEquals(100, c.money);
		assertEquals(95, c.rating);
		assertEquals(0, c.tournamentRounds[0]);
	}

	/** Waits for the shop's message box to show this text. */
	void until(String message) {
		// Only the first line of the box is compared.
		Emulator.waitUntil(message, () -> c.menu.extraText != null && message.equals(new String(c.menu.extraText[0])));
	}

	@Test
	public void shopChecksMoneyAndBuys() {
		newCareer();
		key(Emulator.LEFT);
		key(Emulator.LEFT);
		key(Emulator.OK);
		at(3, 12);
		key(Emulator.OK);
		until("NOT ENOUGH MONEY.");
		// '1' closes the box; the money and the item stay as they were.
		key('1');
		assertEquals(0, c.money);
		assertEquals(-1, c.itemLevels[0]);
		c.money = 200; // as if won in events
		key(Emulator.OK);
		until("BUY THIS ITEM?;1 YES;2 NO");
		key('1');
		until("ITEM BOUGHT.;THANK YOU.");
		// 200 less the first item's price of 150 leaves 50.
		assertEquals(50, c.money);
		assertEquals(0, c.itemLevels[0]);
		// Five downs reach the sixth item, whose price is the remaining 50.
		for (int i = 0; i < 5; i++) {
			key(Emulator.DOWN);
		}
		key(Emulator.OK);
		key('1');
		Emulator.waitUntil("item 6 bought", () -> c.money == 0);
		assertEquals(0, c.itemLevels[5]);
		// Bought once, the sixth item is already at its top level.
		key(Emulator.OK);
		until("THIS ITEM IS AT ITS TOP LEVEL.");
		leaveRestartContinue();
		assertEquals(0, c.itemLevels[0]);
		assertEquals(0, c.itemLevels[5]);
		assertEquals(0, c.money);
	}

	@Test
	public void skillPointsCostByLevel() {
		newCareer();
		key(Emulator.OK); // the cursor starts on slot 10, the profile
		at(3, 10);
		c.skillPoints = 4; // earned in matches
		int speed = c.skillLevels[0];
		key(Emulator.OK);
		Emulator.waitUntil("a skill point spent", () -> c.skillLevels[0] == speed + 1);
		// A low level costs one point, so 4 becomes 3.
		assertEquals(3, c.skillPoints);
		c.skillLevels[3] = 70; // a high level costs 3
		key(Emulator.DOWN);
		// Two downs from speed reach skill row 3.
		key(Emulator.DOWN);
		key(Emulator.OK);
		Emulator.waitUntil("three skill points spent", () -> c.skillLevels[3] == 71);
		assertEquals(0, c.skillPoints);
		// With no points left, OK is taken but the level stays.
		key(Emulator.OK);
		assertEquals("no points, no change", 71, c.skillLevels[3]);
		// Right moves on to the next page, state 11.
		key(Emulator.RIGHT);
		at(3, 11);
		leaveRestartContinue();
		assertEquals(speed + 1, c.skillLevels[0]);
		assertEquals(71, c.skillLevels[3]);
	}
}
