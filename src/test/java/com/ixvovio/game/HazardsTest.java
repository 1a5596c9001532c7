package com.ixvovio.game;

import static com.ixvovio.game.HeadlessGame.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameLevel;
import unnamed.LevelData;
import unnamed.Sprite;

public class HazardsTest
{
    @Test
    public void dropsCrushTrapsFallWhenTriggeredAndHurtAndADisarmItemClearsATrapAndItsGroup()
    {
        startToMenu();
        GameLevel level = newGame();
        // level 1: the player stays where a drop falls
        placePlayer(96, 256);
        // Type 7 is the drop. moveMode 0 here marks it as having fallen onto the player.
        await("the drop to fall", () -> find(s -> s.type == 7 && s.moveMode == 0) != null);
        awaitState(107);
        assertTrue(shows(LevelData.formatLevelMessage(1, 3)));
        // Reason 3: crushed. The player's moveMode is 2 after it.
        assertEquals(2, level.player.moveMode);

        // retry, finish level 1, then the traps of level 2
        press(FIRE);
        awaitState(34);
        press(FIRE);
        awaitState(23);
        await("level 1 again", () -> level.state == 0 && level.player.moveMode == 0);
        gather(3);
        enterExit();
        awaitState(101);
        press(FIRE);
        awaitState(34);
        press(FIRE);
        awaitState(23);
        await("level 2", () -> level.level == 1 && level.state == 0);

        // a trap falls only once its trigger is entered; a person beside where it lands is injured
        Sprite person = waitingPerson();
        person.setPosition(280, 110);
        // No type 4 trap exists until its trigger is entered.
        assertNull(find(s -> s.type == 4));
        placePlayer(240, 176);
        await("the trap to fall", () -> find(s -> s.type == 4) != null);
        placePlayer(240, 300);
        await("the person to be injured", () -> person.moveMode == 5);
        assertEquals(4, level.alivePeople);

        // the group of two traps lands, and walking into one with a disarm item clears both
        placePlayer(144, 62);
        await("the disarm item", () -> level.disarmCount == 1);
        placePlayer(272, 256);
        await("the group of traps to fall", () -> find(s -> s.type == 4 && s.posY > 200) != null);
        placePlayer(272, 320);
        await("the traps to land", () -> find(s -> s.type == 4 && s.moveMode != 3) == null);
        // One trap of the group lands at 240, 224.
        assertNotNull(find(s -> s.type == 4 && s.posX == 240 && s.posY == 224));
        placePlayer(240, 264);
        // Walking up from 264 into that trap spends the disarm item.
        hold(UP, () -> level.disarmCount == 0);
        await("the group to go", () -> find(s -> s.type == 4 && s.posY == 224) == null);
        // Only the group is cleared. The trap at y 128 is not part of it.
        assertNotNull("the single trap stays", find(s -> s.type == 4 && s.posY == 128));
        await("the player to be free", () -> level.player.moveMode == 0);
    }
}
