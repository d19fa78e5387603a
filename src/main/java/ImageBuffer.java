/*
 * Wraps an LCDUI Image, plus its Graphics when the image is mutable. A clip size anchored at the
 * origin narrows the width and height it reports, and both fall back to the full image size
 * whenever either clip dimension is zero. SpriteAnimator pools these as offscreen draw targets and
 * picks them by reported size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBuffer {
	Image image;
	Graphics graphics;
	int[] pixels;
	int[][] pixelRows;
	int pixelOffset;
	int clipX, clipWidth, clipHeight;

	public ImageBuffer(Image image) {
		this.image = image;
		if(image.isMutable()) {
			// Immutable images get no Graphics, so setClipArea skips the Graphics clip for them.
			this.graphics = image.getGraphics();
		}
	}

	public ImageBuffer(int width, int height) {
		this.image = Image.createImage(width, height);
		this.graphics = image.getGraphics();
	}

	public ImageBuffer(int imageId) {
		this(GameCanvas.loadImage(imageId));
	}

	/**
	 * The x argument is not used, and the clip always starts at 0,0. Passing 0 for width or height
	 * clears the clip and resets the Graphics clip to the whole image.
	 */
	public final void setClipArea(int x, int width, int height) {
		this.pixelOffset = 0;
		this.clipX = 0;
		this.clipWidth = width;
		this.clipHeight = height;
		if(image.isMutable()) {
			if(hasClip()) {
				graphics.setClip(0, 0, width, height);
			} else {
				graphics.setClip(0, 0, image.getWidth(), image.getHeight());
			}
		}
	}

	public final boolean hasClip() {
		return this.clipWidth != 0 && this.clipHeight != 0;
	}

	public final int getHeight() {
		return hasClip() ? this.clipHeight : image.getHeight();
	}

	public final void readPixels(int[] buffer, int offset, int scanlength, int x, int y, int width, int height) {
		image.getRGB(buffer, offset, scanlength, x, y, width, height);
	}

	public final int getWidth(){
		return hasClip() ? this.clipWidth : image.getWidth();
	}
}
