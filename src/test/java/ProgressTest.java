/*
 * Checks saved progress through a fixed test order on one MIDlet started with the best-score
 * property. test1 wins level 0 and writes achievement, level and score records; test2 reads them
 * back; test3 resets them from the options; test4 opens the bonus board. The two test2 methods
 * sort by the rest of their names, high scores first. Progress is checked both in the live Stats
 * at shared[12] and in a fresh Stats or record read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level map, unlocked levels, achievements, high scores and the reset. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.startToMenu("DCSweet-Best-Score: 1");
		Phone.waitFor(0);
	}

	/** Plays the chosen level of the map and wins it with the score. */
	static void winTheChosenLevel(int score) throws Exception {
		// Opens the chosen level at step 24; under the canvas's monitor, it clears the popup, sets
		// scenarioIndex -1 and the static score, and calls startDay, then presses 53 after 500 ms.
		Phone.press(53);
		Phone.waitFor(24);
		GameScreen day = (GameScreen) ((Object[]) Phone.shared()[4])[2];
		synchronized (Phone.screen) {
			Phone.set(GameScreen.class, day, "popup", null);
			Phone.set(GameScreen.class, day, "scenarioIndex", new Integer(-1));
			Phone.set(GameScreen.class, null, "score", new Integer(score));
			Phone.call(GameScreen.class, day, "startDay", new Class<?>[0]);
		}
		Thread.sleep(500);
		Phone.press(53);
	}

	@Test
	public void test1AWonDayUnlocksTheNextLevelShowsANewAchievementOnceAndKeepsTheScore() throws Exception {
		// Logging event 9 first lets this win also unlock achievement 7, which must appear at step
		// 13.
		EventLogger.getInstance().log(9); // "finish the last level" is reached
		Phone.choose(2);
		Phone.waitFor(30);
		Phone.press(-7);
		Phone.waitFor(29);
		Stats stats = (Stats) Phone.shared()[12];
		assertEquals(0, stats.getLevel());
		winTheChosenLevel(LevelData.targets[0]);
		Phone.waitFor(13); // "Achievement unlocked"
		assertTrue(EventLogger.getInstance().isUnlocked(7));
		Phone.press(-6);
		// Walks back to the map at 29, pressing -7 on step 25; reaching step 13 again fails the
		// test, so the achievement page is shown only once.
		for (int i = 0; i < 100 && Phone.step() != 29; ++i) {
			if (Phone.step() == 25) {
				Phone.press(-7); // the high scores after the game
			}
			assertTrue(Phone.step() != 13);
			Thread.sleep(50);
		}
		Phone.waitFor(29);
		assertEquals(1, stats.getUnlockedCount());
		assertEquals(1, stats.getLevel());
		// A new Stats reads the stored record, so 1 here shows the unlock was saved; record "hs"
		// must start with level 0's target.
		assertEquals(1, new Stats().getUnlockedCount()); // as the next start reads it
		DataInputStream scores = new DataInputStream(new ByteArrayInputStream(Device.loadRecord("hs")));
		assertEquals(LevelData.targets[0], scores.readInt());
		Phone.press(-7);
		Phone.waitFor(0);
	}

	@Test
	public void test2HighScoresAndTheBestScoreHintShowTheSavedScore() throws Exception {
		Phone.choose(3);
		Phone.waitFor(18);
		Widget table = (Widget) ((Object[]) Phone.shared()[14])[2];
		// The first row of the table at shared[14][2] must begin with "1. " and the saved score.
		assertTrue(((String[]) Phone.get(Widget.class, table, "texts"))[0].startsWith("1. " + LevelData.targets[0]));
		Phone.press(-7);
		Phone.waitFor(0);
		// Item 6 leads to step 19, and 53 returns to the menu.
		Phone.choose(6);
		Phone.waitFor(19);
		Phone.press(53);
		Phone.waitFor(0);
	}

	@Test
	public void test2TheAchievementsListShowsEachRow() throws Exception {
		Phone.choose(7);
		Phone.waitFor(14);
		Widget list = (Widget) Phone.shared()[7];
		// The list must have one child per tileRules row, and its first child type must be 7.
		assertEquals(LevelData.tileRules.length, list.children.length);
		assertEquals(7, list.childTypes[0]);
		Phone.press(-7);
		Phone.waitFor(0);
	}

	@Test
	public void test3ResetClearsScoresLevelsAndAchievements() throws Exception {
		// Options item 4 reaches step 5, where item 1 returns to options at step 4; Stats,
		// achievement 7, event 9 and the first "hs" score must then all read zero or locked.
		Phone.choose(4);
		Phone.waitFor(4);
		Phone.choose(4);
		Phone.waitFor(5);
		Phone.choose(1);
		Phone.waitFor(4);
		assertEquals(0, new Stats().getUnlockedCount());
		assertFalse(EventLogger.getInstance().isUnlocked(7));
		assertEquals(0, EventLogger.getInstance().getProgress(9));
		assertEquals(0, new DataInputStream(new ByteArrayInputStream(Device.loadRecord("hs"))).readInt());
	}

	@Test
	public void test4KeysReachAnOpenBonusBoardPastClosedLevelsAndItsWinIsKept() throws Exception {
		Stats stats = (Stats) Phone.shared()[12];
		// Results for the first 12 targets, in order, give the 12 won levels; on the map, level 12
		// is chosen, '6' moves to 1000 and '4' back to 12.
		for (int level = 0; level < 12; ++level) {
			stats.setResult(LevelData.targets[level]); // 12 won levels open B1
		}
		Phone.press(-7);
		Phone.waitFor(0);
		Phone.choose(2);
		for (int i = 0; i < 50 && Phone.step() != 29; ++i) {
			Phone.press(-7); // the intro after the reset
		}
		Phone.waitFor(29);
		assertEquals(12, stats.getLevel());
		Phone.press(54);
		assertEquals(1000, stats.getLevel());
		Phone.press(52);
		assertEquals(12, stats.getLevel());
		Phone.press(54);
		assertEquals(1000, stats.getLevel());
		Phone.press(53);
		Phone.waitFor(24);
		ResultView board = (ResultView) ((Object[]) Phone.shared()[4])[2];
		// For up to ten moves while the step is 24: find the cell holding 2, and steer focus by
		// column (cell % 8) with '6'/'4', then by row with '8'/'2'. For focus 9 and special 27,
		// two '6' presses reach 11, then two '8' presses reach 27. Then 53 picks it, '8' moves it
		// down, and the loop waits while the piece moves.
		for (int move = 0; move < 10 && Phone.step() == 24; ++move) {
			int special = 0;
			while (board.cells[special] != 2) {
				++special;
			}
			int focus;
			for (int i = 0; i < 16 && (focus = ((Integer) Phone.get(ResultView.class, board, "focus")).intValue()) != special; ++i) {
				Phone.press(focus % 8 != special % 8 ? (focus % 8 < special % 8 ? 54 : 52) : focus < special ? 56 : 50);
			}
			Phone.press(53);
			Phone.press(56); // swaps it with the piece below
			for (int i = 0; i < 60 && ((Piece) Phone.get(ResultView.class, board, "piece")).moving; ++i) {
				Thread.sleep(50);
			}
		}
		// After the board, -6 dismisses step 13 and -7 passes other pages until the map at 29;
		// isFirstBonusEarned must hold before the stats are cleared and saved.
		for (int i = 0; i < 100 && Phone.step() != 29; ++i) {
			if (Phone.step() == 13) {
				Phone.press(-6); // "Achievement unlocked"
			} else if (Phone.step() != 24) {
				Phone.press(-7);
			}
			Thread.sleep(50);
		}
		Phone.waitFor(29);
		assertTrue(stats.isFirstBonusEarned());
		stats.clear();
		stats.save();
	}
}
