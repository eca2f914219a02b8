/*
 * Drives a GameScreen built from Phone.game(35, 1) through station visits, key presses and clock
 * runs, then reads its private fields through Phone.get to check the hands, the register slot,
 * patience and the score. start() reaches the menu once for the class, and open() builds a fresh
 * day for each test. choose() is the common path: it visits a station, sets the open ChoiceList's
 * selection, confirms with key 53, checks that the task closed and then runs the clock for the
 * station's work.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The stations' tasks as GameScreen creates them, at level 35 where all are open. */
public class StationTest {

	private GameScreen day;
	/**
	 * The hand queues are read from the screen's own fields, and the tests change them with
	 * copyFrom to put an item in a hand before a visit.
	 */
	private ActionQueue left;
	private ActionQueue right;

	@BeforeClass
	public static void start() throws Exception {
		Phone.startToMenu();
		Phone.waitFor(0);
	}

	@Before
	public void open() throws Exception {
		// Index 3 of the int[] at game[1] is overwritten before the GameScreen is constructed, so
		// the screen starts with tier 6.
		Object[] game = Phone.game(35, 1);
		((int[]) game[1])[3] = 6; // the tier DCSweet gives the last levels
		this.day = new GameScreen(game);
		this.left = (ActionQueue) Phone.get(GameScreen.class, this.day, "leftHand");
		this.right = (ActionQueue) Phone.get(GameScreen.class, this.day, "rightHand");
		// Runs the new day for 500 before any visit, so every test starts from the same settled
		// state.
		DayTest.run(this.day, 500);
	}

	private Object task() throws Exception {
		return Phone.get(GameScreen.class, this.day, "activeTask");
	}

	/** Goes to a station, picks an entry of its task and waits for the station's work. */
	private void choose(int station, int entry, int work) throws Exception {
		DayTest.visit(this.day, station);
		((ChoiceList) task()).selected = entry;
		this.day.keyEvent(53, 0);
		DayTest.run(this.day, 200);
		// A null activeTask after confirming shows the station took the entry; if it stayed open,
		// the wait for the work below would time nothing.
		assertEquals(null, task());
		// The caller then visits the station again to collect the item, as the tests do.
		DayTest.run(this.day, work);
	}

	@Test
	public void theDrinkMachineAndTheOvenMakeTheChosenItem() throws Exception {
		// Entry 2 of the machine's list 2, 0, 1 is kind 1, which lands in the left hand.
		choose(1, 2, 4000); // the machine offers kinds 2, 0, 1
		DayTest.visit(this.day, 1);
		assertEquals(1, this.left.getKind());
		// Entry 1 of the oven's list 3, 4, 5 is dish 4, which lands in the right hand.
		choose(2, 1, 10000); // the oven offers dishes 3, 4, 5 at this tier
		DayTest.visit(this.day, 2);
		assertEquals(4, this.right.getKind());
	}

	@Test
	public void theOvenOpensOnTheDishOfTheTakeawayGuestBeforeAndAfterItOrders() throws Exception {
		GameScene window = (GameScene) ((Actor[]) Phone.get(GameScreen.class, this.day, "actors"))[4];
		// The window's guest gets an order of kind 5, which is entry 2 of the oven's list 3, 4, 5.
		window.begin(new ActionQueue(5, -1, -1), 1);
		DayTest.visit(this.day, 2);
		assertEquals(2, ((ChoiceList) task()).selected);
		this.day.keyEvent(5, 3); // back
		DayTest.run(this.day, 200);
		// Checks the same preselection once the guest has actually placed its order.
		DayTest.visit(this.day, 7); // the guest orders at the window
		DayTest.visit(this.day, 2);
		assertEquals(2, ((ChoiceList) task()).selected);
	}

	@Test
	public void pourAndPullStationsAddTheChosenTopping() throws Exception {
		// Left hand holds kind 0 with no toppings; station 4 writes the second field and station 5
		// the third, as the expected queues show.
		this.left.copyFrom(new ActionQueue(0, -1, -1));
		choose(4, 2, 3000);
		// While the station works, the item has left the hand.
		assertFalse(this.left.hasItem());
		DayTest.visit(this.day, 4);
		assertTrue(this.left.sameItemAs(new ActionQueue(0, 2, -1)));
		this.right.copyFrom(new ActionQueue(3, -1, -1));
		choose(5, 0, 3000);
		DayTest.visit(this.day, 5);
		assertTrue(this.right.sameItemAs(new ActionQueue(3, -1, 0)));
	}

	@Test
	public void theRegisterParksTheChosenHandsItemAndTheBasketDiscards() throws Exception {
		this.left.copyFrom(new ActionQueue(0, -1, -1));
		this.right.copyFrom(new ActionQueue(2, -1, -1));
		DayTest.visit(this.day, 8);
		((ChoiceList) task()).selected = 1;
		this.day.keyEvent(53, 0);
		DayTest.run(this.day, 200);
		Register register = (Register) ((Actor[]) Phone.get(GameScreen.class, this.day, "actors"))[5];
		assertEquals(2, register.slot.getKind());
		assertFalse(this.right.hasItem());
		DayTest.visit(this.day, 3);
		assertFalse(this.left.hasItem());
		// With the left hand emptied at the basket (station 3), a second register visit returns
		// the parked kind 2 to the left hand.
		DayTest.visit(this.day, 8);
		assertEquals(2, this.left.getKind());
		assertFalse(register.slot.hasItem());
	}

	@Test
	public void coffeeRestoresPatienceAndStationSixGivesThePatienceItem() throws Exception {
		// Patience starts at 30; two coffee visits 5000 apart bring it to 100.
		Phone.set(GameScreen.class, this.day, "patience", new Integer(30));
		DayTest.visit(this.day, 0);
		DayTest.run(this.day, 5000);
		DayTest.visit(this.day, 0);
		assertEquals(100, ((Integer) Phone.get(GameScreen.class, this.day, "patience")).intValue());
		DayTest.visit(this.day, 6);
		DayTest.run(this.day, 10000);
		DayTest.visit(this.day, 6);
		assertTrue(this.left.isPatienceItem());
	}

	/** A quiz visitor at the window; answers it and returns the score it brought. */
	private int quiz(int answer) throws Exception {
		// Plants spawn 105 and the spawn index before begin(null, 0), and the StageScreen check
		// below confirms a quiz visitor came.
		GameScene window = (GameScene) ((Actor[]) Phone.get(GameScreen.class, this.day, "actors"))[4];
		Phone.set(GameScreen.class, this.day, "scriptedSpawns", new int[] {105});
		Phone.set(GameScreen.class, this.day, "spawnIndex", new Integer(1));
		window.begin(null, 0);
		int before = this.day.getResult();
		DayTest.visit(this.day, 7);
		assertTrue(task() instanceof StageScreen);
		this.day.keyEvent(53, 0); // the visitor's question box
		DayTest.run(this.day, 500);
		// Each key 56 moves the answer choice one step before it is confirmed.
		for (int i = 0; i < answer; ++i) {
			this.day.keyEvent(56, 0);
		}
		this.day.keyEvent(53, 0); // answer
		DayTest.run(this.day, 500);
		this.day.keyEvent(53, 0); // right or wrong
		DayTest.run(this.day, 1500);
		assertEquals(null, task());
		return this.day.getResult() - before;
	}

	@Test
	public void aRightQuizAnswerScoresTheTablesRewardAndAWrongOneNothing() throws Exception {
		EventLogger log = EventLogger.getInstance();
		log.reset();
		// Logs events 28 to 39 except 33, so visitor 5 is the only quiz left unanswered.
		for (int visitor = 0; visitor < 12; ++visitor) {
			if (visitor != 5) {
				log.logEvent(visitor + 28);
			}
		}
		// quizzes[5][1] is the right answer and quizzes[5][2] the score it brings.
		assertEquals(LevelData.quizzes[5][2], quiz(LevelData.quizzes[5][1]));
		assertEquals(1, log.getProgress(40)); // every visitor answered
		// (right + 1) % 3 is always a different answer: a right answer of 2 gives 0.
		assertEquals(0, quiz((LevelData.quizzes[5][1] + 1) % 3));
	}
}
