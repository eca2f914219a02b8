/*
 * Draws a Frame's box outline, and while highlighted is set adds a yellow rectangle around it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A frame that is outlined while it is highlighted.
 */
public final class HighlightFrame {

	private final Frame frame;
	public boolean highlighted;

	public HighlightFrame(Frame frame) {
		this.frame = frame;
	}

	public final void paint(Graphics g, int x, int y) {
		this.frame.draw(g, x, y);
		if (this.highlighted) {
			g.setColor(0xffff00);
			// The rectangle starts one pixel up and left and is two pixels larger, so it sits one
			// pixel outside the frame's outline on every side.
			g.drawRect(x - this.frame.bounds[0] - 1, y - this.frame.bounds[1] - 1, this.frame.bounds[2] + 1, this.frame.bounds[3] + 1);
		}
	}
}
