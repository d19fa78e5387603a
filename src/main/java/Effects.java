/**
 * Sprites that fly across the screen. A slot holds: 0 kind (0 free, 1 flying), 1-2 from x, y,
 * 3-4 to x, y, 5 time, 6 duration, 7 HUD sprite, 8 layer (0 to 2).
 */
public final class Effects {

	static int[][] slots;

	/** Starts a flight in the first free slot; with none free it is dropped. */
	public static void start(int fromX, int fromY, int toX, int toY, int duration, int sprite, int layer) {
		// slots must be allocated before the first start.
		for(int i = 0; i < slots.length; i++) {
			int[] s = slots[i];
			if(s[0] == 0) {
				s[0] = 1;
				s[1] = fromX;
				s[2] = fromY;
				s[3] = toX;
				s[4] = toY;
				s[5] = 0;
				s[6] = duration;
				s[7] = sprite;
				s[8] = layer;
				return;
			}
		}
	}

	public static void update(int step) {
		for(int i = 0; i < slots.length; i++)
			if(slots[i][0] != 0 && (slots[i][5] += step) >= slots[i][6])
				slots[i][0] = 0;
	}
}
