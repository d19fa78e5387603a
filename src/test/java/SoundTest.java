/*
 * Checks that a phase change in play closes the running music player and puts a new, running one
 * in its place, reading each player's Java Sound clip by reflection.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.sound.sampled.Clip;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest {

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
		MenuDialogs.activeFlags = -1;
	}

	/** The player's line on the stand-in audio device. */
	private static Clip clip(Player player) throws Exception {
		Field f = player.getClass().getDeclaredField("clip");
		f.setAccessible(true);
		return (Clip)f.get(player);
	}

	@Test
	public void eachPhaseChangeRestartsTheMusic() throws Exception {
		Host.play(0);
		Host.frames(1, 50);
		Vector players = (Vector)Host.get(GameCanvas.class, "players");
		assertEquals(1, players.size());
		Player first = (Player)players.elementAt(0);
		assertTrue(clip(first).isRunning());
		Host.frames(30, 50);
		Host.calmBoard();
		// cells[0][0] keeps the calm face (0 + 0) % 6 = 0, so with cells[1][0] also at 0, the roll
		// at (2,0) can make a match of colour 0.
		Host.cells()[1][0].init(0, false, 6, false, Host.die(0));
		Host.cells()[2][0].init(0, false, 6, false, new int[] { 2, 3, 4, 5, 0, 1 });
		Host.cursor(2, 0);
		Host.press(53);
		Host.press(54);
		Host.frames(10, 50);
		assertFalse(clip(first).isOpen());
		assertEquals(1, players.size());
		assertNotSame(first, players.elementAt(0));
		assertTrue(clip((Player)players.elementAt(0)).isRunning());
	}
}
