/*
 * Runs six score entries through the name-entry screen and reads back the table kept in record 3
 * of the "config" store. It checks the order, that only five scores are kept, and the cut-off that
 * isHighScore applies.
 */
package com.ixvovio.game;

import static com.ixvovio.game.HeadlessGame.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

import unnamed.RecordStoreHelper;

public class HighScoresTest
{
    /**
     * Sets the score to record, opens state 20 and confirms the name with the select command, then
     * waits for state 3 so that the next entry starts only after this one is saved.
     */
    private static void enter(String name, int score)
    {
        midlet.lastScore = score;
        midlet.setState(20);
        nameEntry().setString(name);
        midlet.commandAction(midlet.cmdSelect, current());
        awaitState(3);
    }

    @Test
    public void scoresAreKeptInOrderAndTheLowestOfSixDrops() throws Exception
    {
        startToMenu();
        int[] scores = { 500, 1500, 1000, 200, 800, 1000 };
        for(int i = 0; i < scores.length; i++)
            enter("P" + i, scores[i]);
        DataInputStream table = RecordStoreHelper.openInputStream("config", 3);
        // Of the two 1000 scores, P2 was entered first and stays ahead of P5; P3's 200 is the
        // lowest of six and is dropped.
        String[] names = { "P1", "P2", "P5", "P4", "P0" };
        int[] kept = { 1500, 1000, 1000, 800, 500 };
        for(int i = 0; i < 5; i++)
        {
            assertEquals(names[i], table.readUTF());
            assertEquals(kept[i], table.readInt());
        }
        // After the five entries, the record holds the name last entered.
        assertEquals("P5", table.readUTF());
        // The lowest kept score is 500, so a new score must be higher than 500 to enter the table.
        assertFalse(midlet.isHighScore(500));
        assertTrue(midlet.isHighScore(501));
    }
}
