/*
 * Checks SpriteAnimator drawing on shipped sprites: a looping set alternating frames every 300 ms,
 * a once-only set holding its last frame, a colour timeline tinting the drawing, and a transparent
 * painter colour left intact with the painter's stack empty.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class DrawingTest {

	// PuzzleGame.setupState(2)'s cell sprites 7 (the bonus die) and 8 (the bomb)
	static final int BONUS = 458813, BOMB = 524299;

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
	}

	/**
	 * Draws the animator centred in a 60 by 60 image and returns the RGB at (dx, dy) from the
	 * centre; Host.pixel masks off the alpha.
	 */
	private static int drawn(SpriteAnimator a, int dx, int dy) {
		Image image = Image.createImage(60, 60);
		a.drawTo(image.getGraphics(), 30, 30);
		return Host.pixel(image, 30 + dx, 30 + dy);
	}

	@Test
	public void aShippedFrameSetPlaysThroughTheAnimatorAndDraws() {
		SpriteAnimator looping = new SpriteAnimator(BONUS);
		assertEquals(0xffffff, drawn(looping, -14, -14));
		looping.advance(300);
		assertEquals(0xd0d0d0, drawn(looping, -14, -14));
		looping.advance(300);
		assertEquals(0xffffff, drawn(looping, -14, -14));
		assertFalse(looping.isFinished());

		SpriteAnimator once = new SpriteAnimator(Sprites.load(new int[] { BONUS }), false);
		once.advance(300);
		once.advance(300);
		assertTrue(once.isFinished());
		assertEquals(0xd0d0d0, drawn(once, -14, -14));
	}

	@Test
	public void aColourTimelineInterpolatesPerChannelAndTintsTheDrawing() {
		Bounds bomb = Sprites.load(BOMB)[0];
		assertEquals(0xffbf8080, bomb.getProperty(0, 150, false));
		// The expected value is start + (end - start) * 1 / 2 per channel, truncated toward zero:
		// alpha 0xff + (0 - 0xff) / 2 = 0x80, red 0 + 0xff / 2 = 0x7f, green 0x40, blue 0x20.
		assertEquals(0x807f4020, Resources.interpolateColor(0xff000000, 0x00ff8040, 1, 2));
		SpriteAnimator a = new SpriteAnimator(BOMB);
		a.seekFrame(0);
		assertEquals(0xe02020, drawn(a, 0, 0));
		a.seekFrame(300);
		assertEquals(0xff2020, drawn(a, 0, 0));
	}

	@Test
	public void aFullyTransparentColourRestoresThePainter() throws Exception {
		Painter p = GameCanvas.getPainter();
		p.setColor(0x00ffffff);
		drawn(new SpriteAnimator(BOMB), 0, 0);
		java.lang.reflect.Field stack = Painter.class.getDeclaredField("stack");
		stack.setAccessible(true);
		assertEquals(0, ((Vector)stack.get(p)).size());
		assertEquals(0x00ffffff, p.getColor());
		p.reset();
	}
}
