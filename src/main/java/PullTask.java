/**
 * The pull station's choice (kind 1): three pull toppings of each dish in hand.
 */
public final class PullTask extends ChoiceList {

	public PullTask(ActionQueue first, ActionQueue second) {
		super(1);
		ActionQueue[] hands = first.canStackOn(second) || !second.isCompatible() ? new ActionQueue[] {first} : first.isCompatible() ? new ActionQueue[] {first, second} : new ActionQueue[] {second};
		ActionQueue[] entries = new ActionQueue[hands.length * 3];
		for (int i = 0; i < entries.length; ++i) {
			entries[i] = new ActionQueue();
			entries[i].pourFrom(hands[i / 3]);
			entries[i].setPull(i % 3);
		}
		setEntries(entries);
		this.mode = 1;
	}
}
