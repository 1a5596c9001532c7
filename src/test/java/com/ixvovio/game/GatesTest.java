/*
 * Checks the gate in the wall gap at y 176. Walking into it with no tool shows one message, and
 * with a tool but too few followers shows another; either way it stays shut and keeps the tool.
 * With a tool and a party of four it opens, uses the tool up and lets the player pass.
 */
package com.ixvovio.game;

import static com.ixvovio.game.HeadlessGame.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameLevel;
import unnamed.LevelData;
import unnamed.Sprite;

public class GatesTest
{
    @Test
    public void aGateOpensOnlyWithAToolAndFourInTheParty() throws Exception
    {
        startToMenu();
        GameLevel level = newGame();
        Sprite gate = level.objects[0];
        // the gate stands in the gap of the wall at y 176
        placePlayer(192, 130);
        hold(DOWN, () -> shows(LevelData.MSG_NEEDS_A));
        assertEquals(0, gate.moveMode);
        assertTrue(level.player.posY < 176);

        placePlayer(336, 62);
        // Standing on that spot picks up the tool.
        await("the tool", () -> level.toolCount == 1);
        gather(2);
        placePlayer(192, 130);
        // The first message must clear and its cooldown reach 0, or the next message would not
        // show.
        await("the hint to pass", () -> !shows(LevelData.MSG_NEEDS_A) && level.messageCooldown == 0);
        hold(DOWN, () -> shows(LevelData.MSG_NEEDS_B));
        assertEquals(0, gate.moveMode);
        assertEquals(1, level.toolCount);
        // one who stands in the closed gate is pushed out of it
        placePlayer(192, 150);
        // A player placed inside the shut gate is moved back above y 144.
        await("the player pushed out of the gate", () -> level.player.posY < 144);

        gather(3);
        placePlayer(192, 130);
        hold(DOWN, () -> gate.moveMode != 0);
        await("the gate to open", () -> gate.moveMode == 3);
        // Opening the gate uses up the tool.
        assertEquals(0, level.toolCount);
        hold(DOWN, () -> level.player.posY > 220);
    }
}
