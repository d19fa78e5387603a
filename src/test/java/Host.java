import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, in this JVM, and then drives the
 * engine's loop by hand: events go in as the host delivers them and frames run one at a time.
 */
final class Host {

	static GameCanvas canvas;

	static void start() throws Exception {
		start(new String[0]);
	}

	/** Starts the host on a JAD of the MIDlet's lines and these attribute lines. */
	static void startWithJad(String attributes) throws Exception {
		File jad = File.createTempFile("dice", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-1: Dice,,AppHost\nMIDlet-Name: Dice\nMIDlet-Vendor: Dice\nMIDlet-Version: 1.0\n" + attributes);
		w.close();
		start(new String[] { "--propertiesjad", jad.getPath() });
	}

	/** extra: the host's options before the MIDlet's name, such as --propertiesjad FILE. */
	static void start(String[] extra) throws Exception {
		// Only one host runs per JVM; later calls reuse the canvas already started.
		if(canvas != null)
			return;
		// Four fixed options, then the extra ones, then the MIDlet's name last.
		final String[] args = new String[extra.length + 5];
		String[] base = { "--appclassloader", "system", "--rms", "memory" };
		System.arraycopy(base, 0, args, 0, 4);
		System.arraycopy(extra, 0, args, 4, extra.length);
		args[args.length - 1] = "AppHost";
		// Headless.main does not return while the MIDlet runs, so it gets its own daemon thread
		// that cannot keep the JVM alive.
		Thread host = new Thread() {
			public void run() {
				org.microemu.app.Headless.main(args);
			}
		};
		host.setDaemon(true);
		host.start();
		// Waits at most 400 x 50 ms = 20 s for the canvas and a first screen.
		for(int i = 0; i < 400 && (GameCanvas.getInstance() == null || Background2.state == 0); i++)
			Thread.sleep(50);
		// startApp starts the engine's loop just after building it: let it start, then stop it
		Thread.sleep(300);
		canvas = GameCanvas.getInstance();
		// Once the engine's loop is stopped, frames run only when a test calls them.
		canvas.stop();
		Thread.sleep(200);
	}

	/** A key pressed and released, and the frame that takes it. */
	static void press(int code) {
		canvas.keyPressed(code);
		canvas.keyReleased(code);
		canvas.frame(50);
	}

	static void command(int id) {
		canvas.commandPressed(id);
	}

	static void frames(int n, int delta) {
		for(int i = 0; i < n; i++)
			canvas.frame(delta);
	}

	/** Runs frames until the top-level screen is `state`; false if it never gets there. */
	static boolean until(int state, int maxFrames) {
		for(int i = 0; i < maxFrames && Background2.state != state; i++)
			canvas.frame(50);
		return Background2.state == state;
	}

	/** Starts a game of the mode as the menu does and loads it. */
	static void play(int mode) {
		GameCanvas.startGame(mode);
		until(GameCanvas.PLAYING, 40);
	}

	static Image paint() {
		Image image = Image.createImage(GameCanvas.screenWidth(), GameCanvas.screenHeight());
		canvas.paint(image.getGraphics());
		return image;
	}

	static int pixel(Image image, int x, int y) {
		int[] p = new int[1];
		image.getRGB(p, 0, 1, x, y, 1, 1);
		// getRGB gives ARGB; the alpha byte is masked off so tests compare 0xRRGGBB.
		return p[0] & 0xffffff;
	}

	static Object get(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		// The null receiver works only for static fields.
		return f.get(null);
	}

	static void set(Class c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The text of a form's row. */
	static String row(Background form, int i) throws Exception {
		Field rows = Background.class.getDeclaredField("rows");
		rows.setAccessible(true);
		// Each row is an Object[] whose first element is the row's text.
		return (String)((Object[])((java.util.Vector)rows.get(form)).elementAt(i))[0];
	}

	static Tile[][] cells() throws Exception {
		return (Tile[][])get(PuzzleGame.class, "cells");
	}

	static void cursor(int x, int y) throws Exception {
		set(PuzzleGame.class, "cursorX", new Integer(x));
		set(PuzzleGame.class, "cursorY", new Integer(y));
	}

	/** A die with this top face and the rest in order after it. */
	static int[] die(int top) {
		// For example, die(4) is {4, 5, 0, 1, 2, 3}.
		return new int[] { top, (top + 1) % 6, (top + 2) % 6, (top + 3) % 6, (top + 4) % 6, (top + 5) % 6 };
	}

	/** Sets every die of the board to a top face that matches none of its neighbours. */
	static void calmBoard() throws Exception {
		Tile[][] cells = cells();
		for(int x = 0; x < cells.length; x++)
			for(int y = 0; y < cells[x].length; y++)
				cells[x][y].init(0, false, 6, false, die((x + 2 * y) % 6));
	}
}
