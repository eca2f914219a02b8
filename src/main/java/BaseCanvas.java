import javax.microedition.lcdui.Graphics;

/**
 * A screen that DCSweet runs at step 24: the café day or the bonus board.
 * update returns 0 while running, 101 won, 102 lost, 4 quit.
 */
public abstract class BaseCanvas {

	public int update(int dt) {
		// The default keeps the screen running.
		return 0;
	}

	public abstract void paint(Graphics g);

	/** Returns true when the key was used up by a popup or a script. */
	public boolean keyEvent(int key, int type) {
		// By default the key is not used up, so the caller handles it.
		return false;
	}

	/** Called when a key was used up and when the screen is left for the pause menu: draws it anew. */
	public void interrupt() {
		MainCanvas.current.requestRepaint();
	}

	/** Called when the screen is started or resumed: draws it anew. */
	public void reset() {
		MainCanvas.current.requestRepaint();
	}

	/** The day's score, or 1 for a won bonus board. */
	public abstract int getResult();
}
