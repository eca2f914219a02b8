public final class SpriteSet extends ChoiceList {
    public SpriteSet(ActionQueue first, ActionQueue second) {
        super(0);
        boolean same = first.canStackOn(second);
        int count = same ? 3 : (first.isStackable() ? 3 : 0) + (second.isStackable() ? 3 : 0);
        ActionQueue[] entries = new ActionQueue[count];
        int index = 0;
        if (first.isStackable()) {
            for (int i = 0; i < 3; ++i) {
                entries[index] = new ActionQueue();
                entries[index].pourFrom(first);
                entries[index++].setVariant(i);
            }
        }

        if (!same && second.isStackable()) {
            for (int i = 0; i < 3; ++i) {
                entries[index] = new ActionQueue();
                entries[index].pourFrom(second);
                entries[index++].setVariant(i);
            }
        }

        this.setEntries(entries);
        this.mode = 1;
    }
}
