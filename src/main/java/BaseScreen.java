import javax.microedition.lcdui.Graphics;

/**
 * A task that runs over the café in a box: GameScreen's activeTask. Its kind
 * tells GameScreen what to do with the result.
 */
public class BaseScreen {

	final int kind;
	Cursor cursor;
	/** Milliseconds until choice is returned, or 0. */
	int timeout;
	int choice;
	/** Left and top of the box's content. */
	int contentLeft;
	int contentTop;
	private int lastState;

	public BaseScreen(int kind) {
		this.kind = kind;
	}

	/** -1 while running, 2 once the box has closed, then the choice once the timeout ran out; 9999 aborted. */
	public int handleTick(int dt) {
		if (this.cursor != null) {
			this.cursor.update(dt);
			int state = this.cursor.getState();
			// Only the change from a non-zero state to 0 counts, so the close is reported on one
			// tick.
			boolean closed = this.lastState != 0 && state == 0;
			this.lastState = state;
			if (closed) {
				return 2;
			}
		}
		// The timeout counts only on ticks where the box did not just close. It returns choice
		// once it crosses zero.
		if (this.timeout > 0) {
			this.timeout -= dt;
			if (this.timeout <= 0) {
				return this.choice;
			}
		}
		return -1;
	}

	public void paint(Graphics g) {
		if (this.cursor != null) {
			this.cursor.paint(g);
		}
	}

	public void handleKey(int key, int type) {
	}

	/** Sets the task's soft keys. */
	public void showSoftKeys() {
		Device.setSoftKey(1, 0);
	}

	public int getValue() {
		return this.choice;
	}

	/** Opens an empty box of the size in the middle of the screen. */
	final void openBox(int w, int h) {
		this.cursor = new Cursor(w, h, 0, -1, -1, 0);
		// Shown open at once. Setting lastState to 2 lets a later close be reported.
		this.cursor.setState(2);
		this.lastState = 2;
		this.contentLeft = this.cursor.getContentLeft();
		this.contentTop = this.cursor.getContentTop();
	}
}
