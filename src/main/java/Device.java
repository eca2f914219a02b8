import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The phone: screen, keys, soft-key commands, texts, application properties,
 * records, resources, sound and vibration.
 */
public final class Device {

	/** Application property of each setting index. */
	private static final String[] settingNames = {
		null, null, null, null, null, "DCSweet-Links", "DCSweet-Best-Score", "DCSweet-Device-Language",
		null, null, "DCSweet-Gate-Link", "DCSweet-Gate-Timeout", "DCSweet-Gate-Starts", null, null, null, "DCSweet-Cheats"
	};
	private static final String[][] languages = {{"English", "en"}, {"Deutsch", "de"}};
	private static String[] texts;
	private static int language = -1;
	/** Registered commands: id, text id, type; and their labels. */
	private static final int[][] commands = new int[64][];
	private static final String[] commandLabels = new String[64];
	private static final int[] softKeys = {-1, -1};
	private static boolean vibrationOn = true;
	private static int soundLevel;
	private static Player player;

	public static int getWidth() {
		return MainCanvas.current.getWidth();
	}

	public static int getHeight() {
		return MainCanvas.current.getHeight();
	}

	public static int getSoftKeyHeight() {
		return MainCanvas.current.getHeight() / 14;
	}

	// Resources: res/<id> and res/<id>.png

	public static InputStream getResource(String name) {
		// An absolute path, so the name is taken from /res at the root of the JAR.
		return Device.class.getResourceAsStream("/res/" + name);
	}

	/** The bytes of res/&lt;id&gt; as a stream whose skip is exact, or null. */
	public static DataInputStream openStream(int id) {
		byte[] data = loadBytes(id);
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	public static byte[] loadBytes(int id) {
		return readAll(getResource("" + id));
	}

	private static byte[] readAll(InputStream in) {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Reading stops at the end of the stream, where read returns -1.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/** The image res/&lt;id&gt;.png, or a blank 16 x 16 placeholder. */
	public static Image loadImage(int id) {
		try {
			return Image.createImage("/res/" + id + ".png");
		} catch (IOException e) {
			// All-zero pixels with alpha make a fully transparent image, so callers always get an
			// image.
			return Image.createRGBImage(new int[256], 16, 16, true);
		}
	}

	public static void collectGarbage() {
		System.gc();
	}

	// Texts: res/<language code>.txt, UTF-8, line n is text n

	public static String[][] getLanguages() {
		return languages;
	}

	/** The language loaded, else the index of the phone's language, else 0. */
	public static int getLanguage() {
		if (language != -1) {
			return language;
		}
		// The locale is like "de-DE"; the two-letter code at its start picks the language.
		String locale = System.getProperty("microedition.locale");
		for (int i = 0; locale != null && i < languages.length; ++i) {
			if (locale.startsWith(languages[i][1])) {
				return i;
			}
		}
		return 0;
	}

	public static void loadLanguage(int index) {
		// Clamped to a valid index.
		language = Math.max(0, Math.min(index, languages.length - 1));
		applyLanguage(languages[language][1]);
	}

	/** Loads the texts of a language code. */
	public static void applyLanguage(String code) {
		String[] lines = readLines(code + ".txt");
		// A missing text file keeps the texts loaded before.
		if (lines != null) {
			texts = lines;
		}
	}

	/** The lines of a UTF-8 resource, or null when it is missing. */
	public static String[] readLines(String name) {
		try {
			// A missing resource gives null bytes. The String constructor then throws, and the
			// catch returns null.
			String all = new String(readAll(getResource(name)), "UTF-8");
			Vector lines = new Vector();
			int start = 0;
			for (int end; (end = all.indexOf('\n', start)) != -1; start = end + 1) {
				lines.addElement(all.substring(start, end));
			}
			// The text after the last newline is the last line; a file ending in a newline gets an
			// empty last line.
			lines.addElement(all.substring(start));
			String[] result = new String[lines.size()];
			lines.copyInto(result);
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	public static String getString(int id) {
		if (texts == null) {
			// The texts load on first use.
			applyLanguage(languages[getLanguage()][1]);
		}
		// An unknown id gives an empty string.
		return id >= 0 && id < texts.length ? texts[id] : "";
	}

	/** Replaces {0}, {1}, ... with the arguments. */
	public static String format(String text, String[] args) {
		for (int i = 0; i < args.length; ++i) {
			String mark = "{" + i + "}";
			// Every occurrence is replaced. For example, "{0} of {1}" with "3" and "5" gives "3 of
			// 5".
			for (int at; (at = text.indexOf(mark)) != -1;) {
				text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
			}
		}
		return text;
	}

	// Keys and soft-key commands

	/** The digit character of a key; arrows and fire as 2, 4, 6, 8 and 5. */
	public static int mapKey(int key) {
		if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
			// Digit keys already equal their characters, '0' to '9' (48 to 57).
			return key;
		}
		try {
			switch (MainCanvas.current.getGameAction(key)) {
			// 50, 52, 53, 54 and 56 are '2', '4', '5', '6' and '8'.
			case Canvas.UP: return 50;
			case Canvas.LEFT: return 52;
			case Canvas.FIRE: return 53;
			case Canvas.RIGHT: return 54;
			case Canvas.DOWN: return 56;
			}
		} catch (IllegalArgumentException e) {
		}
		return key;
	}

	/** Registers a soft-key command: type 0 positive, 2 back. */
	public static void addAsset(int command, int textId, Image icon, int type) {
		// Command must be 0 to 63; the icon is not kept.
		commands[command] = new int[] {textId, type};
		// The label is read now, so a later language load does not change it.
		commandLabels[command] = getString(textId);
	}

	/** The type of a command, -1 if unknown. */
	public static int getCommandType(int command) {
		return command >= 0 && command < commands.length && commands[command] != null ? commands[command][1] : -1;
	}

	public static String getCommandLabel(int command) {
		return command >= 0 && command < commands.length ? commandLabels[command] : null;
	}

	/** Shows a command on the first free soft key from the slot on (0 left, 1 right). */
	public static void setSoftKey(int command, int slot) {
		if (command == -1) {
			return;
		}
		for (int i = slot; i < 2; ++i) {
			// A command already shown keeps its key. With both keys taken by others, it is not
			// shown.
			if (softKeys[i] == -1 || softKeys[i] == command) {
				softKeys[i] = command;
				return;
			}
		}
	}

	public static void clearSoftKeys() {
		softKeys[0] = -1;
		softKeys[1] = -1;
	}

	/** Draws the labels of the two soft keys at the bottom of the screen. */
	public static void paintSoftKeys(Graphics g) {
		Object[] style = DCSweet.sharedResources;
		// The baseline sits halfway into the soft-key band at the bottom.
		int y = getHeight() - getSoftKeyHeight() / 2;
		for (int i = 0; i < 2 && style != null; ++i) {
			String label = getCommandLabel(softKeys[i]);
			if (label != null) {
				Widget.drawText(style, g, label, i == 0 ? 2 : getWidth() - 2, y, (i == 0 ? Graphics.LEFT : Graphics.RIGHT) | Graphics.BASELINE);
			}
		}
	}

	/** The command of a soft key (-6 left, -7 right), or -1. */
	public static int getSoftKeyCommand(int key) {
		if (key == -6) {
			return softKeys[0];
		}
		if (key == -7) {
			return softKeys[1];
		}
		return -1;
	}

	// Application properties and records

	public static String getSetting(int index) {
		if (index >= settingNames.length || settingNames[index] == null || GameMidlet.instance == null) {
			return null;
		}
		// Read from the application descriptor or the manifest and trimmed; an index out of range
		// or with no name gives null.
		String value = GameMidlet.instance.getAppProperty(settingNames[index]);
		return value == null ? null : value.trim();
	}

	public static byte[] loadRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			// Only record 1 is used: the first record added to the store.
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveRecord(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				if (store.getNumRecords() > 0) {
					// Record 1 is overwritten when it exists; otherwise it is added as the first
					// record.
					store.setRecord(1, data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	public static Object[] createMenuState() {
		Object[] state = new Object[4];
		DCSweet.init(state);
		return state;
	}

	public static RetryGate createRetryGate() {
		return new RetryGate();
	}

	/** Repaints the start-limit page that is shown again. */
	public static void resume() {
		MainCanvas.current.requestRepaint();
	}

	/** Takes the soft keys of the start-limit pages away when they are left. */
	public static void reset() {
		clearSoftKeys();
	}

	/** Loads the window customer's sprite before a visitor arrives. */
	public static void prepareScene() {
		Effects.load(589894);
	}

	// Sound (res/<id>, MIDI) and vibration. The options' sound item sets the
	// sound level (setSoundLevel: 0 off, 3 on, asked at every start); the
	// vibration item is the switch that setVibrationEnabled sets and "settings" keeps.

	public static void setVibrationEnabled(boolean enabled) {
		vibrationOn = enabled;
	}

	public static boolean isVibrationEnabled() {
		return vibrationOn;
	}

	/** Vibrates once when vibration was switched on, as its preview. */
	public static void previewVibration() {
		vibrate();
	}

	/** Plays a sound resource while the sound is on; loops -1 repeats it. */
	public static void playSound(int id, int loops) {
		// Any sound that plays stops first. With the sound off, the call only stops it.
		stopSound();
		InputStream in = soundLevel == 0 ? null : getResource("" + id);
		if (in == null) {
			return;
		}
		try {
			player = Manager.createPlayer(in, "audio/midi");
			// A loop count of -1 repeats the sound without end.
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
			// A failed start leaves no player.
			stopSound();
		}
	}

	/** Stops the sound that plays. */
	public static void stopSound() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	public static void playClick() {
		playSound(131077, 1);
	}

	/** The sound level: 0 off, 3 on; off stops the sound that plays. */
	public static void setSoundLevel(int level) {
		soundLevel = level;
		if (level == 0) {
			stopSound();
		}
	}

	public static int getSoundLevel() {
		return soundLevel;
	}

	public static void vibrate() {
		if (vibrationOn && GameMidlet.instance != null) {
			// Each vibration lasts 300 ms.
			Display.getDisplay(GameMidlet.instance).vibrate(300);
		}
	}
}
