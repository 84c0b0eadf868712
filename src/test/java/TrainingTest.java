import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

/** The training game (career map slot 9), played to its success box and to its failure box. */
public class TrainingTest {
	static final int OK = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	MIDlet m;
	TennisCanvas c;

	@After
	public void stop() {
		Emulator.stop();
	}

	void key(int k, String what, BooleanSupplier then) {
		Emulator.key(m, c, k, what, then);
	}

	void hold(int k, int ms) {
		Emulator.hold(m, k, ms);
	}

	Object get(String field) {
		try {
			// MiniGame's fields are private, so they are read through reflection.
			Field f = MiniGame.class.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(c.miniGame);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	int mg(String field) {
		// Read through Number, so byte, short and int fields all come back as an int.
		return ((Number) get(field)).intValue();
	}

	boolean at(int state) {
		return c.screen == 3 && c.state == state && c.menu.ready;
	}

	/** Title, language, main menu item 1 (career), new career, first player, confirm: the map. */
	void toMap() {
		m = Emulator.start("TennisMidlet");
		c = (TennisCanvas) Emulator.screen(m);
		Emulator.waitUntil("title", () -> c.screen == 2 && c.state == 2 && !c.inputLocked);
		key(OK, "language picker", () -> at(19));
		key(OK, "main menu", () -> at(2));
		key(DOWN, "career item", () -> c.menu.selected == 1);
		key(OK, "career menu", () -> at(8));
		key(OK, "player select", () -> at(6));
		key(OK, "confirm", () -> at(28));
		// '1' confirms the player and opens the world map.
		key('1', "map", () -> at(7));
	}

	/** Slot 9 from the map's start slot 10, through loading to the mode's intro box, dismissed. */
	void startTraining(int mode) {
		// Left from the start slot 10 selects slot 9.
		key(LEFT, "slot 9", () -> c.menu.selected == 9);
		key(OK, "training intro", () -> c.screen == 4 && c.state == 12 && c.miniGame.state == mode);
		assertEquals(mode, c.miniGame.mode);
		key(OK, "play", () -> c.miniGame.state == 0);
	}

	@Test
	public void catchingLevelReachesTheGoalAndPaysThePoints() {
		toMap();
		// Setup: training level 3 (mode 4, catching), reached by a player who won levels 0 to 2.
		c.tournamentRounds[9] = 3;
		int money = c.money;
		startTraining(4);
		int goal = mg("goal");
		// Catch thrown balls before they bounce: step in from the baseline, then stay under the
		// lowest ball still coming down.
		while (c.miniGame.state != 9 && c.miniGame.state != 6) {
			assertTrue("time left", mg("timeLeft") > 0);
			Missile ball = null;
			for (int i = 0; i < c.ballCount; i++) {
				Missile b = c.balls[i];
				// Only active balls that are falling (dirY 1) count; the largest y is the lowest
				// on screen, the next one to land.
				if (b.active == 1 && b.dirY == 1 && (ball == null || b.y > ball.y)) {
					ball = b;
				}
			}
			// With no ball falling, the player waits at the centre.
			int x = ball == null ? c.centerX : ball.targetX;
			int score = mg("score");
			// Below y 262, near the baseline, the player steps up first.
			if (c.playerOne.y > 262) {
				hold(UP, 40);
			} else if (c.playerOne.x < x - 3) {
				hold(RIGHT, 40);
			} else if (c.playerOne.x > x + 3) {
				hold(LEFT, 40);
			} else {
				Emulator.sleep(10);
			}
			assertTrue("a catch scores one point, whatever the number of throwers", mg("score") <= score + 1);
		}
		assertTrue("score reached the goal", mg("score") >= goal);
		Emulator.waitUntil("success box", () -> c.miniGame.state == 6);
		int points = c.prizeAmount;
		assertTrue(points > 0);
		Emulator.waitUntil("box text", () -> c.miniGame.stateLength == 600);
		StringBuilder box = new StringBuilder();
		for (byte[] row : (byte[][]) get("textRows")) {
			box.append(new String(row)).append(' ');
		}
		// Followed by a space, so that a prize of 15 does not match 150.
		assertTrue(box + " shows the points", box.toString().contains(points + " "));
		assertEquals(money + points, c.money);
		// Winning level 3 moves the training on to level 4.
		assertEquals(4, c.tournamentRounds[9]);
		key(OK, "back on the map", () -> at(7));
		assertEquals(money + points, c.money);
		assertFalse("slot 9 rests until the rating moves", c.menu.unlocked[9]);
		// The career record holds the new training level and the points.
		SaveStore s = new SaveStore();
		assertTrue(s.open("winb", false));
		byte[] rounds = new byte[11];
		// The record layout read here: 8 + 6 bytes, then 11 round bytes (one a map slot), then
		// three ints, then the money.
		s.readBytes(new byte[8 + 6]);
		s.readBytes(rounds);
		for (int i = 0; i < 3; i++) {
			s.readInt();
		}
		assertEquals(4, rounds[9]);
		assertEquals(money + points, s.readInt());
		s.close();
	}

	@Test
	public void aDiagonalRunCarriesOnUpAndLeftAfterTheKeyIsReleased() {
		toMap();
		c.tournamentRounds[9] = 3; // mode 4, where the player runs freely
		c.controlMode = 1; // the keypad layout: 1 runs up and to the left
		startTraining(4);
		// Held until the run is long enough to carry on (two steps), released well below the net.
		org.microemu.MIDletBridge.getMIDletAccess(m).getDisplayAccess().keyPressed('1');
		Emulator.waitUntil("a run of two steps", () -> c.playerOne.moveRepeat >= 2);
		org.microemu.MIDletBridge.getMIDletAccess(m).getDisplayAccess().keyReleased('1');
		// Action 18 is the run-out after the release; x and y are taken at its start.
		Emulator.waitUntil("the run-out's last steps", () -> c.playerOne.action == 18);
		int x = c.playerOne.x, y = c.playerOne.y;
		Emulator.waitUntil("standing", () -> c.playerOne.action != 18);
		assertTrue("it moved", c.playerOne.x < x);
		assertEquals("up as far as left", c.playerOne.x - x, c.playerOne.y - y);
	}

	@Test
	public void servingLevelIsWonByServingThroughTheTargets() {
		toMap();
		int money = c.money;
		startTraining(1);
		// A tapped serve passes the target rows at heights 26 and 23, around its bounce, under the 28
		// that 30-high targets reach; key 1 sends it through columns x 60 to 86, key 2 x 73 to 99.
		while (c.miniGame.state != 9 && c.miniGame.state != 6) {
			// States 7 and 8 are the failure side, and reaching them fails this test.
			assertTrue("tries left", c.miniGame.state != 8 && c.miniGame.state != 7);
			int side = 0;
			for (Dialog target : (Dialog[]) get("sprites")) {
				// Each shown target (state 1) votes: x under 70 for key 1, over 90 for key 2, and
				// anything between for neither.
				side += target.state != 1 ? 0 : target.x < 70 ? -1 : target.x > 90 ? 1 : 0;
			}
			int before = mg("tries");
			// A tie goes to key 1.
			key(side > 0 ? '2' : '1', "serve", () -> c.playerOne.action == 56);
			// && binds before ||: either a try was used and the player stands ready again, or the
			// game has reached a state from 6 to 9.
			Emulator.waitUntil("the next serve or the end", () -> mg("tries") < before && c.miniGame.state == 0
					&& c.playerOne.action == 53 || c.miniGame.state >= 6 && c.miniGame.state <= 9);
		}
		assertTrue("score reached the goal", mg("score") >= mg("goal"));
		Emulator.waitUntil("success box", () -> c.miniGame.state == 6);
		assertEquals(1, c.tournamentRounds[9]);
		assertTrue("points paid", c.money > money);
	}

	@Test
	public void servingLevelRunsOutOfTriesIntoTheFailureBox() {
		toMap();
		int money = c.money;
		startTraining(1);
		int tries = mg("tries");
		assertTrue(tries > 0);
		// One step left brings the server within 30 of the aim of key 3, which then serves with no
		// side error just wide of the targets (x 60 to 99); each serve's message uses up one try.
		while (c.miniGame.state != 8 && c.miniGame.state != 7) {
			int before = mg("tries");
			while (c.playerOne.x > 145) {
				int x = c.playerOne.x;
				key(LEFT, "a step left", () -> c.playerOne.x < x && c.playerOne.action == 53);
			}
			key('3', "serve", () -> c.playerOne.action == 56);
			// The last try can end the game instead of lowering the count.
			Emulator.waitUntil("a try used", () -> mg("tries") == before - 1 || c.miniGame.state == 8
					|| c.miniGame.state == 7);
			if (c.miniGame.state != 8 && c.miniGame.state != 7) {
				Emulator.waitUntil("next serve", () -> c.miniGame.state == 0 && c.playerOne.action == 53);
			}
		}
		Emulator.waitUntil("failure box", () -> c.miniGame.state == 7);
		assertTrue(mg("score") < mg("goal"));
		key(OK, "back on the map", () -> at(7));
		assertEquals(money, c.money);
		// A failed level pays nothing and leaves the training level at 0.
		assertEquals(0, c.tournamentRounds[9]);
	}
}
