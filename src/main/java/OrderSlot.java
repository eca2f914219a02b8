/**
 * A place the waitress can go to: stations 0-10, home 11, seats 12-15.
 */
public final class OrderSlot {

	/**
	 * Indexed by station id 0-10 only; home and seat ids are out of range here.
	 */
	private static final int[] actors = {0, 1, 2, 8, 7, 6, 3, 4, 5, 9, 10};

	/** Shown in this level. */
	boolean present;
	/** Usable now. */
	boolean enabled = true;

	/** Whether the slot is shown. */
	public final boolean isPresent() {
		return this.present;
	}

	/** The actor of a station id. */
	public static int actorIndex(int station) {
		return actors[station];
	}
}
