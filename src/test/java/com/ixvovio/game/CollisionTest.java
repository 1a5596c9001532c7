/*
 * Checks TileMap's swept collision: collide between two circle sprites, and sweepSprite of a
 * circle through a tile layer. Positions are whole pixels, while moves, radii and hit points carry
 * 10 fraction bits (a pixel is 1024). result.distance is the share of the move done before
 * contact, with 1024 as the whole move.
 */
package com.ixvovio.game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.CollisionResult;
import unnamed.Sprite;
import unnamed.TileMap;

public class CollisionTest
{
    /**
     * The radius gets the same 10 fraction bits as the moves.
     */
    private static Sprite circle(int x, int y, int radius)
    {
        Sprite sprite = new Sprite();
        sprite.setPosition(x, y);
        sprite.setRadius(0, radius << 10, null, 0);
        return sprite;
    }

    @Test
    public void circlesMeetAtTheFractionOfTheMoveWhereTheyTouch()
    {
        CollisionResult result = new CollisionResult();
        Sprite other = circle(40, 0, 8);
        // 24 of the 32 pixels moved bring the two edges together
        assertTrue(TileMap.collide(circle(0, 0, 8), other, new int[] { 32 << 10, 0 }, false, result));
        // 24 of 32 pixels is 0.75 of the move, and 0.75 × 1024 = 768; the edges meet at x 24 + 8 =
        // 32.
        assertEquals(768, result.distance, 8);
        assertEquals(32 << 10, result.hitPoint[0], 1 << 10);
        // Moving away, and moving down where the centres stay at least 40 apart, above the 16 that
        // the two radii need, both miss.
        assertFalse(TileMap.collide(circle(0, 0, 8), other, new int[] { -(32 << 10), 0 }, false, result));
        assertFalse(TileMap.collide(circle(0, 0, 8), other, new int[] { 0, 32 << 10 }, false, result));
        // Centres 10 apart are already closer than 16, so contact comes at distance 0.
        assertTrue(TileMap.collide(circle(30, 0, 8), other, new int[] { 1 << 10, 0 }, false, result));
        assertEquals(0, result.distance);
        // a move of under 1/32 pixel is none, and is cleared
        int[] still = { 20, 0 };
        // 20 units is under 32, which is 1/32 of 1024.
        assertFalse(TileMap.collide(circle(30, 0, 8), other, still, false, result));
        assertEquals(0, still[0]);
    }

    @Test
    public void aSweepStopsAtAWallCellAndPassesFloorCells()
    {
        // The emulator must be running before Image.createImage can make an image.
        HeadlessGame.start();
        short[] floor = new short[12];
        floor[0] = 1;
        short[] wall = new short[12];
        wall[0] = 2;
        wall[11] = 1;
        // A 3 × 3 map of 32-pixel cells, kind 2 only at the centre cell; the view covers all 96 ×
        // 96 pixels.
        short[][] map = { { 1, 1, 1 }, { 1, 2, 1 }, { 1, 1, 1 } };
        TileMap tiles = new TileMap();
        tiles.setView(null, 0, 0, 96, 96);
        tiles.addLayer(0, new Image[] { Image.createImage(32, 32) }, 32, 32, map, new short[][] { new short[12], floor, wall }, null, null);
        CollisionResult result = new CollisionResult();
        int[][] cells = new int[20][5];
        // down the middle column onto the wall cell centred on 48, 48 with a radius of 24
        assertTrue(tiles.sweepSprite(circle(48, 8, 8), 0, new int[] { 0, 20 << 10 }, false, cells, new int[] { 20 }, result));
        assertEquals(1, result.cellX);
        assertEquals(1, result.cellY);
        // Contact falls inside the move, neither at its start nor at its end.
        assertTrue(result.distance > 0 && result.distance < 1024);
        // along the bottom row, clear of the wall
        assertFalse(tiles.sweepSprite(circle(8, 88, 8), 0, new int[] { 64 << 10, 0 }, false, cells, new int[] { 20 }, result));
    }
}
