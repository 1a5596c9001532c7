/*
 * Walks the main menu through the help pages, credits, high scores, options and exit. It then
 * restarts the MIDlet to check that the sound setting is read back from the "config" store. Each
 * step waits for the state its screen sets before pressing the next key.
 */
package com.ixvovio.game;

import static com.ixvovio.game.HeadlessGame.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.LevelData;
import unnamed.RecordStoreHelper;

public class MainMenuTest
{
    @Test
    public void eachEntryOpensItsScreenAndSoundSurvivesARestart() throws Exception
    {
        startToMenu();
        // help: four pages, each back to the help menu, then back to the main menu
        choose(3);
        awaitState(301);
        // Help page i has state 311 + i and is recognised by the first 12 characters of its text.
        for(int i = 0; i < 4; i++)
        {
            choose(i);
            awaitState(311 + i);
            assertTrue(shows(LevelData.helpTexts[i].substring(0, 12)));
            press(FIRE);
            awaitState(301);
        }
        press(SOFT_RIGHT);
        awaitState(3);
        choose(4);
        awaitState(7);
        assertTrue(screenText().startsWith("KOH"));
        press(FIRE);
        awaitState(3);
        choose(1);
        awaitState(302);
        // No scores have been saved yet, so the table starts with the empty name and a score of 0.
        assertTrue(screenText().startsWith(LevelData.highScoresTitle + "\n" + LevelData.emptyName + "\n0\n"));
        press(FIRE);
        awaitState(3);

        // options: sound off is kept in config record 1
        choose(2);
        awaitState(5);
        assertTrue(shows(LevelData.optionLabels[0] + LevelData.onSuffix));
        press(FIRE);
        assertTrue(shows(LevelData.optionLabels[0] + LevelData.offSuffix));
        assertFalse(midlet.soundPlayer.enabled);
        // Turning sound off writes record 1 at once; its first int, 0, is the sound option that
        // options[0] holds after the restart.
        DataInputStream config = RecordStoreHelper.openInputStream("config", 1);
        assertEquals(0, config.readInt());
        assertEquals(1, config.readInt());
        press(SOFT_RIGHT);
        awaitState(3);

        // exit: no goes back, yes ends the MIDlet after the farewell
        choose(5);
        awaitState(2);
        choose(0);
        awaitState(3);
        choose(5);
        awaitState(2);
        choose(1);
        awaitState(201);
        assertEquals(LevelData.outroLines[0], midlet.textLines);
        // The reference is kept because the MIDlet that ended is compared with the one current
        // afterwards.
        GameMIDletKOH ended = midlet;
        await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != ended);

        // A restart creates a new MIDlet, so the off setting shown afterwards can only come from
        // the saved record.
        restart();
        assertEquals(0, midlet.options[0]);
        skipIntro();
        choose(2);
        awaitState(5);
        assertTrue(shows(LevelData.optionLabels[0] + LevelData.offSuffix));
    }
}
