/**
 * The settings of the game being played: its mode (0 and 1 are played, 2 to 6 the tutorial chain),
 * its rule flags and the values PuzzleGame.setupState(0) gives it.
 */
public final class GameState {

	static int mode;
	static int flags;
	static int timeLimit;
	static int baseMatchSize;
	static int maxTimeBonus;
	static int bonusTimeWindow;
	static int comboTime;
	static int colorCount;

	public static boolean hasFlag(int bit) {
		// bit is a mask, so this is true if any one of its bits is set.
		return (flags & bit) != 0;
	}
}
