/*
 * Checks what the stats and high-score records hold: a finished game's score entering the table
 * and surviving a reload, how Stats.commit merges a game into the totals, that short records leave
 * the defaults, that an achievement is announced once, and that nothing is written while the trial
 * flow is on.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordsTest {

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
		MenuDialogs.activeFlags = -1;
	}

	@Test
	public void aFinishedGamesScoreEntersTheTableAndIsSaved() throws Exception {
		Host.play(0);
		Hud.setScore(12000);
		Hud.setTime(100);
		assertTrue(Host.until(GameCanvas.SCORE, 120));
		Host.frames(1, 50);
		Host.command(780);
		Host.frames(2, 50);
		assertEquals(GameCanvas.MENU, Background2.state);
		// Calling initScores and then loadScores shows the table comes from the saved record;
		// 12000 lands between the entries 20000 and 10000.
		HighScores.initScores();
		assertTrue(HighScores.loadScores());
		int[][] table = (int[][])Host.get(HighScores.class, "highScores");
		assertEquals(20000, table[0][0]);
		assertEquals(12000, table[0][1]);
		assertEquals(10000, table[0][2]);
		Stats.reset(2, false);
		Stats.load();
		assertEquals(12000, Stats.get(12));
	}

	@Test
	public void commitMergesSumsMaximaAndMinima() {
		Stats.reset(2, false);
		Stats.reset(1, false);
		Stats.stats[0][0] = 5;
		Stats.stats[0][1] = 3;
		Stats.stats[15][0] = 10;
		Stats.stats[15][1] = 20;
		Stats.stats[16][0] = 10;
		Stats.stats[16][1] = 4;
		Stats.stats[22][0] = 500;
		Stats.stats[22][1] = 300;
		Stats.stats[23][1] = -1;
		// Column 1 merges into column 0 row by row: row 0 sums 5 + 3 = 8, rows 15 and 16 keep the
		// larger value (20 and 10), row 22 keeps the smaller (300), and row 23 with -1 ends at
		// 99999.
		Stats.commit(false);
		assertEquals(8, Stats.stats[0][0]);
		assertEquals(20, Stats.stats[15][0]);
		assertEquals(10, Stats.stats[16][0]);
		assertEquals(300, Stats.stats[22][0]);
		assertEquals(99999, Stats.stats[23][0]);
	}

	@Test
	public void aShortRecordLeavesTheDefaults() {
		// Six-byte records are too short to read, so both loads return false and the defaults
		// stay.
		GameCanvas.saveRecord("dicestats", new byte[6], 0);
		GameCanvas.saveRecord("dicehs", new byte[6], 0);
		assertFalse(Stats.load());
		assertEquals(99999, Stats.get(22));
		assertFalse(HighScores.loadScores());
	}

	@Test
	public void anAchievementIsAnnouncedOnceAcrossGames() {
		Stats.load();
		Host.play(0);
		Host.frames(5, 50);
		Stats.record(9, 5);
		Host.frames(80, 50);
		int announced = Stats.unlockedCount;
		assertTrue(Stats.unlockedText.indexOf(Stats.getAchievementName(11)) >= 0);
		Host.frames(80, 50);
		assertEquals(announced, Stats.unlockedCount);
		Hud.setTime(100);
		assertTrue(Host.until(GameCanvas.SCORE, 120));
		Host.play(0);
		Host.frames(80, 50);
		assertEquals(0, Stats.unlockedCount);
	}

	@Test
	public void nothingIsSavedWhileTheTrialFlowIsOn() throws Exception {
		try {
			RecordStore.deleteRecordStore("dicestats");
			RecordStore.deleteRecordStore("dicehs");
		} catch(Exception e) {
		}
		GameCanvas.getGameFlow().enabled = true;
		Stats.save();
		HighScores.saveScores();
		GameCanvas.getGameFlow().enabled = false;
		assertNull(GameCanvas.loadRecord("dicestats"));
		assertNull(GameCanvas.loadRecord("dicehs"));
	}
}
