/*
 * Drives MidiSoundPlayer with two proxy players that log each call, to check when a new sound
 * stops the playing one and when it is refused for its lower priority.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

public class MidiSoundPlayerTest
{
    /**
     * Log shared by both proxies, so the order of calls across players can be compared.
     */
    private final StringBuffer calls = new StringBuffer();

    // a player that notes each start and stop, and reports no events of its own
    private Player player(final String name)
    {
        // Every Player method, start and stop included, is logged by name and returns null.
        return (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Player.class },
                (proxy, method, args) -> {
                    calls.append(method.getName()).append(' ').append(name).append(", ");
                    return null;
                });
    }

    private MidiSoundPlayer sounds(int... priorities)
    {
        // The constructor is given null for both arguments; players and priorities are then set
        // directly on the fields.
        MidiSoundPlayer sounds = new MidiSoundPlayer(null, null);
        sounds.players = new Player[] { player("a"), player("b") };
        sounds.priorities = priorities;
        return sounds;
    }

    @Test
    public void aSoundOfNoLowerPriorityStopsThePlayingOneAndStarts()
    {
        MidiSoundPlayer sounds = sounds(1, 1);
        sounds.play(0, 0);
        sounds.play(1, 0);
        // With equal priorities, the playing sound is stopped before the new one starts, and
        // current moves to 1.
        assertEquals("start a, stop a, start b, ", calls.toString());
        assertTrue(sounds.playing);
        assertEquals(1, sounds.current);
    }

    @Test
    public void aLowerPriorityIsRefusedOnlyWhileTheHigherPlays()
    {
        MidiSoundPlayer sounds = sounds(2, 1);
        sounds.play(0, 0);
        sounds.play(1, 0);
        // Priority 2 is playing, so the priority-1 sound is refused and nothing is logged for b.
        assertEquals("start a, ", calls.toString());
        // An END_OF_MEDIA event from the playing player clears playing, after which b starts
        // without a stop of a.
        sounds.playerUpdate(sounds.players[0], PlayerListener.END_OF_MEDIA, null);
        assertFalse(sounds.playing);
        sounds.play(1, 0);
        assertEquals("start a, start b, ", calls.toString());
    }
}
