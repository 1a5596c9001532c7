/*
 * Starts the MIDlet while a second thread records each screen shown, until the game reaches state
 * 8. It then checks that a loading gauge was among them and was full by the end, and that FIRE
 * leads from the intro to the main menu.
 */
package com.ixvovio.game;

import static com.ixvovio.game.HeadlessGame.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.LevelData;

public class StartTest
{
    @Test
    public void loadsBehindTheGaugeThenFireSkipsTheIntroStepsToTheMainMenu() throws Exception
    {
        // watch what the display shows while the game loads
        final Vector shown = new Vector();
        // The loop polls without sleeping, so it catches screens that are shown only briefly. It
        // reads the display only while the current MIDlet is the game, and skips any screen it has
        // already recorded.
        Thread watcher = new Thread(() -> {
            while(midlet == null || midlet.state != 8)
            {
                Object current = MIDletBridge.getCurrentMIDlet() instanceof GameMIDletKOH
                        ? Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() : null;
                if(current != null && !shown.contains(current))
                    shown.addElement(current);
            }
        });
        watcher.start();
        start();
        watcher.join();
        // Looks through every form that was shown, item by item; if more than one gauge turns up,
        // the last one found is kept.
        Gauge gauge = null;
        for(Object d : shown)
            for(int i = 0; d instanceof Form && i < ((Form) d).size(); i++)
                if(((Form) d).get(i) instanceof Gauge)
                    gauge = (Gauge) ((Form) d).get(i);
        assertNotNull("the loading gauge was shown", gauge);
        // A value equal to the maximum means loading ran to the end before the canvas took over.
        assertEquals(gauge.getMaxValue(), gauge.getValue());
        assertSame(canvas(), current());
        skipIntro();
        assertTrue(shows(LevelData.mainMenuItems[0]));
    }
}
