package unnamed;

public final class FixedMath2 {
	
	public static final int sqrt(final int n) {
		return FixedMath.isqrt(n);
	}
	
	public static final int sqrtScaled(final int n) {
		return sqrt(n) << 5;
	}
	
}
