import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Starts GameMidlet on MicroEmulator without a window and plays it by keys,
 * as a user does: language and sound questions, splash, menus, a day, pause.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	private static GameScreen2 screen;

	@BeforeClass
	public static void start() throws Exception {
		Thread host = new Thread() {
			public void run() {
				org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--quiet", "GameMidlet"});
			}
		};
		host.setDaemon(true);
		host.start();
		for (int i = 0; i < 200 && (GameScreen2.current == null || step() == -1); ++i) {
			Thread.sleep(50);
		}
		screen = GameScreen2.current;
		assertNotNull(screen);
		waitFor(8);
		press(53); // English
		waitFor(7);
		press(56);
		press(53); // sound: yes
		waitFor(16);
		press(53); // skip the splash screens
		waitFor(17);
		press(53);
		waitFor(0);
	}

	private static Object field(Object owner, String name) throws Exception {
		Field f = DCSweet.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** The step on screen, -1 while loading. */
	static int step() throws Exception {
		Object[] state = (Object[]) field(GameScreen2.current, "activeState");
		if (state == null || ((Boolean) field(null, "bool")).booleanValue()) {
			return -1;
		}
		return ((int[]) state[10])[0];
	}

	static Object[] shared() throws Exception {
		return (Object[]) ((Object[]) field(GameScreen2.current, "activeState"))[16];
	}

	static void waitFor(int step) throws Exception {
		for (int i = 0; i < 400 && step() != step; ++i) {
			Thread.sleep(20);
		}
		assertEquals(step, step());
		Thread.sleep(100);
	}

	static void press(int key) throws Exception {
		screen.keyPressed(key);
		screen.keyReleased(key);
		Thread.sleep(120);
	}

	/** Moves the selection of the menu on screen to an item and chooses it. */
	static void choose(int item) throws Exception {
		for (int i = 0; i < 20 && Widget.selectedIndex != item; ++i) {
			press(Widget.selectedIndex < item ? 56 : 50);
		}
		assertEquals(item, Widget.selectedIndex);
		press(53);
	}

	@Test
	public void test1OptionsAreSavedAndBackReturnsToTheMenu() throws Exception {
		choose(4);
		waitFor(4);
		choose(2); // sound off
		assertTrue(!Device.isSoundEnabled());
		assertEquals(0, Device.loadRecord("settings")[2]);
		choose(2); // sound on
		assertEquals(1, Device.loadRecord("settings")[2]);
		press(-7); // back
		waitFor(0);
	}

	@Test
	public void test2LanguageSwitchRelabelsTheMenus() throws Exception {
		choose(4);
		waitFor(4);
		choose(3);
		waitFor(9);
		choose(1);
		waitFor(4);
		assertEquals("Spielen", Device.getString(12));
		assertEquals(1, Device.loadRecord("settings")[0]);
		choose(3);
		waitFor(9);
		choose(0);
		waitFor(4);
		assertEquals("Play", Device.getString(12));
		press(-7);
		waitFor(0);
	}

	@Test
	public void test3PlayPauseAndResumeTheSameDay() throws Exception {
		choose(2); // Play: the intro story first
		waitFor(30);
		press(-7); // Skip
		waitFor(29);
		press(53); // the first level
		waitFor(24);
		Object game = ((Object[]) shared()[4])[2];
		assertTrue(game instanceof GameScreen);
		screen.hideNotify(); // the app is hidden: pause
		screen.showNotify();
		waitFor(6);
		choose(0); // continue
		waitFor(24);
		assertSame(game, ((Object[]) shared()[4])[2]);
	}
}
