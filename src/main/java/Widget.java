/*
 * Holds each item in parallel arrays that configure sizes and setItem or setChoice fill. show
 * installs the soft keys, and handleKey turns keys into a single pending event that update hands
 * out once. paint lays out the title and items and shifts them to keep the selected item in view.
 * selectedIndex is static, so the widget on screen shares its selection with every other. Text is
 * drawn and measured through the style helpers, which use either a MIDP Font or a bitmap glyph
 * strip.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu or text screen: a title, items (selectable entries, static texts,
 * choice toggles or child widgets) and two soft keys. update returns
 * {0, command} for a soft-key command and {1, action} for a chosen item.
 * A style is an Object[]: MIDP Font, colour, outline colour, and the bitmap
 * font image and glyph table (char u16, x u16, width u8) when both exist.
 */
public final class Widget {

	/**
	 * New widgets take their body style from DCSweet.sharedResources when it is set, else
	 * messageStyle, and use captionStyle for titles and selectionStyle for marked text.
	 */
	public static Object[] selectionStyle;
	public static Object[] captionStyle;
	public static Object[] messageStyle;
	public static Frame primaryButtonFrames;
	public static Frame secondaryButtonFrames;
	public static Frame primaryArrowFrames;
	public static Frame secondaryArrowFrames;
	public static int primaryButtonHeight;
	public static int secondaryButtonHeight;
	public static int primaryArrowWidth;
	public static int secondaryArrowWidth;
	/**
	 * Painted over full-screen widgets after their soft keys; popups of type 4 or 5 skip it.
	 */
	public static WidgetOverlay overlay;
	/** The selected item of the widget on screen. */
	public static int selectedIndex;

	/** 4 or 5: a popup sized to its content, else full screen. */
	public int type;
	/**
	 * Command ids that show puts into soft-key positions 0 and 1; -1 for none.
	 */
	public int[] softkeys = {-1, -1};
	/**
	 * Current choice index per item; configure makes it at least four long.
	 */
	public int[] toggles = new int[4];
	/** 1: the selection wraps from the last item to the first. */
	public int wrapMode;
	public int[] choiceCounts = new int[0];
	public Frame[] itemFrames = new Frame[0];
	public Frame[] choiceFrames = new Frame[0];
	/** 7 where the item is a child widget, else -1. */
	public int[] childTypes = new int[0];
	public Widget[] children = new Widget[0];
	public Object[] font;
	/** Line height of the items; 0 takes the font's. */
	public int lineHeight;

	private Object[] titleFont;
	private Object[] selectedFont;
	private String title;
	private Frame titleFrame;
	private Image titleImage;
	private String[] texts = new String[0];
	private int[] kinds = new int[0];
	private int[] actions = new int[0];
	private Image[][] images = new Image[0][];
	private String[][] choices = new String[0][];
	private int x;
	private int y;
	private int width;
	private int height;
	/**
	 * Requested offset in pixels, moved 8 per up or down key and clamped by paint.
	 */
	private int scroll;
	/** 2: a static text's parts after the first line break are answers; 3: the content is centred. */
	private int mode;
	/**
	 * Pending {0, command} or {1, action}; update returns it once and clears it, and show drops
	 * it.
	 */
	private int[] event;

	/**
	 * The style array needs room for five entries. Each glyph record is five bytes, so 50 bytes
	 * give a 30-int table of ten glyphs, and trailing bytes short of a record are ignored. Without
	 * both image and glyphs, entries 3 and 4 are left as they were.
	 */
	public static void createStyle(Object[] style, Image image, byte[] glyphs, Font font, int rgb, int outline) throws IOException {
		style[0] = font;
		style[1] = new Integer(rgb);
		style[2] = new Integer(outline);
		if (image != null && glyphs != null) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(glyphs));
			int[] table = new int[glyphs.length / 5 * 3];
			for (int i = 0; i < table.length; i += 3) {
				table[i] = in.readUnsignedShort();
				table[i + 1] = in.readUnsignedShort();
				table[i + 2] = in.readUnsignedByte();
			}
			style[3] = image;
			style[4] = table;
		}
	}

	/**
	 * Bitmap styles use the height of the whole glyph strip.
	 */
	public static int getLineHeight(Object[] style) {
		if (style[3] != null) {
			return ((Image) style[3]).getHeight();
		}
		return ((Font) style[0]).getHeight();
	}

	public static int measureText(Object[] style, String text) {
		if (style[3] == null) {
			return ((Font) style[0]).stringWidth(text);
		}
		int w = 0;
		for (int i = 0; i < text.length(); ++i) {
			w += glyph(style, text.charAt(i), 2);
		}
		return w;
	}

	/**
	 * Searches the table linearly in steps of three; field 1 is the glyph's x in the strip, field
	 * 2 its width. A missing character gives width 4 and x -1, so drawText skips drawing it but
	 * still advances.
	 */
	private static int glyph(Object[] style, char c, int field) {
		int[] table = (int[]) style[4];
		for (int i = 0; i < table.length; i += 3) {
			if (table[i] == c) {
				return table[i + field];
			}
		}
		return field == 2 ? 4 : -1;
	}

	public static void drawText(Object[] style, Graphics g, String text, int x, int y, int anchor) {
		if (text == null) {
			return;
		}
		if (style[3] == null) {
			g.setFont((Font) style[0]);
			int outline = ((Integer) style[2]).intValue();
			// An outline of -1 turns off the shadow copy drawn one pixel down and right.
			if (outline != -1) {
				g.setColor(outline);
				g.drawString(text, x + 1, y + 1, anchor);
			}
			g.setColor(((Integer) style[1]).intValue());
			g.drawString(text, x, y, anchor);
			return;
		}
		// Bitmap glyphs are drawn from their top-left, so the anchor is resolved by hand. HCENTER
		// moves x left by half the width and RIGHT by all of it. BOTTOM lifts y by the line height
		// and VCENTER by half.
		int w = measureText(style, text);
		int h = getLineHeight(style);
		if ((anchor & Graphics.HCENTER) != 0) x -= w >> 1;
		else if ((anchor & Graphics.RIGHT) != 0) x -= w;
		if ((anchor & Graphics.BOTTOM) != 0) y -= h;
		else if ((anchor & Graphics.VCENTER) != 0) y -= h >> 1;
		for (int i = 0; i < text.length(); ++i) {
			int sx = glyph(style, text.charAt(i), 1);
			int gw = glyph(style, text.charAt(i), 2);
			if (sx >= 0) {
				g.drawRegion((Image) style[3], sx, 0, gw, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
			}
			x += gw;
		}
	}

	/** Draws a text that does not fit as a ticker inside the width. */
	public static void drawScrollingText(Object[] style, Graphics g, String text, int x, int y, int anchor, int width, int time) {
		// The text plus a 20-pixel gap is one period, moving one pixel each 30 ms. A second copy
		// one period later fills the space the first leaves. For a 100-pixel text at time 3000,
		// the offset is 100 % 120 = 100, so the copies start at x - 100 and x + 20.
		int w = measureText(style, text) + 20;
		g.setClip(x, 0, width, Device.getHeight());
		// HCENTER is swapped for LEFT, keeping the vertical anchor bits, since both copies are
		// placed from their left edge.
		drawText(style, g, text, x - time / 30 % w, y, anchor & ~Graphics.HCENTER | Graphics.LEFT);
		drawText(style, g, text, x - time / 30 % w + w, y, anchor & ~Graphics.HCENTER | Graphics.LEFT);
		// The clip goes back to the whole screen, not to any clip set before.
		g.setClip(0, 0, Device.getWidth(), Device.getHeight());
	}

	/** Breaks a text into lines of the width; the two characters \n break a line. */
	public static String[] wrapText(String text, Object[] style, int width) {
		java.util.Vector lines = new java.util.Vector();
		int start = 0;
		// A null text gives no lines. An empty text, or one ending in a break, gives an empty
		// line.
		while (text != null && start <= text.length()) {
			int end = text.indexOf("\\n", start);
			String part = text.substring(start, end == -1 ? text.length() : end);
			// Only a space after the first character can split, so a word wider than the width
			// stays whole.
			while (measureText(style, part) > width && part.indexOf(' ') > 0) {
				int cut = part.length();
				// Walks back from the end to the last space whose prefix fits; cutting at cut + 1
				// drops that space.
				do {
					cut = part.lastIndexOf(' ', cut - 1);
				} while (cut > 0 && measureText(style, part.substring(0, cut)) > width);
				// With no fitting space, the rest of the part is kept as one overlong line.
				if (cut <= 0) {
					break;
				}
				lines.addElement(part.substring(0, cut));
				part = part.substring(cut + 1);
			}
			lines.addElement(part);
			if (end == -1) {
				break;
			}
			// Skips both characters of the break.
			start = end + 2;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom, int dir) {
		// Dir 1 blends row by row, any other value column by column, interpolating each channel.
		// With 4 steps, a red of 240 to 176 gives 240, 224, 208 and 192, never quite reaching the
		// end colour. Zero steps draw nothing.
		int steps = dir == 1 ? h : w;
		for (int i = 0; i < steps; ++i) {
			int r = ((top >> 16 & 255) * (steps - i) + (bottom >> 16 & 255) * i) / steps;
			int gr = ((top >> 8 & 255) * (steps - i) + (bottom >> 8 & 255) * i) / steps;
			int b = ((top & 255) * (steps - i) + (bottom & 255) * i) / steps;
			g.setColor(r, gr, b);
			if (dir == 1) g.fillRect(x, y + i, w, 1);
			else g.fillRect(x + i, y, 1, h);
		}
	}

	/** The menus' background. */
	public static void paintBackground(Graphics g) {
		fillGradient(g, 0, 0, Device.getWidth(), Device.getHeight(), 0xf0d8b0, 0xb07840, 1);
	}

	public Widget() {
		this.font = DCSweet.sharedResources != null ? DCSweet.sharedResources : messageStyle;
		this.titleFont = captionStyle;
		this.selectedFont = selectionStyle;
		// Bounds cover the whole screen until setBounds or pack changes them.
		this.width = Device.getWidth();
		this.height = Device.getHeight();
	}

	/** Sets the number of items; mode 2 marks the answer lines of a question, mode 3 centres the content. */
	public final void configure(int layout, int count, int mode) {
		// Must run before setItem or setChoice: it reallocates every per-item array to count
		// entries and marks each item empty, so items set earlier are lost.
		this.mode = mode;
		this.texts = new String[count];
		this.kinds = new int[count];
		this.actions = new int[count];
		this.images = new Image[count][];
		this.choices = new String[count][];
		this.choiceCounts = new int[count];
		this.itemFrames = new Frame[count];
		this.choiceFrames = new Frame[count];
		this.childTypes = new int[count];
		this.children = new Widget[count];
		this.toggles = new int[Math.max(count, 4)];
		for (int i = 0; i < count; ++i) {
			this.kinds[i] = -1;
			this.actions[i] = -1;
			this.childTypes[i] = -1;
		}
	}

	public final void setType(int type) {
		this.type = type;
	}

	public final void setStyles(Object[] title, Object[] body, Object[] selection) {
		// A null argument keeps the current style.
		if (title != null) this.titleFont = title;
		if (body != null) this.font = body;
		if (selection != null) this.selectedFont = selection;
	}

	public final void setTitle(String title, Frame frame, int mode) {
		this.title = title;
		this.titleFrame = frame;
	}

	/**
	 * Each overload sets only its own picture; a frame set earlier stays, and paint and
	 * titleHeight prefer the frame.
	 */
	public final void setTitle(String title, Image image, int mode) {
		this.title = title;
		this.titleImage = image;
	}

	/** Kind 0 a selectable entry with an action, 1 a static text. */
	public final void setItem(int i, int kind, String text, Image[] images, int action) {
		this.kinds[i] = kind;
		this.texts[i] = text;
		this.images[i] = images;
		this.actions[i] = action;
	}

	public final void setItem(int i, int kind, String text, Frame frame, int action) {
		setItem(i, kind, text, (Image[]) null, action);
		this.itemFrames[i] = frame;
	}

	public final void setChoice(int i, String text, Image[] images, String[] choices, Image[] choiceImages, int action) {
		// Choices make the item selectable as kind 0; choose steps through them and paintItem
		// appends the current one.
		setItem(i, 0, text, images, action);
		this.choices[i] = choices;
		this.choiceCounts[i] = choices.length;
	}

	public final void removeChild(int i) {
		this.childTypes[i] = -1;
		this.children[i] = null;
	}

	public final void select(int i) {
		// Sets the shared selection. An unselectable index moves forward, wrapping, to the next
		// selectable item, and stays put when there is none.
		selectedIndex = i;
		if (!isSelectable(i)) {
			moveSelection(1, true);
		}
	}

	private boolean isSelectable(int i) {
		// Only kind-0 entries and child widgets can hold the selection.
		return i >= 0 && i < this.kinds.length && (this.kinds[i] == 0 || this.childTypes[i] == 7);
	}

	/**
	 * Tries each of the n items once in the step direction. Without wrap or wrapMode 1, it stops
	 * at either end and keeps the old selection. With wrap, index 4 of 5 stepping 1 gives (5 % 5 +
	 * 5) % 5 = 0, and the double modulo maps -1 to 4.
	 */
	private void moveSelection(int step, boolean wrap) {
		int n = this.kinds.length;
		for (int k = 1; k <= n; ++k) {
			int i = selectedIndex + step * k;
			if (wrap || this.wrapMode == 1) {
				i = (i % n + n) % n;
			}
			if (i < 0 || i >= n) {
				return;
			}
			if (isSelectable(i)) {
				selectedIndex = i;
				return;
			}
		}
	}

	/** Makes this the widget on screen: shows its soft keys. */
	public final void show() {
		this.event = null;
		this.scroll = 0;
		Device.clearSoftKeys();
		Device.setSoftKey(this.softkeys[0], 0);
		Device.setSoftKey(this.softkeys[1], 1);
	}

	public final void release() {
		// configure must run again before measuring or painting, since itemHeight and paintItem
		// index childTypes by item.
		this.children = new Widget[0];
		this.childTypes = new int[0];
	}

	public final void setBounds(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
	}

	public final void pack(int w, int h, boolean center) {
		// Centred bounds use (screen - size) >> 1; otherwise the widget sits at the top-left
		// corner.
		setBounds(center ? Device.getWidth() - w >> 1 : 0, center ? Device.getHeight() - h >> 1 : 0, w, h);
	}

	public final int preferredWidth(int max) {
		// Measures each text unwrapped, breaks included, and adds a 20-pixel margin; a widest text
		// of 150 with max 216 gives 170.
		int w = this.title == null ? 0 : measureText(this.titleFont, this.title);
		for (int i = 0; i < this.texts.length; ++i) {
			if (this.texts[i] != null) {
				w = Math.max(w, measureText(this.font, this.texts[i]));
			}
		}
		return Math.min(max, w + 20);
	}

	public final int preferredHeight(int w, int max) {
		// Adds a 10-pixel margin to the wrapped content height, capped at max.
		return Math.min(max, contentHeight(w) + 10);
	}

	private int contentHeight(int w) {
		int line = lineStep();
		int h = titleHeight(line);
		for (int i = 0; i < this.texts.length; ++i) {
			h += itemHeight(i, w, line);
		}
		return h;
	}

	/**
	 * Wraps at w - 10 like paintItem, so measured and drawn heights agree. A child adds its whole
	 * content height plus 4, and an empty item takes no space.
	 */
	private int itemHeight(int i, int w, int line) {
		if (this.childTypes[i] == 7) {
			return this.children[i].contentHeight(w) + 4;
		}
		if (this.kinds[i] == -1) {
			return 0;
		}
		int h = this.texts[i] == null ? 0 : wrapText(this.texts[i], this.font, w - 10).length * line;
		if (this.itemFrames[i] != null) {
			h += this.itemFrames[i].bounds[3];
		}
		return h;
	}

	public final void handleKey(int key, int evt) {
		if (evt == 3) {
			// A command of type 0 on a selectable item with an action acts like choosing it. Any
			// other command is reported as {0, command}.
			if (Device.getCommandType(key) == 0 && isSelectable(selectedIndex) && this.actions[selectedIndex] != -1) {
				choose();
			} else {
				this.event = new int[] {0, key};
			}
			return;
		}
		// Releases are ignored. Repeats move the selection and scroll like presses, but only a
		// press chooses.
		if (evt == 1) {
			return;
		}
		switch (Device.mapKey(key)) {
		case 50:
			moveSelection(-1, false);
			// Scroll moves even when no item is selectable; paint clamps the upper end.
			this.scroll = Math.max(0, this.scroll - 8);
			break;
		case 56:
			moveSelection(1, false);
			this.scroll += 8;
			break;
		case 53:
			if (evt == 0 && isSelectable(selectedIndex)) {
				choose();
			}
			break;
		}
	}

	private void choose() {
		int i = selectedIndex;
		if (this.choices[i] != null) {
			// Cycles through the choices, so toggle 2 of 3 goes to 0; max(1, ...) keeps an empty
			// choice list from dividing by zero.
			this.toggles[i] = (this.toggles[i] + 1) % Math.max(1, this.choiceCounts[i]);
		}
		if (this.actions[i] != -1) {
			this.event = new int[] {1, this.actions[i]};
		}
	}

	/** The event since the last call, or null. */
	public final int[] update(int dt) {
		int[] result = this.event;
		this.event = null;
		return result;
	}

	public final void paint(Graphics g) {
		paint(g, this.x, this.y);
	}

	public final void paint(Graphics g, int px, int py) {
		int line = lineStep();
		int w = this.width;
		// Types 4 and 5 draw a framed box of their own size. Types 2 and 3 leave what is beneath
		// them. Other types fill the screen with the menu gradient.
		if (this.type == 4 || this.type == 5) {
			g.setColor(0x3a1a0a);
			g.fillRect(px, py, w, this.height);
			g.setColor(0xffe0a0);
			g.drawRect(px, py, w - 1, this.height - 1);
		} else if (this.type != 2 && this.type != 3) {
			paintBackground(g);
		}
		int[] heights = new int[this.texts.length];
		int items = 0;
		int selectedTop = 0;
		// Sums the item heights and records the selected item's offset within the list.
		for (int i = 0; i < heights.length; ++i) {
			if (i == selectedIndex) {
				selectedTop = items;
			}
			heights[i] = itemHeight(i, w, line);
			items += heights[i];
		}
		int cy = py + 5;
		if (this.mode == 3) {
			// mode 3: the content is centred in the widget's height
			cy += Math.max(0, this.height - 10 - items - titleHeight(line) >> 1);
		}
		if (this.titleFrame != null) {
			this.titleFrame.draw(g, px + (w >> 1), cy);
			cy += this.titleFrame.bounds[3];
		} else if (this.titleImage != null) {
			g.drawImage(this.titleImage, px + (w >> 1), cy, Graphics.HCENTER | Graphics.TOP);
			cy += this.titleImage.getHeight();
		}
		if (this.title != null) {
			drawText(this.titleFont, g, this.title, px + (w >> 1), cy, Graphics.HCENTER | Graphics.TOP);
			cy += line + 4;
		}
		// Popups use their whole height; full-screen widgets stop above the soft-key bar.
		int bottom = py + this.height - (this.type == 4 || this.type == 5 ? 0 : Device.getSoftKeyHeight());
		int top = cy;
		int shift = Math.max(0, Math.min(Math.max(this.scroll, top + selectedTop + line * 2 - bottom), top + items - bottom));
		// Stops later key presses from building scroll past the last position the content allows.
		this.scroll = Math.min(this.scroll, Math.max(0, top + items - bottom));
		// Clips items to the area below the title.
		g.setClip(px, top, w, bottom - top);
		cy = top - shift;
		for (int i = 0; i < heights.length; ++i) {
			paintItem(g, i, px, cy, w, line, selectedIndex);
			cy += heights[i];
		}
		g.setClip(0, 0, Device.getWidth(), Device.getHeight());
		if (this.type != 4 && this.type != 5) {
			Device.paintSoftKeys(g);
			if (overlay != null) {
				overlay.paint(g);
			}
		}
	}

	/** Height of the title: its frame or image, then its text. */
	private int titleHeight(int line) {
		// Prefers a title frame over an image, as paint does.
		int h = this.titleFrame != null ? this.titleFrame.bounds[3] : this.titleImage != null ? this.titleImage.getHeight() : 0;
		return h + (this.title == null ? 0 : line + 4);
	}

	/** Height of a line of items: the font's, or the one the widget was given, and a gap. */
	private int lineStep() {
		return (this.lineHeight > 0 ? this.lineHeight : getLineHeight(this.font)) + 2;
	}

	private void paintItem(Graphics g, int i, int px, int cy, int w, int line, int selection) {
		// Draws a child as a block of its items with no selection of its own, boxed when it holds
		// the parent's selection.
		if (this.childTypes[i] == 7) {
			if (i == selection) {
				g.setColor(0xffff00);
				g.drawRect(px + 2, cy, w - 5, this.children[i].contentHeight(w));
			}
			this.children[i].paintItems(g, px, cy, w, line);
			return;
		}
		if (this.kinds[i] == -1) {
			return;
		}
		// Only kind-0 entries show as selected; static texts never do.
		boolean selected = this.kinds[i] == 0 && i == selection;
		String text = this.texts[i];
		// An out-of-range toggle shows the bare text.
		if (this.choices[i] != null && this.toggles[i] < this.choices[i].length) {
			text = text + ": " + this.choices[i][this.toggles[i]];
		}
		if (this.choiceFrames[i] != null) {
			this.choiceFrames[i].setAnimation(this.toggles[i], -1, false);
			this.choiceFrames[i].draw(g, px + w - 10, cy);
		}
		// A second image, when present, replaces the first on the selected item.
		if (this.images[i] != null && this.images[i][selected && this.images[i].length > 1 ? 1 : 0] != null) {
			g.drawImage(this.images[i][selected && this.images[i].length > 1 ? 1 : 0], px + 6, cy, Graphics.LEFT | Graphics.TOP);
		}
		if (this.itemFrames[i] != null) {
			this.itemFrames[i].draw(g, px + (w >> 1), cy);
			cy += this.itemFrames[i].bounds[3];
		}
		// In mode 2 the parts after the first line break are answers, the selected one marked.
		for (int part = 0, start = 0; text != null && start <= text.length(); ++part) {
			int end = text.indexOf("\\n", start);
			String[] lines = wrapText(text.substring(start, end == -1 ? text.length() : end), this.font, w - 10);
			// Answer part k is marked when the shared selection is k - 1, so for a text with two
			// breaks, selection 1 marks the third part.
			boolean marked = selected || this.mode == 2 && part > 0 && part - 1 == selection;
			if (marked) {
				g.setColor(0x804020);
				// The band covers all wrapped lines of the part, starting one pixel above them.
				g.fillRect(px + 4, cy - 1, w - 8, line * lines.length);
			}
			for (int k = 0; k < lines.length; ++k) {
				drawText(marked ? this.selectedFont : this.font, g, lines[k], px + (w >> 1), cy, Graphics.HCENTER | Graphics.TOP);
				cy += line;
			}
			if (end == -1) {
				break;
			}
			start = end + 2;
		}
	}

	private void paintItems(Graphics g, int px, int cy, int w, int line) {
		for (int i = 0; i < this.texts.length; ++i) {
			// Stacks the child's items by their own heights, using the parent's line step.
			paintItem(g, i, px, cy, w, line, -1);
			cy += itemHeight(i, w, line);
		}
	}
}
