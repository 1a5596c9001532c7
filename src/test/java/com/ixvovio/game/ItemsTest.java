/*
 * Moves the player onto each of three item positions in a continued level 2 and checks that each
 * item is counted, shows its hint and leaves the sprite pool.
 */
package com.ixvovio.game;

import static com.ixvovio.game.HeadlessGame.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameLevel;
import unnamed.LevelData;

public class ItemsTest
{
    @Test
    public void reviveDisarmAndToolItemsArePickedUpAndCounted() throws Exception
    {
        GameLevel level = continueLevel2(0);
        // placePlayer puts the player straight onto an item's position, so each pickup is tested
        // without walking there.
        placePlayer(96, 210);
        await("the revive item", () -> level.reviveCount == 1);
        await("its hint", () -> shows(LevelData.MSG_SLOT_C));
        placePlayer(144, 62);
        await("the disarm item", () -> level.disarmCount == 1);
        await("its hint", () -> shows(LevelData.MSG_SLOT_A));
        placePlayer(48, 306);
        await("the tool", () -> level.toolCount == 1);
        await("its hint", () -> shows(LevelData.MSG_SLOT_B));
        // find returns null here, so no item sprite of type 9, 10 or 11 is left in the pool once
        // all three are picked up.
        assertNull(find(s -> s.type == 9 || s.type == 10 || s.type == 11));
        assertEquals(1, level.reviveCount);
        assertEquals(1, level.disarmCount);
    }
}
