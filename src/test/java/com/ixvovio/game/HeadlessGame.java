package com.ixvovio.game;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import unnamed.GameData;
import unnamed.GameLevel;
import unnamed.GameScreen;
import unnamed.RecordStoreHelper;
import unnamed.Sprite;

/** Runs GameMIDletKOH in MicroEmulator's headless host inside this JVM and works it as a player does. */
final class HeadlessGame
{
    // the default device's key codes
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * The MIDlet attached last, replaced by each start and restart.
     */
    static GameMIDletKOH midlet;

    static GameMIDletKOH start()
    {
        System.setProperty("java.awt.headless", "true");
        // The system class loader makes the game's classes the ones these tests load, so their
        // statics can be read and reset here. Record stores are held in memory.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", GameMIDletKOH.class.getName() });
        return attach();
    }

    // starts the MIDlet again after it ended, its record stores kept
    static GameMIDletKOH restart()
    {
        stopGameThread();
        awaitLauncher();
        launch();
        return attach();
    }

    // the emulator's launcher shown in place of the MIDlet that ended, with every display event it queued handled
    private static void awaitLauncher()
    {
        await("the launcher", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDletKOH));
        final boolean[] handled = new boolean[1];
        // callSerially runs after the display events queued before it, so handled[0] marks them
        // done.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> handled[0] = true);
        await("the launcher's display events", () -> handled[0]
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent().isShown());
    }

    // as a new VM would: the ended MIDlet's loop may wait on repaints that no longer come
    private static void stopGameThread()
    {
        // Clearing running and interrupting ends the loop's wait. join gives up after 30 s without
        // reporting a thread still alive.
        GameMIDletKOH.running = false;
        GameMIDletKOH.gameThread.interrupt();
        try
        {
            GameMIDletKOH.gameThread.join(30000);
        }
        catch(InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    // the MIDlet started in the same emulator with the static state a new VM gives it
    private static void launch()
    {
        GameMIDletKOH.gameThread = null;
        // Bit 0x08 of every resource flag is cleared, as a new VM has it.
        for(int i = 0; i < GameData.resourceFlags.length; i++)
            GameData.resourceFlags[i] &= ~8;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }

    private static GameMIDletKOH attach()
    {
        // At most two retries, three starts in all.
        for(int tries = 0;; tries++)
        {
            // Must differ from the last instance, so an ended MIDlet is never taken again.
            await("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDletKOH
                    && MIDletBridge.getCurrentMIDlet() != midlet);
            midlet = (GameMIDletKOH) MIDletBridge.getCurrentMIDlet();
            // 8 is the intro, 33 the resource error.
            await("the intro", () -> midlet.state == 8 || midlet.state == 33);
            if(midlet.state == 8 || tries == 2)
                break;
            // MicroEmulator 2.0.4's EventDispatcher.put races its own dispatcher thread (a NullPointerException on
            // scheduledPaintEvent) when the loader sets its gauge from its thread, and the game then shows its
            // resource error: a fault of the host, so the phone starts the MIDlet again, twice at the most
            stopGameThread();
            midlet.destroyApp(true);
            awaitLauncher();
            launch();
        }
        // A third start still showing the error times out here.
        await("the intro", () -> midlet.state == 8);
        return midlet;
    }

    static GameMIDletKOH startToMenu()
    {
        start();
        skipIntro();
        return midlet;
    }

    static void skipIntro()
    {
        press(FIRE);
        await("the credits", () -> midlet.phase == 9);
        press(FIRE);
        await("the title", () -> midlet.phase == 10);
        press(FIRE);
        await("the main menu", () -> midlet.state == 3);
    }

    static void await(String what, BooleanSupplier condition)
    {
        // Polls every 10 ms for up to 30 s. A timeout reports the MIDlet's state and phase.
        long end = System.currentTimeMillis() + 30000;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
                fail("timed out waiting for " + what + " (state " + midlet.state + ", phase " + midlet.phase + (midlet.pausedInPhase ? ", paused" : "") + ")");
            try
            {
                Thread.sleep(10);
            }
            catch(InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    static void awaitState(int state)
    {
        await("state " + state, () -> midlet.state == state);
    }

    static GameScreen canvas()
    {
        return midlet.canvas;
    }

    static GameLevel level()
    {
        return midlet.progress;
    }

    static void press(int key)
    {
        // Press and release are sent back to back. Moves that need a held key use hold.
        canvas().keyPressed(key);
        canvas().keyReleased(key);
    }

    // moves the cursor of the menu shown to an entry and selects it
    static void choose(int index)
    {
        // Flag 256 marks a menu laid out across, moved with left and right.
        int next = (canvas().flags & 256) != 0 ? RIGHT : DOWN;
        int back = next == RIGHT ? LEFT : UP;
        while(canvas().getSelection() != index)
            press(canvas().getSelection() < index ? next : back);
        press(FIRE);
    }

    // holds a direction until the condition holds
    static void hold(int key, BooleanSupplier until)
    {
        canvas().keyPressed(key);
        try
        {
            await("the player to get there", until);
        }
        finally
        {
            // Released even on a timeout, so no key stays held into the next step.
            canvas().keyReleased(key);
        }
    }

    // a new game from the main menu, played from the start of level 1
    static GameLevel newGame()
    {
        choose(0);
        awaitState(34);
        press(FIRE);
        awaitState(23);
        await("the level", () -> level().state == 0 && level().player != null);
        return level();
    }

    static Sprite placePlayer(int x, int y)
    {
        Sprite player = level().player;
        player.setPosition(x, y);
        return player;
    }

    // the first sprite of the level that matches
    static Sprite find(Predicate<Sprite> match)
    {
        synchronized(midlet.spritePool)
        {
            // Only the first poolUsed slots are searched, holding spritePool's monitor.
            for(int i = 0; i < midlet.poolUsed; i++)
                if(match.test(midlet.spritePool[i]))
                    return midlet.spritePool[i];
        }
        return null;
    }

    static Sprite waitingPerson()
    {
        // Types 2 and 3 are people. moveMode 0 is one still waiting.
        return find(s -> (s.type == 2 || s.type == 3) && s.moveMode == 0);
    }

    // walks the player up to waiting people until the party has that many followers
    static void gather(int followers)
    {
        // partySize counts the player, so gather(3) stops at a party of 4.
        while(level().partySize <= followers)
        {
            Sprite person = waitingPerson();
            int before = level().partySize;
            // Placed 24 pixels above the person, close enough to join.
            placePlayer(person.posX, person.posY - 24);
            await("a person to join", () -> level().partySize > before);
        }
    }

    // the party brought just above the exit, then the player walks into it
    static void enterExit()
    {
        // The exit position is kept in 1/1024 pixels and shifted down to pixels.
        int x = level().levelInfo[2] >> 10;
        int y = level().levelInfo[3] >> 10;
        // party[0] is the player. Followers are lined up 16 pixels apart, 48 above the exit.
        for(int n = 1; n < level().partySize; n++)
            level().party[n].setPosition(x - 16 * n, y - 48);
        placePlayer(x, y - 40);
        // moveMode 7 is entering the exit. A state change also ends the walk.
        hold(DOWN, () -> level().player.moveMode == 7 || midlet.state != 23);
    }

    // a saved game that has finished level 1, continued from the main menu
    static GameLevel continueLevel2(int score) throws IOException
    {
        start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream save = new DataOutputStream(bytes);
        // Level index, score, then two ints written as 0.
        save.writeInt(0);
        save.writeInt(score);
        save.writeInt(0);
        save.writeInt(0);
        RecordStoreHelper.writeRecord("kohsave", 1, bytes.toByteArray());
        skipIntro();
        choose(0);
        awaitState(34);
        press(FIRE);
        awaitState(23);
        await("level 2", () -> level().level == 1 && level().state == 0);
        return level();
    }

    private static Displayable shownEntry;

    // the name field of a new high-score entry, once it is shown
    static TextField nameEntry()
    {
        // Must differ from the form returned last, so after a refusal this waits for the new entry
        // rather than the old one.
        await("the name entry", () -> midlet.state == 20 && current() instanceof Form && current() != shownEntry);
        shownEntry = current();
        // Item 1 of the form is the name field.
        return (TextField) ((Form) shownEntry).get(1);
    }

    static Displayable current()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    // the dialog, menu or message text on the canvas
    static String screenText()
    {
        StringBuffer text = new StringBuffer();
        for(String field : new String[] { "dialogLabels", "menuItems", "messageLines" })
        {
            String[] lines = (String[]) read(canvas(), field);
            for(int i = 0; lines != null && i < lines.length; i++)
                if(lines[i] != null)
                    text.append(lines[i]).append('\n');
        }
        return text.toString();
    }

    // whether the canvas shows the text, however it is wrapped
    static boolean shows(String text)
    {
        return screenText().replace('\n', ' ').contains(text.replace('\n', ' '));
    }

    static Object read(Object owner, String name)
    {
        try
        {
            // getDeclaredField sees only fields declared on the canvas's own class, not inherited
            // ones.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }
        catch(ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }
}
