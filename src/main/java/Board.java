/**
 * Grid of cells sized to the screen, with an order in which the cells are visited.
 */
public final class Board {

	Frame sheet;
	int width;
	int height;
	int moves = 0;
	int matched = 0;
	int[] order;
	private int lastPattern = -1;
	int cols;
	int rows;
	private int cellW;
	private int cellH;
	int offsetX;
	int offsetY;
	int selectedIndex;

	public Board() {
		this.sheet = Effects.load(1310721);
		this.sheet.setAnimation(0, 1, false);
		Effects.load(1310728);
		this.width = Device.getWidth();
		this.height = Device.getHeight();
		// Halves of bounds entries 2 and 3; toScreenX subtracts four times offsetX and toScreenY
		// two times offsetY.
		this.offsetX = this.sheet.bounds[2] >> 1;
		this.offsetY = this.sheet.bounds[3] >> 1;
		// Anchors 4 and 5 are read from the last frame, then frame 0 is restored for drawing.
		this.sheet.setFrame(this.sheet.bounds[4] - 1);
		this.cellW = this.sheet.getAnchor(0, 4);
		this.cellH = this.sheet.getAnchor(0, 5);
		this.sheet.setFrame(0);
		// Both counts use cellW and the same formula, so the grid is square. Width 240, height 320
		// and cellW 40 give 3 * 560 / 160 = 10, plus 2 = 12, so order holds 144 entries.
		this.cols = (3 * (this.height + this.width) / (4 * this.cellW)) + 2;
		this.rows = (3 * (this.height + this.width) / (4 * this.cellW)) + 2;
		this.order = new int[this.rows * this.cols];
		this.shuffle();
	}

	/**
	 * Each column step adds cellW and each row step adds cellH to x; toScreenY subtracts the
	 * column term, so columns run right and up.
	 */
	final int toScreenX(int col, int row) {
		return this.cellH * row + this.cellW * col - (this.height >> 1) - 4 * this.offsetX;
	}

	final int toScreenY(int col, int row) {
		return this.cellH * row - this.cellW * col + (this.height >> 1) - 2 * this.offsetY;
	}

	/** Picks a random visiting pattern other than the previous one and fills order. */
	public final void shuffle() {
		// Clears the counters and the selection (-1 for none) along with refilling order.
		this.moves = 0;
		this.matched = 0;
		this.selectedIndex = -1;
		int pattern;
		// Draws again until the pattern differs from the previous one; lastPattern starts at -1,
		// so the first draw is kept.
		do {
			pattern = Hud.random() % 6;
		} while (pattern == this.lastPattern);
		this.lastPattern = pattern;
		int total = this.rows * this.cols;
		switch (pattern) {
		case 0: // row-major order
			for (int i = 0; i < total; ++i) this.order[i] = i;
			break;
		case 1: { // even indices then odd indices
			int idx = 0;
			for (int i = 0; i < total; i += 2) this.order[idx++] = i;
			for (int i = 1; i < total; i += 2) this.order[idx++] = i;
			break;
		}
		case 2: { // random swapped pairs
			for (int i = 0; i < total; ++i) this.order[i] = i;
			// Each of the 100 swaps keeps order a permutation of 0 to total - 1; swapping a slot
			// with itself changes nothing.
			for (int i = 0; i < 100; ++i) {
				int ra = Hud.random() % total;
				int rb = Hud.random() % total;
				int tmp = this.order[ra];
				this.order[ra] = this.order[rb];
				this.order[rb] = tmp;
			}
			break;
		}
		case 3: { // column-major order
			// The inner loop steps by cols, walking down one column; this depends on rows
			// equalling cols.
			int idx = 0;
			for (int i = 0; i < this.rows; ++i)
				for (int j = 0; j < this.cols; ++j)
					this.order[idx++] = j * this.cols + i;
			break;
		}
		case 4: { // even rows then odd rows
			int idx = 0;
			// With 12 columns, row 0 fills entries 0 to 11 and row 2 follows with 24 to 35; all
			// odd rows come after the even ones.
			for (int i = 0; i < this.rows; i += 2)
				for (int j = i * this.cols; j < (i + 1) * this.cols; ++j)
					this.order[idx++] = j;
			for (int i = 1; i < this.rows; i += 2)
				for (int j = i * this.cols; j < (i + 1) * this.cols; ++j)
					this.order[idx++] = j;
			break;
		}
		case 5: { // even columns then odd columns
			int idx = 0;
			for (int col = 0; col < this.cols; col += 2)
				for (int i = 0; i < total; i += this.rows)
					this.order[idx++] = i + col;
			for (int col = 1; col < this.cols; col += 2)
				for (int i = 0; i < total; i += this.rows)
					this.order[idx++] = i + col;
			break;
		}
		}
	}
}
