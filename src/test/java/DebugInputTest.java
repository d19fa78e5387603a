import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class DebugInputTest {

	@Test
	public void theJadAttributeTurnsOnKeyZerosThousandPoints() throws Exception {
		File jad = File.createTempFile("debug", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-1: Dice,,AppHost\nMIDlet-Name: Dice\nMIDlet-Vendor: Dice\nMIDlet-Version: 1.0\n"
				+ "Debug-Input: 1\n");
		w.close();
		Host.start(new String[] { "--propertiesjad", jad.getPath() });
		MenuDialogs.activeFlags = -1;
		Host.play(0);
		Host.frames(30, 50);
		Host.calmBoard();
		Host.press(48);
		assertEquals(1000, Hud.score);
	}
}
