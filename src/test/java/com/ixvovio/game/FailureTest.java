package com.ixvovio.game;

import static com.ixvovio.game.HeadlessGame.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameLevel;
import unnamed.LevelData;

public class FailureTest
{
    // the level's clock set near its limit, as often as the game's own tick overwrites it
    private static void runOutOfTime()
    {
        await("the time to run out", () -> {
            // Only while playing, and only while more than a second remains, so the clock is not
            // pulled back once it has passed the limit.
            if(midlet.state == 23 && level().elapsedTime < level().levelInfo[1] - 1000)
                level().elapsedTime = level().levelInfo[1] - 100;
            return midlet.state == 104;
        });
    }

    @Test
    public void theTimeLimitEndsTheLevelRetryRestartsItWithoutItsBonusAndGiveUpLeavesTheGame()
    {
        startToMenu();
        newGame();
        runOutOfTime();
        // Reason 0: time up.
        assertTrue(shows(LevelData.formatLevelMessage(1, 0)));
        // give up without a score: the main menu, where the level can be taken up again
        press(SOFT_RIGHT);
        awaitState(3);
        // Giving up without a score drops the level but keeps it resumable from the main menu.
        assertNull(level());
        assertTrue(shows(LevelData.mainMenuResumeItems[0]));
        choose(0);
        awaitState(34);
        press(FIRE);
        awaitState(23);
        GameLevel level = level();
        await("level 1", () -> level.state == 0 && level.player != null);
        assertEquals(0, level.level);

        // retry: the level again from its briefing, with no bonus for a first try
        runOutOfTime();
        press(FIRE);
        awaitState(34);
        press(FIRE);
        awaitState(23);
        await("the level", () -> level.state == 0 && level.elapsedTime < 5000);
        assertEquals(0, level.level);
        // A retried level has difficulty 1, so there is no first-try multiplier.
        assertEquals(1, level.difficulty);
        gather(3);
        enterExit();
        awaitState(101);
        int seconds = (level.elapsedTime + 999) / 1000;
        // 50 * 2 without the x4, no extra followers past the 3 required, plus 5 per second left of
        // 150.
        assertEquals(50 * 2 + (150 - seconds) * 5, level.levelScore);

        // give up on level 2 with a score: the name entry
        press(FIRE);
        awaitState(34);
        press(FIRE);
        awaitState(23);
        runOutOfTime();
        press(SOFT_RIGHT);
        // Level 1's score makes giving up here open the name entry.
        nameEntry().setString("");
        assertNull(level());

        // the first select of an empty name is refused with its message, back goes to the entry, a name is saved
        midlet.commandAction(midlet.cmdSelect, current());
        // State 1 shows the refusal message until back is pressed.
        assertEquals(1, midlet.state);
        assertTrue(shows(LevelData.nameRequiredText));
        press(SOFT_RIGHT);
        nameEntry().setString("BOB");
        midlet.commandAction(midlet.cmdSelect, current());
        awaitState(3);
        choose(2);
        awaitState(302);
        assertTrue(shows("BOB " + level.score));
    }
}
