package com.ixvovio.game;

import static com.ixvovio.game.HeadlessGame.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameData;
import unnamed.ResourceLoader;

public class ResourceLoaderTest
{
    /**
     * Colour of the top-left pixel, with alpha masked off.
     */
    private static int colour(Image image)
    {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0] & 0xffffff;
    }

    @BeforeClass
    public static void startWithAnImageInARecordStore()
    {
        // image 0 is read from a record store by a parser that takes no record: the loader gives up after its passes
        GameData.resourceFlags[0] = 0x01;
        start();
    }

    @Test
    public void aPaletteIsCopiedOverAPalettedImageAndOthersKeepTheirColours()
    {
        // a person in its own colours, then in palette 10
        Image person = midlet.getImage(7, 0);
        Image recoloured = midlet.getImage(7, 10);
        assertEquals(0xf0dc28, colour(person));
        assertEquals(0xf07828, colour(recoloured));
        assertEquals(person.getWidth(), recoloured.getWidth());
        assertEquals(person.getHeight(), recoloured.getHeight());
        // The recoloured version is cached: asking again returns the same instance.
        assertSame(recoloured, midlet.getImage(7, 10));
        // Copying the palette left the image in its own colours unchanged.
        assertEquals(0xf0dc28, colour(midlet.getImage(7, 0)));
        // an image without a palette is the same in every version
        assertEquals(colour(midlet.getImage(122, 0)), colour(midlet.getImage(122, 10)));
    }

    @Test
    public void aFileLargerThanTheReadBufferIsReadWhole()
    {
        ResourceLoader assets = (ResourceLoader) read(midlet, "assets");
        // data 19 is the test's file "/19.dat" of 9000 bytes
        GameData.resourceFlags[assets.baseIndex[5] + 19] = 2;
        byte[] data = assets.getBytes(5, 19);
        assertEquals(9000, data.length);
        // Byte i of the file is i * 7 + i / 256 cut to a byte. For i 8999 that is 63028, byte 52.
        // Checking the last byte shows nothing past the first read was lost.
        assertEquals((byte) (8999 * 7 + 8999 / 256), data[8999]);
    }
}
