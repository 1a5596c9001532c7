/*
 * Plays one sound at a time from a set of prefetched players, each indexed in parallel with its id
 * and its priority. init must run before play or stop, since it builds those arrays. play and the
 * playerUpdate callback are both synchronized and share the playing flag and the current index:
 * play stops the old sound and waits, while the callback clears the flag and wakes the waiting
 * play when the current player ends or stops.
 */
package unnamed;

import com.ixvovio.game.GameMIDletKOH;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiSoundPlayer implements PlayerListener
{

    public MidiSoundPlayer(GameMIDletKOH midlet, ResourceLoader loader)
    {
        playing = false;
        enabled = true;
    }

    public final void init(int ids[], int soundPriorities[])
    {
        players = new Player[ids.length];
        soundIds = ids;
        priorities = soundPriorities;
        formats = new int[ids.length];
        for(int i = 0; i < ids.length; i++)
            loadPlayer(i);

        current = -1;
        playing = false;
    }

    public final synchronized void play(int sound, int j)
    {
        // A sound that failed to load in both formats is skipped without error, and so is every
        // sound while enabled is false.
        if(players[sound] == null || !enabled)
            return;
        try
        {
            if(playing)
            {
                // a sound with higher priority keeps playing
                if(priorities[current] > priorities[sound])
                    return;
                players[current].stop();
                // until the player says it has stopped, or a tenth of a second for one that does not
                if(playing)
                    wait(100L);
            }
            if(current != sound)
                current = sound;
            players[current].start();
            playing = true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Clearing the flag keeps a later play from stopping a player that never started.
            playing = false;
        }
    }

    public final void stop()
    {
        try
        {
            if(playing)
                players[current].stop();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        playing = false;
    }

    public final synchronized void playerUpdate(Player player, String event, Object eventData)
    {
        // Events from any other player are ignored, so a late stop from a replaced sound cannot
        // clear the flag of the new one.
        if((END_OF_MEDIA.equals(event) || STOPPED.equals(event)) && player == players[current])
        {
            playing = false;
            notify();
        }
    }

    // loads "/<id>.mid", falling back to "/<id>.wav"; format 0 is MIDI, 1 is WAV
    private void loadPlayer(int i)
    {
        try
        {
            players[i] = Manager.createPlayer(getClass().getResourceAsStream((new StringBuffer()).append("/").append(soundIds[i]).append(".mid").toString()), "audio/midi");
            players[i].prefetch();
            formats[i] = 0;
            players[i].addPlayerListener(this);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            players[i] = null;
            try
            {
                players[i] = Manager.createPlayer(getClass().getResourceAsStream((new StringBuffer()).append("/").append(soundIds[i]).append(".wav").toString()), "audio/x-wav");
                players[i].prefetch();
                formats[i] = 1;
                players[i].addPlayerListener(this);
            }
            catch(Exception ex)
            {
                players[i] = null;
                ex.printStackTrace();
            }
        }
    }

    /**
     * Index into players of the last sound started; init sets it to -1.
     */
    public int current;
    public Player players[];
    public int soundIds[];
    public int priorities[];
    public boolean playing;
    public boolean enabled = true;
    public int formats[];
}
