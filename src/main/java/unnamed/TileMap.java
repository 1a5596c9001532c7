package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	public GameScreen renderer;
	public int viewX;
	public int viewY;
	public int viewWidth;
	public int viewHeight;
	public int scrollX;
	public int scrollY;
	public int focusX;
	public int focusY;
	public int visibleWidth;
	public int visibleHeight;
	public int[][] regionBounds;
	public short[][][] tileLayers;
	public short[][][] cellLists;
	public short[][][] objectTables;
	public short[][] objectIds;
	public Image[][] tileImages;
	public int[][] layerInfo;
	public int mapHeight;
	public int mapWidth;
	public int imageTileWidth;
	public int cellWidth;
	public int cellHeight;
	public int imageColumns;
	public Image[] currentImages;
	public short[][] currentCells;
	public int[] cellCursor;
	public int[] tmpDelta;
	public int[] tmpStep;
	public int[] tmpPos;
	public int[] tmpVelocity;
	public int[] tmpAccum;
	public int[] tmpStepB;
	public int[] tmpPosB;
	public int[] tmpVelB;
	public static short flagBit1 = 1;
	public static short flagBit2 = 2;
	public static short flagBit4 = 4;
	public static short flagBit8 = 8;
	public static short flagBit64 = 64;
	public static short flagBit128 = 128;
	public static int flagMask = flagBit1 | flagBit2 | flagBit4 | flagBit8;
	public static int fixedShift = 10;
	public static int fixedOne = 1 << fixedShift;
	public static int layerBack = 1;
	public static int layerFront = 2;
	public boolean useOffscreen;
	public int clearColor;
	public boolean drawBackground;
	private static final int[] scratchA = new int[2];
	private static final int[] scratchB = new int[2];
	private static final int[] scratchC = new int[2];
	private static final int[] scratchD = new int[2];
	private static final int[] scratchE = new int[2];
	private static final int[] scratchF = new int[2];
	private static final int[] scratchG = new int[2];
	private static final int[] scratchH = new int[2];
	private static final Sprite scratchSprite = new Sprite();
	public static int[][] pathBuffer;
	
	public TileMap() {
		scrollX = 0;
		scrollY = 0;
		focusX = 0;
		focusY = 0;
		regionBounds = new int[2][2];
		tileLayers = null;
		cellLists = null;
		objectTables = null;
		objectIds = null;
		tileImages = null;
		layerInfo = null;
		mapHeight = 0;
		mapWidth = 0;
		cellCursor = new int[4];
		tmpDelta = new int[2];
		tmpStep = new int[2];
		tmpPos = new int[2];
		tmpVelocity = new int[2];
		tmpAccum = new int[2];
		tmpStepB = new int[2];
		tmpPosB = new int[2];
		tmpVelB = new int[2];
		useOffscreen = false;
		clearColor = 0;
		drawBackground = true;
		pathBuffer = new int[10][];
		for (int i = 0; i < pathBuffer.length; ++i) {
			pathBuffer[i] = new int[2];
		}
	}
	
	public final void setView(final GameScreen renderer, final int viewX, final int viewY, final int viewWidth, final int viewHeight) {
		this.renderer = renderer;
		this.viewX = viewX;
		this.viewY = viewY;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		if (useOffscreen) {
			Image.createImage(this.viewWidth, this.viewHeight);
		}
	}
	
	public final void addLayer(final int n, final Image[] array, final int n2, final int n3, final short[][] array2, final short[][] array3, final short[][] array4, final short[] array5) {
		defineLayer(n, array, n2, n3, n2, n3, n2 >> 1, n3 >> 1, array2, array3, array4, array5);
	}
	
	public final void defineLayer(final int n, final Image[] array, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final short[][] array2, final short[][] array3, final short[][] array4, final short[] array5) {
		if (layerInfo == null) {
			tileLayers = new short[1][][];
			cellLists = new short[1][][];
			objectTables = new short[1][][];
			objectIds = new short[1][];
			tileImages = new Image[1][];
			layerInfo = new int[1][];
		}
		(layerInfo[n] = new int[17])[0] = array2.length * n5;
		layerInfo[n][1] = array2[0].length * n4;
		layerInfo[n][2] = n3;
		layerInfo[n][3] = n2;
		layerInfo[n][4] = n7;
		layerInfo[n][5] = n6;
		layerInfo[n][6] = n5;
		layerInfo[n][7] = n4;
		layerInfo[n][9] = fixedOne;
		layerInfo[n][9] = fixedOne;
		layerInfo[n][10] = fixedOne;
		layerInfo[n][14] = 1024 * Math.min(layerInfo[n][5], layerInfo[n][4]);
		layerInfo[n][15] = 768 * Math.max(n4, n5);
		layerInfo[n][16] = 0;
		tileLayers[n] = array2;
		if (n == 0) {
			mapWidth = layerInfo[n][1];
			mapHeight = layerInfo[n][0];
			visibleWidth = Math.min(viewWidth, mapWidth);
			visibleHeight = Math.min(viewHeight, mapHeight);
		}
		tileImages[n] = array;
		layerInfo[n][8] = array[0].getWidth() / n4;
		cellLists[n] = array3;
		if (array4 != null) {
			objectTables[n] = array4;
			objectIds[n] = array5;
			layerInfo[n][11]  = 100;
			this.setLayerOffset(n, 100, 100);
		}
	}
	
	public final void scrollTo(final int scrollX, final int scrollY) {
		this.scrollX = scrollX;
		if (this.scrollX < 0) {
			this.scrollX = 0;
		} else if (this.scrollX + visibleWidth > mapWidth) {
			this.scrollX = mapWidth - visibleWidth;
		}
		this.scrollY = scrollY;
		if (this.scrollY < 0) {
			this.scrollY = 0;
		} else if (this.scrollY + visibleHeight > mapHeight) {
			this.scrollY = mapHeight - visibleHeight;
		}
		if (Math.abs(focusX - this.scrollX) <= 10) {
			Math.abs(focusY - this.scrollY);
		}
	}
	
	public final int[] getLayerInfo(final int n) {
		return layerInfo[n];
	}
	
	public final void paint(final Graphics graphics) {
		paintRegion(graphics, drawBackground, viewX, viewY, viewWidth, viewHeight);
	}
	
	private void paintRegion(final Graphics graphics, final boolean b, final int n, final int n2, final int n3, final int n4) {
		graphics.setClip(n, n2, n3, n4);
		if (b) {
			graphics.setColor(clearColor);
			graphics.fillRect(n, n2, n3, n4);
		}
		for (int numLayers = 1, i = 0; i < numLayers; ++i) {
			paintLayer(graphics, i, n, n2, n3, n4, layerBack);
			paintLayer(graphics, i, n, n2, n3, n4, layerFront);
		}
	}
	
	private void paintLayer(final Graphics graphics, final int n, int n2, int n3, int n4, int n5, final int n6) {
		final int[] array = layerInfo[n];
		final short[][] array2 = tileLayers[n];
		final short[][] array3 = objectTables[n];
		final short[] array4 = objectIds[n];
		final int length = array2[0].length;
		final int length2 = array2.length;
		imageTileWidth = array[3];
		cellHeight = array[6];
		cellWidth = array[7];
		imageColumns = array[8];
		currentImages = tileImages[n];
		currentCells = cellLists[n];
		final int startX = Math.max(0, scrollX + n2 - viewX);
		final int startY = Math.max(0, scrollY + n3 - viewY);
		splitPixel(n, startX, startY, cellCursor);
		final int n7 = n4 / cellWidth + ((n4 % cellWidth != 0) ? 1 : 0);
		final int n8 = n5 / cellHeight + ((n5 % cellHeight != 0) ? 1 : 0);
		if ((n6 & layerFront) != 0x0) {
			regionBounds[0][0] = startX;
			regionBounds[1][0] = n4;
			regionBounds[0][1] = startY;
			regionBounds[1][1] = n5;
			renderer.drawSprites(graphics, n, 9999);
		}
		int row = cellCursor[3];
		int cellY = n3 - cellCursor[1];
		int j2 = 0;
		while (j2++ <= n8) {
			final short[] array5 = array2[row];
			int col = cellCursor[2];
			int cellX = n2 - cellCursor[0];
			int n9 = 0;
			while (n9++ <= n7) {
				short n11 = array5[col];
				if (n11 < 0) {
					// negative codes refer to an object whose id picks the cell
					final short[] object = array3[-n11];
					n11 = 0;
					if (object[4] < array4.length) {
						n11 = array4[object[4]];
					}
				}
				if (n11 > 0) {
					paintCell(graphics, n11, cellX, cellY, n6);
				}
				if (++col >= length) {
					col = 0;
				}
				cellX += cellWidth;
			}
			++row;
			cellY += cellHeight;
			if (row >= length2) {
				row = 0;
				if (array[16] == 0) {
					j2 = n8 + 1;
				}
			}
		}
	}
	
	private void paintCell(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
		final short[] cell = currentCells[n];
		final short n5 = cell[11];
		if ((n4 & layerBack) != 0x0) {
			drawTile(graphics, cell[0], n2, n3, n5);
		}
		if ((n4 & layerFront) != 0x0) {
			drawTile(graphics, cell[1], n2, n3, n5);
		}
	}
	
	private void drawTile(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
		if (n != 0) {
			final Image strip = currentImages[n / imageColumns];
			graphics.drawRegion(strip, n % imageColumns * imageTileWidth, 0, imageTileWidth, strip.getHeight(), 0, n2, n3, 4 | 0x10);
		}
	}
	
	public final void locateCell(final int n, final int n2, final int n3, final int[] array) {
		final int[] array2 = layerInfo[n];
		array[4] = n;
		if (n2 >= 0 && n2 < tileLayers[n][0].length && n3 >= 0 && n3 < tileLayers[n].length) {
			array[0] = n2 * array2[7] + array2[5];
			array[1] = n3 * array2[6] + array2[4];
			array[2] = n2;
			array[3] = n3;
		} else {
			array[0] = 0;
			array[1] = 0;
			array[2] = -1;
			array[3] = -1;
		}
	}
	
	public final void locatePixel(final int n, final int n2, final int n3, final int[] array) {
		final int[] array2 = layerInfo[n];
		array[4] = n;
		if (n2 >= 0 && n2 < mapWidth && n3 >= 0 && n3 < mapHeight) {
			array[0] = n2 * array2[9] >> 10;
			array[1] = n3 * array2[10] >> 10;
			if (array2[16] != 0) {
				array[2] = array[0] % array2[1] / array2[7];
				array[3] = array[1] % array2[0] / array2[6];
			} else {
				array[2] = array[0] / array2[7];
				array[3] = array[1] / array2[6];
			}
			final int[] array3 = array;
			array3[0] -= array[0] % array2[7];
			final int[] array4 = array;
			array4[0] += array2[5];
			final int[] array5 = array;
			array5[1] -= array[1] % array2[6];
			final int[] array6 = array;
			array6[1] += array2[4];
		} else {
			array[0] = (array[1] = 0);
			array[3] = (array[2] = -1);
		}
	}
	
	public final void splitPixel(final int n, final int n2, final int n3, final int[] array) {
		final int[] array2 = layerInfo[n];
		int n4 = n2 * array2[9] >> 10;
		int n5 = n3 * array2[10] >> 10;
		if (array2[16] != 0) {
			n4 %= array2[1];
			n5 %= array2[0];
		}
		array[0] = n4 % array2[7];
		array[1] = n5 % array2[6];
		array[2] = n4 / array2[7];
		array[3] = n5 / array2[6];
	}
	
	public final short[] getCellEntry(final int[] array, final int[] array2) {
		short[] array3 = null;
		final int n = 0;
		final int n2 = array[4];
		final int cellCode = getCellCode(array);
		if (cellCode >= 0 && cellCode < cellLists[n2].length) {
			array3 = cellLists[n2][cellCode];
		}
		if (array2 != null) {
			array2[n] = cellCode;
		}
		return array3;
	}
	
	public final int getCellCode(final int[] array) {
		short n = 0;
		final int n2 = array[4];
		final int n3 = array[2];
		final int n4 = array[3];
		final short[][] array2 = tileLayers[n2];
		if (n3 >= 0 && n3 < array2[0].length && n4 >= 0 && n4 < array2.length && (n = array2[n4][n3]) < 0) {
			final short[] array3 = objectTables[n2][-n];
			final short[] array4 = objectIds[n2];
			if (array3[4] < objectIds[n2].length) {
				n = array4[array3[4]];
			} else {
				n = 0;
			}
		}
		return n;
	}
	
	public final int traceCollisions(final int n, final int[] array, final int[] array2, final int[][] array3, int n2) {
		final int length = array3.length;
		final int[] array4 = layerInfo[n];
		FixedMath.subtract(tmpDelta, array2, array);
		int length2;
		if ((length2 = FixedMath.length(tmpDelta)) > 0) {
			FixedMath.divide(tmpStep, tmpDelta, length2);
			int w = Integer.MAX_VALUE;
			int min = Math.min(array4[14], length2);
			int length3 = 0;
			FixedMath.copy(tmpPos, array);
			// walk the segment and record each distinct cell crossed
			while (min > 0 && n2 < length) {
				boolean b = true;
				locatePixel(n, tmpPos[0] >> 10, tmpPos[1] >> 10, array3[n2]);
				if (array3[n2][2] >= 0) {
					for (int i = n2 - 1; i >= 0; --i) {
						if (array3[i][0] == array3[n2][0] && array3[i][1] == array3[n2][1]) {
							b = false;
							break;
						}
					}
				} else {
					b = false;
				}
				if (b) {
					++n2;
				}
				if ((min = Math.min(min, length2 - length3)) != w) {
					w = min;
					FixedMath.scale(tmpVelocity, tmpStep, min);
				}
				FixedMath.add(tmpPos, tmpVelocity, tmpPos);
				length3 += min;
			}
		}
		return n2;
	}
	
	public final int traceSegment(final int n, final int[] array, final int[] array2, final int[] array3, final int[][] array4, final int n2, int n3) {
		int length;
		if ((length = FixedMath.length(array3)) > 0) {
			FixedMath.divide(tmpAccum, array3, length);
			int w = 0;
			int min = Math.min(layerInfo[n][14], length);
			FixedMath.copy(tmpPosB, array);
			FixedMath.copy(tmpVelB, array2);
			int length2 = 0;
			while (min > 0 && n3 < n2) {
				n3 = traceCollisions(n, tmpPosB, tmpVelB, array4, n3);
				if ((min = Math.min(min, length - length2)) != w) {
					w = min;
					FixedMath.scale(tmpStepB, tmpAccum, min);
				}
				FixedMath.add(tmpPosB, tmpStepB, tmpPosB);
				FixedMath.add(tmpVelB, tmpStepB, tmpVelB);
				length2 += min;
			}
		}
		return n3;
	}
	
	public final int isFlaggedCell(final int n, final int n2, final int[][] array) {
		int n3 = 0;
		if (n2 > 0) {
			final short n4 = cellLists[n][n2][11];
			if ((n4 & flagMask) != 0x0) {
				n3 = 1;
			}
		}
		return n3;
	}
	
	public final void setLayerOffset(final int n, final int n2, final int n3) {
		final int[] array = layerInfo[n];
		array[12] = n3;
		array[13] = n2;
	}
	
	public static final boolean collide(final Sprite sprite, final Sprite sprite2, final int[] array, final boolean b, final CollisionResult collisionResult) {
		boolean collideCircles = false;
		int length;
		if ((length = FixedMath.length(array)) > 0) {
			if (sprite.radius > 0 && sprite2.radius > 0) {
				collideCircles = collideCircles(sprite, sprite2, array, length, collisionResult);
			}
		} else {
			FixedMath.clear(array);
		}
		return collideCircles;
	}
	
	private static boolean collideCircles(final Sprite sprite, final Sprite sprite2, final int[] array, final int n, final CollisionResult collisionResult) {
		boolean b = false;
		final int[] array2 = scratchF;
		collisionResult.distance = 1024;
		FixedMath.subtract(scratchD, sprite2.position, sprite.position);
		final int n2 = n + sprite.radius + sprite2.radius;
		if (Math.abs(scratchD[0]) <= n2 && Math.abs(scratchD[1]) <= n2 && FixedMath.length(scratchD) <= n2) {
			FixedMath.set(scratchE, -array[0], -array[1]);
			int dot = FixedMath.dot(scratchE, scratchE);
			int n3 = FixedMath.dot(scratchE, scratchD) << 1;
			final int n4 = sprite.radius + sprite2.radius >> 5;
			int n5 = FixedMath.dot(scratchD, scratchD) - n4 * n4;
			if (n5 <= 0) {
				// already overlapping at the start of the move
				b = true;
				collisionResult.distance = 0;
			} else {
				if (dot >= 1024) {
					dot >>= 5;
					n3 >>= 5;
					n5 >>= 5;
				}
				// roots give the fraction of the move at which the circles touch
				int min;
				if (FixedMath.solveQuadratic(scratchG, dot, n3, n5) && (min = Math.min(scratchG[0], scratchG[1])) >= 0 && min <= 1024) {
					b = true;
					collisionResult.distance = min;
				}
			}
			if (b) {
				FixedMath.normalize(array2, array);
				collisionResult.hitPoint[0] = sprite.position[0] + (sprite.radius * array2[0] >> 10) + (collisionResult.distance * array[0] >> 10);
				collisionResult.hitPoint[1] = sprite.position[1] + (sprite.radius * array2[1] >> 10) + (collisionResult.distance * array[1] >> 10);
				FixedMath.subtract(collisionResult.hitNormal, sprite2.position, collisionResult.hitPoint);
				FixedMath.set(collisionResult.hitNormal, -collisionResult.hitNormal[1], collisionResult.hitNormal[0]);
			}
		}
		return b;
	}
	
	public final boolean sweepSprite(final Sprite sprite, final int n, final int[] array, final boolean b, final int[][] array2, final int[] array3, final CollisionResult collisionResult) {
		boolean b2 = false;
		int n2;
		if ((n2 = FixedMath.length(array)) > 0) {
			FixedMath.divide(scratchC, array, n2);
			FixedMath.scale(scratchH, scratchC, n2 + sprite.radius);
			FixedMath.copy(scratchA, sprite.position);
			FixedMath.copy(scratchB, sprite.position);
			FixedMath.scale(scratchE, scratchC, sprite.radius);
			FixedMath.set(scratchE, -scratchE[1], scratchE[0]);
			FixedMath.add(scratchA, scratchA, scratchE);
			FixedMath.subtract(scratchB, scratchB, scratchE);
			array3[0] = traceSegment(n, scratchA, scratchB, scratchH, array2, array3[0], 0);
			for (int i = 0; i < array3[0]; ++i) {
				final int[] array4 = array2[i];
				final int cellCode;
				if ((cellCode = getCellCode(array4)) > 0) {
					if (-cellCode != scratchSprite.animId) {
						final int n4 = getLayerInfo(n)[15];
						final boolean flaggedCell = isFlaggedCell(n, cellCode, pathBuffer) > 0;
						scratchSprite.animId= -cellCode;
						scratchSprite.stepCounter= -cellCode;
						scratchSprite.setRadius(0, flaggedCell? n4 : 0, pathBuffer, flaggedCell? 1 : 0);
					}
					scratchSprite.setFixedPosition(array4[0] << 10, array4[1] << 10);
					if (sprite.radius > 0 && scratchSprite.radius > 0) {
						b2 = collideCircles(sprite, scratchSprite, array, n2, collisionResult);
					}
					if (b2) {
						collisionResult.cellX = array4[2];
						collisionResult.cellY = array4[3];
						return b2;
					}
				}
			}
		}
		return b2;
	}
	
	public final void reset() {
		cellLists = objectTables = tileLayers = null;
		layerInfo = null;
		objectIds = null;
		tileImages = null;
	}
	
}
