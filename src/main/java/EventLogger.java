import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Achievement counters: the game logs them, a counter reaching the target of a
 * LevelData.tileRules row unlocks that achievement. Saved in record "ach".
 */
public final class EventLogger {

	private static EventLogger instance;
	/**
	 * Counter ids are 0 to 40. The record holds these ints and then one boolean per tileRules row,
	 * so changing either count shifts saved data.
	 */
	private final int[] counters = new int[41];
	private final boolean[] unlocked = new boolean[LevelData.tileRules.length];
	/** Rows unlocked and not yet shown. */
	private final Vector pending = new Vector();

	public static EventLogger getInstance() {
		if (instance == null) {
			instance = new EventLogger();
			instance.load();
		}
		return instance;
	}

	/** Adds 1 to a counter. */
	public final void log(int id) {
		// An id outside 0 to 40 throws.
		this.counters[id]++;
		update();
	}

	/** Raises a counter to the value. */
	public final void log(int id, int value) {
		// A counter only rises; a lower value is ignored.
		if (value > this.counters[id]) {
			this.counters[id] = value;
			update();
		}
	}

	/** Logs a quiz visitor's counter (28-39); once all twelve are set, counter 40 rises to 1. */
	public final void logEvent(int id) {
		log(id);
		// Counter 40 reaches 1 the first time all of 28 to 39 are non-zero; later calls leave it
		// at 1.
		for (int i = 28; i < 40; ++i) {
			if (this.counters[i] == 0) {
				return;
			}
		}
		log(40, 1);
	}

	public final int getPending() {
		return this.pending.isEmpty() ? -1 : ((Integer) this.pending.elementAt(0)).intValue();
	}

	/** Takes the oldest unlocked achievement not yet shown, or -1. */
	public final int takeOldestUnlocked() {
		int row = getPending();
		if (row != -1) {
			// Pending rows are taken in the order they were unlocked.
			this.pending.removeElementAt(0);
		}
		return row;
	}

	public final int getProgress(int counter) {
		return this.counters[counter];
	}

	public final boolean isUnlocked(int row) {
		return this.unlocked[row];
	}

	public final void reset() {
		for (int i = 0; i < this.counters.length; ++i) {
			this.counters[i] = 0;
		}
		for (int i = 0; i < this.unlocked.length; ++i) {
			this.unlocked[i] = false;
		}
		this.pending.removeAllElements();
		// The zeroed state is written at once, so the saved record is cleared too.
		save();
	}

	public static Frame getTrophyFrame() {
		return Effects.load(1245217);
	}

	public static Frame getCheckedFrame() {
		return Effects.load(1245218);
	}

	public static Frame getUncheckedFrame() {
		return Effects.load(1245219);
	}

	private void update() {
		for (int i = 0; i < this.unlocked.length; ++i) {
			// Each row is added to pending only once, when its counter first reaches the target.
			if (!this.unlocked[i] && this.counters[LevelData.tileRules[i][0]] >= LevelData.tileRules[i][1]) {
				this.unlocked[i] = true;
				this.pending.addElement(new Integer(i));
			}
		}
		// Every change writes the record.
		save();
	}

	private void load() {
		byte[] data = Device.loadRecord("ach");
		if (data == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			for (int i = 0; i < this.counters.length; ++i) {
				this.counters[i] = in.readInt();
			}
			for (int i = 0; i < this.unlocked.length; ++i) {
				// A shorter record ends in an IOException; values read before it stay, and the
				// rest keep their previous values.
				this.unlocked[i] = in.readBoolean();
			}
		} catch (IOException e) {
		}
	}

	/** Writes the counters and the unlocked rows to record "ach". */
	public final void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < this.counters.length; ++i) {
				out.writeInt(this.counters[i]);
			}
			for (int i = 0; i < this.unlocked.length; ++i) {
				out.writeBoolean(this.unlocked[i]);
			}
			Device.saveRecord("ach", bytes.toByteArray());
		} catch (IOException e) {
		}
	}
}
