/*
 * Tests the intro shown from the menu, the level-0 tutorial script, the dialog played after a won
 * level and a story visitor at the window, some through Phone's menu driving and some on
 * GameScreen and LevelScreen objects built directly. playTheTutorial is a simple player that
 * answers popups, follows the script's awaited action and otherwise serves the guests until the
 * day returns a result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The intro, the level-0 tutorial, the stories after won levels and the story visitors. */
public class StoryTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.startToMenu();
		Phone.waitFor(0);
	}

	@Test
	public void theIntroOpensOnTheFirstPlayOnlyAndSkipEndsIt() throws Exception {
		Phone.choose(2);
		Phone.waitFor(30);
		// The first play opens the intro at row 0; the second choose(2) below goes straight to
		// state 29, skipping it.
		assertEquals(0, ((Integer) Phone.get(LevelScreen.class, Phone.shared()[1], "rowIndex")).intValue());
		Phone.press(-7); // Skip
		Phone.waitFor(29);
		Phone.press(-7); // back to the menu
		Phone.waitFor(0);
		Phone.choose(2);
		Phone.waitFor(29);
		Phone.press(-7);
		Phone.waitFor(0);
	}

	@Test
	public void aTutorialPopupWaitsForItsKeyAndTheScriptGoesOnAfterTheAwaitedAction() throws Exception {
		GameScreen day = new GameScreen(Phone.game(0, 0));
		DayTest.run(day, 1000);
		// A popup is up after 1000 and still up after 3000, so it waits for a key rather than
		// timing out.
		assertNotNull(Phone.get(GameScreen.class, day, "popup"));
		DayTest.run(day, 3000);
		assertNotNull(Phone.get(GameScreen.class, day, "popup")); // still waiting
		// Key 53 is pressed, up to 40 times, until the script waits on a player action.
		for (int i = 0; i < 40 && ((Integer) Phone.get(GameScreen.class, day, "awaitedAction")).intValue() == -1; ++i) {
			day.keyEvent(53, 0);
			DayTest.run(day, 1500);
		}
		assertEquals(7, ((Integer) Phone.get(GameScreen.class, day, "awaitedAction")).intValue());
		Character guest = DayTest.customer(day, 1, 20000);
		// Visiting place 12 + type serves the awaited action 7, which clears it and moves the
		// script to index 2.
		DayTest.visit(day, 12 + guest.type);
		assertEquals(-1, ((Integer) Phone.get(GameScreen.class, day, "awaitedAction")).intValue());
		assertEquals(2, ((Integer) Phone.get(GameScreen.class, day, "scenarioIndex")).intValue());
		// Three fresh tutorials each end with 101, so the bot copes with different random orders.
		for (int play = 0; play < 3; ++play) { // the guests' orders are random
			assertEquals(101, playTheTutorial(day));
			day = new GameScreen(Phone.game(0, 0));
		}
	}

	/** Plays level 0 as its popups say, else serves the guests; returns what the day ends with. */
	static int playTheTutorial(GameScreen day) throws Exception {
		Character[] guests = (Character[]) Phone.get(GameScreen.class, day, "customers");
		ActionQueue[] hands = {(ActionQueue) Phone.get(GameScreen.class, day, "leftHand"), (ActionQueue) Phone.get(GameScreen.class, day, "rightHand")};
		Actor machine = ((Actor[]) Phone.get(GameScreen.class, day, "actors"))[1];
		int result = 0;
		// At most 400 turns; a nonzero result from DayTest.run ends the day.
		for (int turn = 0; turn < 400 && result == 0; ++turn) {
			if (Phone.get(GameScreen.class, day, "popup") != null) {
				day.keyEvent(53, 0);
				result = DayTest.run(day, 500);
				continue;
			}
			int awaited = ((Integer) Phone.get(GameScreen.class, day, "awaitedAction")).intValue();
			int want = -1; // the first order in no hand
			int menu = -1, serve = -1, tip = -1;
			boolean wanted = false; // a hand holds an order
			boolean[] given = new boolean[2];
			// Seats are scanned from 3 down to 0 and each match overwrites, so the lowest matching
			// seat wins.
			for (int seat = 3; seat >= 0; --seat) {
				Character guest = guests[seat];
				boolean held = false;
				for (int h = 0; h < 2 && !held && guest.state == 3; ++h) {
					held = given[h] = !given[h] && hands[h].sameItemAs(guest.order);
				}
				menu = guest.state == 1 ? seat : menu;
				serve = held ? seat : serve;
				tip = guest.state == 4 ? seat : tip;
				want = guest.state == 3 && !held ? guest.order.getKind() : want;
				wanted |= held;
			}
			int place = -1;
			// Actions go in order: let the running script go on, discard an item no guest wants at
			// place 3, take a menu, collect a tip, serve, then work the drink machine at place 1.
			if (awaited == -1 && ((Integer) Phone.get(GameScreen.class, day, "scenarioIndex")).intValue() != -1) {
				place = -1; // the script goes on by itself
			} else if (awaited == 18 || awaited == -1 && !wanted && (hands[0].hasItem() || hands[1].hasItem())) {
				place = 3;
			} else if (awaited == 7 || awaited == 21 || awaited == -1 && menu >= 0 && tip < 0 && serve < 0) {
				place = 12 + menu;
			} else if (awaited == 10 || awaited == -1 && tip >= 0) {
				place = 12 + tip;
			} else if (awaited == 9 || awaited == -1 && serve >= 0) {
				place = 12 + serve;
			} else if (machine.getState() == 4 || want >= 0 && machine.getState() == 0) {
				place = 1;
			}
			if (place >= 0) {
				DayTest.visit(day, place);
			}
			if (Phone.get(GameScreen.class, day, "activeTask") instanceof ChoiceList) {
				ChoiceList drinks = (ChoiceList) Phone.get(GameScreen.class, day, "activeTask");
				// Key 54 steps the list until the payload has the wanted kind, at most 3 steps for
				// a 3-entry list, then key 53 confirms.
				for (int i = 0; i < 3 && drinks.getPayload().getKind() != want; ++i) {
					day.keyEvent(54, 0);
				}
				day.keyEvent(53, 0);
			}
			result = DayTest.run(day, 1000);
		}
		return result;
	}

	@Test
	public void aWonLevelsStoryPlaysItsDialogSpeakerBySpeaker() throws Exception {
		LevelScreen story = new LevelScreen();
		// Level 25 has a story, and level 3 below does not.
		assertTrue(story.loadLevel(25));
		java.util.Vector speakers = new java.util.Vector();
		int result = -1;
		// Steps of 100 run until update returns -2; key 53 every 25th step moves the dialog on.
		for (int i = 0; i < 400 && result != -2; ++i) {
			Integer column = (Integer) Phone.get(LevelScreen.class, story, "colIndex");
			if (!speakers.contains(column)) {
				speakers.addElement(column);
			}
			result = story.update(100);
			if (i % 25 == 24) {
				story.handleKey(53, 0);
			}
		}
		assertEquals(-2, result);
		// Distinct colIndex values count the speakers: a script of 7 entries gives (7 - 1) / 2 =
		// 3.
		assertEquals((LevelData.scripts[5].length - 1) / 2, speakers.size());
		assertFalse(story.advance());
		assertFalse(new LevelScreen().loadLevel(3));
	}

	@Test
	public void aStoryVisitorStopsTheDayClockWhileItsDialogRuns() throws Exception {
		GameScreen day = new GameScreen(Phone.game(12, 1));
		GameScene window = (GameScene) ((Actor[]) Phone.get(GameScreen.class, day, "actors"))[4];
		Phone.set(GameScreen.class, day, "scriptedSpawns", new int[] {150});
		Phone.set(GameScreen.class, day, "spawnIndex", new Integer(1));
		window.begin(null, 0);
		// The window is set active so that visit 7 at once opens the visitor's dialog as a
		// levelScreen.
		window.active = true;
		DayTest.visit(day, 7);
		assertNotNull(Phone.get(GameScreen.class, day, "levelScreen"));
		// dayTime is read without an instance; it stays the same for the 2000 of dialog.
		int clock = ((Integer) Phone.get(GameScreen.class, null, "dayTime")).intValue();
		DayTest.run(day, 2000);
		assertEquals(clock, ((Integer) Phone.get(GameScreen.class, null, "dayTime")).intValue());
		day.keyEvent(14, 3); // skip the dialog
		DayTest.run(day, 3000);
		assertNull(Phone.get(GameScreen.class, day, "levelScreen"));
		DayTest.run(day, 1000);
		// Once the dialog is skipped and closed, dayTime falls below its stopped value, so the
		// clock counts down again.
		assertTrue(((Integer) Phone.get(GameScreen.class, null, "dayTime")).intValue() < clock);
	}
}
