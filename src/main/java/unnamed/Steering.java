package unnamed;

public final class Steering {
	
	public static int steerX;public static int steerY;
	public static final Sprite probe;
	
	public static final void seek(final Sprite sprite, final Sprite sprite2, final int n, final int n2, int n3) {
		Steering.steerY = 0;
		Steering.steerX = 0;
		final int n4 = sprite2.posX - sprite.posX;
		final int n5 = sprite2.posY - sprite.posY;
		final int n7 = n4 * n4 + n5 * n5;
		final int n6 = 0;
		int n9 = 0;
		int n10 = 0;
		n3 >>= 10;
		if (n7 > n3 * n3) {
			final int sqrt = FixedMath.sqrt(n7);
			if (sqrt > n3) {
				int n11 = 40960;
				if (n2 >> 10 > sqrt) {
					n11 = (sqrt - n3 << 10) / n;
				}
				n9 = n4 * n11 / sqrt;
				n10 = n5 * n11 / sqrt;
			}
		}
		Steering.steerX = n9 - sprite.velX;
		Steering.steerY = n10 - sprite.velY;
	}
	
	public static final boolean steerBounded(final Sprite sprite, final Sprite sprite2, final int n, final int n2, final int n3, final int n4, final boolean b) {
		Steering.steerY = 0;
		Steering.steerX = 0;
		int n5 = sprite.position[0] - sprite2.position[0];
		int n6 = sprite.position[1] - sprite2.position[1];
		final int abs = Math.abs(n5);
		final int abs2 = Math.abs(n6);
		if (abs < 1024 && abs2 < 1024) {
			if (b) {
				n5 = (abs == n5) ? (1 << 10) : (-1 << 10);
			} else {
				n6 = (abs2 == n6) ? (1 << 10) : -1024;
			}
		}
		final int n7 = n5 >> 5;
		final int n8 = n5 >> 5;
		final int n9 = n6 >> 5;
		final int n10 = n6 >> 5;
		final int n11 = n7 * n8 + n9 * n10;
		final int n12 = n3 >> 5;
		if (n11 > n12 * n12) {
			return false;
		}
		int n13 = 0;
		int n14 = 0;
		final int n15 = n2 >> 5;
		if (n11 < n15 * n15) {
			final int sqrtScaled = FixedMath.sqrtScaled(n11);
			final int n16 = (n2 * 3 + n3 >> 2) - sqrtScaled;
			final int n17 = (n16 * n4 >> 10 << 10) / n;
			n13 = n5 * n17 / sqrtScaled;
			n14 = n6 * n17 / sqrtScaled;
		}
		Steering.steerX = n13 - sprite.velX;
		Steering.steerY = n14 - sprite.velY;
		return true;
	}
	
	public static final void steerAxis(final Sprite sprite, final Sprite sprite2, final int n, int n2, final int n3, final boolean b) {
		Steering.steerY = 0;
		Steering.steerX = 0;
		int n4 = sprite.position[0] - sprite2.position[0];
		int n5 = sprite.position[1] - sprite2.position[1];
		final int abs = Math.abs(n4);
		final int abs2 = Math.abs(n5);
		if (abs < 1024 && abs2 < 1024) {
			if (b) {
				n4 = ((abs == n4) ? (1 << 10) : (-1 << 10));
			} else {
				n5 = ((abs2 == n5) ? (1 << 10) : (-1 << 10));
			}
		}
		final int n6 = n4 >> 5;
		final int n7 = n4 >> 5;
		final int n8 = n5 >> 5;
		final int n9 = n5 >> 5;
		final int n10 = n6 * n7 + n8 * n9;
		if (n10 > (n2 >> 5) * (n2 >> 5)) {
			return;
		}
		final int n11 = 0;
		final int n12 = 0;
		final int sqrtScaled = FixedMath.sqrtScaled(n10);
		final int n13 = (n2 - sqrtScaled) * n3 >> 10;
		final int n14 = (n13 << 10) / n;
		final int n15 = n4 * n14 / sqrtScaled;
		final int n16 = n5 * n14 / sqrtScaled;
		final int n17 = n15 >> 5;
		final int n18 = n16 >> 5;
		final int n19 = sprite.velX >> 5;
		final int n20 = sprite.velY >> 5;
		// only steer an axis that opposes or exceeds the current velocity
		int n21 = 0;
		if (n17 * n19 < 0) {
			n21 = 1;
		} else if (Math.abs(n15) > Math.abs(sprite.velX)) {
			n21 = 1;
		}
		int n22 = 0;
		if (n18 * n20 < 0) {
			n22 = 1;
		} else if (Math.abs(n16) > Math.abs(sprite.velY)) {
			n22 = 1;
		}
		if (n21 != 0) {
			Steering.steerX = n15 - sprite.velX;
		}
		if (n22 != 0) {
			Steering.steerY = n16 - sprite.velY;
		}
	}
	
	static {
		probe = new Sprite();
		new Sprite();
	}
	
}
