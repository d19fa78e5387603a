import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A form: a title, rows of text with an optional icon, and buttons that report a command id.
 * Texts break on the two characters \n and at the form's width. Style bit 1 draws a frame and
 * bit 4 a panel behind the rows.
 */
public final class Background {

	private String title;
	private SpriteAnimator titleIcon;
	private int titleAlign;
	// each row: { String text, SpriteAnimator icon, int[] { align, font, command, kind } }
	private Vector rows = new Vector();
	private int columns = 1, padding, style;
	private int x, y, width, height;
	private int focus = -1;

	/** Rows (as many as expected) are laid out columns to a line, padding pixels apart. */
	public final void setLayout(int columns, int rows, int padding) {
		this.columns = columns;
		// This only reserves room. Rows are still created by setCell, addText or addButton.
		this.rows.ensureCapacity(rows);
		this.padding = padding;
	}

	public final void setStyle(int style) {
		this.style = style;
	}

	public final void setTitle(String text, SpriteAnimator icon, int align) {
		title = text;
		titleIcon = icon;
		titleAlign = align;
	}

	/** A command above 0 makes the row a button that reports it. */
	public final void setCell(int row, int align, String text, SpriteAnimator icon, int command) {
		if(row >= rows.size())
			rows.setSize(row + 1);
		// Cells always use the small font and kind 0.
		rows.setElementAt(new Object[] { text, icon, new int[] { align, 0, command, 0 } }, row);
	}

	/** font 0 is the small font, 1 the medium one. */
	public final void addText(int align, int font, String text, int command) {
		rows.addElement(new Object[] { text, null, new int[] { align, font, command, 0 } });
	}

	/** A button labelled with its command's text; kind 1 takes the focus when the form opens. */
	public final void addButton(int command, int kind) {
		rows.addElement(new Object[] { GameCanvas.commandTexts.get(new Integer(command)), null,
				new int[] { Graphics.HCENTER, 1, command, kind } });
	}

	/** Centres the form on the screen. */
	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		x = (GameCanvas.screenWidth() - width) / 2;
		y = (GameCanvas.screenHeight() - height) / 2;
	}

	/** Sizes the form to its rows and centres it on (cx, cy). */
	public final void layout(int cx, int cy) {
		width = GameCanvas.screenWidth() * 7 / 8;
		// Painting with a null Graphics only measures, so the height fits the rows exactly.
		height = paintRows(null, 0, 0) + padding;
		x = cx - width / 2;
		y = cy - height / 2;
	}

	public final void activate() {
		focus = -1;
		for(int i = 0; i < rows.size(); i++)
			if(isButton(i) && (focus < 0 || info(i)[3] == 1 && info(focus)[3] != 1))
				focus = i;
	}

	public final void onKey(int key, int type) {
		if(type != 0 || focus < 0)
			return;
		// Only up and down move the focus. It stops at the first or last button and does not wrap
		// round.
		int step = GameCanvas.mapKey(key) == 50 ? -1 : GameCanvas.mapKey(key) == 56 ? 1 : 0;
		for(int i = focus + step; step != 0 && i >= 0 && i < rows.size(); i += step)
			if(isButton(i)) {
				focus = i;
				return;
			}
	}

	/** A pressed key; returns { row, command } when fire chooses a button. */
	public final int[] handleInput(int key) {
		if(key == 0)
			return null;
		// Fire does nothing on a form without buttons, since focus stays -1.
		if(GameCanvas.mapKey(key) == 53 && focus >= 0)
			return new int[] { focus, info(focus)[2] };
		onKey(key, 0);
		return null;
	}

	public final void update(int delta) {
		if(titleIcon != null)
			titleIcon.advance(delta);
		for(int i = 0; i < rows.size(); i++)
			if(rows.elementAt(i) != null && ((Object[])rows.elementAt(i))[1] != null)
				((SpriteAnimator)((Object[])rows.elementAt(i))[1]).advance(delta);
	}

	public final void paint(Graphics g, int dx, int dy) {
		int px = x + dx, py = y + dy;
		if((style & 4) != 0)
			fill(g, px, py, width, height, 0x1c2c44);
		if((style & 1) != 0) {
			g.setColor(0xffffff);
			g.drawRect(px, py, width - 1, height - 1);
		}
		paintRows(g, px, py);
	}

	public static void fill(Graphics g, int x, int y, int w, int h, int colour) {
		g.setColor(colour);
		g.fillRect(x, y, w, h);
	}

	/** Draws the title and rows when g is set; returns the height they take. */
	private int paintRows(Graphics g, int px, int py) {
		// Content starts 4 pixels inside the form and keeps 4 pixels clear at each side.
		int cy = py + padding + 4;
		if(title != null)
			cy = paintText(g, title, PuzzleGame.fontHeader, titleAlign, px + 4, cy, width - 8) + padding;
		if(titleIcon != null)
			cy = paintIcon(g, titleIcon, px + width / 2, cy) + padding;
		// For example, a form 210 wide with one column gives cells 202 wide.
		int cellWidth = (width - 8) / columns;
		int lineBottom = cy;
		for(int i = 0; i < rows.size(); i++) {
			Object[] row = (Object[])rows.elementAt(i);
			if(row == null)
				continue;
			int[] info = (int[])row[2];
			// The column comes from the row index, so null rows still use up a cell position.
			int cx = px + 4 + (i % columns) * cellWidth;
			int top = cy;
			TextFont font = info[1] == 1 ? PuzzleGame.fontMedium : PuzzleGame.fontSmall;
			if(g != null && isButton(i)) {
				// The box is measured on its own: the wrapped lines plus 2 pixels above and 2
				// below the text.
				int h = wrap((String)row[0], font, cellWidth - 8).length * font.getHeight() + 4;
				if(i == focus)
					fill(g, cx, top, cellWidth, h, 0x3060a0);
				g.setColor(0xffffff);
				g.drawRect(cx, top, cellWidth - 1, h - 1);
			}
			int bottom = top + (isButton(i) ? 2 : 0);
			if(row[0] != null)
				bottom = paintText(g, (String)row[0], font, info[0], cx + 4, bottom, cellWidth - 8);
			if(row[1] != null)
				bottom = paintIcon(g, (SpriteAnimator)row[1], cx + cellWidth / 2, bottom);
			// A line is as tall as its tallest cell. cy moves down only after the last column, and
			// a partly filled last line still counts through lineBottom.
			lineBottom = Math.max(lineBottom, bottom + (isButton(i) ? 2 : 0) + padding);
			if(i % columns == columns - 1)
				cy = lineBottom;
		}
		return lineBottom - py;
	}

	private static int paintText(Graphics g, String text, TextFont font, int align, int left, int top, int w) {
		String[] lines = wrap(text, font, w);
		for(int i = 0; i < lines.length; i++, top += font.getHeight())
			if(g != null)
				font.drawString(g, lines[i], align == Graphics.HCENTER ? left + w / 2 : left, top, align | Graphics.TOP);
		return top;
	}

	private static int paintIcon(Graphics g, SpriteAnimator icon, int cx, int top) {
		if(g != null)
			icon.drawTo(g, cx, top + icon.getHeight() / 2);
		return top + icon.getHeight();
	}

	private boolean isButton(int row) {
		return rows.elementAt(row) != null && info(row)[2] > 0;
	}

	private int[] info(int row) {
		return (int[])((Object[])rows.elementAt(row))[2];
	}

	/** Breaks text into lines on the two characters \n and where it grows wider than width. */
	static String[] wrap(String text, TextFont font, int width) {
		Vector lines = new Vector();
		for(int start = 0; ; ) {
			// The pattern is a backslash followed by n, two characters as written in the text
			// files, not a newline character.
			int nl = text.indexOf("\\n", start);
			String para = nl < 0 ? text.substring(start) : text.substring(start, nl);
			for(int from = 0; ; ) {
				int end = para.length();
				// If the rest of the paragraph fits, it becomes a single line.
				if(font.stringWidth(para.substring(from)) > width) {
					int space;
					end = from;
					// Grows the line space by space while the text up to the next space still
					// fits.
					while((space = para.indexOf(' ', end + 1)) >= 0 && font.stringWidth(para.substring(from, space)) <= width)
						end = space;
					// If not even the first word fits, the word is kept whole and allowed to run
					// over the width.
					if(end == from)
						end = space < 0 ? para.length() : space;
				}
				// An empty paragraph still gives one empty line.
				lines.addElement(para.substring(from, end));
				if(end >= para.length())
					break;
				// Skips the space the line broke at.
				from = end + 1;
			}
			if(nl < 0)
				break;
			// Skips both characters of the break.
			start = nl + 2;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
