import java.io.DataInputStream;
import java.io.IOException;

/**
 * Holds a list of drawable elements read from a stream; each is an int array whose slot 0 is the
 * type: 1 image, 9 animation, 4 line, 2 filled rect, 5 rect outline.
 */
public final class SpriteMap {

    private int[][] elements;
    private ImageBuffer buffer;
    private Bounds bounds;
    private static final int[][] EMPTY = new int[0][];

    // receives the image index and transform flags from Resources.loadImage
    private static int[] imageInfo = new int[2];

    /**
     * When startEmpty is false, elements stays null until load runs, so paint and hasAnimations
     * would fail before then.
     */
    public SpriteMap(boolean startEmpty, Bounds b1)
    {
        if(startEmpty) elements = EMPTY;
        bounds = b1;
    }

    public final void load(DataInputStream dis, boolean compress) throws IOException
    {
        // Three header bytes are skipped; their values are never used.
        dis.read();
        dis.read();
        dis.read();
        int k = dis.readShort();
        // A zero count shares the static EMPTY array instead of allocating a new one.
        if(k == 0)
            elements = EMPTY;
        else
            elements = new int[k][];
        for(int l = 0; l < k; l++)
        {
            int ai[] = null;
            int i1 = dis.read();
            int l1;
            // Image element layout: [type, x, y, image index, transform flags], with x and y as
            // signed bytes.
            if(i1 == 1)
            {
                ai = new int[5];
                ai[1] = dis.readByte();
                ai[2] = dis.readByte();
                int j1 = dis.read();
                // The high nibble of j1 plus one is passed on as a count and the low nibble as a
                // separate argument; for j1 = 0x21, that gives 3 and 1.
                l1 = (j1 >> 4) + 1;
                // Argument order matters: readInt is evaluated before read, matching the stream
                // layout. Results come back through the shared imageInfo array, so concurrent
                // loads would overwrite each other.
                Resources.loadImage(dis.readInt(), dis.read(), j1 & 0xf, l1, compress, imageInfo);
                ai[3] = imageInfo[0];
                ai[4] = imageInfo[1];
            } else
            if(i1 == 9)
            {
                ai = new int[5];
                ai[1] = dis.readByte();
                ai[2] = dis.readByte();
                // One byte is skipped here to keep the stream aligned with the image record
                // layout.
                dis.read();
                ai[4] = Resources.loadAnimation(dis.readInt(), compress);
            } else
            {
                // Shape layout: [type, colour, x1, y1, x2/width, y2/height]. The colour is read
                // first but stored last, at slot 1.
                int j2 = dis.readInt();
                ai = new int[6];
                ai[2] = dis.readByte();
                ai[3] = dis.readByte();
                // Only lines (type 4) read signed coordinates for the end point; rectangles read
                // unsigned width and height from 0 to 255.
                if(i1 == 4)
                {
                    ai[4] = dis.readByte();
                    ai[5] = dis.readByte();
                } else
                {
                    ai[4] = dis.read();
                    ai[5] = dis.read();
                }
                ai[1] = j2;
            }
            ai[0] = i1;
            elements[l] = ai;
        }
    }

    /**
     * Draws every element offset by (i, j); k is the frame the animations are moved to. The
     * painter's translation is restored afterwards.
     */
    public final void paint(int i, int j, int k)
    {
        Painter g1 = GameCanvas.getPainter();
        int i1 = g1.getTranslationX();
        int j1 = g1.getTranslationY();
        g1.setTranslation(i, j);
        int len = elements.length;
        for(int k1 = 0; k1 < len; k1++)
        {
            int ai[] = elements[k1];
            int l1;
            if((l1 = ai[0]) == 1)
            {
                int j2 = ai[1];
                int k2 = ai[2];
                int i3 = ai[3];
                ImageBuffer g2 = Resources.getImage(i3);
                i3 = ai[4];
                // The flag bits are remapped into a fresh value, so only bits 0 and 1 of the
                // stored flags reach drawImage.
                l1 = 0;
                if((i3 & 1) != 0)
                    l1 = 1;
                if((i3 & 2) != 0)
                    l1 |= 2;
                g1.drawImage(g2, j2, k2, l1, 20);
            } else
            if(l1 == 9)
            {
                // Animations add the offset by hand because the clip test compares against clip
                // coordinates directly.
                int k2 = ai[1] + i;
                int i3 = ai[2] + j;
                int j3 = ai[4];
                SpriteAnimator ab1 = Resources.getAnimation(j3);
                Bounds b1 = ab1.getCurrentFrame();
                // draw only if the frame intersects the clip area
                if(k2 - b1.getOriginX() + b1.getWidth() > g1.getClipX() && i3 - b1.getOriginY() + b1.getHeight() > g1.getClipY() && k2 - b1.getOriginX() < g1.getClipX() + g1.getClipWidth() && i3 - b1.getOriginY() < g1.getClipY() + g1.getClipHeight())
                {
                    // The animation is only moved to frame k when visible, so off-screen
                    // animations keep their previous frame.
                    ab1.seekFrame(k);
                    ab1.drawFrame(k2, i3);
                }
            } else
            {
                g1.setColor(ai[1]);
                if(l1 == 4)
                    g1.drawLine(ai[2], ai[3], ai[4], ai[5]);
                else if(l1 == 2)
                    g1.fillRect(ai[2], ai[3], ai[4], ai[5]);
                else if(l1 == 5)
                    g1.drawRect(ai[2], ai[3], ai[4], ai[5]);
            }
        }

        g1.setTranslation(i1, j1);
    }

    public final int[][] getElements()
    {
        return elements;
    }

    /**
     * The buffer is created lazily at the bounds' area size and kept until releaseBuffer.
     */
    public final ImageBuffer getBuffer()
    {
        if(buffer == null)
            buffer = new ImageBuffer(bounds.getWidth(), bounds.getHeight());
        return buffer;
    }

    public final boolean hasAnimations()
    {
        int ai[][] = elements;
        for(int i = ai.length; --i >= 0;)
            if(ai[i][0] == 9)
                return true;

        return false;
    }

    public final void releaseBuffer()
    {
        if(buffer != null)
            buffer = null;
    }
}
