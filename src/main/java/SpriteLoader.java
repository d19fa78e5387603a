import java.util.Random;

/**
 * Builds animators from frame-set ids, and the game's random numbers.
 */
public final class SpriteLoader {

	private static Random random = new Random();

	/** One animator per id, null where the id is -1; compress decodes their images when first drawn. */
	public static SpriteAnimator[] load(int[] ids, boolean compress) {
		SpriteAnimator[] result = new SpriteAnimator[ids.length];
		for(int i = 0; i < ids.length; i++)
			if(ids[i] != -1)
				result[i] = new SpriteAnimator(Sprites.get(ids[i], compress));
		return result;
	}

	/** 0 to n - 1. */
	public static int random(int n) {
		// n must be above 0, or nextInt throws.
		return random.nextInt(n);
	}
}
