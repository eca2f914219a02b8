import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Test helper: starts GameMidlet on MicroEmulator without a window (records in
 * memory), presses keys on its canvas and reads DCSweet's state.
 */
final class Phone {

	static MainCanvas screen;

	/** Starts the MIDlet with the application properties, lines "Name: value". */
	static void start(String... properties) throws Exception {
		File jad = File.createTempFile("dcsweet", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		// This is a minimal JAD with the attributes a MIDlet needs. The test's properties are
		// added after it.
		out.write("MIDlet-Name: DC Sweet\nMIDlet-Vendor: DC Sweet\nMIDlet-Version: 1.0.0\nMIDlet-1: DC Sweet,,GameMidlet\n");
		for (String line : properties) {
			out.write(line + "\n");
		}
		out.close();
		// With the system class loader, the MIDlet's classes are the ones the tests see. That is
		// why their static fields, such as MainCanvas.current, can be read here.
		final String[] args = {"--usesystemclassloader", "--quiet", "--propertiesjad", jad.getPath(), "GameMidlet"};
		Thread host = new Thread() {
			public void run() {
				org.microemu.app.Headless.main(args);
			}
		};
		// A daemon thread does not keep the JVM running once the tests are done.
		host.setDaemon(true);
		host.start();
		// Start-up may take up to 400 * 25 ms = 10 s, until the canvas exists and loading has
		// ended.
		for (int i = 0; i < 400 && (MainCanvas.current == null || step() == -1); ++i) {
			Thread.sleep(25);
		}
		screen = MainCanvas.current;
		assertNotNull(screen);
	}

	/** Answers the first-start questions (English, sound on) and skips the splash screens. */
	static void startToMenu(String... properties) throws Exception {
		start(properties);
		waitFor(8);
		press(53);
		waitFor(7);
		choose(1);
		waitFor(16);
		press(53);
		waitFor(17);
		press(53);
	}

	static Object field(Object owner, String name) throws Exception {
		// Only fields declared by DCSweet are found. Owner is the canvas, or null for a static
		// field.
		Field f = DCSweet.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** A private field of an object (or of a class, owner null with type). */
	static Object get(Class<?> type, Object owner, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static void set(Class<?> type, Object owner, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}

	/** Game data as DCSweet builds it: tier 1, the level, its best score so far. */
	static Object[] game(int level, int best) {
		int[] data = new int[8];
		data[0] = -1;
		data[3] = 1;
		data[5] = level;
		data[6] = best;
		// Screens built straight from this data read the screen size from these statics.
		DCSweet.screenWidth = Device.getWidth();
		DCSweet.screenHeight = Device.getHeight();
		return new Object[] {new boolean[1], data, null};
	}

	static Object call(Class<?> type, Object owner, String name, Class<?>[] types, Object... args) throws Exception {
		Method m = type.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(owner, args);
	}

	/** The step on screen, -1 while loading. */
	static int step() throws Exception {
		Object[] state = (Object[]) field(MainCanvas.current, "activeState");
		// Static flag "bool" counts as loading here, the same as a missing state.
		if (state == null || ((Boolean) field(null, "bool")).booleanValue()) {
			return -1;
		}
		return ((int[]) state[10])[0];
	}

	/** DCSweet's shared state (state[16]). */
	static Object[] shared() throws Exception {
		return (Object[]) ((Object[]) field(MainCanvas.current, "activeState"))[16];
	}

	static void waitFor(int step) throws Exception {
		// The step may take up to 500 * 20 ms = 10 s to come. The extra 100 ms lets the new screen
		// settle before the next key.
		for (int i = 0; i < 500 && step() != step; ++i) {
			Thread.sleep(20);
		}
		assertEquals(step, step());
		Thread.sleep(100);
	}

	static void press(int key) throws Exception {
		screen.keyPressed(key);
		screen.keyReleased(key);
		// The pause gives the game loop time to handle the key before the next one.
		Thread.sleep(120);
	}

	/** Moves the selection of the menu on screen to an item and chooses it. */
	static void choose(int item) throws Exception {
		// '8' moves the selection down and '2' moves it up, with at most 20 presses.
		for (int i = 0; i < 20 && Widget.selectedIndex != item; ++i) {
			press(Widget.selectedIndex < item ? 56 : 50);
		}
		assertEquals(item, Widget.selectedIndex);
		press(53);
	}
}
