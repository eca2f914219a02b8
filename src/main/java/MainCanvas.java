import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that runs the game loop: update with the elapsed time,
 * repaint, and hand on key and soft-key command events.
 */
public abstract class MainCanvas extends Canvas implements Runnable {

	public static MainCanvas current;
	/** Set by a screen that wants to be repainted on the next frame. */
	public static boolean dirty;
	public boolean exitRequested;
	private boolean repaintRequested;
	private boolean hidden;

	protected MainCanvas() {
		setFullScreenMode(true);
		current = this;
	}

	/** Advances the screen by the elapsed milliseconds. */
	public abstract void update(int elapsedMs);

	public abstract void paint(Graphics g);

	/** Key event: evt 0 press, 1 release, 2 repeat, 3 soft-key command (key = command id). */
	public abstract void handleKey(int key, int evt);

	/** Application event: 1 hidden (the game pauses), 5 back to the main menu. */
	public abstract void handleAction(int type);

	public abstract String[][] getMenuItems();

	public abstract String formatInt(int i);

	public final void requestRepaint() {
		this.repaintRequested = true;
	}

	public final void run() {
		long last = System.currentTimeMillis();
		while (!this.exitRequested) {
			long now = System.currentTimeMillis();
			// Update runs under the canvas lock, like dispatch, so key handlers never run in the
			// middle of an update.
			synchronized (this) {
				// Elapsed ms since the last frame: about 0 on the first, else the work plus the 30
				// ms sleep.
				update((int) (now - last));
			}
			last = now;
			if (this.exitRequested) {
				break;
			}
			// While hidden, frames are painted only when a screen sets dirty or calls
			// requestRepaint.
			if (!this.hidden || dirty || this.repaintRequested) {
				dirty = false;
				this.repaintRequested = false;
				repaint();
				// Waits until paint has finished, so the next update does not run alongside it.
				serviceRepaints();
			}
			try {
				Thread.sleep(30L);
			} catch (InterruptedException e) {
			}
		}
		// Leaving the loop ends the application; destroyApp ignores the repeated call.
		GameMidlet.instance.destroyApp(true);
	}

	private synchronized void dispatch(int key, int evt) {
		int command = Device.getSoftKeyCommand(key);
		// A soft key becomes command event 3 on press only; its release and repeats are dropped.
		if (command != -1) {
			if (evt == 0) {
				handleKey(command, 3);
			}
			return;
		}
		handleKey(key, evt);
	}

	protected final void keyPressed(int key) {
		dispatch(key, 0);
	}

	protected final void keyReleased(int key) {
		dispatch(key, 1);
	}

	protected final void keyRepeated(int key) {
		dispatch(key, 2);
	}

	protected final void hideNotify() {
		this.hidden = true;
		handleAction(1);
	}

	protected final void showNotify() {
		this.hidden = false;
	}
}
