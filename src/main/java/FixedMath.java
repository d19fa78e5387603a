/**
 * Products and quotients in 20.12 fixed point (4096 is 1.0).
 */
public final class FixedMath {

	public static int mul(int a, int b) {
		// The long stops the product from overflowing: 2.0 × 3.0 is 8192 × 12288 >> 12 = 24576,
		// which is 6.0.
		return (int)(((long)a * b) >> 12);
	}

	public static int div(int a, int b) {
		// A b of 0 throws ArithmeticException.
		return (int)(((long)a << 12) / b);
	}
}
