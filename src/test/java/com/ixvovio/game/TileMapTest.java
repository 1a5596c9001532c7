/*
 * Builds a one-layer TileMap from a 64×32 strip of two 32-pixel tiles and a row of three cells,
 * paints it, and reads the middle pixel row to check which tile each cell shows.
 */
package com.ixvovio.game;

import static com.ixvovio.game.HeadlessGame.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.TileMap;

public class TileMapTest
{
    @Test
    public void aTileIsCutFromItsStripIntoItsOwnCell()
    {
        start();
        // a strip of two tiles, red then blue; cell 1 shows the blue one, in the middle of a row of three
        int[] strip = new int[64 * 32];
        // Columns 0–31 of the strip are red and columns 32–63 are blue.
        for(int i = 0; i < strip.length; i++)
            strip[i] = i % 64 < 32 ? 0xffff0000 : 0xff0000ff;
        short[][] cells = new short[2][12];
        // Cell 1 alone takes tile 1 of the strip; cell 0 keeps the default 0.
        cells[1][0] = 1;
        TileMap map = new TileMap();
        map.setView(canvas(), 0, 0, 96, 32);
        map.addLayer(0, new Image[] { Image.createRGBImage(strip, 64, 32, false) }, 32, 32, new short[][] { { 0, 1, 0 } }, cells, null, null);
        Image screen = Image.createImage(96, 32);
        map.paint(screen.getGraphics());
        int[] row = new int[96];
        // Pixels 16, 48 and 80 are the centres of the three 32-pixel cells; only the middle one
        // reads blue, so cell 1 was cut from columns 32–63.
        screen.getRGB(row, 0, 96, 0, 16, 96, 1);
        assertEquals(0, row[16] & 0xffffff);
        assertEquals(0x0000ff, row[48] & 0xffffff);
        assertEquals(0, row[80] & 0xffffff);
    }
}
