/*
 * Drives the goal state in Powerups by setting its static fields and then forcing a run on the
 * board: a colour goal met with a level-up, a bonus goal, a timed-out goal, which kinds get drawn,
 * and a game with no move left.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GoalsTest {

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
		MenuDialogs.activeFlags = -1;
	}

	@Before
	public void newGame() throws Exception {
		// Each test gets a new mode 1 game, 30 frames to load, and a board with no matching
		// neighbours, so only what the test sets up can match.
		Host.play(1);
		Host.frames(30, 50);
		Host.calmBoard();
	}

	/** Rolls cells[2][0] right into a run of five dice of colour 0 along the top row. */
	private static void runOfFive() throws Exception {
		Tile[][] cells = Host.cells();
		for(int x = 0; x < 5; x++)
			cells[x][0].init(0, false, 6, false, x == 2 ? new int[] { 2, 3, 4, 5, 0, 1 } : Host.die(0));
		// calmBoard gave cells[4][1] the face (4 + 2 * 1) % 6 = 0, the run's colour; face 1 keeps
		// it out of the run.
		cells[4][1].init(0, false, 6, false, Host.die(1));
		Host.cursor(2, 0);
		Host.press(53);
		Host.press(54);
	}

	@Test
	public void matchesOfTheGoalsColourMeetItAndTheLevelUpScores() throws Exception {
		Powerups.goalsMet = 2;
		Powerups.goalKind = 0;
		Powerups.goalColor = 0;
		Powerups.goalNeed = 5;
		Powerups.goalProgress = 0;
		Powerups.goalTimeLeft = Powerups.goalTime = 30000;
		// a move in the bottom row that no refill takes away, so the board is never dead
		Tile[][] cells = Host.cells();
		cells[0][4].init(0, false, 6, false, Host.die(3));
		cells[1][4].init(0, false, 6, false, Host.die(3));
		cells[2][4].init(0, false, 6, false, Host.die(5));
		runOfFive();
		for(int i = 0; i < 100 && !Powerups.levelUp; i++)
			Host.frames(1, 50);
		assertEquals(2, Powerups.getLevel());
		assertEquals(0, Powerups.goalsMet);
		int gained = -1;
		// The score change in the frame where levelUp clears is the level-up award; gained stays
		// -1 if that does not happen within 400 frames.
		for(int i = 0; i < 400 && gained < 0; i++) {
			int before = Hud.score;
			Host.frames(1, 50);
			if(!Powerups.levelUp)
				gained = Hud.score - before;
		}
		assertEquals(100, gained);
	}

	@Test
	public void aBonusGoalAsksForBonusDice() throws Exception {
		Powerups.goalKind = 1;
		Powerups.goalNeed = 5;
		Powerups.goalTimeLeft = Powerups.goalTime = 30000;
		runOfFive();
		Host.frames(120, 50);
		int bonus = 0;
		Tile[][] cells = Host.cells();
		for(int x = 0; x < 5; x++)
			for(int y = 0; y < 5; y++)
				bonus += cells[x][y].isBonus() ? 1 : 0;
		assertEquals(1, bonus);
	}

	@Test
	public void aGoalWhoseTimeRunsOutBlocksADie() throws Exception {
		Powerups.onSwap();
		Powerups.goalTimeLeft = 1;
		// With 1 ms left, the goal's time is spent within these 40 frames of 50 ms.
		Host.frames(40, 50);
		int blocked = 0;
		Tile[][] cells = Host.cells();
		for(int x = 0; x < 5; x++)
			for(int y = 0; y < 5; y++)
				blocked += cells[x][y].isBlocked() ? 1 : 0;
		assertEquals(1, blocked);
	}

	@Test
	public void kindsOfWeightMinusOneAreNeverDrawn() {
		boolean[] seen = new boolean[8];
		for(int i = 0; i < 300; i++) {
			seen[Powerups.goalKind] = true;
			Powerups.debugComplete();
		}
		assertTrue(seen[0] && seen[1] && seen[2] && seen[3]);
		assertFalse(seen[4] || seen[5] || seen[6] || seen[7]);
	}

	@Test
	public void theGameEndsWhenNoMoveIsLeftAndGoesToItsHighScoreRow() throws Exception {
		Tile[][] cells = Host.cells();
		for(int x = 0; x < 5; x++)
			for(int y = 0; y < 5; y++)
				cells[x][y].init(1, false, 6, false, null);
		Hud.setScore(45000);
		assertTrue(Host.until(GameCanvas.SCORE, 200));
		Host.frames(1, 50);
		// Row 1 of the table is this game's mode 1, and 45000 must be its first entry.
		assertEquals(45000, ((int[][])Host.get(HighScores.class, "highScores"))[1][0]);
	}
}
