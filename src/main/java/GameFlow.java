/**
 * Runs a start-up flow made of three full-screen Background screens, switched on whenever property
 * 10 is present. The constructor reads the link, a time limit and a play limit from properties,
 * and counts launches in the persistent record "pc". Once the count passes the limit, the flow
 * opens on screen 1. update is polled with key codes: it builds the screens lazily and activates
 * the selected one, then turns its button commands into resuming the game, opening the link or
 * destroying the MIDlet. onEvent re-selects screens from outside, and getMode and getMenuLabel
 * tell callers whether the flow is active.
 */
public final class GameFlow implements Runnable {

    public GameFlow()
    {
        screenIndex = 0;
        // Property 10 does two things: its presence switches the flow on, and its value is the
        // link target. The value "nolink" keeps the flow on but drops the link button and command.
        link = GameCanvas.getProperty(10);
        enabled = link != null;
        linkEnabled = !"nolink".equals(link);
        String s1 = GameCanvas.getProperty(11);
        // Property 11 is read in seconds and stored in milliseconds, so "30" gives 30000. A
        // non-numeric value makes parseInt throw out of the constructor.
        if(s1 != null)
            timeLimit = Integer.parseInt(s1) * 1000;
        String s2 = GameCanvas.getProperty(12);
        if(s2 != null)
        {
            maxPlays = Integer.parseInt(s2);
            // When the limit is 0 or property 12 is absent, playCount stays 0 and the record is
            // neither read nor written.
            if(maxPlays != 0)
            {
                // count launches; past the limit the locked screen is shown
                byte record[];
                // The count is kept in four bytes; a one-byte record of an older version is read
                // unsigned.
                if((record = GameCanvas.loadRecord("pc")) != null)
                    playCount = record.length < 4 ? record[0] & 0xff : record[0] << 24 | (record[1] & 0xff) << 16 | (record[2] & 0xff) << 8 | record[3] & 0xff;
                playCount++;
                // Writes the count back big-endian, so every later launch takes the four-byte
                // branch.
                record = new byte[] { (byte)(playCount >> 24), (byte)(playCount >> 16), (byte)(playCount >> 8), (byte)playCount };
                GameCanvas.saveRecord("pc", record, 4);
                // With maxPlays 3, the fourth launch gives playCount 4 and the flow opens on
                // screen 1.
                if(playCount > maxPlays)
                    screenIndex = 1;
            }
        }
    }

    /**
     * Returns true only when the event was consumed. Events other than 2 and 4 are passed on.
     */
    public final boolean onEvent(int event)
    {
        if(!enabled)
            return false;
        if(event == 2)
        {
            // After a restart, the start screen is chosen again by the same play-count test the
            // constructor uses.
            GameCanvas.restart();
            if(playCount > maxPlays)
                screenIndex = 1;
            else
                screenIndex = 0;
            return true;
        }
        if(event == 4)
        {
            // current no longer matches screens[2], so the next update activates that screen
            // before it reads any input.
            resumed = false;
            screenIndex = 2;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Returns 2 when the flow is off, 4 when the player chose to continue, and otherwise 0.
     */
    public final int update(int key)
    {
        if(!enabled)
            return 2;
        if(exiting)
            return 0;
        int result = 0;
        // Screens are nulled below after each resume, so they are rebuilt with fresh texts the
        // next time the flow is entered.
        if(screens == null)
            buildScreens();
        // A first call, or a change of screenIndex, only activates the screen. Input is handled
        // from the next call on.
        if(current != null && current == screens[screenIndex])
        {
            int ai[];
            if((ai = current.handleInput(key)) != null)
            {
                // ai[1] holds the command id of the chosen button. Commands 1 and 5 both continue
                // the game.
                if(ai[1] == 1)
                {
                    resumed = true;
                    result = 4;
                } else
                if(ai[1] == 24)
                {
                    AppHost.openLink(link);
                    exiting = true;
                } else
                if(ai[1] == 5)
                {
                    resumed = true;
                    result = 4;
                } else
                if(ai[1] == 6)
                {
                    exiting = true;
                }
            }
        } else
        {
            current = screens[screenIndex];
            current.activate();
        }
        // A result ends the flow: the game resumes and the next entry starts again from screen 0.
        if(result != 0)
        {
            screenIndex = 0;
            GameCanvas.resume();
            current = null;
            screens = null;
        }
        // Exceptions from destroyApp are swallowed. exiting stays set, so later calls return 0 at
        // once.
        if(exiting)
            try
            {
                AppHost.midlet.destroyApp(false);
            }
            catch(Exception exception) { }
        return result;
    }

    public final void run()
    {
    }

    public final void buildScreens()
    {
        String s1 = GameCanvas.getText(65646);
        String s = "";
        if(maxPlays > 0)
        {
            // Remaining plays count the current one: maxPlays 5 and playCount 3 give 3. The "\\n"
            // is a literal backslash-n pair, not a newline character.
            s1 = s1 + "\\n" + GameCanvas.formatText(GameCanvas.getText(65647), (new String[] {
                (new StringBuffer()).append("").append((maxPlays - playCount) + 1).toString()
            }));
            if(playCount > maxPlays)
                s = GameCanvas.getText(65648);
            else
                s = GameCanvas.getText(65649);
        } else
        {
            s = GameCanvas.getText(65649);
        }
        String s2;
        String s3;
        // With a link, command 24 is registered and text 43 is appended to screen 1. Without one,
        // text 65651 is both the body of screen 2 and the line appended to screen 1.
        if(linkEnabled)
        {
            GameCanvas.registerCommand(24, 65650, null, 0);
            s2 = s + "\\n" + GameCanvas.getText(43);
            s3 = GameCanvas.getText(46);
        } else
        {
            s3 = GameCanvas.getText(65651);
            s2 = s + "\\n" + s3;
        }
        screens = new Background[3];
        s = GameCanvas.getText(65652);
        Background g1;
        (g1 = screens[0] = new Background()).setLayout(1, 2, 0);
        g1.setTitle(s, null, 1);
        g1.addText(1, 1, s1, 0);
        g1.addButton(1, 0);
        g1.setSize(GameCanvas.screenWidth(), GameCanvas.screenHeight());
        (g1 = screens[1] = new Background()).setLayout(1, 2, 0);
        g1.setTitle(s, null, 1);
        g1.addText(1, 1, s2, 0);
        if(linkEnabled)
            g1.addButton(24, 0);
        g1.addButton(6, 1);
        g1.setSize(GameCanvas.screenWidth(), GameCanvas.screenHeight());
        (g1 = screens[2] = new Background()).setLayout(1, 2, 0);
        g1.setTitle(s, null, 1);
        g1.addText(1, 1, s3, 0);
        if(linkEnabled)
            g1.addButton(24, 0);
        // Over the limit, screen 2 offers command 6, which exits in update. Otherwise it offers
        // command 5, which resumes.
        if(playCount > maxPlays)
            g1.addButton(6, 1);
        else
            g1.addButton(5, 1);
        g1.setSize(GameCanvas.screenWidth(), GameCanvas.screenHeight());
    }

    public final String getMenuLabel()
    {
        if(!enabled)
            return null;
        else
            return GameCanvas.getText(45);
    }

    /**
     * Stats.save returns early when this returns 4.
     */
    public final int getMode()
    {
        if(enabled)
            return 4;
        else
            return 2;
    }

    Background current;
    private Background screens[];
    private String link;
    /**
     * Index into screens: 0, 1 or 2.
     */
    int screenIndex;
    int elapsed;
    int timeLimit;
    boolean resumed;
    private int playCount;
    private int maxPlays;
    private boolean linkEnabled;
    boolean enabled;
    boolean exiting;
}
