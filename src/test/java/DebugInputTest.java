/*
 * Checks that the JAD attribute Debug-Input: 1 makes key 48 (KEY_NUM0) leave the score at 1000.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DebugInputTest {

	@Test
	public void theJadAttributeTurnsOnKeyZerosThousandPoints() throws Exception {
		Host.startWithJad("Debug-Input: 1\n");
		MenuDialogs.activeFlags = -1;
		Host.play(0);
		Host.frames(30, 50);
		Host.calmBoard();
		Host.press(48);
		assertEquals(1000, Hud.score);
	}
}
