/*
 * Draws a piece at, or on its way between, cells of a ResultView, using that view's cell
 * positions, sprites and cell values. Nothing is drawn unless moving is set. elapsed is never
 * advanced here, so the caller must raise it and read arrived, which draw sets once the piece
 * reaches its target. startMove picks a slide mode and a neighbouring target, and release puts the
 * piece back into the animated resting mode 4.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A piece drawn on the board that can move between cells.
 */
public final class Piece {
	public boolean moving;
	public int frame;
	public int mode;
	public int elapsed;
	public int index;
	public int target;
	public int selected;
	boolean arrived;
	ResultView board;

	public Piece() {
		this.selected = -1;
	}

	public final void reset() {
		this.moving = false;
		this.frame = 0;
		this.mode = 0;
		this.elapsed = 0;
		this.index = 0;
		this.target = 0;
		this.selected = -1;
		this.arrived = false;
	}

	public final void draw(Graphics gc) {
		if (!this.moving) return;
		int px;
		int py;
		switch (this.mode) {
		case 1: { // falls with acceleration to the target cell
			int cx = ResultView.cellX(this.target);
			// Multiplying and then dividing by 224 leaves cx - scrollX, so the start height shifts
			// with the horizontal scroll of the target column.
			int dx = 224 * (cx - ResultView.scrollX) / 224;
			// Start height is 28 times an odd number: index 0 gives 28, index 2 gives 5 * 28 =
			// 140.
			int topHalf = ((this.index << 1) + 1) * 28 - dx;
			// The drop grows with the square of elapsed: 300 ms gives 90000 / 4500 = 20 pixels,
			// 600 ms gives 80.
			py = topHalf + this.elapsed * this.elapsed / 4500;
			// Clamped to the target row; arrived stays true until reset clears it.
			if (py >= ResultView.cellY(this.target)) { py = ResultView.cellY(this.target); arrived = true; }
			px = cx;
			break;
		}
		case 2: { // falls with acceleration from the start cell to the target cell
			px = ResultView.cellX(this.target);
			py = ResultView.cellY(this.index) + this.elapsed * this.elapsed / 4500;
			if (py >= ResultView.cellY(this.target)) { py = ResultView.cellY(this.target); arrived = true; }
			break;
		}
		case 3: { // falls with acceleration to the target cell
			px = ResultView.cellX(this.target);
			py = ((this.index << 1) + 1) * 28 + this.elapsed * this.elapsed / 4500;
			if (py >= ResultView.cellY(this.target)) { py = ResultView.cellY(this.target); arrived = true; }
			break;
		}
		case 5: // slide left
			py = ResultView.cellY(this.index);
			// Slides one pixel per 10 ms of elapsed: 250 ms moves 25 pixels.
			px = ResultView.cellX(this.index) - this.elapsed / 10;
			if (px <= ResultView.cellX(this.target)) { px = ResultView.cellX(this.target); arrived = true; }
			break;
		case 6: // slide right
			py = ResultView.cellY(this.index);
			px = ResultView.cellX(this.index) + this.elapsed / 10;
			if (px >= ResultView.cellX(this.target)) { px = ResultView.cellX(this.target); arrived = true; }
			break;
		case 7: // slide up
			px = ResultView.cellX(this.index);
			py = ResultView.cellY(this.index) - this.elapsed / 10;
			if (py <= ResultView.cellY(this.target)) { py = ResultView.cellY(this.target); arrived = true; }
			break;
		case 8: { // slide down
			px = ResultView.cellX(this.index);
			py = ResultView.cellY(this.index) + this.elapsed / 10;
			if (py >= ResultView.cellY(this.target)) { py = ResultView.cellY(this.target); arrived = true; }
			break;
		}
		case 4: // drawn at its own cell
		default:
			px = ResultView.cellX(this.index);
			py = ResultView.cellY(this.index);
			break;
		}
		// Frames 0 to 5 use sprites 0 to 5, and frames from 6 up use sprites from 13 up; frame 7
		// draws sprite 14.
		if (this.mode != 4) {
			if (this.frame < 6) {
				board.sprites[0 + frame].draw(gc, px, py);
			} else {
				board.sprites[13 + frame - 6].draw(gc, px, py);
			}
		} else {
			// Resting pieces animate sprite 6 when their cell holds 2, otherwise sprite 19.
			board.sprites[board.cells[this.index] == 2 ? 6 : 19].drawAnimated(gc, px, py, this.elapsed);
		}
	}

	public final void drawSelection(Graphics gc) {
		if (this.selected >= 0) {
			board.sprites[11].draw(gc, ResultView.cellX(this.index), ResultView.cellY(this.index));
		}
	}

	public final void startMove(int type) {
		this.elapsed = 0;
		// Types 0 to 3 map to modes 5 to 8 (left, right, up, down). The target is one cell, or one
		// row of COLS cells, away; any other type keeps the old target.
		this.mode = type + 5;
		switch (type) {
		case 0: this.target = this.index - 1; break;
		case 1: this.target = this.index + 1; break;
		case 2: this.target = this.index - ResultView.COLS; break;
		case 3: this.target = this.index + ResultView.COLS; break;
		}
	}

	public final void release(boolean force) {
		this.elapsed = 0;
		this.selected = -1;
		this.mode = 4;
		// Only a forced release marks an empty cell (0) as 1; cells with other values are left as
		// they are.
		if (force && board.cells[this.index] == 0) {
			board.cells[this.index] = 1;
		}
	}
}
