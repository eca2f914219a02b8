import javax.microedition.lcdui.Graphics;

/**
 * An item: a drink (kinds 0-2), a dish from the oven (3-5), the patience item (9)
 * or the waitress's coffee (10), with an optional pour topping and pull topping.
 * Held in a hand, ordered by a customer or made by a station.
 */
public final class ActionQueue {

	/** Allowed (base, pour, pull) rows of the level; 255 means none. */
	public static int[][] recipes = new int[0][];
	/**
	 * Indexed by kind, so kinds 0 to 10 have a color; kinds 6 to 8 draw black.
	 */
	private static final int[] colors = {0x6f3a1a, 0xe8d8b0, 0xd02020, 0xd0a040, 0x60a030, 0xa06020, 0, 0, 0, 0x4060e0, 0x3a2010};
	private static int extra;
	private static int time;

	private int kind = -1;
	private int pour = -1;
	private int pull = -1;
	private int modifier;

	public ActionQueue() {
	}

	public ActionQueue(int kind, int pour, int pull) {
		this.kind = kind;
		this.pour = pour;
		this.pull = pull;
	}

	/** Sets the extra topping chance of the levels beyond the sixth tier. */
	public static void init(int segment) {
		extra = segment;
	}

	public static void tickAll(int dt) {
		time += dt;
	}

	/** A random order of a customer kind from LevelData.slotGroups and the level's recipes. */
	public static ActionQueue create(int kind, int tier, boolean oven, boolean pour, boolean pull) {
		int[] group = LevelData.slotGroups[kind];
		int item = 0;
		int total = 0;
		// Rows of LevelData.slotGroups are three ints long: weight first, item second. This sums
		// the weights.
		for (int i = 0; i < group.length; i += 3) {
			total += group[i];
		}
		if (total > 0) {
			// Weighted pick. For example, weights 2 and 6 give a total of 8; a pick of 0 or 1
			// takes the first item, and 2 to 7 the second.
			int pick = Hud.random() % total;
			for (int i = 0; i < group.length; i += 3) {
				pick -= group[i];
				if (pick < 0) {
					item = group[i + 1];
					break;
				}
			}
		}
		// Reads as (item >= 3 && !oven) || !isServed(item). A dish needs the oven, and an item
		// with no recipe row falls back to kind 0.
		if (item >= 3 && !oven || !isServed(item)) {
			item = 0;
		}
		ActionQueue order = new ActionQueue(item, -1, -1);
		// Out of 10. For example, tier 2 with extra 0 gives 5, so a matching row adds its toppings
		// half the time.
		int chance = 3 + tier + extra;
		for (int i = 0; i < recipes.length; ++i) {
			// A matching row that fails its roll is skipped, and the next matching row rolls
			// again. Only the first row that passes is used.
			if (recipes[i][0] == item && Hud.random() % 10 < chance) {
				if (pour && recipes[i][1] != 255) {
					order.pour = recipes[i][1];
				}
				if (pull && recipes[i][2] != 255) {
					order.pull = recipes[i][2];
				}
				break;
			}
		}
		return order;
	}

	/** Whether a row of the level's recipes has the item as its base. */
	private static boolean isServed(int item) {
		for (int i = 0; i < recipes.length; ++i) {
			if (recipes[i][0] == item) {
				return true;
			}
		}
		return false;
	}

	public final void clear() {
		this.kind = -1;
		this.pour = -1;
		this.pull = -1;
		this.modifier = 0;
	}

	/** Copies the item of the source; null leaves it empty. */
	public final void copyFrom(ActionQueue source) {
		clear();
		if (source != null) {
			this.kind = source.kind;
			this.pour = source.pour;
			this.pull = source.pull;
			this.modifier = source.modifier;
		}
	}

	/** Puts an item of the kind on an empty queue. */
	public final void add(int kind) {
		// An item already on the queue is kept; the call does nothing then.
		if (this.kind == -1) {
			this.kind = kind;
		}
	}

	public final boolean hasItem() {
		return this.kind != -1;
	}

	public final boolean isReady() {
		return this.kind != -1;
	}

	public final int getKind() {
		return this.kind;
	}

	public final int getValue() {
		// For example, kind 1 with both toppings and modifier 0 is worth 10 + 2 + 5 + 5 = 22.
		return 10 + 2 * this.kind + (this.pour != -1 ? 5 : 0) + (this.pull != -1 ? 5 : 0) + 5 * this.modifier;
	}

	/** Strength of a patience item (0 half, 1 full); for the other items their upgrade. */
	public final int getCount() {
		return this.modifier;
	}

	public final void setModifier(int modifier) {
		this.modifier = modifier;
	}

	/** The pour topping. */
	public final void setVariant(int variant) {
		this.pour = variant;
	}

	public final void setPull(int variant) {
		this.pull = variant;
	}

	/** Whether it is the patience item. */
	public final boolean isPatienceItem() {
		return this.kind == 9;
	}

	/** A drink without a pour topping: the pour station takes it. */
	public final boolean takesPour() {
		return this.kind >= 0 && this.kind <= 2 && this.pour == -1;
	}

	/** A dish without a pull topping: the pull station takes it. */
	public final boolean takesPull() {
		return this.kind >= 3 && this.kind <= 5 && this.pull == -1;
	}

	/** Whether both are the same item. */
	public final boolean sameItemAs(ActionQueue other) {
		// An empty item never matches, not even another empty one.
		return other != null && this.kind != -1 && this.kind == other.kind && this.pour == other.pour && this.pull == other.pull;
	}

	public final int getHeight() {
		return 12;
	}

	public final void draw(Graphics g, int x, int y) {
		paintBackground(g, x, y);
		paintForeground(g, x, y);
	}

	public final void paintBackground(Graphics g, int x, int y) {
		if (this.kind == -1) {
			return;
		}
		// Kind must be 0 to 10, or colors is indexed out of range.
		g.setColor(colors[this.kind]);
		g.fillRect(x - 5, y - 10, 10, 10);
	}

	/** The toppings, as small marks above the item. */
	public final void paintForeground(Graphics g, int x, int y) {
		if (this.pour != -1) {
			g.setColor(0xffffff);
			g.fillRect(x - 5 + this.pour * 3, y - 13, 3, 3);
		}
		if (this.pull != -1) {
			// The pull mark switches color every 250 ms of the time summed by tickAll.
			g.setColor((time / 250 & 1) == 0 ? 0xff8000 : 0xffc000);
			g.fillRect(x - 5 + this.pull * 3, y - 16, 3, 3);
		}
	}

	/** A bar below the item, filled to progress of 1000. */
	public final void paintProgress(Graphics g, int x, int y, int progress) {
		g.setColor(0);
		g.drawRect(x - 10, y + 2, 20, 3);
		g.setColor(0x40c040);
		// Progress above 1000 is capped. For example, 500 fills 19 * 500 / 1000 = 9 px.
		g.fillRect(x - 9, y + 3, 19 * Math.min(progress, 1000) / 1000, 2);
	}
}
