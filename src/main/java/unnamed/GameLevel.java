/*
 * Runs one level of a game in which the player gathers people into a following party and leads
 * them to an exit while avoiding falling traps and drops. start only records the level index and
 * sets state 1. The next update call lets a frame pass, and the one after calls loadLevel, which
 * builds the map, sprites and trigger tables and leaves state 0 for play. Each later update ages
 * and animates the depth-sorted objects list, checks the time and head-count limits, reads keys,
 * steers the followers, resolves tile and object collisions for each party member, and spawns
 * traps and drops whose trigger circles the player enters. Values in position and velocity arrays
 * are scaled by 1024, while posX and posY are whole pixels, and the scratch arrays and the shared
 * CollisionResult are reused on every frame.
 */
package unnamed;

import com.ixvovio.game.GameMIDletKOH;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class GameLevel
{

    public GameMIDletKOH midlet;
    /**
     * levelInfo[0] is the number of followers needed at the exit (-1 ends the level as soon as the
     * player arrives). [1] is the time limit in milliseconds, negative for none. [2] and [3] are
     * the exit point scaled by 1024, and [4] is the exit range that is added to the player's
     * radius.
     */
    public int[] levelInfo = new int[5];
    public String levelName = null;
    public String levelDescription = null;
    /**
     * Two packed spawn tables: index 0 holds traps and index 1 holds drops. Element 0 stores the
     * stride (7 or 5). Each entry starts with spawn x, spawn y and trigger range, and a negative
     * range marks a used entry. Live entries are kept ahead of used ones, so the scan in update
     * stops at the first negative range.
     */
    public short[][] triggers = new short[2][];
    public boolean paused = false;
    /**
     * While true, the next update consumes no time. start and pause set it, so the long gap after
     * a load or a pause is never fed into movement or timers.
     */
    public boolean skipFrame = false;
    public int reviveCount = 0;
    public int disarmCount = 0;
    public int toolCount = 0;
    /**
     * Set when the player or a person is killed and read when the player's death animation ends to
     * choose the next midlet state; it is cleared once used.
     */
    public int deathCause = 0;
    public int hudTimer;
    public int rescuedCount;
    public boolean gateOpened = false;
    /**
     * Disarm hand-off: every trap marked for disarming adds one to queuedDisarms. When the disarm
     * effect finishes, that count moves here, and each marked trap removes itself while this stays
     * above zero.
     */
    public int pendingDisarms = 0;
    public int queuedDisarms = 0;
    public Sprite player;
    /**
     * Bit masks into hintsShown. hintsShown is saved with the game, so each item hint appears once
     * per saved game rather than once per level.
     */
    public int reviveHintFlag = 1;
    public int disarmHintFlag = 2;
    public int toolHintFlag = 4;
    public int state;
    public int level;
    public int score;
    public int difficulty;
    public int hintsShown = 0;
    public int levelScore;
    public int followersAtExit;
    public int totalPeople;
    public int alivePeople;
    public int requiredCount;
    public int timeLimitSeconds;
    /**
     * Milliseconds of play, counted only while the player can move. It is compared with
     * levelInfo[1] and rounded up to whole seconds for the time bonus.
     */
    public int elapsedTime;
    /**
     * Milliseconds of unbroken contact with an armed trap; more than 7000 kills the player, and
     * any frame without contact resets it to zero.
     */
    public int trapContactTime = 0;
    public int playerType;
    public boolean touchingTrap = false;
    public boolean sweepSoundPlayed;
    public int pendingLevel;
    /**
     * Slot 0 always holds the player, and followers fill slots 1 to partySize-1, with at most 10
     * members in total. A member leaves by having the last member moved into its slot.
     */
    public final Sprite[] party = new Sprite[10];
    public int partySize;
    /**
     * Set by the collision pass when the player runs into a drop or an armed trap. On the next
     * frame every follower is released and regroupCooldown blocks rejoining for 1000 ms.
     */
    public boolean scatterParty = false;
    public int regroupCooldown = 0;
    /**
     * Reused circle that is placed at each solid object's anchor with that object's radius, so
     * TileMap.collide can test a party member against it.
     */
    public final Sprite probe = new Sprite();
    /**
     * Traps, shadows, drops, gates, effects and gate pieces, kept sorted by velocity[1] ascending
     * so the collision scan can stop early. Entries whose type becomes -1 are compacted out each
     * frame. The array has 171 slots, so insertSlots callers must keep objectCount within that.
     */
    public Sprite[] objects = new Sprite[171];
    public int objectCount;
    public Image background = null;
    public int messageCooldown = 0;
    public int loadedTileset = -1;
    public int exitTimer = 0;
    public int centerX;
    public int centerY;
    /**
     * Scratch vectors and collision buffers reused every frame: tempDist usually holds a mover's
     * displacement for this frame, and hitCells, maxHits, cellInfo and collision are filled by the
     * tile sweep.
     */
    public int[] tempDist = new int[2];
    public int[] tempVec = new int[2];
    public int[][] hitCells = new int[20][5];
    public int[] cellInfo = new int[5];
    public int[] maxHits = new int[1];
    public CollisionResult collision = new CollisionResult();

    public GameLevel(GameMIDletKOH midlet)
    {
        this.midlet = midlet;
    }

    /**
     * Resets the counters that carry across levels, including score, and sets levelInfo[0] and [1]
     * to -1 until a level is read. The view centre is taken from the play area between
     * screen.barOffset and barOffset + barY.
     */
    public final void init()
    {
        levelInfo[0] = -1;
        levelInfo[1] = -1;
        rescuedCount = 0;
        hudTimer = 0;
        elapsedTime = 0;
        followersAtExit = 0;
        score = 0;
        GameScreen screen = midlet.canvas;
        background = null;
        setViewCenter(0, screen.barOffset, screen.width, screen.barOffset + screen.barY);
    }

    /**
     * Drops the party and player references and the background, and lets the midlet and tile map
     * release their sprites and tiles. System.gc is then requested so the freed level memory can
     * be reclaimed.
     */
    public final void unload()
    {
        for(int i = 0; i < party.length; i++)
            party[i] = null;

        player = null;
        background = null;
        midlet.clearSprites();
        midlet.tileMap.reset();
        System.gc();
    }

    /**
     * Only schedules the level. It records the index, shows the ready message and sets state 1
     * with skipFrame, so the heavy loadLevel work runs two update calls later, after the message
     * has had a frame to appear.
     */
    public final void start(int levelIndex)
    {
        pendingLevel = levelIndex;
        midlet.canvas.showMessage(LevelData.MSG_READY);
        state = 1;
        skipFrame = true;
        levelScore = 0;
        midlet.canvas.markDirty();
    }

    /**
     * Writes level, score, hintsShown and difficulty as four ints to record 1 of the "kohsave"
     * store. Any failure deletes the whole store rather than leaving it in an unknown state.
     */
    public final void save()
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeInt(level);
            dataoutputstream.writeInt(score);
            dataoutputstream.writeInt(hintsShown);
            dataoutputstream.writeInt(difficulty);
            RecordStoreHelper.writeRecord("kohsave", 1, bytearrayoutputstream.toByteArray());
        }
        catch(Throwable throwable)
        {
            RecordStoreHelper.deleteStore("kohsave");
        }
    }

    /**
     * Reads the four ints back in the order save wrote them. On any failure the store is deleted
     * and false is returned; level, score and hintsShown are already zeroed, but difficulty keeps
     * whatever value it had before.
     */
    public final boolean load()
    {
        hintsShown = 0;
        score = 0;
        level = 0;
        boolean loaded = true;
        try
        {
            DataInputStream datainputstream = RecordStoreHelper.openInputStream("kohsave", 1);
            level = datainputstream.readInt();
            score = datainputstream.readInt();
            hintsShown = datainputstream.readInt();
            difficulty = datainputstream.readInt();
            datainputstream.close();
        }
        catch(Throwable throwable)
        {
            RecordStoreHelper.deleteStore("kohsave");
            loaded = false;
        }
        return loaded;
    }

    /**
     * Builds the level named by pendingLevel. It clears every party, trigger and object reference
     * and the per-level counters, loads the map, then parses the level record. An exception during
     * parsing is printed and stops the reading, but the player is still spawned at whatever start
     * point was read (0,0 by default), so a short record yields a partial level. It finishes by
     * scrolling to the player and setting state 0.
     */
    private void loadLevel()
    {
        int levelIndex = pendingLevel;
        messageCooldown = 0;
        midlet.clearSprites();
        for(int i = 0; i < party.length; i++)
            party[i] = null;

        partySize = 0;
        for(int i = 0; i < 2; i++)
            triggers[i] = null;

        for(int i = 0; i < objects.length; i++)
            objects[i] = null;

        objectCount = 0;
        System.gc();
        deathCause = 0;
        toolCount = 0;
        disarmCount = 0;
        reviveCount = 0;
        gateOpened = false;
        queuedDisarms = 0;
        pendingDisarms = 0;
        level = levelIndex;
        try
        {
            // Map loading failures are only printed, so sprite parsing still runs over whatever
            // map is present.
            loadMap(levelIndex);
        }
        catch(Throwable throwable)
        {
            throwable.printStackTrace();
        }
        int startX = 0;
        int startY = 0;
        playerType = 0;
        totalPeople = 0;
        alivePeople = 0;
        try
        {
            DataInputStream datainputstream;
            // Record layout, all shorts: required count; time limit in seconds; people count, then
            // x, y and injured flag for each person; start x and y; player type; exit x, y and
            // range. Counted groups follow: drops (5 shorts each), gates (5), traps (7), revive
            // items, tool items and disarm items (2 each). Two zero-terminated char strings close
            // the record.
            if((datainputstream = midlet.openStream(5, 1 + levelIndex)) != null)
            {
                levelInfo[0] = datainputstream.readShort();
                requiredCount = levelInfo[0];
                levelInfo[1] = datainputstream.readShort();
                timeLimitSeconds = levelInfo[1];
                // Seconds become milliseconds, for example 90 becomes 90000; -1 stays -1 and means
                // no limit.
                if(levelInfo[1] > -1)
                    levelInfo[1] *= 1000;
                int palette;
                // LevelData.levels holds three ints per level (tileset, map, palette). A palette
                // of 0 resets the palette, and any other value is used again below once the player
                // type is known.
                if((palette = LevelData.levels[level * 3 + 2]) == 0)
                    midlet.setPalette(0, 0, 0);
                else
                    midlet.setPalette(midlet.palA, palette, palette + 9);
                short peopleCount = datainputstream.readShort();
                totalPeople = peopleCount;
                alivePeople = peopleCount;
                // One sprite more than the people count is requested, which covers the player
                // spawned after parsing.
                midlet.initSprites(peopleCount + 1);
                for(int n = 0; n < peopleCount; n++)
                {
                    int spriteType = 2;
                    // Even indices get type 3 and odd ones type 2. Both types go through the same
                    // join, revive and blast code below.
                    if((n & 1) == 0)
                        spriteType = 3;
                    Sprite person = midlet.spawnSprite(spriteType);
                    int x = datainputstream.readShort();
                    int y = datainputstream.readShort();
                    short injured = datainputstream.readShort();
                    person.setPosition(x, y);
                    person.hasTarget = true;
                    person.moveMode = 0;
                    // An injured flag starts the person in moveMode 5, the downed state that a
                    // revive item can clear.
                    if(injured != 0)
                    {
                        person.moveMode = 5;
                        person.setImage(midlet.getImage(131, midlet.palC), 2);
                    }
                }

                // The start point is read in pixels and shifted into the 1024 scale for
                // setFixedPosition.
                startX = datainputstream.readShort() << 10;
                startY = datainputstream.readShort() << 10;
                playerType = datainputstream.readShort();
                background = null;
                int paletteOffset = 3;
                // Player type 0 selects background image 4 and palette offset 3; any other value
                // selects image 5 and offset 6.
                if(playerType == 0)
                {
                    background = midlet.getImage(4, 0);
                } else
                {
                    background = midlet.getImage(5, 0);
                    paletteOffset += 3;
                }
                if(palette != 0)
                    midlet.setPalette(paletteOffset + palette, midlet.palB, midlet.palC);
                // The exit point is scaled like the start, but the range in levelInfo[4] is stored
                // exactly as read.
                levelInfo[2] = datainputstream.readShort() << 10;
                levelInfo[3] = datainputstream.readShort() << 10;
                levelInfo[4] = datainputstream.readShort();
                short dropCount;
                if((dropCount = datainputstream.readShort()) > 0)
                {
                    // Drop entries are spawn x, spawn y, trigger range, a fourth value that is
                    // only copied, and a delay that becomes the drop's scale when triggered. A
                    // type 7 marker is also spawned at each entry in its resting mode 2, showing
                    // the landed image.
                    short[] table = new short[dropCount * 5 + 1];
                    triggers[1] = table;
                    table[0] = 5;
                    for(int n = 1; n < table.length; n += 5)
                    {
                        table[n + 0] = datainputstream.readShort();
                        table[n + 1] = datainputstream.readShort();
                        table[n + 2] = datainputstream.readShort();
                        table[n + 3] = datainputstream.readShort();
                        table[n + 4] = datainputstream.readShort();
                        Sprite marker;
                        (marker = midlet.spawnSprite(7)).setPosition(table[n + 0], table[n + 1]);
                        marker.velocity[0] = marker.position[0];
                        marker.velocity[1] = marker.position[1];
                        marker.animTime = 0;
                        marker.moveMode = 2;
                        marker.setImage(midlet.getImage(27, 0), 1);
                        marker.originX = -(marker.frameHeight >> 1);
                        marker.hasTarget = true;
                    }

                }
                short gateCount;
                if((gateCount = datainputstream.readShort()) > 0)
                {
                    for(int n = 0; n < gateCount; n++)
                    {
                        int x = datainputstream.readShort();
                        int y = datainputstream.readShort();
                        int depthA = datainputstream.readShort();
                        int depthB = datainputstream.readShort();
                        short horizontal = datainputstream.readShort();
                        Sprite gate;
                        (gate = midlet.spawnSprite(12)).moveMode = 0;
                        gate.setPosition(x, y);
                        // The horizontal flag sets bit 2 of speed. That bit later decides whether
                        // the gate compares y or x offsets, which sweep type is spawned, and where
                        // the two pieces appear. The chosen depth value is kept in spawnDepth and
                        // later copied to those pieces.
                        gate.originX = gate.frameHeight >> 1;
                        gate.velocity[0] = gate.position[0];
                        gate.velocity[1] = gate.position[1];
                        if(horizontal != 0)
                        {
                            gate.setPosition(x, y);
                            gate.speed |= 2;
                            gate.setImage(midlet.getImage(24, midlet.palB), 3);
                            gate.spawnDepth = depthA;
                        } else
                        {
                            gate.spawnDepth = depthB;
                        }
                        gate.hasTarget = true;
                        // Gates go straight into the sorted objects list, unlike the other sprites
                        // created here.
                        addObject(gate);
                    }

                }
                short trapCount;
                if((trapCount = datainputstream.readShort()) > 0)
                {
                    // Trap entries are spawn x, spawn y, trigger range, blast range, trigger x,
                    // trigger y and a group id. The group id becomes animCount; -1 means the trap
                    // is disarmed alone.
                    short[] table = new short[trapCount * 7 + 1];
                    triggers[0] = table;
                    table[0] = 7;
                    for(int n = 1; n < table.length; n += 7)
                    {
                        table[n + 0] = datainputstream.readShort();
                        table[n + 1] = datainputstream.readShort();
                        table[n + 2] = datainputstream.readShort();
                        table[n + 3] = datainputstream.readShort();
                        table[n + 4] = datainputstream.readShort();
                        table[n + 5] = datainputstream.readShort();
                        table[n + 6] = datainputstream.readShort();
                    }

                }
                short reviveItemCount;
                // Revive, tool and disarm pickups read one x,y pair each and are found later
                // through the sprite pool rather than the objects list.
                if((reviveItemCount = datainputstream.readShort()) > 0)
                {
                    for(int n = 0; n < reviveItemCount; n++)
                    {
                        Sprite item = midlet.spawnSprite(11);
                        item.setPosition(datainputstream.readShort(), datainputstream.readShort());
                        item.setImage(midlet.getImage(122, 0), 1);
                        item.hasTarget = true;
                    }

                }
                short toolItemCount;
                if((toolItemCount = datainputstream.readShort()) > 0)
                {
                    for(int n = 0; n < toolItemCount; n++)
                    {
                        int x = datainputstream.readShort();
                        int y = datainputstream.readShort();
                        Sprite item;
                        (item = midlet.spawnSprite(10)).setPosition(x, y);
                        item.setImage(midlet.getImage(124, 0), 1);
                        item.hasTarget = true;
                    }

                }
                short disarmItemCount;
                if((disarmItemCount = datainputstream.readShort()) > 0)
                {
                    for(int n = 0; n < disarmItemCount; n++)
                    {
                        Sprite item = midlet.spawnSprite(9);
                        item.setPosition(datainputstream.readShort(), datainputstream.readShort());
                        item.setImage(midlet.getImage(123, 0), 1);
                        item.hasTarget = true;
                    }

                }
                // Characters are appended one by one until a zero char. One further char after the
                // name's terminator is read and discarded before the description starts.
                levelName = new String();
                char c;
                do
                {
                    if((c = datainputstream.readChar()) != 0)
                        levelName = (new StringBuffer()).append(levelName).append(c).toString();
                } while(c != 0);
                datainputstream.readChar();
                levelDescription = new String();
                char c1;
                do
                {
                    if((c1 = datainputstream.readChar()) != 0)
                        levelDescription = (new StringBuffer()).append(levelDescription).append(c1).toString();
                } while(c1 != 0);
                datainputstream.close();
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // Player type 0 spawns sprite type 0, and any other value spawns type 1; the death images
        // below differ by this type.
        if(playerType == 0)
            player = midlet.spawnSprite(0);
        else
            player = midlet.spawnSprite(1);
        player.hasTarget = true;
        // Putting the player in party slot 0 is what lets the party loops start at 1 for
        // followers.
        party[partySize++] = player;
        player.setFixedPosition(startX, startY);
        player.moveMode = 0;
        midlet.tileMap.scrollTo(player.posX - centerX, player.posY - centerY);
        rescuedCount = 0;
        hudTimer = 0;
        elapsedTime = 0;
        followersAtExit = 0;
        exitTimer = 0;
        state = 0;
    }

    /**
     * Looks up tileset, map and palette for the level in the three-int LevelData.levels table. It
     * sets the view to the full width and barY height, then adds one layer of 32 by 32 pixel tiles
     * per map layer.
     */
    public final void loadMap(int levelIndex)
    {
        int tileset = LevelData.levels[levelIndex * 3 + 0];
        int map = LevelData.levels[levelIndex * 3 + 1];
        int palette = LevelData.levels[levelIndex * 3 + 2];
        // Images are unloaded only when the tileset changes, so replaying a level or moving to one
        // with the same tileset keeps the cached images.
        if(loadedTileset > -1 && loadedTileset != tileset)
            midlet.unloadImages(loadedTileset);
        loadedTileset = tileset;
        GameScreen screen;
        int width = (screen = midlet.canvas).width;
        int height = screen.barY;
        midlet.tileMap.setView(midlet.canvas, 0, 0, width, height);
        midlet.loadImages(tileset, palette);
        midlet.loadMap(map);
        for(int layer = 0; layer < midlet.mapLayers; layer++)
            midlet.tileMap.addLayer(layer, midlet.imageCache[tileset], 32, 32, midlet.mapTiles[layer], midlet.cellLists[tileset], midlet.objectTables[tileset], midlet.objectIds[tileset]);

    }

    /**
     * Synchronized with resume. Clearing heldKeys stops a key held before the pause from moving
     * the player afterwards, and skipFrame makes the first frame after resuming discard its
     * elapsed time.
     */
    public final synchronized void pause()
    {
        if(!paused)
        {
            skipFrame = true;
            paused = true;
            midlet.canvas.heldKeys = 0L;
            midlet.canvas.hudVisible = 2;
        }
    }

    /**
     * Always returns true; calling it when not paused changes nothing.
     */
    public final synchronized boolean resume()
    {
        if(paused)
        {
            paused = false;
            midlet.canvas.heldKeys = 0L;
            midlet.canvas.hudVisible = 2;
        }
        return true;
    }

    /**
     * Advances the level by elapsed milliseconds. Every path except the early return while paused
     * ends by calling midlet.startThread. A frame with skipFrame set or a negative elapsed only
     * clears skipFrame. In state 0 the steps run in a fixed order: object animation, loss checks,
     * input, party scatter and exit tests, pickups, follower steering, per-member collision and
     * motion, trigger spawning, and scrolling.
     */
    public final void update(int elapsed)
    {
        if(state == 1)
        {
            // First call after start: the ready message gets one frame on screen before the slow
            // load.
            if(skipFrame)
            {
                skipFrame = false;
                midlet.startThread();
                return;
            }
            // loadLevel sets state 0 and skipFrame is already false, so play starts within this
            // same call.
            loadLevel();
            midlet.canvas.showMessage(null);
            int seconds = levelInfo[1] / 1000;
            int required = levelInfo[0];
            // The banner shows the level number counted from 1, the limit in whole seconds
            // (-1/1000 gives 0) and the required count.
            midlet.showNameEntry(LevelData.buildText(level + 1, levelName, seconds, required));
        }
        if(paused)
            return;
        if(!skipFrame && elapsed >= 0)
        {
            switch(state)
            {
            case 0:
            {
                int moveX = 0;
                int moveY = 0;
                // messageCooldown keeps the same hint from being shown again for 5000 ms; it is
                // clamped at zero.
                if(messageCooldown > 0)
                    messageCooldown = Math.max(0, messageCooldown - elapsed);
                hudTimer += elapsed;
                if(hudTimer > 5000)
                {
                    midlet.canvas.hudVisible = 1;
                    hudTimer = 0;
                }
                // touchingTrap was set by the previous frame's collision pass and is cleared just
                // below, so this test looks at last frame's contact. More than 7000 ms of unbroken
                // contact kills a player who is not already dying.
                if(touchingTrap)
                {
                    if(trapContactTime > 7000 && player.moveMode != 1 && player.moveMode != 2)
                    {
                        midlet.onSoundChanged(250);
                        player.moveMode = 1;
                        player.frame = 0;
                        if(player.type == 0)
                            player.setImage(midlet.getImage(129, midlet.palA), 4);
                        else
                            player.setImage(midlet.getImage(130, midlet.palA), 4);
                        deathCause = 3;
                    }
                } else
                {
                    trapContactTime = 0;
                }
                touchingTrap = false;
                // Surviving objects are copied down to index kept as the loop goes, which keeps
                // the y order while dropping removed ones.
                int kept = 0;
                for(int n = 0; n < objectCount; n++)
                {
                    Sprite object = objects[n];
                    object.animTime += elapsed;
                    switch(object.type)
                    {
                    // Trap states: 5 positions the trap 384 px left of and 256 px above its
                    // landing point; 0 falls for 4096 ms; 2 plays a two-frame landing over 512 ms;
                    // 3 is armed and flashes every 256 ms; 6 waits to be removed by a disarm; 4
                    // shows frame 0.
                    case 4:
                        switch(object.moveMode)
                        {
                        case 0:
                        {
                            if(object.animTime > 4096)
                            {
                                // the trap has landed: hurt everyone within its blast range
                                object.animTime = 0;
                                object.moveMode = 2;
                                // Bit 1 of speed selects overlay 1 when the trap lands.
                                if((object.speed & 1) != 0)
                                    midlet.setOverlay(1, 0);
                                object.setImage(midlet.getImage(32, 0), 2);
                                object.originX = object.frameHeight >> 1;
                                object.setFixedPosition(object.velocity[0], object.velocity[1]);
                                object.setDrawOffset(0, 0);
                                for(int m = 0; m < midlet.poolUsed; m++)
                                {
                                    Sprite victim;
                                    switch((victim = midlet.spritePool[m]).type)
                                    {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    {
                                        tempVec[0] = object.velocity[0];
                                        tempVec[1] = object.velocity[1];
                                        FixedMath.subtract(tempVec, victim.position, tempVec);
                                        // blastRange is in pixels and is shifted into the 1024
                                        // scale, for example 40 px and a victim radius of 10240
                                        // give 51200. A victim inside the blast box but outside
                                        // the sum of the two radii is only knocked down to mode 5,
                                        // and the player is spared that case. Inside the radius
                                        // sum the victim dies. Victims already in mode 1 or 2 are
                                        // skipped.
                                        int blast = (object.blastRange << 10) + victim.radius;
                                        if(victim.moveMode != 1 && victim.moveMode != 2 && Math.abs(tempVec[0]) < blast
                                                && Math.abs(tempVec[1]) < blast)
                                        {
                                            int reach = object.radius + victim.radius;
                                            if(Math.abs(tempVec[0]) < reach && Math.abs(tempVec[1]) < reach)
                                            {
                                                victim.moveMode = 1;
                                                deathCause = 2;
                                                if(victim.type == 2)
                                                {
                                                    victim.setImage(midlet.getImage(131, midlet.palC), 2);
                                                    alivePeople--;
                                                    victim.frame = 1;
                                                } else
                                                if(victim.type == 3)
                                                {
                                                    victim.setImage(midlet.getImage(131, midlet.palC), 2);
                                                    alivePeople--;
                                                    victim.frame = 1;
                                                } else
                                                if(victim.type == 0)
                                                {
                                                    victim.setImage(midlet.getImage(129, midlet.palA), 4);
                                                    victim.frame = 3;
                                                } else
                                                {
                                                    victim.setImage(midlet.getImage(130, midlet.palA), 4);
                                                    victim.frame = 3;
                                                }
                                                victim.animTime = 0;
                                                midlet.onSoundChanged(250);
                                            } else
                                            if(victim != player)
                                            {
                                                victim.moveMode = 5;
                                                if(victim.type == 2)
                                                    victim.setImage(midlet.getImage(131, midlet.palC), 2);
                                                else
                                                    victim.setImage(midlet.getImage(131, midlet.palC), 2);
                                                victim.frame = 0;
                                                victim.animTime = 0;
                                            }
                                            // A hit person leaves the party, with the last member
                                            // moved into its slot. A dead one also leaves the
                                            // pool, and m is stepped back so the same pool index
                                            // is examined again after removeSprite.
                                            if(victim != player)
                                            {
                                                // Setting p to partySize ends the search after the
                                                // first match.
                                                for(int p = 1; p < partySize; p++)
                                                {
                                                    if(party[p] == victim)
                                                    {
                                                        party[p] = party[--partySize];
                                                        party[partySize] = null;
                                                        p = partySize;
                                                        midlet.canvas.hudVisible = 1;
                                                    }
                                                }

                                                if(victim.moveMode == 1)
                                                {
                                                    midlet.removeSprite(victim);
                                                    m--;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                    }
                                }

                                break;
                            }
                            // The offset shrinks linearly to zero as animTime reaches 4096. At
                            // animTime 0 it is 4096*96 = 393216 (384 px) in x and 4096*64 = 262144
                            // (256 px) in y, the same start offset that mode 5 sets.
                            int x = object.velocity[0] - ((4096 - object.animTime) * 96 << 0);
                            int y = object.velocity[1] - ((4096 - object.animTime) * 64 << 0);
                            // hasTarget stays false while the falling trap is left of or above the
                            // map origin.
                            object.hasTarget = 0 <= x && 0 <= y;
                            object.setFixedPosition(x, y);
                            // The extra term starts at 4096*64>>10 = 256, matching the value mode
                            // 5 sets, and reaches 0 on landing.
                            object.originX = (object.frameHeight >> 1) + ((4096 - object.animTime) * 64 >> 10);
                            object.frame = object.animTime / 128 % 2;
                            break;
                        }

                        case 2:
                            if(object.animTime > 512)
                            {
                                object.animTime = 0;
                                object.moveMode = 3;
                                object.setImage(midlet.getImage(33, 0), 2);
                                object.originX = -(object.frameHeight >> 1);
                                break;
                            }
                            // animTime*2/512 yields frame 0 for the first 256 ms and frame 1
                            // afterwards.
                            object.frame = object.animTime * 2 / 512;
                            break;

                        case 3:
                            object.frame = object.animTime / 256 % 2;
                            break;

                        case 4:
                            object.frame = 0;
                            break;

                        case 5:
                            object.moveMode = 0;
                            object.animTime = 0;
                            object.setFixedPosition(object.velocity[0] - 393216 << 0, object.velocity[1] - 262144 << 0);
                            object.originX = (object.frameHeight >> 1) + 256;
                            object.setDrawOffset(-object.frameWidth >> 1, -object.frameHeight >> 1);
                            object.frame = 0;
                            break;

                        case 6:
                            // A trap marked for disarming waits here until the disarm effect
                            // finishes, then removes itself and uses up one pending disarm.
                            if(pendingDisarms > 0)
                            {
                                object.moveMode = 4;
                                midlet.removeSprite(object);
                                pendingDisarms--;
                            }
                            break;

                        default:
                            break;
                        }
                        break;

                    // The shadow spawned with each trap shares its 4096 ms clock. It grows through
                    // frames 1 and 2 at 2048 and 3072 ms and is removed when the trap lands.
                    case 5:
                        switch(object.moveMode)
                        {
                        case 0:
                            if(object.animTime > 4096)
                            {
                                midlet.removeSprite(object);
                                break;
                            }
                            if(object.animTime > 2048)
                                object.frame = 1;
                            if(object.animTime > 3072)
                                object.frame = 2;
                            break;

                        case 5:
                            object.moveMode = 0;
                            object.hasTarget = true;
                            object.animTime = 0;
                            object.frame = 0;
                            break;

                        default:
                            break;
                        }
                        break;

                    case 7:
                        switch(object.moveMode)
                        {
                        case 0:
                        {
                            // On landing, a drop kills the player if the player's centre is within
                            // the drop's radius. The test uses a box first, then a circle compared
                            // in the 1024 scale, since dot appears to return its sum of products
                            // shifted down by 10.
                            if(object.animTime > 2048)
                            {
                                // the dropped object lands: it hurts the player when underneath
                                object.animTime = 0;
                                object.moveMode = 2;
                                object.setFixedPosition(object.velocity[0], object.velocity[1]);
                                tempVec[0] = object.velocity[0];
                                tempVec[1] = object.velocity[1];
                                FixedMath.subtract(tempVec, player.position, tempVec);
                                int range = object.radius;
                                if(player.moveMode != 1 && player.moveMode != 2 && Math.abs(tempVec[0]) < range
                                        && Math.abs(tempVec[1]) < range && FixedMath.dot(tempVec, tempVec) < range * range >> 10)
                                {
                                    player.moveMode = 1;
                                    deathCause = 4;
                                    if(player.type == 0)
                                        player.setImage(midlet.getImage(129, midlet.palA), 4);
                                    else
                                        player.setImage(midlet.getImage(130, midlet.palA), 4);
                                    player.frame = 0;
                                    player.animTime = 0;
                                    midlet.onSoundChanged(250);
                                }
                                object.setImage(midlet.getImage(27, 1), 1);
                                object.originX = -(object.frameHeight >> 1);
                                break;
                            }
                            // Falling takes 2048 ms here. The start offset is 2048*96 = 196608
                            // (192 px) and 2048*64 = 131072 (128 px), which is exactly what mode 3
                            // subtracts to start the next fall.
                            int x = object.velocity[0] - ((2048 - object.animTime) * 96 << 0);
                            int y = object.velocity[1] - ((2048 - object.animTime) * 64 << 0);
                            object.setFixedPosition(x, y);
                            object.hasTarget = 0 <= x && 0 <= y;
                            object.originX = (object.frameHeight >> 1) + ((2048 - object.animTime) * 64 >> 10);
                            break;
                        }

                        case 2:
                            // A landed drop rests for scale milliseconds (the table delay times
                            // 1024), then mode 3 hides it and restarts the fall, so drops repeat
                            // for as long as the object lives.
                            if(object.animTime > object.scale)
                            {
                                object.moveMode = 3;
                                object.hasTarget = false;
                            }
                            break;

                        case 3:
                        {
                            object.moveMode = 0;
                            object.animTime = 0;
                            object.setFixedPosition(object.velocity[0] - 196608 << 0, object.velocity[1] - 131072 << 0);
                            object.setImage(midlet.getImage(26, 1), 1);
                            object.originX = -(object.frameHeight >> 1);
                            object.originX = (object.frameHeight >> 1) + 128;
                            // Overlay 2 is triggered only when the landing point lies within half
                            // a screen width and half the play height of the player.
                            int halfWidth = midlet.canvas.width >> 1;
                            int halfHeight = midlet.canvas.barY >> 1;
                            if(Math.abs((object.velocity[0] >> 10) - player.posX) < halfWidth
                                    && Math.abs((object.velocity[1] >> 10) - player.posY) < halfHeight)
                                midlet.setOverlay(2, 0);
                            break;
                        }

                        default:
                            break;
                        }
                        break;

                    // Disarm effect: it animates four frames of 250 ms each. When it ends it
                    // releases the player and passes queuedDisarms to pendingDisarms so the marked
                    // traps remove themselves.
                    case 14:
                        // animTime minus elapsed is zero only on the first frame after the object
                        // was added with animTime 0. Later resets use 1, so this branch does not
                        // fire again.
                        if(object.animTime - elapsed == 0)
                        {
                            object.hasTarget = true;
                            object.frame = 0;
                            break;
                        }
                        if(object.animTime > 250)
                        {
                            object.frame++;
                            object.animTime = 1;
                            if(object.frame >= 4)
                            {
                                midlet.removeSprite(object);
                                pendingDisarms = queuedDisarms;
                                queuedDisarms = 0;
                                player.moveMode = 0;
                            }
                        }
                        break;

                    // Horizontal gate sweep: for 0 to 800 ms, each frame shifts posX by
                    // facing*(animTime/200), a step growing from 0 to 3 px. From 800 to 1600 ms it
                    // shifts back by (animTime-800)/200 per frame. Two full swings remove it and
                    // set gateOpened, which the collision pass uses to open the next gate it meets
                    // in mode 1 or 2.
                    case 15:
                        if(object.animTime - elapsed == 0)
                        {
                            object.hasTarget = true;
                            object.frame = 0;
                            sweepSoundPlayed = false;
                            break;
                        }
                        if(object.cycleCount >= 2)
                        {
                            midlet.removeSprite(object);
                            gateOpened = true;
                            midlet.setOverlay(3, 0);
                            break;
                        }
                        if(object.animTime < 800)
                        {
                            object.setPosition(object.posX + object.facing * (object.animTime / 200), object.posY);
                            // sweepSoundPlayed makes overlay 3 fire once per outward half of each
                            // swing.
                            if(!sweepSoundPlayed)
                            {
                                midlet.setOverlay(3, 0);
                                sweepSoundPlayed = true;
                            }
                            break;
                        }
                        if(object.animTime < 1600)
                        {
                            sweepSoundPlayed = false;
                            object.setPosition(object.posX - object.facing * ((object.animTime - 800) / 200), object.posY);
                            break;
                        }
                        object.cycleCount++;
                        object.animTime = 1;
                        break;

                    // Vertical version of the sweep above, moving posY instead of posX.
                    case 16:
                        if(object.animTime - elapsed == 0)
                        {
                            object.hasTarget = true;
                            object.frame = 0;
                            sweepSoundPlayed = false;
                            break;
                        }
                        if(object.cycleCount >= 2)
                        {
                            midlet.removeSprite(object);
                            gateOpened = true;
                            midlet.setOverlay(3, 0);
                            break;
                        }
                        if(object.animTime < 800)
                        {
                            object.setPosition(object.posX, object.posY + object.facing * (object.animTime / 200));
                            if(!sweepSoundPlayed)
                            {
                                midlet.setOverlay(3, 0);
                                sweepSoundPlayed = true;
                            }
                            break;
                        }
                        if(object.animTime < 1600)
                        {
                            sweepSoundPlayed = false;
                            object.setPosition(object.posX, object.posY - object.facing * ((object.animTime - 800) / 200));
                            break;
                        }
                        object.cycleCount++;
                        object.animTime = 1;
                        break;

                    // Revive effect: it follows 30 px above the player and is removed after 2000
                    // ms.
                    case 17:
                        object.setPosition(player.posX, player.posY - 30);
                        if(object.animTime - elapsed == 0)
                        {
                            object.hasTarget = true;
                            object.frame = 0;
                            break;
                        }
                        if(object.animTime > 2000)
                            midlet.removeSprite(object);
                        break;

                    default:
                        break;
                    }
                    if(object.type != -1)
                        objects[kept++] = object;
                }

                for(int n = kept; n < objectCount; n++)
                    objects[n] = null;

                objectCount = kept;
                // Losing by timeout only applies when a limit exists. elapsedTime stops counting
                // while the player is exiting or dying, so those phases cannot run out the clock.
                if(levelInfo[1] > -1 && elapsedTime > levelInfo[1])
                {
                    midlet.setOverlay(5, 0);
                    deathCause = 0;
                    trapContactTime = 0;
                    midlet.setState(104);
                    break;
                }
                // The level is lost as soon as fewer people are alive than the exit requires,
                // because the requirement can no longer be met.
                if(alivePeople < levelInfo[0])
                {
                    midlet.setOverlay(5, 0);
                    deathCause = 0;
                    trapContactTime = 0;
                    midlet.setState(108);
                    break;
                }
                // Time and input only advance while the player is not exiting (7), disarming or
                // opening a gate (8), or dying (1, 2).
                if(player.moveMode != 7 && player.moveMode != 8 && player.moveMode != 1 && player.moveMode != 2)
                {
                    elapsedTime += elapsed;
                    long keys;
                    // A key pressed since the last frame takes priority; otherwise the currently
                    // held keys are used, so a quick tap still moves the player for one frame.
                    if((keys = midlet.canvas.takeKeys()) == 0L)
                        keys = midlet.canvas.heldKeys;
                    if(keys != 0L)
                    {
                        if((keys & GameScreen.menuKeyMasks[2]) != 0L)
                            moveX--;
                        if((keys & GameScreen.menuKeyMasks[3]) != 0L)
                            moveX++;
                        if((keys & GameScreen.menuKeyMasks[0]) != 0L)
                            moveY--;
                        if((keys & GameScreen.menuKeyMasks[1]) != 0L)
                            moveY++;
                        if((keys & GameScreen.menuKeyMasks[4]) != 0L)
                        {
                        }
                    }
                } else
                if(player.moveMode == 7)
                {
                    exitTimer += elapsed;
                    scatterParty = false;
                    if(exitTimer > 3000)
                    {
                        midlet.setOverlay(4, 0);
                        // Example: level index 3 on difficulty 0 scores 50*5 = 250, times 4 gives
                        // 1000. Five followers against four required add 500, for 1500. 90500 ms
                        // of play rounds up to 91 s, and a 120 s limit adds (120-91)*5 = 145, for
                        // 1645 in total.
                        levelScore = 50 * (level + 2);
                        if(difficulty == 0)
                            levelScore *= 4;
                        levelScore += (followersAtExit - levelInfo[0]) * 500;
                        int secondsUsed = (elapsedTime + 999) / 1000;
                        levelScore += (levelInfo[1] / 1000 - secondsUsed) * 5;
                        score += levelScore;
                        midlet.setState(101);
                        break;
                    }
                }
                player.velY = 0;
                player.velX = 0;
                if(moveX != 0 || moveY != 0)
                {
                    // 40960 per 1024 ms is a displacement of 40960*1000>>10 = 40000 per second,
                    // about 39 px.
                    player.velX = moveX * 40960;
                    player.velY = moveY * 40960;
                }
                // Releasing followers resets each to the idle mode 0 and clears its cycleCount.
                // regroupCooldown keeps them from rejoining at once, because they are still
                // standing next to the player.
                if(scatterParty)
                {
                    regroupCooldown = 1000;
                    scatterParty = false;
                    while(partySize > 1)
                    {
                        party[--partySize].moveMode = 0;
                        party[partySize].cycleCount = 0;
                        party[partySize] = null;
                        midlet.canvas.hudVisible = 1;
                    }
                }
                int playerX = player.position[0];
                int playerY = player.position[1];
                // The exit counts only when the player is not already exiting, is within exitRange
                // on both axes, and has at least levelInfo[0] followers (partySize minus the
                // player). Arriving short of followers shows the requirement message at most once
                // per 5000 ms.
                boolean atExit = true;
                int exitRange = player.radius + levelInfo[4];
                if(player.moveMode == 7)
                {
                    atExit = false;
                } else
                if(Math.abs(playerX - levelInfo[2]) > exitRange)
                {
                    atExit = false;
                } else
                if(Math.abs(playerY - levelInfo[3]) > exitRange)
                {
                    atExit = false;
                } else
                if(partySize - 1 < levelInfo[0])
                {
                    if(messageCooldown < 1)
                    {
                        messageCooldown = 5000;
                        midlet.canvas.showMessage(LevelData.buildMessage(levelInfo[0]));
                    }
                    atExit = false;
                }
                if(atExit)
                {
                    // With no requirement (-1), arrival ends the level at once, without the exit
                    // walk or scoring.
                    if(levelInfo[0] == -1)
                    {
                        midlet.setState(101);
                        break;
                    }
                    // Followers switch to mode 4 and steer to the exit marker. The player's mode 7
                    // starts the exit timer and blocks movement and time counting.
                    for(int n = 1; n < partySize; n++)
                        party[n].moveMode = 4;

                    followersAtExit = partySize - 1;
                    player.moveMode = 7;
                }
                // Pickups and joins: each visible sprite except the player is tested, skipping
                // people already following (mode 3) or walking to the exit (mode 4). The reach is
                // twice the player's radius plus the sprite's radius.
                for(int n = 0; n < midlet.visibleCount; n++)
                {
                    Sprite other;
                    if((other = midlet.spritePool[n]) != player && (other.type != 2 && other.type != 3 || other.moveMode != 3 && other.moveMode != 4))
                    {
                        boolean inRange = true;
                        int rangeY;
                        int rangeX = rangeY = (player.radius << 1) + other.radius;
                        if((other.type == 2 || other.type == 3) && other.moveMode == 0)
                        {
                            // Idle people use a fixed 55296 reach (54 px) instead, so they join
                            // from further away than items are picked up.
                            rangeY = 55296;
                            rangeX = 55296;
                        }
                        if(Math.abs(playerX - other.position[0]) > rangeX)
                            inRange = false;
                        else
                        if(Math.abs(playerY - other.position[1]) > rangeY)
                            inRange = false;
                        if(inRange)
                        {
                            switch(other.type)
                            {
                            case 2:
                            case 3:
                                switch(other.moveMode)
                                {
                                case 0:
                                    // An idle person joins only when regroupCooldown has run out
                                    // and the 10-slot party has room.
                                    if(regroupCooldown == 0 && partySize < party.length)
                                    {
                                        other.moveMode = 3;
                                        party[partySize++] = other;
                                        midlet.canvas.hudVisible = 1;
                                    }
                                    continue;

                                case 5:
                                {
                                    // Touching a downed person with a revive item revives every
                                    // downed person within eight player radii plus their own
                                    // radius, but uses only one item. Without an item the message
                                    // is shown, limited by messageCooldown.
                                    boolean revived = false;
                                    if(reviveCount > 0)
                                    {
                                        for(int m = 0; m < midlet.poolUsed; m++)
                                        {
                                            Sprite injured;
                                            if(((injured = midlet.spritePool[m]).type == 2 || injured.type == 3) && injured.moveMode == 5)
                                            {
                                                boolean near = true;
                                                int nearY;
                                                int nearX = nearY = (player.radius << 3) + injured.radius;
                                                if(Math.abs(playerX - injured.position[0]) > nearX)
                                                    near = false;
                                                else
                                                if(Math.abs(playerY - injured.position[1]) > nearY)
                                                    near = false;
                                                if(near)
                                                {
                                                    injured.moveMode = 0;
                                                    injured.setImage(midlet.getImage(7, midlet.palC), 16);
                                                    // frameWidth << 9 is half the frame width in the
                                                    // 1024 scale, used as the revived person's radius.
                                                    injured.setRadius(0, injured.frameWidth << 9, null, 0);
                                                    revived = true;
                                                }
                                            }
                                        }

                                        if(revived)
                                        {
                                            midlet.onSoundChanged(250);
                                            reviveCount--;
                                            midlet.canvas.hudVisible = 1;
                                            Sprite effect;
                                            (effect = midlet.spawnSprite(17)).setPosition(player.posX, player.posY - 30);
                                            effect.velocity[0] = effect.position[0];
                                            effect.velocity[1] = effect.position[1];
                                            effect.originX = effect.posY + player.posY;
                                            effect.hasTarget = false;
                                            addObject(effect);
                                        }
                                        continue;
                                    }
                                    if(messageCooldown < 1)
                                    {
                                        messageCooldown = 5000;
                                        midlet.canvas.showMessage(LevelData.MSG_FULL);
                                    }
                                    continue;
                                }

                                default:
                                    continue;
                                }

                            case 9:
                                // Each item kind shows its hint only the first time its bit is
                                // missing from hintsShown, then raises a count and removes the
                                // item sprite.
                                if((hintsShown & disarmHintFlag) == 0)
                                {
                                    hintsShown |= disarmHintFlag;
                                    midlet.canvas.showMessage(LevelData.MSG_SLOT_A);
                                }
                                disarmCount++;
                                midlet.removeSprite(other);
                                midlet.canvas.hudVisible = 1;
                                break;

                            case 10:
                                if((hintsShown & toolHintFlag) == 0)
                                {
                                    hintsShown |= toolHintFlag;
                                    midlet.canvas.showMessage(LevelData.MSG_SLOT_B);
                                }
                                toolCount++;
                                midlet.removeSprite(other);
                                midlet.canvas.hudVisible = 1;
                                break;

                            case 11:
                                if((hintsShown & reviveHintFlag) == 0)
                                {
                                    hintsShown |= reviveHintFlag;
                                    midlet.canvas.showMessage(LevelData.MSG_SLOT_C);
                                }
                                reviveCount++;
                                midlet.removeSprite(other);
                                midlet.canvas.hudVisible = 1;
                                break;

                            default:
                                break;
                            }
                        }
                    }
                }

                // The cooldown counts down by elapsed and is clamped at zero, which is the value
                // the join test checks for.
                if(regroupCooldown != 0)
                {
                    regroupCooldown -= elapsed;
                    if(regroupCooldown < 0)
                        regroupCooldown = 0;
                }
                // partial insertion sort of the followers by their y position
                for(int n = 1; n < partySize; n++, n++)
                {
                    Sprite member = party[n];
                    int slot;
                    // The inner loop stops at slot 1, so the player in slot 0 is never moved by
                    // the sort.
                    for(slot = n - 1; slot > 0 && party[slot].position[1] > member.position[1]; slot--)
                        party[slot + 1] = party[slot];

                    party[slot + 1] = member;
                }

                // The wall radius from layer 0's info array is read once per frame and used for
                // tile push-out below.
                int wallRadius = midlet.tileMap.getLayerInfo(0)[15];
                Sprite exitMarker;
                (exitMarker = Steering.probe).setFixedPosition(levelInfo[2], levelInfo[3]);
                for(int n = 1; n < partySize; n++)
                {
                    Sprite member = party[n];
                    int[] dist = tempDist;
                    tempDist[1] = 0;
                    dist[0] = 0;
                    Sprite target = player;
                    Sprite neighbour = null;
                    // A following member keeps between one and two of its radii from its target.
                    // Exiting members use a quarter and a half radius, so they close in on the
                    // exit point.
                    int near = member.radius;
                    int far = member.radius << 1;
                    int reach = near + far;
                    if(member.moveMode == 4)
                    {
                        near = member.radius >> 2;
                        far = member.radius >> 1;
                        reach = near + far;
                        target = exitMarker;
                    }
                    int closest = 0;
                    // 2^30 serves as an unreachable starting distance; closest stays 0 if no other
                    // follower is near enough.
                    int closestDistance = 1073741824;
                    for(int m = 1; m < partySize; m++)
                    {
                        if(n != m)
                        {
                            Sprite other;
                            int dy;
                            // The early break assumes followers later in the party sit lower, the
                            // order the sort above produces, so once one is more than reach below,
                            // the rest are skipped.
                            if((dy = (other = party[m]).position[1] - member.position[1]) > reach)
                                break;
                            int absX = Math.abs(member.position[0] - other.position[0]);
                            int absY = Math.abs(dy);
                            int distance;
                            // Each component is shifted down by 5 before squaring so the sum stays
                            // within int. For example 64 px (65536) becomes 2048, which squares to
                            // 4194304, whereas 65536 squared would overflow.
                            if(absX < closestDistance && absY < closestDistance && (distance = FixedMath.sqrtScaled((absX >> 5) * (absX >> 5)
                                    + (absY >> 5) * (absY >> 5))) < closestDistance)
                            {
                                closestDistance = distance;
                                closest = m;
                            }
                        }
                    }

                    if(closest > 0)
                    {
                        Sprite other = party[closest];
                        FixedMath.subtract(tempDist, other.position, member.position);
                        FixedMath.subtract(tempVec, target.position, member.position);
                        FixedMath.normalize(tempDist, tempDist);
                        FixedMath.normalize(tempVec, tempVec);
                        // With both vectors normalised, a dot product above 512 (half the 1024
                        // unit) means the neighbour lies within about 60 degrees of the way to the
                        // target. The member then follows the neighbour in a chain; otherwise the
                        // neighbour is only kept apart.
                        if(FixedMath.dot(tempDist, tempVec) > 512)
                        {
                            target = other;
                            neighbour = null;
                            near = member.radius >> 1;
                            far = member.radius;
                            reach = near + far;
                        } else
                        {
                            neighbour = other;
                        }
                    }
                    // Steering results come back through the static Steering.steerX and steerY
                    // fields, so each call must be read before the next one. Seeking the target is
                    // added only when steerBounded reports the member is not already following the
                    // player.
                    boolean following = Steering.steerBounded(member, player, elapsed, near, far, 512, true);
                    member.accelX = Steering.steerX;
                    member.accelY = Steering.steerY;
                    if(!following)
                    {
                        Steering.seek(member, target, elapsed, reach, far);
                        member.accelX += Steering.steerX;
                        member.accelY += Steering.steerY;
                    }
                    if(neighbour != null)
                    {
                        // The last flag depends on party order, so the two members of a close pair
                        // react differently instead of mirroring each other.
                        Steering.steerAxis(member, neighbour, elapsed, near, 512, n < closest);
                        member.accelX += Steering.steerX;
                        member.accelY += Steering.steerY;
                    }
                    member.integrateVelocity(elapsed);
                }

                // Objects are checked within 48 px of a mover's y, plus how far a full-speed move
                // carries in this frame. For elapsed 50 that is 49152 + 2000 = 51152.
                int sortRange = 49152 + (40960 * elapsed >> 10);
                // firstSlot starts from the player's y and is recomputed once for the first
                // follower; objects passed while scanning advance it for the later movers.
                int firstSlot = findSlot(player.position[1] - sortRange);
                Sprite mover;
                for(int n = 0; n < partySize && (mover = party[n]) != null; n++)
                {
                    maxHits[0] = 20;
                    // Displacement for this frame in the 1024 scale; the tile sweep and the object
                    // tests below both use it.
                    tempDist[0] = mover.velX * elapsed >> 10;
                    tempDist[1] = mover.velY * elapsed >> 10;
                    int speedScale = 1024;
                    // The tile sweep over layer 0 reports either an overlap already present
                    // (touching) or the fraction of the move, in 1024ths, that can be made before
                    // a hit.
                    if(midlet.tileMap.sweepSprite(mover, 0, tempDist, false, hitCells, maxHits, collision))
                    {
                        midlet.tileMap.locateCell(0, collision.cellX, collision.cellY, cellInfo);
                        if(collision.touching)
                        {
                            tempVec[0] = cellInfo[0] << 10;
                            tempVec[1] = cellInfo[1] << 10;
                            FixedMath.subtract(tempVec, mover.position, tempVec);
                            int length = FixedMath.length(tempVec);
                            int minDistance = wallRadius + mover.radius;
                            // The push factor is (1.125*minDistance/length - 1) in 1024ths along
                            // the vector from the cell to the mover. For example, with minDistance
                            // 20480 and length 15360 it is 23040*32/480 - 1024 = 512, half the
                            // vector, leaving the mover 22.5 px from the cell, which is 1.125
                            // times 20. speedScale 0 then stops the mover for this frame.
                            int push = ((minDistance + (minDistance >> 3)) << 5) / (length >> 5) - 1024;
                            FixedMath.scale(tempVec, tempVec, push);
                            mover.translate(tempVec[0], tempVec[1]);
                            speedScale = 0;
                        } else
                        if(collision.distance < 1024)
                        {
                            tempVec[0] = cellInfo[0] << 10;
                            tempVec[1] = cellInfo[1] << 10;
                            FixedMath.subtract(tempVec, tempVec, mover.position);
                            // Only a move toward the cell is cut short; moving away from a wall is
                            // left at full speed.
                            if(FixedMath.dot(tempDist, tempVec) > 0)
                            {
                                speedScale = collision.distance * 7 >> 3;
                                // The mover advances 7/8 of the free fraction. For distance 512
                                // and elapsed 40, 40*512*7>>13 = 17 ms of motion, and speedScale
                                // becomes 512*7>>3 = 448.
                                mover.updateMotion(elapsed * collision.distance * 7 >> 13);
                                if(n != 0)
                                {
                                    // Followers are also nudged 1/16 of their offset away from the
                                    // cell centre, which helps them slide off corners.
                                    tempVec[0] = mover.position[0] - (cellInfo[0] << 10) >> 4;
                                    tempVec[1] = mover.position[1] - (cellInfo[1] << 10) >> 4;
                                    mover.translate(tempVec[0], tempVec[1]);
                                }
                            }
                        }
                        midlet.tileMap.getCellEntry(cellInfo, null);
                    }
                    if(n == 1)
                        firstSlot = findSlot(mover.position[1] - sortRange);
                    for(int m = firstSlot; m < objectCount; m++)
                    {
                        Sprite object;
                        int dy;
                        // Objects more than sortRange above the mover advance firstSlot, and the
                        // scan stops at the first object more than sortRange below.
                        if((dy = (object = objects[m]).velocity[1] - mover.position[1]) < -sortRange)
                            firstSlot++;
                        if(dy > sortRange)
                            break;
                        boolean solid = true;
                        // Only some objects block: falling and marked traps (modes 0 and 4),
                        // shadows and removed entries never block. An armed trap does not block
                        // the player while disarming (mode 8), and a gate blocks only while closed
                        // (mode 0).
                        switch(object.type)
                        {
                        case -1:
                            solid = false;
                            break;

                        case 4:
                            switch(object.moveMode)
                            {
                            case 0:
                            case 4:
                                solid = false;
                                break;

                            case 3:
                                if(mover == player && player.moveMode == 8)
                                    solid = false;
                                break;

                            default:
                                break;
                            }
                            break;

                        case 5:
                            solid = false;
                            break;

                        case 12:
                            if(object.moveMode != 0)
                                solid = false;
                            // When a sweep has finished, the first gate in mode 1 or 2 that the
                            // scan reaches opens (mode 3, frame 1 or 2). gateOpened is cleared,
                            // the player is released from mode 8, and two type 18 pieces are
                            // spawned at the gate's ends; bit 2 of speed picks vertical or
                            // horizontal placement.
                            if(gateOpened)
                            {
                                if(object.moveMode == 2)
                                {
                                    object.frame = 1;
                                    object.moveMode = 3;
                                    gateOpened = false;
                                } else
                                if(object.moveMode == 1)
                                {
                                    object.frame = 2;
                                    object.moveMode = 3;
                                    gateOpened = false;
                                }
                                if(!gateOpened)
                                {
                                    player.moveMode = 0;
                                    if(0 == (object.speed & 2))
                                    {
                                        int pieceY = object.posY + 16 + 4;
                                        Sprite piece;
                                        (piece = midlet.spawnSprite(18)).setPosition(object.posX + 32 - 7, pieceY);
                                        piece.originX = object.spawnDepth;
                                        piece.velocity[0] = piece.position[0];
                                        piece.velocity[1] = piece.position[1];
                                        piece.hasTarget = true;
                                        addObject(piece);
                                        Sprite piece2;
                                        (piece2 = midlet.spawnSprite(18)).setPosition(object.posX - 32 + 16, pieceY);
                                        piece2.originX = object.spawnDepth;
                                        piece2.velocity[0] = piece2.position[0];
                                        piece2.velocity[1] = piece2.position[1];
                                        piece2.hasTarget = true;
                                        addObject(piece2);
                                        break;
                                    }
                                    Sprite piece;
                                    (piece = midlet.spawnSprite(18)).setPosition(object.posX - 9, object.posY - 32 + 3);
                                    piece.originX = object.spawnDepth;
                                    piece.velocity[0] = piece.position[0];
                                    piece.velocity[1] = piece.position[1];
                                    piece.hasTarget = true;
                                    addObject(piece);
                                    Sprite piece2;
                                    (piece2 = midlet.spawnSprite(18)).setPosition(object.posX - 9 + 7, object.posY - 32 + 3);
                                    piece2.originX = object.spawnDepth;
                                    piece2.velocity[0] = piece2.position[0];
                                    piece2.velocity[1] = piece2.position[1];
                                    piece2.hasTarget = true;
                                    addObject(piece2);
                                }
                            }
                            break;

                        default:
                            break;
                        }
                        if(solid)
                        {
                            boolean hit = false;
                            collision.touching = false;
                            probe.setFixedPosition(object.velocity[0], object.velocity[1]);
                            probe.setRadius(0, object.radius, null, 0);
                            // A moving member is swept against a probe circle at the object's
                            // anchor. A still member gets a box test, then a circle test with
                            // radius squares in the 1024 scale; reach*reach stays within int only
                            // while reach is below 46341, about 45 px.
                            if(FixedMath.length(tempDist) > 0)
                            {
                                hit = TileMap.collide(mover, probe, tempDist, false, collision);
                            } else
                            {
                                tempVec[0] = object.velocity[0];
                                tempVec[1] = object.velocity[1];
                                FixedMath.subtract(tempVec, mover.position, tempVec);
                                int reach = object.radius + mover.radius;
                                if(Math.abs(tempVec[0]) < reach && Math.abs(tempVec[1]) < reach && FixedMath.dot(tempVec, tempVec) < reach * reach >> 10)
                                {
                                    hit = true;
                                    collision.touching = true;
                                }
                            }
                            if(hit)
                            {
                                boolean useGate = false;
                                boolean disarm = false;
                                // Overlap response depends on the object: a landing trap (mode 2)
                                // pushes out any member that is not dying. An armed trap touched
                                // by the player counts contact time and disarms if a kit is held;
                                // otherwise it acts like a drop.
                                if(collision.touching)
                                {
                                    boolean pushOut = false;
                                    switch(object.type)
                                    {
                                    case 4:
                                        if(object.moveMode == 2)
                                        {
                                            if(mover.moveMode != 1 && mover.moveMode != 2)
                                                pushOut = true;
                                            break;
                                        }
                                        if(n == 0 && mover.moveMode != 1 && mover.moveMode != 2 && object.moveMode == 3)
                                        {
                                            touchingTrap = true;
                                            trapContactTime += elapsed;
                                            if(disarmCount > 0)
                                            {
                                                disarm = true;
                                                break;
                                            }
                                        }
                                        // falls through

                                    case 7:
                                        // Shared by drops and by trap contact without a disarm:
                                        // the player scatters the party, while a follower is only
                                        // pushed out.
                                        if(n == 0)
                                            scatterParty = true;
                                        else
                                            pushOut = true;
                                        break;

                                    case 12:
                                        // A closed gate pushes the player out unless a tool is
                                        // held and the party has at least four members, that is,
                                        // three followers. In both cases useGate sends the player
                                        // to the message or open step below.
                                        if(n == 0)
                                        {
                                            useGate = true;
                                            if(toolCount >= 1 && partySize >= 4)
                                                break;
                                            pushOut = true;
                                        }
                                        break;

                                    case 18:
                                        pushOut = true;
                                        break;

                                    default:
                                        break;
                                    }
                                    // The same push-out formula as for tiles, measured from the
                                    // object's anchor and using the sum of the two radii.
                                    if(pushOut)
                                    {
                                        tempVec[0] = object.velocity[0];
                                        tempVec[1] = object.velocity[1];
                                        FixedMath.subtract(tempVec, mover.position, tempVec);
                                        int length = FixedMath.length(tempVec);
                                        int minDistance = object.radius + mover.radius;
                                        int push = ((minDistance + (minDistance >> 3)) << 5) / (length >> 5) - 1024;
                                        FixedMath.scale(tempVec, tempVec, push);
                                        mover.translate(tempVec[0], tempVec[1]);
                                    }
                                    speedScale = 0;
                                } else
                                if(collision.distance < speedScale)
                                {
                                    boolean slow = true;
                                    if(n == 0)
                                    {
                                        switch(object.type)
                                        {
                                        case 4:
                                            if(object.moveMode == 2)
                                                break;
                                            if(object.moveMode == 3)
                                            {
                                                touchingTrap = true;
                                                trapContactTime += elapsed;
                                                if(disarmCount > 0)
                                                {
                                                    disarm = true;
                                                    break;
                                                }
                                            }
                                            scatterParty = true;
                                            slow = false;
                                            break;

                                        case 7:
                                            scatterParty = true;
                                            slow = false;
                                            break;

                                        case 12:
                                            useGate = true;
                                            break;

                                        default:
                                            break;
                                        }
                                    }
                                    if(slow)
                                    {
                                        tempVec[0] = object.velocity[0];
                                        tempVec[1] = object.velocity[1];
                                        FixedMath.subtract(tempVec, tempVec, mover.position);
                                        if(FixedMath.dot(tempDist, tempVec) > 0)
                                            speedScale = collision.distance * 7 >> 3;
                                    }
                                }
                                if(disarm)
                                {
                                    // A trap with group id -1 is marked alone; otherwise every
                                    // armed trap sharing its id is marked. Each marked trap adds
                                    // to queuedDisarms, so one kit can clear a whole group.
                                    if(object.animCount == -1)
                                    {
                                        object.moveMode = 6;
                                        object.animTime = 0;
                                        queuedDisarms++;
                                    } else
                                    {
                                        for(int t = 0; t < objectCount; t++)
                                        {
                                            if(objects[t].type == 4 && objects[t].moveMode == 3 && objects[t].animCount == object.animCount)
                                            {
                                                objects[t].moveMode = 6;
                                                objects[t].animTime = 0;
                                                queuedDisarms++;
                                            }
                                        }

                                    }
                                    // The effect holds the player in mode 8 until its four frames
                                    // end; that is when the marked traps actually disappear.
                                    disarmCount--;
                                    Sprite effect = midlet.spawnSprite(14);
                                    player.moveMode = 8;
                                    effect.setPosition(object.posX, object.posY - 10);
                                    effect.velocity[0] = effect.position[0];
                                    effect.velocity[1] = effect.position[1];
                                    effect.originX = player.originX + 1;
                                    effect.hasTarget = false;
                                    addObject(effect);
                                    midlet.canvas.hudVisible = 1;
                                }
                                // Opening needs a tool and four party members, each missing one
                                // showing its own message. Success consumes a tool, locks the
                                // player in mode 8, and spawns a sweep whose direction comes from
                                // which side of the gate the player is on.
                                if(useGate)
                                {
                                    if(toolCount < 1)
                                    {
                                        if(messageCooldown < 1)
                                        {
                                            messageCooldown = 5000;
                                            midlet.canvas.showMessage(LevelData.MSG_NEEDS_A);
                                        }
                                    } else
                                    if(partySize < 4)
                                    {
                                        if(messageCooldown < 1)
                                        {
                                            messageCooldown = 5000;
                                            midlet.canvas.showMessage(LevelData.MSG_NEEDS_B);
                                        }
                                    } else
                                    {
                                        player.moveMode = 8;
                                        int offset;
                                        // Gates without bit 2 compare y offsets and spawn the
                                        // vertical sweep type 16; gates with it compare x and
                                        // spawn type 15. A negative offset (gate above or left)
                                        // gives mode 2 and direction 1.
                                        if((object.speed & 2) == 0)
                                            offset = object.posY - mover.posY;
                                        else
                                            offset = object.posX - mover.posX;
                                        int direction;
                                        if(offset < 0)
                                        {
                                            object.moveMode = 2;
                                            direction = 1;
                                        } else
                                        {
                                            object.moveMode = 1;
                                            direction = -1;
                                        }
                                        toolCount--;
                                        midlet.onSoundChanged(250);
                                        Sprite sweep;
                                        if((object.speed & 2) == 0)
                                        {
                                            (sweep = midlet.spawnSprite(16)).setPosition(object.posX, player.posY);
                                            if(direction == 1)
                                                sweep.originX = object.originX + (sweep.frameHeight >> 1);
                                            else
                                                sweep.originX = object.originX - 1;
                                        } else
                                        {
                                            (sweep = midlet.spawnSprite(15)).setPosition(player.posX, object.posY);
                                            sweep.originX = object.originX - 1;
                                        }
                                        sweep.facing = direction;
                                        sweep.velocity[0] = sweep.position[0];
                                        sweep.velocity[1] = sweep.position[1];
                                        sweep.hasTarget = false;
                                        addObject(sweep);
                                        midlet.canvas.hudVisible = 1;
                                    }
                                }
                            }
                        }
                    }

                    // Death and downed animations for people and players run here, inside the
                    // per-member loop. Dying bodies (mode 1) step a frame every 250 ms: four
                    // frames for player types, two for people. Once past the last frame and 1000
                    // ms, they settle in mode 2.
                    for(int m = 0; m < midlet.visibleCount; m++)
                    {
                        Sprite body;
                        if((body = midlet.spritePool[m]).type == 0 || body.type == 1 || body.type == 2 || body.type == 3)
                        {
                            if(body.moveMode == 1)
                            {
                                body.animTime += elapsed;
                                if(body.animTime > 250)
                                {
                                    int frames = 0;
                                    if(body.type != 2 && body.type != 3)
                                    {
                                        if(body.type == 0 || body.type == 1)
                                            frames = 4;
                                    } else
                                    {
                                        frames = 2;
                                    }
                                    if(body.frame >= frames - 1)
                                    {
                                        if(body.animTime > 1000)
                                        {
                                            body.moveMode = 2;
                                            if(body.type != 0 && body.type != 1)
                                                break;
                                            midlet.setOverlay(5, 0);
                                            switch(deathCause)
                                            {
                                            case 1:
                                                deathCause = 0;
                                                midlet.setState(104);
                                                break;

                                            case 2:
                                                deathCause = 0;
                                                trapContactTime = 0;
                                                midlet.setState(105);
                                                break;

                                            case 3:
                                                deathCause = 0;
                                                trapContactTime = 0;
                                                midlet.setState(106);
                                                break;

                                            case 4:
                                                deathCause = 0;
                                                midlet.setState(107);
                                                break;

                                            case 5:
                                                deathCause = 0;
                                                trapContactTime = 0;
                                                midlet.setState(108);
                                                break;

                                            default:
                                                break;
                                            }
                                            break;
                                        }
                                    } else
                                    {
                                        body.animTime = 0;
                                        body.frame++;
                                    }
                                }
                            } else
                            if(body.moveMode == 5 && body.frame < 1)
                            {
                                body.animTime += elapsed;
                                if(body.animTime > 250)
                                {
                                    body.animTime = 0;
                                    body.frame++;
                                }
                            }
                        }
                    }

                    // speedScale is in 1024ths: full speed uses elapsed unchanged, a partial scale
                    // shortens the step, and 0 skips motion entirely.
                    if(speedScale == 1024)
                        mover.updateMotion(elapsed);
                    else
                    if(speedScale != 0)
                        mover.updateMotion(elapsed * speedScale >> 10);
                    // An exiting follower within two of its radii of the exit point is rescued. It
                    // leaves the pool and the party, the last member moves into its slot, and n is
                    // stepped back so that member is processed in this same pass.
                    if(mover.moveMode == 4)
                    {
                        boolean arrived = true;
                        int rangeY;
                        int rangeX = rangeY = mover.radius << 1;
                        if(Math.abs(mover.position[0] - levelInfo[2]) > rangeX)
                            arrived = false;
                        else
                        if(Math.abs(mover.position[1] - levelInfo[3]) > rangeY)
                            arrived = false;
                        if(arrived)
                        {
                            partySize--;
                            midlet.removeSprite(mover);
                            party[n] = party[partySize];
                            party[partySize] = null;
                            n--;
                            rescuedCount++;
                            midlet.canvas.hudVisible = 1;
                        }
                    }
                }

                // spawn traps and drops whose trigger circle the player has entered
                for(int t = 0; t < triggers.length; t++)
                {
                    short[] table;
                    if((table = triggers[t]) != null)
                    {
                        short stride = table[0];
                        short range;
                        // Entries are scanned until the first used one (negative range), which
                        // works because used entries are always moved behind the live ones.
                        for(int n = 1; n < table.length && (range = table[n + 2]) >= 0; n += stride)
                        {
                            short spawnX = table[n + 0];
                            short spawnY = table[n + 1];
                            short triggerX;
                            short triggerY;
                            if(t == 0)
                            {
                                triggerX = table[n + 4];
                                triggerY = table[n + 5];
                            } else
                            {
                                triggerX = spawnX;
                                triggerY = spawnY;
                            }
                            boolean triggered = false;
                            int dx;
                            // The trigger uses a box test, then the circle in whole pixels. For
                            // example, range 100 with dx 60 and dy 70 gives 3600 + 4900 = 8500,
                            // which is below 10000, so the entry triggers.
                            if((dx = Math.abs(player.posX - triggerX)) < range)
                            {
                                int dy = Math.abs(player.posY - triggerY);
                                if(dx < range && dx * dx + dy * dy < range * range)
                                    triggered = true;
                            }
                            if(triggered)
                            {
                                switch(t)
                                {
                                case 0:
                                {
                                    Sprite trap;
                                    (trap = midlet.spawnSprite(4)).setPosition(spawnX, spawnY);
                                    trap.velocity[0] = trap.position[0];
                                    trap.velocity[1] = trap.position[1];
                                    // The blast range and group id are copied from the table onto
                                    // the trap.
                                    trap.blastRange = table[n + 3];
                                    trap.animCount = table[n + 6];
                                    trap.hasTarget = false;
                                    // Two adjacent slots are made at the trap's y so the trap and
                                    // its shadow stay next to each other in draw order.
                                    int slot = insertSlots(trap.velocity[1], 2);
                                    objects[slot++] = trap;
                                    Sprite shadow;
                                    (shadow = midlet.spawnSprite(5)).setPosition(spawnX, spawnY);
                                    shadow.velocity[0] = shadow.position[0];
                                    shadow.velocity[1] = shadow.position[1];
                                    shadow.hasTarget = false;
                                    objects[slot] = shadow;
                                    break;
                                }

                                case 1:
                                {
                                    Sprite drop;
                                    (drop = midlet.spawnSprite(7)).setPosition(triggerX, triggerY);
                                    drop.velocity[0] = drop.position[0];
                                    drop.velocity[1] = drop.position[1];
                                    // The table delay is shifted into the 1024 scale because the
                                    // landed drop compares it against animTime.
                                    drop.scale = table[n + 4] << 10;
                                    drop.hasTarget = false;
                                    addObject(drop);
                                    break;
                                }

                                default:
                                    break;
                                }
                                // move the last live entry into this slot and mark the old one as used
                                int last;
                                // The last live entry is copied over the triggered one and its own
                                // range set to -1, then n steps back one stride so the copied
                                // entry is tested too. With entries A, B and C, triggering B
                                // copies C into B's slot and marks the old C slot used. If the
                                // triggered entry is itself the last live one, it is copied onto
                                // itself and just marked.
                                for(last = table.length - stride; last > 0 && table[last + 2] < 0; last -= stride)
                                {
                                }
                                for(int offset = 0; offset < stride; offset++)
                                    table[n + offset] = table[last + offset];

                                table[last + 2] = -1;
                                n -= stride;
                            }
                        }
                    }
                }

                // The camera is recentred on the player after all movement, using centerX and
                // centerY from setViewCenter.
                midlet.tileMap.scrollTo(player.posX - centerX, player.posY - centerY);
                break;
            }

            default:
                break;
            }
            // pause may have been called during this frame; in that case the next frame is not
            // requested.
            if(!paused)
                midlet.startThread();
            return;
        }
        skipFrame = false;
        midlet.startThread();
    }

    /**
     * Centre of the given rectangle, used as the player's on-screen position when scrolling. For
     * example, 0,20 to 240,300 gives 120,160.
     */
    public final void setViewCenter(int left, int top, int right, int bottom)
    {
        centerX = (right + left) / 2;
        centerY = (bottom + top) / 2;
    }

    /**
     * Inserts one sprite at the position that keeps objects sorted by velocity[1], so velocity
     * must be set before the call.
     */
    public final void addObject(Sprite sprite)
    {
        int slot = insertSlots(sprite.velocity[1], 1);
        objects[slot] = sprite;
    }

    /**
     * Opens count empty slots at the sorted position for y and returns the first one. For example,
     * with ys 10, 20 and 30 and y = 20, findSlot returns 2; the 30 moves to index 3, index 2 is
     * cleared and returned, so equal ys go after existing ones.
     */
    public final int insertSlots(int y, int count)
    {
        int slot = findSlot(y);
        objectCount += count;
        for(int n = objectCount - 1; n >= slot + count; n--)
            objects[n] = objects[n - count];

        for(int n = 0; n < count; n++)
            objects[slot + n] = null;

        return slot;
    }

    /**
     * Scans from the end for the last object whose velocity[1] is at most y and returns the index
     * after it. It returns 0 when the list is empty or every object lies below y.
     */
    public final int findSlot(int y)
    {
        int slot = 0;
        for(int n = objectCount - 1; n >= 0; n--)
        {
            if(objects[n].velocity[1] <= y)
            {
                slot = n + 1;
                break;
            }
        }
        return slot;
    }
}
