/*
 * Holds direction keys on the canvas and checks that the player moves, is stopped by the top wall,
 * and moves again sideways afterwards.
 */
package com.ixvovio.game;

import static com.ixvovio.game.HeadlessGame.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.Sprite;

public class MovingTest
{
    @Test
    public void aHeldDirectionMovesThePlayerAndAWallStopsIt() throws Exception
    {
        startToMenu();
        Sprite player = newGame().player;
        hold(DOWN, () -> player.posY >= 100);
        int x = player.posX;
        // the top wall is the row of cells from y 0 to 32
        hold(UP, () -> player.posY < 60);
        // The key is held for 1.5 s and then half a second more; if posY does not change in that
        // half second, the wall has stopped the player, while posX shows that nothing moved it
        // sideways.
        canvas().keyPressed(UP);
        Thread.sleep(1500);
        int stopped = player.posY;
        Thread.sleep(500);
        canvas().keyReleased(UP);
        assertTrue("stopped at " + stopped, stopped > 32 && stopped < 60);
        assertEquals(stopped, player.posY);
        assertEquals(x, player.posX);
        hold(LEFT, () -> player.posX <= x - 32);
    }
}
