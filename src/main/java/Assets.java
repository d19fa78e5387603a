/**
 * The hint dialogs' icons, 3 to 13 (MenuDialogs), loaded by Resources.loadImages.
 */
public final class Assets {

	/**
	 * Static, so every dialog that shows one of these icons shares the same animators.
	 */
	static SpriteAnimator[] icons;
}
