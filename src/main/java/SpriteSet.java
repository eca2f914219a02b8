/**
 * Builds a choice list from copies of two ActionQueues, giving three variant copies (0 to 2) for
 * each queue whose takesPour is true. When sameItemAs reports the two queues alike, only the first
 * queue's three are added. The second entry is selected first.
 */
public final class SpriteSet extends ChoiceList {
    public SpriteSet(ActionQueue first, ActionQueue second) {
        super(0);
        boolean same = first.sameItemAs(second);
        // Three entries for the same item, or three per pouring queue otherwise, so the size
        // matches what the loops fill.
        int count = same ? 3 : (first.takesPour() ? 3 : 0) + (second.takesPour() ? 3 : 0);
        ActionQueue[] entries = new ActionQueue[count];
        int index = 0;
        if (first.takesPour()) {
            for (int i = 0; i < 3; ++i) {
                entries[index] = new ActionQueue();
                entries[index].copyFrom(first);
                entries[index++].setVariant(i);
            }
        }

        if (!same && second.takesPour()) {
            for (int i = 0; i < 3; ++i) {
                entries[index] = new ActionQueue();
                entries[index].copyFrom(second);
                entries[index++].setVariant(i);
            }
        }

        this.setEntries(entries);
        this.selected = 1;
    }
}
