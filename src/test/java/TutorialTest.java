/*
 * Plays tutorial modes: mode 2 scores and loads mode 3, mode 4 restarts when its time runs out,
 * and mode 6 saves the tutorial as done and returns to the menu.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TutorialTest {

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
		MenuDialogs.activeFlags = -1;
	}

	@Test
	public void theFirstLessonsRollScoresAndTheNextLessonLoads() throws Exception {
		Host.play(2);
		Host.frames(5, 50);
		Host.press(53);
		Host.press(52);
		Host.frames(30, 50);
		assertTrue(Hud.score > 0);
		// The HUD score rises, but Stats.stats[0][1], the column that commit adds into the totals,
		// stays 0.
		assertEquals(0, Stats.stats[0][1]);
		assertTrue(Host.until(GameCanvas.LOADING, 100));
		assertEquals(3, GameState.mode);
		assertTrue(Host.until(GameCanvas.PLAYING, 40));
	}

	@Test
	public void theRaceRunsAgainWhenItsTimeRunsOut() {
		Host.play(4);
		Hud.setTime(100);
		assertTrue(Host.until(GameCanvas.DIALOG, 60));
		assertEquals(8192, MenuDialogs.dialogFlags);
		Host.press(53);
		assertTrue(Host.until(GameCanvas.LOADING, 10));
		assertEquals(4, GameState.mode);
	}

	@Test
	public void theLastLessonSavesTheTutorialAsDoneAndReturnsToTheMenu() {
		// ~1 sets every bit except the lowest; clearing all flags and reloading the stats then
		// shows that isShown(1) comes from the saved record.
		MenuDialogs.activeFlags = ~1;
		Host.play(6);
		Powerups.level++;
		assertTrue(Host.until(GameCanvas.DIALOG, 100));
		assertEquals(16384, MenuDialogs.dialogFlags);
		MenuDialogs.activeFlags = 0;
		Stats.load();
		assertTrue(MenuDialogs.isShown(1));
		Host.press(53);
		assertTrue(Host.until(GameCanvas.MENU, 10));
	}
}
