import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

/** A quick match from the main menu to the last point, pressed as a player would. */
public class QuickMatchTest {
	static final int OK = -5, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	MIDlet m;
	TennisCanvas c;

	@After
	public void stop() {
		Emulator.stop();
	}

	/** Waits until the last key is counted off (else a press is lost), presses, waits. */
	void key(int k, String what, BooleanSupplier then) {
		Emulator.key(m, c, k, what, then);
	}

	/** Holds a key down for a while, as the serve meter needs. */
	void hold(int k, long ms) {
		Emulator.hold(m, k, ms);
	}

	boolean at(int state) {
		return c.screen == 3 && c.state == state && c.menu.ready;
	}

	boolean toServe() {
		// Player one is to serve (role 0), stands ready (action 53) and no ball is in play.
		return c.screen == 4 && c.state == 2 && c.matchEvent == 0 && !c.inputLocked && c.playerOne.role == 0
				&& c.playerOne.action == 53 && c.balls[0].active == 0;
	}

	@Test
	public void playsTheShortestMatchAtTheFastestSpeedToItsEnd() {
		m = Emulator.start("TennisMidlet");
		c = (TennisCanvas) Emulator.screen(m);
		Emulator.waitUntil("title", () -> c.screen == 2 && c.state == 2 && !c.inputLocked);
		key(OK, "language picker", () -> at(19));
		key(OK, "main menu", () -> at(2));
		// Options: difficulty 3 of 3 is also the fastest game speed (30 ms a frame).
		key(DOWN, "item 1", () -> c.menu.selected == 1);
		key(DOWN, "item 2", () -> c.menu.selected == 2);
		key(OK, "options", () -> at(13));
		key(DOWN, "row 1", () -> c.menu.selected == 1);
		key(DOWN, "row 2", () -> c.menu.selected == 2);
		// Difficulty counts from 0, so 2 is the third of three.
		key(RIGHT, "difficulty 3", () -> c.difficulty == 2);
		key(BACK, "main menu", () -> at(2));
		key(UP, "item 1", () -> c.menu.selected == 1);
		key(UP, "item 0", () -> c.menu.selected == 0);

		// Quick match: the shortest length (3 games), the strongest opponent, the first player.
		key(OK, "match settings", () -> at(5));
		// The default length is already the shortest, 3 games.
		assertEquals(3, c.setCount);
		key(DOWN, "opponent row", () -> c.menu.selected == 1);
		// Left wraps round to strength 3, the strongest.
		key(LEFT, "strength wraps to 3", () -> c.opponentLevel == 3);
		key(OK, "player select", () -> at(6));
		key(OK, "opponent picked, confirm", () -> at(28));
		// The game picks the opponent, one of 25 profiles.
		assertTrue(c.opponentIndex >= 0 && c.opponentIndex < 25);
		key('1', "preview", () -> at(9));
		key(OK, "play", () -> c.screen == 4 && c.state == 2 && !c.inputLocked);
		assertEquals(3, c.rally.gamesPerSet);
		// Format 1 plays a single set, as the check of games[1] below bears out.
		assertEquals(1, c.rally.matchFormat);

		// Serve with 2 held for a quarter second on every service point; never return a ball.
		Set<Integer> events = new HashSet<Integer>();
		// The whole match must end within 170 seconds.
		long end = System.currentTimeMillis() + 170000;
		while (!(c.state == 6 && c.menuPage == 10)) {
			assertTrue("match ended in time", System.currentTimeMillis() < end);
			events.add((int) c.matchEvent);
			// Whenever the computer is to serve, its x must lie inside the short rectangle.
			if (c.playerTwo.role == 0 && c.matchEvent == 0 && c.balls[0].active == 0) {
				int x = c.playerTwo.serveX, left = c.rally.shortRectX;
				assertTrue("the computer serves from x " + x, x > left && x < left + c.rally.shortRectW);
			}
			if (toServe()) {
				hold('2', 250);
				// Waits until the server leaves the ready action, or a call ends the point.
				Emulator.waitUntil("serve struck", () -> c.playerOne.action != 53 || c.matchEvent != 0);
			}
			// Polled every 5 ms, so that short-lived matchEvent values are collected.
			Emulator.sleep(5);
		}

		// The scoreboard: one set, won by 2 games or on the tiebreak (4-3), the winner called.
		int mine = c.playerOne.games[0], theirs = c.playerTwo.games[0];
		int won = Math.max(mine, theirs), lost = Math.min(mine, theirs);
		// 3-0 and 3-1 pass by two games, 4-3 only as the tiebreak, and 5-3 also passes.
		assertTrue(mine + "-" + theirs, won >= 3 && (won - lost >= 2 || won == 4 && lost == 3));
		// Event 4 calls a win for player one, 5 a loss.
		assertTrue("the winner is called", events.contains(mine > theirs ? 4 : 5));
		// 13 and 12 call points and games; 15 and 16 call the set won or lost.
		assertTrue("points, games and the set were called", events.contains(13) && events.contains(12)
				&& events.contains(mine > theirs ? 15 : 16));
		// No games are played in a second set.
		assertEquals(0, c.playerOne.games[1] + c.playerTwo.games[1]);

		// 1: a rematch from 0-0; Back, then 4 quits to the main menu.
		key('1', "rematch", () -> c.screen == 4 && c.state == 2 && !c.inputLocked);
		// The rematch starts at 0-0 in both games and points.
		assertEquals(0, c.playerOne.games[0] + c.playerTwo.games[0] + c.playerOne.points + c.playerTwo.points);
		key(BACK, "pause", () -> c.state == 6 && c.menuPage == 0);
		key('4', "main menu", () -> at(2));
	}
}
