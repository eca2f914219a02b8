/**
 * The cell order of the menu transitions: each time a screen is entered the
 * board picks a new visiting pattern for the cells of the next transition.
 */
public final class WidgetOverlay {

	final Board board = new Board();

	public final void dismiss() {
		this.board.shuffle();
	}
}
