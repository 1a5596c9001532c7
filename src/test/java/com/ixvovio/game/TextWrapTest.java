/*
 * Checks that GameScreen.wrapText breaks text at spaces and newlines, and cuts a word that is too
 * long for the width.
 */
package com.ixvovio.game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

import unnamed.GameScreen;

public class TextWrapTest
{
    @Test
    public void linesBreakAtSpacesAndNewlinesAndALongWordIsCut()
    {
        HeadlessGame.start();
        Font font = Font.getDefaultFont();
        // The width fits "one two" exactly, so "three" goes to a second line.
        int width = font.stringWidth("one two");
        assertArrayEquals(new String[] { "one two", "three" }, GameScreen.wrapText("one two three", width, font));
        // Two newlines in a row give an empty line between the others.
        assertArrayEquals(new String[] { "one", "", "two" }, GameScreen.wrapText("one\n\ntwo", width, font));
        String[] cut = GameScreen.wrapText("abcdefghijklmnop", width, font);
        assertTrue(cut.length > 1);
        // Joining the pieces back gives the word unchanged, so cutting loses no characters.
        assertEquals("abcdefghijklmnop", String.join("", cut));
    }
}
