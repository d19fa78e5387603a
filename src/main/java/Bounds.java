import java.io.DataInputStream;
import java.io.IOException;

/**
 * One frame set of an animation. Its stream, as Sprites finds it in a pack:
 * <pre>
 *   byte   flags: 1 looping, 2 each frame keeps its own buffer
 *   short  width, height, anchor x, anchor y (the point drawing positions it at)
 *   byte   frame count, then per frame: short duration in ticks, one SpriteMap (SpriteMap.load)
 *   six Timelines (Timeline.load), types 0 to 5: colour, x, y, scale x, scale y, rotation
 * </pre>
 */
public final class Bounds {

	private final SpriteMap[] frames;
	private final int[] starts;
	private final Timeline[] tracks = new Timeline[6];
	private final boolean looping, frameBuffers;
	private final int width, height, anchorX, anchorY;
	private int length;
	/**
	 * release only lowers this count; nothing is freed here.
	 */
	int references;

	Bounds(DataInputStream in, boolean compress) throws IOException {
		int flags = in.read();
		looping = (flags & 1) != 0;
		frameBuffers = (flags & 2) != 0;
		width = in.readShort();
		height = in.readShort();
		anchorX = in.readShort();
		anchorY = in.readShort();
		frames = new SpriteMap[in.read()];
		// starts has one more entry than frames, so the last one is the total length and
		// getFrameDuration works for the last frame too.
		starts = new int[frames.length + 1];
		for(int i = 0; i < frames.length; i++) {
			starts[i] = length;
			// For example, durations 3 and 5 give starts 0, 3, 8 and a length of 8.
			length += in.readShort();
			frames[i] = new SpriteMap(false, this);
			frames[i].load(in, compress);
		}
		starts[frames.length] = length;
		for(int k = 0; k < 6; k++) {
			// Every track is built for the whole length, so keys are placed on the same time scale
			// as the frames.
			tracks[k] = new Timeline(k, length);
			tracks[k].load(in);
		}
	}

	/** Draws the frame showing at time t (which may run past the length) with its anchor at (x, y). */
	public final void draw(int x, int y, int t) {
		// With a zero length, frame 0 shows. A negative t gives a negative local, and the search
		// also ends at frame 0.
		int local = length > 0 ? t % length : 0;
		int i = frames.length - 1;
		// Searches back from the last frame. With starts 0, 3, 8 and t = 10, local is 2, so frame
		// 0 shows.
		while(i > 0 && starts[i] > local)
			i--;
		Painter p = GameCanvas.getPainter();
		// save and restore keep any Painter changes made by the frame from carrying over to later
		// drawing.
		p.save();
		// The frame is given the full t, not the time within the loop.
		frames[i].paint(x, y, t);
		p.restore();
	}

	/** Property k (Timeline's type k) at time t; loop blends the last key back to the first. */
	public final int getProperty(int k, int t, boolean loop) {
		return tracks[k].getValue(t, loop);
	}

	public final boolean hasTransforms() {
		for(int k = 0; k < 6; k++)
			if(tracks[k].getKeyCount() > 0)
				return true;
		return false;
	}

	public final SpriteMap getFrame(int i) {
		return frames[i];
	}

	public final int getFrameCount() {
		return frames.length;
	}

	public final int getFrameDuration(int i) {
		return starts[i + 1] - starts[i];
	}

	public final int getFrameStart(int i) {
		return starts[i];
	}

	public final int getLength() {
		return length;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final int getOriginX() {
		return anchorX;
	}

	public final int getOriginY() {
		return anchorY;
	}

	/** The left and top edges relative to the anchor. */
	public final int getOffsetX() {
		return -anchorX;
	}

	public final int getOffsetY() {
		return -anchorY;
	}

	public final boolean isLooping() {
		return looping;
	}

	public final boolean usesFrameBuffers() {
		return frameBuffers;
	}

	public final void release() {
		references--;
	}
}
