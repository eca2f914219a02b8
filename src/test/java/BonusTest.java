import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The bonus board: moves by its pieces and arrow buttons, and its end. */
public class BonusTest {

	private static Graphics g;

	@BeforeClass
	public static void start() throws Exception {
		Phone.startToMenu();
		Phone.waitFor(0);
		g = Image.createImage(Device.getWidth(), Device.getHeight()).getGraphics();
	}

	static ResultView board(int[] pieces) throws Exception {
		Object[] game = Phone.game(0, 0);
		((int[]) game[1])[7] = 1;
		ResultView board = new ResultView(game);
		// Only the first pieces.length cells are replaced. The tests pass 48 cells, 8 per row as
		// ProgressTest steers, so cells 40 to 47 are the bottom row.
		System.arraycopy(pieces, 0, board.cells, 0, pieces.length);
		return board;
	}

	/** Picks the piece at a cell and presses an arrow key; returns what update gives at the end. */
	static int move(ResultView board, int cell, int key) throws Exception {
		Phone.set(ResultView.class, board, "focus", new Integer(cell));
		// '5' picks the piece under the focus before the arrow is given.
		board.keyEvent(53, 0);
		board.update(50);
		board.paint(g);
		board.keyEvent(key, 0);
		board.keyEvent(key, 1);
		int result = 0;
		// The loop allows up to 100 updates of 50 ms. It stops on a result, or once the focus has
		// left the picked cell, which happens when the move is done.
		for (int i = 0; i < 100 && result == 0; ++i) {
			result = board.update(50);
			board.paint(g);
			if (((Integer) Phone.get(ResultView.class, board, "focus")).intValue() != cell) {
				break;
			}
		}
		// When the loop stopped on the focus change, one more update reports what the finished
		// move led to. 101 means won and 102 means lost.
		return result == 0 ? board.update(50) : result;
	}

	@Test
	public void aPieceSlidesIntoAnEmptyCellOrSwapsWithItsNeighbour() throws Exception {
		int[] cells = new int[48];
		cells[40] = 1;
		cells[34] = 2;
		cells[35] = 1;
		cells[42] = 1;
		cells[43] = 1;
		ResultView board = board(cells);
		assertEquals(0, move(board, 40, 54)); // '6': right into the empty cell
		assertEquals(0, board.cells[40]);
		assertEquals(1, board.cells[41]);
		assertEquals(0, move(board, 35, 52)); // '4': left, swapped with the special piece
		assertEquals(1, board.cells[34]);
		assertEquals(2, board.cells[35]);
	}

	@Test
	public void theBoardIsWonWhenTheSpecialPieceReachesTheBottomRowAndLostWithoutMoves() throws Exception {
		int[] cells = new int[48];
		cells[33] = 2;
		cells[41] = 1;
		ResultView board = board(cells);
		assertEquals(101, move(board, 33, 56)); // '8': down, swapped into the bottom row
		assertEquals(1, board.getResult());

		cells = new int[48];
		cells[33] = 2;
		cells[41] = 1;
		cells[40] = 1;
		cells[32] = 1;
		board = board(cells);
		// With one move left, a swap that misses the bottom row ends the board lost.
		Phone.set(ResultView.class, board, "moves", new Integer(1));
		assertEquals(102, move(board, 33, 52)); // '4': a swap that leaves it above the bottom row
		assertEquals(2, board.getResult());
	}
}
