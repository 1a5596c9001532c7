/*
 * Starts from a saved game at level 2 with 1000 points and finishes it. It then checks the ending:
 * the outro, the save record removed, the name entry refusing an empty name, and the name and
 * score stored as the first high score and shown in the table.
 */
package com.ixvovio.game;

import static com.ixvovio.game.HeadlessGame.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

import unnamed.GameLevel;
import unnamed.LevelData;
import unnamed.RecordStoreHelper;

public class GameCompleteTest
{
    @Test
    public void finishingTheLastLevelShowsTheEndThenTheNameEntryAndTheHighScores() throws Exception
    {
        GameLevel level = continueLevel2(1000);
        gather(3);
        enterExit();
        awaitState(101);
        int score = level.score;
        assertTrue(score > 1000);
        press(FIRE);
        awaitState(200);
        // outroLines[1] is the second outro text's lines.
        assertEquals(LevelData.outroLines[1], midlet.textLines);
        press(SOFT_LEFT);
        awaitState(20);
        // With the game complete, the save record is gone, so continue has nothing to resume.
        assertNull(RecordStoreHelper.readRecord("kohsave", 1));

        // an empty name is refused with its message
        nameEntry().setString("");
        midlet.commandAction(midlet.cmdSelect, current());
        awaitState(1);
        assertTrue(shows(LevelData.nameRequiredText));
        press(SOFT_RIGHT);
        nameEntry().setString("ANN");
        midlet.commandAction(midlet.cmdSelect, current());
        awaitState(3);

        // Record 3 of "config" holds the table as name and score pairs; the second entry still has
        // the empty name.
        DataInputStream scores = RecordStoreHelper.openInputStream("config", 3);
        assertEquals("ANN", scores.readUTF());
        assertEquals(score, scores.readInt());
        assertEquals(LevelData.emptyName, scores.readUTF());
        choose(1);
        awaitState(302);
        assertTrue(shows("ANN " + score + " ----------"));
    }
}
