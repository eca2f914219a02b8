import javax.microedition.lcdui.Graphics;

/**
 * A text box that opens, shows a title, a speaker's name, a text and a sprite,
 * scrolls with '2' and '8', and closes. State 0 closed, 1 opening, 2 open, 3 closing.
 */
public final class Cursor {

	private static final int OPEN_TIME = 200;
	private static final int MARGIN = 6;

	private final int boxWidth;
	private int boxHeight;
	private final int style;
	private final int top;
	private final String title;
	private final String name;
	private String[] lines;
	private final Frame sprite;
	/** Speaker portrait: 0 none, else the speaker's side and look. */
	private final int portrait;
	private int state = 1;
	private int timer;
	private int delay;
	private int scroll;
	/** Whether the box shows the soft keys' labels; a loading tip does not. */
	private boolean keys = true;

	/** A box with a text and no soft-key labels (DCSweet's loading tips). */
	public Cursor(int w, int h, int top, int textId) {
		// keys is set after the shared constructor, so the box draws no soft-key labels.
		this(w, h, 0, top, -1, -1, textId, -1, 0);
		this.keys = false;
	}

	/** A box with a text and a speaker portrait type. */
	public Cursor(int w, int h, int style, int top, int textId, int portrait) {
		this(w, h, style, top, -1, -1, textId, -1, portrait);
	}

	/** A box with a title, a name, a text and a sprite; -1 leaves one out. */
	public Cursor(int w, int h, int style, int top, int titleId, int nameId, int textId, int spriteId, int portrait) {
		this.boxWidth = w;
		this.boxHeight = h;
		this.style = style;
		this.top = top;
		this.title = titleId == -1 ? null : Device.getString(titleId);
		this.name = nameId == -1 ? null : Device.getString(nameId);
		this.sprite = Effects.load(spriteId);
		this.portrait = portrait;
		// Wrapped once, to the text width; that width depends only on fields that never change.
		this.lines = textId == -1 ? new String[0] : Widget.wrapText(Device.getString(textId), DCSweet.sharedResources, getTextWidth());
	}

	/** Opens the box after the delay. */
	public final void start() {
		this.state = 1;
		// The timer starts negative, so the box opens only after delay + 200 ms.
		this.timer = -this.delay;
	}

	public final void setDelay(int delay) {
		this.delay = delay;
	}

	/** Forces a state: 2 shows it open at once. */
	public final void setState(int state) {
		this.state = state;
		this.timer = 0;
	}

	public final void update(int dt) {
		this.timer += dt;
		// The timer also runs while the box is open or closed, but only states 1 and 3 read it.
		if (this.state == 1 && this.timer >= OPEN_TIME) {
			this.state = 2;
		} else if (this.state == 3 && this.timer >= OPEN_TIME) {
			this.state = 0;
		}
	}

	public final int getState() {
		return this.state;
	}

	public final boolean isOpen() {
		return this.state == 2;
	}

	/** 0 closed to 200 open. */
	public final int getOpenProgress() {
		switch (this.state) {
		case 1:
			// The negative timer of the delay counts as 0. For example, 100 ms into opening gives
			// 100.
			return Math.max(0, this.timer) * 200 / OPEN_TIME;
		case 2:
			return 200;
		case 3:
			// For example, 50 ms into closing gives 150; after 200 ms it gives 0.
			return 200 - Math.min(this.timer, OPEN_TIME) * 200 / OPEN_TIME;
		}
		return 0;
	}

	/** Closes the box; nothing while it is closing or closed. */
	public final void close() {
		if (this.state == 1 || this.state == 2) {
			this.state = 3;
			this.timer = 0;
		}
	}

	public final void keyEvent(int key, int type) {
		// Type 1 is ignored, and keys do nothing unless the box is fully open.
		if (type == 1 || this.state != 2) {
			return;
		}
		int number = Device.mapKey(key);
		if (number == 50 && this.scroll > 0) {
			this.scroll--;
		} else if (number == 56 && this.scroll < this.lines.length - visibleLines()) {
			this.scroll++;
		}
	}

	private int visibleLines() {
		// At least one line, even when the box is shorter than one line.
		return Math.max(1, (getTextBottom() - getTextTop()) / (Widget.getLineHeight(DCSweet.sharedResources) + 1));
	}

	public final int getBoxWidth() {
		return this.boxWidth;
	}

	public final int getTop() {
		// A negative top centers the box vertically.
		return this.top >= 0 ? this.top : Device.getHeight() - this.boxHeight >> 1;
	}

	public final int getContentLeft() {
		return (Device.getWidth() - this.boxWidth >> 1) + MARGIN;
	}

	public final int getContentWidth() {
		return this.boxWidth - 2 * MARGIN;
	}

	/** Top of the content, under the title. */
	public final int getContentTop() {
		return getTop() + MARGIN + (this.title == null ? 0 : Widget.getLineHeight(DCSweet.sharedResources) + 1);
	}

	public final void setContentHeight(int height) {
		// Adds the margin above and below the content.
		this.boxHeight = height + 2 * MARGIN;
	}

	public final int getTextLeft() {
		// A portrait takes 20 px: its 16 px square plus a gap.
		return getContentLeft() + (this.portrait != 0 ? 20 : 0) + 2;
	}

	public final int getTextWidth() {
		return getContentWidth() - (this.portrait != 0 ? 20 : 0) - 4;
	}

	/** Where the text starts: under the name and the sprite; style 3 puts it at the bottom, under the rows its caller draws. */
	private int getTextTop() {
		int line = Widget.getLineHeight(DCSweet.sharedResources) + 1;
		if (this.style == 3) {
			// The text is bottom-aligned. Too many lines start it above the content area.
			return getTextBottom() - this.lines.length * line;
		}
		int y = getContentTop();
		if (this.name != null) {
			y += line;
		}
		if (this.sprite != null) {
			y += this.sprite.bounds[3];
		}
		return y;
	}

	private int getTextBottom() {
		return getTop() + this.boxHeight - MARGIN;
	}

	public final void paint(Graphics g) {
		if (this.state == 0) {
			return;
		}
		int x = Device.getWidth() - this.boxWidth >> 1;
		int y = getTop();
		// The box grows and shrinks from its middle as it opens and closes.
		int height = this.boxHeight * getOpenProgress() / 200;
		g.setColor(this.style == 3 ? 0x602010 : 0x3a1a0a);
		g.fillRect(x, y + (this.boxHeight - height >> 1), this.boxWidth, height);
		g.setColor(0xffe0a0);
		g.drawRect(x, y + (this.boxHeight - height >> 1), this.boxWidth - 1, height - 1);
		if (this.keys) {
			Device.paintSoftKeys(g);
		}
		// Text, name, sprite and portrait show only when the box is fully open.
		if (this.state != 2) {
			return;
		}
		Object[] font = DCSweet.sharedResources;
		int line = Widget.getLineHeight(font) + 1;
		int cx = Device.getWidth() >> 1;
		if (this.title != null) {
			Widget.drawText(DCSweet.sharedStyle, g, this.title, cx, getTop() + MARGIN, Graphics.HCENTER | Graphics.TOP);
		}
		int cy = getContentTop();
		if (this.name != null) {
			Widget.drawText(font, g, this.name, cx, cy, Graphics.HCENTER | Graphics.TOP);
			cy += line;
		}
		if (this.sprite != null) {
			this.sprite.draw(g, cx + this.sprite.bounds[0] - (this.sprite.bounds[2] >> 1), cy + this.sprite.bounds[1]);
		}
		if (this.portrait != 0) {
			// The portrait value's parity picks the square's color.
			g.setColor(this.portrait % 2 == 0 ? 0xc08040 : 0x80c0c0);
			g.fillRect(getContentLeft(), getContentTop(), 16, 16);
		}
		int ty = getTextTop();
		int shown = visibleLines();
		for (int i = this.scroll; i < this.lines.length && i < this.scroll + shown; ++i) {
			Widget.drawText(font, g, this.lines[i], getTextLeft(), ty, Graphics.LEFT | Graphics.TOP);
			ty += line;
		}
	}
}
