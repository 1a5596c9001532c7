/*
 * Starts a new game and checks level one's briefing screen, then what the level sets up after
 * FIRE: the player's start, the counts of people and items in the sprite pool, and the single
 * level object.
 */
package com.ixvovio.game;

import static com.ixvovio.game.HeadlessGame.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameLevel;
import unnamed.LevelData;
import unnamed.Sprite;

public class NewGameTest
{
    @Test
    public void showsLevelOnesBriefingThenPlacesItsPeopleItemsAndPlayer()
    {
        startToMenu();
        choose(0);
        awaitState(34);
        GameLevel level = level();
        // The briefing text is built by LevelData.buildText from level 1, its title and two
        // figures, so the test follows any change to that layout.
        assertTrue(shows(LevelData.buildText(1, "First steps", 150, 3)));
        assertSame(level.background, canvas().headerImage);
        press(FIRE);
        awaitState(23);
        assertEquals(0, level.level);
        assertEquals(3, level.requiredCount);
        assertEquals(4, level.totalPeople);
        assertEquals(192, level.player.posX);
        assertEquals(64, level.player.posY);
        assertEquals(0, level.player.type);
        // levelInfo holds 192 and 320 shifted left by 10, the fixed-point scale of 1024 per unit.
        assertEquals(192 << 10, level.levelInfo[2]);
        assertEquals(320 << 10, level.levelInfo[3]);
        int people = 0, injured = 0, items = 0;
        // Only the first poolUsed entries of spritePool are live; people are types 2 and 3, and an
        // injured one has moveMode 5.
        for(int i = 0; i < midlet.poolUsed; i++)
        {
            Sprite s = midlet.spritePool[i];
            if(s.type == 2 || s.type == 3)
            {
                people++;
                if(s.moveMode == 5)
                    injured++;
            }
            if(s.type == 9 || s.type == 10 || s.type == 11)
                items++;
        }
        assertEquals(4, people);
        assertEquals(1, injured);
        assertEquals(2, items);
        assertEquals(1, level.objectCount);
        assertEquals(12, level.objects[0].type);
    }
}
