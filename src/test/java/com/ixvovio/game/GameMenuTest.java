/*
 * Drives the in-game menu from play. Resume clears the pause, and help and options return to the
 * menu. Restart does nothing on no, and on yes puts the player back at the start with the briefing
 * shown. Quit does nothing on no, and on yes drops the level and shows the main menu, with no name
 * entry when no score has been made.
 */
package com.ixvovio.game;

import static com.ixvovio.game.HeadlessGame.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameLevel;
import unnamed.LevelData;

public class GameMenuTest
{
    @Test
    public void resumeHelpOptionsRestartAndQuitFromTheGame()
    {
        startToMenu();
        GameLevel level = newGame();
        press(SOFT_RIGHT);
        awaitState(24);
        // Opening the menu pauses the level, and resume unpauses it.
        assertTrue(level.paused);
        assertTrue(shows(LevelData.gameMenuItems[3]));
        choose(0);
        awaitState(23);
        assertFalse(level.paused);

        press(SOFT_RIGHT);
        awaitState(24);
        choose(1);
        awaitState(314);
        assertTrue(shows(LevelData.helpTexts[3]));
        press(FIRE);
        awaitState(24);
        choose(4);
        awaitState(5);
        assertTrue(shows(LevelData.optionsTitle));
        press(SOFT_RIGHT);
        awaitState(24);

        // restart the level: no keeps it, yes starts it again
        choose(0);
        awaitState(23);
        // The player is moved down first, so the restart's return to y 64 can be told apart.
        hold(DOWN, () -> level.player.posY > 100);
        press(SOFT_RIGHT);
        awaitState(24);
        choose(3);
        awaitState(52);
        choose(0);
        awaitState(24);
        choose(3);
        awaitState(52);
        choose(1);
        awaitState(34);
        assertEquals(64, level.player.posY);
        // Difficulty 1 is the value a restarted level has, the same as a retry in the failure
        // test.
        assertEquals(1, level.difficulty);

        // quit: no goes back to the game menu, yes to the main menu
        press(FIRE);
        awaitState(23);
        press(SOFT_RIGHT);
        awaitState(24);
        choose(2);
        awaitState(50);
        choose(0);
        awaitState(24);
        choose(2);
        awaitState(50);
        choose(1);
        awaitState(3);
        // No level is kept after quitting level 1 with no score.
        assertNull(level());
    }
}
