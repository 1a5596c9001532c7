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
    public void aDropThatLandsOnThePlayerCrushesIt()
    {
        startToMenu();
        GameLevel level = newGame();
        placePlayer(96, 256);
        await("the drop to fall", () -> find(s -> s.type == 7 && s.moveMode == 0) != null);
        awaitState(107);
        assertTrue(shows(LevelData.formatLevelMessage(1, 3)));
        assertEquals(2, level.player.moveMode);
    }

    @Test
    public void aTrapFallsWhenItsTriggerIsEnteredAndItsBlastHurts() throws Exception
    {
        GameLevel level = continueLevel2(0);
        Sprite person = waitingPerson();
        person.setPosition(280, 110);
        assertNull(find(s -> s.type == 4));
        placePlayer(240, 176);
        await("the trap to fall", () -> find(s -> s.type == 4) != null);
        // the player walks on; the person beside the landing point is injured
        placePlayer(240, 300);
        await("the person to be injured", () -> person.moveMode == 5);
        assertEquals(4, level.alivePeople);
        // a player right under a landing trap is caught
        placePlayer(272, 256);
        await("the group of traps to fall", () -> find(s -> s.type == 4 && s.moveMode == 0) != null);
        placePlayer(240, 224);
        awaitState(105);
        assertTrue(shows(LevelData.formatLevelMessage(2, 1)));
    }

    @Test
    public void aDisarmItemDisarmsATrapAndItsGroup() throws Exception
    {
        GameLevel level = continueLevel2(0);
        placePlayer(144, 62);
        await("the disarm item", () -> level.disarmCount == 1);
        placePlayer(272, 256);
        await("the group of traps to fall", () -> find(s -> s.type == 4) != null);
        placePlayer(272, 320);
        await("both traps to land", () -> find(s -> s.type == 4 && s.moveMode != 3) == null);
        placePlayer(240, 264);
        hold(UP, () -> level.disarmCount == 0);
        await("both traps to go", () -> find(s -> s.type == 4) == null);
        assertEquals(0, level.player.moveMode);
    }
}
