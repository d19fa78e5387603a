/*
 * Keeps a top-three score table for each of five modes and stores it as a record of fifteen ints.
 * It also runs two screens built on that table: a game-over screen that inserts the final score,
 * and a results screen that lists modes 1 and 0. Both screens share one Background, the needsSetup
 * flag and the pendingKeys bitmask. initScores or loadScores must run before either update method,
 * and requestSetup must be called so the next update rebuilds the screen. onKey sets bits in
 * pendingKeys, and the update methods turn those bits into return codes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class HighScores {

    /**
     * Indexed [mode][rank], with rank 0 the highest. Each row is kept in descending order by the
     * insertion in update.
     */
    private static int[][] highScores;
    /**
     * Rank where the last score was inserted, or -1 when it did not place. update only saves when
     * this is at least 0.
     */
    private static int lastInsertIndex;
    private static int scrollOffset = 0;
    private static int countdown;
    private static final int[] classicDefaults = {20000, 10000, 5000};
    private static final int[] hardDefaults = {40000, 20000, 5000};
    private static Background screen;
    /**
     * Set by requestSetup and cleared once update or updateResults has rebuilt the screen. Both
     * screens share it.
     */
    private static boolean needsSetup;
    /**
     * Ensures the three commands are registered only once, however many times the game-over screen
     * is rebuilt.
     */
    private static boolean helpShown;
    /**
     * Bitmask of pending input. Bit 0x01 makes update return 25, and bit 0x02 ends either screen.
     */
    private static int pendingKeys;

    /**
     * Only modes 0 and 1 get default scores. Rows 2 to 4 keep Java's zero, so any positive score
     * places in those modes.
     */
    public static void initScores() {
        highScores = new int[5][3];
        for (int mode = 0; mode < 5; mode++) {
            for (int rank = 0; rank < 3; rank++) {
                if (mode == 0) {
                    highScores[mode][rank] = classicDefaults[rank];
                } else if (mode == 1) {
                    highScores[mode][rank] = hardDefaults[rank];
                }
            }
        }
    }

    public static void saveScores() {
        // Nothing is written while the canvas is in mode 4 or while the debug input is on.
        if (GameCanvas.getInstance().getMode() == 4) {
            return;
        }

        if (PuzzleGame.debugInput) {
            return;
        }

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // Writes mode by mode, rank by rank: 15 ints, 60 bytes. loadScores reads back in the
            // same order.
            for (int mode = 0; mode < 5; mode++) {
                for (int rank = 0; rank < 3; rank++) {
                    out.writeInt(highScores[mode][rank]);
                }
            }
            out.close();
            GameCanvas.saveRecord("dicehs", buffer.toByteArray(), 0);
        } catch (IOException e) {
            // scores simply stay unsaved
        }
    }

    public static boolean loadScores() {
        // Defaults are set first, so a missing record leaves the defaults in place.
        initScores();
        byte[] data;
        if ((data = GameCanvas.loadRecord("dicehs")) != null) {
            try {
                ByteArrayInputStream input = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(input);
                for (int mode = 0; mode < 5; mode++) {
                    for (int rank = 0; rank < 3; rank++) {
                        highScores[mode][rank] = in.readInt();
                    }
                }
                return true;
            } catch (Exception ex) {
            }
        }
        return false;
    }

    public static void paint(Graphics g) {
        // Nothing is drawn, not even the backdrop, until update has built the screen.
        if (needsSetup) {
            return;
        }

        Background2.draw(g);
        screen.paint(g, 0, 0);
    }

    public static int update(int delta) {
        if (needsSetup) {
            int xPos = GameCanvas.getOriginX();
            int yPos = GameCanvas.getOriginY();

            (screen = new Background()).setLayout(1, 2, 3);
            screen.setStyle(5);

            String title;
            String scoreText;
            String listText;

            int row = GameState.mode;
            int score = Hud.score;
            boolean inserted = false;
            int r = row;
            lastInsertIndex = -1;

            // insert the score into the sorted top three of the current mode
            int pos = 0;
            // Strict comparison, so a score equal to an entry does not displace it. Example with
            // 20000, 10000, 5000 and a score of 12000: pos 0 fails, pos 1 shifts 10000 into rank 2
            // and writes 12000 at rank 1, giving 20000, 12000, 10000 with lastInsertIndex 1.
            while (pos < 3) {
                if (score > highScores[r][pos]) {
                    // Shifts from the bottom up so that no value is overwritten before it is
                    // copied. The old rank 2 falls off. When pos is 2, nothing shifts.
                    for (int k = 1; k >= pos; k--) {
                        highScores[r][k + 1] = highScores[r][k];
                    }
                    highScores[r][pos] = score;
                    lastInsertIndex = pos;
                    inserted = true;
                    break;
                }
                pos++;
            }

            // The title text chosen depends on whether the score entered the table.
            if (inserted) {
                title = GameCanvas.getText(73);
            } else {
                title = GameCanvas.getText(72);
            }
            screen.setTitle(title, null, 1);

            scoreText = GameCanvas.formatText(GameCanvas.getText(74), new String[]{Hud.score + ""});
            screen.setCell(0, 1, scoreText, null, -1);

            listText = GameCanvas.formatText(GameCanvas.getText(75),
                    new String[]{highScores[GameState.mode][0] + "",
                            highScores[GameState.mode][1] + "",
                            highScores[GameState.mode][2] + ""});
            screen.setCell(1, 1, listText, null, -1);

            screen.layout(xPos, yPos);
            needsSetup = false;

            if (!helpShown) {
                GameCanvas.registerCommand(780, 6, null, 2);
                GameCanvas.registerCommand(781, 7, null, 0);
                GameCanvas.registerCommand(782, 2, null, 0);
                helpShown = true;
            }
            // Command states are reset on every rebuild, even though the commands are registered
            // only once.
            GameCanvas.resetCommands();
            GameCanvas.setCommandState(780, 0);
            GameCanvas.setCommandState(781, 0);
        }

        countdown -= delta;

        // Bit 0x01 is tested before 0x02, so if both are set, 25 is returned and nothing is saved.
        if ((pendingKeys & 0x01) != 0) {
            pendingKeys = 0;
            return 25;
        }
        if ((pendingKeys & 0x02) != 0) {
            pendingKeys = 0;
            // The table is written only when this game changed it.
            if (lastInsertIndex >= 0) {
                saveScores();
            }
            return 26;
        }

        if (screen != null) {
            screen.update(delta);
        }

        return -1;
    }

    public static void requestSetup() {
        needsSetup = true;
    }

    public static void onKey(int key, int type) {
        // Type 3 marks a command: 780 or 5 requests confirm (0x02), and 781 or 782 requests bit
        // 0x01.
        if (type == 3) {
            if (key == 780 || key == 5) {
                pendingKeys = (pendingKeys | 0x02);
            }
            if (key == 781 || key == 782) {
                pendingKeys = (pendingKeys | 0x01);
            }
        }

        if (screen != null) {
            screen.onKey(key, type);
        }

        // 49..56 are the key codes of the digit keys '1'..'8'
        if (type == 0) {
            // A press replaces the whole mask with one bit rather than adding to it. Mapped 53
            // sets 0x01, the same bit that makes update return 25.
            switch (GameCanvas.mapKey(key)) {
                case 50:
                    pendingKeys = 0x04;
                    break;
                case 52:
                    pendingKeys = 0x10;
                    break;
                case 53:
                    pendingKeys = 0x01;
                    break;
                case 54:
                    pendingKeys = 0x20;
                    break;
                case 56:
                    pendingKeys = 0x08;
                    break;
            }

            // Compared against the raw key, not the mapped one.
            if (key == 49) {
                Stats.dump();
            }
        } else if (type == 1) {
            // On release, only that key's bit is cleared: -5, -17, -33 and -9 are the complements
            // of 0x04, 0x10, 0x20 and 0x08.
            switch (GameCanvas.mapKey(key)) {
                case 50:
                    pendingKeys = (pendingKeys & -5);
                    break;
                case 52:
                    pendingKeys = (pendingKeys & -17);
                    break;
                case 54:
                    pendingKeys = (pendingKeys & -33);
                    break;
                case 56:
                    pendingKeys = (pendingKeys & -9);
                    break;
            }
        }
    }

    public static void paintResults(Graphics g) {
        // Unlike paint, the backdrop is drawn even before setup.
        Background2.draw(g);

        if (needsSetup) {
            return;
        }

        screen.paint(g, 0, 0);
    }

    public static int updateResults(int delta) {
        if (needsSetup) {
            int xPos = GameCanvas.getOriginX();
            int yPos = GameCanvas.getOriginY();

            (screen = new Background()).setLayout(1, 4, 3);
            screen.setStyle(5);

            String title;
            String line1;
            String line2;

            title = GameCanvas.getText(76);
            screen.setTitle(title, null, 1);

            screen.setCell(0, 1, GameCanvas.getText(78), null, -1);
            screen.setCell(2, 1, GameCanvas.getText(77), null, -1);

            line1 = GameCanvas.formatText(GameCanvas.getText(75),
                    new String[]{highScores[1][0] + "",
                            highScores[1][1] + "",
                            highScores[1][2] + ""});
            screen.setCell(1, 1, line1, null, -1);

            line2 = GameCanvas.formatText(GameCanvas.getText(75),
                    new String[]{highScores[0][0] + "",
                            highScores[0][1] + "",
                            highScores[0][2] + ""});
            screen.setCell(3, 1, line2, null, -1);

            screen.layout(xPos, yPos);
            needsSetup = false;

            GameCanvas.resetCommands();
            // Only command 5 is enabled here, and onKey maps it to bit 0x02, which closes this
            // screen.
            GameCanvas.setCommandState(5, 0);
        }

        if (screen != null) {
            screen.update(delta);
        }

        // Only bit 0x02 is acted on here. The screen then returns 28 and no scores are saved.
        if ((pendingKeys & 0x02) != 0) {
            pendingKeys = 0;
            return 28;
        }

        scrollOffset += delta;
        return -1;
    }
}
