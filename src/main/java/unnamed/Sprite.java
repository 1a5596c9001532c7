/*
 * Represents a moving, drawable object whose position and velocity are fixed point, 1024 units per
 * pixel. Each tick, integrateVelocity adds acceleration to velocity. Then updateMotion caps the
 * speed, chooses a facing and animation frame, and moves the sprite via translate. Every position
 * write passes through setFixedPosition, which applies any setBounds limits and refreshes the
 * whole-pixel posX and posY that paint draws from.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	public int idleTime;
	public int moveAccum=0;
	public int facing=0;
	public int posX;
	public int posY;
	public int originX;
	public int drawOffsetX;
	public int drawOffsetY;
	public int[] position;
	public int[] velocity;
	public int radius;
	public int animTime=0;
	public int animCount=0;
	public int scale=1024;
	public int stateTimer;
	public int animId;
	public Image image;
	public int frame;
	public int frameRows;
	public int frameWidth;
	public int frameHeight;
	public int moveMode;
	public boolean hasTarget;
	public boolean moving;
	public int speed;
	public int type;
	public int stepCounter;
	public boolean clamped;
	public int maxX;
	public int maxY;
	public int velX;
	public int velY;
	public int accelX;
	public int accelY;
	public int spawnDepth;
	public int cycleCount;
	public int blastRange;
	
	public Sprite() {
		image = null;
		frame = 0;
		frameRows = 1;
		moving = false;
		speed = 0;
		stepCounter = 0;
		clamped = false;
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;
		position = new int[2];
		velocity = new int[2];
		resetMotion();
	}
	
	public final void resetMotion() {
		stepCounter = 0;
		hasTarget = false;
		moving = false;
		clamped = false;
		maxX = 0;
		maxY = 0;
		moveMode = 0;
		accelY = 0;
		accelX = 0;
		velY = 0;
		velX = 0;
	}
	
	public final void setPosition(final int x, final int y) {
		// Whole pixels become fixed point, so x = 3 is stored as 3072.
		setFixedPosition(x << 10, y << 10);
	}
	
	public final void setFixedPosition(int x, int y) {
		// Clamping applies only after setBounds has been called, and the limits are inclusive, so
		// x stays within 0..maxX.
		if (clamped) {
			if (x < 0) {
				x = 0;
			} else if (x > maxX) {
				x = maxX;
			}
			if (y < 0) {
				y = 0;
			} else if (y > maxY) {
				y = maxY;
			}
		}
		position[0] = x;
		posX = x >> 10;
		position[1] = y;
		posY = y >> 10;
	}
	
	public final void setBounds(final int width, final int height) {
		clamped = true;
		maxX = width << 10;
		maxY = height << 10;
	}
	
	public final void setDrawOffset(final int drawOffsetX, final int drawOffsetY) {
		this.drawOffsetX = drawOffsetX;
		this.drawOffsetY = drawOffsetY;
	}
	
	public final void setRadius(final int index, final int radius, final int[][] array, final int n) {
		this.radius = radius;
	}
	
	public final void translate(final int dx, final int dy) {
		setFixedPosition(position[0] + dx, position[1] + dy);
	}
	
	public final void setImage(final Image image, final int frameRows) {
		try {
			this.image = image;
			this.frameRows = frameRows;
			frameWidth = this.image.getWidth();
			// Frames are stacked vertically, so a 128-pixel-tall image with 4 rows gives 32-pixel
			// frames. A failure, such as a null image, is only logged.
			frameHeight = this.image.getHeight() / frameRows;	
		} catch (Throwable t) {
			System.out.println("error, setImage(img," + frameRows + "), type = " + this.type);
			t.printStackTrace();
		}
	}
	
	public final void paint(final Graphics graphics, final int scrollX, final int scrollY) {
		final int x = posX - scrollX;
		final int y = posY - scrollY;
		if (image != null) {
			if (frameRows > 1) {
				boolean wrapped = false;
				// A frame past the last row folds back to 4 + frame % 4 (frame 9 becomes 5) and is
				// drawn with the wrapped flag set.
				if (frame >= frameRows) {
					switch (type) {
						case 0:
						case 1: {
							frame = 4 + frame % 4;
							break;
						}
						case 2: {
							frame = 4 + frame % 4;
							break;
						}
						case 3: {
							frame = 4 + frame % 4;
							break;
						}
					}
					wrapped = true;
				}
				GameScreen.drawClipped(graphics, image, frame, frameWidth, frameHeight, x + drawOffsetX, y + drawOffsetY, 3, wrapped, true);
			} else {
				// Anchor 3 is HCENTER | VCENTER, so the image is centred on the sprite's pixel
				// position plus the draw offset.
				graphics.drawImage(image, x + drawOffsetX, y + drawOffsetY, 3);
			}
		}
	}
	
	public final void integrateVelocity(final int elapsed) {
		velX += accelX;
		velY += accelY;
	}
	
	public final void updateMotion(final int elapsed) {
		// The cap is 40960 on velX's scale. Components are shifted right by 5 before squaring, so
		// the squared cap is (40960 >> 5)^2 = 1280^2.
		final int maxLengthSq = 1638400;
		final int xSq = (velX >> 5) * (velX >> 5);
		final int ySq = (velY >> 5) * (velY >> 5);
		final int lengthSq = xSq + ySq;
		int speed = FixedMath.sqrtScaled(lengthSq);
		// cap the speed
		if (lengthSq > maxLengthSq) {
			// Multiplying each component by 40960 / speed shrinks the velocity to the cap while
			// keeping its direction.
			velX = velX * 40960 / speed;
			velY = velY * 40960 / speed;
			speed = 40960;
		}
		// Types 0 and 1 count as moving at any nonzero speed, while other types stop below 200;
		// idleTime grows while stopped.
		if (speed == 0 || (speed < 200 && type != 1 && type != 0)) {
			moveAccum = 0;
			moving = false;
			idleTime+= elapsed;
		} else {
			// Facing changes only above 10240, so slow drift keeps the last facing. The larger
			// component decides: 1 right, 3 left, 2 down (positive y), 0 up.
			if (speed > 10240) {
				if (xSq >= ySq) {
					if (velX > 0) {
						facing = 1;
					} else {
						facing = 3;
					}
				} else if (velY > 0) {
					facing = 2;
				} else {
					facing = 0;
				}
			}
			// Distance moved, scaled by elapsed / 1024, builds up here; once it passes 3000 the
			// walk cycle advances one frame.
			moveAccum+= speed * elapsed >> 10;
			moving = true;
			idleTime = 0;
		}
		int framesPerFacing = 0;
		switch (type) {
			case 0:
			case 1: {
				framesPerFacing = 4;
				break;
			}
			case 2:
			case 3: {
				framesPerFacing = 4;
				break;
			}
			default: {
				framesPerFacing = 1;
				break;
			}
		}
		if (moveMode != 1 && moveMode != 2 && moveMode != 5) {
			if (moving) {
				int step;
				if (moveAccum > 3000) {
					step = (frame + 1) % framesPerFacing;
					moveAccum = 0;
				} else {
					step = frame % framesPerFacing;
				}
				// Frames are grouped by facing: facing 2, frame 9 and a full accumulator give step
				// (9 + 1) % 4 = 2 and frame 8 + 2 = 10.
				frame = facing * framesPerFacing + step;
			} else {
				frame = facing * framesPerFacing + 1;
			}
		}
		// Displacement is velocity times elapsed / 1024, so velX 2048 with elapsed 512 moves 1024
		// units, which is one pixel.
		translate(velX * elapsed >> 10, velY * elapsed >> 10);
	}
	
}
