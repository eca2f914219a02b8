/*
 * Runs menu flows on one started MIDlet in name order, because each test continues from the menu
 * step, the "settings" record and the language left by the ones before it. test9 ends the MIDlet,
 * so it must sort last. Each step waits on the expected screen number through Phone.waitFor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, menus, options, languages, help and exit, as a user works them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.startToMenu();
		Phone.waitFor(0);
	}

	@Test
	public void test1HelpOpensAndBackReturnsAlsoAfterABackWithNothingToGoBackTo() throws Exception {
		// Holds the canvas's monitor while calling executeAction with -3 on the active state; the
		// menu must still come back at step 0 afterwards.
		synchronized (Phone.screen) { // what a back command does on a screen with an empty back stack
			Phone.call(DCSweet.class, null, "executeAction", new Class<?>[] {Object[].class, int.class}, Phone.field(Phone.screen, "activeState"), -3);
		}
		Phone.waitFor(0);
		Phone.choose(8);
		Phone.waitFor(1);
		Phone.press(-7);
		Phone.waitFor(0);
		// After back from help, the menu's static selection must still be item 8.
		assertEquals(8, Widget.selectedIndex);
	}

	@Test
	public void test2OptionsAreSavedAndRestoredOnTheNextStart() throws Exception {
		Phone.choose(4);
		Phone.waitFor(4);
		Phone.choose(0); // sound off
		assertEquals(0, Device.getSoundLevel());
		Phone.choose(2); // vibration off
		assertFalse(Device.isVibrationEnabled());
		assertEquals(0, Device.loadRecord("settings")[2]);
		Phone.choose(3);
		Phone.waitFor(9);
		Phone.choose(1);
		Phone.waitFor(4);
		assertEquals("Optionen", Device.getString(13));
		Phone.press(-7);
		Phone.waitFor(0);
		// the next start reads record "settings" the same way
		Device.setVibrationEnabled(true);
		// Vibration on and language 0 are set first, so the checks after initState pass only if it
		// reads them back from "settings": vibration off, German strings and state[6][3] equal to
		// 1.
		Device.loadLanguage(0);
		Object[] state = new Object[18];
		Phone.call(DCSweet.class, null, "initState", new Class<?>[] {Object[].class, DCSweet.class, Object[].class, Object[].class, Object[].class},
				state, Phone.screen, DCSweet.sharedStyle, DCSweet.gameFont, DCSweet.sharedResources);
		assertFalse(Device.isVibrationEnabled());
		assertEquals("Spielen", Device.getString(12));
		assertEquals(1, ((int[]) state[6])[3]);
	}

	@Test
	public void test3LanguageSwitchRelabelsTheMenuAtOnce() throws Exception {
		Phone.waitFor(0);
		Phone.choose(4);
		Phone.waitFor(4);
		Phone.choose(3);
		Phone.waitFor(9);
		Phone.choose(0);
		Phone.waitFor(4);
		// Choosing item 0 of the language list switches to English at once and stores 0 in
		// settings[0].
		assertEquals("Play", Device.getString(12));
		assertEquals(0, Device.loadRecord("settings")[0]);
		Phone.press(-7);
		Phone.waitFor(0);
	}

	@Test
	public void test9ExitEndsTheMidlet() throws Exception {
		Phone.choose(11);
		for (int i = 0; i < 50 && !Phone.screen.exitRequested; ++i) {
			Thread.sleep(20);
		}
		assertTrue(Phone.screen.exitRequested);
	}
}
