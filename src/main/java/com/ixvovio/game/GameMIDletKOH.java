/*
 * Runs a MIDP game as a single MIDlet that owns a background tick thread, a numeric screen state
 * machine, persisted options and high scores, a pooled sprite list and an image cache. startApp
 * loads the text tables, creates the asset loader, sound player and canvas, and starts
 * asynchronous asset loading; showMessage(0) marks loading as finished. Each tick of run advances
 * the intro (state 8) or the end text (states 200/201), updates messages and the current level,
 * and repaints the canvas, whose painting comes back through paint. Soft-key and menu input
 * arrives in commandAction, which picks a destination state and calls setState to build the
 * matching menu, dialog, form or game screen. Menu cursor positions are kept on a small byte stack
 * that commandAction pushes and setState pops. Options and scores live as records 1 and 3 of the
 * "config" record store.
 */
package com.ixvovio.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.RecordStoreHelper;
import unnamed.GameScreen;
import unnamed.GameData;
import unnamed.ResourceLoader;
import unnamed.TileMap;
import unnamed.Sprite;
import unnamed.MidiSoundPlayer;
import unnamed.LevelData;
import unnamed.GameLevel;

/**
 * The same instance is the command listener attached to every displayable that setState shows, and
 * the Runnable executed by gameThread.
 */
public final class GameMIDletKOH extends MIDlet implements CommandListener, Runnable
{
    /**
     * Millisecond timestamp of the previous tick; it starts at -1, which makes the first tick's
     * elapsed value -1.
     */
    public long lastTime;
    /**
     * Millisecond timestamp of the current tick, taken from System.currentTimeMillis in run.
     */
    public long currTime;
    /**
     * Set once the thread has been created, so startThread never creates a second one even after
     * gameThread is assigned.
     */
    public boolean threadStarted;
    /**
     * Raised by startThread and cleared at the top of each tick; if it is raised again during a
     * tick, run skips its 30 ms wait and ticks straight away.
     */
    public boolean wakeRequested;
    /**
     * Starts true; phase 10 of the intro fills the screen with the clear colour once and then
     * flips this off.
     */
    private boolean needsClear;
    public static String appVersion;
    public static Thread gameThread = null;
    public static boolean running = false;
    /**
     * Current intro step; update moves through 0, 1, 7, 2, 8, 3, 9, 10 and then 11, which ends the
     * intro.
     */
    public int phase;
    /**
     * Milliseconds spent in the current phase, reset to 0 at each phase change.
     */
    public int phaseTime;
    /**
     * Largest wrapped line count among the intro texts other than the first and last, used to
     * reserve room for text under the banner.
     */
    public int maxLines;
    /**
     * How far the banner image extends past the screen width, which is the distance the first
     * banner slides left.
     */
    public int bannerWidth;
    public int bannerHeight;
    /**
     * Y of the banner's top, chosen so the banner plus the tallest intro text block are centred
     * vertically.
     */
    public int bannerTop;
    /**
     * Vertical midpoint between the banner's bottom and the screen's bottom; the intro text blocks
     * are centred on it.
     */
    public int textCenterY;
    /**
     * Set by pauseApp while the intro runs (state 8); update stops advancing until startApp clears
     * it.
     */
    public boolean pausedInPhase;
    /**
     * Set by pauseApp while the scrolling end text runs (state 200); updateText stops advancing
     * until startApp clears it.
     */
    public boolean pausedInGame;
    /**
     * Added to the 3900 ms banner duration; update resets it to 0 on every tick.
     */
    private int phaseExtra;
    /**
     * Milliseconds the current end text has been shown; in scroll mode it also sets the scroll
     * offset at 64 ms per pixel.
     */
    public int scrollPos;
    public boolean scrollMode;
    /**
     * Becomes true when the end text has finished; the run loop then simulates a select command.
     */
    public boolean textDone;
    public String[] textLines;
    /**
     * Score captured from the level just before it is released, used for the high-score check and
     * insertion.
     */
    public int lastScore;
    public TileMap tileMap;
    /**
     * Per-slot cell tables of 12 shorts per entry; the constructor creates a single slot, so only
     * index 0 exists.
     */
    public final short cellLists[][][];
    public final short objectTables[][][];
    public final short objectIds[][];
    public final Image imageCache[][];
    /**
     * Palette version that each slot's cached images were loaded with, so loadImages can tell when
     * they must be reloaded.
     */
    public final int imageVersion[];
    /**
     * Count of width/height pairs in the map header; it sizes tileCols and tileRows.
     */
    public int spriteCount;
    /**
     * Number of tile layers; each is read from its own resource right after the header.
     */
    public int mapLayers;
    public int tileCols[];
    public int tileRows[];
    /**
     * Map size in pixels, taken from layer 0 at 32 pixels per tile and passed to every spawned
     * sprite as its bounds.
     */
    public int mapPixelW;
    public int mapPixelH;
    /**
     * Tile ids indexed as [layer][row][column].
     */
    public short mapTiles[][][];
    /**
     * Holds 171 slots in three zones: [0, visibleCount) are on-screen sprites ordered by depth,
     * [visibleCount, poolUsed) are live but off-screen, and the rest are free slots whose objects
     * are reused.
     */
    public final Sprite spritePool[];
    public int poolUsed;
    public int visibleCount;
    /**
     * Counter handed out to each spawned sprite as its stepCounter, so every sprite gets a
     * distinct value.
     */
    public static int spriteSerial = 0;
    /**
     * Palette versions currently used by the sprite image groups; setPalette releases the cached
     * images of the old version when one changes.
     */
    public int palA;
    public int palB;
    public int palC;
    private Display display;
    private ResourceLoader assets;
    public MidiSoundPlayer soundPlayer;
    private GameScreen screen;
    public Font defaultFont;
    public Font boldFont;
    public Font smallFont;
    public int fontHeight;
    public Command cmdMenu;
    public Command cmdExit;
    public Command cmdSelect;
    public Command cmdOk;
    public Command cmdPrev;
    public Command cmdNext;
    public Command cmdClose;
    /**
     * The value 3 is Command.CANCEL in MIDP.
     */
    private static final int typeBack = 3;
    /**
     * The value 7 is Command.EXIT in MIDP.
     */
    private static final int typePositive = 7;
    /**
     * Commands with empty labels that commandAction accepts without changing state.
     */
    public final Command cmdSkipA = new Command("", 1, 1);
    public final Command cmdSkipB = new Command("", 1, 1);
    /**
     * commandAction ignores this command entirely; setState places it on soft keys that should do
     * nothing.
     */
    public final Command cmdAlt = new Command("", typeBack, 0);
    public GameScreen canvas;
    public GameLevel progress;
    /**
     * Volatile because awaitExit polls it on the game thread while showMessage(0) clears it when
     * the loader reports completion.
     */
    private volatile boolean loading;
    /**
     * Text field of the name-entry form (state 20), read when the player confirms.
     */
    private TextField nameField = null;
    /**
     * Text that state 34 shows; setState clears it after use.
     */
    private String pendingText;
    /**
     * Set when help page 314 is opened from the in-game menu, so closing that page returns to the
     * in-game menu (24) rather than to the help menu (301).
     */
    private static boolean clearedFlag = false;
    /**
     * Destination states for main menu items when no saved game exists.
     */
    private static final int menuStates[] = {
        23, 302, 5, 301, 7, 2
    };
    /**
     * Same as menuStates with state 22 (resume from save) in front, used when the save record
     * holds more than one byte.
     */
    private static final int menuStatesAlt[] = {
        22, 51, 302, 5, 301, 7, 2
    };
    /**
     * Help pages reached from help menu items 0 to 3.
     */
    private static final int menuNextStates[] = {
        311, 312, 313, 314
    };
    /**
     * Current screen state; -1 until the first setState, and commandAction ignores input while it
     * is -1 or 0.
     */
    public int state;
    /**
     * State that was current before the last change; Ok and Close return to it unless setState
     * overrides it.
     */
    private int returnState;
    /**
     * Two on/off flags that default to 1; options[0] drives soundPlayer.enabled and options[1]
     * makes onSoundChanged stop playback.
     */
    public int options[];
    /**
     * Snapshot of options taken when the options screen is entered from the main or in-game menu.
     */
    public int optionsCopy[];
    // selected menu positions, restored when a menu is shown again
    private byte history[];
    /**
     * Number of bytes used in history; entries are pushed in pairs by commandAction and popped one
     * at a time by setState.
     */
    private byte historyDepth;
    public static boolean midletPaused = false;
    public String message;
    /**
     * Index in GameData.resourceFlags where the image resources' flags begin, equal to
     * resourceCounts[0].
     */
    public final int imageOffset;
    /**
     * Cache of images whose flags have bit 0x20 set, keyed by id | version << 16.
     */
    public Hashtable imageMap;

    /**
     * Synchronized with the flag handling in run: a wake already pending returns at once, and only
     * the first call ever creates and starts the thread.
     */
    public final synchronized void startThread()
    {
        if(wakeRequested)
            return;
        wakeRequested = true;
        if(gameThread == null && !threadStarted)
        {
            gameThread = new Thread(this);
            gameThread.start();
            threadStarted = true;
        }
    }

    /**
     * Loops while running: measure elapsed time, run the per-state update, update messages and the
     * level, repaint synchronously, then wait up to 30 ms.
     */
    public final void run()
    {
        running = true;
        while(running)
        {
            try
            {
                synchronized(this)
                {
                    wakeRequested = false;
                }
                lastTime = currTime;
                currTime = System.currentTimeMillis();
                int elapsed;
                // elapsed is -1 on the first tick because lastTime starts at -1; otherwise, if the
                // clock has not moved since the last tick, it sleeps 1 ms at a time until it does,
                // so an update never receives 0.
                for(elapsed = lastTime < 0L ? -1 : (int)(currTime - lastTime); elapsed == 0; elapsed = (int)(currTime - lastTime))
                {
                    try
                    {
                        Thread.sleep(1L);
                    }
                    catch(Exception _ex) { }
                    currTime = System.currentTimeMillis();
                }

                // Clamped so a long stall such as a pause advances the animations by at most half
                // a second.
                if(elapsed > 500)
                    elapsed = 500;
                // Only the intro (8) and the end texts (200, 201) have their own per-tick logic;
                // other states are driven by the canvas and the level.
                switch(state)
                {
                case 8:
                    update(elapsed);
                    break;

                case 200:
                case 201:
                    updateText(elapsed);
                    // A finished text acts like pressing select: in state 200 this ends the game
                    // and in 201 it exits the app.
                    if(textDone)
                        commandAction(cmdSelect, canvas);
                    break;
                }
                canvas.updateMessages(elapsed);
                GameLevel level;
                if((level = progress) != null)
                    level.update(elapsed);
                // serviceRepaints blocks until the paint is done, so a frame is never painted
                // while the next tick runs.
                canvas.repaint();
                canvas.serviceRepaints();
            }
            catch(Exception ex)
            {
                System.out.println((new StringBuffer()).append("midlet.run() ").append(ex.getMessage()).toString());
                ex.printStackTrace();
            }
            synchronized(this)
            {
                // The 30 ms wait is skipped when startThread was called during this tick.
                if(!wakeRequested)
                    try
                    {
                        wait(30L);
                    }
                    catch(Exception _ex) { }
            }
        }
    }

    /**
     * Paints only the screens this class draws itself: the intro in state 8 and the end texts in
     * states 200 and 201.
     */
    public final void paint(Graphics g)
    {
        switch(state)
        {
        case 8:
            paintIntro(g);
            break;

        case 200:
        case 201:
            paintText(g);
            break;
        }
    }

    /**
     * Must run before the intro starts (setState(8) calls it). It loads the intro images, measures
     * the banner from image 11 and wraps every intro and outro text to the screen width minus 6.
     * Example: screen height 320, bannerHeight 100, maxLines 5 and a 16 px font give textHeight
     * 80, bannerTop (320-80-100)>>1 = 70 and textCenterY (70+100+320)>>1 = 245. The shift applies
     * to the whole difference because >> binds more loosely than minus.
     */
    public final void initLayout()
    {
        getImage(2, 0);
        Image banner = getImage(11, 0);
        getImage(12, 0);
        getImage(13, 0);
        getImage(10, 0);
        bannerWidth = banner.getWidth() - canvas.width;
        bannerHeight = banner.getHeight();
        maxLines = 0;
        // Stops any playing sound and starts channel 0, sound 0 for the intro.
        setOverlay(0, 0);
        for(int i = 0; i < LevelData.introTexts.length; i++)
        {
            LevelData.introLines[i] = GameScreen.wrapText(LevelData.introTexts[i], canvas.width - 6, defaultFont);
            // The first and last intro texts are left out of maxLines: the last is the scrolling
            // credits, which need no fixed space.
            if(i > 0 && i < LevelData.introTexts.length - 1 && maxLines < LevelData.introLines[i].length)
                maxLines = LevelData.introLines[i].length;
        }

        int textHeight = maxLines * defaultFont.getHeight();
        bannerTop = canvas.height - textHeight - bannerHeight >> 1;
        textCenterY = bannerTop + bannerHeight + canvas.height >> 1;
        for(int i = 0; i < LevelData.outroTexts.length; i++)
            LevelData.outroLines[i] = GameScreen.wrapText(LevelData.outroTexts[i], canvas.width - 6, defaultFont);

        phase = 0;
        phaseTime = 0;
    }

    /**
     * Frees the intro images and the wrapped intro lines once the intro ends; the outro lines are
     * kept because states 200 and 201 still use them.
     */
    public final void releaseImages()
    {
        releaseResource(1, 3);
        releaseResource(1, 2);
        releaseResource(1, 11);
        releaseResource(1, 12);
        releaseResource(1, 13);
        releaseResource(1, 10);
        for(int i = 0; i < LevelData.introLines.length; i++)
            LevelData.introLines[i] = null;

        System.gc();
    }

    /**
     * Advances the intro by i milliseconds. A negative i (the first tick) only requests another
     * tick. Phase order traced through the switch: 0 lasts 2400 ms; banner phases 1, 2 and 3 last
     * 3900 ms each; 1 goes to 7 and 2 goes to 8, and these 100 ms gaps lead to 2 and 3; 3 goes to
     * the credits (9); then the end image (10) shows for 2400 ms and 11 finishes.
     */
    public final void update(int i)
    {
        if(i < 0)
        {
            startThread();
            return;
        }
        if(pausedInPhase)
            return;
        phaseTime += i;
        phaseExtra = 0;
        switch(phase)
        {
        case 0:
            canvas.repaintPending = true;
            if(phaseTime > 2400)
            {
                phase = 1;
                canvas.repaintPending = true;
                phaseTime = 0;
            }
            break;

        case 1:
            // Case 1 falls through into the shared banner timing of cases 2 and 3.
            phaseExtra = 0;

        case 2:
        case 3:
            canvas.repaintPending = true;
            int p = phase - 1;
            if(phaseTime > 3900 + phaseExtra)
            {
                // p + 7 maps banner 1 to gap 7 and banner 2 to gap 8; after the last banner the
                // credits follow.
                if(phase != 3)
                    phase = p + 7;
                else
                    phase = 9;
                canvas.repaintPending = true;
                phaseTime = 0;
            }
            break;

        case 7:
        case 8:
            if(phaseTime > 100)
            {
                // Maps gap 7 to banner 2 and gap 8 to banner 3.
                phase = 1 + (phase - 7) + 1;
                canvas.repaintPending = true;
                phaseTime = 0;
            }
            break;

        case 9:
            canvas.repaintPending = true;
            // Credits rise one pixel every 64 ms. With height 320 and 10 lines of 16 px they end
            // once (phaseTime >> 6) exceeds 480, that is at phaseTime 30784.
            int creditY = canvas.height - (phaseTime >> 6);
            if(-creditY > LevelData.introLines[3].length * defaultFont.getHeight())
            {
                phase = 10;
                phaseTime = 0;
            }
            break;

        case 10:
            if(phaseTime > 2400)
            {
                phase = 11;
                canvas.repaintPending = true;
            }
            break;
        }
        if(phase == 11)
        {
            // Blocks this tick until asset loading has finished, then shows the main menu, so the
            // intro doubles as the loading screen.
            awaitExit();
            releaseImages();
        } else
        {
            // Keeps the loop ticking for as long as the intro runs.
            startThread();
        }
    }

    /**
     * Draws the current intro phase from phase and phaseTime alone, so it can be repainted at any
     * moment. Anchor 3 centres the image and anchor 20 places it by its top-left corner. Painting
     * errors are caught and printed so a frame failure never reaches the tick loop.
     */
    public final void paintIntro(Graphics g)
    {
        try
        {
            int imageId = -1;
            int x = canvas.centerX;
            int y = canvas.centerY;
            int anchor = 3;
            int textY = 0;
            String lines[] = null;
            int fadePart = -1;
            int fadeFull = -1;
            int fadeNum = 200;
            int fadeDen = 200;
            boolean creditsMode = false;
            switch(phase)
            {
            case 0:
                imageId = 2;
                Font font = smallFont;
                lines = GameScreen.wrapText(LevelData.splashText, canvas.width - 6, font);
                // The splash text starts 4 px below the top of the splash image's height.
                textY = getImage(2, 0).getHeight() + 4;
                break;

            case 1:
            case 2:
            case 3:
                int banner = phase - 1;
                anchor = 20;
                x = 0;
                // Banner timeline: 0-200 ms the cover opens while text is black; 200-700 ms the
                // text fades up; 700-3200 ms the first banner slides; 3200-3700 ms the text fades
                // down; after 3700 ms the cover closes again.
                if(phaseTime < 200)
                {
                    if(phase == 1)
                        fadePart = 200 - phaseTime;
                    else
                        fadeFull = 200 - phaseTime;
                    fadeNum = 0;
                } else
                if(phaseTime < 700)
                {
                    fadeNum = phaseTime - 200;
                    fadeDen = 500;
                } else
                if(phaseTime < 3200)
                {
                    // Slides left linearly over 2500 ms; at phaseTime 1950 x is -bannerWidth *
                    // 1250 / 2500, half the overhang.
                    x = -bannerWidth * (phaseTime - 700) / 2500;
                } else
                if(phaseTime < 3700)
                {
                    x = -bannerWidth;
                    fadeDen = 500;
                    fadeNum = 500 - (phaseTime - 3200);
                } else
                {
                    if(phase == 3)
                        fadePart = phaseTime - 3700;
                    else
                        fadeFull = phaseTime - 3700;
                    x = -bannerWidth;
                    fadeNum = 0;
                }
                // Only the first banner slides; banners 2 and 3 stay at x 0.
                if(banner != 0)
                    x = 0;
                y = bannerTop;
                imageId = 11 + banner;
                lines = LevelData.introLines[banner];
                // The text block is centred vertically on textCenterY.
                textY = textCenterY - (lines.length * defaultFont.getHeight() >> 1);
                break;

            case 7:
            case 8:
                g.setColor(0xffffff);
                // During a gap the banner area is white with the image cover fully closed
                // (fadeFull 200).
                g.fillRect(0, bannerTop, canvas.width, bannerHeight);
                fadeFull = 200;
                break;

            case 9:
                lines = LevelData.introLines[3];
                textY = canvas.height - (phaseTime >> 6);
                creditsMode = true;
                break;

            case 10:
                imageId = 3;
                // The clip is reset before the one-time full-screen clear because the previous
                // frame may have left a narrow clip.
                if(needsClear)
                {
                    needsClear = !needsClear;
                    g.setClip(0, 0, canvas.width, canvas.height);
                    g.setColor(canvas.clearColor);
                    g.fillRect(0, 0, canvas.width, canvas.height);
                }
                break;

            default:
                break;
            }
            if(imageId > -1)
                g.drawImage(getImage(imageId, 0), x, y, anchor);
            if(lines != null)
                if(creditsMode)
                {
                    drawLines(g, lines, textY, 0, true);
                } else
                {
                    // Text brightness follows fadeNum / fadeDen as a grey level; fadeNum 250 of
                    // 500 gives 127, so the colour is 0x7f7f7f.
                    int alpha = fadeNum * 255 / fadeDen;
                    drawLines(g, lines, textY, (alpha << 16) + (alpha << 8) + alpha, false);
                }
            // Line cover, 0 to 200: up to 100 it draws every second row from both sides toward the
            // centre; above 100 it adds every second column from the banner's top and bottom edges
            // toward the middle. At 200 the banner is fully hatched; at 0 nothing is drawn.
            if(fadePart > -1)
            {
                int x1 = canvas.width >> 1;
                g.setColor(0);
                if(fadePart < 100)
                    x1 = (canvas.width >> 1) * fadePart / 100;
                for(int row = bannerTop; row < bannerTop + bannerHeight; row += 2)
                {
                    g.drawLine(0, row, x1, row);
                    g.drawLine(canvas.width - x1, row, canvas.width, row);
                }

                int yi = 0;
                fadePart -= 100;
                if(fadePart > 0)
                    yi = (bannerHeight >> 1) * fadePart / 100;
                if(yi > 0)
                {
                    for(int col = 0; col < canvas.width; col += 2)
                    {
                        g.drawLine(col, bannerTop, col, bannerTop + yi);
                        g.drawLine(col, (bannerTop + bannerHeight) - yi, col, bannerTop + bannerHeight);
                    }

                }
            }
            // Image cover: image 10 is drawn in two clipped strips at the banner's top and bottom
            // edges, each yi tall and shifted sideways by up to one image width. At 0 both strips
            // have zero height, at 200 each covers a quarter of the image height. Anchors 40, 36,
            // 24 and 20 are bottom-right, bottom-left, top-right and top-left.
            if(fadeFull > -1)
            {
                Image img = getImage(10, 0);
                int quarter = img.getHeight() / 4;
                int xi = img.getWidth() * fadeFull / 200;
                int yi = quarter * fadeFull / 200;
                g.setClip(0, bannerTop, canvas.width, yi);
                g.drawImage(img, xi, bannerTop + yi + quarter * 3, 40);
                g.drawImage(img, canvas.width - xi, bannerTop + yi + quarter * 2, 36);
                g.setClip(0, (bannerTop + bannerHeight) - yi, canvas.width, yi);
                g.drawImage(img, xi, (bannerTop + bannerHeight) - yi - quarter * 2, 24);
                g.drawImage(img, canvas.width - xi, (bannerTop + bannerHeight) - yi - quarter * 3, 20);
            }
        }
        catch(Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Starts a new end text: scroll selects the credits-style scroll, otherwise the text fades in
     * and out over a fixed 5000 ms.
     */
    public final void setText(String text[], boolean scroll)
    {
        textLines = text;
        scrollMode = scroll;
        scrollPos = 0;
        textDone = false;
    }

    /**
     * Advances the end text like update does for the intro: a negative i only asks for another
     * tick, and a pause freezes it. Scroll mode finishes once every line has passed above the top
     * at 64 ms per pixel. Fade mode finishes after 5000 ms and resets scrollPos.
     */
    public final void updateText(int i)
    {
        if(i < 0)
        {
            startThread();
            return;
        }
        if(pausedInGame)
            return;
        scrollPos += i;
        if(scrollMode)
        {
            int textY = canvas.height - (scrollPos >> 6);
            if(-textY > textLines.length * defaultFont.getHeight())
                textDone = true;
        } else
        if(scrollPos > 5000)
        {
            textDone = true;
            scrollPos = 0;
        }
        canvas.repaintPending = true;
        // Stops requesting ticks once the text is done; the run loop's select then changes the
        // state.
        if(!textDone)
            startThread();
    }

    /**
     * Scroll mode draws from below the screen upward; fade mode centres the block and fades over
     * the first and last 1000 ms. Example: scrollPos 4600 gives p = 400 and alpha 102.
     */
    public final void paintText(Graphics g)
    {
        int textY = canvas.height - (scrollPos >> 6);
        int textColor = 0;
        if(!scrollMode)
        {
            int p = scrollPos;
            if(p > 4000)
                p = 5000 - p;
            if(p > 1000)
                p = 1000;
            textY = canvas.height - textLines.length * defaultFont.getHeight() >> 1;
            int alpha = p * 255 / 1000;
            textColor = (alpha << 16) + (alpha << 8) + alpha;
        }
        drawLines(g, textLines, textY, textColor, scrollMode);
    }

    /**
     * Compares with the fifth-best score; a score equal to it does not qualify.
     */
    public final boolean isHighScore(int i)
    {
        return i > highScores[4];
    }

    /**
     * Places the score after every entry at least as high, so ties keep older entries ahead.
     * Example: scores 50, 40, 30, 20, 10 and i = 30 give rank 3; entry 3 moves to 4 and the old 10
     * is dropped. Returns whether the table was saved.
     */
    private boolean insertScore(String s, int i)
    {
        int rank;
        for(rank = 0; rank < 5 && i <= highScores[rank]; rank++);
        // Clamped so the score always lands inside the five-entry table.
        if(rank >= 5)
            rank = 4;
        for(int r = 4; r > rank; r--)
        {
            highNames[r] = highNames[r - 1];
            highScores[r] = highScores[r - 1];
        }

        // The name is also remembered as the default for the next name entry.
        lastName = highNames[rank] = s;
        highScores[rank] = i;
        return saveScores();
    }

    /**
     * Five best scores, index 0 highest; allocated and set to 0 in startApp.
     */
    private int[] highScores;
    private String highNames[];
    private String lastName;

    /**
     * Reads record 3 of "config": five pairs of UTF name and int score, then the last name used. A
     * missing record is created from the defaults. A read failure deletes the whole "config"
     * store, which also drops the options record.
     */
    public final void loadScores()
    {
        try
        {
            DataInputStream dis;
            if((dis = RecordStoreHelper.openInputStream("config", 3)) == null)
            {
                saveScores();
            } else
            {
                for(int i = 0; i < 5; i++)
                {
                    highNames[i] = new String(dis.readUTF());
                    highScores[i] = dis.readInt();
                }

                lastName = dis.readUTF();
                dis.close();
            }
        }
        catch(Exception ex)
        {
            RecordStoreHelper.deleteStore("config");
        }
    }

    /**
     * Serializes the table in the same layout loadScores reads and writes it as a single record.
     * If the write fails the store is deleted and false is returned; exceptions also yield false.
     */
    public final boolean saveScores()
    {
        boolean ok = false;
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for(int i = 0; i < 5; i++)
            {
                dos.writeUTF(highNames[i]);
                dos.writeInt(highScores[i]);
            }

            dos.writeUTF(lastName);
            if(!(ok = RecordStoreHelper.writeRecord("config", 3, baos.toByteArray())))
                RecordStoreHelper.deleteStore("config");
        }
        catch(Exception _ex) { }
        return ok;
    }

    /**
     * Makes sure slot num has its cell table and images for palette version. The cell resource
     * holds 24 bytes (12 shorts) per entry, so 240 bytes give 10 entries; an empty resource leaves
     * the table null. Cached images of another version are released and reloaded. An IOException
     * is swallowed and can leave the slot partly loaded.
     */
    public final void loadImages(int num, int version)
    {
        try
        {
            // Only slot 0 exists, so cell data is read only for it and only while its table is
            // unset.
            if(num < 1 && cellLists[num] == null)
            {
                DataInputStream dis = null;
                int id = LevelData.tileDataIds[num];
                byte tiles[] = (byte[])loadResource(5, id + 0);
                int count = tiles.length / 24;
                if(count > 0)
                {
                    dis = new DataInputStream(new ByteArrayInputStream(tiles));
                    cellLists[num] = new short[count][12];
                    for(int i = 0; i < count; i++)
                    {
                        for(int j = 0; j < 12; j++)
                            cellLists[num][i][j] = dis.readShort();

                    }

                    dis.close();
                } else
                {
                    cellLists[num] = null;
                }
                objectTables[num] = null;
                objectIds[num] = null;
            }
            if(imageCache[num] != null && imageVersion[num] != version)
                releaseImage(num);
            if(imageCache[num] == null)
            {
                imageCache[num] = new Image[LevelData.imageCounts[num]];
                imageCache[num][0] = null;
            }
            // A null first image marks the slot as not loaded; image ids are consecutive from the
            // slot's base id.
            if(imageCache[num][0] == null)
            {
                int id = LevelData.imageBaseIds[num];
                for(int i = 0; i < imageCache[num].length; i++)
                    imageCache[num][i] = getImage(id++, version);

                imageVersion[num] = version;
            }
        }
        catch(IOException _ex) { }
    }

    /**
     * Drops a slot's cell table and images, but only if its cell table is loaded.
     */
    public final void unloadImages(int num)
    {
        if(num < 1 && cellLists[num] != null)
        {
            cellLists[num] = null;
            objectTables[num] = null;
            objectIds[num] = null;
            releaseImage(num);
            imageCache[num] = null;
        }
    }

    /**
     * Acts only when the slot's base image has cache flag 0x20. Each image id is combined with the
     * slot's version in the high 16 bits, matching the getImage cache key, so releaseResource
     * removes the same map entries.
     */
    public final void releaseImage(int num)
    {
        int id = LevelData.imageBaseIds[num];
        if((GameData.resourceFlags[imageOffset + (id & 0xffff)] & 0x20) != 0)
        {
            for(int i = 0; i < LevelData.imageCounts[num]; i++)
                releaseResource(1, id + i + (imageVersion[num] << 16));

            if(imageCache[num] != null)
            {
                for(int i = 0; i < LevelData.imageCounts[num]; i++)
                    imageCache[num][i] = null;

            }
        }
    }

    /**
     * Reads the map header from resource map, then each layer from resource map + 1 + layer. Layer
     * i uses size pair i, so mapLayers must not exceed spriteCount. IOExceptions are swallowed and
     * leave whatever has been read so far.
     */
    public final void loadMap(int map)
    {
        DataInputStream dis = null;
        try
        {
            dis = openStream(5, map + 0);
            spriteCount = dis.readInt();
            mapLayers = dis.readInt();
            tileCols = new int[spriteCount];
            tileRows = new int[spriteCount];
            for(int i = 0; i < spriteCount; i++)
            {
                tileCols[i] = dis.readInt();
                tileRows[i] = dis.readInt();
            }

            dis.readInt();
            dis.readInt();
            mapPixelW = dis.readInt();
            mapPixelH = dis.readInt();
            // Pixel size comes from layer 0 at 32 px per tile: 40 columns give 1280 px.
            mapPixelW = tileCols[0] * 32;
            mapPixelH = tileRows[0] * 32;
            dis.readInt();
            dis.readInt();
            dis.readInt();
            dis.close();
            mapTiles = new short[mapLayers][][];
            for(int i = 0; i < mapLayers; i++)
            {
                int id = map + 1 + i;
                mapTiles[i] = new short[tileRows[i]][tileCols[i]];
                DataInputStream dis2 = openStream(5, id);
                for(int r = 0; r < tileRows[i]; r++)
                {
                    short row[] = mapTiles[i][r];
                    for(int c = 0; c < tileCols[i]; c++)
                    {
                        row[c] = dis2.readShort();
                        // Negative tile ids are stored as 1.
                        if(row[c] < 0)
                            row[c] = 1;
                    }

                }

                dis2.close();
            }

        }
        catch(IOException _ex) { }
    }

    /**
     * Only the first call allocates: it fills the first count slots with sprites of type -1 and
     * nulls the rest. Later calls keep the objects and reset both counters, so spawnSprite reuses
     * them.
     */
    public final void initSprites(int count)
    {
        if(spritePool[0] == null)
        {
            for(int i = 0; i < 171; i++)
                if(i < count)
                {
                    spritePool[i] = new Sprite();
                    spritePool[i].type = -1;
                } else
                {
                    spritePool[i] = null;
                }

        }
        visibleCount = 0;
        poolUsed = 0;
    }

    /**
     * Drops every sprite object, so the next initSprites allocates afresh.
     */
    public final void clearSprites()
    {
        for(int i = 0; i < 171; i++)
            spritePool[i] = null;

        visibleCount = 0;
        poolUsed = 0;
    }

    /**
     * For each palette group whose value changes, releases the old version's cached images before
     * recording the new value. New images are loaded later, when spawnSprite asks getImage for
     * them.
     */
    public final void setPalette(int newA, int newB, int newC)
    {
        if(palA != newA)
        {
            releaseResource(1, 6 + (palA << 16));
            releaseResource(1, 129 + (palA << 16));
            releaseResource(1, 8 + (palA << 16));
            releaseResource(1, 130 + (palA << 16));
            palA = newA;
        }
        if(palB != newB)
        {
            releaseResource(1, 23 + (palB << 16));
            releaseResource(1, 24 + (palB << 16));
            palB = newB;
        }
        if(palC != newC)
        {
            releaseResource(1, 7 + (palC << 16));
            releaseResource(1, 7 + (palC << 16));
            releaseResource(1, 131 + (palC << 16));
            releaseResource(1, 131 + (palC << 16));
            releaseResource(1, 131 + (palC << 16));
            releaseResource(1, 131 + (palC << 16));
            palC = newC;
        }
    }

    /**
     * Takes the first free slot, creating the object if the slot is empty, resets its fields and
     * sets image, radius and offsets by type. Returns null when all 171 slots are used. The sprite
     * joins the off-screen zone; updateVisibility moves it to the visible zone once it is in view.
     */
    public final Sprite spawnSprite(int type)
    {
        synchronized(spritePool)
        {
            if(poolUsed >= 171)
                return null;
            if(spritePool[poolUsed] == null)
                spritePool[poolUsed] = new Sprite();
            Sprite spr = spritePool[poolUsed++];
            spr.type = type;
            spr.speed = 0;
            spr.frameRows = 1;
            spr.frame = 0;
            spr.image = null;
            spr.moveAccum = 0;
            spr.idleTime = 0;
            spr.setDrawOffset(0, 0);
            switch(type)
            {
            case 0:
                spr.setImage(getImage(6, palA), 16);
                spr.setRadius(0, spr.frameWidth << 9, null, 0);
                // Centres a tall frame on its square footprint: frameHeight 24 and frameWidth 16
                // give (-8) >> 1 = -4.
                spr.setDrawOffset(0, -(spr.frameHeight - spr.frameWidth) >> 1);
                break;

            case 1:
                spr.setImage(getImage(8, palA), 16);
                spr.setRadius(0, spr.frameWidth << 9, null, 0);
                spr.setDrawOffset(0, -(spr.frameHeight - spr.frameWidth) >> 1);
                break;

            case 2:
                spr.setImage(getImage(7, palC), 16);
                spr.setRadius(0, spr.frameWidth << 9, null, 0);
                spr.setDrawOffset(0, -(spr.frameHeight - spr.frameWidth) >> 1);
                break;

            case 3:
                spr.setImage(getImage(7, palC), 16);
                spr.setRadius(0, spr.frameWidth << 9, null, 0);
                spr.setDrawOffset(0, -(spr.frameHeight - spr.frameWidth) >> 1);
                break;

            case 4:
                spr.setImage(getImage(30, 0), 2);
                spr.setRadius(0, 16384, null, 0);
                spr.originX = spr.frameHeight >> 1;
                spr.setDrawOffset(-spr.frameWidth, -spr.frameHeight);
                spr.moveMode = 5;
                break;

            case 5:
                spr.setImage(getImage(31, 0), 3);
                spr.setRadius(0, 16384, null, 0);
                spr.originX = -spr.frameHeight >> 1;
                spr.moveMode = 5;
                break;

            case 7:
                spr.setImage(getImage(26, 0), 1);
                spr.setRadius(0, 16384, null, 0);
                getImage(27, 0);
                spr.originX = spr.frameHeight >> 1;
                spr.moveMode = 3;
                break;

            case 12:
                spr.setImage(getImage(23, palB), 3);
                spr.setRadius(0, 24569, null, 0);
                break;

            case 14:
                spr.setImage(getImage(126, 0), 4);
                spr.setRadius(0, spr.frameWidth << 9, null, 0);
                spr.originX = -spr.frameHeight >> 1;
                break;

            case 15:
                spr.setImage(getImage(127, 0), 1);
                spr.setRadius(0, spr.frameWidth << 9, null, 0);
                spr.originX = -spr.frameHeight >> 1;
                break;

            case 16:
                spr.setImage(getImage(128, 0), 1);
                spr.setRadius(0, spr.frameWidth << 9, null, 0);
                spr.originX = -spr.frameHeight >> 1;
                break;

            case 17:
                spr.setImage(getImage(125, 0), 1);
                spr.setRadius(0, spr.frameWidth << 9, null, 0);
                spr.originX = -spr.frameHeight >> 1;
                break;

            // Type 18 and any type not listed get no image and only the default radius.
            case 18:
                spr.setRadius(0, 5120, null, 0);
                break;

            default:
                spr.setRadius(0, 5120, null, 0);
                break;
            }
            // Bounds come from the loaded map, so loadMap must run before sprites are spawned.
            spr.setBounds(mapPixelW, mapPixelH);
            spr.stepCounter = spriteSerial++;
            return spr;
        }
    }

    /**
     * Removes a sprite while keeping the three pool zones packed. Example: visibleCount 3,
     * poolUsed 5, removing index 1 moves slot 2 into slot 1, slot 4 into slot 2 and the removed
     * object into slot 4, leaving visibleCount 2 and poolUsed 4. Depth order of the visible zone
     * is restored by the next updateVisibility. Locks spritePool like spawnSprite and
     * updateVisibility.
     */
    public final void removeSprite(Sprite spr)
    {
        synchronized(spritePool)
        {
            for(int i = 0; i < poolUsed; i++)
                if(spritePool[i] == spr)
                {
                    Sprite tmp = spritePool[i];
                    tmp.type = -1;
                    if(i < visibleCount)
                    {
                        spritePool[i] = spritePool[--visibleCount];
                        spritePool[visibleCount] = spritePool[--poolUsed];
                    } else
                    {
                        spritePool[i] = spritePool[--poolUsed];
                    }
                    spritePool[poolUsed] = tmp;
                    break;
                }

            // The sprite is marked free even if it was not found in the active part of the pool.
            spr.type = -1;
            spr.image = null;
        }
    }

    /**
     * Re-partitions the pool around the camera centre (scrollX + width/2, scrollY + barY/2); barY
     * serves as the viewport height. A sprite is in view when its drawn position lies within half
     * of (viewport + frame size) on both axes; width 240 and frameWidth 32 give a horizontal limit
     * of 136. Bit 0 of speed records visibility.
     */
    public final void updateVisibility()
    {
        synchronized(spritePool)
        {
            int camX = canvas.scrollX + (canvas.width >> 1);
            int camY = canvas.scrollY + (canvas.barY >> 1);
            // First pass: swaps each off-screen sprite that is now in view into the end of the
            // visible zone.
            for(int j = visibleCount; j < poolUsed; j++)
            {
                Sprite entry = spritePool[j];
                int sx = entry.posX + entry.drawOffsetX;
                int sy = entry.posY + entry.drawOffsetY;
                boolean inView = true;
                int hw = canvas.width + entry.frameWidth >> 1;
                int hh = canvas.barY + entry.frameHeight >> 1;
                if(Math.abs(camX - sx) > hw)
                    inView = false;
                else
                if(Math.abs(camY - sy) > hh)
                    inView = false;
                if(inView)
                {
                    Sprite tmp = spritePool[visibleCount];
                    spritePool[visibleCount] = spritePool[j];
                    spritePool[j] = tmp;
                    visibleCount++;
                    entry.speed |= 1;
                }
            }

            // Second pass: demotes sprites that left the view and insertion-sorts the rest by posY
            // + originX, ascending and stable.
            for(int i = 0; i < visibleCount;)
            {
                Sprite entry = spritePool[i];
                int sx = entry.posX + entry.drawOffsetX;
                int sy = entry.posY + entry.drawOffsetY;
                boolean inView = true;
                int hw = canvas.width + entry.frameWidth >> 1;
                int hh = canvas.barY + entry.frameHeight >> 1;
                if(Math.abs(camX - sx) > hw)
                    inView = false;
                else
                if(Math.abs(camY - sy) > hh)
                    inView = false;
                if(!inView)
                {
                    Sprite tmp = spritePool[i];
                    spritePool[i] = spritePool[--visibleCount];
                    spritePool[visibleCount] = tmp;
                    entry.speed &= -2;
                    // i is not advanced because slot i now holds the sprite swapped in from the
                    // end of the visible zone, which still has to be checked.
                    continue;
                }
                // keep visible sprites sorted by depth
                int j2;
                for(j2 = i - 1; j2 >= 0; j2--)
                {
                    Sprite other = spritePool[j2];
                    if(other.posY + other.originX <= entry.posY + entry.originX)
                        break;
                    spritePool[j2 + 1] = spritePool[j2];
                }

                spritePool[j2 + 1] = entry;
                i++;
            }

        }
    }

    /**
     * Draws lines centred horizontally one font height apart (anchor 17 is horizontal centre and
     * top). The small font is used only on the intro splash. With scrollEffect, brightness drops
     * to 0 across the top and bottom quarters of the screen. Example: height 320 makes both bands
     * 80 px, so a line starting at 280 gets alpha 255 * 40 / 80 = 127. The colour is set again
     * only when alpha changes.
     */
    public final void drawLines(Graphics g, String lines[], int startY, int textColor, boolean scrollEffect)
    {
        int f;
        if(0 == phase && 8 == state)
        {
            g.setFont(smallFont);
            f = smallFont.getHeight();
        } else
        {
            g.setFont(defaultFont);
            f = defaultFont.getHeight();
        }
        if(!scrollEffect)
            g.setColor(textColor);
        else
            g.setColor(0);
        int prevAlpha = 0;
        int fadeTop = canvas.height >> 2;
        int fadeBot = canvas.height - fadeTop;
        for(int i = 0; i < lines.length; i++)
        {
            if(scrollEffect)
            {
                int alpha = 255;
                if(startY + f < fadeTop)
                    alpha = 255 * (startY + f) / fadeTop;
                else
                if(startY > fadeBot)
                    alpha = 255 * (canvas.height - startY) / fadeTop;
                alpha = Math.min(alpha, 255);
                alpha = Math.max(alpha, 0);
                if(alpha != prevAlpha)
                {
                    g.setColor((alpha << 16) + (alpha << 8) + alpha);
                    prevAlpha = alpha;
                }
            }
            g.drawString(lines[i], canvas.width / 2, startY, 17);
            startY += f;
        }

    }

    /**
     * Labels come from LevelData, so this must run after LevelData.load. Type 4 is Command.OK in
     * MIDP.
     */
    public final void initCommands()
    {
        cmdMenu = new Command(LevelData.menuLabel, typeBack, 1);
        cmdExit = new Command(LevelData.exitLabel, typePositive, 1);
        cmdSelect = new Command(LevelData.selectLabel, 4, 2);
        cmdOk = new Command(LevelData.okLabel, typeBack, 1);
        cmdPrev = new Command(LevelData.prevLabel, 4, 2);
        cmdNext = new Command(LevelData.nextLabel, typeBack, 1);
        cmdClose = new Command(LevelData.closeLabel, typeBack, 2);
    }

    /**
     * Sets defaults only; the display, loader, sound player, canvas and score arrays are created
     * in startApp. Font.getFont(0, 1, 0) is the system face, bold, medium size; (0, 0, 8) is the
     * system face, plain, small size.
     */
    public GameMIDletKOH()
    {
        loading = true;
        state = -1;
        options = (new int[] {
            1, 1
        });
        optionsCopy = new int[options.length];
        history = new byte[16];
        historyDepth = 0;
        imageMap = new Hashtable(13);
        lastTime = -1L;
        currTime = -1L;
        threadStarted = false;
        wakeRequested = false;
        needsClear = true;
        maxLines = 0;
        pausedInPhase = false;
        pausedInGame = false;
        scrollPos = 0;
        scrollMode = false;
        textDone = false;
        textLines = null;
        lastScore = 0;
        tileMap = new TileMap();
        cellLists = new short[1][][];
        objectTables = new short[1][][];
        objectIds = new short[1][];
        imageCache = new Image[1][];
        imageVersion = new int[1];
        mapLayers = 0;
        tileCols = null;
        tileRows = null;
        mapPixelW = 0;
        mapPixelH = 0;
        mapTiles = null;
        spritePool = new Sprite[171];
        poolUsed = 0;
        visibleCount = 0;
        palA = 0;
        palB = 0;
        palC = 0;
        soundPlayer = null;
        defaultFont = null;
        boldFont = null;
        smallFont = null;
        phase = 0;
        phaseTime = 0;
        appVersion = getAppProperty("MIDlet-Version");
        if(appVersion == null)
            appVersion = "1.0";
        else
            appVersion = appVersion.trim();
        boldFont = Font.getFont(0, 1, 0);
        smallFont = Font.getFont(0, 0, 8);
        fontHeight = boldFont.getHeight();
        defaultFont = Font.getDefaultFont();
        int total = 0;
        // The image flags follow the first resource group's entries in resourceFlags.
        for(int j = 0; j < 1; j++)
            total += GameData.resourceCounts[j];

        imageOffset = total;
    }

    /**
     * The first call initialises in dependency order: text tables, then commands and default
     * names, a loading form, the loader, the sound player, options (which set
     * soundPlayer.enabled), scores, the canvas, and finally asynchronous asset loading. Later
     * calls resume a paused intro or end text and mark the canvas for a full redraw. Exceptions
     * are swallowed.
     */
    public final void startApp()
        throws MIDletStateChangeException
    {
        midletPaused = false;
        try
        {
            if(display == null)
            {
                display = Display.getDisplay(this);
                // A GameLevel is present while the rest is set up and is cleared at the end of
                // initialisation.
                progress = new GameLevel(this);
                String fileName = "/lang.dat";
                InputStream is = null;
                try
                {
                    is = getClass().getResourceAsStream(fileName);
                    DataInputStream dis = new DataInputStream(is);
                    LevelData.load(dis);
                    dis.close();
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                initCommands();
                highNames = new String[5];
                highScores = new int[5];
                for(int i = 0; i < 5; i++)
                {
                    highNames[i] = LevelData.emptyName;
                    highScores[i] = 0;
                }

                lastName = LevelData.emptyName;
                Form splash = new Form(null);
                splash.append(LevelData.loadingText);
                display.setCurrent(splash);
                assets = new ResourceLoader(this);
                soundPlayer = new MidiSoundPlayer(this, assets);
                loadOptions();
                loadScores();
                canvas = new GameScreen(this);
                screen = canvas;
                assets.startAsync();
                progress = null;
            } else
            {
                if(pausedInGame && state == 200)
                {
                    pausedInGame = false;
                    startThread();
                }
                if(pausedInPhase && state == 8)
                {
                    pausedInPhase = false;
                    // Restarts the intro sound, because setOverlay stops whatever was playing
                    // first.
                    setOverlay(0, 0);
                    startThread();
                }
                if(canvas != null && display.getCurrent() == canvas)
                {
                    canvas.markDirty();
                    canvas.hudVisible = 2;
                }
            }
        }
        catch(Exception _ex) { }
    }

    /**
     * Freezes whichever of the intro or the end text is running, and pauses the level if there is
     * one.
     */
    public final void pauseApp()
    {
        midletPaused = true;
        canvas.hudVisible = 2;
        if(state == 8)
            pausedInPhase = true;
        if(state == 200)
            pausedInGame = true;
        if(progress != null)
            progress.pause();
        Thread.yield();
    }

    /**
     * Frees the loader's cache before notifying the platform; commandAction also calls this
     * directly to exit.
     */
    public final void destroyApp(boolean flag)
    {
        if(assets != null)
        {
            assets.releaseCache();
            assets = null;
        }
        notifyDestroyed();
    }

    /**
     * The in-game menu state that the exit key opens while a level runs.
     */
    public final int getMenuState()
    {
        return 24;
    }

    /**
     * Synchronized so each command finishes changing state before the next is handled. A select
     * resolves a destination from the state and the highlighted index. Ok and Close return to
     * returnState. Exit opens the in-game menu, Menu asks to quit or, on an error screen, exits,
     * and Prev and Next handle the level-message screens. setState runs at the end unless a branch
     * asked to skip it.
     */
    public final synchronized void commandAction(Command cmd, Displayable d)
    {
        if(state == 0 || state == -1)
            return;
        if(cmdAlt == cmd)
            return;
        try
        {
            boolean isSelect = false;
            boolean skipStackUpdate = false;
            int stateDest = state;
            int menuIndex = -1;
            if(d instanceof List)
                menuIndex = ((List)d).getSelectedIndex();
            else
            if(d instanceof GameScreen)
                menuIndex = ((GameScreen)d).getSelection();
            if(cmd != cmdSelect && cmd != List.SELECT_COMMAND)
            {
                if(cmd == cmdSkipA)
                    skipStackUpdate = true;
                else
                if(cmd == cmdSkipB)
                    skipStackUpdate = true;
            } else
            {
                isSelect = true;
                switch(state)
                {
                case 2:
                    // Quit prompt: item 0 behaves like Ok and returns; the other item shows the
                    // fade-out end text, after which the app exits.
                    if(menuIndex == 0)
                        cmd = cmdOk;
                    else
                        stateDest = 201;
                    break;

                case 3:
                    int states[] = menuStates;
                    // A save record larger than one byte selects the menu that begins with resume.
                    if(RecordStoreHelper.getRecordSize("kohsave", 1) > 1)
                        states = menuStatesAlt;
                    stateDest = states[menuIndex];
                    break;

                case 5:
                    // toggleOption re-shows the options screen itself, so no state change follows
                    // here.
                    toggleOption(menuIndex, -1);
                    skipStackUpdate = true;
                    break;

                case 7:
                case 302:
                case 311:
                case 312:
                case 313:
                case 314:
                case 400:
                    cmd = cmdOk;
                    break;

                case 20:
                    if(nameField.getString().length() != 0)
                    {
                        insertScore(nameField.getString(), lastScore);
                        nameField = null;
                        stateDest = 3;
                    } else
                    {
                        message = LevelData.nameRequiredText;
                        stateDest = 1;
                    }
                    break;

                case 23:
                    skipStackUpdate = true;
                    break;

                case 24:
                    // In-game menu: 0 resumes, 1 opens the last help page, 3 asks to restart, 4
                    // opens options and any other item asks to quit.
                    if(menuIndex == 0)
                        stateDest = 23;
                    else
                    if(menuIndex == 3)
                        stateDest = 52;
                    else
                    if(menuIndex == 1)
                    {
                        stateDest = 314;
                        clearedFlag = true;
                    } else
                    if(menuIndex == 4)
                        stateDest = 5;
                    else
                        stateDest = 50;
                    break;

                case 34:
                    stateDest = 23;
                    break;

                case 50:
                    if(menuIndex == 0)
                    {
                        cmd = cmdOk;
                    } else
                    {
                        // The score is read before releaseGame clears the level.
                        lastScore = progress.score;
                        releaseGame();
                        if(isHighScore(lastScore))
                            stateDest = 20;
                        else
                            stateDest = 3;
                    }
                    break;

                case 51:
                    stateDest = 23;
                    break;

                case 52:
                    if(menuIndex == 0)
                    {
                        cmd = cmdOk;
                    } else
                    {
                        progress.difficulty = 1;
                        progress.start(progress.level);
                        stateDest = 23;
                    }
                    break;

                case 101:
                    stateDest = 200;
                    // Three entries of levels belong to each level: with 30 entries, level 8
                    // continues to level 9, and level 9 has no successor and goes to the end text.
                    if((progress.level + 1) * 3 < LevelData.levels.length)
                    {
                        progress.difficulty = 0;
                        // The save happens before start, so the saved level is the one just
                        // completed; startNewGame resumes at that level + 1.
                        progress.save();
                        progress.start(progress.level + 1);
                        stateDest = 23;
                    } else
                    {
                        progress.state = 2;
                    }
                    break;

                case 103:
                    stateDest = 23;
                    break;

                case 200:
                    // Finishing the end text deletes the save, so the main menu no longer offers
                    // resume.
                    RecordStoreHelper.deleteStore("kohsave");
                    lastScore = progress.score;
                    releaseGame();
                    if(isHighScore(lastScore))
                        stateDest = 20;
                    else
                        stateDest = 3;
                    break;

                case 201:
                    destroyApp(true);
                    skipStackUpdate = true;
                    break;

                case 301:
                    stateDest = menuNextStates[menuIndex];
                    break;

                case 303:
                    stateDest = 23;
                    break;

                default:
                    skipStackUpdate = true;
                    break;
                }
                // Each step into a submenu pushes the chosen index and then a 0. setState pops the
                // 0 as the new screen's cursor, and returning pops the index. Example: picking
                // main item 2 leaves history [2, 0]; the submenu opens on item 0, and going back
                // puts the cursor on item 2. The options screen is excluded because toggleOption
                // pushes its own entry.
                if(!skipStackUpdate && cmd != cmdOk && state != 5)
                    switch(stateDest)
                    {
                    case 3:
                    case 23:
                        historyDepth = 0;
                        break;

                    default:
                        history[historyDepth++] = (byte)menuIndex;
                        history[historyDepth++] = 0;
                        break;
                    }
            }
            if(cmd == cmdOk || cmd == cmdClose)
                switch(state)
                {
                case 5:
                    stateDest = returnState;
                    break;

                case 24:
                    stateDest = 23;
                    break;

                case 401:
                case 402:
                    stateDest = 3;
                    break;

                default:
                    stateDest = returnState;
                    break;
                }
            else
            if(cmd == cmdExit)
            {
                // Only while the level is running (state 0) does exit pause it and open the
                // in-game menu.
                if(progress != null && progress.state == 0)
                {
                    progress.pause();
                    stateDest = getMenuState();
                }
            } else
            if(cmd == cmdMenu)
            {
                if(state == 33)
                {
                    skipStackUpdate = true;
                    destroyApp(true);
                } else
                {
                    stateDest = 2;
                }
            } else
            if(cmd == cmdPrev)
                switch(state)
                {
                case 102:
                case 104:
                case 105:
                case 106:
                case 107:
                case 108:
                    // Stores level - 1 and restarts at level + 1 of that value, which replays the
                    // level that was current.
                    progress.difficulty = 1;
                    progress.level--;
                    progress.save();
                    progress.start(progress.level + 1);
                    stateDest = 23;
                    break;

                default:
                    break;
                }
            else
            if(cmd == cmdNext)
                switch(state)
                {
                case 102:
                case 104:
                case 105:
                case 106:
                case 107:
                case 108:
                    progress.difficulty = 1;
                    progress.level--;
                    progress.save();
                    lastScore = progress.score;
                    releaseGame();
                    if(isHighScore(lastScore))
                        stateDest = 20;
                    else
                        stateDest = 3;
                    break;

                default:
                    stateDest = 3;
                    break;
                }
            else
            {
                // The canvas's empty command outside a select never changes state.
                if(cmd == GameScreen.EMPTY_COMMAND && !isSelect)
                    skipStackUpdate = true;
                if(stateDest == 23)
                    historyDepth = 0;
            }
            if(!skipStackUpdate)
                setState(stateDest);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Any non-null message is shown as is; null becomes an empty string.
     */
    public final void showError(int type, String message)
    {
        this.message = message != null ? message : "";
        setState(type);
    }

    /**
     * Returns the off suffix for 0 and the on suffix for any other value.
     */
    private String pickLabel(int position)
    {
        switch(position)
        {
        case 0:
            return LevelData.offSuffix;
        }
        return LevelData.onSuffix;
    }

    /**
     * Builds and shows the screen for state. this.state is updated only at the end, so while the
     * switches run it still holds the previous state, which cases 5 and 32 rely on. The first
     * switch picks the background layout, the second chooses the items, text and soft keys, then
     * the common tail shows them and pops the cursor position. Any exception switches to state 32
     * with its message.
     */
    public final void setState(int state)
    {
        try
        {
            canvas.slideProgress = 0;
            Displayable d = null;
            String menuItems[] = null;
            String title = null;
            String subtitle = null;
            String text = null;
            boolean forceClear = state != this.state;
            Command firstCmd = cmdOk;
            Command secondCmd = null;
            boolean cancelAll = false;
            // Leaving the game state pauses the level, which case 23 resumes when the game is
            // shown again.
            if(this.state == 23 && progress != null)
                progress.pause();
            if(progress != null)
                canvas.hudVisible = 2;
            // Re-showing the same state keeps the returnState of its first showing.
            if(state != this.state)
                returnState = this.state;
            switch(state)
            {
            case 3:
            case 301:
                showBackdrop(false);
                break;

            case 5:
                if(progress == null || progress.state != 0)
                    showBackdrop(false);
                else
                    showBackdrop(true);
                break;

            case 34:
            case 101:
            case 102:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
                screen.setLayout(3, 3, GameScreen.sharedWidth - 6, screen.fullHeight - 6, 3, 192, 0, 0xffff00, 0xffffff, progress.background);
                break;

            default:
                showBackdrop(true);
                break;
            }
            switch(state)
            {
            case 0:
                title = LevelData.loadingText;
                break;

            case 1:
                title = message;
                break;

            case 2:
                subtitle = LevelData.quitTexts[0];
                text = LevelData.quitTexts[1];
                menuItems = LevelData.yesNoItems;
                secondCmd = cmdSelect;
                break;

            case 3:
                canvas.setMode(0);
                String mainItems[] = LevelData.mainMenuItems;
                if(RecordStoreHelper.getRecordSize("kohsave", 1) > 1)
                    mainItems = LevelData.mainMenuResumeItems;
                menuItems = mainItems;
                screen.showImageDialog(3);
                secondCmd = cmdSelect;
                firstCmd = cmdMenu;
                break;

            case 5:
                // The snapshot is taken only when entering from a menu, so re-showing after each
                // toggle does not overwrite it.
                if(this.state == 3 || this.state == 24)
                {
                    for(int i = 0; i < options.length; i++)
                        optionsCopy[i] = options[i];

                }
                menuItems = new String[options.length];
                for(int i = 0; i < options.length; i++)
                {
                    menuItems[i] = LevelData.optionLabels[i];
                    menuItems[i] = (new StringBuffer()).append(menuItems[i]).append(pickLabel(options[i])).toString();
                }

                if(progress != null && progress.state == 0)
                    subtitle = LevelData.optionsTitle;
                secondCmd = cmdSelect;
                break;

            case 7:
                title = LevelData.infoText;
                secondCmd = cmdSelect;
                firstCmd = cmdAlt;
                break;

            case 8:
                initLayout();
                d = canvas;
                firstCmd = null;
                secondCmd = null;
                screen.resetDialog();
                break;

            case 20:
                Form entry = new Form(LevelData.nameEntryTitle);
                // Length 5 limits names to five characters; constraint 0 is TextField.ANY. An
                // empty last name is replaced by the default player name.
                nameField = new TextField(null, lastName.equals("") ? LevelData.defaultPlayerName : lastName, 5, 0);
                entry.append(LevelData.nameEntryPrompt);
                entry.append(nameField);
                d = entry;
                d.removeCommand(cmdOk);
                d.addCommand(cmdSelect);
                d.addCommand(cmdAlt);
                d.setCommandListener(this);
                display.setCurrent(d);
                // The form is shown here directly, so the common tail is skipped. One history
                // entry is popped because no menu consumes it.
                cancelAll = true;
                if(historyDepth > 0)
                    historyDepth--;
                break;

            case 22:
            case 23:
                historyDepth = 0;
                screen.resetDialog();
                canvas.hudVisible = 2;
                soundPlayer.stop();
                // State 22 resumes from the save and 23 starts a fresh game; both then run as
                // state 23.
                if(progress == null)
                    startNewGame(state == 22);
                state = 23;
                if(progress != null)
                {
                    Displayable gameScreen;
                    if(progress.paused)
                    {
                        // If a paused level cannot resume, the method returns before this.state is
                        // updated.
                        if(!progress.resume())
                            return;
                        gameScreen = canvas;
                    } else
                    if((gameScreen = ensureCanvas()) == null)
                        title = "_startGame: error";
                    d = gameScreen;
                }
                secondCmd = null;
                firstCmd = null;
                // The exit soft key is offered only while the level is running.
                if(progress.state == 0)
                    firstCmd = cmdExit;
                else
                    canvas.removeCommand(cmdExit);
                break;

            case 24:
                menuItems = LevelData.gameMenuItems;
                secondCmd = cmdSelect;
                break;

            case 32:
                if(this.state == 23)
                {
                    this.state = 32;
                    // this.state is set to 32 before the game is released, and the message screen
                    // returns to the main menu.
                    releaseGame();
                }
                returnState = 3;
                title = message == null ? "" : message;
                break;

            case 33:
                title = message;
                forceClear = true;
                firstCmd = cmdAlt;
                secondCmd = cmdMenu;
                screen.backgroundColor = 0;
                break;

            case 34:
                title = pendingText;
                pendingText = null;
                secondCmd = cmdSelect;
                firstCmd = cmdAlt;
                break;

            case 50:
                subtitle = LevelData.quitGameTitle;
                menuItems = LevelData.yesNoItems;
                secondCmd = cmdSelect;
                break;

            case 51:
                title = LevelData.continueText;
                secondCmd = cmdSelect;
                firstCmd = cmdOk;
                break;

            case 52:
                subtitle = LevelData.restartTitle;
                menuItems = LevelData.yesNoItems;
                secondCmd = cmdSelect;
                firstCmd = cmdOk;
                break;

            case 101:
                // Rounds the elapsed milliseconds up to whole seconds: 1001 ms gives 2.
                int sec = (progress.elapsedTime + 999) / 1000;
                title = LevelData.formatLevelResult(progress.levelName, sec, progress.followersAtExit, progress.totalPeople, progress.levelScore, progress.score);
                secondCmd = cmdSelect;
                firstCmd = cmdAlt;
                break;

            case 103:
                subtitle = LevelData.levelInfoTitle;
                secondCmd = cmdSelect;
                firstCmd = cmdAlt;
                break;

            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
                // States 104 to 108 pick message 0 to 4 for the current level number counted from
                // 1.
                title = LevelData.formatLevelMessage(progress.level + 1, state - 104);
                secondCmd = cmdPrev;
                firstCmd = cmdNext;
                break;

            case 200:
                screen.resetDialog();
                screen.showImageDialog(-1);
                // The text's progress is driven by the run loop's updateText; paint draws it on
                // the canvas.
                setText(LevelData.outroLines[1], true);
                d = canvas;
                secondCmd = cmdSelect;
                firstCmd = cmdAlt;
                break;

            case 201:
                screen.resetDialog();
                screen.showImageDialog(-1);
                setText(LevelData.outroLines[0], false);
                d = canvas;
                secondCmd = cmdAlt;
                firstCmd = cmdAlt;
                break;

            case 301:
                menuItems = LevelData.helpMenuItems;
                returnState = 3;
                secondCmd = cmdSelect;
                firstCmd = cmdOk;
                break;

            case 302:
                subtitle = LevelData.highScoresTitle;
                title = buildScoreText(true);
                returnState = 3;
                secondCmd = cmdSelect;
                firstCmd = cmdAlt;
                break;

            case 303:
                subtitle = LevelData.highScoresTitle;
                title = buildScoreText(true);
                secondCmd = cmdSelect;
                firstCmd = cmdAlt;
                break;

            case 311:
            case 312:
            case 313:
                // Pages 311 to 314 map to help texts 0 to 3.
                title = LevelData.helpTexts[state - menuNextStates[0]];
                returnState = 301;
                secondCmd = cmdSelect;
                firstCmd = cmdAlt;
                break;

            case 314:
                title = LevelData.helpTexts[state - menuNextStates[0]];
                if(clearedFlag)
                {
                    returnState = 24;
                    clearedFlag = false;
                } else
                {
                    returnState = 301;
                }
                secondCmd = cmdSelect;
                firstCmd = cmdAlt;
                break;

            case 400:
                // The extra 0 is popped by the tail below, so the score screen opens with its
                // cursor on item 0.
                history[historyDepth++] = 0;
                subtitle = LevelData.scoreTitle;
                title = buildScoreText(false);
                returnState = 3;
                secondCmd = cmdSelect;
                firstCmd = cmdAlt;
                break;

            case 401:
            case 402:
                title = LevelData.noticeText;
                secondCmd = cmdAlt;
                firstCmd = cmdClose;
                break;

            default:
                break;
            }
            if(!cancelAll)
            {
                // Neither items nor text means a plain displayable: the canvas takes soft keys
                // through setSoftKeys, and any other displayable gets real commands.
                if(menuItems == null && title == null)
                {
                    if(d != null)
                    {
                        if(d == screen)
                        {
                            screen.setSoftKeys(firstCmd, secondCmd);
                        } else
                        {
                            if(firstCmd != null)
                                d.addCommand(firstCmd);
                            if(secondCmd != null)
                                d.addCommand(secondCmd);
                        }
                    }
                } else
                {
                    if(forceClear)
                    {
                        screen.markDirty();
                        canvas.needsRedraw = true;
                    }
                    byte itemIndex = 0;
                    // Pops one history byte as the initial cursor position; an empty stack gives
                    // item 0.
                    if(historyDepth > 0)
                    {
                        historyDepth--;
                        itemIndex = history[historyDepth];
                    } else
                    {
                        historyDepth = 0;
                    }
                    if(menuItems != null)
                        screen.showMenu(subtitle, text, menuItems, null, false, itemIndex);
                    else
                        screen.showDialog(subtitle, text, title, itemIndex);
                    screen.setSoftKeys(firstCmd, secondCmd);
                    d = screen;
                }
                if(display.getCurrent() != d)
                    display.setCurrent(d);
                d.setCommandListener(this);
                // Wakes the loop so the new screen is painted on the next tick.
                startThread();
            }
            this.state = state;
        }
        catch(Exception ex)
        {
            showError(32, ex.getMessage());
        }
    }

    /**
     * true gives the inset layout used for most screens; false gives a narrow bar 10 px above the
     * bottom, used by the main and help menus.
     */
    private void showBackdrop(boolean locationMode)
    {
        if(locationMode)
        {
            screen.setLayout(3, 3, GameScreen.sharedWidth - 6, screen.fullHeight - 6, 3, 192, 0, 0xffff00, 0xffffff, null);
        } else
        {
            int barY = screen.fullHeight - 10;
            screen.setLayout(GameScreen.sharedWidth >> 1, barY, GameScreen.sharedWidth - 3, (screen.fullHeight - barY - 3) << 1, 3, 266, 0xffffff, 0xfa191b, 0, null);
        }
    }

    /**
     * With names, each of the five entries becomes name, score and a dashed line, each ending in a
     * newline; without names the result is an empty string.
     */
    private String buildScoreText(boolean withNames)
    {
        String s = "";
        if(withNames)
        {
            for(int i = 0; i < 5; i++)
            {
                s = (new StringBuffer()).append(s).append(highNames[i]).append("\n").toString();
                s = (new StringBuffer()).append(s).append(highScores[i]).append("\n").toString();
                s = (new StringBuffer()).append(s).append("----------\n").toString();
            }

        }
        return s;
    }

    /**
     * Drops the level and resets the canvas, tile map and image cache; does nothing when no level
     * exists.
     */
    private void releaseGame()
    {
        if(progress != null)
        {
            progress.unload();
            progress = null;
            canvas.reset();
            tileMap.reset();
            clearImageCache();
            System.gc();
        }
    }

    /**
     * Receives the loader's result. Type 0 means loading is finished: it frees image 1, sets up
     * the sound table, shows the canvas and clears loading so awaitExit can continue. Every other
     * type replaces text with a matching error string and shows the fatal error screen (33).
     */
    public final void showMessage(int type, String text)
    {
        switch(type)
        {
        case 0:
            releaseResource(1, 1);
            soundPlayer.init(GameData.soundIds, GameData.soundPriorities);
            canvas.show();
            loading = false;
            return;

        case 1:
            text = LevelData.startErrorText;
            break;

        case 2:
            text = LevelData.resourceErrorText;
            break;

        case 3:
        case 4:
            text = LevelData.dataErrorText;
            break;

        default:
            text = LevelData.generalErrorText;
            break;
        }
        showError(33, text);
    }

    /**
     * Starts from a fresh image cache and level. A saved game that loads resumes at the level
     * after the saved one; otherwise play begins at level 0 on difficulty 0.
     */
    private void startNewGame(boolean resumeSaved)
    {
        clearImageCache();
        progress = new GameLevel(this);
        canvas.startGame();
        progress.init();
        if(resumeSaved && progress.load())
        {
            progress.start(progress.level + 1);
        } else
        {
            progress.difficulty = 0;
            progress.start(0);
        }
        canvas.hudVisible = 2;
    }

    /**
     * Stops the current sound first so only one plays at a time.
     */
    public final void setOverlay(int soundChannel, int sfx)
    {
        soundPlayer.stop();
        soundPlayer.play(soundChannel, sfx);
    }

    /**
     * Stops playback whenever options[1] is on; soundId is not read.
     */
    public final void onSoundChanged(int soundId)
    {
        if(options[1] != 0)
            soundPlayer.stop();
    }

    /**
     * Runs on the game thread from update and polls every 100 ms until loading ends, then shows
     * the main menu.
     */
    public final void awaitExit()
    {
        canvas.setMode(0);
        while(loading)
            try
            {
                Thread.sleep(100L);
            }
            catch(Exception _ex) { }
        setState(3);
        System.gc();
    }

    /**
     * Creates a game if none exists. A failure returns null, which case 23 of setState turns into
     * an error title.
     */
    private GameScreen ensureCanvas()
        throws Exception
    {
        try
        {
            if(progress == null)
                startNewGame(false);
            return canvas;
        }
        catch(Exception ex)
        {
            return null;
        }
    }

    /**
     * Shows text in state 34 with the exit key removed, then sets the level's state to 0 after the
     * screen is built.
     */
    public final void showNameEntry(String text)
    {
        pendingText = text;
        canvas.clearText();
        canvas.repaintPending = true;
        canvas.removeCommand(cmdExit);
        setState(34);
        progress.state = 0;
    }

    /**
     * Flips option index between 0 and 1, applies it to the sound player and saves it. On the
     * options screen it pushes index and re-shows the screen so the cursor stays on the toggled
     * item.
     */
    public final void toggleOption(int index, int mode)
    {
        options[index] = options[index] != 0 ? 0 : 1;
        if(options[0] == 0)
            soundPlayer.stop();
        soundPlayer.enabled = options[0] != 0;
        // Turning the first option on plays channel 6, sound 0.
        if(index == 0 && options[0] == 1)
            setOverlay(6, 0);
        if(index == 1 && options[1] == 1)
            onSoundChanged(350);
        saveOptions();
        if(state == 5)
        {
            history[historyDepth++] = (byte)index;
            setState(5);
        }
    }

    /**
     * Writes each option as an int to record 1 of "config"; a failed write deletes the store and
     * returns false.
     */
    private boolean saveOptions()
    {
        boolean ok = false;
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for(int i = 0; i < options.length; i++)
                dos.writeInt(options[i]);

            if(!(ok = RecordStoreHelper.writeRecord("config", 1, baos.toByteArray())))
                RecordStoreHelper.deleteStore("config");
        }
        catch(Exception _ex) { }
        return ok;
    }

    /**
     * Must run after the sound player exists, because the first option is applied to it at the end
     * even when reading fails. A missing record is created from the defaults, and a read error
     * deletes the store.
     */
    private void loadOptions()
    {
        try
        {
            DataInputStream dis;
            if((dis = RecordStoreHelper.openInputStream("config", 1)) == null)
            {
                saveOptions();
            } else
            {
                for(int i = 0; i < options.length; i++)
                    options[i] = dis.readInt();

                dis.close();
            }
        }
        catch(Exception ex)
        {
            RecordStoreHelper.deleteStore("config");
        }
        soundPlayer.enabled = options[0] != 0;
    }

    public final Image getImage(int id, int version)
    {
        try
        {
            // cached images are keyed by id and palette version
            if((GameData.resourceFlags[imageOffset + (id & 0xffff)] & 0x20) != 0)
            {
                // The version sits in the high 16 bits: id 6 with version 2 gives key 0x20006.
                Integer key = new Integer(id | version << 16);
                Object image;
                if((image = imageMap.get(key)) == null)
                {
                    image = assets.getPalettedImage(id, version);
                    imageMap.put(key, image);
                }
                return (Image)image;
            } else
            {
                // Images without flag 0x20 are not cached here and are always requested with
                // version 0.
                return assets.getPalettedImage(id, 0);
            }
        }
        catch(Exception _ex)
        {
            // Any failure returns null, so callers that measure the image must cope with null.
            return null;
        }
    }

    /**
     * Unloads type-1 resources 0 to 32 from the loader and empties the local image map.
     */
    public final void clearImageCache()
    {
        for(int i = 0; i < 33; i++)
            assets.unload(1, i);

        imageMap.clear();
        System.gc();
    }

    public final Object loadResource(int type, int id)
        throws IOException
    {
        return assets.getBytes(type, id);
    }

    /**
     * Only type 5 resources can be opened as streams; any other type throws IOException.
     */
    public final DataInputStream openStream(int type, int id)
        throws IOException
    {
        if(type == 5)
            return (DataInputStream)assets.getDataInput(5, id);
        throw new IOException("getResourceStream: invalid type");
    }

    /**
     * For images, the low 16 bits select the flag. Uncached images are unloaded from the loader,
     * while flagged ones are only removed from imageMap, using the full id so the version matches
     * the getImage key. Other types are unloaded with the id unchanged.
     */
    public final void releaseResource(int type, int id)
    {
        if(type == 1)
        {
            int n = id & 0xffff;
            if((GameData.resourceFlags[imageOffset + n] & 0x20) == 0)
                assets.unload(type, n);
        } else
        {
            assets.unload(type, id);
        }
        if(type == 1)
            imageMap.remove(new Integer(id));
    }
}
