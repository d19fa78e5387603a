/**
 * The goals and levels of modes 1 and 6.
 * <p>
 * A goal asks for an amount of one kind within a time: 0, 6 and 7 dice of a colour cleared, 1
 * bonus dice popped, 2 bombs fired, 3 combo steps of a colour, 4 locks, 5 time. Its kind is drawn
 * among the enabled kinds by weight (a weight above 0 is a percent, the kinds of weight 0 share
 * what is left, -1 never); its amount is its target's share of the maximum score, times 30, plus
 * the levels climbed; its time falls by a step a level above the lowest, to a minimum. Its clock
 * starts with the first roll made for it. A goal whose time runs out costs the player a die (not
 * in the tutorial).
 * <p>
 * Each goal met brings the level closer: once the goals met reach the goal percent of the
 * level's goals, the level goes up (up to the range's top).
 */
public final class Powerups {

	/**
	 * The hint event for goal kinds 0 to 3; kinds from 4 up have none.
	 */
	private static final int[] HINTS = { 512, 1024, 4096, 2048 };

	private static boolean[] enabled = new boolean[8];
	private static int[] weights = new int[8], targets = new int[8];
	private static int goalPercent, timeBase, timeStep, timeMin, maxScore;
	private static int minLevel, maxLevel, levelGoals, startLevel;

	static int level, goalsInLevel, goalsMet;
	static boolean levelUp;
	static int goalKind = -1, goalColor, goalNeed, goalProgress, goalTime, goalTimeLeft;

	/**
	 * Level and range settings are left as they are; setStartLevel sets the level.
	 */
	public static void reset() {
		enabled = new boolean[8];
		weights = new int[8];
		targets = new int[8];
		goalKind = -1;
		levelUp = false;
		goalsMet = 0;
	}

	public static void setGoalPercent(int percent) {
		goalPercent = percent;
	}

	/** A goal's time: base less step a level above the lowest, never under min. */
	public static void setGoalTimes(int base, int step, int min) {
		timeBase = base;
		timeStep = step;
		timeMin = min;
	}

	public static void enableColorGoals() {
		enabled[0] = enabled[6] = enabled[7] = true;
	}

	public static void enableBonusGoals() {
		enabled[1] = true;
	}

	public static void enableBombGoals() {
		enabled[2] = true;
	}

	public static void enableComboGoals() {
		enabled[3] = true;
	}

	public static void enableKeyGoals() {
		enabled[4] = true;
	}

	public static void enableTimeGoals() {
		enabled[5] = true;
	}

	/** The lowest and highest level, and the goals of each level after the first. */
	public static void setLevelRange(int min, int max, int goals) {
		minLevel = min;
		maxLevel = max;
		levelGoals = goals;
	}

	/** The level a game starts at and the goals of its first level. */
	public static void setStartLevel(int start, int goals) {
		level = startLevel = start;
		goalsInLevel = goals;
	}

	public static void setGoalWeight(int kind, int weight) {
		weights[kind] = weight;
	}

	public static void setGoalTarget(int kind, int target) {
		targets[kind] = target;
	}

	public static void setMaxScore(int score) {
		maxScore = score;
	}

	/** The level counted from 1 at the start of the game. */
	public static int getLevel() {
		return level - startLevel + 1;
	}

	/** True once after a level went up. */
	public static boolean checkLevelUp() {
		boolean up = levelUp;
		levelUp = false;
		return up;
	}

	/** 2 (bonus die) for a bonus goal, 3 (bomb) for a bomb goal, 0 otherwise. */
	public static int getWantedPowerup() {
		return goalKind == 1 ? 2 : goalKind == 2 ? 3 : 0;
	}

	public static void onSwap() {
		// The first roll takes one off the time, which starts update's countdown.
		if(goalKind >= 0 && goalTimeLeft == goalTime)
			goalTimeLeft--;
	}

	/** amount of kind `goal` happened in colour `colour`. */
	public static void record(int goal, int colour, int amount) {
		// Only kinds 0, 3, 6 and 7 care about colour; the others count any colour.
		if(goal != goalKind || (goal == 0 || goal == 3 || goal == 6 || goal == 7) && colour != goalColor)
			return;
		goalProgress += amount;
		if(goalProgress >= goalNeed)
			goalMet();
	}

	public static void update(int delta) {
		if(goalKind < 0) {
			nextGoal();
			return;
		}
		// Counts down only once the first roll has started the clock.
		if(goalTimeLeft < goalTime)
			goalTimeLeft -= delta;
		// A goal runs out only in phase 0; until then it waits at zero or below.
		if(goalTimeLeft <= 0 && PuzzleGame.getPhase() == 0) {
			if(!GameState.hasFlag(16777216))
				PuzzleGame.cancelSelection();
			nextGoal();
		}
	}

	public static void debugAdvance() {
		record(goalKind, goalColor, 1);
	}

	public static void debugComplete() {
		record(goalKind, goalColor, goalNeed);
	}

	private static void goalMet() {
		// With goal percent 75 and 4 goals in the level, the third goal met gives 300 >= 300 and
		// the level goes up.
		if(++goalsMet * 100 >= goalPercent * goalsInLevel) {
			if(level < maxLevel)
				level++;
			// Set even at the top level, where the level stays.
			levelUp = true;
			goalsInLevel = levelGoals;
			goalsMet = 0;
		}
		nextGoal();
	}

	private static void nextGoal() {
		// Kinds above 0 take their percent and the rest is split among weight 0 kinds: one at 30
		// and two at 0 give those two 35 each.
		int share = 100, sharing = 0;
		for(int k = 0; k < 8; k++)
			if(enabled[k] && weights[k] > 0)
				share -= weights[k];
			else if(enabled[k] && weights[k] == 0)
				sharing++;
		int r = SpriteLoader.random(100);
		goalKind = -1;
		for(int k = 0; k < 8 && goalKind < 0; k++) {
			if(!enabled[k] || weights[k] < 0)
				continue;
			// Integer division can leave percent unclaimed: three kinds sharing 100 get 33 each,
			// so r of 99 picks nothing and update tries again next call.
			int w = weights[k] > 0 ? weights[k] : Math.max(0, share) / sharing;
			if(r < w)
				goalKind = k;
			r -= w;
		}
		if(goalKind < 0)
			return;
		goalColor = goalKind == 1 ? 7 : goalKind == 2 ? 8 : goalKind == 4 ? 9 : SpriteLoader.random(GameState.colorCount);
		// long keeps target times 30 from overflowing; a target of 500 with maximum 1000 gives 15,
		// plus the levels climbed, and at least 1.
		goalNeed = Math.max(1, (int)((long)targets[goalKind] * 30 / maxScore) + level - startLevel);
		goalProgress = 0;
		// Base 60000, step 5000 and minimum 20000 give 45000 three levels above the lowest.
		goalTimeLeft = goalTime = Math.max(timeMin, timeBase - timeStep * (level - minLevel));
		// Each hint is queued once, then marked shown.
		if(goalKind < HINTS.length && !GameState.hasFlag(16777216) && !MenuDialogs.isShown(HINTS[goalKind])) {
			PuzzleGame.queueEvent(HINTS[goalKind]);
			MenuDialogs.markShown(HINTS[goalKind]);
		}
	}
}
