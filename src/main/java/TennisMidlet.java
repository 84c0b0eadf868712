import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class TennisMidlet extends MIDlet {
	private TennisCanvas canvas;

	protected final void startApp() {
		// startApp runs again on every resume, so the one canvas (and its game thread) is made
		// only once. A resume calls showNotify itself, because a host may not.
		if (this.canvas == null) {
			this.canvas = new TennisCanvas(this);
			Display.getDisplay(this).setCurrent(this.canvas);
		} else {
			this.canvas.showNotify();
		}
	}

	protected final void pauseApp() {
		// Null until the first startApp.
		if (this.canvas != null) {
			this.canvas.hideNotify();
		}
	}

	protected final void destroyApp(boolean unconditional) {
		// destroyApp can come from the paused state before any startApp, when no canvas exists
		// yet.
		if (this.canvas != null) {
			this.canvas.stopSound();
		}
	}

}
