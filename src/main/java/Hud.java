import javax.microedition.lcdui.Graphics;

/**
 * Score, time, combo, messages and power-up charges of the game being played, and the drawing of
 * the bar above the board at the positions PuzzleGame.setupState(11) gives.
 */
public final class Hud {

	// the first second of a game the dice fly in and no clock runs
	private static final int INTRO = 1000;

	static int score, timeLeft, playTime, turnTime, flash;
	static boolean playerMoved;
	static int top, width, height, barX, barY, barWidth, barHeight;
	static int panelX, panelY, panelWidth, panelHeight, panelBarX, panelBarY, panelBarWidth;
	static int areaX, areaY, scoreX, scoreY, comboX, comboY;

	static boolean comboActive, comboEnding;
	static int comboCount, comboColor, comboTimer, comboEndTime, comboEndDuration;
	static String comboText = "";

	static String[][] messageLines;
	static int[] messageTimes, messageStartY, messageEndY, messageFonts;

	static int noticeId, noticeTime, noticeDuration;
	static boolean effectActive;
	static int effectTime, effectDuration;

	static boolean spawnType2, spawnType3, spawnType4;
	static int type2SpawnScore, type3SpawnScore, type4SpawnScore;
	static int bombCharge;

	/** flash makes the score light up. */
	public static void addScore(int points, boolean flash) {
		score += points;
		if(flash)
			Hud.flash = 255;
		// Stats ids 17 and 18 keep the running score for mode 0 and for every other mode.
		Stats.record(GameState.mode == 0 ? 17 : 18, score);
	}

	public static void setScore(int s) {
		score = s;
	}

	public static void setTime(int ms) {
		timeLeft = ms;
	}

	/** In seconds or milliseconds; time gained makes the bar glow. */
	public static void addTime(int t, boolean seconds) {
		// Never goes below 0. addTime(3, true) adds 3000 ms.
		timeLeft = Math.max(0, timeLeft + (seconds ? t * 1000 : t));
		// Only gains make the bar glow.
		if(t > 0) {
			effectActive = true;
			effectTime = 0;
			effectDuration = 600;
		}
	}

	public static int getTimeLeft(boolean seconds) {
		return seconds ? timeLeft / 1000 : timeLeft;
	}

	/** Whether the clocks run: from the end of the dice's fly-in. */
	public static boolean isActive() {
		return playTime >= INTRO;
	}

	public static void resetCombo() {
		comboActive = false;
		comboCount = 0;
		comboTimer = 0;
	}

	public static void refreshCombo() {
		comboText = " x" + comboCount;
	}

	public static boolean hasCombo() {
		return comboActive && comboCount > 0;
	}

	/**
	 * Type 1 is the blocked die that bombCharge brings (off restarts the charge); 2 to 4 ask for a
	 * bonus, bomb or lock die at the next refill, and a notice shows.
	 */
	public static void setPowerup(int type, boolean on) {
		// Turning on type 1 changes no state here; it only shows the notice.
		if(type == 1 && !on)
			bombCharge = 0;
		else if(type == 2)
			spawnType2 = on;
		else if(type == 3)
			spawnType3 = on;
		else if(type == 4)
			spawnType4 = on;
		if(on) {
			noticeId = type;
			noticeTime = 0;
			noticeDuration = 1500;
		}
	}

	/** The score gained since a die of the type last came. */
	public static int getPowerupCharge(int type) {
		// A score of 1200 and a type2SpawnScore of 900 give 300. Any type other than 2 or 3 reads
		// the type 4 score.
		return score - (type == 2 ? type2SpawnScore : type == 3 ? type3SpawnScore : type4SpawnScore);
	}

	/**
	 * Shows text for time ms, centred, in font 0 small, 1 medium, 2 large or 3 header. A start Y of
	 * -1 is the middle of the board and 999999 above the soft keys; short messages rise 20 pixels
	 * to it. x is where its event took place; the text is centred all the same.
	 */
	public static void showMessage(String text, int time, int x, int y, int font) {
		int slot = 0;
		// Takes the slot with the least time left, so expired slots at 0 are used first. The
		// message arrays must be allocated beforehand.
		for(int i = 1; i < messageTimes.length; i++)
			if(messageTimes[i] < messageTimes[slot])
				slot = i;
		// Only -1 is turned into a position here.
		if(y == -1)
			y = PuzzleGame.getHudHeight() + PuzzleGame.getBoardHeight() / 2;
		TextFont f = font == 3 ? PuzzleGame.fontHeader : font == 2 ? PuzzleGame.fontLarge : font == 1 ? PuzzleGame.fontMedium
				: PuzzleGame.fontSmall;
		messageLines[slot] = Background.wrap(text, f, GameCanvas.screenWidth() - 8);
		messageTimes[slot] = time;
		messageStartY[slot] = y;
		// Messages of 2000 ms or less end 20 pixels past their start Y. Longer ones stay in place.
		messageEndY[slot] = time <= 2000 ? y + 20 : y;
		messageFonts[slot] = font;
	}

	public static void updateMessages(int delta) {
		for(int i = 0; i < messageTimes.length; i++)
			messageTimes[i] = Math.max(0, messageTimes[i] - delta);
		turnTime += delta;
	}

	/*
	 * Drawing
	 */

	public static void drawBackground(Graphics g) {
		Background.fill(g, 0, top, width, height, effectActive ? 0x2a5a8a : 0x1a3a5a);
		if(noticeId != 0 && Resources.hudSprites[11] != null)
			Resources.hudSprites[11].drawTo(g, width - 12, top + height / 2);
	}

	public static void drawScore(Graphics g, int x, int y) {
		if(flash > 0)
			Background.fill(g, x - 40, y, 80, PuzzleGame.fontLarge.getHeight(), 0x404000 + (flash >> 2 << 16));
		PuzzleGame.fontLarge.drawString(g, "" + score, x, y, Graphics.HCENTER | Graphics.TOP);
	}

	/** The time left as a bar centred on (cx, cy). */
	public static void drawTimeBar(Graphics g, int cx, int cy) {
		int x = cx - barWidth / 2, y = cy - barHeight / 2;
		// The fill is clamped to the limit, and a limit of 0 leaves the bar empty. For example, a
		// bar 104 wide with 30000 of a 60000 limit fills 50 pixels.
		int fill = GameState.timeLimit > 0 ? (barWidth - 4) * Math.min(timeLeft, GameState.timeLimit) / GameState.timeLimit : 0;
		Background.fill(g, x, y, barWidth, barHeight, 0);
		// The bar turns red under 5 seconds, and that takes precedence over the glow.
		Background.fill(g, x + 2, y + 2, fill, barHeight - 4, timeLeft < 5000 ? 0xe02020 : effectActive ? 0x80ff80 : 0x30c040);
	}

	/** The goal of modes 1 and 6: its colour, its progress, its time and the level. */
	public static void drawPowerups(Graphics g) {
		Background.fill(g, panelX, panelY, panelWidth, panelHeight, 0x1a3a5a);
		TextFont f = PuzzleGame.fontSmall;
		int y = panelY + (panelHeight / 2 - f.getHeight()) / 2;
		f.drawString(g, GameCanvas.formatText(GameCanvas.getText(80), new String[] { "" + Powerups.getLevel() }), panelX + 4, y,
				Graphics.LEFT | Graphics.TOP);
		// A goalKind below 0 shows only the level.
		if(Powerups.goalKind < 0)
			return;
		int size = f.getHeight();
		Background.fill(g, panelBarX - size - 4, panelBarY + 2, size, size, Tile.colors[Powerups.goalColor]);
		f.drawString(g, (Powerups.goalKind == 3 ? "x" : "") + Powerups.goalProgress + "/" + Powerups.goalNeed,
				panelX + panelWidth - 4, y, Graphics.RIGHT | Graphics.TOP);
		// Math.max(1, ...) avoids dividing by zero, and a negative time left draws an empty bar.
		int fill = (panelBarWidth - 4) * Math.max(0, Powerups.goalTimeLeft) / Math.max(1, Powerups.goalTime);
		Background.fill(g, panelBarX, panelBarY + 2, panelBarWidth, size, 0);
		Background.fill(g, panelBarX + 2, panelBarY + 4, fill, size - 4, Powerups.goalTimeLeft < 5000 ? 0xe02020 : 0xf0d020);
	}
}
