/**
 * The pull station's choice (kind 1): three pull toppings of each dish in hand.
 */
public final class PullTask extends ChoiceList {

	public PullTask(ActionQueue first, ActionQueue second) {
		super(1);
		// One hand when both hold the same item or the second takes no pull; else both, or only
		// the second when the first takes none.
		ActionQueue[] hands = first.sameItemAs(second) || !second.takesPull() ? new ActionQueue[] {first} : first.takesPull() ? new ActionQueue[] {first, second} : new ActionQueue[] {second};
		ActionQueue[] entries = new ActionQueue[hands.length * 3];
		for (int i = 0; i < entries.length; ++i) {
			entries[i] = new ActionQueue();
			entries[i].copyFrom(hands[i / 3]);
			entries[i].setPull(i % 3);
		}
		setEntries(entries);
		// Starts on entry 1, the first hand's middle pull.
		this.selected = 1;
	}
}
