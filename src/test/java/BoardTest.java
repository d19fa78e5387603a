/*
 * Drives whole games through Host: each test starts mode 0 afresh, sets dice by hand, presses
 * keys, steps 50 ms frames and then checks tiles, score or screen.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BoardTest {

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
		MenuDialogs.activeFlags = -1;
	}

	@Before
	public void newGame() throws Exception {
		Host.play(0);
		// Thirty 50 ms frames let the new board settle before calmBoard and the test's own setup.
		Host.frames(30, 50);
		Host.calmBoard();
	}

	@Test
	public void aRollIntoARunClearsItScoresAndTheDiceFallIn() throws Exception {
		Tile[][] cells = Host.cells();
		cells[1][0].init(0, false, 6, false, Host.die(0));
		cells[2][0].init(0, false, 6, false, new int[] { 2, 3, 4, 5, 0, 1 });
		Host.cursor(2, 0);
		Host.press(53);
		Host.press(54);
		boolean fell = false;
		int firstScore = 0;
		for(int i = 0; i < 100; i++) {
			Host.frames(1, 50);
			// A y below 0 is above the board's 0..1000 space, so this records a die dropped in
			// from above at any frame.
			fell |= cells[0][0].getY() < 0;
			// Keeps the first nonzero score, so later frames cannot change the value checked.
			if(firstScore == 0)
				firstScore = Hud.score;
		}
		assertEquals(50, firstScore);
		assertTrue(fell);
		assertFalse(cells[0][0].isMoving());
	}

	@Test
	public void aRollThatMatchesNothingIsSentBack() throws Exception {
		Tile[][] cells = Host.cells();
		Host.cursor(2, 2);
		Host.press(53);
		Host.press(54);
		Host.frames(2, 50);
		assertEquals(4, cells[2][2].getColor());
		Host.frames(20, 50);
		assertEquals(0, cells[2][2].getColor());
		assertEquals(0, Hud.score);
	}

	@Test
	public void theBombsBlastReachesTheWholeBoard() throws Exception {
		Tile[][] cells = Host.cells();
		cells[0][4].init(3, false, 6, false, null);
		Host.cursor(0, 4);
		Host.press(53);
		Host.frames(1, 50);
		for(int x = 0; x < 5; x++)
			for(int y = 0; y < 5; y++)
				assertTrue(cells[x][y].hasBlast());
		// Cell (4,0), the corner opposite the bomb at (0,4), waits 1600 ms.
		assertEquals(1600, cells[4][0].getBlastDelay());
		assertEquals(250, Hud.score);
	}

	@Test
	public void theBonusDiePopsItsThreeByThree() throws Exception {
		Tile[][] cells = Host.cells();
		cells[2][2].init(2, false, 6, false, null);
		// A blocked die inside the 3x3 must not be removed, as the next assertions check.
		cells[1][1].init(1, false, 6, false, null);
		Host.cursor(2, 2);
		Host.press(53);
		boolean popped = false;
		for(int i = 0; i < 20 && !popped; i++) {
			Host.frames(1, 50);
			popped = cells[1][2].isRemoving();
		}
		assertTrue(popped);
		assertTrue(cells[3][3].isRemoving() && cells[2][1].isRemoving());
		// Cells (2,0) and (4,2) lie just outside the bonus die's 3x3.
		assertFalse(cells[1][1].isRemoving() || cells[2][0].isRemoving() || cells[4][2].isRemoving());
		assertEquals(700, Hud.score);
	}

	@Test
	public void timeRunningOutEndsTheGameOnTheHighScoreScreen() {
		Hud.setTime(100);
		assertTrue(Host.until(GameCanvas.SCORE, 120));
	}
}
