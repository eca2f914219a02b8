import javax.microedition.lcdui.Graphics;

/**
 * The transition over a new menu screen: the board's cells cover it and go
 * away one by one in the board's visiting order, a new order each time.
 */
public final class WidgetOverlay {

	/**
	 * Length of the whole transition in milliseconds. The last cell goes when this much time has
	 * passed since begin.
	 */
	private static final int TIME = 400;
	final Board board = new Board();
	private long start;

	/** A new screen is shown: starts the transition with a new order. */
	public final void begin() {
		this.board.shuffle();
		this.start = System.currentTimeMillis();
	}

	public final void paint(Graphics g) {
		int total = this.board.order.length;
		// Cells already gone grow in step with the elapsed time and stop at total. For example, 48
		// cells after 200 ms gives 48 * 200 / 400 = 24 gone.
		int gone = (int) Math.min(total, (System.currentTimeMillis() - this.start) * total / TIME);
		for (int i = gone; i < total; ++i) {
			int cell = this.board.order[i];
			this.board.sheet.draw(g, this.board.toScreenX(cell % this.board.cols, cell / this.board.cols), this.board.toScreenY(cell % this.board.cols, cell / this.board.cols));
		}
		if (gone < total) {
			// Cells remain, so another frame must be painted for the next ones to go.
			MainCanvas.dirty = true;
		}
	}
}
