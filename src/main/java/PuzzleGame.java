/*
 * Runs a tile-matching puzzle board held entirely in static state. setupState builds it one
 * numbered step per call: step 0 sets the mode's rules, steps 1 to 4 and 6 to 10 load assets, 5
 * builds the grid, 11 resets the HUD, 12 places the cursor, 13 enters READY and 14 starts the
 * session. After that, handleKey gathers key bits and tick runs the phase machine: a committed
 * swap goes READY, RESOLVE (findMatches and markRun mark runs in cellFlags), REMOVE (clearMatches
 * staggers removals), DROP (dropCells refills), SETTLE and back to RESOLVE until nothing matches.
 * render draws the board from drawOrder, which sortCells reorders each tick. The class shares
 * state with GameState, Hud, Stats and Powerups, and tick and render need step 5 (cells,
 * drawOrder), step 11 (HUD arrays) and step 13 (eventQueue) first.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Core puzzle board controller handling input, state transitions, and rendering.
 */
public final class PuzzleGame {
    /**
     * Each key constant is a distinct power of two, so one int can hold several held directions
     * plus fire. handleKey ORs them into keyHeld, and handleInput tests them with bitwise AND.
     */
    private static final int KEY_LEFT = 1;
    private static final int KEY_RIGHT = 2;
    private static final int KEY_UP = 4;
    private static final int KEY_DOWN = 8;
    private static final int KEY_FIRE = 16;

    /**
     * Values stored in phase and switched on by tick. BOOT (-1) is also the starting value of
     * phase, and render draws nothing while it is set.
     */
    private static final int PHASE_BOOT = -1;
    private static final int PHASE_READY = 0;
    private static final int PHASE_RESOLVE = 1;
    private static final int PHASE_ACTIVATE = 2;
    private static final int PHASE_REMOVE = 3;
    private static final int PHASE_DROP = 4;
    private static final int PHASE_SETTLE = 5;
    private static final int PHASE_PENALTY = 6;
    private static final int PHASE_LEVEL_UP = 7;
    private static final int PHASE_ACHIEVEMENT = 8;
    private static final int PHASE_GAME_OVER = 9;
    private static final int PHASE_RACE_DONE = 10;
    private static final int PHASE_EXIT_PROMPT = 11;

    /**
     * Keys currently down: handleKey sets a bit on action 0 and clears it on action 1, and
     * clearKeys zeroes it.
     */
    private static int keyBits;
    /**
     * Presses gathered since the last full tick. tick passes them to handleInput and then zeroes
     * them, so each press acts in one tick only, even if the key stays down.
     */
    private static int keyHeld;
    /**
     * Key code captured from a handleKey call with action 3; -1 means nothing is waiting. tick
     * acts on codes 9 and 14 only, and any other code stays here until the next clearKeys.
     */
    private static int queuedAction = -1;
    /**
     * Frame time gathered across calls until it reaches 10 ms. tick then uses it as the step,
     * capped at 250, and resets it to zero.
     */
    private static int elapsedTime;
    /**
     * Running clock in ms that wraps at 100000, exposed through getTimeCounter.
     */
    private static int timeCounter;
    /**
     * Queue of dialog ids, oldest first, where -1 marks a free slot. queueEvent fills the first
     * free slot and popEvent shifts entries forward, so tick shows dialogs one per call in the
     * order they were queued.
     */
    public static int[] eventQueue;

    /**
     * Current phase, one of the PHASE_ constants. It is changed only through setPhase, which also
     * clears input and restarts the phase timer.
     */
    private static int phase = -1;

    /**
     * Layout sizes in pixels, computed by layoutScreen from the screen size and read back through
     * the getters at the end of the class.
     */
    private static int margin;
    private static int hudHeight;
    private static int boardWidth;
    private static int boardHeight;

    /**
     * Board tiles, indexed as [column][row]. Setup step 5 allocates cols by rows tiles, and every
     * scan in the class bounds its loops by these two counts.
     */
    private static Tile[][] cells;
    /**
     * Extra tile of type 5 that marks the cursor. advanceAnimations moves it onto the cursor
     * cell's target position every tick.
     */
    private static Tile selector;
    private static int rows;
    private static int cols;

    /**
     * Draw order holding one index per cell, encoded as row * cols + col, plus one -1 entry for
     * the selector. sortCells permutes it each tick, and render decodes each entry with % cols and
     * / cols.
     */
    private static int[] drawOrder;

    /**
     * Tells the next tick to restart the audio once. Set by setup step 14 and by reset.
     */
    private static boolean needsReset;
    /**
     * Cursor cell coordinates; they stay in 0..cols-1 and 0..rows-1 because handleInput wraps
     * every move.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * True while the tile under the cursor is picked up. Arrow keys then swap that tile instead of
     * moving the cursor, and fire commits the swap.
     */
    private static boolean pieceSelected;

    /**
     * One-shot timer started by startTimer and advanced by tick's step. It only sets timerRunning
     * to false once timerElapsed reaches timerDuration.
     */
    private static boolean timerRunning;
    private static boolean timerRepeat;
    private static int timerElapsed;
    private static int timerDuration;

    /**
     * Screen shake state. startShake arms it for 500 ms, and advanceAnimations picks a new random
     * offset of -2..2 px per axis every 45 ms until the time runs out.
     */
    private static boolean shakeActive;
    private static int shakeElapsed;
    private static int shakeDuration;
    private static int shakeStep;
    private static int shakeX;
    private static int shakeY;

    // Per-cell bits: 1 matched, 2 in group, 4 in line, 8 visited, 0x20 excluded from matching.
    private static byte[][] cellFlags;

    /**
     * Scratch flag shared by markRun and the countConnected recursion. It turns true once any cell
     * of the group being counted also carries the line bit 4.
     */
    private static boolean inLine;

    /**
     * Milliseconds since the last setPhase, which resets it to 0. The timed phases wait on it:
     * LEVEL_UP for 1000 ms, ACHIEVEMENT for 1500, RESOLVE for more than 200 and GAME_OVER for more
     * than 3000.
     */
    private static int stateTicks;
    /**
     * Set by checkAchievements. The READY branch of tick then rescans achievement progress and
     * clears the flag only after a pass that unlocks nothing.
     */
    private static boolean achievementsPending;

    /**
     * Fonts assigned by setFonts. Setup step 11 needs fontMedium in mode 6, and render and
     * findMatches read fontSmall.
     */
    public static TextFont fontSmall;
    public static TextFont fontMedium;
    public static TextFont fontLarge;
    public static TextFont fontHeader;

    /**
     * True from setup step 0 until step 14. While it is set, setPhase does not restart the audio.
     */
    private static boolean startupActive;

    /**
     * Counters bumped on every findMatches and hasHint call; the class only increments them.
     */
    private static int matchScans = 0;
    private static int hintScans = 0;

    /**
     * Milliseconds left before the next no-moves check in tick. It counts down only while
     * Hud.isActive(); player actions reset it to 2000 and each check resets it to 6000.
     */
    private static int hintTimer;
    /**
     * Gates the number-key cheats in handleKey; enableDebugInput sets it and nothing in this class
     * clears it.
     */
    public static boolean debugInput = false;

    /**
     * Returns false only when flag 1 is clear, the phase is neither ACTIVATE nor SETTLE, and
     * Background2.state equals GameCanvas.PLAYING. Every other case returns true, so while the
     * board settles after a cascade the answer is true even during play.
     */
    public static boolean canContinue() {
        if (!GameState.hasFlag(1) && phase != PHASE_ACTIVATE && phase != PHASE_SETTLE && Background2.state == GameCanvas.PLAYING) {
            return false;
        }
        return true;
    }

    /**
     * The parameter order (large, header, small, medium) differs from the field order, so callers
     * must pass the fonts in exactly this sequence.
     */
    public static void setFonts(TextFont large, TextFont header, TextFont small, TextFont medium) {
        fontSmall = small;
        fontMedium = medium;
        fontLarge = large;
        fontHeader = header;
    }

    // Mode setup and caches.
    public static void setupState(int state) {
        // Each call runs the single step chosen by state and first stops any sound. A value with
        // no branch, and step 8, do nothing else.
        GameCanvas.stopSound();

        // Step 0 resets the GameState rules to defaults (no flags, no time limit, a match size of
        // 99, eight colors) and then overwrites them for the current mode. Because flags starts at
        // 0, each mode ends up with exactly its own mask. Mode 6 sets no timeLimit, so it keeps 0.
        if (state == 0) {
            startupActive = true;
            GameState.flags = 0;
            GameState.timeLimit = 0;
            GameState.baseMatchSize = 99;
            GameState.maxTimeBonus = 1;
            GameState.bonusTimeWindow = 1;
            GameState.comboTime = 1;
            GameState.colorCount = 8;

            if (GameState.mode == 0) {
                GameState.flags |= 0xafa0cc;
                GameState.timeLimit = 45000;
                GameState.maxTimeBonus = 400;
                GameState.bonusTimeWindow = 180000;
                GameState.baseMatchSize = 3;
                GameState.comboTime = 9000;
                GameState.colorCount = 6;
            } else if (GameState.mode == 1) {
                GameState.flags |= 0xe720cc;
                GameState.timeLimit = 90000;
                GameState.maxTimeBonus = 500;
                GameState.bonusTimeWindow = 120000;
                GameState.baseMatchSize = 3;
                GameState.comboTime = 9000;
                GameState.colorCount = 6;

                // Mode 1 reconfigures Powerups from a fresh reset. Its settings differ from mode
                // 6's only in goal percent, goal times, level range, start level and the weight of
                // goal 2 (5 here, 10 in mode 6). The targets and the maximum score are the same in
                // both.
                Powerups.reset();
                Powerups.setGoalPercent(75);
                Powerups.setGoalTimes(22000, 4000, 2000);
                Powerups.enableColorGoals();
                Powerups.enableBombGoals();
                Powerups.setLevelRange(-2, 2, 4);
                Powerups.setStartLevel(-2, 3);
                Powerups.enableKeyGoals();
                Powerups.enableComboGoals();
                Powerups.enableBonusGoals();
                Powerups.enableTimeGoals();
                Powerups.setGoalWeight(0, 0);
                Powerups.setGoalWeight(3, 20);
                Powerups.setGoalWeight(1, 15);
                Powerups.setGoalWeight(2, 5);
                Powerups.setGoalWeight(4, -1);
                Powerups.setGoalWeight(6, -1);
                Powerups.setGoalWeight(7, -1);
                Powerups.setGoalWeight(5, -1);
                Powerups.setMaxScore(300000);
                Powerups.setGoalTarget(0, 10000);
                Powerups.setGoalTarget(3, 25000);
                Powerups.setGoalTarget(1, 50000);
                Powerups.setGoalTarget(2, 30000);
                Powerups.setGoalTarget(4, 100);
                Powerups.setGoalTarget(5, 100);
                Powerups.setGoalTarget(6, 10000);
                Powerups.setGoalTarget(7, 2500);
            } else if (GameState.mode == 2 || GameState.mode == 3 || GameState.mode == 5) {
                GameState.flags |= 0x12f20cc;
                GameState.timeLimit = 90000;
                GameState.maxTimeBonus = 500;
                GameState.bonusTimeWindow = 120000;
                GameState.baseMatchSize = 3;
                GameState.comboTime = 20000;
                GameState.colorCount = 6;
            } else if (GameState.mode == 4) {
                GameState.flags |= 0x12fa0cc;
                GameState.timeLimit = 45000;
                GameState.maxTimeBonus = 500;
                GameState.bonusTimeWindow = 120000;
                GameState.baseMatchSize = 3;
                GameState.comboTime = 20000;
                GameState.colorCount = 6;
            } else if (GameState.mode == 6) {
                GameState.flags |= 0x1e720cc;
                GameState.baseMatchSize = 3;
                GameState.comboTime = 8000;
                GameState.colorCount = 6;

                Powerups.reset();
                Powerups.setGoalPercent(80);
                Powerups.setGoalTimes(25000, 7500, 5000);
                Powerups.enableColorGoals();
                Powerups.enableBombGoals();
                Powerups.setLevelRange(-1, 4, 5);
                Powerups.setStartLevel(0, 5);
                Powerups.enableKeyGoals();
                Powerups.enableComboGoals();
                Powerups.enableBonusGoals();
                Powerups.enableTimeGoals();
                Powerups.setGoalWeight(0, 0);
                Powerups.setGoalWeight(3, 20);
                Powerups.setGoalWeight(1, 15);
                Powerups.setGoalWeight(2, 10);
                Powerups.setGoalWeight(4, -1);
                Powerups.setGoalWeight(6, -1);
                Powerups.setGoalWeight(7, -1);
                Powerups.setGoalWeight(5, -1);
                Powerups.setMaxScore(300000);
                Powerups.setGoalTarget(0, 10000);
                Powerups.setGoalTarget(3, 25000);
                Powerups.setGoalTarget(1, 50000);
                Powerups.setGoalTarget(2, 30000);
                Powerups.setGoalTarget(4, 100);
                Powerups.setGoalTarget(5, 100);
                Powerups.setGoalTarget(6, 10000);
                Powerups.setGoalTarget(7, 2500);
            } else {
                GameState.colorCount = 8;
            }

            // Board and HUD pixel sizes are computed only here in step 0, so a change of screen
            // size takes effect only when step 0 runs again.
            layoutScreen();
        } else if (state == 1) {
            Resources.loadImages();
        } else if (state == 2) {
            // Each sprite loading step runs only while its Resources slot is null, so repeating
            // setup reuses sprites that are already loaded.
            if (Resources.cellSprites == null) {
                int[] groups = new int[] { 458805, 458806, 524293, 458797, 524315, 458810, 458807, 458813,
                        524299, 524317, 524294, 458802, 524288, 458811, 524314, 524300, 458816, 458815, 458814,
                        524319, 458812, 524295, 524291, 458817, 524316, 458818, 458803, 524296, 524289, 524318,
                        458800, 458799, 524297, 524292, 458801, 458808, 524290, 458798, 524298, 458809, 458804,
                        524305, 524303, 524302, 524311, 524309, 524306, 524301, 524304, 524308, 524310, 524312,
                        524307, 524313 };
                Resources.cellSprites = SpriteLoader.load(groups, false);
            }
        } else if (state == 3) {
            Resources.loadFonts();
        } else if (state == 4) {
            Resources.loadSounds();
        } else if (state == 5) {
            // Setup grids.
            if (GameState.mode == 2) {
                // Modes 2 to 6 build fixed boards: every tile gets type 0 and the same face list,
                // then chosen tiles are turned with swap calls passing true. moveTo places each
                // tile at hard-coded points in the same space the default board uses, where a cell
                // center is x * (1000 / cols) + 500 / cols.
                cols = 3;
                rows = 1;
                cellFlags = new byte[cols][rows];
                cells = new Tile[cols][rows];
                for (int x = 0; x < cols; x++) {
                    for (int y = 0; y < rows; y++) {
                        cells[x][y] = new Tile();
                    }
                }

                cells[0][0].init(0, false, 6, false, new int[] { 0, 1, 2, 3, 4, 5 });
                cells[1][0].init(0, false, 6, false, new int[] { 0, 1, 2, 3, 4, 5 });
                cells[2][0].init(0, false, 6, false, new int[] { 0, 1, 2, 3, 4, 5 });

                // Mode 2 is a single row of three tiles, with only the right-hand tile turned.
                cells[2][0].swapRight(true);

                cells[0][0].moveTo(true, 300, 200, true, true);
                cells[1][0].moveTo(true, 500, 200, true, true);
                cells[2][0].moveTo(true, 700, 200, true, true);
            } else if (GameState.mode == 3) {
                cols = 3;
                rows = 3;
                cellFlags = new byte[cols][rows];
                cells = new Tile[cols][rows];
                for (int x = 0; x < cols; x++) {
                    for (int y = 0; y < rows; y++) {
                        cells[x][y] = new Tile();
                    }
                }

                // Modes 3 to 6 use a 3 by 3 board, with tiles 200 units apart at 300, 500 and 700
                // on each axis.
                cells[0][0].init(0, false, 6, false, new int[] { 2, 3, 4, 5, 0, 1 });
                cells[1][0].init(0, false, 6, false, new int[] { 2, 3, 4, 5, 0, 1 });
                cells[2][0].init(0, false, 6, false, new int[] { 2, 3, 4, 5, 0, 1 });
                cells[2][0].swapRight(true);
                cells[0][1].init(0, false, 6, false, new int[] { 2, 3, 4, 5, 0, 1 });
                cells[1][1].init(0, false, 6, false, new int[] { 2, 3, 4, 5, 0, 1 });
                cells[2][1].init(0, false, 6, false, new int[] { 2, 3, 4, 5, 0, 1 });
                cells[0][1].swapRight(true);
                cells[1][1].swapLeft(true);
                cells[1][1].swapLeft(true);
                cells[2][1].swapUp(true);
                cells[0][2].init(0, false, 6, false, new int[] { 2, 3, 4, 5, 0, 1 });
                cells[1][2].init(0, false, 6, false, new int[] { 2, 3, 4, 5, 0, 1 });
                cells[2][2].init(0, false, 6, false, new int[] { 2, 3, 4, 5, 0, 1 });
                cells[0][2].swapDown(true);

                cells[0][0].moveTo(true, 300, 100, true, true);
                cells[1][0].moveTo(true, 500, 100, true, true);
                cells[2][0].moveTo(true, 700, 100, true, true);
                cells[0][1].moveTo(true, 300, 300, true, true);
                cells[1][1].moveTo(true, 500, 300, true, true);
                cells[2][1].moveTo(true, 700, 300, true, true);
                cells[0][2].moveTo(true, 300, 500, true, true);
                cells[1][2].moveTo(true, 500, 500, true, true);
                cells[2][2].moveTo(true, 700, 500, true, true);
            } else if (GameState.mode == 4) {
                cols = 3;
                rows = 3;
                cellFlags = new byte[cols][rows];
                cells = new Tile[cols][rows];
                for (int x = 0; x < cols; x++) {
                    for (int y = 0; y < rows; y++) {
                        cells[x][y] = new Tile();
                    }
                }

                cells[0][0].init(0, false, 6, false, new int[] { 4, 3, 2, 5, 0, 1 });
                cells[1][0].init(0, false, 6, false, new int[] { 4, 3, 2, 5, 0, 1 });
                cells[2][0].init(0, false, 6, false, new int[] { 4, 3, 2, 5, 0, 1 });
                cells[0][0].swapRight(true);
                cells[1][0].swapLeft(true);
                cells[0][1].init(0, false, 6, false, new int[] { 4, 3, 2, 5, 0, 1 });
                cells[1][1].init(0, false, 6, false, new int[] { 4, 3, 2, 5, 0, 1 });
                cells[2][1].init(0, false, 6, false, new int[] { 4, 3, 2, 5, 0, 1 });
                cells[0][1].swapUp(true);
                cells[1][1].swapDown(true);
                cells[0][2].init(0, false, 6, false, new int[] { 4, 3, 2, 5, 0, 1 });
                cells[1][2].init(0, false, 6, false, new int[] { 4, 3, 2, 5, 0, 1 });
                cells[2][2].init(0, false, 6, false, new int[] { 4, 3, 2, 5, 0, 1 });
                cells[2][2].swapRight(true);

                cells[0][0].moveTo(true, 300, 100, true, true);
                cells[1][0].moveTo(true, 500, 100, true, true);
                cells[2][0].moveTo(true, 700, 100, true, true);
                cells[0][1].moveTo(true, 300, 300, true, true);
                cells[1][1].moveTo(true, 500, 300, true, true);
                cells[2][1].moveTo(true, 700, 300, true, true);
                cells[0][2].moveTo(true, 300, 500, true, true);
                cells[1][2].moveTo(true, 500, 500, true, true);
                cells[2][2].moveTo(true, 700, 500, true, true);
            } else if (GameState.mode == 5) {
                cols = 3;
                rows = 3;
                cellFlags = new byte[cols][rows];
                cells = new Tile[cols][rows];
                for (int x = 0; x < cols; x++) {
                    for (int y = 0; y < rows; y++) {
                        cells[x][y] = new Tile();
                    }
                }

                cells[0][0].init(0, false, 6, false, new int[] { 5, 3, 2, 4, 0, 1 });
                cells[1][0].init(0, false, 6, false, new int[] { 5, 3, 2, 4, 0, 1 });
                cells[2][0].init(0, false, 6, false, new int[] { 5, 3, 2, 4, 0, 1 });
                cells[0][0].swapRight(true);
                cells[2][0].swapLeft(true);
                cells[0][1].init(0, false, 6, false, new int[] { 5, 3, 2, 4, 0, 1 });
                // Mode 5's center tile is created with type 2 and no face list, unlike its eight
                // neighbors. Mode 5 ends once hasSpecialCells finds no such tile and the score is
                // above zero.
                cells[1][1].init(2, false, 6, false, null);
                cells[2][1].init(0, false, 6, false, new int[] { 5, 3, 2, 4, 0, 1 });
                cells[0][1].swapUp(true);
                cells[2][1].swapDown(true);
                cells[0][2].init(0, false, 6, false, new int[] { 5, 3, 2, 4, 0, 1 });
                cells[1][2].init(0, false, 6, false, new int[] { 5, 3, 2, 4, 0, 1 });
                cells[2][2].init(0, false, 6, false, new int[] { 5, 3, 2, 4, 0, 1 });
                cells[0][2].swapDown(true);
                cells[2][2].swapUp(true);
                cells[2][2].swapUp(true);

                cells[0][0].moveTo(true, 300, 100, true, true);
                cells[1][0].moveTo(true, 500, 100, true, true);
                cells[2][0].moveTo(true, 700, 100, true, true);
                cells[0][1].moveTo(true, 300, 300, true, true);
                cells[1][1].moveTo(true, 500, 300, true, true);
                cells[2][1].moveTo(true, 700, 300, true, true);
                cells[0][2].moveTo(true, 300, 500, true, true);
                cells[1][2].moveTo(true, 500, 500, true, true);
                cells[2][2].moveTo(true, 700, 500, true, true);
            } else if (GameState.mode == 6) {
                cols = 3;
                rows = 3;
                cellFlags = new byte[cols][rows];
                cells = new Tile[cols][rows];
                for (int x = 0; x < cols; x++) {
                    for (int y = 0; y < rows; y++) {
                        cells[x][y] = new Tile();
                    }
                }

                cells[0][0].init(0, false, 6, false, new int[] { 1, 3, 2, 5, 0, 4 });
                cells[1][0].init(0, false, 6, false, new int[] { 1, 3, 2, 5, 0, 4 });
                cells[2][0].init(0, false, 6, false, new int[] { 1, 3, 2, 5, 0, 4 });
                cells[0][0].swapLeft(true);
                cells[0][0].swapLeft(true);
                cells[1][0].swapLeft(true);
                cells[2][0].swapRight(true);
                cells[0][1].init(0, false, 6, false, new int[] { 1, 3, 2, 5, 0, 4 });
                cells[1][1].init(0, false, 6, false, new int[] { 1, 3, 2, 5, 0, 4 });
                cells[2][1].init(0, false, 6, false, new int[] { 1, 3, 2, 5, 0, 4 });
                cells[0][1].swapUp(true);
                cells[2][1].swapDown(true);
                cells[0][2].init(0, false, 6, false, new int[] { 1, 3, 2, 5, 0, 4 });
                cells[1][2].init(0, false, 6, false, new int[] { 1, 3, 2, 5, 0, 4 });
                cells[2][2].init(0, false, 6, false, new int[] { 1, 3, 2, 5, 0, 4 });
                cells[1][2].swapUp(true);

                cells[0][0].moveTo(true, 300, 100, true, true);
                cells[1][0].moveTo(true, 500, 100, true, true);
                cells[2][0].moveTo(true, 700, 100, true, true);
                cells[0][1].moveTo(true, 300, 300, true, true);
                cells[1][1].moveTo(true, 500, 300, true, true);
                cells[2][1].moveTo(true, 700, 300, true, true);
                cells[0][2].moveTo(true, 300, 500, true, true);
                cells[1][2].moveTo(true, 500, 500, true, true);
                cells[2][2].moveTo(true, 700, 500, true, true);
            } else {
                // Default 5 by 5 board. Each tile is first placed at its cell center raised by 10
                // units per column, then given a second moveTo toward 500, 500 with different
                // flags. For example, x = 2, y = 1 starts at 2 * 200 + 100 = 500 and 1 * 200 + 100
                // - 20 = 280. With flag 8 every tile gets type 0 and 6 faces; otherwise it takes
                // random colors from colorCount.
                cols = 5;
                rows = 5;
                cellFlags = new byte[cols][rows];
                cells = new Tile[cols][rows];
                for (int x = 0; x < cols; x++) {
                    for (int y = 0; y < rows; y++) {
                        cells[x][y] = new Tile();
                        if (GameState.hasFlag(8)) {
                            cells[x][y].init(0, false, 6, false, null);
                        } else {
                            cells[x][y].init(0, true, GameState.colorCount, GameState.hasFlag(16), null);
                        }
                        cells[x][y].moveTo(true, x * (1000 / cols) + 500 / cols,
                                y * (1000 / rows) + 500 / rows - x * 10, true, false);
                        cells[x][y].moveTo(true, 500, 500, false, true);
                    }
                }

                // Reroll matched cells until the board starts without matches.
                while (findMatches(true, true, false)) {
                    // findMatches with markDelays false only sets bit 1 on matched cells, with no
                    // scoring, stats or dialogs. Only those cells are re-initialised, and the loop
                    // repeats until a scan finds none. How many passes that takes depends on the
                    // random draws.
                    for (int x = 0; x < cols; x++) {
                        for (int y = 0; y < rows; y++) {
                            if ((cellFlags[x][y] & 1) != 0) {
                                if (GameState.hasFlag(8)) {
                                    cells[x][y].init(0, false, 6, false, null);
                                } else {
                                    cells[x][y].init(0, true, GameState.colorCount, GameState.hasFlag(16), null);
                                }
                            }
                        }
                    }
                }
            }

            // The selector is an extra tile of type 5. isBefore singles out type 5 when two tiles
            // share a position, so the selector sorts relative to the cell it sits on.
            selector = new Tile();
            selector.init(5, false, 6, false, null);
            selector.setStyle(-1);

            // Holds cols * rows + 1 entries. All are filled with their own index, then the last
            // one is replaced by -1 for the selector. On a 5 by 5 board that gives 0..24 and then
            // -1, and value 7 decodes in render to column 2, row 1.
            drawOrder = new int[cols * rows + 1];
            for (int i = 0; i < drawOrder.length; i++) {
                drawOrder[i] = i;
            }
            drawOrder[drawOrder.length - 1] = -1;
        } else if (state == 6) {
            if (Resources.hudSprites == null) {
                int[] groups = new int[] { 524329, 524330, 524331, 524332, 524333, 524334, 524335, 524336,
                        524337, 524338, -1, 524320, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
                Resources.hudSprites = SpriteLoader.load(groups, false);
            }
        } else if (state == 7) {
            if (Resources.fxSprites == null) {
                int[] groups = new int[] { 524324, 524325, 524327, 524326 };
                Resources.fxSprites = SpriteLoader.load(groups, false);
            }
        } else if (state == 8) {
            // Nothing to load.
        } else if (state == 9) {
            if (Resources.messageSprites == null) {
                int[] groups = new int[] { -1, -1, -1, -1, -1, -1, -1, -1,
                        -1, -1, -1, -1, -1, -1, -1, -1,
                        -1, -1, -1, -1, -1, -1, -1, -1,
                        -1, -1, -1, -1, -1, -1, -1, -1,
                        -1, -1, -1, -1, -1, -1, -1, -1,
                        -1, -1, -1, -1, -1, -1, -1, -1 };
                Resources.messageSprites = SpriteLoader.load(groups, false);
            }
        } else if (state == 10) {
            if (Resources.screenSprites == null) {
                int[] groups = new int[] { -1, -1, -1, 524328, -1, -1, -1, -1 };
                Resources.screenSprites = SpriteLoader.load(groups, false);
            }
        } else if (state == 11) {
            // Allocates 50 effect slots of 9 ints, if not already present. Zeroing field 0 of
            // every slot frees them all, because render skips slots whose field 0 is 0.
            if (Effects.slots == null) {
                Effects.slots = new int[50][9];
            }

            for (int i = 0; i < 50; i++) {
                Effects.slots[i][0] = 0;
            }

            // Resets score, flash, turn and play time, and the combo. The time left is set to the
            // mode's timeLimit, which is 0 for mode 6.
            Hud.setScore(0);
            Hud.flash = 0;
            Hud.turnTime = 0;
            Hud.setTime(GameState.timeLimit);
            Hud.playTime = 0;
            Hud.resetCombo();

            // Four message slots. render walks them as parallel arrays, so all five must keep the
            // same length.
            Hud.messageLines = new String[4][];
            Hud.messageTimes = new int[4];
            Hud.messageEndY = new int[4];
            Hud.messageStartY = new int[4];
            Hud.messageFonts = new int[4];

            // Clears powerups 1 to 3 and the score stored at each type's last spawn, so no special
            // tile request carries over from a previous session.
            Hud.setPowerup(2, false);
            Hud.setPowerup(1, false);
            Hud.setPowerup(3, false);

            Hud.type2SpawnScore = 0;
            Hud.type4SpawnScore = 0;
            Hud.type3SpawnScore = 0;

            int width = GameCanvas.screenWidth();

            // Mode 6 reserves two medium-font lines above the HUD, so fontMedium must be set
            // through setFonts before this step. Modes 0, 2, 3, 4 and 5 force top back to 0 just
            // below.
            if (GameState.mode == 6) {
                Hud.top = 2 * fontMedium.getHeight();
            } else {
                Hud.top = 0;
            }

            if (GameState.mode == 0 || GameState.mode == 2 || GameState.mode == 3 || GameState.mode == 4
                    || GameState.mode == 5) {
                Hud.height = 45;
                Hud.width = width;
                Hud.top = 0;
                // Full-height time bar. With height 45 and a 240 px screen this gives barHeight
                // 30, barWidth 180, barX 30 and barY 7.
                Hud.barHeight = 2 * Hud.height / 3;
                Hud.barWidth = 3 * Hud.width / 4;
                Hud.barX = (Hud.width - Hud.barWidth) / 2;
                Hud.barY = (Hud.height - Hud.barHeight) / 2;
            } else if (GameState.mode == 1 || GameState.mode == 6) {
                Hud.height = 45;
                Hud.width = width;
                // Modes 1 and 6 split the 45 px HUD into two halves. The bar sits in the top half
                // (2 * 22 / 3 = 14 px tall, barY = top + 4) and the panel bar starts in the bottom
                // half at panelY + 22.
                Hud.barHeight = 2 * (Hud.height / 2) / 3;
                Hud.barWidth = width * 3 / 4;
                Hud.barX = 0 + (Hud.width - Hud.barWidth) / 2;
                Hud.barY = Hud.top + (Hud.height / 2 - Hud.barHeight) / 2;
                Hud.panelWidth = Hud.width;
                Hud.panelHeight = Hud.height;
                Hud.panelX = 0;
                Hud.panelY = Hud.top;
                Hud.panelBarWidth = Hud.barWidth;
                Hud.panelBarX = 0 + (Hud.panelWidth - Hud.panelBarWidth) / 2;
                Hud.panelBarY = Hud.panelY + Hud.panelHeight / 2;
            }

            // Score and combo anchors sit right below the HUD. Modes other than 0 to 6 leave
            // Hud.height untouched, so their anchors rest on whatever value Hud.height already
            // holds.
            Hud.areaX = 0;
            Hud.areaY = Hud.top + Hud.height;
            Hud.scoreX = width / 2;
            Hud.scoreY = Hud.areaY;
            Hud.comboX = 48;
            Hud.comboY = Hud.areaY;

            if (GameState.mode == 2) {
                // Mode intro texts are shown for 500000 ms with start and end y of 999999. render
                // treats that y as "pin above the soft keys", so these messages stay put rather
                // than scroll. Mode 6 adds a second message whose y values are 0.
                Hud.showMessage(GameCanvas.getText(100), 500000, 999999, 999999, 0);
            } else if (GameState.mode == 3) {
                Hud.showMessage(GameCanvas.getText(101), 500000, 999999, 999999, 0);
            } else if (GameState.mode == 4) {
                Hud.showMessage(GameCanvas.getText(103), 500000, 999999, 999999, 0);
            } else if (GameState.mode == 5) {
                Hud.showMessage(GameCanvas.getText(104), 500000, 999999, 999999, 0);
            } else if (GameState.mode == 6) {
                Hud.showMessage(GameCanvas.getText(105), 500000, 999999, 999999, 0);
                Hud.showMessage(GameCanvas.getText(106), 500000, 0, 0, 0);
            }
        } else if (state == 12) {
            // Tutorial modes start the cursor on a preset cell; any other mode starts in the
            // middle, which is 2, 2 on the 5 by 5 board.
            if (GameState.mode == 2) {
                cursorX = 2;
                cursorY = 0;
            } else if (GameState.mode == 3) {
                cursorX = 2;
                cursorY = 0;
            } else if (GameState.mode == 4) {
                cursorX = 2;
                cursorY = 2;
            } else if (GameState.mode == 5) {
                cursorX = 1;
                cursorY = 1;
            } else if (GameState.mode == 6) {
                cursorX = 1;
                cursorY = 2;
            } else {
                cursorX = cols / 2;
                cursorY = rows / 2;
            }

            pieceSelected = false;
        } else if (state == 13) {
            // Entering READY through setPhase also records the turn time and zeroes it. The queue
            // is then rebuilt with ten free slots, which drops any dialogs left over from a
            // previous game.
            setPhase(PHASE_READY);

            // Clear the event queue.
            eventQueue = new int[10];
            for (int i = 0; i < eventQueue.length; i++) {
                eventQueue[i] = -1;
            }

            // Queue one-time dialogs based on mode.
            if (!MenuDialogs.isShown(2) && GameState.mode == 0) {
                // A first-time dialog is queued for mode 0 (id 2) or mode 1 (id 4), then marked as
                // shown so that later setups skip it while MenuDialogs reports it as shown.
                queueEvent(2);
                MenuDialogs.markShown(2);
            } else if (!MenuDialogs.isShown(4) && GameState.mode == 1) {
                queueEvent(4);
                MenuDialogs.markShown(4);
            }
        } else if (state == 14) {
            // Step 14 resets the per-session stats and unlock list and clears startupActive, so
            // later phase changes restart the audio. needsReset makes the first tick restart it as
            // well.
            Stats.reset(1, false);
            Stats.unlockedText = "";
            Stats.unlockedCount = 0;
            achievementsPending = false;
            startupActive = false;

            GameCanvas.registerCommand(14, 18, null, 0);
            needsReset = true;
        }
    }

    /**
     * This only raises achievementsPending. The scan itself runs in tick, and only while the phase
     * is READY.
     */
    public static void checkAchievements(boolean clear) {
        achievementsPending = true;
    }

    // Core action handling for movement and selection.
    private static void handleInput(int actionMask, boolean includeActive, boolean ignorePending) {
        // Handles input in two modes. With a piece picked up, a direction swaps that tile and fire
        // commits or rejects the swap. Otherwise fire uses a special tile or picks one up, and a
        // direction moves the cursor with wrap-around.
        int nextX = cursorX;
        int nextY = cursorY;

        if (pieceSelected) {
            Tile tile = cells[nextX][nextY];

            // A swap starts only while the tile is not moving, and only one direction is applied
            // per call, checked in the order right, left, up, down.
            if (!tile.isMoving()) {
                if ((actionMask & KEY_RIGHT) != 0) {
                    tile.setRevert(false);
                    tile.swapRight(false);
                } else if ((actionMask & KEY_LEFT) != 0) {
                    tile.setRevert(false);
                    tile.swapLeft(false);
                } else if ((actionMask & KEY_UP) != 0) {
                    tile.setRevert(false);
                    tile.swapUp(false);
                } else if ((actionMask & KEY_DOWN) != 0) {
                    tile.setRevert(false);
                    tile.swapDown(false);
                }
            }

            // On fire, a swap still in progress is cut off by zeroing its progress. The tile is
            // then deselected and Hud.playerMoved is set, which lets findMatches start a new
            // combo.
            if ((actionMask & KEY_FIRE) != 0) {
                if (tile.isSwapping()) {
                    tile.setProgress(0);
                    tile.stopSwap();
                }
                tile.setSelected(false, false, false);

                pieceSelected = false;
                Hud.playerMoved = true;

                // With flag 2, the swapped tile must now have a same-colored orthogonal neighbor
                // at the cursor cell. For example, color 3 at (2,2) next to color 3 at (1,2)
                // passes. If the check fails, the tile reverts and the phase becomes SETTLE, which
                // waits for motion to end and then tries RESOLVE.
                if (tile.wasSwapped()) {
                    if (GameState.hasFlag(2)) {
                        int ax = nextX;
                        int ay = nextY;
                        int selectedType = cells[ax][ay].getColor();
                        boolean validSwap;
                        if ((ax > 0 && cells[ax - 1][ay].getColor() == selectedType)
                                || (ax < cols - 1 && cells[ax + 1][ay].getColor() == selectedType)
                                || (ay > 0 && cells[ax][ay - 1].getColor() == selectedType)
                                || (ay < rows - 1 && cells[ax][ay + 1].getColor() == selectedType)) {
                            validSwap = true;
                        } else {
                            validSwap = false;
                        }

                        if (!validSwap) {
                            tile.setRevert(true);
                            setPhase(PHASE_SETTLE);
                            hintTimer = 2000;
                            return;
                        }
                    }

                    // With flag 4, a swap that findMatches cannot match is also reverted.
                    // Otherwise the tile settles (unless flag 32 is set) and RESOLVE runs the real
                    // clear after its 200 ms wait.
                    if (GameState.hasFlag(4) && !findMatches(true, true, false)) {
                        tile.setRevert(true);
                        setPhase(PHASE_SETTLE);
                    } else {
                        if (!GameState.hasFlag(32)) {
                            tile.settle(false, false);
                        }
                        setPhase(PHASE_RESOLVE);

                        if (GameState.hasFlag(4194304)) {
                            Powerups.onSwap();
                        }
                    }
                }

                // A commit without a swap also lands here, simply dropping the piece and delaying
                // the next no-moves check by 2000 ms.
                hintTimer = 2000;
                return;
            }
        } else {
            // Tiles can be used or picked up only in READY, so presses during a cascade only move
            // the cursor.
            if ((actionMask & KEY_FIRE) != 0 && phase == PHASE_READY) {
                Tile tile = cells[nextX][nextY];

                if (tile.isBomb()) {
                    // Bomb: clear this cell and spread a blast outward.
                    int px = nextX;
                    int py = nextY;
                    cells[px][py].remove(false, 0);
                    Hud.addScore(250, false);
                    Hud.showMessage(
                            GameCanvas.formatText(GameCanvas.getText(79),
                                    new String[] { "" + 250 }),
                            2000, getCursorCenterX(), Hud.scoreY, 2);
                    if (GameState.hasFlag(4194304)) {
                        Powerups.record(2, 8, 1);
                    }
                    Stats.record(10, 1);

                    cells[px][py].setBlast(0);
                    if (py - 1 >= 0) {
                        spreadDistance(px, py - 1, 200);
                    }
                    if (px - 1 >= 0) {
                        spreadDistance(px - 1, py, 200);
                    }
                    if (py + 1 < rows) {
                        spreadDistance(px, py + 1, 200);
                    }
                    if (px + 1 < cols) {
                        spreadDistance(px + 1, py, 200);
                    }

                    setPhase(PHASE_REMOVE);
                    // Clearing the mask stops the same press from also moving the cursor below.
                    actionMask = 0;
                } else if (tile.isBonus()) {
                    // A bonus tile is only removed here, with no score. REMOVE then waits for it
                    // like any other removal.
                    cells[nextX][nextY].remove(false, 0);
                    setPhase(PHASE_REMOVE);
                    actionMask = 0;
                } else if (tile.isLock()) {
                    // Lock: clear one blocked cell.
                    int lx = nextX;
                    int ly = nextY;
                    removeRandomCell(true);
                    cells[lx][ly].remove(false, 0);
                    Hud.addScore(100, false);
                    Hud.showMessage(
                            GameCanvas.formatText(GameCanvas.getText(79),
                                    new String[] { "" + 100 }),
                            2000, getCursorCenterX(), Hud.scoreY, 2);
                    Stats.record(11, 1);
                    setPhase(PHASE_REMOVE);
                    actionMask = 0;
                } else if (tile.isSwappable()) {
                    // Picking up a normal tile. actionMask is cleared so that a direction held in
                    // the same tick does not move the cursor away from it.
                    pieceSelected = true;
                    actionMask = 0;
                    tile.setSelected(true, false, true);
                }
            }

            // The cursor wraps at the edges and skips cells that are removing. Unless
            // ignorePending or includeActive is set, it also skips cells that are swapping or
            // moving. It stops if it comes back to its start. For example, with cols = 5 and x =
            // 4, right gives 0, or 1 if column 0 is being removed.
            if ((actionMask & KEY_RIGHT) != 0) {
                nextX = (nextX + 1) % cols;
                while (nextX != cursorX && (
                        (!ignorePending && cells[nextX][nextY].isSwapping()) ||
                        (!includeActive && cells[nextX][nextY].isMoving()) ||
                        cells[nextX][nextY].isRemoving())) {
                    nextX = (nextX + 1) % cols;
                }
            }

            if ((actionMask & KEY_LEFT) != 0) {
                nextX = (nextX - 1 + cols) % cols;
                while (nextX != cursorX && (
                        (!ignorePending && cells[nextX][nextY].isSwapping()) ||
                        (!includeActive && cells[nextX][nextY].isMoving()) ||
                        cells[nextX][nextY].isRemoving())) {
                    nextX = (nextX - 1 + cols) % cols;
                }
            }

            // Vertical moves use the nextX already chosen above, so a diagonal press moves on both
            // axes within one call.
            if ((actionMask & KEY_DOWN) != 0) {
                nextY = (nextY + 1) % rows;
                while (nextY != cursorY && (
                        (!ignorePending && cells[nextX][nextY].isSwapping()) ||
                        (!includeActive && cells[nextX][nextY].isMoving()) ||
                        cells[nextX][nextY].isRemoving())) {
                    nextY = (nextY + 1) % rows;
                }
            }
            if ((actionMask & KEY_UP) != 0) {
                nextY = (nextY - 1 + rows) % rows;
                while (nextY != cursorY && (
                        (!ignorePending && cells[nextX][nextY].isSwapping()) ||
                        (!includeActive && cells[nextX][nextY].isMoving()) ||
                        cells[nextX][nextY].isRemoving())) {
                    nextY = (nextY - 1 + rows) % rows;
                }
            }

            // The cursor is committed only in the unselected branch; while a piece is selected it
            // stays on that piece.
            cursorX = nextX;
            cursorY = nextY;
        }
    }

    /**
     * Removes every tile in the 3 by 3 block around tx, ty, its center included, leaving out cells
     * off the board, already removing, blocked, locks and bombs. Each removal scores 100, and 8 or
     * 9 removals score a flat 1000. So 5 removals give 500, and 8 give 1000 rather than 800.
     */
    public static void popAdjacent(int tx, int ty) {
        int removed = 0;
        for (int dx = -1; dx < 2; dx++) {
            for (int dy = -1; dy < 2; dy++) {
                int i = tx + dx;
                int j = ty + dy;
                if (i < 0 || i >= cols || j < 0 || j >= rows) {
                    continue;
                }
                if (!cells[i][j].isRemoving()) {
                    if (cells[i][j].isBlocked()
                            || cells[i][j].isLock()
                            || cells[i][j].isBomb()) {
                        continue;
                    }
                    if (GameState.hasFlag(4194304)) {
                        Powerups.record(0, cells[i][j].getColor(), 1);
                    }
                    cells[i][j].remove(false, 0);
                    removed++;
                }
            }
        }
        int points = removed >= 8 ? 1000 : removed * 100;
        Hud.addScore(points, false);
        Hud.showMessage(
                GameCanvas.formatText(GameCanvas.getText(79),
                        new String[] { "" + points }),
                2000, getCursorCenterX(), Hud.scoreY, 2);
        if (GameState.hasFlag(4194304)) {
            Powerups.record(1, 7, 1);
        }

        Stats.record(9, 1);
        setPhase(PHASE_REMOVE);

        // In mode 5, using this sets powerup 3 again right away.
        if (GameState.mode == 5) {
            Hud.setPowerup(3, true);
        }
    }

    // Clear marked cells and start resolve sequence.
    private static boolean clearMatches() {
        // The scan uses false, false, so tiles still moving or swapping are left out, and
        // markDelays true, so matches score here. Removal then works outward in square rings
        // around the cursor: top row, left column, bottom row, right column. Groups nearest the
        // cursor therefore start at delay 0, and each removeGroup chain adds its own delays.
        boolean cleared = false;
        if (findMatches(false, false, true)) {
            int sx = cursorX;
            int sy = cursorY;
            int bound = Math.max(cols, rows);
            // Walk rings of growing distance around the cursor.
            for (int dist = 0; dist < bound; dist++) {
                int column;
                if (0 <= sy - dist) {
                    column = sy - dist;
                    for (int row = sx - dist; row <= sx + dist; row++) {
                        // The isRemoving check skips cells already started by an earlier group's
                        // chain and the ring corners visited twice. At dist 1 around (2,2), for
                        // example, (1,1) is reached by both the top row and the left column.
                        if (0 <= row && row < cols && (cellFlags[row][column] & 1) != 0) {
                            if (!cells[row][column].isRemoving()) {
                                removeGroup(row, column);
                            }
                        }
                    }
                }

                if (0 <= sx - dist) {
                    column = sx - dist;
                    for (int row = sy - dist; row <= sy + dist; row++) {
                        if (0 <= row && row < rows && (cellFlags[column][row] & 1) != 0) {
                            if (!cells[column][row].isRemoving()) {
                                removeGroup(column, row);
                            }
                        }
                    }
                }

                if (sy + dist < rows) {
                    column = sy + dist;
                    for (int row = sx - dist; row <= sx + dist; row++) {
                        if (0 <= row && row < cols && (cellFlags[row][column] & 1) != 0) {
                            if (!cells[row][column].isRemoving()) {
                                removeGroup(row, column);
                            }
                        }
                    }
                }

                if (sx + dist < cols) {
                    column = sx + dist;
                    for (int row = sy - dist; row <= sy + dist; row++) {
                        if (0 <= row && row < rows && (cellFlags[column][row] & 1) != 0) {
                            if (!cells[column][row].isRemoving()) {
                                removeGroup(column, row);
                            }
                        }
                    }
                }
            }

            cleared = true;
        }
        // A successful clear moves to REMOVE. A false return lets RESOLVE fall back to READY.
        if (cleared) {
            setPhase(PHASE_REMOVE);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts one matched group. The seed is removed at once, and only matched cells of the seed's
     * color are reached through markGroup.
     */
    private static void removeGroup(int startX, int startY) {
        // Flood-fill style delay marking for cascading clears.
        int seedType = cells[startX][startY].getColor();
        cells[startX][startY].remove(false, 0);
        if (startY - 1 >= 0) {
            markGroup(startX, startY - 1, seedType, 175);
        }
        if (startX - 1 >= 0) {
            markGroup(startX - 1, startY, seedType, 175);
        }
        if (startY + 1 < rows) {
            markGroup(startX, startY + 1, seedType, 175);
        }
        if (startX + 1 < cols) {
            markGroup(startX + 1, startY, seedType, 175);
        }
    }

    /**
     * A cell is marked again only when it is not yet removing, or when its current delay is at
     * least the new one. Each cell therefore keeps the delay of its shortest route from the seed,
     * 175 ms per step: three steps away gives 525 ms. Cells without bit 1 stop the walk even if
     * the color is right.
     */
    private static void markGroup(int cx, int cy, int seedType, int delay) {
        if (!cells[cx][cy].isRemoving() || cells[cx][cy].getRemoveDelay() >= delay) {
            if (cells[cx][cy].getColor() == seedType) {
                if ((cellFlags[cx][cy] & 1) == 0) {
                    return;
                }
                cells[cx][cy].remove(false, delay);
                if (cy - 1 >= 0) {
                    markGroup(cx, cy - 1, seedType, delay + 175);
                }
                if (cx - 1 >= 0) {
                    markGroup(cx - 1, cy, seedType, delay + 175);
                }
                if (cy + 1 < rows) {
                    markGroup(cx, cy + 1, seedType, delay + 175);
                }
                if (cx + 1 < cols) {
                    markGroup(cx + 1, cy, seedType, delay + 175);
                }
            }
        }
    }

    /**
     * Runs every REMOVE tick so tiles flagged dirty during removal apply their pending change.
     */
    private static void refreshDirty() {
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                if (cells[i][j].isDirty()) {
                    cells[i][j].applyPending();
                }
            }
        }
    }

    /**
     * Gives each tile the blast delay of its shortest orthogonal route from the bomb, at 200 ms
     * per step. A tile is revisited only when a strictly shorter route turns up, which keeps the
     * recursion finite. Tiles already removing are not marked and stop the spread at that cell.
     */
    private static void spreadDistance(int px, int py, int distance) {
        if (!cells[px][py].isRemoving()) {
            if (!cells[px][py].hasBlast() || cells[px][py].getBlastDelay() > distance) {
                cells[px][py].setBlast(distance);

                if (py - 1 >= 0) {
                    spreadDistance(px, py - 1, distance + 200);
                }
                if (px - 1 >= 0) {
                    spreadDistance(px - 1, py, distance + 200);
                }
                if (py + 1 < rows) {
                    spreadDistance(px, py + 1, distance + 200);
                }
                if (px + 1 < cols) {
                    spreadDistance(px + 1, py, distance + 200);
                }
            }
        }
    }

    public static boolean isStartupActive() {
        return startupActive;
    }

    /**
     * Drops any picked-up tile with its swap undone. It then removes one random non-blocked cell
     * and enters PENALTY. Once that removal finishes, dropCells(false, true) fills the hole with a
     * type 1 tile in place instead of letting tiles fall.
     */
    public static void cancelSelection() {
        if (pieceSelected) {
            Tile selected = cells[cursorX][cursorY];
            selected.setProgress(0);
            selected.stopSwap();
            selected.setRevert(true);
            selected.setSelected(false, true, true);
            pieceSelected = false;
        }
        removeRandomCell(false);
        setPhase(PHASE_PENALTY);
        hintTimer = 2000;

        // Dialog 256 is queued only in mode 1, and only the first time.
        if (!MenuDialogs.isShown(256) && GameState.mode == 1) {
            queueEvent(256);
            MenuDialogs.markShown(256);
        }
    }

    /**
     * Count of tiles where isBlocked is true; removeRandomCell and the mode 1 powerup rules use
     * it.
     */
    private static int countBlocked() {
        int count = 0;
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                if (cells[col][row].isBlocked()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Count of lock tiles. The mode 1 powerup rules compare it with countBlocked to set the charge
     * each lock award needs.
     */
    private static int countLocked() {
        int count = 0;
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                if (cells[col][row].isLock()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Picks a candidate by drawing an index below the candidate count, then walking the board
     * column by column until that many candidates have been passed. With 3 blocked cells and a
     * draw of 1, the second blocked cell met is removed. It returns col * cols + row, or -1 when
     * no blocked cell exists (for true) or every cell is blocked (for false).
     */
    private static int removeRandomCell(boolean blocked) {
        int count = countBlocked();
        if (blocked) {
            if (count > 0) {
                int target = SpriteLoader.random(count);
                int visited = 0;

                for (int col = 0; col < cols; col++) {
                    for (int row = 0; row < rows; row++) {
                        if (cells[col][row].isBlocked()) {
                            if (target == visited) {
                                cells[col][row].remove(false, 0);
                                return col * cols + row;
                            }
                            visited++;
                        }
                    }
                }
            }
        } else if (count < cols * rows) {
            int rand = SpriteLoader.random(cols * rows - count);
            int visited = 0;
            for (int col = 0; col < cols; col++) {
                for (int row = 0; row < rows; row++) {
                    if (!cells[col][row].isBlocked()) {
                        if (rand == visited) {
                            // Before a penalty removal, tiles of type 2, 3 or 4 are reset to type
                            // 1, so the special tile is lost rather than set off.
                            if (cells[col][row].getType() == 2
                                    || cells[col][row].getType() == 4
                                    || cells[col][row].getType() == 3) {
                                cells[col][row].init(1, false, 6, false, null);
                            }
                            cells[col][row].remove(false, 0);
                            return col * cols + row;
                        }
                        visited++;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * The refresh uses true, true, so tiles still moving or swapping count as possible hints. For
     * each swappable tile it tries the colors for directions 1 to 4 (1 to 5 with flag 1) as if the
     * tile showed them, and returns at the first one markRun would match. The bit 1 marks this
     * leaves behind stay until the next refreshCellFlags.
     */
    private static boolean hasHint(boolean includeLines, boolean includeGroups) {
        hintScans++;

        refreshCellFlags(true, true);
        for (int j = 0; j < rows; j++) {
            for (int i = 0; i < cols; i++) {
                if (cells[i][j].isSwappable()) {
                    // Check each swap direction for a possible hint.
                    int limit = GameState.hasFlag(1) ? 6 : 5;
                    for (int dir = 1; dir < limit; dir++) {
                        if (markRun(i, j, cells[i][j].getSwapColor(dir)) != 0) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Scans the board column by column. markRun skips cells that an earlier run in this scan
     * already marked, so each run is counted once, at its first cell in scan order. With
     * markDelays false it only marks. With true it also records stats, scores, combos, powerups
     * and dialogs for each run.
     */
    private static boolean findMatches(boolean includeLines, boolean includeGroups, boolean markDelays) {
        matchScans++;

        refreshCellFlags(includeLines, includeGroups);
        boolean captured = false;
        for (int x = 0; x < cols; x++) {
            for (int y = 0; y < rows; y++) {
                int matchCount = markRun(x, y, -1);
                if (matchCount != 0) {
                    captured = true;
                    if (markDelays) {
                        // Powerup goals are tracked by tile type: normal tiles feed goals 0, 7 and
                        // 6 by color, while types 2 and 3 feed goals 1 and 2 under fixed ids 7 and
                        // 8.
                        if (GameState.hasFlag(4194304)) {
                            if (cells[x][y].getType() == 0) {
                                Powerups.record(0, cells[x][y].getColor(), matchCount);
                                Powerups.record(7, cells[x][y].getColor(), matchCount);
                                Powerups.record(6, cells[x][y].getColor(), matchCount);
                            } else if (cells[x][y].getType() == 2) {
                                Powerups.record(1, 7, matchCount);
                            } else if (cells[x][y].getType() == 3) {
                                Powerups.record(2, 8, matchCount);
                            }
                        }

                        Stats.record(cells[x][y].getColor(), matchCount);
                        Stats.record(19, Stats.stats[19][1] + 1);
                        if (GameState.mode == 0) {
                            Stats.record(24, Hud.getTimeLeft(false));
                        }

                        if (GameState.hasFlag(2097152)) {
                            int awardedColor = cells[x][y].getColor();
                            // The award is 5 up to baseMatchSize, plus 5 for each extra tile. With
                            // baseMatchSize 3, a 5-tile run gives 5 + 5 * 2 = 15 and 150 points.
                            int baseAward = matchCount <= GameState.baseMatchSize ? 5
                                    : 5 + 5 * (matchCount - GameState.baseMatchSize);
                            int bonusScore = 0;
                            int scoreAward = baseAward * 10;
                            String msg = GameCanvas.formatText(GameCanvas.getText(79),
                                    new String[] { "" + scoreAward });
                            if (GameState.hasFlag(524288)) {
                                int left = Hud.playTime;
                                int timeBonus;
                                // The time bonus falls from maxTimeBonus to 50 across the first
                                // bonusTimeWindow ms of play, then stays at 50. In mode 0 (400
                                // over 180000), a playTime of 45000 gives 400 * 135000 / 180000 =
                                // 300, so a 15 award adds min(10000, 4500) = 4500 time.
                                if (left > GameState.bonusTimeWindow) {
                                    timeBonus = 50;
                                } else {
                                    timeBonus = Math.max(
                                            GameState.maxTimeBonus
                                                    * (GameState.bonusTimeWindow - left)
                                                    / GameState.bonusTimeWindow,
                                            50);
                                }
                                bonusScore = 0 + Math.min(10000, baseAward * timeBonus);
                            }

                            if (GameState.hasFlag(65536)) {
                                int mult;
                                // A combo continues when one is active and, with flag 262144, only
                                // when this run has the combo's color. The count is capped at 9
                                // and the timer refilled. If no combo is active, one starts at 1,
                                // but only after a player move, so refills never start a combo.
                                // Otherwise the multiplier stays 1.
                                if (Hud.comboActive
                                        && (!GameState.hasFlag(262144) || Hud.comboColor == awardedColor)) {
                                    Hud.comboCount++;
                                    Hud.comboCount = Math.min(9, Hud.comboCount);

                                    Hud.comboTimer = GameState.comboTime;
                                    Hud.refreshCombo();

                                    if (Hud.comboCount > 1 && GameState.hasFlag(4194304)) {
                                        Powerups.record(3, Hud.comboColor, Hud.comboCount);
                                    }
                                    mult = Hud.comboCount;
                                } else if (Hud.playerMoved) {
                                    Hud.comboActive = true;
                                    Hud.comboColor = awardedColor;
                                    Hud.comboTimer = GameState.comboTime;
                                    Hud.comboCount = 1;
                                    Hud.refreshCombo();
                                    mult = Hud.comboCount;
                                } else {
                                    mult = 1;
                                }

                                // The multiplier scales both the score and the time bonus. A 3x
                                // combo turns 150 points into 450 and adds " X 3" to the popup.
                                if (mult > 1) {
                                    msg = msg + "  X " + mult;
                                    scoreAward *= mult;
                                    bonusScore *= mult;
                                    Stats.record(21, mult);
                                }
                                if (mult == 1
                                        && GameState.mode == 3
                                        && Hud.comboY > 2 * fontSmall.getHeight()) {
                                    Hud.showMessage(GameCanvas.getText(102), 500000, 0, 0, 0);
                                }
                            }
                            // Time is added before score. The popup is placed at the cursor's x
                            // and the score row's y.
                            Hud.addTime(bonusScore, false);
                            Hud.addScore(scoreAward, true);
                            Hud.showMessage(msg, 2000, getCursorCenterX(), Hud.scoreY, 2);
                        }

                        if (GameState.hasFlag(8388608)) {
                            // Award power-ups for large matches.
                            if (GameState.mode == 0) {
                                if (!GameState.hasFlag(4194304) || matchCount < 6) {
                                    if (matchCount >= 5 && cells[x][y].getColor() < 3) {
                                        Hud.setPowerup(2, true);
                                    } else if (matchCount >= 5) {
                                        Hud.setPowerup(3, true);
                                    }
                                } else {
                                    Hud.setPowerup(4, true);
                                }
                            } else if (GameState.mode == 1) {
                                if (matchCount >= 8) {
                                    Hud.setPowerup(4, true);
                                    Hud.setPowerup(2, true);
                                    Hud.setPowerup(3, true);
                                } else if (matchCount >= 7) {
                                    if (Powerups.getWantedPowerup() == 2) {
                                        Hud.setPowerup(2, true);
                                    } else {
                                        Hud.setPowerup(3, true);
                                    }

                                    if (countLocked() < countBlocked() && Hud.getPowerupCharge(4) >= 0
                                            || countLocked() == countBlocked() && Hud.getPowerupCharge(4) >= 2500
                                            || countLocked() > countBlocked() && Hud.getPowerupCharge(4) >= 2500
                                                    + 2500 * (countLocked() - countBlocked())) {
                                        Hud.setPowerup(4, true);
                                    }
                                } else if (matchCount >= 6) {
                                    if (Powerups.getWantedPowerup() == 2) {
                                        Hud.setPowerup(2, true);
                                    } else {
                                        Hud.setPowerup(3, true);
                                    }

                                    if (countLocked() < countBlocked() && Hud.getPowerupCharge(4) >= 1500
                                            || countLocked() == countBlocked() && Hud.getPowerupCharge(4) >= 5500
                                            || countLocked() > countBlocked() && Hud.getPowerupCharge(4) >= 5500
                                                    + 5500 * (countLocked() - countBlocked())) {
                                        Hud.setPowerup(4, true);
                                    }
                                } else if (matchCount >= 5) {
                                    // For 5-tile runs the wanted powerup wins outright. Otherwise
                                    // powerup 4 is checked, then 2 and 3 by their own charges. At
                                    // most one powerup is granted.
                                    int awardedPowerup = Powerups.getWantedPowerup();
                                    if (awardedPowerup == 2) {
                                        Hud.setPowerup(2, true);
                                    } else if (awardedPowerup == 3) {
                                        Hud.setPowerup(3, true);
                                    } else if (countLocked() < countBlocked() && Hud.getPowerupCharge(4) >= 3000
                                            || countLocked() == countBlocked() && Hud.getPowerupCharge(4) >= 8000
                                            || countLocked() > countBlocked() && Hud.getPowerupCharge(4) >= 10500
                                                    + 10500 * (countLocked() - countBlocked())) {
                                        Hud.setPowerup(4, true);
                                    } else if (Hud.getPowerupCharge(2) >= 4000) {
                                        Hud.setPowerup(2, true);
                                    } else if (Hud.getPowerupCharge(3) >= 3000) {
                                        Hud.setPowerup(3, true);
                                    }
                                } else if (matchCount >= 4) {
                                    int powerup = Powerups.getWantedPowerup();
                                    if (powerup == 2 && Hud.getPowerupCharge(2) >= 4000) {
                                        Hud.setPowerup(2, true);
                                    } else if (powerup == 3 && Hud.getPowerupCharge(3) >= 3000) {
                                        Hud.setPowerup(3, true);
                                    } else if (countLocked() < countBlocked() && Hud.getPowerupCharge(4) >= 5500
                                            || countLocked() == countBlocked() && Hud.getPowerupCharge(4) >= 15500
                                            || countLocked() > countBlocked() && Hud.getPowerupCharge(4) >= 20500
                                                    + 20500 * (countLocked() - countBlocked())) {
                                        Hud.setPowerup(4, true);
                                    }
                                }
                            }
                        }

                        // Dialog 8 is queued on the first scored match, except in modes with flag
                        // 16777216.
                        if (!MenuDialogs.isShown(8) && !GameState.hasFlag(16777216)) {
                            queueEvent(8);
                            MenuDialogs.markShown(8);
                        }
                    }
                }
            }
        }
        return captured;
    }

    /**
     * Clears only the matched and excluded bits; markRun clears the scratch bits 2, 4 and 8
     * itself. A cell is excluded when blocked or removing, when moving unless allowLines is set,
     * or when swapping unless allowGroups is set.
     */
    private static void refreshCellFlags(boolean allowLines, boolean allowGroups) {
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                cellFlags[col][row] &= ~1;
                cellFlags[col][row] &= ~0x20;
                if ((cells[col][row].isMoving() && !allowLines) || (cells[col][row].isSwapping() && !allowGroups)
                        || cells[col][row].isBlocked() || cells[col][row].isRemoving()) {
                    cellFlags[col][row] |= 0x20;
                }
            }
        }
    }

    // Marks the lines and group through a cell and returns how many cells were matched.
    private static int markRun(int startX, int startY, int color) {
        // Rule setup: with any of flags 128, 256 or 512, runs need 3, 4 or 5 tiles and groups
        // count only if they touch such a run. Otherwise a straight run must reach the group size,
        // which is 3 to 6 by flags 1024, 2048 and 4096. Flag 64 turns group counting on.
        boolean pendingGroups = GameState.hasFlag(64);
        boolean afterLines = GameState.hasFlag(128) || GameState.hasFlag(256) || GameState.hasFlag(512);
        int countLinearMatchWidth = 3;
        if (afterLines) {
            if (GameState.hasFlag(256)) {
                countLinearMatchWidth = 4;
            } else if (GameState.hasFlag(512)) {
                countLinearMatchWidth = 5;
            }
        }

        int countClusterMatchSize = 3;
        if (GameState.hasFlag(1024)) {
            countClusterMatchSize = 4;
        } else if (GameState.hasFlag(2048)) {
            countClusterMatchSize = 5;
        } else if (GameState.hasFlag(4096)) {
            countClusterMatchSize = 6;
        }
        // Scratch bits are wiped across the whole board on every call, so one findMatches scan
        // costs about cells squared steps, 625 on a 5 by 5 board.
        for (int j = 0; j < cols; j++) {
            for (int i = 0; i < rows; i++) {
                cellFlags[j][i] &= ~8;
                cellFlags[j][i] &= ~4;
                cellFlags[j][i] &= ~2;
            }
        }

        boolean matchPossible = false;
        Tile tile = cells[startX][startY];
        // An excluded or already matched start cell returns 0 without marking anything.
        if ((cellFlags[startX][startY] & 0x20) == 0 &&
                (cellFlags[startX][startY] & 1) == 0) {
            int searchColor = tile.getColor();
            if (color != -1) {
                searchColor = color;
            }

            int x = startX;
            int y = startY;
            // Walks left to the start of the run, then counts rightward. The x + 1 == startX
            // clause steps over the start cell even when color overrides its real color during a
            // hint search. For row colors 3, 3, 5, 3 with override 3 at x = 2, the count reaches
            // 4.
            while (x - 1 >= 0 && cells[x - 1][y].getColor() == searchColor
                    && (cellFlags[x - 1][y] & 1) == 0
                    && (cellFlags[x - 1][y] & 0x20) == 0) {
                x--;
            }

            int leftCount = 1;
            while (x + 1 == startX
                    || x + 1 < cols
                            && cells[x + 1][y].getColor() == searchColor
                            && (cellFlags[x + 1][y] & 1) == 0
                            && (cellFlags[x + 1][y] & 0x20) == 0) {
                x++;
                leftCount++;
            }

            // Sets bit 4 on the run's cells, counting back from its right end. A run ending at x =
            // 3 with count 4 marks columns 3, 2, 1 and 0.
            if (afterLines && leftCount >= countLinearMatchWidth
                    || !afterLines && leftCount >= countClusterMatchSize) {
                int start = x;
                int end = x - leftCount;
                for (int j = start; j > end; j--) {
                    cellFlags[j][y] |= 4;
                }
            }

            x = startX;
            y = startY;

            // The same walk runs vertically. rightCount holds the column count, and the marked
            // cells get bit 4 too.
            while (y - 1 >= 0 && cells[x][y - 1].getColor() == searchColor
                    && (cellFlags[x][y - 1] & 1) == 0
                    && (cellFlags[x][y - 1] & 0x20) == 0) {
                y--;
            }

            int rightCount = 1;
            while (y + 1 == startY
                    || y + 1 < rows
                            && cells[x][y + 1].getColor() == searchColor
                            && (cellFlags[x][y + 1] & 1) == 0
                            && (cellFlags[x][y + 1] & 0x20) == 0) {
                y++;
                rightCount++;
            }

            if (afterLines && rightCount >= countLinearMatchWidth
                    || !afterLines && rightCount >= countClusterMatchSize) {
                int start = y;
                int end = y - rightCount;
                for (int j = start; j > end; j--) {
                    cellFlags[x][j] |= 4;
                }
            }

            if (pendingGroups) {
                // The start cell is marked visited first so that no neighbor's recursion counts it
                // twice. blobCount begins at 1 for it.
                inLine = (cellFlags[startX][startY] & 4) != 0;
                cellFlags[startX][startY] |= 8;

                int blobCount = 1;

                if (startY - 1 >= 0) {
                    blobCount += countConnected(startX, startY - 1, searchColor);
                }
                if (startX - 1 >= 0) {
                    blobCount += countConnected(startX - 1, startY, searchColor);
                }
                if (startY + 1 < rows) {
                    blobCount += countConnected(startX, startY + 1, searchColor);
                }
                if (startX + 1 < cols) {
                    blobCount += countConnected(startX + 1, startY, searchColor);
                }

                // After a flood fill, bit 2 sits on every same-colored connected cell, but the
                // start cell gets bit 2 only when the group is big enough. Under the line rules,
                // the group must also touch a bit 4 cell.
                if (afterLines && blobCount >= countClusterMatchSize && inLine) {
                    cellFlags[startX][startY] |= 2;
                } else if (!afterLines && blobCount >= countClusterMatchSize) {
                    cellFlags[startX][startY] |= 2;
                }
            }

            if ((cellFlags[startX][startY] & 4) != 0
                    || (cellFlags[startX][startY] & 2) != 0) {
                matchPossible = true;
            }

            int removeCount = 0;

            // Marks as matched every cell that shares the start cell's line bit, or else its group
            // bit, and returns how many. The return value is the run size that findMatches scores.
            if (matchPossible) {
                for (int j = 0; j < cols; j++) {
                    for (int i = 0; i < rows; i++) {
                        if ((cellFlags[startX][startY] & 4) != 0
                                && (cellFlags[j][i] & 4) != 0) {
                            cellFlags[j][i] |= 1;
                            removeCount++;
                        } else if ((cellFlags[startX][startY] & 2) != 0
                                && (cellFlags[j][i] & 2) != 0) {
                            cellFlags[j][i] |= 1;
                            removeCount++;
                        }
                    }
                }
            }
            return removeCount;
        } else {
            return 0;
        }
    }

    /**
     * Depth-first count of unmatched, unvisited, non-excluded cells of the color. Every cell
     * reached gets bit 8, even one of another color, so each cell is checked at most once per
     * markRun. Counted cells get bit 2 and update inLine.
     */
    private static int countConnected(int cx, int cy, int color) {
        if (cells[cx][cy].getColor() == color) {
            if ((cellFlags[cx][cy] & 1) == 0) {
                if ((cellFlags[cx][cy] & 8) == 0) {
                    if ((cellFlags[cx][cy] & 0x20) == 0) {
                        if (!inLine) {
                            inLine = (cellFlags[cx][cy] & 4) != 0;
                        }
                        int countConnectedMatch = 1;
                        cellFlags[cx][cy] |= 8;
                        cellFlags[cx][cy] |= 2;
                        if (cy - 1 >= 0) {
                            countConnectedMatch += countConnected(cx, cy - 1, color);
                        }
                        if (cx - 1 >= 0) {
                            countConnectedMatch += countConnected(cx - 1, cy, color);
                        }
                        if (cy + 1 < rows) {
                            countConnectedMatch += countConnected(cx, cy + 1, color);
                        }
                        if (cx + 1 < cols) {
                            countConnectedMatch += countConnected(cx + 1, cy, color);
                        }
                        return countConnectedMatch;
                    }
                }
            }
        }
        cellFlags[cx][cy] |= 8;
        return 0;
    }

    /**
     * Clears input so keys held in one phase do not act in the next. Audio restarts on every
     * change after startup, and stateTicks restarts at 0. Entering READY records the finished
     * turn's time as stat 20 and zeroes it.
     */
    private static void setPhase(int newState) {
        phase = newState;
        clearKeys();

        if (!startupActive) {
            resetAudio();
        }
        stateTicks = 0;
        if (newState == PHASE_READY) {
            Stats.record(20, Hud.turnTime);
            Hud.turnTime = 0;
        }
    }

    /**
     * Advances the game by one frame and returns -1 to keep going, or a code: 11 or 16 for queued
     * actions 9 and 14, 13 after showing a queued dialog, 15 to start another mode, 16 from the
     * exit prompt, or 14 when a game ends outside flag 16777216.
     */
    public static int tick(int frameTime) {
        if (needsReset) {
            resetAudio();
            needsReset = false;
        }

        // Only actions 9 and 14 are acted on. Action 14 also records dialog 1 as shown and saves
        // stats before returning.
        if (queuedAction != -1) {
            int action = queuedAction;
            clearKeys();
            if (action == 9) {
                return 11;
            }

            if (action == 14) {
                setPhase(PHASE_BOOT);
                MenuDialogs.markShown(1);
                Stats.save();
                return 16;
            }
        }

        // Frames shorter than 10 ms only add to the time. stateTicks grows by the raw frame time,
        // but the game step is capped at 250, so a 1000 ms stall advances timers and animations by
        // 250 only.
        elapsedTime += frameTime;
        stateTicks += frameTime;
        int step;
        if (elapsedTime < 10) {
            return -1;
        }
        step = elapsedTime;
        if (step > 250) {
            step = 250;
        }
        elapsedTime = 0;

        timeCounter = (timeCounter + step) % 100000;

        // In READY, queued dialogs come first, one per tick. Returning 13 skips the rest of the
        // tick, including timers and animations.
        if (phase == PHASE_READY) {
            if (eventQueue[0] != -1) {
                MenuDialogs.show(eventQueue[0]);
                popEvent(0);
                return 13;
            }

            if (achievementsPending) {
                // Update achievement progress and stop at the first newly completed one.
                int found = -1;
                // Progress is recomputed only for achievements still below 100, and the scan stops
                // at the first that reaches 100, so one tick unlocks at most one achievement.
                for (int j = 0; j < 56; j++) {
                    if (Stats.progress[j] < 100) {
                        if (j == 0) {
                            // Count-based achievements divide a stat by a step so that 100 means
                            // done. Stat 17 reaches 100 at 5000 for entry 0 and at 50000 for entry
                            // 3.
                            Stats.progress[j] = Stats.get(17) / 50;
                        }
                        if (j == 1) {
                            Stats.progress[j] = Stats.get(17) / 100;
                        }
                        if (j == 2) {
                            Stats.progress[j] = Stats.get(17) / 250;
                        }
                        if (j == 3) {
                            Stats.progress[j] = Stats.get(17) / 500;
                        }
                        if (j == 4) {
                            Stats.progress[j] = Stats.get(18) / 100;
                        }
                        if (j == 5) {
                            Stats.progress[j] = Stats.get(18) / 250;
                        }
                        if (j == 6) {
                            Stats.progress[j] = Stats.get(18) / 400;
                        }
                        if (j == 7) {
                            Stats.progress[j] = Stats.get(18) / 800;
                        }
                        if (j == 8) {
                            Stats.progress[j] = Stats.get(14) / 18;
                        }
                        if (j == 9) {
                            Stats.progress[j] = Stats.get(14) / 72;
                        }
                        if (j == 10) {
                            Stats.progress[j] = Stats.get(14) / 300;
                        }
                        if (j == 11) {
                            // Percent form: stat * 100 / target. Five uses of stat 9 give 5 * 100
                            // / 5 = 100, which completes entry 11.
                            Stats.progress[j] = Stats.get(9) * 100 / 5;
                        }
                        if (j == 12) {
                            Stats.progress[j] = Stats.get(9) * 100 / 25;
                        }
                        if (j == 13) {
                            Stats.progress[j] = Stats.get(9) * 100 / 100;
                        }
                        if (j == 14) {
                            Stats.progress[j] = Stats.get(10) * 100 / 5;
                        }
                        if (j == 15) {
                            Stats.progress[j] = Stats.get(10) * 100 / 25;
                        }
                        if (j == 16) {
                            Stats.progress[j] = Stats.get(10) * 100 / 100;
                        }
                        if (j == 17) {
                            Stats.progress[j] = Stats.get(11) * 100 / 5;
                        }
                        if (j == 18) {
                            Stats.progress[j] = Stats.get(11) * 100 / 25;
                        }
                        if (j == 19) {
                            Stats.progress[j] = Stats.get(11) * 100 / 100;
                        }
                        if (j == 20) {
                            // Threshold achievements jump straight from 0 to 100 once the stat is
                            // at or below the limit, for example stat 22 at 3000 or less for entry
                            // 20.
                            Stats.progress[j] = Stats.get(22) <= 3000 ? 100 : 0;
                        }
                        if (j == 21) {
                            Stats.progress[j] = Stats.get(22) <= 1250 ? 100 : 0;
                        }
                        if (j == 22) {
                            Stats.progress[j] = Stats.get(23) <= 1000 ? 100 : 0;
                        }
                        if (j == 23) {
                            Stats.progress[j] = Stats.get(24) <= 1000 ? 100 : 0;
                        }
                        if (j == 24) {
                            Stats.progress[j] = Stats.get(19) * 100 / 50;
                        }
                        if (j == 25) {
                            Stats.progress[j] = Stats.get(19) * 100 / 100;
                        }
                        if (j == 26) {
                            Stats.progress[j] = Stats.get(19) * 100 / 200;
                        }
                        if (j == 27) {
                            Stats.progress[j] = Stats.get(19) * 100 / 400;
                        }
                        if (j == 28) {
                            Stats.progress[j] = Stats.get(0) * 100 / 100;
                        }
                        if (j == 29) {
                            Stats.progress[j] = Stats.get(0) * 100 / 1000;
                        }
                        if (j == 30) {
                            Stats.progress[j] = Stats.get(0) * 100 / 10000;
                        }
                        if (j == 31) {
                            Stats.progress[j] = Stats.get(1) * 100 / 100;
                        }
                        if (j == 32) {
                            Stats.progress[j] = Stats.get(1) * 100 / 1000;
                        }
                        if (j == 33) {
                            Stats.progress[j] = Stats.get(1) * 100 / 10000;
                        }
                        if (j == 34) {
                            Stats.progress[j] = Stats.get(2) * 100 / 100;
                        }
                        if (j == 35) {
                            Stats.progress[j] = Stats.get(2) * 100 / 1000;
                        }
                        if (j == 36) {
                            Stats.progress[j] = Stats.get(2) * 100 / 10000;
                        }
                        if (j == 37) {
                            Stats.progress[j] = Stats.get(3) * 100 / 100;
                        }
                        if (j == 38) {
                            Stats.progress[j] = Stats.get(3) * 100 / 1000;
                        }
                        if (j == 39) {
                            Stats.progress[j] = Stats.get(3) * 100 / 10000;
                        }
                        if (j == 40) {
                            Stats.progress[j] = Stats.get(4) * 100 / 100;
                        }
                        if (j == 41) {
                            Stats.progress[j] = Stats.get(4) * 100 / 1000;
                        }
                        if (j == 42) {
                            Stats.progress[j] = Stats.get(4) * 100 / 10000;
                        }
                        if (j == 43) {
                            Stats.progress[j] = Stats.get(5) * 100 / 100;
                        }
                        if (j == 44) {
                            Stats.progress[j] = Stats.get(5) * 100 / 1000;
                        }
                        if (j == 45) {
                            Stats.progress[j] = Stats.get(5) * 100 / 10000;
                        }
                        if (j == 46) {
                            Stats.progress[j] = Stats.get(12) / 5000;
                        }
                        if (j == 47) {
                            Stats.progress[j] = Stats.get(12) / 20000;
                        }
                        if (j == 48) {
                            Stats.progress[j] = Stats.get(13) / 5000;
                        }
                        if (j == 49) {
                            Stats.progress[j] = Stats.get(13) / 20000;
                        }
                        if (j == 50) {
                            Stats.progress[j] = Stats.get(20) / 5;
                        }
                        if (j == 51) {
                            Stats.progress[j] = Stats.get(20) / 20;
                        }
                        if (j == 52) {
                            Stats.progress[j] = Stats.get(20) / 50;
                        }
                        if (j == 53) {
                            Stats.progress[j] = Stats.get(21) * 100 / 3;
                        }
                        if (j == 54) {
                            Stats.progress[j] = Stats.get(21) * 100 / 5;
                        }
                        if (j == 55) {
                            Stats.progress[j] = Stats.get(21) * 100 / 9;
                        }
                        if (Stats.progress[j] >= 100) {
                            found = j;
                            break;
                        }
                    }
                }

                // An unlock shows its name for 1500 ms through the ACHIEVEMENT phase. It joins
                // unlockedText after a backslash followed by n (the Java literal "\\n") once the
                // text is longer than one character, and bumps the unlock count.
                if (found >= 0) {
                    setPhase(PHASE_ACHIEVEMENT);
                    String messages = Stats.getAchievementName(found);
                    Hud.showMessage(messages, 1500, -1, -1, 0);
                    if (Stats.unlockedText.length() > 1) {
                        Stats.unlockedText = Stats.unlockedText + "\\n";
                    }
                    Stats.unlockedText = Stats.unlockedText + messages;
                    Stats.unlockedCount++;

                    // achievementsPending stays set so the next ready tick continues the scan after
                    // this unlock.
                    return -1;
                }
                // Cleared only after a pass in which no achievement reached 100.
                achievementsPending = false;
            }
            // A Powerups level-up awards 100 points per level above 1 (level 4 gives 300) and
            // holds LEVEL_UP for 1000 ms. Modes with flag 16777216 skip it.
            if (GameState.hasFlag(4194304) && Powerups.checkLevelUp() && !GameState.hasFlag(16777216)) {
                int points = 100 * (Powerups.getLevel() - 1);

                String action = GameCanvas.formatText(GameCanvas.getText(79),
                        new String[] { "" + points });
                Hud.showMessage(action, 2000, getCursorCenterX(), Hud.scoreY, 2);
                Hud.addScore(points, false);
                setPhase(PHASE_LEVEL_UP);

                String msg = GameCanvas.formatText(GameCanvas.getText(80),
                        new String[] { "" + Powerups.getLevel() });
                Hud.showMessage(msg, 1000, -1, -1, 3);
            }
            // includeActive and ignorePending are both true here, so the cursor does not skip
            // cells that are moving or swapping.
            handleInput(keyHeld, true, true);
            // With flag 4 set and flag 1 clear, a swapped tile that has finished moving is
            // committed as soon as findMatches finds a match. Otherwise it is reverted without
            // waiting for a fire press.
            if (!GameState.hasFlag(1) && GameState.hasFlag(4)) {
                int x, y;
                x = cursorX;
                y = cursorY;
                Tile tile = cells[x][y];
                if (pieceSelected && tile.wasSwapped() && !tile.isSwapping()) {
                    if (findMatches(true, true, false)) {
                        handleInput(KEY_FIRE, false, false);
                    } else {
                        tile.setRevert(true);
                    }
                }
            }
        } else {
            // RACE_DONE shows any queued dialogs and then switches to mode 4. EXIT_PROMPT does the
            // same and returns 16.
            if (phase == PHASE_RACE_DONE) {
                if (eventQueue[0] != -1) {
                    MenuDialogs.show(eventQueue[0]);
                    popEvent(0);
                    return 13;
                }

                GameState.mode = 4;
                return 15;
            } else if (phase == PHASE_EXIT_PROMPT) {
                if (eventQueue[0] != -1) {
                    MenuDialogs.show(eventQueue[0]);
                    popEvent(0);
                    return 13;
                }
                return 16;
            }
            // Timed banners go back to READY after their display time; input still moves the
            // cursor meanwhile.
            if (phase == PHASE_LEVEL_UP) {
                if (stateTicks >= 1000) {
                    setPhase(PHASE_READY);
                }
                handleInput(keyHeld, true, true);
            } else if (phase == PHASE_ACHIEVEMENT) {
                if (stateTicks >= 1500) {
                    setPhase(PHASE_READY);
                }
                handleInput(keyHeld, true, true);
            } else if (phase == PHASE_ACTIVATE) {
                if (!hasMovingCells()) {
                    setPhase(PHASE_READY);
                    activateCells();
                }

                if (!GameState.hasFlag(16777216)) {
                    handleInput(keyHeld, true, true);
                }
            } else if (phase == PHASE_PENALTY) {
                if (!hasPendingCells(false)) {
                    dropCells(false, true);
                    setPhase(PHASE_SETTLE);
                }
                handleInput(keyHeld, true, true);
            } else if (phase == PHASE_REMOVE) {
                refreshDirty();

                if (!hasPendingCells(false)) {
                    if (GameState.mode != 2 && GameState.mode != 3) {
                        setPhase(PHASE_DROP);
                    } else {
                        setPhase(PHASE_READY);
                        if (GameState.mode == 3) {
                            cursorX = 1;
                            cursorY = 1;
                        }
                    }
                }
                // With flag 16777216, input is ignored for the whole cascade, so the cursor cannot
                // move until READY.
                if (!GameState.hasFlag(16777216)) {
                    handleInput(keyHeld, true, true);
                }
            } else if (phase == PHASE_DROP) {
                // DROP lasts a single tick. Clearing playerMoved means runs formed by falling
                // tiles extend a combo but never start one.
                dropCells(true, false);
                setPhase(PHASE_SETTLE);

                Hud.playerMoved = false;
                if (!GameState.hasFlag(16777216)) {
                    handleInput(keyHeld, true, true);
                }
            } else if (phase == PHASE_SETTLE) {
                // SETTLE waits for all motion to end before checking for matches again, which
                // makes REMOVE, DROP, SETTLE and RESOLVE repeat until nothing matches.
                if (!hasMovingCells()) {
                    activateCells();
                    setPhase(PHASE_RESOLVE);
                }

                if (!GameState.hasFlag(16777216)) {
                    handleInput(keyHeld, true, true);
                }
            } else if (phase == PHASE_RESOLVE) {
                // RESOLVE waits more than 200 ms after entering, then clears matches, or returns
                // to READY when none are found.
                if (stateTicks > 200) {
                    if (!clearMatches()) {
                        setPhase(PHASE_READY);
                    }
                }
                if (!GameState.hasFlag(16777216)) {
                    handleInput(keyHeld, true, true);
                }
            } else if (phase == PHASE_GAME_OVER) {
                // After 3000 ms of GAME_OVER, normal modes return 14. Flag 16777216 modes chain 2,
                // 3, 4, 5, 6 by returning 15, and mode 6 ends with the exit prompt and dialog
                // 16384.
                if (stateTicks > 3000) {
                    setPhase(PHASE_BOOT);
                    if (!GameState.hasFlag(16777216)) {
                        return 14;
                    }

                    if (GameState.mode == 2) {
                        GameState.mode = 3;
                        return 15;
                    } else if (GameState.mode == 3) {
                        GameState.mode = 4;
                        return 15;
                    } else if (GameState.mode == 4) {
                        GameState.mode = 5;
                        return 15;
                    } else if (GameState.mode == 5) {
                        GameState.mode = 6;
                        return 15;
                    } else if (GameState.mode == 6) {
                        MenuDialogs.markShown(1);
                        Stats.save();
                        setPhase(PHASE_EXIT_PROMPT);
                        queueEvent(16384);
                    }
                }
            }
        }

        // The one-shot timer advances by the capped step, not the raw frame time.
        if (timerRunning) {
            timerElapsed += step;
            if (timerElapsed >= timerDuration) {
                timerRunning = false;
            }
        }

        // Animations run before sorting, so the draw order matches this tick's tile positions.
        advanceAnimations(step);
        sortCells();

        int delta;
        delta = step;
        // With flag 32768 the clock drains by each step while the HUD is active, but holds while a
        // dialog is queued. Dialog 128 is queued once when getTimeLeft(true) drops below 5.
        if (GameState.hasFlag(32768) && Hud.isActive()) {
            if (eventQueue[0] == -1) {
                Hud.addTime(-delta, false);
            }

            if (Hud.getTimeLeft(true) < 5
                    && !MenuDialogs.isShown(128) && !GameState.hasFlag(16777216)) {
                queueEvent(128);
                MenuDialogs.markShown(128);
            }
        }

        if (GameState.hasFlag(4194304)) {
            Powerups.update(delta);
        }

        // The notice, combo-ending and effect timers each count up by the step and switch off once
        // past their duration.
        if (Hud.noticeId != 0) {
            Hud.noticeTime += delta;

            if (Hud.noticeTime > Hud.noticeDuration) {
                Hud.noticeId = 0;
            }
        }

        if (Hud.comboEnding) {
            Hud.comboEndTime += delta;

            if (Hud.comboEndTime > Hud.comboEndDuration) {
                Hud.comboEnding = false;
            }
        }
        if (Hud.effectActive) {
            Hud.effectTime += delta;

            if (Hud.effectTime > Hud.effectDuration) {
                Hud.effectActive = false;
            }
        }
        // With flag 131072 the combo timer drains while the HUD is active. In mode 3 it is clamped
        // at 2000, so it never hits zero there and the combo survives. Reaching zero elsewhere
        // starts an 800 ms ending fade and resets the combo.
        if (Hud.comboTimer > 0) {
            if (GameState.hasFlag(131072) && Hud.isActive()) {
                Hud.comboTimer -= delta;
                if (GameState.mode == 3) {
                    Hud.comboTimer = Math.max(2000, Hud.comboTimer);
                }
            }

            if (Hud.comboTimer <= 0) {
                Hud.comboEnding = true;
                Hud.comboEndTime = 0;
                Hud.comboEndDuration = 800;
                Hud.resetCombo();
            }
            Hud.comboText = " x" + Hud.comboCount;
        }

        Hud.updateMessages(delta);
        Hud.playTime += delta;
        // Records stat 14 once per 10 s of play, on the step that crosses 9000 in each 10000 ms
        // window. For example, going from 18950 to 19100 with delta 150 gives 9100, up from 8950.
        // The 250 ms cap means no window is skipped.
        if (Hud.playTime % 10000 >= 9000 && Hud.playTime % 10000 - delta < 9000) {
            Stats.record(14, 10);
        }
        // With flag 16384 the bomb charge grows with play time. dropCells spawns a type 1 tile
        // once it reaches 10000.
        if (GameState.hasFlag(16384)) {
            Hud.bombCharge += delta;
        }
        // Flash fades at half the step rate and stops at 0.
        if (Hud.flash > 0) {
            Hud.flash = Math.max(0, Hud.flash - delta / 2);
        }
        Effects.update(step);
        // Held presses are dropped here, after every handleInput call of this tick.
        keyHeld = 0;
        if (Hud.isActive() && hintTimer > 0) {
            hintTimer -= step;
        }

        if (phase != PHASE_GAME_OVER) {
            // Flag 16777216 modes end only from READY, each on its own goal: a score in modes 2
            // and 4, a combo above 1 in mode 3, no special tiles left in mode 5, or a level above
            // 1 in mode 6. Mode 4 running out of time goes to RACE_DONE instead.
            if (GameState.hasFlag(16777216)) {
                if (phase == PHASE_READY) {
                    if (GameState.mode == 2 && Hud.score > 0) {
                        setPhase(PHASE_GAME_OVER);
                        Hud.showMessage(GameCanvas.getText(84), 3000, -1, -1, 2);
                    } else if (GameState.mode == 4 && Hud.score > 0) {
                        setPhase(PHASE_GAME_OVER);
                        Hud.showMessage(GameCanvas.getText(84), 3000, -1, -1, 2);
                    } else if (GameState.mode == 4 && Hud.isActive() && Hud.getTimeLeft(false) <= 0) {
                        setPhase(PHASE_RACE_DONE);
                        queueEvent(8192);
                    } else if (GameState.mode == 3 && (!Hud.hasCombo() ? 0 : Hud.comboCount) > 1) {
                        setPhase(PHASE_GAME_OVER);
                        Hud.showMessage(GameCanvas.getText(84), 3000, -1, -1, 2);
                    } else if (GameState.mode == 5 && !hasSpecialCells() && Hud.score > 0) {
                        setPhase(PHASE_GAME_OVER);
                        Hud.showMessage(GameCanvas.getText(84), 3000, -1, -1, 2);
                    } else if (GameState.mode == 6 && Powerups.getLevel() > 1) {
                        setPhase(PHASE_GAME_OVER);
                        Hud.showMessage(GameCanvas.getText(84), 3000, -1, -1, 2);
                    }
                }
            } else {
                // Normal modes end when a timed game runs out, shown with text 81.
                if (GameState.hasFlag(32768) && Hud.isActive() && Hud.getTimeLeft(false) <= 0) {
                    setPhase(PHASE_GAME_OVER);
                    Hud.showMessage(GameCanvas.getText(81), 3000, -1, -1, 2);
                }

                // The no-moves check runs only when hintTimer has run out and nothing is picked
                // up, then waits 6000 ms before the next. The game ends with text 82 when no swap
                // could match and no bonus, bomb or lock is left.
                if (GameState.hasFlag(4) && Hud.isActive() && hintTimer <= 0 && !pieceSelected) {
                    hintTimer = 6000;

                    if (!hasHint(true, true) && !hasSpecialCells()) {
                        setPhase(PHASE_GAME_OVER);
                        Hud.showMessage(GameCanvas.getText(82), 3000, -1, -1, 2);
                    }
                }
            }
        }
        return -1;
    }

    /**
     * True when any tile is a bonus, bomb or lock, because those can still be used even with no
     * matching swap.
     */
    private static boolean hasSpecialCells() {
        boolean active = false;
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                if (cells[i][j].isBonus() || cells[i][j].isBomb() ||
                        cells[i][j].isLock()) {
                    active = true;
                }
            }
        }
        return active;
    }

    /**
     * Settles every non-blocked tile, with both flags true, once motion has stopped.
     */
    private static void activateCells() {
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                if (!cells[col][row].isBlocked()) {
                    cells[col][row].settle(true, true);
                }
            }
        }
    }

    /**
     * True while any removal has started but not finished. REMOVE and PENALTY wait on it before
     * refilling.
     */
    private static boolean hasPendingCells(boolean ignoreSelection) {
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                if (cells[col][row].isRemoving() && !cells[col][row].isRemoved()) {
                    return true;
                }
            }
        }
        return false;
    }

    // Gameplay rendering.
    public static void render(Graphics g) {
        // Layers are drawn in this order: background, mode HUD, combo box, tiles and selector in
        // drawOrder, then effects and messages on top.
        if (phase == PHASE_BOOT) {
            return;
        }

        // The shake offset is passed only to the tiles and selector, so the HUD and messages stay
        // still.
        int shakeOffsetX = shakeActive ? shakeX : 0;
        int shakeOffsetY = shakeActive ? shakeY : 0;
        Background.fill(g, 0, 0,
                GameCanvas.screenWidth(),
                GameCanvas.screenHeight(), 46335);
        if (GameState.mode == 0) {
            Hud.drawBackground(g);
            Hud.drawScore(g, Hud.scoreX, Hud.scoreY);
            Hud.drawTimeBar(g, Hud.barX + Hud.barWidth / 2,
                    Hud.barY + Hud.barHeight / 2);
        } else if (GameState.mode == 1) {
            Hud.drawBackground(g);
            Hud.drawPowerups(g);
            Hud.drawScore(g, Hud.scoreX, Hud.scoreY);
        } else if (GameState.mode == 2
                || GameState.mode == 3
                || GameState.mode == 5) {
            Hud.drawScore(g, Hud.scoreX, Hud.scoreY);
        } else if (GameState.mode == 4) {
            Hud.drawBackground(g);
            Hud.drawScore(g, Hud.scoreX, Hud.scoreY);
            Hud.drawTimeBar(g, Hud.barX + Hud.barWidth / 2,
                    Hud.barY + Hud.barHeight / 2);
        } else if (GameState.mode == 6) {
            Hud.drawPowerups(g);
        }

        if (GameState.hasFlag(65536)) {
            int x = Hud.comboX;
            int y = Hud.comboY;
            // The combo box is a 32 px square filled upward in the combo color by the time left. A
            // timer of 4500 out of 9000 gives a ratio of 0.5 and a 16 px fill, drawn from y + 16.
            if (!Hud.comboEnding && Hud.hasCombo()) {
                int boxWidth = Math.max(32, fontSmall.stringWidth(Hud.comboText) + 2);

                int barW = 32;
                x -= barW;
                y -= 1;
                // Combo timer bar drawn in 20.12 fixed point.
                int progress = FixedMath.div(Hud.comboTimer, GameState.comboTime);
                int barH = FixedMath.mul(progress, barW << 12) >> 12;

                g.setColor(Tile.colors[Hud.comboColor]);
                g.fillRect(x, y + (barW - barH), boxWidth, barH);
                g.setColor(0x00ffffff);
                g.drawRect(x, y, boxWidth, barW);
                int textX = x + boxWidth / 2;
                y += barW / 2;
                fontSmall.drawString(g, Hud.comboText, textX, y - fontSmall.getHeight() / 3, Graphics.HCENTER | Graphics.TOP);
            }
        }

        // The -1 entry draws the selector in its sorted place among the tiles, and it is hidden
        // once the game is over.
        for (int i = 0; i < drawOrder.length; i++) {
            if (drawOrder[i] == -1) {
                if (phase != PHASE_GAME_OVER) {
                    selector.draw(g, shakeOffsetX, shakeOffsetY);
                }
            } else {
                int col = drawOrder[i] % cols;
                int row = drawOrder[i] / cols;
                cells[col][row].draw(g, shakeOffsetX, shakeOffsetY);
            }
        }

        // Effects are drawn in three passes by layer field 8, and only slots whose field 0 is 1
        // are shown. Position runs from fields 1 and 2 to fields 3 and 4 by the fraction field 5 /
        // field 6. At 30 % from x 10 to 110, for example, x is 40. The sprite frame follows the
        // same fraction.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 50; j++) {
                if (Effects.slots[j][0] != 0 && Effects.slots[j][8] == i && Effects.slots[j][0] == 1) {
                    int progress = FixedMath.div(Effects.slots[j][5], Effects.slots[j][6]);

                    int x = Effects.slots[j][1]
                            + (FixedMath.mul(Effects.slots[j][3] - Effects.slots[j][1] << 12, progress) >> 12);
                    int y = Effects.slots[j][2]
                            + (FixedMath.mul(Effects.slots[j][4] - Effects.slots[j][2] << 12, progress) >> 12);
                    int spriteIndex = Effects.slots[j][7];
                    SpriteAnimator spr = Resources.hudSprites[spriteIndex];
                    spr.seekFrame(FixedMath.mul(progress, spr.getFrameCount() << 12) >> 12);
                    spr.drawFrame(x, y);
                }
            }
        }

        int screenHeight = GameCanvas.screenHeight();

        // Messages are drawn from the last slot to the first, so lower slots land on top. Their y
        // eases from start to end as the time left goes from 0 to 2000.
        for (int i = Hud.messageLines.length - 1; i >= 0; i--) {
            if (Hud.messageTimes[i] > 0) {
                int y = Hud.messageStartY[i]
                        + (Hud.messageEndY[i] - Hud.messageStartY[i]) * Hud.messageTimes[i] / 2000;

                int pageFrame = 500000;
                int cycleTicks = 3000;
                if (Hud.messageStartY[i] == 999999) {
                    // A start y of 999999 pins the message about two small lines above the soft
                    // keys.
                    y = screenHeight - GameCanvas.getSoftKeyHeight()
                            - 4 * fontSmall.getHeight() / 2;
                }

                // Two lines per page; pages cycle while the message is shown.
                int pageCount = (Hud.messageLines[i].length - 1) / 2 + 1;
                int textPage = (pageFrame - Hud.messageTimes[i]) / cycleTicks % pageCount;
                int firstLine = textPage << 1;

                TextFont f;
                // Font codes: 3 header, 2 large, 1 medium, anything else small.
                f = Hud.messageFonts[i] == 3 ? fontHeader : (Hud.messageFonts[i] == 2 ? fontLarge
                        : (Hud.messageFonts[i] == 1 ? fontMedium
                                : fontSmall));

                for (int j = firstLine; j < Hud.messageLines[i].length
                        && j < firstLine + 2; j++) {
                    String text = Hud.messageLines[i][j];
                    int lineY = y + (j - firstLine) * f.getHeight();
                    int width = GameCanvas.screenWidth();
                    f.drawString(g, text, width / 2, lineY, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
    }

    /**
     * Exposes the 0..99999 ms clock that tick advances.
     */
    public static int getTimeCounter() {
        return timeCounter;
    }

    // Drop/fill cells after clears and refresh special spawns.
    private static void dropCells(boolean fall, boolean blocked) {
        // Each column is scanned bottom-up. A removed cell takes over the nearest tile above, with
        // its type, faces and current position, so the tile animates down from where it was. The
        // source is then removed, so the scan refills it from further up. If row 3 of 0..4 is
        // removed, rows 3, 2 and 1 each take the tile above, and row 0 gets a new one.
        for (int col = 0; col < cols; col++) {
            for (int row = rows - 1; row >= 0; row--) {
                if (cells[col][row].isRemoved()) {
                    boolean fallIn = false;
                    if (fall) {
                        for (int rowAbove = row - 1; rowAbove >= 0; rowAbove--) {
                            if (!cells[col][rowAbove].isRemoved()) {
                                cells[col][row].init(
                                        cells[col][rowAbove].getType(), true, GameState.colorCount,
                                        false,
                                        cells[col][rowAbove].getFaces());
                                cells[col][row].setX(cells[col][rowAbove].getX());
                                cells[col][row].setY(cells[col][rowAbove].getY());
                                if (!GameState.hasFlag(1048576)) {
                                    cells[col][row].setRevert(false);
                                }
                                cells[col][rowAbove].remove(true, 0);

                                fallIn = true;
                                rowAbove = -1;
                            }
                        }
                    }

                    // Cells with nothing above get a new tile: type 1 during a penalty, type 0
                    // with 6 faces under flag 8, or random colors otherwise.
                    if (!fallIn) {
                        if (blocked) {
                            cells[col][row].init(1, false, 6, false, null);
                        } else {
                            if (GameState.hasFlag(8)) {
                                cells[col][row].init(0, false, 6, false, null);
                            } else {
                                cells[col][row].init(0, true, GameState.colorCount, GameState.hasFlag(16),
                                        null);
                            }
                        }

                        if (!GameState.hasFlag(1048576)) {
                            cells[col][row].setRevert(false);
                        }

                        // In mode 4, until the score reaches 250, new tiles get a fixed face list
                        // and revert set, so refills stay the same.
                        if (GameState.mode == 4 && Hud.score < 250) {
                            cells[col][row].init(0, false, 6, false, new int[] { 1, 0, 2, 3, 4, 5 });

                            cells[col][row].setRevert(true);
                        }
                        // New tiles start at y -16384, above the board. The spawn search below
                        // uses a negative y to find tiles created in this pass.
                        cells[col][row].setY(-4 * 4096);
                    }
                }
            }
        }

        // Outside mode 6, each pending special type 1 to 4 replaces one new type 0 tile, found by
        // up to 100 random tries. A success records the score at spawn and queues the type's
        // first-time dialog. Only a success clears the request with setPowerup(type, false);
        // otherwise it waits for the next refill.
        if (GameState.mode != 6) {
            for (int type = 1; type <= 4; ) {
                boolean spawnedType = false;
                if (type == 1) {
                    spawnedType = Hud.bombCharge >= 10000;
                } else if (type == 2) {
                    spawnedType = Hud.spawnType2;
                } else if (type == 3) {
                    spawnedType = Hud.spawnType3;
                } else if (type == 4) {
                    spawnedType = Hud.spawnType4;
                }

                if (spawnedType) {
                    int tries = 0;

                    int tx, ty;
                    tx = SpriteLoader.random(cols);
                    ty = SpriteLoader.random(rows);

                    while (tries < 100
                            && (cells[tx][ty].getY() >= 0 ||
                                    cells[tx][ty].getType() != 0)) {
                        tries++;

                        tx = SpriteLoader.random(cols);
                        ty = SpriteLoader.random(rows);
                    }
                    spawnedType = tries < 100;
                    if (spawnedType) {
                        cells[tx][ty].init(type, false, 6, false, null);

                        if (type == 2) {
                            Hud.type2SpawnScore = Hud.score;
                        } else if (type == 3) {
                            Hud.type3SpawnScore = Hud.score;
                        } else if (type == 4) {
                            Hud.type4SpawnScore = Hud.score;
                        }

                        if (!GameState.hasFlag(16777216)) {
                            if (type == 2 && !MenuDialogs.isShown(16)) {
                                queueEvent(16);
                                MenuDialogs.markShown(16);
                            }
                            if (type == 3 && !MenuDialogs.isShown(32)) {
                                queueEvent(32);
                                MenuDialogs.markShown(32);
                            }
                            if (type == 4 && !MenuDialogs.isShown(64)) {
                                queueEvent(64);
                                MenuDialogs.markShown(64);
                            }
                        }
                    }
                }
                if (spawnedType) {
                    Hud.setPowerup(type, false);
                }
                type++;
            }
        }
    }

    /**
     * A repeating request is ignored while a non-repeating timer is still running. Every other
     * call restarts the timer from zero with the new duration.
     */
    public static void startTimer(int duration, boolean repeat) {
        if (timerRunning && !timerRepeat && repeat) {
            return;
        }

        timerRunning = true;
        timerRepeat = repeat;
        timerElapsed = 0;
        timerDuration = duration;
    }

    /**
     * Setting shakeStep to -1 makes the first tick pick an offset at once, because shakeElapsed /
     * 45 is at least 0.
     */
    public static void startShake() {
        shakeActive = true;
        shakeElapsed = 0;
        shakeDuration = 500;
        shakeStep = -1;
    }

    // Bubble-sorts the draw order so that nearer tiles are drawn last; -1 stands for the selector.
    private static void sortCells() {
        // Swaps neighbors until each adjacent pair (p, q) satisfies isBefore(q, p). After a swap
        // the index steps back one pair (i becomes i - 2, then the loop adds 1), so a tile can
        // sink several places in one call. A swap at i = 3 rechecks pair 2, 3 next. Pairs that
        // include the selector are compared against the selector tile.
        for (int i = 0; i < drawOrder.length - 1; i++) {
            if (drawOrder[i] == -1 || drawOrder[i + 1] == -1) {
                int col;
                int row;
                if (drawOrder[i] == -1) {
                    col = drawOrder[i + 1] % cols;
                    row = drawOrder[i + 1] / cols;
                    if (!isBefore(cells[col][row], selector)) {
                        drawOrder[i] = row * cols + col;
                        drawOrder[i + 1] = -1;
                        i = Math.max(-1, i - 2);
                    }
                } else if (drawOrder[i + 1] == -1) {
                    col = drawOrder[i] % cols;
                    row = drawOrder[i] / cols;
                    if (!isBefore(selector, cells[col][row])) {
                        drawOrder[i] = -1;
                        drawOrder[i + 1] = row * cols + col;
                        i = Math.max(-1, i - 2);
                    }
                }
            } else {
                int col1 = drawOrder[i] % cols;
                int row1 = drawOrder[i] / cols;
                int col2 = drawOrder[i + 1] % cols;
                int row2 = drawOrder[i + 1] / cols;
                if (!isBefore(cells[col2][row2], cells[col1][row1])) {
                    drawOrder[i] = row2 * cols + col2;
                    drawOrder[i + 1] = row1 * cols + col1;
                    i = Math.max(-1, i - 2);
                }
            }
        }
    }

    /**
     * Tiles that are removing but not popping, and then tiles that are moving, win first. When two
     * tiles share a position, the type 5 selector sorts relative to the tile. Otherwise x decides
     * when the horizontal gap is more than twice the vertical gap, and y, then x, decides the
     * rest, with exact ties giving true. For a at (100, 300) and b at (500, 320), the gap 400
     * beats 40 and b is to the right, so the result is false.
     */
    private static boolean isBefore(Tile a, Tile b) {
        if (a.isRemoving() && !a.isPopping()) {
            return true;
        } else if (b.isRemoving() && !b.isPopping()) {
            return false;
        } else if (a.isMoving()) {
            return true;
        } else if (b.isMoving()) {
            return false;
        } else if (a.getX() == b.getX()
                && a.getY() == b.getY()) {
            if (a.getType() == 5) {
                return false;
            } else if (b.getType() == 5) {
                return true;
            }
        }

        if (Math.abs(b.getX() - a.getX()) > Math.abs(b.getY() - a.getY()) << 1) {
            if (b.getX() < a.getX()) {
                return true;
            } else if (b.getX() > a.getX()) {
                return false;
            }
        }
        if (b.getY() < a.getY()) {
            return true;
        } else if (b.getY() > a.getY()) {
            return false;
        } else if (b.getX() < a.getX()) {
            return true;
        } else if (b.getX() > a.getX()) {
            return false;
        }

        return true;
    }

    /**
     * True while any tile moves or swaps. SETTLE and ACTIVATE wait on this before going on.
     */
    private static boolean hasMovingCells() {
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                if (cells[col][row].isMoving() || cells[col][row].isSwapping()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void advanceAnimations(int update) {
        if (shakeActive) {
            shakeElapsed += update;

            // A new random offset is picked whenever another 45 ms has passed. At 100 ms the step
            // is 2.
            if (shakeElapsed / 45 > shakeStep) {
                int signX = SpriteLoader.random(2) == 0 ? 1 : -1;
                shakeX = signX * SpriteLoader.random(3);
                int signY = SpriteLoader.random(2) == 0 ? 1 : -1;
                shakeY = signY * SpriteLoader.random(3);
                shakeStep = shakeElapsed / 45;
            }
            if (shakeElapsed >= shakeDuration) {
                shakeActive = false;
            }
        }

        for (int x = 0; x < cols; x++) {
            for (int y = 0; y < rows; y++) {
                // The cursor highlight shows only in READY. The second flag also marks the cell
                // whose tile is picked up.
                boolean selected = phase == PHASE_READY && (x == cursorX && y == cursorY);

                boolean selectedNoPiece;
                selectedNoPiece = selected && pieceSelected;

                cells[x][y].setCursor(selected, selectedNoPiece, x, y);
                cells[x][y].update(update, true, true);
            }
        }
        // The selector jumps to the cursor cell's target rather than its current spot. Its style
        // copies the tile type, or uses style 2 while that tile moves or is being removed.
        selector.setX(cells[cursorX][cursorY].getTargetX());
        selector.setY(cells[cursorX][cursorY].getTargetY());
        boolean cursorLocked = cells[cursorX][cursorY].isMoving() || cells[cursorX][cursorY].isRemoving();
        if (!cursorLocked) {
            selector.setStyle(cells[cursorX][cursorY].getType());
        } else {
            selector.setStyle(2);
        }
    }

    /**
     * Action 0 sets the mapped key bit in keyBits and keyHeld, action 1 clears it from keyBits
     * only, and action 3 stores the raw code for tick. Other actions do nothing. Mapped codes 50,
     * 52, 53, 54 and 56 become up, left, fire, right and down.
     */
    public static void handleKey(int keyCode, int keyAction) {
        if (keyAction != 0 && keyAction != 1) {
            if (keyAction == 3) {
                queuedAction = keyCode;
            }
        } else {
            int cursorChange = 0;
            switch (GameCanvas.mapKey(keyCode)) {
                case 50:
                    cursorChange = KEY_UP;
                    break;
                case 52:
                    cursorChange = KEY_LEFT;
                    break;
                case 53:
                    cursorChange = KEY_FIRE;
                    break;
                case 54:
                    cursorChange = KEY_RIGHT;
                    break;
                case 56:
                    cursorChange = KEY_DOWN;
                    break;
                default:
                    break;
            }

            if (keyAction != 0) {
                keyBits &= ~cursorChange;
            } else {
                keyBits |= cursorChange;
                keyHeld |= cursorChange;
                // Number keys below change score, time and power-ups directly and only act once
                // the debug input is on.
                if (!debugInput) {
                    return;
                }
                // Debug cheats on the number keys.
                switch (keyCode) {
                    case 48:
                        Hud.addScore(1000, true);
                        if (GameState.mode == 1) {
                            Powerups.debugAdvance();
                        }
                        break;
                    case 49:
                        if (GameState.mode == 0) {
                            Hud.addTime(10, true);
                        } else if (GameState.mode == 1) {
                            Hud.setPowerup(4, true);
                        }
                        break;
                    case 51:
                        if (GameState.mode == 0) {
                            Hud.addTime(-10, true);
                        } else if (GameState.mode == 1) {
                            Powerups.debugComplete();
                        }
                        break;
                    case 55:
                        Hud.setPowerup(2, true);
                        Hud.setPowerup(3, true);
                        Hud.setPowerup(4, true);
                        break;
                    case 57:
                        if (cells[cursorX][cursorY].getType() == 0) {
                            int type;
                            type = cells[cursorX][cursorY].getSwapColor(0);
                            Stats.record(type, 50);
                        } else {
                            Stats.record(14, 30);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * For a 240 by 320 screen: margin 2, boardWidth 236, hudHeight 90 and boardHeight 320 - 90 - 4
     * = 226.
     */
    public static void layoutScreen() {
        margin = 2;
        boardWidth = GameCanvas.screenWidth() - 2 * margin;
        hudHeight = 90;
        boardHeight = GameCanvas.screenHeight() - hudHeight - 4;
    }

    public static int getMargin() {
        return margin;
    }

    public static int getHudHeight() {
        return hudHeight;
    }

    public static int getBoardWidth() {
        return boardWidth;
    }

    public static int getBoardHeight() {
        return boardHeight;
    }

    public static void enableDebugInput() {
        debugInput = true;
    }

    /**
     * Clears input, makes the next tick restart the audio, and hands the restart to Main.instance.
     */
    public static void reset() {
        clearKeys();
        needsReset = true;
        Main.instance.reset();
    }

    /**
     * Also drops any queued action, so a pending action 9 or 14 is lost when the phase changes.
     */
    private static void clearKeys() {
        queuedAction = -1;
        keyBits = 0;
        keyHeld = 0;
    }

    /**
     * Stops current sound and starts sound 9. Flag 16777216 modes also start sound 14.
     */
    private static void resetAudio() {
        GameCanvas.stopSound();
        GameCanvas.playSound(9, 0);
        if (GameState.hasFlag(16777216)) {
            GameCanvas.playSound(14, 0);
        }
    }

    public static int getPhase() {
        return phase;
    }

    /**
     * Score popups are placed at the cursor tile's center x.
     */
    private static int getCursorCenterX() {
        return cells[cursorX][cursorY].getCenterX();
    }

    /**
     * Puts the id in the first free slot. When all ten are taken, the id is dropped.
     */
    public static void queueEvent(int value) {
        if (eventQueue == null) {
            eventQueue = new int[10];
        }
        for (int j = 0; j < eventQueue.length; j++) {
            if (eventQueue[j] == -1) {
                eventQueue[j] = value;
                return;
            }
        }
    }

    /**
     * Removes the head by moving every later entry forward one slot and freeing the last slot.
     */
    private static void popEvent(int index) {
        if (eventQueue == null) {
            return;
        }
        for (int i = 0; i < eventQueue.length - 1; i++) {
            eventQueue[i] = eventQueue[i + 1];
        }
        eventQueue[eventQueue.length - 1] = -1;
    }
}
