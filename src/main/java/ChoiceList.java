/*
 * Shows a row of items in a box that BaseScreen opens and lets the player pick one; handleKey
 * moves the wrapping selection, and finish stores the result in choice with a timeout of 1, so the
 * next handleTick hands it back.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A task that offers items: '4'/'6' (or '2'/'8') pick, '5' or OK takes the picked
 * one, the back command gives up (9999).
 */
public class ChoiceList extends BaseScreen {

	ActionQueue[] entries = new ActionQueue[0];
	/** The picked entry. */
	int selected;

	public ChoiceList(int kind) {
		super(kind);
		openBox(Device.getWidth() * 8 / 10, 48);
	}

	final void setEntries(ActionQueue[] entries) {
		this.entries = entries;
	}

	public final ActionQueue getPayload() {
		return this.entries[this.selected];
	}

	public void handleKey(int key, int type) {
		// Once a result is set, later keys are ignored until handleTick returns it.
		if (this.timeout > 0) {
			return;
		}
		if (type == 3) {
			if (Device.getCommandType(key) == 2) {
				finish(9999);
			} else {
				finish(this.selected);
			}
			return;
		}
		if (type != 0) {
			return;
		}
		switch (Device.mapKey(key)) {
		case 50:
		case 52:
			// Adding the length before subtracting keeps the index non-negative: with 3 entries, 0
			// becomes (0 + 3 - 1) % 3 = 2.
			this.selected = (this.selected + this.entries.length - 1) % this.entries.length;
			break;
		case 54:
		case 56:
			this.selected = (this.selected + 1) % this.entries.length;
			break;
		case 53:
			finish(this.selected);
			break;
		}
	}

	private void finish(int result) {
		this.choice = result;
		this.timeout = 1;
	}

	public void showSoftKeys() {
		Device.setSoftKey(1, 0);
		Device.setSoftKey(5, 0);
	}

	public void paint(Graphics g) {
		super.paint(g);
		int step = Math.min(24, this.cursor.getContentWidth() / Math.max(1, this.entries.length));
		// Centres the row: content width 100 and 3 entries give step 24 and x = left + 26, so the
		// items sit at 26, 50 and 74.
		int x = this.contentLeft + (this.cursor.getContentWidth() - step * this.entries.length + step >> 1);
		int y = this.contentTop + 28;
		for (int i = 0; i < this.entries.length; ++i) {
			if (this.entries[i] != null) {
				this.entries[i].draw(g, x + i * step, y);
			}
			if (i == this.selected) {
				g.setColor(0xffff00);
				g.drawRect(x + i * step - 9, y - 20, 18, 24);
			}
		}
	}
}
