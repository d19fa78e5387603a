/*
 * Reads and evaluates a keyframe track. Each key is read as a time, a mode byte and a value whose
 * width depends on the track type. getValue takes the last key at or before the given time. Mode 1
 * holds that key's value, and mode 0 interpolates toward the next key, or toward the first key
 * across duration when looping. Any other mode gives -1. Type 0 tracks blend as colours.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Timeline {

    private int type;
    private int values[];
    private int times[];
    private int modes[];
    private int duration;
    private static final int EMPTY[] = new int[0];

    /**
     * duration is used only for the span between the last key and the loop back to the first.
     */
    public Timeline(int type, int duration)
    {
        this.type = type;
        this.duration = duration;
    }

    public final void load(DataInputStream dis) throws IOException
    {
        int count;
        // The key count is one unsigned byte, 0-255.
        if((count = dis.read()) == 0)
        {
            values = EMPTY;
            times = EMPTY;
            modes = EMPTY;
        } else
        {
            values = new int[count];
            times = new int[count];
            modes = new int[count];
        }
        for(int j = 0; j < count; j++)
        {
            int value = dis.readInt();
            times[j] = value;
            modes[j] = dis.read();
            value = -1;
            // Types 0 and 3-5 read four-byte values and types 1 and 2 read signed bytes. Any other
            // type reads no value and stores -1.
            if(type == 0 || type == 3 || type == 4)
                value = dis.readInt();
            else
            if(type == 1 || type == 2)
                value = dis.readByte();
            else
            if(type == 5)
                value = dis.readInt();
            values[j] = value;
        }

    }

    public final int getValue(int time, boolean loop)
    {
        int found = -1;
        int k;
        if(times.length == 0)
        {
            // An empty track gives a neutral default for its type.
            if(type == 0)
                return Painter.NEUTRAL;
            if(type == 3 || type == 4)
                return 1024;
            else
                return 0;
        }
        // Keys are taken as sorted by time. If time is before the first key, found stays -1 and the
        // modes lookup throws.
        for(k = times.length; --k >= 0;)
            if(time >= times[k])
            {
                found = k;
                break;
            }

        k = found;
        // Mode 1 steps: the value holds until the next key.
        if(modes[k] == 1)
            return values[k];
        int elapsed = time - times[k];
        int next;
        int span;
        if((next = k + 1) != times.length)
        {
            span = times[next] - times[k];
        } else
        {
            if(!loop)
                return values[k];
            // wrap around to the first key
            next = 0;
            // Example: with duration 1000, the last key at 800 and time 900, the value blends 100
            // of 200 steps toward values[0].
            span = duration - times[k];
        }
        if(modes[k] == 0)
            if(type == 0)
                return Resources.interpolateColor(values[k], values[next], elapsed, span);
            else
                return Resources.interpolate(values[k], values[next], elapsed, span);
        else
            return -1;
    }

    public final int getKeyCount()
    {
        return times.length;
    }
}
