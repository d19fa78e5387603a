import java.io.DataInputStream;
import java.io.IOException;

/**
 * A keyframed track of times, values and modes. The type decides how values are read and
 * interpolated, and duration lets the last key wrap to the first.
 */
public final class Timeline {

    private int type;
    private int values[];
    private int times[];
    private int modes[];
    private int duration;
    private static final int EMPTY[] = new int[0];

    public Timeline(int i, int j)
    {
        type = i;
        duration = j;
    }

    public final void load(DataInputStream dis) throws IOException
    {
        int i;
        if((i = dis.read()) == 0)
        {
            values = EMPTY;
            times = EMPTY;
            modes = EMPTY;
        } else
        {
            values = new int[i];
            times = new int[i];
            modes = new int[i];
        }
        for(int j = 0; j < i; j++)
        {
            int k = dis.readInt();
            times[j] = k;
            modes[j] = dis.read();
            k = -1;
            // Types 1 and 2 store signed bytes, and other listed types store ints. Any other type
            // stores -1 for every key.
            if(type == 0 || type == 3 || type == 4)
                k = dis.readInt();
            else
            if(type == 1 || type == 2)
                k = dis.readByte();
            else
            if(type == 5)
                k = dis.readInt();
            values[j] = k;
        }

    }

    public final int getValue(int i, boolean flag)
    {
        int j = -1;
        int k;
        // With no keys there are defaults: a grey colour for type 0, 1024 for types 3 and 4, and 0
        // otherwise.
        if(times.length == 0)
        {
            if(type == 0)
                return -8355712;
            if(type == 3 || type == 4)
                return 1024;
            else
                return 0;
        }
        // Keys are taken as sorted by time. If i is before the first key, j stays -1 and the modes
        // lookup throws.
        for(k = times.length; --k >= 0;)
            if(i >= times[k])
            {
                j = k;
                break;
            }

        k = j;
        // Mode 1 holds the value as a step; mode 0 interpolates; any other mode returns -1.
        if(modes[k] == 1)
            return values[k];
        int l = i - times[k];
        int i1;
        int j1;
        if((i1 = k + 1) != times.length)
        {
            j1 = times[i1] - times[k];
        } else
        {
            // Without looping, the last key's value holds. With looping it blends toward key 0
            // over the rest of duration; at time 80 of 100 that is 20.
            if(!flag)
                return values[k];
            // wrap around to the first key
            i1 = 0;
            j1 = duration - times[k];
        }
        if(modes[k] == 0)
            if(type == 0)
                return Resources.interpolateColor(values[k], values[i1], l, j1);
            else
                return Resources.interpolate(values[k], values[i1], l, j1);
        else
            return -1;
    }

    public final int getKeyCount()
    {
        return times.length;
    }
}
