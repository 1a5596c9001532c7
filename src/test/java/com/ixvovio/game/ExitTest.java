/*
 * Plays level 1 through its exit with the headless harness. With too few followers the exit shows
 * a hint and takes no one in. With enough, the level scores and the game saves and goes on to
 * level 2. Quitting there goes through the name entry, and continuing from the main menu resumes
 * level 2 with the same score.
 */
package com.ixvovio.game;

import static com.ixvovio.game.HeadlessGame.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

import unnamed.GameLevel;
import unnamed.LevelData;
import unnamed.RecordStoreHelper;

public class ExitTest
{
    @Test
    public void theExitNeedsEnoughFollowersThenScoresSavesAndLevel2Continues() throws Exception
    {
        startToMenu();
        GameLevel level = newGame();
        gather(2);
        placePlayer(192, 310);
        await("the hint", () -> shows(LevelData.buildMessage(3)));
        // Move mode 0 means the exit did not take the player in.
        assertEquals(0, level.player.moveMode);

        gather(3);
        enterExit();
        awaitState(101);
        // Seconds are rounded up: 1 ms to 1000 ms count as 1 s, 1001 ms as 2 s.
        int seconds = (level.elapsedTime + 999) / 1000;
        // a level finished at the first try scores four times, then each follower past the required and each second left
        assertEquals(50 * 2 * 4 + (3 - 3) * 500 + (150 - seconds) * 5, level.levelScore);
        assertEquals(level.levelScore, level.score);
        assertTrue(shows(LevelData.formatLevelResult("First steps", seconds, 3, 4, level.levelScore, level.score)));

        press(FIRE);
        awaitState(34);
        // The save holds the finished level's index, then the score.
        DataInputStream save = RecordStoreHelper.openInputStream("kohsave", 1);
        assertEquals(0, save.readInt());
        assertEquals(level.score, save.readInt());
        int score = level.score;
        // The game goes on to level index 1 by itself after saving.
        await("level 2", () -> level.level == 1);
        assertTrue(shows(LevelData.buildText(2, "Falling stones", 180, 3)));
        // its palette: 1 for the gates, 10 for the people, 7 for the second player type
        assertEquals(1, midlet.palB);
        assertEquals(10, midlet.palC);
        assertEquals(7, midlet.palA);
        assertEquals(1, level.player.type);

        // quit to the menu, then continue
        press(FIRE);
        awaitState(23);
        press(SOFT_RIGHT);
        awaitState(24);
        choose(2);
        awaitState(50);
        choose(1);
        nameEntry();
        // Sends select to the name form as its command would.
        midlet.commandAction(midlet.cmdSelect, current());
        awaitState(3);
        assertTrue(shows(LevelData.mainMenuResumeItems[0]));
        choose(0);
        awaitState(34);
        assertEquals(1, level().level);
        assertEquals(score, level().score);
    }
}
