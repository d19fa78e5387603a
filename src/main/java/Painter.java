import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The drawing state over the current Graphics or a target ImageBuffer: an absolute translation,
 * a colour (0xFF808080 is neutral: no tint), a rotation in degrees, a scale and a zoom (1024 and 1
 * are 1.0), a transform of extra flip bits, flags, and a save/restore stack of all of it.
 */
public final class Painter {

	/**
	 * 0xFF808080: full alpha and 128 per channel, which drawImage's tint divides by, so colours
	 * stay as they are.
	 */
	static final int NEUTRAL = -8355712;
	// the colour a prepared buffer is cleared to; drawImage leaves its pixels out
	private static final int KEY = 0xff00ff;

	private Graphics screen;
	private ImageBuffer target;
	private int tx, ty, color = NEUTRAL, rotation, scaleX = 1024, scaleY = 1024, zoomX = 1, zoomY = 1,
			transform, flags;
	private final Vector stack = new Vector();
	private final Vector validBuffers = new Vector();

	public final void setGraphics(Graphics g) {
		screen = g;
		target = null;
	}

	private Graphics graphics() {
		return target != null ? target.graphics : screen;
	}

	public final void save() {
		// The order here is the index order restore reads back; keep the two in step.
		stack.addElement(new Object[] { target, new int[] { tx, ty, color, rotation, scaleX, scaleY, zoomX, zoomY, transform, flags } });
	}

	public final void restore() {
		// Each restore needs an earlier save; on an empty stack lastElement throws.
		Object[] top = (Object[])stack.lastElement();
		stack.removeElementAt(stack.size() - 1);
		target = (ImageBuffer)top[0];
		int[] s = (int[])top[1];
		tx = s[0];
		ty = s[1];
		color = s[2];
		rotation = s[3];
		scaleX = s[4];
		scaleY = s[5];
		zoomX = s[6];
		zoomY = s[7];
		transform = s[8];
		flags = s[9];
	}

	/** Back to no translation, no tint, no rotation and unit scale, drawing on the screen. */
	public final void reset() {
		target = null;
		tx = ty = rotation = transform = flags = 0;
		color = NEUTRAL;
		scaleX = scaleY = 1024;
		zoomX = zoomY = 1;
	}

	public final int getColor() {
		return color;
	}

	public final void setColor(int c) {
		color = c;
	}

	public final int getRotation() {
		return rotation;
	}

	public final void setRotation(int degrees) {
		rotation = degrees;
	}

	public final int getScaleX() {
		return scaleX;
	}

	public final int getScaleY() {
		return scaleY;
	}

	public final void setScale(int x, int y) {
		scaleX = x;
		scaleY = y;
	}

	public final int getZoomX() {
		return zoomX;
	}

	public final int getZoomY() {
		return zoomY;
	}

	public final int getTransform() {
		return transform;
	}

	public final int getFlags() {
		return flags;
	}

	public final void setFlags(int f) {
		flags = f;
	}

	public final int getTranslationX() {
		return tx;
	}

	public final int getTranslationY() {
		return ty;
	}

	public final void setTranslation(int x, int y) {
		tx = x;
		ty = y;
	}

	public final void setTarget(ImageBuffer buffer) {
		target = buffer;
	}

	/** True once the buffer has been drawn into; it stays so for its life. */
	public final boolean isBufferValid(ImageBuffer buffer) {
		return validBuffers.contains(buffer);
	}

	/** Clears w x h of the buffer to the key colour, which drawImage leaves out. */
	public final void prepareBuffer(ImageBuffer buffer, int w, int h) {
		buffer.setClipArea(0, w, h);
		buffer.graphics.setColor(KEY);
		buffer.graphics.fillRect(0, 0, w, h);
		if(!validBuffers.contains(buffer))
			validBuffers.addElement(buffer);
	}

	public final int getClipX() {
		return graphics().getClipX();
	}

	public final int getClipY() {
		return graphics().getClipY();
	}

	public final int getClipWidth() {
		return graphics().getClipWidth();
	}

	public final int getClipHeight() {
		return graphics().getClipHeight();
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		Graphics g = graphics();
		// Graphics takes RGB only, so lines and rectangles ignore the tint's alpha.
		g.setColor(color & 0xffffff);
		g.drawLine(tx + x1, ty + y1, tx + x2, ty + y2);
	}

	public final void fillRect(int x, int y, int w, int h) {
		Graphics g = graphics();
		g.setColor(color & 0xffffff);
		g.fillRect(tx + x, ty + y, w, h);
	}

	public final void drawRect(int x, int y, int w, int h) {
		Graphics g = graphics();
		g.setColor(color & 0xffffff);
		g.drawRect(tx + x, ty + y, w, h);
	}

	/**
	 * Draws the buffer with its top left at (x, y): flip bit 1 mirrors it, bit 2 turns it upside
	 * down. Tint, scale, zoom and rotation apply about its centre.
	 */
	public final void drawImage(ImageBuffer buffer, int x, int y, int flipBits, int anchor) {
		Graphics g = graphics();
		int w = buffer.getWidth(), h = buffer.getHeight();
		// transform flips on top of the caller's bits; the same bit set in both cancels.
		flipBits ^= transform;
		// A mutable image is a prepared buffer whose key-coloured pixels must be dropped, so it
		// always takes the pixel path below.
		boolean keyed = buffer.image.isMutable();
		if(!keyed && color == NEUTRAL && rotation == 0 && scaleX == 1024 && scaleY == 1024 && zoomX == 1 && zoomY == 1) {
			// Bit 2 alone is a vertical flip, which is a mirror turned 180 degrees; both bits
			// together are a plain half turn.
			int t = flipBits == 1 ? Sprite.TRANS_MIRROR : flipBits == 2 ? Sprite.TRANS_MIRROR_ROT180 : flipBits == 3 ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE;
			g.drawRegion(buffer.image, 0, 0, w, h, t, tx + x, ty + y, anchor);
			return;
		}
		int[] src = new int[w * h];
		buffer.readPixels(src, 0, w, 0, 0, w, h);
		// 1024 is 1.0 here: scale 512 with zoom 2 gives 1024, the original size. Zero or negative
		// draws nothing.
		int sx = scaleX * zoomX, sy = scaleY * zoomY;
		if(sx <= 0 || sy <= 0)
			return;
		double angle = rotation * Math.PI / 180;
		// Fixed point over 1024, truncated: 90 degrees gives cos 0 and sin 1024.
		int cos = (int)(Math.cos(angle) * 1024), sin = (int)(Math.sin(angle) * 1024);
		// At least one pixel: a 32 pixel wide image at sx 2048 is 64 wide.
		int dw = Math.max(1, w * sx >> 10), dh = Math.max(1, h * sy >> 10);
		// the rotated image's bounding box
		int ow = (Math.abs(dw * cos) + Math.abs(dh * sin) >> 10) + 1;
		// A 64 x 32 image turned 90 degrees gets ow 33 and oh 65; the added 1 covers truncation.
		int oh = (Math.abs(dw * sin) + Math.abs(dh * cos) >> 10) + 1;
		int[] out = new int[ow * oh];
		int ta = color >>> 24, tr = color >> 16 & 0xff, tg = color >> 8 & 0xff, tb = color & 0xff;
		// Each output pixel is traced back to one source pixel, so there are no holes; pixels that
		// map outside the source stay 0, fully transparent.
		for(int oy = 0; oy < oh; oy++) {
			for(int ox = 0; ox < ow; ox++) {
				// Relative to the output's centre, which maps to the source's centre.
				int rx = ox - ow / 2, ry = oy - oh / 2;
				// back through the rotation, then the scale
				int ux = (rx * cos + ry * sin >> 10) * 1024 / sx + w / 2;
				int uy = (ry * cos - rx * sin >> 10) * 1024 / sy + h / 2;
				if(ux < 0 || uy < 0 || ux >= w || uy >= h)
					continue;
				// Flips apply after the mapping, in source coordinates, so they mirror about the
				// image's own axes.
				if((flipBits & 1) != 0)
					ux = w - 1 - ux;
				if((flipBits & 2) != 0)
					uy = h - 1 - uy;
				int p = src[uy * w + ux];
				if(keyed && (p & 0xffffff) == KEY)
					continue;
				// Alpha scales by the tint's alpha over 255, each colour by the tint over 128 and
				// is capped: 200 under tint 192 gives 255, not 300.
				int a = (p >>> 24) * ta / 255;
				int r = Math.min(255, (p >> 16 & 0xff) * tr / 128);
				int gr = Math.min(255, (p >> 8 & 0xff) * tg / 128);
				int b = Math.min(255, (p & 0xff) * tb / 128);
				out[oy * ow + ox] = a << 24 | r << 16 | gr << 8 | b;
			}
		}
		// drawRGB outside the target is not clipped by every host: clip it here
		int dx = tx + x + w / 2 - ow / 2, dy = ty + y + h / 2 - oh / 2;
		// The result is centred where the unscaled image's centre would be, so scaling and
		// rotation grow it both ways.
		int left = Math.max(dx, g.getClipX()), top = Math.max(dy, g.getClipY());
		int right = Math.min(dx + ow, g.getClipX() + g.getClipWidth()), bottom = Math.min(dy + oh, g.getClipY() + g.getClipHeight());
		// The offset skips the rows and columns of out cut off at the top and left.
		if(right > left && bottom > top)
			g.drawRGB(out, (top - dy) * ow + left - dx, ow, left, top, right - left, bottom - top, true);
	}
}
