/*
 * Computes steering corrections for sprites. Each method zeroes the shared static steerX and
 * steerY, then sets them to a desired velocity minus the sprite's current velocity, for the caller
 * to read afterwards. seek heads for a target and slows inside slowRadius. steerBounded pushes
 * away from a nearby sprite, and steerAxis pushes away only on axes where the push opposes or
 * outruns the current velocity. probe is a spare Sprite created at class load.
 */
package unnamed;

public final class Steering {
	
	public static int steerX;public static int steerY;
	public static final Sprite probe;
	
	public static final void seek(final Sprite sprite, final Sprite target, final int elapsed, final int slowRadius, int stopRadius) {
		Steering.steerY = 0;
		Steering.steerX = 0;
		final int dx = target.posX - sprite.posX;
		final int dy = target.posY - sprite.posY;
		final int distanceSq = dx * dx + dy * dy;
		int desiredX = 0;
		int desiredY = 0;
		stopRadius >>= 10;
		// Inside stopRadius the desired velocity stays zero, so the steer simply cancels the
		// current velocity.
		if (distanceSq > stopRadius * stopRadius) {
			final int distance = FixedMath.sqrt(distanceSq);
			if (distance > stopRadius) {
				int speed = 40960;
				if (slowRadius >> 10 > distance) {
					// Within slowRadius the speed covers the remaining gap in one elapsed step:
					// distance 20, stopRadius 4 and elapsed 512 give 16384 / 512 = 32.
					speed = (distance - stopRadius << 10) / elapsed;
				}
				desiredX = dx * speed / distance;
				desiredY = dy * speed / distance;
			}
		}
		Steering.steerX = desiredX - sprite.velX;
		Steering.steerY = desiredY - sprite.velY;
	}
	
	public static final boolean steerBounded(final Sprite sprite, final Sprite other, final int elapsed, final int innerRadius, final int outerRadius, final int gain, final boolean pushX) {
		Steering.steerY = 0;
		Steering.steerX = 0;
		int dx = sprite.position[0] - other.position[0];
		int dy = sprite.position[1] - other.position[1];
		final int absX = Math.abs(dx);
		final int absY = Math.abs(dy);
		// When both offsets are under one pixel, the chosen axis is forced to one pixel with its
		// sign kept, so the later division by distance has a nonzero divisor.
		if (absX < 1024 && absY < 1024) {
			if (pushX) {
				dx = (absX == dx) ? (1 << 10) : (-1 << 10);
			} else {
				dy = (absY == dy) ? (1 << 10) : -1024;
			}
		}
		final int distanceSq = (dx >> 5) * (dx >> 5) + (dy >> 5) * (dy >> 5);
		final int outer = outerRadius >> 5;
		if (distanceSq > outer * outer) {
			// Beyond outerRadius nothing is steered and false is returned. Between the inner and
			// outer radii the desired velocity is zero, so the steer only cancels velocity.
			return false;
		}
		int desiredX = 0;
		int desiredY = 0;
		final int inner = innerRadius >> 5;
		if (distanceSq < inner * inner) {
			final int distance = FixedMath.sqrtScaled(distanceSq);
			// Aims for the distance a quarter of the way from innerRadius to outerRadius: 4096 and
			// 8192 give 5120, minus the current distance.
			final int push = (innerRadius * 3 + outerRadius >> 2) - distance;
			final int speed = (push * gain >> 10 << 10) / elapsed;
			desiredX = dx * speed / distance;
			desiredY = dy * speed / distance;
		}
		Steering.steerX = desiredX - sprite.velX;
		Steering.steerY = desiredY - sprite.velY;
		return true;
	}
	
	public static final void steerAxis(final Sprite sprite, final Sprite other, final int elapsed, int radius, final int gain, final boolean pushX) {
		Steering.steerY = 0;
		Steering.steerX = 0;
		int dx = sprite.position[0] - other.position[0];
		int dy = sprite.position[1] - other.position[1];
		final int absX = Math.abs(dx);
		final int absY = Math.abs(dy);
		if (absX < 1024 && absY < 1024) {
			if (pushX) {
				dx = ((absX == dx) ? (1 << 10) : (-1 << 10));
			} else {
				dy = ((absY == dy) ? (1 << 10) : (-1 << 10));
			}
		}
		final int distanceSq = (dx >> 5) * (dx >> 5) + (dy >> 5) * (dy >> 5);
		// Outside radius the steer stays zero.
		if (distanceSq > (radius >> 5) * (radius >> 5)) {
			return;
		}
		final int distance = FixedMath.sqrtScaled(distanceSq);
		final int push = (radius - distance) * gain >> 10;
		final int speed = (push << 10) / elapsed;
		final int desiredX = dx * speed / distance;
		final int desiredY = dy * speed / distance;
		final int desiredXScaled = desiredX >> 5;
		final int desiredYScaled = desiredY >> 5;
		final int velXScaled = sprite.velX >> 5;
		final int velYScaled = sprite.velY >> 5;
		// only steer an axis that opposes or exceeds the current velocity
		int steerXAxis = 0;
		// Opposite signs give a negative product. An axis is also steered when the push is faster
		// than its current velocity; otherwise that axis keeps zero steer.
		if (desiredXScaled * velXScaled < 0) {
			steerXAxis = 1;
		} else if (Math.abs(desiredX) > Math.abs(sprite.velX)) {
			steerXAxis = 1;
		}
		int steerYAxis = 0;
		if (desiredYScaled * velYScaled < 0) {
			steerYAxis = 1;
		} else if (Math.abs(desiredY) > Math.abs(sprite.velY)) {
			steerYAxis = 1;
		}
		if (steerXAxis != 0) {
			Steering.steerX = desiredX - sprite.velX;
		}
		if (steerYAxis != 0) {
			Steering.steerY = desiredY - sprite.velY;
		}
	}
	
	static {
		probe = new Sprite();
	}
	
}
