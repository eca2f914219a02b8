/*
 * Runs the bonus board: the constructor fills the cells at random, update drives the on-screen
 * buttons and a Piece that animates each move, and keyEvent moves the focus or toggles the
 * selection. A finished move swaps two cells, lets pieces fall and spends one move. The static
 * left and top let cellX and cellY place cells, and each new instance overwrites them.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The bonus board (levels from 1000): 8 x 6 cells of pieces (0 empty, 1 a piece,
 * 2 the special piece). '5' picks the piece under the focus; the arrow
 * buttons ('4', '6', '2', '8') then slide it into an empty cell or swap it with
 * its neighbour, and pieces fall into empty cells below. The board is won when
 * the special piece reaches the bottom row, lost when the moves run out.
 */
public final class ResultView extends BaseCanvas {

	static final int COLS = 8;
	static final int ROWS = 6;
	static final int CELL = 28;
	static int scrollX;
	private static int left;
	private static int top;

	final int[] cells = new int[COLS * ROWS];
	final Frame[] sprites = new Frame[20];
	private final Piece piece = new Piece();
	private final KeyInput[] buttons = new KeyInput[4];
	private int focus = COLS * ROWS - 1;
	private int moves = 20;
	private int result;

	public ResultView(Object[] game) {
		// Centres the board: subtraction binds tighter than the shift, so on a 240-pixel screen
		// left is (240 - 224) >> 1 = 8.
		left = Device.getWidth() - COLS * CELL >> 1;
		top = Device.getHeight() / 8;
		for (int i = 0; i < this.sprites.length; ++i) {
			this.sprites[i] = Effects.load(1638400 + i);
		}
		this.piece.board = this;
		int y = top + ROWS * CELL + 24;
		// Button indices follow canMove: 0 left and 1 right on the middle row, 2 up above it, 3
		// down below it.
		int[] xs = {Device.getWidth() / 2 - 40, Device.getWidth() / 2 + 40, Device.getWidth() / 2, Device.getWidth() / 2};
		int[] ys = {y + 14, y + 14, y, y + 28};
		for (int i = 0; i < 4; ++i) {
			this.buttons[i] = new KeyInput(xs[i], ys[i], i, 1638420 + 3 * i, 1638421 + 3 * i, 1638422 + 3 * i);
		}
		// Rows 0 and 1 start empty, and every other cell is empty when Hud.random() % 3 is 0.
		for (int i = 2 * COLS; i < this.cells.length; ++i) {
			this.cells[i] = Hud.random() % 3 == 0 ? 0 : 1;
		}
		int column = Hud.random() % COLS;
		// The filled bottom cell in the special piece's column makes settle stop that piece above
		// the bottom row, so a board never starts won.
		this.cells[COLS * (ROWS - 1) + column] = 1;
		this.cells[column] = 2;
		settle();
	}

	public static int cellX(int index) {
		// Index 10 is column 2, so x is left + 2 * 28 + 14 - scrollX.
		return left + index % COLS * CELL + CELL / 2 - scrollX;
	}

	public static int cellY(int index) {
		return top + index / COLS * CELL + CELL / 2;
	}

	/** 1 won, 2 lost, 0 running. */
	public final int getResult() {
		return this.result;
	}

	/** Lets every piece fall into the empty cells below it. */
	private void settle() {
		// Scans upward from the second-to-last row, so lower pieces drop first and those above can
		// follow into the freed cells.
		for (int i = this.cells.length - 1 - COLS; i >= 0; --i) {
			for (int at = i; at + COLS < this.cells.length && this.cells[at] != 0 && this.cells[at + COLS] == 0; at += COLS) {
				this.cells[at + COLS] = this.cells[at];
				this.cells[at] = 0;
			}
		}
	}

	/** Whether the piece at index can move in the direction (0 left, 1 right, 2 up, 3 down). */
	static boolean canMove(int index, int direction) {
		switch (direction) {
		case 0: return index % COLS > 0;
		case 1: return index % COLS < COLS - 1;
		case 2: return index >= COLS;
		default: return index + COLS < COLS * ROWS;
		}
	}

	public final int update(int dt) {
		super.update(dt);
		Device.clearSoftKeys();
		Device.setSoftKey(9, 1);
		for (int i = 0; i < 4; ++i) {
			// A button is off while nothing is selected, while a move is running, or when the
			// focus lies on that edge.
			this.buttons[i].setDisabled(this.piece.selected < 0 || this.piece.moving || !canMove(this.focus, i));
			int[] event = this.buttons[i].poll(dt);
			if (event != null && this.piece.selected >= 0 && !this.piece.moving) {
				this.piece.index = this.focus;
				this.piece.frame = this.cells[this.focus] == 2 ? 6 : 0;
				this.piece.moving = true;
				this.piece.startMove(event[1]);
			}
		}
		if (this.piece.moving) {
			this.piece.elapsed += dt;
			// Swapping the two cells slides a piece into an empty cell or trades it with a
			// neighbour, and the focus follows it.
			if (this.piece.arrived) {
				int moved = this.cells[this.piece.index];
				this.cells[this.piece.index] = this.cells[this.piece.target];
				this.cells[this.piece.target] = moved;
				this.focus = this.piece.target;
				this.piece.reset();
				this.piece.index = this.focus;
				this.piece.release(false);
				settle();
				--this.moves;
				// Any special piece in the bottom row wins; loss is checked only afterwards, so a
				// winning last move still counts as won.
				for (int i = COLS * (ROWS - 1); i < this.cells.length; ++i) {
					if (this.cells[i] == 2) {
						this.result = 1;
					}
				}
				if (this.result == 0 && this.moves == 0) {
					this.result = 2;
				}
			}
		} else {
			this.piece.elapsed += dt;
		}
		return this.result == 1 ? 101 : this.result == 2 ? 102 : 0;
	}

	public final boolean keyEvent(int key, int type) {
		super.keyEvent(key, type);
		for (int i = 0; i < 4; ++i) {
			this.buttons[i].onKey(key, type);
		}
		if (type != 0 || this.piece.moving) {
			return false;
		}
		int k = Device.mapKey(key);
		// Key code 53 selects the focused cell if it holds a piece and nothing is selected, and
		// otherwise clears the selection.
		if (k == 53) {
			this.piece.index = this.focus;
			this.piece.selected = this.piece.selected < 0 && this.cells[this.focus] != 0 ? this.focus : -1;
			return true;
		}
		if (this.piece.selected < 0) {
			int direction = k == 52 ? 0 : k == 54 ? 1 : k == 50 ? 2 : k == 56 ? 3 : -1;
			if (direction != -1 && canMove(this.focus, direction)) {
				this.focus += direction == 0 ? -1 : direction == 1 ? 1 : direction == 2 ? -COLS : COLS;
			}
		}
		return false;
	}

	public final void paint(Graphics g) {
		Widget.paintBackground(g);
		for (int i = 0; i < this.cells.length; ++i) {
			g.setColor(0x603010);
			g.drawRect(cellX(i) - CELL / 2, cellY(i) - CELL / 2, CELL - 1, CELL - 1);
			// The cells of a piece in flight are left for Piece.draw.
			boolean moving = this.piece.moving && (i == this.piece.index || i == this.piece.target);
			if (this.cells[i] != 0 && !moving) {
				g.setColor(this.cells[i] == 2 ? 0xffd000 : 0xc06030);
				g.fillRect(cellX(i) - CELL / 2 + 4, cellY(i) - CELL / 2 + 4, CELL - 8, CELL - 8);
			}
		}
		this.piece.draw(g);
		g.setColor(0xffffff);
		g.drawRect(cellX(this.focus) - CELL / 2, cellY(this.focus) - CELL / 2, CELL - 1, CELL - 1);
		this.piece.drawSelection(g);
		for (int i = 0; i < 4; ++i) {
			this.buttons[i].paint(g);
		}
		Device.paintSoftKeys(g);
		Widget.drawText(DCSweet.sharedResources, g, "" + this.moves, Device.getWidth() - 4, 4, Graphics.RIGHT | Graphics.TOP);
	}
}
