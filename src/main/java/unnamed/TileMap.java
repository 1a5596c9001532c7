/*
 * Stores the tile layers of a scrolling map, draws them, converts between pixel and cell
 * coordinates, and sweeps moving circles against map cells and other sprites. defineLayer fills
 * the per-layer arrays and a 17-slot layerInfo record, which the painting, lookup and tracing
 * methods read; layer 0 also sets the map size that scrollTo clamps against. paint clears the
 * view, then draws the back and front parts of the visible cells from the scroll position, calling
 * the GameScreen to draw sprites before the front tiles. sweepSprite collects the cells under a
 * moving sprite's swept band and tests each flagged cell as a circle through collideCircles,
 * reporting the first hit in a CollisionResult. Working values live in shared scratch arrays that
 * each call overwrites.
 */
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
	/**
	 * Per layer, rows of cell codes: a positive code indexes cellLists, a negative code indexes
	 * objectTables, and 0 is empty.
	 */
	public short[][][] tileLayers;
	/**
	 * Each cell entry holds its back tile at [0], its front tile at [1] and its flags at [11].
	 */
	public short[][][] cellLists;
	public short[][][] objectTables;
	public short[][] objectIds;
	public Image[][] tileImages;
	/**
	 * Per-layer record: [0] and [1] are the height and width in pixels, [3] is the image tile
	 * width, [4] and [5] are y and x offsets added to cell origins, [6] and [7] are the cell
	 * height and width, [8] is tiles per image strip, [9] and [10] are x and y scales with 1024 as
	 * 1.0, [14] is the trace step, [15] is the flagged-cell radius, and a nonzero [16] makes the
	 * layer wrap.
	 */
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
	/**
	 * A cell whose flags have any of the low four bits set counts as flagged in isFlaggedCell.
	 */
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
	/**
	 * Ten two-element arrays, reallocated by each new TileMap.
	 */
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
		// Makes the cell size equal the image tile size and the offset half a cell, so 16 by 16
		// tiles get offset 8 and located positions fall at cell centres.
		defineLayer(n, array, n2, n3, n2, n3, n2 >> 1, n3 >> 1, array2, array3, array4, array5);
	}
	
	public final void defineLayer(final int n, final Image[] array, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final short[][] array2, final short[][] array3, final short[][] array4, final short[] array5) {
		// The first call allocates arrays with a single slot, so only layer 0 fits.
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
		// The trace step is the smaller offset in fixed point: an offset of 8 gives 8192, or 8
		// pixels.
		layerInfo[n][14] = 1024 * Math.min(layerInfo[n][5], layerInfo[n][4]);
		// The collision radius is three quarters of the larger cell side: 16 gives 12288, or 12
		// pixels.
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
		// Tiles per strip comes from the first image's width divided by the cell width.
		layerInfo[n][8] = array[0].getWidth() / n4;
		cellLists[n] = array3;
		if (array4 != null) {
			objectTables[n] = array4;
			objectIds[n] = array5;
			layerInfo[n][11]  = 100;
			this.setLayerOffset(n, 100, 100);
		}
	}
	
	/**
	 * Keeps the view inside the map: with a map 480 wide and 240 visible, a request of 300 becomes
	 * 240, and a request of -5 becomes 0.
	 */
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
	
	/**
	 * The clip is set before filling. All back tiles are drawn before the front pass, so sprites
	 * and front tiles overlay them.
	 */
	private void paintRegion(final Graphics graphics, final boolean clear, final int x, final int y, final int width, final int height) {
		graphics.setClip(x, y, width, height);
		if (clear) {
			graphics.setColor(clearColor);
			graphics.fillRect(x, y, width, height);
		}
		for (int numLayers = 1, i = 0; i < numLayers; ++i) {
			paintLayer(graphics, i, x, y, width, height, layerBack);
			paintLayer(graphics, i, x, y, width, height, layerFront);
		}
	}
	
	private void paintLayer(final Graphics graphics, final int layer, int x, int y, int width, int height, final int parts) {
		final int[] info = layerInfo[layer];
		final short[][] tiles = tileLayers[layer];
		final short[][] objects = objectTables[layer];
		final short[] ids = objectIds[layer];
		final int columns = tiles[0].length;
		final int rows = tiles.length;
		imageTileWidth = info[3];
		cellHeight = info[6];
		cellWidth = info[7];
		imageColumns = info[8];
		currentImages = tileImages[layer];
		currentCells = cellLists[layer];
		// Converts the screen region into map pixels from the scroll position.
		final int startX = Math.max(0, scrollX + x - viewX);
		final int startY = Math.max(0, scrollY + y - viewY);
		splitPixel(layer, startX, startY, cellCursor);
		// Rounds up, so a width of 100 with 16-pixel cells needs 7 columns.
		final int visibleColumns = width / cellWidth + ((width % cellWidth != 0) ? 1 : 0);
		final int visibleRows = height / cellHeight + ((height % cellHeight != 0) ? 1 : 0);
		// On the front pass, sprites are drawn first, so the front tiles drawn below cover them.
		if ((parts & layerFront) != 0x0) {
			regionBounds[0][0] = startX;
			regionBounds[1][0] = width;
			regionBounds[0][1] = startY;
			regionBounds[1][1] = height;
			renderer.drawSprites(graphics, layer, 9999);
		}
		int row = cellCursor[3];
		int cellY = y - cellCursor[1];
		int drawnRows = 0;
		// Runs visibleRows + 1 times, since the first row may be only partly visible.
		while (drawnRows++ <= visibleRows) {
			final short[] tileRow = tiles[row];
			int col = cellCursor[2];
			int cellX = x - cellCursor[0];
			int drawnColumns = 0;
			while (drawnColumns++ <= visibleColumns) {
				short code = tileRow[col];
				if (code < 0) {
					// negative codes refer to an object whose id picks the cell
					final short[] object = objects[-code];
					code = 0;
					// An object id outside objectIds leaves code 0, so nothing is drawn.
					if (object[4] < ids.length) {
						code = ids[object[4]];
					}
				}
				if (code > 0) {
					paintCell(graphics, code, cellX, cellY, parts);
				}
				if (++col >= columns) {
					col = 0;
				}
				cellX += cellWidth;
			}
			++row;
			cellY += cellHeight;
			// Past the last row, a non-wrapping layer stops, while a wrapping one continues from
			// row 0.
			if (row >= rows) {
				row = 0;
				if (info[16] == 0) {
					drawnRows = visibleRows + 1;
				}
			}
		}
	}
	
	private void paintCell(final Graphics graphics, final int code, final int x, final int y, final int parts) {
		final short[] cell = currentCells[code];
		final short cellFlags = cell[11];
		if ((parts & layerBack) != 0x0) {
			drawTile(graphics, cell[0], x, y, cellFlags);
		}
		if ((parts & layerFront) != 0x0) {
			drawTile(graphics, cell[1], x, y, cellFlags);
		}
	}
	
	private void drawTile(final Graphics graphics, final int tile, final int x, final int y, final int cellFlags) {
		if (tile != 0) {
			// The tile number picks the strip and the column: with 8 tiles per strip, tile 19 uses
			// strip 2 at x = 3 * tile width. Anchor 4 | 0x10 is LEFT | TOP.
			final Image strip = currentImages[tile / imageColumns];
			graphics.drawRegion(strip, tile % imageColumns * imageTileWidth, 0, imageTileWidth, strip.getHeight(), 0, x, y, 4 | 0x10);
		}
	}
	
	/**
	 * Fills [0] and [1] with the cell's pixel origin plus the layer offsets, [2] and [3] with the
	 * column and row, and [4] with the layer; out-of-range indices give column and row -1.
	 */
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
	
	/**
	 * Fills the same record from a map pixel. For example, x = 37 with scale 1024, 16-pixel cells
	 * and offset 8 gives column 2 and cell[0] = 32 + 8 = 40. Points outside the map give -1.
	 */
	public final void locatePixel(final int layer, final int x, final int y, final int[] cell) {
		final int[] info = layerInfo[layer];
		cell[4] = layer;
		if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
			cell[0] = x * info[9] >> 10;
			cell[1] = y * info[10] >> 10;
			if (info[16] != 0) {
				cell[2] = cell[0] % info[1] / info[7];
				cell[3] = cell[1] % info[0] / info[6];
			} else {
				cell[2] = cell[0] / info[7];
				cell[3] = cell[1] / info[6];
			}
			cell[0] -= cell[0] % info[7];
			cell[0] += info[5];
			cell[1] -= cell[1] % info[6];
			cell[1] += info[4];
		} else {
			cell[0] = (cell[1] = 0);
			cell[3] = (cell[2] = -1);
		}
	}
	
	/**
	 * Splits a pixel into an offset inside its cell ([0], [1]) and a column and row ([2], [3]); x
	 * = 37 with 16-pixel cells gives 5 and 2.
	 */
	public final void splitPixel(final int layer, final int x, final int y, final int[] cursor) {
		final int[] info = layerInfo[layer];
		int layerX = x * info[9] >> 10;
		int layerY = y * info[10] >> 10;
		if (info[16] != 0) {
			layerX %= info[1];
			layerY %= info[0];
		}
		cursor[0] = layerX % info[7];
		cursor[1] = layerY % info[6];
		cursor[2] = layerX / info[7];
		cursor[3] = layerY / info[6];
	}
	
	public final short[] getCellEntry(final int[] cell, final int[] codeOut) {
		short[] entry = null;
		final int layer = cell[4];
		final int cellCode = getCellCode(cell);
		if (cellCode >= 0 && cellCode < cellLists[layer].length) {
			entry = cellLists[layer][cellCode];
		}
		if (codeOut != null) {
			codeOut[0] = cellCode;
		}
		return entry;
	}
	
	/**
	 * Out-of-range cells return 0. A negative code is resolved through its object's id, and an id
	 * outside objectIds also gives 0.
	 */
	public final int getCellCode(final int[] cell) {
		short code = 0;
		final int layer = cell[4];
		final int column = cell[2];
		final int row = cell[3];
		final short[][] tiles = tileLayers[layer];
		if (column >= 0 && column < tiles[0].length && row >= 0 && row < tiles.length && (code = tiles[row][column]) < 0) {
			final short[] object = objectTables[layer][-code];
			final short[] ids = objectIds[layer];
			if (object[4] < objectIds[layer].length) {
				code = ids[object[4]];
			} else {
				code = 0;
			}
		}
		return code;
	}
	
	/**
	 * Walks from from to to (fixed point) in steps no longer than layerInfo[14], writing each
	 * distinct in-map cell into cells starting at count, and returns the new count. Duplicates are
	 * recognised by equal pixel origins, and the walk stops once cells is full.
	 */
	public final int traceCollisions(final int layer, final int[] from, final int[] to, final int[][] cells, int count) {
		final int capacity = cells.length;
		final int[] info = layerInfo[layer];
		FixedMath.subtract(tmpDelta, to, from);
		int total;
		if ((total = FixedMath.length(tmpDelta)) > 0) {
			FixedMath.divide(tmpStep, tmpDelta, total);
			int lastStep = Integer.MAX_VALUE;
			int step = Math.min(info[14], total);
			int travelled = 0;
			FixedMath.copy(tmpPos, from);
			// walk the segment and record each distinct cell crossed
			while (step > 0 && count < capacity) {
				boolean isNew = true;
				locatePixel(layer, tmpPos[0] >> 10, tmpPos[1] >> 10, cells[count]);
				if (cells[count][2] >= 0) {
					for (int i = count - 1; i >= 0; --i) {
						if (cells[i][0] == cells[count][0] && cells[i][1] == cells[count][1]) {
							isNew = false;
							break;
						}
					}
				} else {
					isNew = false;
				}
				if (isNew) {
					++count;
				}
				// The last step shrinks to land exactly on to. The next pass samples that end
				// point, then finds a zero step and ends the loop.
				if ((step = Math.min(step, total - travelled)) != lastStep) {
					lastStep = step;
					FixedMath.scale(tmpVelocity, tmpStep, step);
				}
				FixedMath.add(tmpPos, tmpVelocity, tmpPos);
				travelled += step;
			}
		}
		return count;
	}
	
	/**
	 * Slides the from-to segment along the sweep vector, running traceCollisions at each position,
	 * so the cells under the whole moving band are gathered; capacity also bounds the count.
	 */
	public final int traceSegment(final int layer, final int[] from, final int[] to, final int[] sweep, final int[][] cells, final int capacity, int count) {
		int total;
		if ((total = FixedMath.length(sweep)) > 0) {
			FixedMath.divide(tmpAccum, sweep, total);
			int lastStep = 0;
			int step = Math.min(layerInfo[layer][14], total);
			FixedMath.copy(tmpPosB, from);
			FixedMath.copy(tmpVelB, to);
			int travelled = 0;
			while (step > 0 && count < capacity) {
				count = traceCollisions(layer, tmpPosB, tmpVelB, cells, count);
				if ((step = Math.min(step, total - travelled)) != lastStep) {
					lastStep = step;
					FixedMath.scale(tmpStepB, tmpAccum, step);
				}
				FixedMath.add(tmpPosB, tmpStepB, tmpPosB);
				FixedMath.add(tmpVelB, tmpStepB, tmpVelB);
				travelled += step;
			}
		}
		return count;
	}
	
	/**
	 * Returns 1 only for a positive code whose flags match flagMask, and 0 otherwise.
	 */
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
	
	/**
	 * A zero-length move is cleared and reports no hit. The circle test runs only when both radii
	 * are positive.
	 */
	public static final boolean collide(final Sprite sprite, final Sprite other, final int[] move, final boolean b, final CollisionResult collisionResult) {
		boolean collideCircles = false;
		int length;
		if ((length = FixedMath.length(move)) > 0) {
			if (sprite.radius > 0 && other.radius > 0) {
				collideCircles = collideCircles(sprite, other, move, length, collisionResult);
			}
		} else {
			FixedMath.clear(move);
		}
		return collideCircles;
	}
	
	/**
	 * Finds the fraction t of the move, in 1024ths, at which the circles touch, by solving |D - t
	 * * move|^2 = (r1 + r2)^2, where D is the offset between centres. The per-axis box test
	 * rejects far pairs before the length is computed. A distance of 1024 means no contact during
	 * the move.
	 */
	private static boolean collideCircles(final Sprite sprite, final Sprite other, final int[] move, final int length, final CollisionResult collisionResult) {
		boolean hit = false;
		final int[] direction = scratchF;
		collisionResult.distance = 1024;
		FixedMath.subtract(scratchD, other.position, sprite.position);
		final int reach = length + sprite.radius + other.radius;
		if (Math.abs(scratchD[0]) <= reach && Math.abs(scratchD[1]) <= reach && FixedMath.length(scratchD) <= reach) {
			FixedMath.set(scratchE, -move[0], -move[1]);
			int a = FixedMath.dot(scratchE, scratchE);
			int b = FixedMath.dot(scratchE, scratchD) << 1;
			final int radii = sprite.radius + other.radius >> 5;
			int c = FixedMath.dot(scratchD, scratchD) - radii * radii;
			if (c <= 0) {
				// already overlapping at the start of the move
				hit = true;
				collisionResult.distance = 0;
			} else {
				// Dividing all three coefficients by 32 leaves the roots unchanged apart from
				// rounding.
				if (a >= 1024) {
					a >>= 5;
					b >>= 5;
					c >>= 5;
				}
				// roots give the fraction of the move at which the circles touch
				int min;
				if (FixedMath.solveQuadratic(scratchG, a, b, c) && (min = Math.min(scratchG[0], scratchG[1])) >= 0 && min <= 1024) {
					hit = true;
					collisionResult.distance = min;
				}
			}
			if (hit) {
				// hitPoint is the start position, pushed out by the sprite's radius along the
				// move, plus the hit fraction of the move. hitNormal is the vector from hitPoint
				// to the other centre, turned a quarter turn.
				FixedMath.normalize(direction, move);
				collisionResult.hitPoint[0] = sprite.position[0] + (sprite.radius * direction[0] >> 10) + (collisionResult.distance * move[0] >> 10);
				collisionResult.hitPoint[1] = sprite.position[1] + (sprite.radius * direction[1] >> 10) + (collisionResult.distance * move[1] >> 10);
				FixedMath.subtract(collisionResult.hitNormal, other.position, collisionResult.hitPoint);
				FixedMath.set(collisionResult.hitNormal, -collisionResult.hitNormal[1], collisionResult.hitNormal[0]);
			}
		}
		return hit;
	}
	
	/**
	 * Builds a segment across the sprite, one radius either side of its centre and perpendicular
	 * to the move, then sweeps it along the move lengthened by one radius. On entry cellCount[0]
	 * is the capacity; afterwards it holds the number of cells found. Each cell with a positive
	 * code becomes a circle at its located position, and the first hit records the cell's column
	 * and row.
	 */
	public final boolean sweepSprite(final Sprite sprite, final int layer, final int[] move, final boolean b, final int[][] cells, final int[] cellCount, final CollisionResult collisionResult) {
		boolean hit = false;
		int length;
		if ((length = FixedMath.length(move)) > 0) {
			FixedMath.divide(scratchC, move, length);
			FixedMath.scale(scratchH, scratchC, length + sprite.radius);
			FixedMath.copy(scratchA, sprite.position);
			FixedMath.copy(scratchB, sprite.position);
			FixedMath.scale(scratchE, scratchC, sprite.radius);
			FixedMath.set(scratchE, -scratchE[1], scratchE[0]);
			FixedMath.add(scratchA, scratchA, scratchE);
			FixedMath.subtract(scratchB, scratchB, scratchE);
			cellCount[0] = traceSegment(layer, scratchA, scratchB, scratchH, cells, cellCount[0], 0);
			for (int i = 0; i < cellCount[0]; ++i) {
				final int[] cell = cells[i];
				final int cellCode;
				if ((cellCode = getCellCode(cell)) > 0) {
					// The cached code in animId avoids recomputing the radius for runs of the same
					// code; unflagged cells get radius 0 and so never collide.
					if (-cellCode != scratchSprite.animId) {
						final int cellRadius = getLayerInfo(layer)[15];
						final boolean flaggedCell = isFlaggedCell(layer, cellCode, pathBuffer) > 0;
						scratchSprite.animId= -cellCode;
						scratchSprite.stepCounter= -cellCode;
						scratchSprite.setRadius(0, flaggedCell? cellRadius : 0, pathBuffer, flaggedCell? 1 : 0);
					}
					scratchSprite.setFixedPosition(cell[0] << 10, cell[1] << 10);
					if (sprite.radius > 0 && scratchSprite.radius > 0) {
						hit = collideCircles(sprite, scratchSprite, move, length, collisionResult);
					}
					if (hit) {
						collisionResult.cellX = cell[2];
						collisionResult.cellY = cell[3];
						return hit;
					}
				}
			}
		}
		return hit;
	}
	
	/**
	 * Once layerInfo is null, the next defineLayer allocates fresh arrays.
	 */
	public final void reset() {
		cellLists = objectTables = tileLayers = null;
		layerInfo = null;
		objectIds = null;
		tileImages = null;
	}
	
}
