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
		final int n = 0;
		maxX = n;
		maxY = n;
		moveMode = 0;
		final int n2 = 0;
		accelY = n2;
		accelX = n2;
		final int n3 = 0;
		velY = n3;
		velX = n3;
	}
	
	public final void setPosition(final int n, final int n2) {
		setFixedPosition(n << 10, n2 << 10);
	}
	
	public final void setFixedPosition(int n, int n2) {
		if (clamped) {
			if (n < 0) {
				n = 0;
			} else if (n > maxX) {
				n = maxX;
			}
			if (n2 < 0) {
				n2 = 0;
			} else if (n2 > maxY) {
				n2 = maxY;
			}
		}
		position[0] = n;
		posX = n >> 10;
		position[1] = n2;
		posY = n2 >> 10;
	}
	
	public final void setBounds(final int n, final int n2) {
		clamped = true;
		maxX = n << 10;
		maxY = n2 << 10;
	}
	
	public final void setDrawOffset(final int drawOffsetX, final int drawOffsetY) {
		this.drawOffsetX = drawOffsetX;
		this.drawOffsetY = drawOffsetY;
	}
	
	public final void setRadius(final int index, final int radius, final int[][] array, final int n) {
		this.radius = radius;
	}
	
	public final void translate(final int n, final int n2) {
		setFixedPosition(position[0] + n, position[1] + n2);
	}
	
	public final void setImage(final Image image, final int frameRows) {
		try {
			this.image = image;
			this.frameRows = frameRows;
			frameWidth = this.image.getWidth();
			frameHeight = this.image.getHeight() / frameRows;	
		} catch (Throwable t) {
			System.out.println("error, setImage(img," + frameRows + "), type = " + this.type);
			t.printStackTrace();
		}
	}
	
	public final void paint(final Graphics graphics, final int n, final int n2) {
		final int n3 = 0;
		final int n4 = posX - n;
		final int n5 = posY - n2;
		if (image != null) {
			if (frameRows > 1) {
				boolean b = false;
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
					b = true;
				}
				GameScreen.drawClipped(graphics, image, frame, frameWidth, frameHeight, n4 + drawOffsetX, n5 + drawOffsetY, 3, b, true);
			} else {
				graphics.drawImage(image, n4 + drawOffsetX, n5 + drawOffsetY, 3);
			}
		}
	}
	
	public final void integrateVelocity(final int n) {
		final int accelX = this.accelX;
		final int accelY = this.accelY;
		velX += accelX;
		velY += accelY;
	}
	
	public final void updateMotion(final int n) {
		final int n2 = 1638400;
		final int n3 = (velX >> 5) * (velX >> 5);
		final int n4 = (velY >> 5) * (velY >> 5);
		final int lengthSq = n3 + n4;
		int n5 = FixedMath.sqrtScaled(lengthSq);
		// cap the speed
		if (lengthSq > n2) {
			velX = velX * 40960 / n5;
			velY = velY * 40960 / n5;
			n5 = 40960;
		}
		if (n5 == 0 || (n5 < 200 && type != 1 && type != 0)) {
			moveAccum = 0;
			moving = false;
			idleTime+= n;
		} else {
			if (n5 > 10240) {
				if (n3 >= n4) {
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
			moveAccum+= n5 * n >> 10;
			moving = true;
			idleTime = 0;
		}
		final int n6 = 1;
		int n7 = 0;
		int n8 = 0;
		switch (type) {
			case 0:
			case 1: {
				n7 = 4;
				n8 = 0;
				n8 = 0;
				break;
			}
			case 2:
			case 3: {
				n7 = 4;
				n8 = 0;
				n8 = 0;
				break;
			}
			default: {
				n7 = n6;
				n8 = n6;
				n8 = n6;
				break;
			}
		}
		if (moveMode != 1 && moveMode != 2 && moveMode != 5) {
			if (moving) {
				int n9;
				if (moveAccum > 3000) {
					n9 = (frame + 1) % n7;
					moveAccum = 0;
				} else {
					n9 = frame % n7;
				}
				frame = facing * n7 + n9;
			} else {
				frame = facing * n7 + 1;
			}
		}
		translate(velX * n >> 10, velY * n >> 10);
	}
	
}
