import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The frame sets loaded so far, by id (pack << 16 | entry), with their reference counts. A pack
 * is the resource /f{pack}.bin: a short entry count, then per entry a short entry number, an int
 * byte length and that many bytes of one Bounds.
 */
public final class Sprites {

	private static Hashtable sets = new Hashtable();

	public static Bounds[] load(int id) {
		// One frame set in an array, never compressed.
		return new Bounds[] { get(id, false) };
	}

	public static Bounds[] load(int[] ids) {
		Bounds[] result = new Bounds[ids.length];
		for(int i = 0; i < ids.length; i++)
			result[i] = get(ids[i], false);
		return result;
	}

	static Bounds get(int id, boolean compress) {
		Integer key = new Integer(id);
		// A set found here is returned as it is; get does not change its reference count.
		Bounds b = (Bounds)sets.get(key);
		if(b != null)
			return b;
		try {
			DataInputStream in = new DataInputStream(Sprites.class.getResourceAsStream("/f" + (id >> 16) + ".bin"));
			try {
				// Entries are scanned in file order; the first with the wanted number wins, and
				// the others are skipped by their length.
				for(int n = in.readShort(); n > 0; n--) {
					int entry = in.readShort();
					int size = in.readInt();
					if(entry == (id & 0xffff)) {
						b = new Bounds(in, compress);
						sets.put(key, b);
						return b;
					}
					in.skipBytes(size);
				}
			} finally {
				in.close();
			}
		} catch(IOException e) {
		}
		// Reached when the pack cannot be read or holds no such entry.
		throw new RuntimeException("frame set " + (id >> 16) + ":" + (id & 0xffff));
	}

	public static void retain(Bounds b, int count) {
		b.references += count;
	}

	/** Forgets the sets nothing holds any more. */
	public static void purge() {
		for(Enumeration e = sets.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			// Sets never retained, still at a count of 0, go too.
			if(((Bounds)sets.get(key)).references <= 0)
				sets.remove(key);
		}
	}
}
