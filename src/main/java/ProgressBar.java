import javax.microedition.lcdui.Graphics;

public final class ProgressBar {
    
    /**
     * Draws a bar half the screen wide, centred, with a percentage from 0 to 100. On a 240x320
     * screen it is 120x5 at (60,157), with a fill up to 116 pixels wide.
     */
    public static void draw(Graphics g, int percent)
    {
        int width = GameCanvas.screenWidth();
        int height = GameCanvas.screenHeight();
        Background2.draw(g);
        int barWidth = width >> 1;
        // The height is a sixty-fourth of the screen but never under 5, leaving room for the
        // 2-pixel inset.
        int barHeight = Math.max(height >> 6, 5);
        int x = width - barWidth >> 1;
        int y = height - barHeight >> 1;
        int fill = (barWidth - 4) * percent / 100;
        g.setColor(0);
        g.drawRect(x, y, barWidth - 1, barHeight - 1);
        g.setColor(13395456);
        g.fillRect(x + 2, y + 2, fill, barHeight - 4);
    }
}
