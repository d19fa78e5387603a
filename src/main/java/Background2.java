import javax.microedition.lcdui.Graphics;

/**
 * The backdrop behind the menus and the loading screen (the art is missing: a plain two-tone
 * placeholder), and the number of the top-level screen shown (GameCanvas's constants).
 */
public final class Background2 {

	/**
	 * Holds one of GameCanvas's screen constants. Painting, updating and dispatching all branch on
	 * it.
	 */
	static int state;

	public static void draw(Graphics g) {
		int w = GameCanvas.screenWidth(), h = GameCanvas.screenHeight();
		Background.fill(g, 0, 0, w, h, 0x0b3d6b);
		// The lower third is darker. h - h * 2 / 3 covers the pixel lost to rounding.
		Background.fill(g, 0, h * 2 / 3, w, h - h * 2 / 3, 0x082c4e);
	}
}
