/*
 * Holds a list of drawing elements read from a stream and paints them at an offset. Each element
 * is an int array whose slot 0 is its type. Type 1 holds an image index and transform flags, and
 * type 9 holds an animation handle; both store their position in slots 1 and 2. Types 2, 4 and 5
 * hold a colour and four coordinates for a filled rectangle, a line and an outlined rectangle.
 * Elements stays null until load runs, unless the map was built with startEmpty, so paint and
 * hasAnimations need one of the two first. getBuffer lazily allocates an image sized by the
 * bounds, and releaseBuffer drops it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteMap {

    private int[][] elements;
    private ImageBuffer buffer;
    private Bounds bounds;
    private static final int[][] EMPTY = new int[0][];

    // receives the image index and transform flags from Resources.loadImage
    private static int[] imageInfo = new int[2];

    /**
     * With startEmpty false, elements stays null until load is called.
     */
    public SpriteMap(boolean startEmpty, Bounds bounds)
    {
        if(startEmpty) elements = EMPTY;
        this.bounds = bounds;
    }

    public final void load(DataInputStream dis, boolean compress) throws IOException
    {
        // Three header bytes are skipped unread.
        dis.read();
        dis.read();
        dis.read();
        // The count is a signed 16-bit value. A count of zero shares the static empty array.
        int count = dis.readShort();
        if(count == 0)
            elements = EMPTY;
        else
            elements = new int[count][];
        for(int i = 0; i < count; i++)
        {
            int element[] = null;
            int type = dis.read();
            int cells;
            if(type == 1)
            {
                // Type 1 layout: type, x and y as signed bytes, image index, flags.
                element = new int[5];
                element[1] = dis.readByte();
                element[2] = dis.readByte();
                int cell = dis.read();
                // The high nibble of cell plus one is passed on as a count and the low nibble as a
                // separate argument; for cell = 0x21, that gives 3 and 1.
                cells = (cell >> 4) + 1;
                // imageInfo is one static array shared by every instance, so its two slots are
                // copied out straight after the call.
                Resources.loadImage(dis.readInt(), dis.read(), cell & 0xf, cells, compress, imageInfo);
                element[3] = imageInfo[0];
                element[4] = imageInfo[1];
            } else
            if(type == 9)
            {
                // Type 9 layout: type, x, y, slot 3 left at 0, animation handle. The byte read
                // next is skipped.
                element = new int[5];
                element[1] = dis.readByte();
                element[2] = dis.readByte();
                dis.read();
                element[4] = Resources.loadAnimation(dis.readInt(), compress);
            } else
            {
                // The colour comes before the coordinates in the stream but is stored in slot 1.
                int colour = dis.readInt();
                element = new int[6];
                element[2] = dis.readByte();
                element[3] = dis.readByte();
                // Line endpoints are signed bytes (-128..127). For the rectangle types, slots 4
                // and 5 are unsigned (0..255).
                if(type == 4)
                {
                    element[4] = dis.readByte();
                    element[5] = dis.readByte();
                } else
                {
                    element[4] = dis.read();
                    element[5] = dis.read();
                }
                element[1] = colour;
            }
            element[0] = type;
            elements[i] = element;
        }
    }

    /**
     * Draws every element offset by (x, y); time is where the animations are moved to. The
     * painter's translation is restored afterwards.
     */
    public final void paint(int x, int y, int time)
    {
        Painter painter = GameCanvas.getPainter();
        int oldX = painter.getTranslationX();
        int oldY = painter.getTranslationY();
        // The painter's translation is set to (x, y), not added to. Images and shapes are
        // therefore drawn relative to the offset.
        painter.setTranslation(x, y);
        int len = elements.length;
        for(int i = 0; i < len; i++)
        {
            int element[] = elements[i];
            int type;
            if((type = element[0]) == 1)
            {
                int imageX = element[1];
                int imageY = element[2];
                ImageBuffer image = Resources.getImage(element[3]);
                int flags = element[4];
                // Only bits 1 and 2 of the flags pass through as flip bits; any other bits are
                // dropped.
                int flipBits = 0;
                if((flags & 1) != 0)
                    flipBits = 1;
                if((flags & 2) != 0)
                    flipBits |= 2;
                painter.drawImage(image, imageX, imageY, flipBits, Graphics.LEFT | Graphics.TOP);
            } else
            if(type == 9)
            {
                // Animations add the offset themselves, and their clip test works in those offset
                // coordinates.
                int animX = element[1] + x;
                int animY = element[2] + y;
                SpriteAnimator animation = Resources.getAnimation(element[4]);
                Bounds frame = animation.getCurrentFrame();
                // draw only if the frame intersects the clip area
                if(animX - frame.getOriginX() + frame.getWidth() > painter.getClipX() && animY - frame.getOriginY() + frame.getHeight() > painter.getClipY() && animX - frame.getOriginX() < painter.getClipX() + painter.getClipWidth() && animY - frame.getOriginY() < painter.getClipY() + painter.getClipHeight())
                {
                    // The animation is only moved to that time when visible, so off-screen
                    // animations keep their previous frame.
                    animation.seekFrame(time);
                    animation.drawFrame(animX, animY);
                }
            } else
            {
                // The colour is set for every non-image, non-animation element. A type other than
                // 2, 4 or 5 draws nothing.
                painter.setColor(element[1]);
                if(type == 4)
                    painter.drawLine(element[2], element[3], element[4], element[5]);
                else if(type == 2)
                    painter.fillRect(element[2], element[3], element[4], element[5]);
                else if(type == 5)
                    painter.drawRect(element[2], element[3], element[4], element[5]);
            }
        }

        painter.setTranslation(oldX, oldY);
    }

    /**
     * Returns the live array, not a copy of its contents.
     */
    public final int[][] getElements()
    {
        return elements;
    }

    /**
     * The buffer is allocated on first use from the bounds passed to the constructor, so those
     * bounds must be non-null by then.
     */
    public final ImageBuffer getBuffer()
    {
        if(buffer == null)
            buffer = new ImageBuffer(bounds.getWidth(), bounds.getHeight());
        return buffer;
    }

    public final boolean hasAnimations()
    {
        // Scans from the last element. An empty map gives false.
        for(int i = elements.length; --i >= 0;)
            if(elements[i][0] == 9)
                return true;

        return false;
    }

    public final void releaseBuffer()
    {
        // The next getBuffer allocates a fresh image.
        if(buffer != null)
            buffer = null;
    }
}
