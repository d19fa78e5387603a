import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One of the game's four fonts: a MIDP font in one colour.
 */
public final class TextFont {

	private final Font font;
	private final int colour;

	public TextFont(Font font, int colour) {
		this.font = font;
		this.colour = colour;
	}

	public final int getHeight() {
		return font.getHeight();
	}

	public final int stringWidth(String s) {
		return font.stringWidth(s);
	}

	/**
	 * Sets this font and colour on g, and they stay set after drawing.
	 */
	public final void drawString(Graphics g, String s, int x, int y, int anchor) {
		g.setFont(font);
		g.setColor(colour);
		g.drawString(s, x, y, anchor);
	}
}
