/*
 * Checks the menu the host opens on, text lookup and formatting, that keys 56, 56, 53 (KEY_NUM8
 * twice, then KEY_NUM5) start mode 2 through loading, and that without a Trial-Link the flow is
 * off.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
	}

	@Test
	public void theHostShowsTheMenuAndChoosingAnItemChangesTheScreen() throws Exception {
		assertEquals(GameCanvas.MENU, Background2.state);
		assertEquals("Classic", GameCanvas.getText(77));
		assertEquals("Plays left: 3", GameCanvas.formatText(GameCanvas.getText(65647), new String[] { "3" }));
		Host.press(56);
		Host.press(56);
		Host.press(53);
		Host.frames(1, 50);
		assertEquals(GameCanvas.LOADING, Background2.state);
		assertEquals(2, GameState.mode);
		assertTrue(Host.until(GameCanvas.PLAYING, 40));
	}

	@Test
	public void withoutTheTrialsLinkTheFlowIsOff() {
		assertEquals(2, GameCanvas.getGameFlow().update(0));
		assertNull(GameCanvas.getGameFlow().getMenuLabel());
	}
}
