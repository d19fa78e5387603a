import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The resource tables: images (cells of the strips /i{id}.png), nested animations, sounds
 * (/s{id}.wav), fonts, and the game's sprite arrays.
 */
public final class Resources {

	static SpriteAnimator[] cellSprites, hudSprites, fxSprites, messageSprites, screenSprites;
	static Hashtable sounds = new Hashtable();
	// Long keys id << 8 | cell << 4 | count - 1, and their ImageBuffers (null until decoded)
	private static Vector imageKeys = new Vector(), images = new Vector();
	private static Vector animations = new Vector();

	private static final int[] ICONS = { -1, -1, -1, 524339, 524340, 524341, 524342, 524343, 524344, 524345,
			524346, 524347, 524348, 524349 };
	private static final int[] SOUNDS = { 9, 14 };

	/**
	 * Registers cell `cell` of an image cut into `count` cells side by side; info[0] gets its
	 * index and info[1] the flip bits. compress leaves its decoding to the first getImage.
	 */
	public static void loadImage(int id, int flags, int cell, int count, boolean compress, int[] info) {
		// Four bits each for cell and count - 1, so at most 16 cells: id 5, cell 2 of 4 gives
		// 1315.
		Long key = new Long((long)id << 8 | cell << 4 | count - 1);
		int index = imageKeys.indexOf(key);
		// A cell registered again shares its first index and its decoded image.
		if(index < 0) {
			index = imageKeys.size();
			imageKeys.addElement(key);
			images.addElement(null);
			if(!compress)
				getImage(index);
		}
		info[0] = index;
		// Only the low two bits of flags are kept, as the flip bits.
		info[1] = flags & 3;
	}

	public static ImageBuffer getImage(int i) {
		ImageBuffer b = (ImageBuffer)images.elementAt(i);
		if(b == null) {
			long key = ((Long)imageKeys.elementAt(i)).longValue();
			Image strip = GameCanvas.loadImage((int)(key >> 8));
			// A cell is the strip's width over count; any remaining pixels on the right are left
			// out.
			int count = (int)(key & 15) + 1, w = strip.getWidth() / count;
			b = new ImageBuffer(Image.createImage(strip, (int)(key >> 4 & 15) * w, 0, w, strip.getHeight(), 0));
			images.setElementAt(b, i);
		}
		return b;
	}

	public static int loadAnimation(int id, boolean compress) {
		// A new animator on each call, even for the same id; the frame set under it is the one
		// Sprites shares.
		animations.addElement(new SpriteAnimator(Sprites.get(id, compress)));
		return animations.size() - 1;
	}

	public static SpriteAnimator getAnimation(int i) {
		return (SpriteAnimator)animations.elementAt(i);
	}

	public static int interpolate(int from, int to, int t, int duration) {
		if(duration <= 0)
			return from;
		// interpolate(0, 100, 30, 120) is 25; a t past duration carries on beyond to.
		return from + (to - from) * t / duration;
	}

	/** Per channel of ARGB. */
	public static int interpolateColor(int from, int to, int t, int duration) {
		int c = 0;
		for(int shift = 0; shift < 32; shift += 8)
			c |= (interpolate(from >>> shift & 0xff, to >>> shift & 0xff, t, duration) & 0xff) << shift;
		return c;
	}

	/** The image-strip sprites: the hint dialogs' icons. */
	public static void loadImages() {
		if(Assets.icons == null)
			Assets.icons = SpriteLoader.load(ICONS, true);
	}

	public static void loadFonts() {
		PuzzleGame.setFonts(new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), 0xffffff),
				new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xffe040),
				new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xffffff),
				new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0xffffff));
	}

	public static void loadSounds() {
		for(int i = 0; i < SOUNDS.length; i++) {
			Integer key = new Integer(SOUNDS[i]);
			// Sounds already loaded are kept; one whose read failed is tried again on the next
			// call.
			if(sounds.get(key) != null)
				continue;
			try {
				InputStream in = Resources.class.getResourceAsStream("/s" + SOUNDS[i] + ".wav");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				// read returns -1 at the end of the stream.
				for(int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
				in.close();
				sounds.put(key, out.toByteArray());
			} catch(IOException e) {
			}
		}
	}
}
