/*
 * Checks the trial flow set by the Trial-Link, Trial-Time and Trial-Launches attributes: a launch
 * count in the "pc" record that shows plays left and then locks, and a time limit that leaves play
 * for the flow's screen.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class FlowTest {

	static int startState;

	@BeforeClass
	public static void start() throws Exception {
		// Host.start returns at once when the host already runs in this JVM, so these attributes
		// apply only if this class starts it.
		Host.startWithJad("Trial-Link: http://localhost/\nTrial-Time: 60\nTrial-Launches: 2\n");
		startState = Background2.state;
		MenuDialogs.activeFlags = -1;
	}

	private static String text(GameFlow flow) throws Exception {
		flow.update(0);
		return Host.row(flow.current, 0);
	}

	@Test
	public void theLaunchLimitShowsPlaysLeftThenLocksTheGame() throws Exception {
		assertEquals(GameCanvas.FLOW, startState);
		GameCanvas.saveRecord("pc", new byte[4], 0);
		GameFlow first = new GameFlow();
		assertTrue(text(first).indexOf("Plays left: 2") >= 0);
		assertEquals(4, first.update(53));
		assertTrue(text(new GameFlow()).indexOf("Plays left: 1") >= 0);
		GameFlow locked = new GameFlow();
		assertEquals(1, locked.screenIndex);
		locked.update(0);
		assertEquals(GameCanvas.getText(65650), Host.row(locked.current, 1));
		assertEquals(GameCanvas.getText(201), Host.row(locked.current, 2));
		assertEquals(0, locked.update(53));
	}

	@Test
	public void theCountStaysLockedPastOneHundredAndTwentySevenLaunches() {
		GameCanvas.saveRecord("pc", new byte[] { 127 }, 0);
		assertEquals(1, new GameFlow().screenIndex);
		assertEquals(1, new GameFlow().screenIndex);
	}

	@Test
	public void theTimeLimitOpensTheTrialScreenDuringPlay() {
		GameFlow flow = GameCanvas.getGameFlow();
		assertEquals(60000, flow.timeLimit);
		Host.play(0);
		// This is 1000 ms short of the 60000 ms limit; the 30 frames of 50 ms that follow give
		// 1500 ms.
		flow.elapsed = 59000;
		Host.frames(30, 50);
		assertEquals(GameCanvas.FLOW, Background2.state);
		assertEquals(2, flow.screenIndex);
	}
}
