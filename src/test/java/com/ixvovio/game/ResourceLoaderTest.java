package com.ixvovio.game;

import static com.ixvovio.game.HeadlessGame.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ResourceLoaderTest
{
    private static int colour(Image image)
    {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0] & 0xffffff;
    }

    @Test
    public void aPaletteIsCopiedOverAPalettedImageAndOthersKeepTheirColours()
    {
        start();
        // a person in its own colours, then in palette 10
        Image person = midlet.getImage(7, 0);
        Image recoloured = midlet.getImage(7, 10);
        assertEquals(0xf0dc28, colour(person));
        assertEquals(0xf07828, colour(recoloured));
        assertEquals(person.getWidth(), recoloured.getWidth());
        assertEquals(person.getHeight(), recoloured.getHeight());
        assertSame(recoloured, midlet.getImage(7, 10));
        assertEquals(0xf0dc28, colour(midlet.getImage(7, 0)));
        // an image without a palette is the same in every version
        assertEquals(colour(midlet.getImage(122, 0)), colour(midlet.getImage(122, 10)));
    }
}
