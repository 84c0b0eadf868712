/*
 * Drives the MIDlet in the headless emulator by key presses and checks the canvas's public screen
 * and state fields after each step. Each test starts the MIDlet and reaches the title through
 * open, and most go through the language picker to the main menu with toMainMenu. The key method
 * hands every press to Emulator.key, so a press waits until the game takes input and then waits
 * for its own condition. The stop method ends the MIDlet after every test, so each start gets a
 * fresh instance and record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;

/** Start, options, help, about, exit and the tester cheats, pressed as a player would. */
public class MenuJobsTest {
	/**
	 * The same key codes as Emulator's constants, kept here so the tests read short.
	 */
	static final int OK = -5, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	/**
	 * Each test gets its own folder, removed after it; only the cheat test writes its jad file
	 * there.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MIDlet m;
	TennisCanvas c;

	/**
	 * Runs after every test, passed or failed, so no MIDlet or game thread carries over into the
	 * next test.
	 */
	@After
	public void stop() {
		Emulator.stop();
	}

	void open(MIDlet midlet) {
		m = midlet;
		c = (TennisCanvas) Emulator.screen(m);
		// Screen 2, state 2 with input unlocked is the title that every other step starts from.
		Emulator.waitUntil("title", () -> c.screen == 2 && c.state == 2 && !c.inputLocked);
	}

	/** Waits for set-up input and the last key counted off (else a press is lost), presses, waits. */
	void key(int k, String what, BooleanSupplier then) {
		Emulator.key(m, c, k, what, then);
	}

	/**
	 * A menu state counts as reached only on screen 3 and once the menu reports ready.
	 */
	boolean at(int state) {
		return c.screen == 3 && c.state == state && c.menu.ready;
	}

	/**
	 * Extra arguments go to Emulator.start. On a fresh store the first OK shows the language
	 * picker (state 19) before the main menu (state 2).
	 */
	void toMainMenu(String... extra) {
		open(Emulator.start("TennisMidlet", extra));
		key(OK, "language picker", () -> at(19));
		key(OK, "main menu", () -> at(2));
	}

	/**
	 * Presses DOWN until the cursor is on the item, each press waiting for the selection to
	 * change; pick(2, 13) from item 0 presses DOWN twice, then OK opens state 13.
	 */
	void pick(int item, int state) {
		while (c.menu.selected != item) {
			int was = c.menu.selected;
			key(DOWN, "next item", () -> c.menu.selected != was);
		}
		key(OK, "state " + state, () -> at(state));
	}

	/**
	 * The frame delay is private, so it is read through reflection.
	 */
	int frameDelay() throws Exception {
		java.lang.reflect.Field f = TennisCanvas.class.getDeclaredField("frameDelay");
		f.setAccessible(true);
		return f.getInt(c);
	}

	@Test
	public void startShowsLogoTitleLanguagePickerThenMainMenu() {
		m = Emulator.start("TennisMidlet");
		c = (TennisCanvas) Emulator.screen(m);
		// Screen 1, the logo, comes before the title.
		Emulator.waitUntil("logo", () -> c.screen == 1);
		open(m);
		key(OK, "language picker", () -> at(19));
		key(DOWN, "second language", () -> c.menu.selected == 1);
		key(OK, "main menu", () -> at(2));
		assertEquals(1, c.languageId);
		key('#', "nothing", () -> true); // no cheats without Default-Cheat: ON
		Emulator.sleep(300);
		assertEquals(1, c.languageId);
	}

	@Test
	public void optionsAreSavedAndLoadedAfterRestart() throws Exception {
		toMainMenu();
		pick(2, 13);
		key(OK, "controls", () -> at(20));
		key(RIGHT, "layout B", () -> c.menu.selected == 1);
		key(OK, "options", () -> at(13) && c.controlMode == 1);
		key(DOWN, "music row", () -> c.menu.selected == 1);
		key(RIGHT, "music off", () -> c.soundEnabled == 0);
		key(DOWN, "difficulty row", () -> c.menu.selected == 2);
		key(RIGHT, "difficulty 2", () -> c.difficulty == 2);
		// Difficulty 2 also sets the frame delay to 30 ms.
		assertEquals(30, frameDelay());
		key(DOWN, "language row", () -> c.menu.selected == 3);
		key(OK, "language", () -> at(21));
		key(DOWN, "language 1", () -> c.menu.selected == 1);
		key(DOWN, "language 2", () -> c.menu.selected == 2);
		key(OK, "options", () -> at(13) && c.languageId == 2);
		key(BACK, "main menu", () -> at(2));

		// The restart keeps the record store, so the saved language means OK on the title goes
		// straight to the main menu.
		open(Emulator.restart());
		key(OK, "main menu, no language picker", () -> at(2));
		assertEquals(1, c.controlMode);
		assertEquals(0, c.soundEnabled);
		assertEquals(2, c.difficulty);
		assertEquals(30, frameDelay());
		assertEquals(2, c.languageId);
	}

	@Test
	public void helpTopicIsPagedWithLeftAndRight() {
		toMainMenu();
		pick(3, 14);
		key(OK, "help page", () -> at(22) && c.menu.selected == 0);
		assertEquals(1, c.menu.maxIndex); // the first topic runs over two pages
		key(RIGHT, "page 2", () -> c.menu.selected == 1);
		// RIGHT on the last page changes nothing, so the condition is already true; the sleep
		// gives a wrong page turn time to show.
		key(RIGHT, "still page 2", () -> true);
		Emulator.sleep(300);
		assertEquals(1, c.menu.selected);
		key(LEFT, "page 1", () -> c.menu.selected == 0);
		key(BACK, "topics", () -> at(14) && c.menu.selected == 0);
		key(BACK, "main menu", () -> at(2));
	}

	@Test
	public void aboutOpensAndBackReturns() {
		toMainMenu();
		pick(4, 15);
		assertTrue(c.menu.textLines.length > 4);
		key(BACK, "main menu", () -> at(2) && c.menu.selected == 4);
	}

	@Test
	public void exitTwoGoesBackOneEndsTheMidlet() {
		toMainMenu();
		// UP from item 0 wraps to the last item, 6, the exit.
		key(UP, "exit item", () -> c.menu.selected == 6);
		key(OK, "exit prompt", () -> at(17));
		// '2' answers no: the main menu returns with the cursor still on exit.
		key('2', "main menu", () -> at(2) && c.menu.selected == 6);
		key(OK, "exit prompt", () -> at(17));
		Emulator.waitUntil("input", () -> c.pressCount == 0 && c.releaseCount == 0);
		// only the press: the MIDlet is gone before a release could be sent
		MIDletBridge.getMIDletAccess(m).getDisplayAccess().keyPressed('1');
		// The MIDlet's context is gone once '1' has destroyed it.
		Emulator.waitUntil("MIDlet destroyed", () -> MIDletBridge.getMIDletContext(m) == null);
	}

	@Test
	public void cheatKeysCycleLanguageAndEndMatchAndTraining() throws Exception {
		// The Default-Cheat: ON property turns on the tester keys '#' and '*'.
		File jad = tmp.newFile("cheat.jad");
		Files.write(jad.toPath(), "Default-Cheat: ON\n".getBytes("US-ASCII"));
		toMainMenu("--propertiesjad", jad.getPath());
		for (int i = 1; i <= 6; i++) {
			// Each '#' moves to the next of six languages and wraps: from 0, presses 1 to 6 give
			// 1, 2, 3, 4, 5 and then 0.
			int lang = i % 6;
			key('#', "language " + lang, () -> c.languageId == lang);
		}
		// quick match: settings, player, confirm with '1', preview, match
		pick(0, 5);
		key(OK, "player select", () -> at(6));
		key(OK, "confirm", () -> at(28));
		key('1', "preview", () -> at(9));
		key(OK, "match", () -> c.screen == 4 && c.state == 2 && !c.inputLocked);
		// '*' ends the match at once; state 6 with page 10 is the match-over page, where '2'
		// leaves to the main menu.
		key('*', "match over", () -> c.screen == 4 && c.state == 6 && c.menuPage == 10);
		key('2', "main menu", () -> at(2));
		// career: new, player, confirm, world map, training slot 9
		pick(1, 8);
		key(OK, "player select", () -> at(6));
		key(OK, "confirm", () -> at(28));
		key('1', "world map", () -> at(7));
		key(UP, "training slot", () -> c.menu.selected == 9);
		// A mini-game state other than 0 is its intro box; OK dismisses it and play runs in state
		// 0.
		key(OK, "training", () -> c.screen == 4 && c.state == 12 && c.miniGame.state != 0);
		key(OK, "training play", () -> c.miniGame.state == 0);
		// Either state may be seen first, since state 9 can pass before the poll and give way to
		// the result box, state 6.
		key('*', "goal reached", () -> c.miniGame.state == 9 || c.miniGame.state == 6);
		Emulator.waitUntil("result box", () -> c.miniGame.state == 6);
		key(OK, "world map", () -> at(7));
	}
}
