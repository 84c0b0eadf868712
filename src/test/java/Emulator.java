import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs a MIDlet in MicroEmulator's headless host inside this JVM, with the system class loader so
 * that tests see the same classes, and a fresh in-memory record store on every start().
 */
final class Emulator {
	/**
	 * Game-action key codes of the emulated device; the digit, '*' and '#' keys are sent by their
	 * character codes.
	 */
	static final int OK = -5, SELECT = -6, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/** Starts the MIDlet; extra arguments go to MicroEmulator, e.g. "--propertiesjad", path. */
	static MIDlet start(String midletClass, String... extra) {
		List<String> args = new ArrayList<String>();
		// The system class loader lets the tests cast the current Displayable to TennisCanvas.
		args.add("--usesystemclassloader");
		// The tests' screen coordinates assume this 240 by 320 screen.
		args.add("--resizableDevice");
		args.add("240");
		args.add("320");
		args.add(midletClass);
		for (String a : extra) {
			args.add(a);
		}
		Headless.main(args.toArray(new String[0]));
		return current(midletClass);
	}

	/** Destroys the MIDlet and starts a new instance; record stores are kept. */
	static MIDlet restart() {
		// Read before the restart, because the current MIDlet changes.
		String name = MIDletBridge.getCurrentMIDlet().getClass().getName();
		// The old instance's threads are listed before the new one starts, so only they are
		// stopped.
		List<Thread> old = midletThreads();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		stopAll(old);
		return current(name);
	}

	/** Destroys the running MIDlet, if any, and ends the threads it started. */
	static void stop() {
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		try {
			// Nothing to destroy when no MIDlet started or it is already gone.
			if (m != null && MIDletBridge.getMIDletAccess(m) != null) {
				MIDletBridge.getMIDletAccess(m).destroyApp(true);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		stopAll(midletThreads());
	}

	/** The Displayable current on the MIDlet's Display, once there is one. */
	static Displayable screen(MIDlet m) {
		waitUntil("a current Displayable", () -> Display.getDisplay(m).getCurrent() != null);
		return Display.getDisplay(m).getCurrent();
	}

	/** A key press and release as the device's keypad sends them, through the event queue. */
	static void press(MIDlet m, int keyCode) {
		MIDletBridge.getMIDletAccess(m).getDisplayAccess().keyPressed(keyCode);
		// A short gap, so the press and the release arrive as separate events.
		sleep(50);
		MIDletBridge.getMIDletAccess(m).getDisplayAccess().keyReleased(keyCode);
	}

	/** Waits until the game takes input and the last key is counted off (else a press is lost), presses, then waits for what follows. */
	static void key(MIDlet m, TennisCanvas c, int k, String what, BooleanSupplier then) {
		waitUntil("input", () -> !c.inputLocked && (c.screen != 3 || c.menu.ready) && c.pressCount == 0 && c.releaseCount == 0);
		press(m, k);
		waitUntil(what, then);
	}

	/** Holds a key down for a while, as the serve meter needs. */
	static void hold(MIDlet m, int k, long ms) {
		MIDletBridge.getMIDletAccess(m).getDisplayAccess().keyPressed(k);
		sleep(ms);
		MIDletBridge.getMIDletAccess(m).getDisplayAccess().keyReleased(k);
	}

	static void waitUntil(String what, BooleanSupplier condition) {
		// Each wait gets 15 seconds; past that, the test fails with the description of what it
		// waited for.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static MIDlet current(String midletClass) {
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		// The current MIDlet must be of the requested class, or else the start failed.
		if (m == null || !m.getClass().getName().equals(midletClass)) {
			throw new AssertionError(midletClass + " did not start");
		}
		return m;
	}

	/** Live threads running a class of the default package: the ones the MIDlet started. */
	private static List<Thread> midletThreads() {
		List<Thread> found = new ArrayList<Thread>();
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] s = e.getValue();
			// A thread built from a Runnable has Thread.run as its bottom frame; the frame above
			// it is the Runnable's run.
			int i = s.length - 1;
			if (i > 0 && s[i].getClassName().equals("java.lang.Thread")) {
				i--;
			}
			// A class name with no dot belongs to the default package, where the game's classes
			// are.
			if (i >= 0 && s[i].getMethodName().equals("run") && s[i].getClassName().indexOf('.') < 0) {
				found.add(e.getKey());
			}
		}
		return found;
	}

	/** The game loop never returns, so its thread is stopped rather than asked to end. */
	@SuppressWarnings({"deprecation", "removal"})
	private static void stopAll(List<Thread> threads) {
		for (Thread t : threads) {
			t.stop();
		}
	}
}
