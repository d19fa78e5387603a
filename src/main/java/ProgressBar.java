import javax.microedition.lcdui.Graphics;

public final class ProgressBar {
    
    /**
     * Draws a bar half the screen wide, centred, with a percentage i from 0 to 100. On a 240x320
     * screen it is 120x5 at (60,157), with a fill up to 116 pixels wide.
     */
    public static void draw(Graphics g, int i)
    {
        int j = GameCanvas.screenWidth();
        int k = GameCanvas.screenHeight();
        Background2.draw(g);
        int i1 = j >> 1;
        // The height is a sixty-fourth of the screen but never under 5, leaving room for the
        // 2-pixel inset.
        int j1 = Math.max(k >> 6, 5);
        int k1 = j - i1 >> 1;
        int l1 = k - j1 >> 1;
        int i2 = (i1 - 4) * i / 100;
        g.setColor(0);
        g.drawRect(k1, l1, i1 - 1, j1 - 1);
        g.setColor(13395456);
        g.fillRect(k1 + 2, l1 + 2, i2, j1 - 4);
    }
}
