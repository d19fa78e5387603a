/**
 * The game loop's clock: each step is the time since the one before.
 */
public final class Main {

	static Main instance = new Main();
	private long last = System.currentTimeMillis();

	/** Starts counting anew, so that the first step after a pause is not one long step. */
	public final void reset() {
		last = System.currentTimeMillis();
	}

	/**
	 * Milliseconds since the last step or reset, or since the clock was made, cut to an int.
	 */
	public final int step() {
		long now = System.currentTimeMillis();
		int delta = (int)(now - last);
		last = now;
		return delta;
	}
}
