/*
 * Checks that a person joins the party once the player walks to them and then follows the player.
 * It also checks that an injured person stays put until the player brings a revive item, which is
 * used up when that person joins.
 */
package com.ixvovio.game;

import static com.ixvovio.game.HeadlessGame.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameLevel;
import unnamed.LevelData;
import unnamed.Sprite;

public class PeopleTest
{
    @Test
    public void aWaitingPersonFollowsAndAnInjuredOneNeedsAReviveItem()
    {
        startToMenu();
        GameLevel level = newGame();
        Sprite player = level.player;
        // Walking left reaches a waiting person, who becomes party[1] with moveMode 3.
        hold(LEFT, () -> level.partySize == 2);
        Sprite follower = level.party[1];
        assertEquals(3, follower.moveMode);
        int startX = follower.posX;
        hold(RIGHT, () -> player.posX > 260);
        // The follower must move more than 80 right of where it joined, so it is following and not
        // just pushed.
        await("the follower to follow", () -> follower.posX > startX + 80);

        Sprite injured = find(s -> s.moveMode == 5);
        placePlayer(injured.posX, injured.posY - 20);
        // Without a revive item, meeting the injured person only shows a hint, and moveMode stays
        // 5.
        await("the hint", () -> shows(LevelData.MSG_FULL));
        assertEquals(5, injured.moveMode);
        placePlayer(48, 48);
        await("the revive item", () -> level.reviveCount == 1);
        placePlayer(injured.posX, injured.posY - 20);
        // The revive item is used up when the injured person switches to moveMode 3 and joins.
        await("the revived person to join", () -> injured.moveMode == 3);
        assertEquals(0, level.reviveCount);
    }
}
