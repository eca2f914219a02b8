/*
 * Drives GameScreen days directly with fixed 100 ms updates, after one MIDlet start with the
 * cheats property; it also checks a ParticleField and a pause round trip through the running
 * MIDlet. The helpers run, customer and visit advance the day until a result appears, a customer
 * reaches a state, or the message queue is empty with no pending action. Tests then read and write
 * private fields through Phone's reflection. All tests share the started MIDlet and static
 * GameScreen fields such as dayTime and score, so each test sets the values it relies on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A day at the café, driven through GameScreen as DCSweet runs it. */
public class DayTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.startToMenu("DCSweet-Cheats: 1");
		Phone.waitFor(0);
	}

	/**
	 * Steps the day in 100 ms updates until update returns nonzero or ms has passed, and returns 0
	 * when no result came; run(day, 200) makes at most two updates, at t 0 and 100.
	 */
	static int run(GameScreen day, int ms) {
		int result = 0;
		for (int t = 0; t < ms && result == 0; t += 100) {
			result = day.update(100);
		}
		return result;
	}

	/**
	 * Scans the four customer slots for the wanted state before each 100 ms update, and returns
	 * null if none matches within ms; the array is fetched once and its slots are re-read on each
	 * pass.
	 */
	static Character customer(GameScreen day, int state, int ms) throws Exception {
		Character[] customers = (Character[]) Phone.get(GameScreen.class, day, "customers");
		for (int t = 0; t < ms; t += 100) {
			for (int i = 0; i < 4; ++i) {
				if (customers[i].state == state) {
					return customers[i];
				}
			}
			day.update(100);
		}
		return null;
	}

	/** Walks the waitress to a place and lets her act there. */
	static void visit(GameScreen day, int place) throws Exception {
		DCSweet.messages.addElement(new Integer(place));
		// The loop stops only when the queue is empty and pendingAction is 0, or after 30 updates;
		// the 300 ms run after it lets the action at the place finish.
		for (int t = 0; t < 3000 && (!DCSweet.messages.isEmpty() || ((Integer) Phone.get(GameScreen.class, day, "pendingAction")).intValue() != 0); t += 100) {
			day.update(100);
		}
		run(day, 300);
	}

	@Test
	public void aCustomerServedAndPaidRaisesTheScore() throws Exception {
		GameScreen day = new GameScreen(Phone.game(2, 1));
		Character guest = customer(day, 1, 15000);
		assertNotNull(guest);
		// The test uses 12 plus the guest's type as the guest's seat place; this visit must move
		// the guest to state 2.
		visit(day, 12 + guest.type);
		assertEquals(2, guest.state);
		assertEquals(2, day.getResult());
		guest = customer(day, 3, 10000);
		int kind = guest.order.getKind();
		// Kinds below 3 are made at place 1 from a ChoiceList, mapping kind 2 to 0, 0 to 1 and 1
		// to 2; other kinds are made at place 2 after a 53 press and 6 s. The second visit to the
		// same place must leave a matching item in leftHand.
		if (kind < 3) {
			visit(day, 1);
			ChoiceList drinks = (ChoiceList) Phone.get(GameScreen.class, day, "activeTask");
			drinks.selected = kind == 2 ? 0 : kind == 0 ? 1 : 2;
			day.keyEvent(53, 0);
			run(day, 5000);
			visit(day, 1);
		} else {
			visit(day, 2);
			day.keyEvent(53, 0);
			run(day, 6000);
			visit(day, 2);
		}
		ActionQueue hand = (ActionQueue) Phone.get(GameScreen.class, day, "leftHand");
		assertTrue(hand.sameItemAs(guest.order));
		// The expected result after serving is the current result plus the held item's value: 30
		// plus a value of 12 gives 42.
		int paid = day.getResult() + hand.getValue();
		visit(day, 12 + guest.type);
		assertEquals(4, guest.state);
		assertEquals(paid, day.getResult());
		int before = day.getResult();
		visit(day, 12 + guest.type);
		assertTrue(guest.state != 4); // tipped: leaving, and the seat may already be taken again
		assertTrue(day.getResult() > before);
	}

	@Test
	public void theDayEndsWonAtTheTargetElseLost() throws Exception {
		GameScreen day = new GameScreen(Phone.game(2, 1));
		// dayTime 1 lets the 5 s run reach the day's end, and a score equal to level 2's target
		// makes isRichEnough true; then 53 with 0 yields 101. Without that score, 53 with 1 yields
		// nothing, and 23 with 3 yields 102.
		Phone.set(GameScreen.class, null, "dayTime", new Integer(1));
		Phone.set(GameScreen.class, null, "score", new Integer(LevelData.targets[2]));
		run(day, 5000);
		assertTrue(day.isRichEnough());
		day.keyEvent(53, 0);
		assertEquals(101, run(day, 200));

		day = new GameScreen(Phone.game(2, 1));
		Phone.set(GameScreen.class, null, "dayTime", new Integer(1));
		run(day, 5000);
		day.keyEvent(53, 1);
		assertEquals(0, run(day, 200));
		day.keyEvent(23, 3);
		assertEquals(102, run(day, 200));
	}

	@Test
	public void aFireworkGroupIsGoneOnceItsLifeEndsAndGoesUpAgainWhileTheFireworkLasts() throws Exception {
		ParticleField firework = new ParticleField();
		// Per the test's comments, 600 ms ends the start delays; each group's flag [1] is 1 while
		// live, 0 once 2000 ms outlasts its life, and 1 again on the next update.
		firework.reset(Integer.MAX_VALUE, 0);
		firework.update(600); // the groups' start delays end
		firework.update(1);
		int[][] groups = (int[][]) Phone.get(ParticleField.class, firework, "particleState");
		for (int[] group : groups) {
			assertEquals(1, group[1]);
		}
		firework.update(2000); // longer than any group's life
		for (int[] group : groups) {
			assertEquals(0, group[1]);
		}
		firework.update(1);
		for (int[] group : groups) {
			assertEquals(1, group[1]);
		}
	}

	@Test
	public void quitInAPopupReturnsToTheMenus() throws Exception {
		// Level 0 has a popup within the first second; keyEvent 13 with 3 in it must make update
		// return 4.
		GameScreen day = new GameScreen(Phone.game(0, 0));
		run(day, 1000);
		assertNotNull(Phone.get(GameScreen.class, day, "popup"));
		day.keyEvent(13, 3);
		assertEquals(4, run(day, 200));
	}

	@Test
	public void cheatKeysOnTheMainMenuEndTheDayAtTheExpertGoal() throws Exception {
		// The codes are the keys '7', '9', '3', '3', '8' on the main menu; afterwards cheatEnabled
		// is set and shared slot 8 is filled, then 57 sets the result to level 2's price and 53
		// ends with 101.
		int[] keys = {55, 57, 51, 51, 56};
		for (int key : keys) {
			Phone.press(key);
		}
		assertTrue(DCSweet.cheatEnabled);
		assertNotNull(Phone.shared()[8]);
		GameScreen day = new GameScreen(Phone.game(2, 1));
		run(day, 500);
		day.keyEvent(57, 0);
		assertEquals(LevelData.prices[2], day.getResult());
		run(day, 1000);
		day.keyEvent(53, 0);
		assertEquals(101, run(day, 200));
	}

	@Test
	public void pauseOpensThePauseMenuAndContinueResumesTheSameDay() throws Exception {
		// From the menu, item 2 reaches step 30, -7 skips to the map at 29, and 53 starts the day
		// at 24, whose GameScreen is shared[4][2]. Hiding and showing the canvas gives step 6;
		// item 0 must resume the same object. Hiding again and choosing item 2 returns to step 0
		// for later tests.
		Phone.waitFor(0);
		Phone.choose(2);
		Phone.waitFor(30);
		Phone.press(-7); // skip the intro
		Phone.waitFor(29);
		Phone.press(53);
		Phone.waitFor(24);
		Object day = ((Object[]) Phone.shared()[4])[2];
		assertTrue(day instanceof GameScreen);
		Phone.screen.hideNotify();
		Phone.screen.showNotify();
		Phone.waitFor(6);
		Phone.choose(0);
		Phone.waitFor(24);
		assertSame(day, ((Object[]) Phone.shared()[4])[2]);
		Phone.screen.hideNotify();
		Phone.waitFor(6);
		Phone.choose(2);
		Phone.waitFor(0);
	}
}
