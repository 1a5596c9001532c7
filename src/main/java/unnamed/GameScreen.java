/*
 * Draws the game canvas and routes its input. paint runs four layers: layer 0 clears or paints a
 * background image, layer 1 paints the tile map, deferred sprites, goal rings, bottom HUD and
 * timed messages, layer 2 draws a boxed menu or text dialog, and soft-key labels go on top. Key
 * presses go to soft-key commands first, then to an open dialog, then to phase stepping in mode 1,
 * and otherwise into a lock-guarded bit mask that takeKeys drains. startGame creates that lock and
 * reset drops it, making FIRE send a select command instead. Dialog geometry lives in fields that
 * setLayout sets and layoutDialog recomputes.
 */
package unnamed;

import com.ixvovio.game.GameMIDletKOH;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Implements Runnable so that a soft-key command can be delivered on a fresh thread; run handles
 * one pending command per start.
 */
public final class GameScreen extends Canvas implements Runnable {
    /**
     * Static copy of the canvas width, taken after full-screen mode is switched on.
     */
    public static int sharedWidth;
    /**
     * Type 8 is Command.ITEM and priority 1000 matches neither soft-key slot in addCommand, so it
     * is never shown as a label; handleSoftKey sends it to the game each time the cursor actually
     * moves.
     */
    public static final Command EMPTY_COMMAND = new Command("", 8, 1000);
    /**
     * The first four entries each join two single-key bits from keyMasks (8193 = 8192 | 1, 524296
     * = 524288 | 8, 32770 = 32768 | 2, 131076 = 131072 | 4); the last is the single bit 16.
     */
    public static final long[] menuKeyMasks;
    /**
     * Font measured by wrapTextLines; wrapText sets it, so a direct wrapTextLines call measures
     * with whichever font was set last.
     */
    public static Font wrapFont;
    // Key bit masks indexed by key code or game action; -1 marks keys without a mask
    private static long[] keyMasks;

    /**
     * Set by markDirty and showNotify; lets layer 0 repaint a filled dialog's background image,
     * which is otherwise painted once and left in place.
     */
    private boolean forceRedraw;
    /**
     * While positive, layer 1 redraws the icon row; drawSoftKeys sets it to 1 on every unpaused
     * in-level frame.
     */
    public byte hudVisible;
    /**
     * Second enable for the status panel: the icon row sets it to 1 and each panel draw lowers it
     * by one.
     */
    public byte hudHoldTimer = 0;
    public GameMIDletKOH midlet;
    public GameLevel player;
    /**
     * 0 after reset, 1 from show, 3 from startGame; modes 1, 3 and 4 get a plain clear in layer 0,
     * and modes 3 and 4 draw the level in layer 1.
     */
    private int mode;
    public int marginX;
    public int textWidth;
    public int width;
    public int height;
    public boolean menuOpen;
    /**
     * Row of the cursor inside the visible window of a selectable menu, so the window starts at
     * selectedIndex - scrollOffset; it stays 0 for plain text.
     */
    private int scrollOffset;
    /**
     * For selectable menus an item index, for plain text the top visible line.
     */
    private int selectedIndex;
    public int centerX;
    public int dialogX;
    public int dialogY;
    public int dialogW;
    public int dialogH;
    public int padding;
    /**
     * Layout bits: bits 0-1 place the box against dialogX (0 left edge, 1 right edge, 2 centred),
     * bits 2-3 against dialogY (0 top, 4 bottom, 8 centred), 64 adds a scroll bar, 128 fills the
     * box, 256 selects the paged one-item-per-page layout.
     */
    public int flags;
    private int boxWidth;
    /**
     * After layoutDialog, menuCapacity lines plus padding above and below.
     */
    private int contentHeight;
    /**
     * Header image height, one menuLineHeight per label, plus 6 px.
     */
    private int headerHeight;
    /**
     * Id of the cached dialogImage, -1 when none; setDialogImage reloads only when the id changes.
     */
    private int imageId;
    private String[] dialogLabels;
    private String[] menuItems;
    private String[] menuSubItems;
    /**
     * True for wrapped body text and menus shown as plain: no highlight, no splitting at newlines,
     * and moving scrolls the window instead of a cursor.
     */
    private boolean plainText;
    /**
     * Number of items wrapLines split into two lines; subtracting it from the line count gives the
     * item count.
     */
    private int wrapCount;
    /**
     * For each display line, how many extra lines earlier split items added, so line -
     * lineStarts[line] is its item index; 15 entries.
     */
    private int[] lineStarts;
    private int selectedColor;
    private int textColor;
    private int borderColor;
    public Image headerImage;
    /**
     * Both soft-key colours are replaced on every drawSoftKeys call according to the level state,
     * so these values are only defaults.
     */
    private int softKeyBgColor;
    private int softKeyTextColor;
    private Font menuFont;
    /**
     * Row pitch for dialog items and the title labels, taken from menuFont.
     */
    private int menuLineHeight;
    private Font titleFont;
    public Font softKeyFont;
    private CommandListener commandListener;
    /**
     * Slot for priority-1 commands, fired by key code -7 and drawn at the right edge; rightSoftKey
     * takes priority 2, key -6 and the left edge.
     */
    private Command leftSoftKey;
    private Command rightSoftKey;
    /**
     * Non-null while a soft-key command is being delivered; further soft-key presses are refused
     * until run clears it.
     */
    private Command pendingCommand;
    /**
     * Frames counted by drawSoftKeys during an unpaused level; past 15 it pushes the soft-key
     * strip down one pixel per frame.
     */
    public int slideProgress;
    private String[] messageLines;
    /**
     * Countdown in the units of updateMessages' elapsed argument; the lines clear on the update
     * after it goes negative.
     */
    private int messageTimer;
    private String subtitle;
    private int subtitleTimer;
    /**
     * Horizontal shift of the subtitle from marginX, running from textWidth down to minus the
     * subtitle's width.
     */
    private int subtitleOffset;
    private int subtitleDuration;
    /**
     * Monitor guarding pendingKeys; whether it exists also decides keyPressed's route, since
     * startGame creates it and reset sets it to null.
     */
    private Object lock;
    public int barHeight;
    /**
     * Row limit from the last drawSprites call that reached a sprite with a target; flushSprites
     * paints deferred sprites only above it.
     */
    public int clipBottom;
    /**
     * Cursor into midlet.spritePool kept across drawSprites calls; layer 1 resets it to index 0
     * before the map paints.
     */
    private int spriteIndex;
    private Sprite currentSprite;
    public int scrollX;
    public int scrollY;
    public int clearColor;
    /**
     * Requests one full clear in layer 0 for modes 1, 3 and 4; cleared once that clear is done.
     */
    public boolean repaintPending;
    public int backgroundColor;
    public TileMap camera;
    private Font defaultFont;
    private int fontHeight;
    /**
     * Top of the HUD bar, height minus barHeight minus barOffset; the camera view ends here.
     */
    public int barY;
    public int barOffset;
    /**
     * Left edge of the status panel, just right of the fourth icon; the icon row sets it and the
     * panel reuses it on frames that skip the row.
     */
    public int hudX;
    public int hudY;
    private int imageX;
    private int imageY;
    private int imageAnchor;
    private Image dialogImage;
    public int queueSize;
    /**
     * Indices of sprites held back by drawSprites so flushSprites paints them after the tile map;
     * room for 171 entries.
     */
    public int[] spriteQueue;
    /**
     * Number of item lines visible at once.
     */
    private int menuCapacity;
    public boolean needsRedraw;
    /**
     * When true, any key in an open dialog calls midlet.awaitExit instead of moving the cursor;
     * resetDialog clears it.
     */
    private boolean backEnabled;
    public int subtitleY;
    public int centerY;
    /**
     * Bits of keys pressed since the last takeKeys, OR'd together so repeated presses of one key
     * count once.
     */
    public long pendingKeys;
    /**
     * Mask of the held key among those overlapping 0xaa00f; a new press replaces the whole value
     * and a release clears its bits.
     */
    public long heldKeys;
    /**
     * Same object as midlet; the constructor assigns both from its argument.
     */
    private GameMIDletKOH game;
    /**
     * Captured before setFullScreenMode(true), while width and height are read after it.
     */
    public int fullWidth;
    public int fullHeight;

    /**
     * menuLineHeight and dialogLabels must be set before showBox, because it reaches layoutDialog,
     * which divides by menuLineHeight and reads dialogLabels[0].
     */
    public GameScreen(GameMIDletKOH game) {
        this.spriteQueue = new int[171];
        this.queueSize = 0;
        this.clearColor = 0;
        this.backgroundColor = 0;
        this.lineStarts = new int[15];
        this.headerImage = null;
        this.softKeyBgColor = 16711680;
        this.softKeyTextColor = 4223885;
        this.hudHoldTimer = 0;
        this.heldKeys = 0L;
        this.game = game;
        this.fullWidth = this.getWidth();
        this.fullHeight = super.getHeight();
        this.titleFont = this.game.boldFont;
        this.menuFont = this.game.defaultFont;
        this.imageId = -1;
        this.selectedIndex = 0;
        this.dialogImage = null;
        this.dialogLabels = new String[2];
        this.menuLineHeight = this.menuFont.getHeight();
        // Default layout: a filled box with a scroll bar, inset 8 px from fullWidth and
        // fullHeight, 8 px padding, border colour 0.
        this.showBox(8, 8, true, 0, 16766720, 16777215);
        this.softKeyFont = this.titleFont;
        this.setFullScreenMode(true);
        this.midlet = game;
        this.camera = game.tileMap;
        sharedWidth = this.width = this.getWidth();
        this.centerX = this.width / 2;
        this.height = this.getHeight();
        // Message lines start here; the 30 px kept off the bottom match the row drawDialog uses
        // for page dots.
        this.centerY = (this.fullHeight - 30) / 2;
        this.defaultFont = this.midlet.defaultFont;
        this.fontHeight = this.defaultFont.getHeight();
        this.subtitleY = 0;
        this.marginX = 9;
        // Width of the subtitle strip that starts at marginX.
        this.textWidth = this.width - this.marginX;
    }

    /**
     * Binds to the current level progress and splits the screen into a camera view above a 23 px
     * bar; creating lock switches keyPressed to queuing keys in pendingKeys.
     */
    public final void startGame() {
        this.player = this.midlet.progress;
        this.barOffset = 0;
        this.barHeight = 23;
        this.barY = this.height - this.barHeight - this.barOffset;
        this.lock = new Object();
        this.pendingKeys = 0L;
        // The camera draws only from barOffset down to barY, so the map stays off the HUD row,
        // with its own background fill turned off.
        this.camera.setView(this, 0, this.barOffset, this.width, this.barY);
        this.camera.drawBackground = false;
        this.needsRedraw = true;
        this.hudVisible = 1;
        this.setMode(3);
    }

    /**
     * Any mode change requests one black clear in layer 0 on the next paint.
     */
    public final void setMode(int newMode) {
        this.clearColor = 0;
        this.repaintPending = true;
        this.mode = newMode;
    }

    /**
     * Returns to mode 0 outside a level: dropping lock makes keyPressed send FIRE as cmdSelect
     * instead of queuing it, and all timed text is cleared.
     */
    public final void reset() {
        this.lock = null;
        this.pendingKeys = 0L;
        this.needsRedraw = true;
        this.hudVisible = 1;
        this.messageLines = null;
        this.subtitle = null;
        this.messageTimer = 0;
        this.subtitleOffset = 0;
        this.subtitleTimer = 0;
        this.setMode(0);
    }

    /**
     * Paints sprites held back by drawSprites (types 4 and 7 with moveMode 0) after the tile map,
     * skipping any whose posY + originX has reached clipBottom or that lack a target, then empties
     * the queue.
     */
    public final void flushSprites(Graphics graphics) {
        for (int index = 0; index < this.queueSize; ++index) {
            Sprite sprite;
            if (((sprite = this.midlet.spritePool[this.spriteQueue[index]]).type == 4 && sprite.moveMode == 0 || sprite.type == 7 && sprite.moveMode == 0) && sprite != null && sprite.posY + sprite.originX < this.clipBottom && sprite.hasTarget) {
                sprite.paint(graphics, this.scrollX, this.scrollY);
            }
        }

        this.queueSize = 0;
    }

    /**
     * Advances the shared sprite cursor in index order while each sprite's posY + originX is above
     * rowLimit, painting it at the current scroll or queueing it for flushSprites; it stops at the
     * first sprite at or below the limit, and the next call resumes there. Example: rowLimit 64
     * and bottoms 10, 40, 70 in order handle the first two and leave the cursor on the third.
     * Layers other than 0 are ignored.
     */
    public final void drawSprites(Graphics graphics, int layer, int rowLimit) {
        if (layer == 0) {
            while (this.currentSprite != null && this.currentSprite.posY + this.currentSprite.originX < rowLimit) {
                if (this.currentSprite.hasTarget) {
                    this.clipBottom = rowLimit;
                    if (this.currentSprite.type == 4 && this.currentSprite.moveMode == 0 || this.currentSprite.type == 7 && this.currentSprite.moveMode == 0) {
                        this.spriteQueue[this.queueSize++] = this.spriteIndex;
                    } else {
                        this.currentSprite.paint(graphics, this.scrollX, this.scrollY);
                    }
                }

                // Past midlet.visibleCount the cursor becomes null, so later calls do nothing
                // until layer 1 resets it.
                if (++this.spriteIndex >= this.midlet.visibleCount) {
                    this.currentSprite = null;
                    return;
                }

                this.currentSprite = this.midlet.spritePool[this.spriteIndex];
            }
        }
    }

    /**
     * Returns true only when the key's slot holds a command and none is in flight; keyPressed then
     * does nothing else with that key.
     */
    public final boolean dispatchSoftKey(int keyCode) {
        Command command = null;
        switch (keyCode) {
            case -7:
                command = this.leftSoftKey;
                break;
            case -6:
                command = this.rightSoftKey;
                break;
            default:
                break;
        }

        if (command != null && this.pendingCommand == null) {
            this.pendingCommand = command;
            // The command is delivered from a separate thread, see run()
            (new Thread(this)).start();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Delivers pendingCommand to the listener, then clears it so the next soft key is accepted;
     * with no listener it only clears it.
     */
    public final void run() {
        if (this.commandListener != null) {
            this.commandListener.commandAction(this.pendingCommand, this);
        }

        this.pendingCommand = null;
    }

    /**
     * Each soft key is a 21 px box 20 px wider than its uppercase label in the bottom 25 px:
     * rightSoftKey's label at the left edge, leftSoftKey's at the right.
     */
    public final void drawSoftKeys(Graphics graphics) {
        int top = this.height - 21 - 4;
        String rightLabel = null;
        String leftLabel = null;
        if (this.leftSoftKey != null) {
            leftLabel = this.leftSoftKey.getLabel().toUpperCase();
        }

        if (this.rightSoftKey != null) {
            rightLabel = this.rightSoftKey.getLabel().toUpperCase();
        }

        // In a level (state 0) the colours change and, unless paused, the strip slides away:
        // slideProgress 20 puts it 5 px lower, and once slideProgress exceeds 40 top passes
        // height, so nothing more is drawn or counted.
        if (this.midlet.progress != null && this.midlet.progress.state == 0) {
            this.softKeyBgColor = 2827551;
            this.softKeyTextColor = 14601394;
            if (!this.midlet.progress.paused) {
                if (this.slideProgress > 15) {
                    top += this.slideProgress - 15;
                    if (top > this.height) {
                        return;
                    }

                    ++this.slideProgress;
                } else {
                    ++this.slideProgress;
                }

                this.hudVisible = 1;
            }
        } else {
            this.softKeyBgColor = 1589335;
            this.softKeyTextColor = 8236995;
        }

        // Clip to the soft-key strip so the boxes cannot spill above it.
        graphics.setClip(0, top, this.width, 25);
        if (rightLabel != null) {
            int labelWidth = this.softKeyFont.stringWidth(rightLabel) + 20;
            graphics.setColor(this.softKeyBgColor);
            graphics.fillRect(2, top, labelWidth, 21);
            graphics.setFont(this.softKeyFont);
            graphics.setColor(this.softKeyTextColor);
            graphics.drawString(rightLabel, 12, top + 3, 20);
        }

        if (leftLabel != null) {
            int labelWidth = this.softKeyFont.stringWidth(leftLabel) + 20;
            graphics.setColor(this.softKeyBgColor);
            graphics.fillRect(this.width - 2 - labelWidth, top, labelWidth, 21);
            graphics.setFont(this.softKeyFont);
            graphics.setColor(this.softKeyTextColor);
            graphics.drawString(leftLabel, this.width - 10 - 2, top + 3, 24);
        }

    }

    /**
     * Ticks timed text only in mode 3 of an unpaused level; negative elapsed is ignored.
     */
    public final void updateMessages(int elapsed) {
        if (elapsed >= 0 && this.mode == 3 && !this.midlet.progress.paused) {
            if (this.messageLines != null) {
                // Checked before the decrement, so the lines stay for one update after the timer
                // goes negative.
                if (this.messageTimer < 0) {
                    this.messageLines = null;
                }

                this.messageTimer -= elapsed;
            }

            if (this.subtitle != null) {
                if (this.subtitleTimer < 0) {
                    this.subtitle = null;
                    return;
                }

                // Linear scroll from the strip's right edge until fully off its left: travel grows
                // from 0 to subtitle width + textWidth over subtitleDuration. Example: width 100,
                // textWidth 167, duration 1000, timer 500 gives travel 133 and offset 34.
                int travel = (this.midlet.boldFont.stringWidth(this.subtitle) + this.textWidth) * (this.subtitleDuration - this.subtitleTimer) / this.subtitleDuration;
                this.subtitleOffset = this.textWidth - travel;
                this.subtitleTimer -= elapsed;
            }

        }
    }

    /**
     * Exceptions from any layer are caught and dropped, so a failed frame ends partly drawn
     * instead of propagating out of paint.
     */
    public final void paint(Graphics graphics) {
        try {
            for (int layer = 0; layer < 4; ++layer) {
                this.drawLayer(graphics, layer);
            }

            // Layers leave their own clips behind, so the clip is widened again before the soft
            // keys.
            graphics.setClip(0, 0, this.fullWidth, this.height);
            this.drawSoftKeys(graphics);
        } catch (Exception e) {
        }
    }

    /**
     * Draws one of four layers in order; layer 3 draws nothing.
     */
    public final void drawLayer(Graphics graphics, int layer) {
        boolean repaint = this.repaintPending;
        switch (layer) {
            case 0:
                switch (this.mode) {
                    case 1:
                    case 3:
                    case 4:
                        if (repaint) {
                            this.repaintPending = false;
                            graphics.setColor(this.clearColor);
                            graphics.setClip(0, 0, this.width, this.height);
                            graphics.fillRect(0, 0, this.width, this.height);
                        }
                        return;
                    default:
                        // A filled dialog over an image keeps the background already drawn: fill
                        // and image are repainted only after forceRedraw is set by markDirty or
                        // showNotify, or while backEnabled.
                        if ((this.flags & 128) != 0 && !this.forceRedraw && !this.backEnabled && this.dialogImage != null) {
                            return;
                        }

                        int color = graphics.getColor();
                        graphics.setColor(this.backgroundColor);
                        graphics.fillRect(0, 0, this.fullWidth, this.height);
                        graphics.setColor(color);
                        this.forceRedraw = false;
                        if (this.dialogImage != null) {
                            graphics.setClip(0, 0, this.fullWidth, this.height);
                            graphics.drawImage(this.dialogImage, this.imageX, this.imageY, this.imageAnchor);
                        }
                        return;
                }
            case 1:
                switch (this.mode) {
                    case 3:
                    case 4:
                        // Order matters: visibility is updated, the sprite cursor reset to pool
                        // index 0 and the scroll copied before camera.paint, then flushSprites
                        // paints held-back sprites over the map.
                        if (this.player != null && this.player.state == 0) {
                            try {
                                this.midlet.updateVisibility();
                                this.currentSprite = this.midlet.spritePool[0];
                                this.spriteIndex = 0;
                                this.scrollX = this.camera.scrollX;
                                this.scrollY = this.camera.scrollY;
                                this.camera.paint(graphics);
                                this.flushSprites(graphics);
                                int halfWidth = this.width >> 1;
                                int halfHeight = this.barY >> 1;
                                // Goal coordinates are scaled by 1024; adding halfWidth back when
                                // drawing leaves the goal at world position minus scroll, its
                                // screen position.
                                int goalX = (this.player.levelInfo[2] >> 10) - this.scrollX - halfWidth;
                                int goalY = (this.player.levelInfo[3] >> 10) - this.scrollY - halfHeight;
                                graphics.setColor(8323072);
                                // Pulse radius from phase (exitTimer + elapsedTime) & 1023 as 4 *
                                // (1024 - phase) >> 10: phase 0 gives 4, 512 gives 2 and phases
                                // above 768 give 0; radiusY is about three quarters of radiusX (4
                                // gives 3).
                                int radiusX = 4 * (1024 - (this.player.exitTimer + this.player.elapsedTime & 1023)) >> 10;
                                int radiusY = (radiusX >> 1) + (radiusX >> 2);

                                // Three concentric ellipses, each 4 px wider and 3 px taller in
                                // radius than the last; a zero diameter is drawn as 2 px.
                                for (int ring = 0; ring < 3; ++ring) {
                                    int arcWidth = radiusX << 1 == 0 ? 2 : radiusX << 1;
                                    int arcHeight = radiusY << 1 == 0 ? 2 : radiusY << 1;
                                    graphics.drawArc(goalX + halfWidth - radiusX, goalY + this.barOffset + halfHeight - radiusY, arcWidth, arcHeight, 0, 360);
                                    radiusX += 4;
                                    radiusY += 3;
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            // Icon row: images 111, 113, 115, 117 and panel 135 are measured to
                            // centre the group, and tile 121 fills both sides, one copy anchored
                            // left from x 0 and one anchored right from the right edge, stepping
                            // inward until twice tileX reaches the free width.
                            if (this.hudVisible > 0) {
                                graphics.setClip(0, this.barY, this.width, this.height - this.barY);

                                try {
                                    int iconsWidth = this.midlet.getImage(111, 0).getWidth();
                                    int rowHeight = this.midlet.getImage(111, 0).getHeight();
                                    iconsWidth += this.midlet.getImage(113, 0).getWidth() + this.midlet.getImage(115, 0).getWidth();
                                    int totalWidth = iconsWidth + this.midlet.getImage(117, 0).getWidth() + this.midlet.getImage(135, 0).getWidth();
                                    Image tile = this.midlet.getImage(121, 0);
                                    int tileWidth = tile.getWidth();

                                    for (int tileX = 0; 2 * tileX < this.width - totalWidth; tileX += tileWidth) {
                                        graphics.drawImage(tile, tileX, this.height - rowHeight, 20);
                                        graphics.drawImage(tile, this.width - tileX, this.height - rowHeight, 24);
                                    }

                                    // Each slot shows its alternate image when its count is
                                    // positive, or for the fourth slot when the player type is not
                                    // 0.
                                    Image icon = this.player.reviveCount > 0 ? this.midlet.getImage(112, 0) : this.midlet.getImage(111, 0);
                                    int iconY = this.height - rowHeight;
                                    // Precedence makes this (width - totalWidth) >> 1, the left
                                    // edge that centres the group.
                                    int iconX = this.width - totalWidth >> 1;
                                    graphics.drawImage(icon, iconX, iconY, 20);
                                    iconX += icon.getWidth();
                                    icon = this.player.disarmCount > 0 ? this.midlet.getImage(114, 0) : this.midlet.getImage(113, 0);
                                    graphics.drawImage(icon, iconX, iconY, 20);
                                    iconX += icon.getWidth();
                                    icon = this.player.toolCount > 0 ? this.midlet.getImage(116, 0) : this.midlet.getImage(115, 0);
                                    graphics.drawImage(icon, iconX, iconY, 20);
                                    iconX += icon.getWidth();
                                    icon = this.player.player.type == 0 ? this.midlet.getImage(117, 0) : this.midlet.getImage(118, 0);
                                    graphics.drawImage(icon, iconX, iconY, 20);
                                    // iconX now sits at the panel's left edge, saved for the panel
                                    // block.
                                    this.hudX = iconX + icon.getWidth();
                                    this.hudY = iconY;
                                    this.hudHoldTimer = 1;
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }

                            // Status panel: the frame image, then bars revealed by narrowing the
                            // clip instead of scaling images.
                            if (this.hudHoldTimer > 0 || this.hudVisible > 0) {
                                if (this.hudHoldTimer > 0) {
                                    --this.hudHoldTimer;
                                }

                                try {
                                    Image frame = this.midlet.getImage(135, 0);
                                    graphics.setClip(this.hudX, 0, frame.getWidth(), this.height);
                                    graphics.drawImage(frame, this.hudX, this.hudY, 20);
                                    int barTop = (frame.getHeight() >> 2) + 2;
                                    int barLeft = (frame.getWidth() >> 4) + 3;
                                    int frameWidth = frame.getWidth();
                                    Image timeBar = this.midlet.getImage(136, 0);
                                    // Remaining-time share of the bar image: limit 120 and
                                    // elapsedTime 30720 (30 after >> 10) show (120 - 30) / 120,
                                    // three quarters of it.
                                    int timeWidth = (this.player.timeLimitSeconds - (this.player.elapsedTime >> 10)) * timeBar.getWidth() / this.player.timeLimitSeconds;
                                    graphics.setClip(this.hudX + barLeft, 0, timeWidth, this.height);
                                    graphics.drawImage(timeBar, this.hudX + barLeft, this.height - 6, 20);
                                    Image marks = this.midlet.getImage(137, 0);
                                    // People marks are 3 px each: partySize - 1 from the left, the
                                    // lost count from the right, and totalPeople - alivePeople
                                    // marks of image 139 over those from the right.
                                    int activeWidth = (this.player.partySize - 1) * 3;
                                    graphics.setClip(this.hudX + barLeft, 0, activeWidth, this.height);
                                    graphics.drawImage(marks, this.hudX + barLeft, this.hudY + barTop, 20);
                                    // Example: totalPeople 10, partySize 4, rescuedCount 0 gives
                                    // 10 - (4 - 1) = 7 marks, 21 px.
                                    int lostWidth = (this.player.totalPeople - (this.player.partySize - (1 - this.player.rescuedCount))) * 3;
                                    graphics.setClip(this.hudX + frameWidth - barLeft - lostWidth, 0, lostWidth, this.height);
                                    graphics.drawImage(marks, this.hudX + frameWidth - barLeft, this.hudY + barTop, 24);
                                    Image targetMarks = this.midlet.getImage(139, 0);
                                    int targetWidth = (this.player.totalPeople - this.player.alivePeople) * 3;
                                    graphics.setClip(this.hudX + frameWidth - barLeft - targetWidth, 0, targetWidth, this.height);
                                    graphics.drawImage(targetMarks, this.hudX + frameWidth - barLeft, this.hudY + barTop, 24);
                                    int markerOffset = this.player.requiredCount * 3;
                                    graphics.setClip(0, 0, this.width, this.height);
                                    // Image 140 is centred at requiredCount * 3 px from the bar's
                                    // left edge.
                                    graphics.drawImage(this.midlet.getImage(140, 0), this.hudX + barLeft + markerOffset, this.hudY + 4, 17);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Outside an active level the MIDlet paints layer 1 itself.
                            this.midlet.paint(graphics);
                        }

                        graphics.setClip(0, 0, this.width, this.height);
                        // Message lines stack downward from centerY, each centred on centerX in
                        // white.
                        if (this.messageLines != null) {
                            int lineY = this.centerY;
                            int count = this.messageLines.length;
                            graphics.setFont(this.midlet.boldFont);

                            for (int line = 0; line < count; ++line) {
                                drawText(graphics, this.messageLines[line], this.centerX, lineY, 16777215, 0, 17);
                                lineY += this.midlet.fontHeight;
                            }
                        }

                        if (this.subtitle != null) {
                            int subtitleTop = this.subtitleY - this.midlet.fontHeight / 2;
                            graphics.setFont(this.midlet.boldFont);
                            // The subtitle is clipped to a strip one font height tall between
                            // marginX and marginX + textWidth.
                            graphics.setClip(this.marginX, subtitleTop, this.textWidth, this.fontHeight);
                            drawText(graphics, this.subtitle, this.marginX + this.subtitleOffset, subtitleTop, 0, 16777215, 20);
                        }

                        this.needsRedraw = false;
                        return;
                    default:
                        this.midlet.paint(graphics);
                        return;
                }
            case 2: {
                if (this.menuOpen) {
                    this.drawDialog(graphics);
                }

                // Labels sit above the item area and are centred on the box for every horizontal
                // alignment: alignment 0 adds half of dialogW to the left edge, 1 subtracts it
                // from the right edge, and 2 already has dialogX at the centre. labelY starts on
                // the last header line and gets the same vertical shift drawDialog uses.
                int labelY = this.headerHeight + this.dialogY - this.menuLineHeight;
                switch (this.flags & 12) {
                    case 4:
                        labelY -= this.contentHeight + this.headerHeight;
                        break;
                    case 8:
                        labelY -= this.contentHeight + this.headerHeight >> 1;
                        break;
                    default:
                        break;
                }

                int labelX = this.dialogX;
                switch (this.flags & 3) {
                    case 0:
                        labelX += this.dialogW >> 1;
                        break;
                    case 1:
                        labelX -= this.dialogW >> 1;
                        break;
                    default:
                        break;
                }

                // With two labels the second goes on the lower line and the title one line above.
                if (this.dialogLabels[0] != null) {
                    graphics.setFont(this.midlet.defaultFont);
                    graphics.setColor(this.textColor);
                    if (this.dialogLabels[1] != null) {
                        graphics.drawString(this.dialogLabels[1], labelX, labelY, 17);
                        labelY -= this.menuLineHeight;
                    }

                    graphics.drawString(this.dialogLabels[0], labelX, labelY, 17);
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * On hide both time stamps become -1, sound stops, pausedInPhase is set, state 200 is flagged
     * for resume in showNotify, and state 23 falls back to the menu state.
     */
    public final void hideNotify() {
        this.midlet.currTime = this.midlet.lastTime = -1L;
        this.midlet.pausedInPhase = true;
        this.midlet.soundPlayer.stop();
        if (this.midlet.state == 200) {
            this.midlet.pausedInGame = true;
        }

        if (this.midlet.state == 23) {
            this.midlet.setState(this.midlet.getMenuState());
        }

    }

    // the full screen height is known once the canvas is shown
    protected final void sizeChanged(int width, int height) {
        // Only height follows the change; width, barY and centerY keep their earlier values.
        this.height = height;
    }

    /**
     * Unless the whole MIDlet is paused, restarts the game thread for a state paused on hide (200
     * through the in-game flag, 8 through the phase flag after clearing the overlay) and forces a
     * full redraw.
     */
    public final void showNotify() {
        if (!GameMIDletKOH.midletPaused) {
            this.midlet.currTime = this.midlet.lastTime = -1L;
            if (this.midlet.pausedInGame && this.midlet.state == 200) {
                this.midlet.pausedInGame = false;
                this.midlet.startThread();
            }

            if (this.midlet.pausedInPhase && this.midlet.state == 8) {
                this.midlet.pausedInPhase = false;
                this.midlet.setOverlay(0, 0);
                this.midlet.startThread();
            }

            this.forceRedraw = true;
            this.repaintPending = true;
        }
    }

    /**
     * Draws one frame of a strip image: anchor bits follow Graphics (RIGHT 8 and HCENTER 1 shift
     * left, BOTTOM 32 and VCENTER 2 shift up), the frame rectangle is intersected with the current
     * clip, and the caller's clip is restored. Example: frame 2, height 16, top 50 draws the image
     * at 18, so image rows 32 to 47 appear at rows 50 to 65.
     */
    public static final void drawClipped(Graphics graphics, Image image, int frame, int frameWidth, int frameHeight, int x, int y, int anchor, boolean flipHorizontal, boolean flipVertical) {
        int left = x;
        int top = y;
        if ((anchor & 8) != 0) {
            left -= frameWidth;
        }

        if ((anchor & 1) != 0) {
            left -= frameWidth / 2;
        }

        if ((anchor & 32) != 0) {
            top -= frameHeight;
        }

        if ((anchor & 2) != 0) {
            top -= frameHeight / 2;
        }

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipMaxX = clipX + graphics.getClipWidth();
        int clipMaxY = clipY + graphics.getClipHeight();
        int x0 = left;
        int y0 = top;
        int x1 = x0 + frameWidth;
        int y1 = y0 + frameHeight;
        if (x0 < clipX) {
            x0 = clipX;
        }

        if (y0 < clipY) {
            y0 = clipY;
        }

        if (x1 > clipMaxX) {
            x1 = clipMaxX;
        }

        if (y1 > clipMaxY) {
            y1 = clipMaxY;
        }

        graphics.setClip(x0, y0, x1 - x0, y1 - y0);
        // Frames are stacked vertically in the image
        graphics.drawImage(image, left, top - frameHeight * frame, 20);
        graphics.setClip(clipX, clipY, clipMaxX - clipX, clipMaxY - clipY);
    }

    public static final void drawText(Graphics graphics, String text, int x, int y, int color, int outlineColor, int anchor) {
        // Graphics keeps this colour after the call.
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Drops both kinds of timed text at once without touching their timers.
     */
    public final void clearText() {
        this.messageLines = null;
        this.subtitle = null;
    }

    public final void showMessage(String text) {
        // Default duration of 3000 in the units updateMessages counts down.
        this.showMessageFor(text, 3000);
    }

    /**
     * Wraps to width - 2 in defaultFont. In mode 4 the timer is left as it was, so the new lines
     * keep whatever countdown remains; null clears lines and timer.
     */
    public final void showMessageFor(String text, int duration) {
        if (text != null) {
            this.messageLines = wrapText(text, this.width - 2, this.defaultFont);
            if (this.mode != 4) {
                this.messageTimer = duration;
            }
        } else {
            this.messageLines = null;
            this.messageTimer = 0;
        }

    }

    /**
     * Returns and clears the keys pressed since the last call; the unsynchronized test skips the
     * lock when nothing is pending.
     */
    public final long takeKeys() {
        long keys = 0L;
        if (this.pendingKeys != 0L) {
            synchronized (this.lock) {
                keys = this.pendingKeys;
                this.pendingKeys = 0L;
            }
        }

        return keys;
    }

    /**
     * Routing order: soft keys, then an open dialog (checked under the game's monitor), then FIRE
     * stepping phases in mode 1, then FIRE as select while no lock exists, else the key mask.
     */
    public final void keyPressed(int keyCode) {
        if (this.dispatchSoftKey(keyCode)) {
            return;
        }

        synchronized (this.game) {
            if (this.menuOpen) {
                this.handleKey(keyCode);
                return;
            }
        }

        if (this.mode == 1) {
            if (this.getGameAction(keyCode) == 8) {
                // FIRE moves phase 9 to 10 with time 0, sets phase 10's time to 2001, and sends
                // any other phase to 9 with time 0.
                switch (this.midlet.phase) {
                    case 9:
                        this.midlet.phase = 10;
                        this.midlet.phaseTime = 0;
                        return;
                    case 10:
                        this.midlet.phaseTime = 2001;
                        return;
                    default:
                        this.midlet.phase = 9;
                        this.midlet.phaseTime = 0;
                        return;
                }
            }
        } else if (this.lock == null) {
            if (this.getGameAction(keyCode) == 8) {
                this.midlet.commandAction(this.midlet.cmdSelect, this);
            }
        } else {
            this.pressKey(keyCode);
        }
    }

    /**
     * Negative key codes become game actions first; the code then indexes keyMasks, and
     * out-of-range codes or -1 entries leave mask at -1, which the mask > 0 test drops.
     */
    private void pressKey(int keyCode) {
        long mask = -1L;
        if (keyCode < 0) {
            keyCode = this.getGameAction(keyCode);
        }

        if (keyCode < keyMasks.length) {
            mask = keyMasks[keyCode];
        }

        if (mask > 0L) {
            synchronized (this.lock) {
                this.pendingKeys |= mask;
            }

            // Only masks overlapping 0xaa00f count as held, and heldKeys takes the new mask
            // outright, so of two held keys only the latest is kept.
            if ((mask & 0xaa00fL) != 0L) {
                this.heldKeys = mask;
            }

        }
    }

    /**
     * Same lookup as pressKey; a release clears its bits from heldKeys but leaves pendingKeys, so
     * a quick tap still reaches takeKeys.
     */
    public final void keyReleased(int keyCode) {
        long mask = -1L;
        if (keyCode < 0) {
            keyCode = this.getGameAction(keyCode);
        }

        if (keyCode < keyMasks.length) {
            mask = keyMasks[keyCode];
        }

        if (mask > 0L && (mask & 0xaa00fL) != 0L) {
            this.heldKeys &= ~mask;
        }

    }

    /**
     * Makes this the current display and enters mode 1 with the MIDlet in state 8, where FIRE
     * steps phases.
     */
    public final void show() {
        Display.getDisplay(this.midlet).setCurrent(this);
        this.repaintPending = true;
        this.setMode(1);
        this.midlet.setState(8);
    }

    public static final String[] wrapText(String text, int maxWidth, Font font) {
        wrapFont = font;
        return wrapTextLines(text, maxWidth, false);
    }

    /**
     * Greedy wrap by pixel width: characters are added until the next would exceed maxWidth or a
     * newline comes. A line ending at a newline or space drops that character; otherwise it breaks
     * at the last space on the line, and with none it breaks mid-word and keepChar starts the next
     * line at the character that did not fit. Example with room for 4 equal characters: "ab cd"
     * gives "ab" and "cd". Empty text gives no lines.
     */
    public static final String[] wrapTextLines(String text, int maxWidth, boolean breakWords) {
        int lineWidth = 0;
        int lineStart = 0;
        int pos = 0;
        int length = text.length();
        // maxWidth must be non-zero, since it divides the total text width to size the Vector.
        Vector lines = new Vector(wrapFont.stringWidth(text) / maxWidth, 4);

        while (lineStart < length) {
            int lastSpace = -1;
            char ch;
            for (; pos < length && (ch = text.charAt(pos)) != '\n'; ++pos) {
                int charWidth = wrapFont.charWidth(ch);
                if (lineWidth + charWidth > maxWidth) {
                    break;
                }

                lineWidth += charWidth;
                if (ch == ' ') {
                    lastSpace = pos;
                }
            }

            boolean keepChar = false;
            if (pos < length) {
                switch (text.charAt(pos)) {
                    case '\n':
                    case ' ':
                        break;
                    default:
                        // Break points need lastSpace above 0, so a space at text index 0 never
                        // serves as one.
                        if (lastSpace > 0) {
                            pos = lastSpace;
                            break;
                        }

                        keepChar = true;
                        break;
                }
            }

            // Consecutive newlines give empty strings; a trailing newline adds no extra line
            // because lineStart then equals length.
            lines.addElement(pos > lineStart ? text.substring(lineStart, pos) : "");
            ++pos;
            lineStart = pos;
            if (keepChar) {
                --lineStart;
            }

            lineWidth = 0;
        }

        String[] result = new String[lines.size()];

        for (int index = 0; index < result.length; ++index) {
            result[index] = (String) lines.elementAt(index);
        }

        return result;
    }

    /**
     * Requests both the layer 0 clear and the forced repaint of a filled dialog's background
     * image.
     */
    public final void markDirty() {
        this.forceRedraw = true;
        this.repaintPending = true;
    }

    /**
     * Centred on centerX and centerY; anchor 3 is HCENTER | VCENTER.
     */
    public final void showImageDialog(int id) {
        this.setDialogImage(id, this.centerX, this.centerY, 3);
    }

    /**
     * Caches by id: the same id keeps the loaded image, a new non-negative id loads it through
     * game.getImage, and a negative id leaves none, so layer 0 fills with backgroundColor only.
     */
    public final void setDialogImage(int id, int x, int y, int anchor) {
        this.imageX = x;
        this.imageY = y;
        this.imageAnchor = anchor;
        if (id != this.imageId) {
            this.dialogImage = null;
        }

        this.imageId = id;
        if (this.dialogImage == null && this.imageId >= 0) {
            this.dialogImage = this.game.getImage(this.imageId, 0);
        }

    }

    /**
     * Commands from the last setSoftKeys call, kept so the next call can remove them;
     * secondCommand is also what FIRE sends in a plain-text dialog.
     */
    private Command firstCommand;
    private Command secondCommand;

    /**
     * Changes only the commands that differ from the last call; addCommand picks the slot by
     * priority, so each argument lands by its priority, not its position, and null just empties
     * the old slot.
     */
    public final void setSoftKeys(Command first, Command second) {
        if (first != this.firstCommand) {
            this.removeCommand(this.firstCommand);
            if (first != null) {
                this.addCommand(first);
            }
        }

        if (second != this.secondCommand) {
            this.removeCommand(this.secondCommand);
            if (second != null) {
                this.addCommand(second);
            }
        }

        this.firstCommand = first;
        this.secondCommand = second;
    }

    /**
     * Closes any dialog by clearing items, labels and soft keys and requesting a full redraw;
     * showDialog and showMenu call it first.
     */
    public final void resetDialog() {
        this.markDirty();
        this.menuOpen = false;
        this.backEnabled = false;
        this.menuItems = null;
        this.menuSubItems = null;
        this.setSoftKeys(null, null);
        String[] labels = this.dialogLabels;
        this.dialogLabels[1] = null;
        labels[0] = null;
    }

    /**
     * Reached from keyPressed while a dialog is open. A move key returns true even at either end,
     * which restarts the game thread; FIRE and the skip keys deliver commands but return false.
     */
    public final void handleKey(int keyCode) {
        if (this.backEnabled) {
            this.midlet.awaitExit();
        } else {
            boolean handled = false;
            if (this.menuOpen) {
                handled = this.handleSoftKey(this.getGameAction(keyCode));
            }

            if (handled) {
                this.midlet.startThread();
            }
        }

    }

    /**
     * Only selectable menus show a highlighted line.
     */
    public final boolean isInteractive() {
        if (this.menuOpen && !this.plainText) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Wraps the body to the inner width, dialogW minus padding on both sides and 5 px more with
     * the scroll bar, and shows it as scrollable plain text.
     */
    public final void showDialog(String title, String subtitleText, String body, int selection) {
        this.resetDialog();
        this.dialogLabels[0] = title;
        this.dialogLabels[1] = subtitleText;
        int wrapWidth = this.dialogW - 2 * this.padding;
        if ((this.flags & 64) != 0) {
            wrapWidth -= 5;
        }

        this.menuItems = wrapText(body, wrapWidth, this.menuFont);
        this.plainText = true;
        this.layoutDialog();
        this.menuOpen = true;
    }

    /**
     * With plain false, layoutDialog splits items at their first newline and the cursor is
     * highlighted; the loop below then replays moves to reach the requested entry.
     */
    public final void showMenu(String title, String subtitleText, String[] items, String[] subItems, boolean plain, int selection) {
        this.resetDialog();
        this.dialogLabels[0] = title;
        this.dialogLabels[1] = subtitleText;
        this.menuItems = items;
        this.menuSubItems = subItems;
        this.plainText = plain;
        this.layoutDialog();
        this.menuOpen = true;
        // selection is read as a display line and turned into item steps: items split as A/B plus
        // C give lineStarts 0, 1, 1, so selection 2 means 2 - 1 = 1 step.
        int steps = selection - this.lineStarts[selection];

        // Move the cursor down to the requested item
        for (int action = (this.flags & 256) == 0 ? 6 : 5; steps > 0; --steps) {
            // Each step goes through handleSoftKey, so the game also receives EMPTY_COMMAND per
            // step; the paged layout steps with RIGHT (5) instead of DOWN (6).
            this.handleSoftKey(action);
        }

    }

    /**
     * Flags 128 plus optional 64 and alignment 0, so the box's top-left corner sits at margin,
     * margin.
     */
    public final void showBox(int margin, int boxPadding, boolean withScrollBar, int border, int selected, int text) {
        this.setLayout(margin, margin, this.fullWidth - 2 * margin, this.fullHeight - 2 * margin, boxPadding, 128 + (withScrollBar ? 64 : 0), border, selected, text, null);
    }

    /**
     * Stores geometry and colours and recomputes the layout at once, which also resets the cursor
     * and scroll.
     */
    public final void setLayout(int x, int y, int w, int h, int boxPadding, int layoutFlags, int border, int selected, int text, Image image) {
        this.dialogX = x;
        this.dialogY = y;
        this.dialogW = w;
        this.dialogH = h;
        this.padding = boxPadding;
        this.flags = layoutFlags;
        this.borderColor = border;
        this.selectedColor = selected;
        this.textColor = text;
        this.headerImage = image;
        this.layoutDialog();
    }

    /**
     * Header is image height, one menuLineHeight per label and 6 px; contentHeight first takes the
     * rest of dialogH. Example: dialogH 304, title only, line height 16, padding 8: header 22,
     * room (282 - 16) / 16 = 16 lines; with 5 items capacity is 5 and contentHeight shrinks to 5 *
     * 16 + 16 = 96.
     */
    private void layoutDialog() {
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        this.wrapCount = 0;
        this.headerHeight = 0;
        if (this.headerImage != null) {
            this.headerHeight += this.headerImage.getHeight();
        }

        if (this.dialogLabels[0] != null) {
            this.headerHeight += this.menuLineHeight;
            if (this.dialogLabels[1] != null) {
                this.headerHeight += this.menuLineHeight;
            }
        }

        this.headerHeight += 6;
        this.boxWidth = this.dialogW;
        this.contentHeight = this.dialogH - this.headerHeight;
        if (this.menuItems != null) {
            if (!this.plainText) {
                this.wrapLines(this.menuItems);
            }

            this.menuCapacity = this.menuItems.length;
        }

        // The paged layout always reserves two lines, one split item.
        if ((this.flags & 256) == 256) {
            this.menuCapacity = 2;
        } else {
            this.menuCapacity = Math.min(this.menuCapacity, (this.contentHeight - 2 * this.padding) / this.menuLineHeight);
        }

        this.contentHeight = this.menuCapacity * this.menuLineHeight + 2 * this.padding;
        this.markDirty();
    }

    /**
     * Splits each item at its first newline only; everything after it becomes one line. Items A/B
     * and C give lines A, B, C with lineStarts 0, 1, 1 and wrapCount 1.
     */
    public final void wrapLines(String[] items) {
        Vector lines = new Vector();
        int lineIndex = 0;
        int extraLines = 0;
        this.wrapCount = 0;

        for (int item = 0; item < items.length; ++item) {
            if (items[item].indexOf("\n") != -1) {
                lines.addElement(items[item].substring(0, items[item].indexOf("\n")));
                this.lineStarts[lineIndex++] = extraLines++;
                lines.addElement(items[item].substring(items[item].indexOf("\n") + 1, items[item].length()));
                this.lineStarts[lineIndex++] = extraLines;
                ++this.wrapCount;
            } else {
                this.lineStarts[lineIndex++] = extraLines;
                lines.addElement(items[item]);
            }
        }

        this.menuItems = new String[lines.size()];

        for (int index = 0; index < lines.size(); ++index) {
            this.menuItems[index] = (String) lines.elementAt(index);
        }

    }

    /**
     * Converts selectedIndex back to a display line by adding its lineStarts entry; an index past
     * the 15-entry table returns 0. Example: lineStarts 0, 1, 1 and selectedIndex 1 give 2.
     */
    public final int getSelection() {
        return this.selectedIndex < this.lineStarts.length ? this.selectedIndex + this.lineStarts[this.selectedIndex] : 0;
    }

    /**
     * action is a Canvas game action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8). Vertically UP and
     * DOWN move and LEFT and RIGHT send cmdSkipA and cmdSkipB; paged, LEFT and RIGHT move and UP
     * and DOWN do nothing.
     */
    private boolean handleSoftKey(int action) {
        boolean moved = false;
        Command command = null;
        boolean vertical = (this.flags & 256) == 0;
        switch (action) {
            case 1:
            case 2:
                if (action == 2 && vertical) {
                    command = this.game.cmdSkipA;
                } else if (action == 2 && !vertical || action == 1 && vertical) {
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                        if (!this.plainText && this.scrollOffset > 0) {
                            --this.scrollOffset;
                        }

                        command = EMPTY_COMMAND;
                    }

                    moved = true;
                }
                break;
            case 5:
            case 6:
                if (action == 5 && vertical) {
                    command = this.game.cmdSkipB;
                } else if (action == 5 && !vertical || action == 6 && vertical) {
                    int lastIndex = this.menuItems.length - 1 - this.wrapCount;
                    if (this.plainText) {
                        lastIndex -= this.menuCapacity - 1;
                    }

                    if (this.selectedIndex < lastIndex) {
                        ++this.selectedIndex;
                        // The cursor moves down inside the window until it reaches its last row,
                        // after which the window scrolls instead.
                        if (!this.plainText && this.scrollOffset < this.menuCapacity - 1 - this.wrapCount) {
                            ++this.scrollOffset;
                        }

                        command = EMPTY_COMMAND;
                    }

                    moved = true;
                }
                break;
            case 8:
                // Plain text has no selection, so FIRE sends the second soft-key command instead.
                command = this.plainText ? this.secondCommand : List.SELECT_COMMAND;
                break;
            default:
                moved = false;
                break;
        }

        if (command != null) {
            // The command is delivered at once on the calling thread.
            this.game.commandAction(command, this);
        }

        return moved;
    }

    /**
     * Draws the box, header image and either the paged view or the list window, plus a scroll bar;
     * colour and font are saved and restored, the clip is reset to the full screen.
     */
    private void drawDialog(Graphics graphics) {
        int frameColor;
        if (this.midlet.progress != null && this.midlet.progress.state == 0) {
            this.selectedColor = 16776960;
            frameColor = 2827551;
        } else {
            this.selectedColor = 8236995;
            frameColor = 1589335;
        }

        boolean scrollBar = (this.flags & 64) != 0;
        boolean filled = (this.flags & 128) != 0;
        int color = graphics.getColor();
        Font font = graphics.getFont();
        Font itemFont = this.menuFont;
        graphics.setFont(itemFont);
        int boxX = this.dialogX;
        int boxY = this.dialogY;
        switch (this.flags & 3) {
            case 1:
                boxX -= this.boxWidth;
                break;
            case 2:
                boxX -= this.boxWidth >> 1;
                break;
            default:
                break;
        }

        switch (this.flags & 12) {
            case 4:
                boxY -= this.contentHeight + this.headerHeight;
                break;
            case 8:
                boxY -= this.contentHeight + this.headerHeight >> 1;
                break;
            default:
                break;
        }

        int boxHeight = this.contentHeight + this.headerHeight;
        graphics.setClip(boxX, boxY, this.boxWidth, boxHeight);
        if (filled) {
            graphics.setColor(this.borderColor);
            graphics.fillRect(boxX, boxY, this.boxWidth, boxHeight);
            graphics.setColor(frameColor);
            graphics.drawRect(boxX, boxY, this.boxWidth - 1, boxHeight - 1);
        }

        if (this.headerImage != null) {
            graphics.drawImage(this.headerImage, boxX + (this.boxWidth >> 1), boxY + this.padding, 17);
        }

        // Visible window of menuCapacity lines starting scrollOffset above the cursor; for plain
        // text it starts at the cursor line.
        int firstLine = this.selectedIndex - this.scrollOffset;
        int lastLine = this.selectedIndex - this.scrollOffset + this.menuCapacity;
        int textX = this.dialogX;
        // Sub-items are right-anchored at the mirror of dialogX from the right screen edge, 2 px
        // further in.
        int subItemX = this.fullWidth - textX - 2;
        int anchor = 16;
        switch (this.flags & 3) {
            case 0:
                anchor = 20;
                textX += this.padding;
                break;
            case 1:
                anchor = 24;
                textX -= this.padding;
                break;
            case 2:
                anchor = 17;
                if (scrollBar) {
                    textX -= 2;
                }
                break;
            default:
                break;
        }

        int textY = boxY + this.headerHeight + this.padding;
        if ((this.flags & 256) == 256) {
            // Paged layout: one item per page with page dots below
            int pageLines = 0;
            int pageStart = this.selectedIndex;

            // pageStart skips lines of earlier items and pageLines counts lines of the selected
            // one. With lineStarts 0, 1, 1: selectedIndex 0 gives pageStart 0 and pageLines 2;
            // selectedIndex 1 gives pageStart 2 and pageLines 1.
            for (int line = this.selectedIndex; line - this.lineStarts[line] <= this.selectedIndex && pageStart < this.menuItems.length; ++line) {
                if (line - this.lineStarts[line] < this.selectedIndex) {
                    ++pageStart;
                }

                if (line - this.lineStarts[line] == this.selectedIndex) {
                    ++pageLines;
                }
            }

            if (this.menuItems != null) {
                // Dots are 6 px squares spread from x 20 so the last ends 20 px from the right:
                // width 176 and 3 lines give gap (176 - 40 - 18) / 2 = 59 and dots at 20, 85, 150.
                // A single dot is centred.
                int gap = (this.width - 40 - this.menuItems.length * 6) / (this.menuItems.length == 1 ? 1 : this.menuItems.length - 1);
                graphics.setColor(1589335);
                if (this.menuItems.length == 1) {
                    graphics.fillRect(this.width - 6 >> 1, this.fullHeight - 30, 6, 6);
                } else {
                    graphics.fillRect(20, this.fullHeight - 30, 6, 6);
                }

                for (int dot = 1; dot < this.menuItems.length; ++dot) {
                    graphics.fillRect(dot * gap + 20 + dot * 6, this.fullHeight - 30, 6, 6);
                }

                graphics.setColor(8236995);
                if (pageStart == 0) {
                    if (this.menuItems.length == 1) {
                        graphics.drawRect((this.width - 6 >> 1) - 1, this.fullHeight - 30 - 1, 7, 7);
                    } else {
                        graphics.drawRect(19, this.fullHeight - 30 - 1, 7, 7);
                    }
                } else {
                    graphics.drawRect(pageStart * gap + 20 + pageStart * 6 - 1, this.fullHeight - 30 - 1, 7, 7);
                }
            }

            graphics.setColor(167, 200, 226);
            // A one-line page drops half a line so it sits in the middle of the two-line area.
            if (pageLines < 2) {
                textY += this.menuLineHeight >> 1;
            }

            for (int line = 0; line < pageLines; ++line) {
                itemFont.stringWidth(this.menuItems[pageStart + line]);
                graphics.drawString(this.menuItems[pageStart + line], textX, textY, anchor);
                textY += this.menuLineHeight;
            }

            // Arrows at the left and right edges (anchors LEFT | VCENTER and RIGHT | VCENTER) show
            // when earlier or later items exist.
            if (this.selectedIndex > 0) {
                graphics.drawImage(this.midlet.getImage(16, 0), 8, this.dialogY, 6);
            }

            if (this.selectedIndex < this.menuItems.length - 1 - this.wrapCount) {
                graphics.drawImage(this.midlet.getImage(17, 0), this.width - 8, this.dialogY, 10);
            }
        } else {
            for (int line = firstLine; line < lastLine; ++line) {
                // Every line of the selected item is highlighted, so both halves of a split item
                // light up together.
                if (this.isInteractive() && line - this.lineStarts[line] == this.selectedIndex) {
                    graphics.setColor(this.selectedColor);
                } else {
                    graphics.setColor(this.textColor);
                }

                graphics.drawString(this.menuItems[line], textX, textY, anchor);
                if (this.menuSubItems != null) {
                    graphics.drawString(this.menuSubItems[line], subItemX, textY, 24);
                }

                textY += this.menuLineHeight;
            }
        }

        // Track runs 5 px in from the box's right and top; the thumb is proportional, e.g. 20
        // lines, 5 visible, track 70 give a 17 px thumb, and firstLine 10 puts it 35 px down.
        if (this.menuItems.length > this.menuCapacity && scrollBar) {
            int barX = boxX + this.boxWidth - 5;
            int barTop = boxY + this.headerHeight + 5;
            int trackHeight = this.contentHeight - 10;
            int thumbOffset = firstLine * trackHeight / this.menuItems.length;
            int thumbHeight = this.menuCapacity * trackHeight / this.menuItems.length;
            graphics.setColor(0);
            graphics.fillRect(barX, barTop, 2, trackHeight);
            graphics.setColor(16777215);
            graphics.fillRect(barX, barTop + thumbOffset, 2, thumbHeight);
        }

        graphics.setClip(0, 0, this.width, this.height);
        graphics.setFont(font);
        graphics.setColor(color);
    }

    /**
     * Priority 1 fills leftSoftKey and priority 2 rightSoftKey; other priorities are ignored.
     */
    public final void addCommand(Command command) {
        if (command != null) {
            int priority = command.getPriority();
            if (priority == 1) {
                this.leftSoftKey = command;
            } else if (priority == 2) {
                this.rightSoftKey = command;
            }
        }

    }

    /**
     * Compares by identity and clears whichever slot holds the command.
     */
    public final void removeCommand(Command command) {
        if (this.leftSoftKey == command) {
            this.leftSoftKey = null;
        }

        if (this.rightSoftKey == command) {
            this.rightSoftKey = null;
        }

    }

    public final void setCommandListener(CommandListener listener) {
        this.commandListener = listener;
    }

    static {
        menuKeyMasks = new long[]{8193L, 524296L, 32770L, 131076L, 16L};
        // Each mapped entry is a distinct single bit, so masks from different keys combine in
        // pendingKeys without overlap.
        keyMasks = new long[]{-1L, 1L, 2L, -1L, -1L, 4L, 8L, -1L, 16L, 32L, 64L, 128L, 256L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, 512L, -1L, -1L, -1L, -1L, -1L, -1L, 1024L, -1L, -1L, -1L, -1L, -1L, 2048L, 4096L, 8192L, 16384L, 32768L, 65536L, 131072L, 262144L, 524288L, 1048576L, -1L, -1L};
    }
}
