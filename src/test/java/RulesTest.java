/*
 * Checks single rules outside gameplay after one start to the menu, so shared style, strings and
 * sprites are loaded: text wrapping, sprites, a titled widget's layout, angles, OrderQueue focus
 * and EventLogger counters. Several checks compare pixel colors or anchor values, so they hold
 * only for the resources the MIDlet loads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the jobs rest on: text layout, sprites, directions, the focus and achievements. */
public class RulesTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.startToMenu();
		Phone.waitFor(0);
	}

	@Test
	public void textsBreakAtTheTwoCharacterLineBreakAndAtTheWidthAndTakeArguments() {
		Object[] style = DCSweet.sharedResources;
		// The break is the two characters backslash and n, not a newline; wrapping at the measured
		// width of "a b c" must keep exactly that on the first line.
		assertArrayEquals(new String[] {"one", "two"}, Widget.wrapText("one\\ntwo", style, 200));
		String[] lines = Widget.wrapText("a b c d e f g h", style, Widget.measureText(style, "a b c"));
		assertEquals("a b c", lines[0]);
		assertEquals("Starts left: 2 of 3", Device.format("Starts left: {0} of {1}", new String[] {"2", "3"}));
	}

	@Test
	public void aMissingSpriteIsAPlaceholderWhoseAnimationEndsAndAShippedOneKeepsItsAnchors() {
		// Sprite 1 gives a frame with bounds[4] of 16; its animation counts as done only once the
		// whole duration has passed, not one millisecond before.
		Frame blank = Effects.load(1);
		assertEquals(16, blank.bounds[4]);
		assertTrue(blank.getAnchor(7, 4) > 0);
		blank.setAnimation(0, 1, true);
		blank.update(blank.getDuration() - 1);
		assertFalse(blank.isDone());
		blank.update(1);
		assertTrue(blank.isDone());
		// lookup and load must return the very same Frame object for this id.
		Frame cafe = Effects.lookup(new Integer(327794));
		assertTrue(cafe == Effects.load(327794));
		assertEquals(250, cafe.getAnchor(2, 3));
		assertTrue(cafe.getAnchor(0, 2) != cafe.getAnchor(1, 2));
	}

	@Test
	public void aTitleFrameKeepsItsRoomAboveTheItems() {
		Widget box = new Widget();
		box.configure(1, 1, 0);
		box.setType(4);
		box.setTitle(null, Effects.load(1), 1);
		box.setItem(0, 0, "item", (Image[]) null, 0);
		box.pack(200, box.preferredHeight(200, 320), false);
		Image image = Image.createImage(200, 320);
		// selectedIndex is static, so it is set to 0 only for this paint and restored for other
		// tests.
		int selected = Widget.selectedIndex;
		Widget.selectedIndex = 0;
		box.paint(image.getGraphics(), 0, 0);
		Widget.selectedIndex = selected;
		int[] rgb = new int[1];
		// Point (6, 13) lies beside the 16-high title frame and (6, 23), at 5 + 16 + 2, inside the
		// selected item, so the item must begin below the frame.
		image.getRGB(rgb, 0, 1, 6, 5 + 8, 1, 1); // beside the frame
		assertEquals(0x3a1a0a, rgb[0] & 0xffffff);
		image.getRGB(rgb, 0, 1, 6, 5 + 16 + 2, 1, 1); // the selected item below it
		assertEquals(0x804020, rgb[0] & 0xffffff);
	}

	@Test
	public void anglesRunClockwiseFromTheRightOnTheScreen() {
		// A full turn is 65536 units, so each quarter step adds 16384; the distance across legs 3
		// and 4 is 5.
		assertEquals(0, Hud.angle(0, 10));
		assertEquals(16384, Hud.angle(10, 0));
		assertEquals(32768, Hud.angle(0, -10));
		assertEquals(49152, Hud.angle(-10, 0));
		assertEquals(5, Hud.distance(0, 3, 0, 4));
	}

	@Test
	public void theFocusSkipsHiddenAndBusyPlacesAndChoosesOnlyAUsableOne() {
		OrderQueue queue = new OrderQueue();
		queue.setPresent(11, true);
		queue.setPresent(1, true);
		queue.setPresent(2, true);
		queue.setPresent(12, true);
		// Place 1 is present but disabled, so '6' lands on 2; 53 chooses it, update returns 2 once
		// and then -1. Hiding 2 and calling setFocus(-1) moves the focus to 12.
		queue.setEnabled(1, false);
		queue.handleKey(54, 0);
		assertEquals(2, queue.getCurrent());
		queue.handleKey(53, 0);
		assertEquals(2, queue.update(0));
		assertEquals(-1, queue.update(0));
		queue.setPresent(2, false);
		queue.setFocus(-1);
		assertEquals(12, queue.getCurrent());
	}

	@Test
	public void aCounterUnlocksItsAchievementOnceAndAValueKeepsItsMaximum() {
		EventLogger log = EventLogger.getInstance();
		log.reset();
		// A value keeps its maximum: 4 then 2 leaves 4, and pending stays -1. Then 5 unlocks 13
		// once, and 6 unlocks nothing new.
		log.log(18, 4);
		log.log(18, 2);
		assertEquals(4, log.getProgress(18));
		assertEquals(-1, log.getPending());
		log.log(18, 5);
		assertEquals(13, log.takeOldestUnlocked());
		assertTrue(log.isUnlocked(13));
		log.log(18, 6);
		assertEquals(-1, log.takeOldestUnlocked());
	}

	@Test
	public void theTwelfthQuizVisitorAnsweredRightUnlocksCuriousAndTheEleventhDoesNot() {
		EventLogger log = EventLogger.getInstance();
		log.reset();
		int row = 0;
		// Finds the row whose first entry is 40. Events 28 to 38 cover eleven visitors, and
		// repeating 28 adds none; only 39 unlocks that row and sets event 40's progress to 1.
		while (LevelData.tileRules[row][0] != 40) {
			++row;
		}
		for (int visitor = 0; visitor < 11; ++visitor) {
			log.logEvent(visitor + 28);
		}
		log.logEvent(28);
		assertFalse(log.isUnlocked(row));
		log.logEvent(39);
		assertTrue(log.isUnlocked(row));
		assertEquals(1, log.getProgress(40));
	}
}
