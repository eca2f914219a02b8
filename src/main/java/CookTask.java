/**
 * The oven's choice (kind 4): the dishes of the tier, the one the first waiting
 * customer ordered picked, else the one of the window's guest handed in.
 * getValue is the dish, 0 for kind 3.
 */
public final class CookTask extends ChoiceList {

	public CookTask(int tier, Character[] customers, Character window) {
		super(4);
		// At most three dishes, kinds 3 to 5.
		ActionQueue[] dishes = new ActionQueue[Math.min(tier, 3)];
		for (int i = 0; i < dishes.length; ++i) {
			dishes[i] = new ActionQueue(3 + i, -1, -1);
		}
		setEntries(dishes);
		// Runs from the last slot down, so the lowest waiting slot wins. Slot 4 is read as the
		// window's guest when there is one.
		for (int i = customers.length - 1; i >= 0; --i) {
			Character customer = i == 4 && window != null ? window : customers[i];
			if (customer != null && (customer.state == 3 || customer == window)) {
				int dish = customer.order.getKind() - 3;
				// An order outside the tier's dishes leaves the pick as it is.
				if (dish >= 0 && dish < dishes.length) {
					this.selected = dish;
				}
			}
		}
	}

	public final int getValue() {
		return getPayload().getKind() - 3;
	}
}
