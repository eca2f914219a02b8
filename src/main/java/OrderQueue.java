/**
 * The waitress's focus over the places she can go to: the direction keys move
 * it over the shown and usable places, '5' or fire chooses the focused one.
 */
public final class OrderQueue {

	/** Order in which the keys move the focus. */
	private static final int[] ring = {11, 0, 1, 9, 10, 2, 6, 3, 5, 4, 8, 7, 15, 14, 13, 12};
	private final OrderSlot[] slots = new OrderSlot[16];
	/**
	 * Focus starts on home (11), the first place in the ring; -1 means no usable place.
	 */
	private int current = 11;
	private int chosen = -1;

	public OrderQueue() {
		for (int i = 0; i < this.slots.length; ++i) {
			this.slots[i] = new OrderSlot();
		}
	}

	public final void setPresent(int id, boolean visible) {
		this.slots[id].present = visible;
	}

	public final void setEnabled(int id, boolean enabled) {
		this.slots[id].enabled = enabled;
	}

	public final OrderSlot getSlot(int id) {
		return this.slots[id];
	}

	public final int getCurrent() {
		return this.current;
	}

	public final boolean isActive() {
		return this.current != -1;
	}

	public final void select(int id) {
		this.current = id;
	}

	/** Keeps a usable focus; when its place is gone it goes to the place given, if usable, else on (-1: just on). */
	public final void setFocus(int id) {
		// A still usable focus is kept; otherwise the given place, else the next usable one in
		// ring order.
		if (this.current != -1 && usable(this.current)) {
			return;
		}
		if (id != -1 && usable(id)) {
			this.current = id;
		} else {
			move(1);
		}
	}

	/** The place chosen since the last call, or -1. */
	public final int update(int dt) {
		// Each choice is reported once, then cleared.
		int id = this.chosen;
		this.chosen = -1;
		return id;
	}

	public final void handleKey(int key, int type) {
		if (type != 0) {
			return;
		}
		switch (Device.mapKey(key)) {
		// 50 and 52 move back along the ring, 54 and 56 forward; only presses count.
		case 50:
		case 52:
			move(-1);
			break;
		case 54:
		case 56:
			move(1);
			break;
		case 53:
			if (this.current != -1 && usable(this.current)) {
				this.chosen = this.current;
			}
			break;
		}
	}

	private boolean usable(int id) {
		return this.slots[id].present && this.slots[id].enabled;
	}

	private void move(int direction) {
		int pos = 0;
		for (int i = 0; i < ring.length; ++i) {
			// If the focus is not in the ring (such as -1), pos stays 0 and the search starts next
			// to home.
			if (ring[i] == this.current) {
				pos = i;
			}
		}
		// Tries every other place, the current one last (i = length); with none usable the focus
		// becomes -1.
		for (int i = 1; i <= ring.length; ++i) {
			// Adding twice the length keeps the index non-negative backwards: pos 0, step -1 gives
			// (0 - 1 + 32) % 16 = 15, place 12.
			int id = ring[(pos + direction * i + ring.length * 2) % ring.length];
			if (usable(id)) {
				this.current = id;
				return;
			}
		}
		this.current = -1;
	}
}
