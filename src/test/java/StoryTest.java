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
		assertNotNull(Phone.get(GameScreen.class, day, "popup"));
		DayTest.run(day, 3000);
		assertNotNull(Phone.get(GameScreen.class, day, "popup")); // still waiting
		for (int i = 0; i < 40 && ((Integer) Phone.get(GameScreen.class, day, "awaitedAction")).intValue() == -1; ++i) {
			day.keyEvent(53, 0);
			DayTest.run(day, 1500);
		}
		assertEquals(7, ((Integer) Phone.get(GameScreen.class, day, "awaitedAction")).intValue());
		Character guest = DayTest.customer(day, 1, 20000);
		DayTest.visit(day, 12 + guest.type);
		assertEquals(-1, ((Integer) Phone.get(GameScreen.class, day, "awaitedAction")).intValue());
		assertEquals(2, ((Integer) Phone.get(GameScreen.class, day, "scenarioIndex")).intValue());
	}

	@Test
	public void aWonLevelsStoryPlaysItsDialogSpeakerBySpeaker() throws Exception {
		LevelScreen story = new LevelScreen();
		assertTrue(story.loadLevel(25));
		java.util.Vector speakers = new java.util.Vector();
		int result = -1;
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
		window.active = true;
		DayTest.visit(day, 7);
		assertNotNull(Phone.get(GameScreen.class, day, "levelScreen"));
		int clock = ((Integer) Phone.get(GameScreen.class, null, "dayTime")).intValue();
		DayTest.run(day, 2000);
		assertEquals(clock, ((Integer) Phone.get(GameScreen.class, null, "dayTime")).intValue());
		day.keyEvent(14, 3); // skip the dialog
		DayTest.run(day, 3000);
		assertNull(Phone.get(GameScreen.class, day, "levelScreen"));
		DayTest.run(day, 1000);
		assertTrue(((Integer) Phone.get(GameScreen.class, null, "dayTime")).intValue() < clock);
	}
}
