/*
 * Keeps 25 statistics, each a pair: column 0 is the stored total and column 1 the current session.
 * It also keeps 56 achievement progress values. Indices 0-14 are summed, 15-21 keep maxima, and
 * 22-24 keep minima, where 99999 marks "no value yet". load allocates progress and restores totals
 * from the record "dicestats". record updates the session column and re-checks achievements,
 * commit folds the session into the totals, and save writes the totals, the progress values and
 * MenuDialogs.activeFlags. The session column is never persisted. load must run before reset(1) or
 * commit, because both read progress.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Stats {

    public Stats()
    {
    }

    /**
     * Mode 2 rebuilds all stats, mode 0 clears totals and mode 1 clears the session. Mode 1 also
     * snapshots achievements, which commit keeps as their floor, so call reset(1) before commit.
     */
    public static void reset(int mode, boolean save)
    {
        // Mode 2 allocates the table, so it is also what creates stats. load calls it first.
        if(mode == 2)
        {
            stats = new int[25][2];
            // Minima start at 99999 so that any first recorded value from 0 to 99999 replaces
            // them.
            stats[22][1] = 99999;
            stats[22][0] = 99999;
            stats[23][1] = 99999;
            stats[23][0] = 99999;
            stats[24][1] = 99999;
            stats[24][0] = 99999;
        } else
        if(mode == 0)
        {
            for(int j = 0; j < 25; j++)
                stats[j][0] = 0;

            stats[22][0] = 99999;
            stats[23][0] = 99999;
            stats[24][0] = 99999;
        } else
        if(mode == 1)
        {
            for(int j = 0; j < 25; j++)
                stats[j][1] = 0;

            stats[22][1] = 99999;
            stats[23][1] = 99999;
            stats[24][1] = 99999;
            // progress must already exist, which load ensures.
            achievementsBackup = new int[progress.length];
            for(int j = 0; j < progress.length; j++)
                achievementsBackup[j] = progress[j];

        }
        if(save)
            save();
    }

    public static void save()
    {
        // Nothing is written while the game flow is in mode 4 or debug input is set.
        if(GameCanvas.getGameFlow().getMode() == 4)
            return;
        if(PuzzleGame.debugInput)
            return;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            // The record holds 82 ints, or 328 bytes: 25 totals, 56 progress values and one flags
            // word.
            for(int i = 0; i < 25; i++)
                dataoutputstream.writeInt(stats[i][0]);

            for(int j = 0; j < 56; j++)
                dataoutputstream.writeInt(progress[j]);

            dataoutputstream.writeInt(MenuDialogs.activeFlags);
            dataoutputstream.close();
            GameCanvas.saveRecord("dicestats", bytearrayoutputstream.toByteArray(), 0);
            return;
        }
        catch(IOException _ex)
        {
            // On a write failure nothing is stored and the caller is not told.
            return;
        }
    }

    public static boolean load()
    {
        // Defaults are set before reading. A missing record leaves them as they are, while a short
        // record keeps whatever was read before the EOFException and returns false.
        reset(2, false);
        progress = new int[56];
        byte abyte0[];
        if((abyte0 = GameCanvas.loadRecord("dicestats")) != null)
            try
            {
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                for(int i = 0; i < 25; i++)
                    stats[i][0] = datainputstream.readInt();

                for(int j = 0; j < 56; j++)
                    progress[j] = datainputstream.readInt();

                MenuDialogs.activeFlags = datainputstream.readInt();
                return true;
            }
            catch(Exception _ex)
            {
                return false;
            }
        else
            return false;
    }

    // merges the new values into the totals: sums below 15, maxima below 22, minima above
    public static void commit(boolean save)
    {
        // Worked cases: a sum with total 10 and session 4 becomes 14. A maximum with total 7 and
        // session 9 becomes 9. A minimum with total 99999 and session 40 becomes 40. Column 1 is
        // not cleared here, so a second commit without reset(1) adds the sums again.
        for(int i = 0; i < 25; i++)
            if(i < 15)
                stats[i][0] += stats[i][1];
            else
            if(i < 22)
            {
                // A session value of 0 never replaces a maximum.
                if(stats[i][1] >= stats[i][0] && stats[i][1] > 0)
                    stats[i][0] = stats[i][1];
            } else
            if(stats[i][1] <= stats[i][0] && stats[i][1] >= 0)
                stats[i][0] = stats[i][1];

        // Achievements keep what the session reached; the snapshot taken at reset(1) is their floor.
        for(int j = 0; j < progress.length; j++)
            progress[j] = Math.max(progress[j], achievementsBackup[j]);

        if(save)
            save();
    }

    public static void record(int i, int value)
    {
        // While that GameState flag is set, nothing is recorded and achievements are not checked.
        if(GameState.hasFlag(0x1000000))
            return;
        if(i < 15)
            stats[i][1] += value;
        else
        if(i < 22)
        {
            // record(16, 5) over a session value of 3 stores 5; record(16, 2) leaves it at 3. A
            // negative value for a minimum is ignored.
            if(value >= stats[i][1] && value > 0)
                stats[i][1] = value;
        } else
        if(value <= stats[i][1] && value >= 0)
            stats[i][1] = value;
        // Achievements are checked on every call, even when the value did not change the session.
        PuzzleGame.checkAchievements(true);
    }

    /**
     * Gives the combined value without committing. For a minimum with total 120 and session 99999,
     * the result is 120.
     */
    public static int get(int i)
    {
        if(i < 15)
            return stats[i][0] + stats[i][1];
        if(i < 22)
            return Math.max(stats[i][0], stats[i][1]);
        else
            return Math.min(stats[i][0], stats[i][1]);
    }

    public static void dump()
    {
        // The loop visits all 25 entries but prints only indices 0-8.
        for(int i = 0; i < 25; i++)
            if(i <= 8)
                System.out.println((new StringBuffer()).append("Cube Color ").append(i + 1).append(" total: ").append(stats[i][0]).append(" new: ").append(stats[i][1]).toString());

        for(int k = 0; k < 56; k++)
            System.out.println((new StringBuffer()).append("Achievement ").append(k + 1).append(" = ").append(getAchievementName(k)).toString());

    }

    /**
     * Maps each index from 0 to 55 to its own text id. Any other index gets the warning string.
     */
    public static String getAchievementName(int i)
    {
        if(i == 0)
            return GameCanvas.getText(65577);
        if(i == 1)
            return GameCanvas.getText(65578);
        if(i == 2)
            return GameCanvas.getText(65579);
        if(i == 3)
            return GameCanvas.getText(65580);
        if(i == 4)
            return GameCanvas.getText(65573);
        if(i == 5)
            return GameCanvas.getText(65574);
        if(i == 6)
            return GameCanvas.getText(65575);
        if(i == 7)
            return GameCanvas.getText(65576);
        if(i == 8)
            return GameCanvas.getText(65570);
        if(i == 9)
            return GameCanvas.getText(65571);
        if(i == 10)
            return GameCanvas.getText(65572);
        if(i == 11)
            return GameCanvas.getText(65561);
        if(i == 12)
            return GameCanvas.getText(65562);
        if(i == 13)
            return GameCanvas.getText(65563);
        if(i == 14)
            return GameCanvas.getText(65564);
        if(i == 15)
            return GameCanvas.getText(65565);
        if(i == 16)
            return GameCanvas.getText(65566);
        if(i == 17)
            return GameCanvas.getText(65567);
        if(i == 18)
            return GameCanvas.getText(65568);
        if(i == 19)
            return GameCanvas.getText(65569);
        if(i == 20)
            return GameCanvas.getText(65557);
        if(i == 21)
            return GameCanvas.getText(65558);
        if(i == 22)
            return GameCanvas.getText(65559);
        if(i == 23)
            return GameCanvas.getText(65560);
        if(i == 24)
            return GameCanvas.getText(65553);
        if(i == 25)
            return GameCanvas.getText(65554);
        if(i == 26)
            return GameCanvas.getText(65555);
        if(i == 27)
            return GameCanvas.getText(65556);
        if(i == 28)
            return GameCanvas.getText(114);
        if(i == 29)
            return GameCanvas.getText(115);
        if(i == 30)
            return GameCanvas.getText(116);
        if(i == 31)
            return GameCanvas.getText(117);
        if(i == 32)
            return GameCanvas.getText(118);
        if(i == 33)
            return GameCanvas.getText(119);
        if(i == 34)
            return GameCanvas.getText(120);
        if(i == 35)
            return GameCanvas.getText(121);
        if(i == 36)
            return GameCanvas.getText(122);
        if(i == 37)
            return GameCanvas.getText(65537);
        if(i == 38)
            return GameCanvas.getText(65538);
        if(i == 39)
            return GameCanvas.getText(65539);
        if(i == 40)
            return GameCanvas.getText(123);
        if(i == 41)
            return GameCanvas.getText(124);
        if(i == 42)
            return GameCanvas.getText(65536);
        if(i == 43)
            return GameCanvas.getText(65540);
        if(i == 44)
            return GameCanvas.getText(65541);
        if(i == 45)
            return GameCanvas.getText(65542);
        if(i == 46)
            return GameCanvas.getText(65551);
        if(i == 47)
            return GameCanvas.getText(65552);
        if(i == 48)
            return GameCanvas.getText(65549);
        if(i == 49)
            return GameCanvas.getText(65550);
        if(i == 50)
            return GameCanvas.getText(65546);
        if(i == 51)
            return GameCanvas.getText(65547);
        if(i == 52)
            return GameCanvas.getText(65548);
        if(i == 53)
            return GameCanvas.getText(65543);
        if(i == 54)
            return GameCanvas.getText(65544);
        if(i == 55)
            return GameCanvas.getText(65545);
        else
            return "WARNING: Can not find proper name for achievement";
    }

    public static int getAchievement(int i)
    {
        // Returns -1 before load has run or for an index outside 0-55.
        if(progress == null || i < 0 || i >= progress.length)
            return -1;
        else
            return progress[i];
    }

    /**
     * stats[i][0] holds the stored total and stats[i][1] the session value.
     */
    static int stats[][];
    static int progress[];
    /**
     * Progress snapshot taken at reset(1), used by commit.
     */
    static int achievementsBackup[];
    static String unlockedText;
    static int unlockedCount;

}
