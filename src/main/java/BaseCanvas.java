import javax.microedition.lcdui.Graphics;

/**
 * A screen that DCSweet runs at step 24: the café day or the bonus board.
 * update returns 0 while running, 101 won, 102 lost, 4 quit.
 */
public abstract class BaseCanvas {

	/** The key held down, or -1. */
	protected int heldKey = -1;

	public int update(int dt) {
		return 0;
	}

	public abstract void paint(Graphics g);

	/** Returns true when the key was used up by a popup or a script. */
	public boolean keyEvent(int key, int type) {
		if (type == 0) {
			this.heldKey = key;
		} else if (type == 1) {
			this.heldKey = -1;
		}
		return false;
	}

	/** Called when the screen is left for the pause menu: drops the held key. */
	public void interrupt() {
		this.heldKey = -1;
	}

	/** Called when the screen is started or resumed. */
	public void reset() {
		this.heldKey = -1;
		GameScreen2.current.requestRepaint();
	}

	/** The day's score, or 1 for a won bonus board. */
	public abstract int getResult();

}
