/*
 * Checks that the hint dialog shows on a first game and closes back to play, that the stats record
 * keeps it from showing again, and that pause resumes play and the leave command returns to the
 * menu.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class HintTest {

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
	}

	@Test
	public void aHintShowsOnceClosesBackToPlayAndIsRememberedInTheStatsRecord() throws Exception {
		MenuDialogs.activeFlags = 0;
		Host.play(0);
		assertTrue(Host.until(GameCanvas.DIALOG, 10));
		assertEquals(2, MenuDialogs.dialogFlags);
		assertEquals(GameCanvas.getText(86), Host.row(MenuDialogs.dialog, 0));
		Host.press(53);
		assertEquals(GameCanvas.PLAYING, Background2.state);
		assertFalse(MenuDialogs.dialogVisible);

		// Saving, clearing activeFlags and then loading shows that the hint's shown state comes
		// back from the stats record.
		Stats.save();
		MenuDialogs.activeFlags = 0;
		Stats.load();
		Host.play(0);
		Host.frames(10, 50);
		assertEquals(GameCanvas.PLAYING, Background2.state);
	}

	@Test
	public void theLeaveCommandReturnsToTheMenuAndThePauseResumesPlay() throws Exception {
		MenuDialogs.activeFlags = -1;
		Host.play(0);
		Host.canvas.pause();
		Host.frames(2, 50);
		assertEquals(GameCanvas.PAUSE, Background2.state);
		Host.press(53);
		assertEquals(GameCanvas.PLAYING, Background2.state);
		Host.command(14);
		Host.frames(2, 50);
		assertEquals(GameCanvas.MENU, Background2.state);
	}
}
