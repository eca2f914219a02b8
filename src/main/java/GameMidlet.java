import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas, makes it current and runs its loop.
 */
public final class GameMidlet extends MIDlet {

	public static GameMidlet instance;
	private MainCanvas screen;
	private boolean destroyed;

	public GameMidlet() {
		instance = this;
	}

	protected final void startApp() {
		// The first start builds the canvas and starts its loop thread; a resume after pauseApp
		// only clears the canvas's hidden flag.
		if (this.screen == null) {
			this.screen = new DCSweet();
			Display.getDisplay(this).setCurrent(this.screen);
			new Thread(this.screen).start();
		} else {
			this.screen.showNotify();
		}
	}

	protected final void pauseApp() {
		this.screen.hideNotify();
	}

	public final void destroyApp(boolean unconditional) {
		// The run loop also calls this once it ends, and the platform may call it first; the flag
		// turns the second call into a no-op.
		if (this.destroyed) {
			return;
		}
		this.destroyed = true;
		if (this.screen != null) {
			// Stops the canvas loop, which then calls this method again and returns at the flag.
			this.screen.exitRequested = true;
		}
		Device.stopSound();
		notifyDestroyed();
	}

	/** Asks the platform to open the URL; false when it cannot. */
	public static boolean openUrl(String url) {
		try {
			instance.platformRequest(url);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
