import java.util.Hashtable;

/**
 * Sprite cache and the resource groups that DCSweet loads step by step:
 * 0 splash, 1 menus, 2 the game of a level, 3 the in-game menus, 4 the story.
 */
public final class Effects {

	private static final Hashtable cache = new Hashtable();
	private static final int[][] groups = {
		{},
		{1245198, 1245200, 1245202, 1245203, 1245205, 1245207, 1245217, 1245218, 1245219},
		{},
		{1245208, 1245210, 1245212, 1245214},
		{1441793, 1310729, 1310730, 1376257, 1507335, 1507336, 851972, 786446}
	};

	/** The sprite of a resource id, the same instance each time; null for -1. */
	public static Frame load(int id) {
		if (id < 0) {
			return null;
		}
		return lookup(new Integer(id));
	}

	public static Frame lookup(Integer key) {
		Frame frame = (Frame) cache.get(key);
		if (frame == null) {
			frame = new Frame(Frame.loadFrames(new int[] {key.intValue()}, false), true);
			cache.put(key, frame);
		}
		return frame;
	}

	/** One sprite whose animation i is ids[i]. */
	public static Frame createFrame(int[] ids) {
		return new Frame(Frame.loadFrames(ids, false), true);
	}

	/** Sets group 2 to the customer sprites that the level can show. */
	public static void prepare(int level, int best) {
		int[] ids = new int[LevelData.unitStats.length * 3];
		int count = 0;
		for (int kind = 0; kind < LevelData.unitStats.length; ++kind) {
			if (firstLevel(kind) <= level) {
				for (int i = 8; i <= 10; ++i) {
					if (LevelData.unitStats[kind][i] != -1) {
						ids[count++] = LevelData.unitStats[kind][i];
					}
				}
			}
		}
		groups[2] = new int[count];
		System.arraycopy(ids, 0, groups[2], 0, count);
	}

	private static int firstLevel(int kind) {
		for (int i = 0; i < LevelData.events.length; i += 3) {
			if (LevelData.events[i + 1] == 10000 + kind) {
				return LevelData.events[i];
			}
		}
		return 0;
	}

	public static int stepCount(int group) {
		return groups[group].length;
	}

	/** Loads part of a group. */
	public static void loadStep(int group, int part, int arg) {
		load(groups[group][part]);
	}

	/** Drops the sprites of a group from the cache. */
	public static void release(int group) {
		for (int i = 0; i < groups[group].length; ++i) {
			cache.remove(new Integer(groups[group][i]));
		}
	}
}
