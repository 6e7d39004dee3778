import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameScene extends GameCanvas
{
    public static byte state = 0;
    public static byte initialPhase = 3;
    private static byte lastState = 0;
    public static int stateTimer = 0;
    private static int viewHeight;
    private static int[] camera = new int[4];
    /**
     * -1 means no start position yet, so readMap takes the one from the map.
     */
    private static byte startTileX = -1;
    private static byte startTileY = -1;
    // Player position in 8-bit fixed point
    private static int playerFixedX;
    private static int playerFixedY;
    private static int playerX;
    private static int playerY;
    private static byte playerTileX;
    private static byte playerTileY;
    /**
     * Facing runs 1-4 and is used minus one as an index into the walk frame rows and the
     * itemOffsets pairs.
     */
    private static byte playerDir = 2;
    private static int walkTimer = 0;
    public static int coins;
    private static boolean canWarp = true;
    private static final short[][] walkFrames =
    {
            {240, 241, 240, 242},
            {237, 238, 237, 239},
            {231, 232, 231, 233},
            {234, 235, 234, 236}
    };
    private static final short[] exitFrames = {166, 164};
    private static final short[] exitDelays = {200, 1500};
    private static final short[] enterFrames = {163, 164, 166};
    private static final short[] enterDelays = {1500, 1000, 300};
    private static byte heldItem = -1;
    private static int lives;
    private static int maxLives = 4;
    public static boolean restoreLives = false;
    /**
     * -1 means no effect is running.
     */
    private static int effectTimer = -1;
    private static short[] effectFrames = {256, 257, 258, 259};
    /**
     * -1 means the death sequence has not started.
     */
    private static int deathTimer = -1;
    private static short[] deathFrames = {231, 234, 240, 237, 254, 255};
    private static byte stageType;
    private static boolean paused;
    public static int currentLevel = -1;
    private static int gameTime;
    public static int score = 0;
    private static byte[][] tileMap;
    private static byte[][] overlayMap;
    private static byte mapWidth;
    private static byte mapHeight;
    private static byte tilesetIndex;
    private static short[] tilesetFrames;
    private static final short[][] tilesetTable =
    {
            {85, 215, 213, 212, 210, 214, 216, 211},
            {85, 201, 199, 198, 196, 200, 202, 197},
            {85, 221, 223, 218, 222, 220, 219, 217},
            {85, 208, 206, 205, 203, 207, 209, 204},
            {85, 229, 227, 226, 224, 228, 230, 225}
    };
    private static int tileTypeCount = -1;
    private static boolean[] tileFlag1;
    private static boolean[] tileFlag2;
    private static boolean[] tileFlag4;
    private static boolean[] tileIsObject;
    private static byte[] objectX;
    private static byte[] objectY;
    private static byte[] objectType;
    private static int objectCount;
    private static int mapSetting;
    private static int countdown;
    /**
     * One row per item type, each holding x,y offsets for directions 1-4 in order.
     */
    private static final byte[][] itemOffsets =
    {
            {2, -2, 0, -2, -5, -1, 2, -4},
            {0, -4, 1, 0, -3, -4, 0, -6},
            {2, -2, -1, 1, -5, -2, 0, -3}
    };
    private static byte[][] itemData;
    private static final short[] itemDirFrames;
    private static byte[] inventory;
    private static int inventoryCount;
    private static int selectedItem;
    public static int stageNumber;
    public static boolean bonusUnlocked;
    public static int comboCount;
    public static int worldNumber;
    public static int keyCount;
    public static int bombCount;
    public static int potionCount;
    public static int targetX;
    public static int targetY;
    private static boolean[] levelCleared;
    private static int markerCount;
    private static byte[] markers;
    private static boolean hasSpecialItem;
    private static boolean secretFound;
    private static int hitTimer;
    private static boolean jumping;
    private static boolean falling;
    private static boolean exiting;
    private static boolean entering;
    private static int sequenceStart;
    private static boolean mapDirty;
    private static int shakeTimer;
    private static boolean onLadder;
    private static boolean controlEnabled;
    private static boolean pushing;
    private static boolean sliding;
    private static boolean swimming;
    private static boolean[] triggerFlags;
    private static boolean hurt;
    private static boolean invincible;
    private static boolean playerDirty;
    private static boolean hudDirty;
    private static boolean screenDirty;
    private static int blockCount;
    private static byte[] blockStates;
    private static boolean[] eventFlags;
    private static final short[][] altWalkFrames;
    public static int playTime;
    private static boolean soundEnabled;
    private static boolean record1Reached;
    private static int record1;
    private static boolean record2Reached;
    private static int record2;
    private static boolean record3Reached;
    private static int record3;

    private static void drawCornerIcon(Graphics graphics)
    {
        int halfWidth = SpriteRenderer.getSpriteInfo(296, 2) >> 1;
        int offset = 0;
        int y = GameCanvas.screenHeight - 2 - SpriteRenderer.getSpriteInfo(402, 3);
        SpriteRenderer.drawSprite(GameCanvas.screenWidth - 10 - halfWidth - (SpriteRenderer.getSpriteInfo(402, 2) >> 1) + 3, y, 402, graphics);
    }

    /**
     * Converts the fixed point player position to pixels and tiles.
     */
    private static void updateTilePosition()
    {
        // With 8-bit fixed point, playerFixedX 9344 (0x2480) gives pixel 36, and tile 2 at 16
        // pixels per tile.
        playerX = playerFixedX >> 8;
        playerY = playerFixedY >> 8;
        playerTileX = (byte) (playerX / 16);
        playerTileY = (byte) (playerY / 16);
    }

    private static void drawEffect(Graphics graphics)
    {
        if(effectTimer < 0)
        {
            return;
        }
        // Screen position is world position minus camera plus half the view, so camera[0],
        // camera[1] is the world point at the view centre.
        int x = playerX - camera[0] + (GameCanvas.screenWidth >> 1);
        int y = playerY - camera[1] + (viewHeight >> 1);
        // Frames advance every 100 ms, so effectTimer must stay below 400 to index the four
        // frames.
        int frameIndex = effectTimer / 100;
        if(effectFrames[frameIndex] > 0)
        {
            SpriteRenderer.drawSprite(x, y, effectFrames[frameIndex], graphics);
        }
    }

    /**
     * Draws the player, then redraws nearby tiles on top within a clip around the sprite. Exactly
     * one branch picks the frame: exit sequence, enter sequence, walking while alive, or death.
     */
    private static void renderPlayer(Graphics graphics)
    {
        int x = playerX - camera[0] + (GameCanvas.screenWidth >> 1);
        int y = playerY - camera[1] + (viewHeight >> 1);
        SpriteRenderer.drawSprite(x, y, 262, graphics);
        short frame = -1;
        if(exiting)
        {
            int elapsed = gameTime - sequenceStart;
            int total = 0;
            int step;
            // Walks the cumulative delays. With {200, 1500}, elapsed 0-199 shows the first frame
            // and 200-1699 the second.
            for(step = 0; step < exitDelays.length; step++)
            {
                total += exitDelays[step];
                if(elapsed < total)
                {
                    frame = exitFrames[step];
                    break;
                }
            }
            // After the last delay the final frame is held, and playerDirty is set on every later
            // draw.
            if(step == exitDelays.length)
            {
                playerDirty = true;
                frame = exitFrames[step - 1];
            }
        }
        else if(entering)
        {
            int elapsed = gameTime - sequenceStart;
            int total = 0;
            int step;
            // The delays total 2800 ms, so 0-1499, 1500-2499 and 2500-2799 pick the three frames.
            for(step = 0; step < enterDelays.length; step++)
            {
                total += enterDelays[step];
                if(elapsed < total)
                {
                    frame = enterFrames[step];
                    break;
                }
            }
            // Sequence finished: hand control back to the player
            if(step == enterDelays.length)
            {
                entering = false;
                frame = enterFrames[step - 1];
                playerDir = 3;
                stateTimer = 0;
                playerDirty = true;
                canWarp = true;
            }
        }
        else if(lives > 0)
        {
            short[][] frames;
            if(selectedItem >= 0 && inventory[selectedItem] == 20)
            {
                frames = altWalkFrames;
            }
            else
            {
                frames = walkFrames;
            }
            // Each walk frame lasts 150 ms, so walkTimer 450 gives step 3. playerDir runs 1-4 and
            // picks the row.
            int step = walkTimer / 150 % frames[0].length;
            frame = frames[playerDir - 1][step];
            // The held item is drawn behind the player unless facing direction 2
            if(heldItem >= 0 && playerDir != 2)
            {
                renderSelectionGlyph(graphics);
            }
        }
        else
        {
            int step;
            // Death frames advance every 200 ms, and the last one holds from 1000 ms on.
            if((step = deathTimer / 200) > deathFrames.length - 1)
            {
                step = deathFrames.length - 1;
            }
            frame = deathFrames[step];
        }
        if(frame >= 0)
        {
            SpriteRenderer.drawSprite(x, y, frame, graphics);
        }
        if(lives > 0)
        {
            if(selectedItem >= 0 && inventory[selectedItem] == 7)
            {
                if(playerDir == 2)
                {
                    SpriteRenderer.drawSprite(x, y, 260, graphics);
                }
                else if(playerDir == 1)
                {
                    SpriteRenderer.drawSprite(x, y, 261, graphics);
                }
            }
            if(heldItem >= 0 && playerDir == 2)
            {
                renderSelectionGlyph(graphics);
            }
        }
        // The clip stays set on graphics after this method returns. It limits the tile redraw
        // below, and anything drawn afterwards, to this box around the frame.
        graphics.setClip(x - SpriteRenderer.getSpriteInfo(frame, 4) - 2,
                         y - SpriteRenderer.getSpriteInfo(frame, 5),
                         SpriteRenderer.getSpriteInfo(frame, 2) + 7,
                         SpriteRenderer.getSpriteInfo(frame, 3) + 4);

        // Redraw the tiles that overlap the player so they stay in front
        int tileX = playerX / 16;
        int tileY = playerY / 16;
        // The tile to the right on the player's own row is redrawn only when isBlocked holds for
        // it. The rows below form a block four tiles wide, from tileX-1 to tileX+2.
        if(isBlocked(tileX + 1, tileY))
        {
            drawTile(tileX + 1, tileY, graphics);
        }
        drawTile(tileX - 1, tileY + 1, graphics);
        drawTile(tileX, tileY + 1, graphics);
        drawTile(tileX + 1, tileY + 1, graphics);
        drawTile(tileX + 2, tileY + 1, graphics);
        drawTile(tileX - 1, tileY + 2, graphics);
        drawTile(tileX, tileY + 2, graphics);
        drawTile(tileX + 1, tileY + 2, graphics);
        drawTile(tileX + 2, tileY + 2, graphics);
        // The overlay pass runs after all base tiles, so overlays land on top of them.
        if(isBlocked(tileX + 1, tileY))
        {
            drawOverlayTile(tileX + 1, tileY, graphics);
        }
        drawOverlayTile(tileX - 1, tileY + 1, graphics);
        drawOverlayTile(tileX, tileY + 1, graphics);
        drawOverlayTile(tileX + 1, tileY + 1, graphics);
        drawOverlayTile(tileX + 2, tileY + 1, graphics);
        drawOverlayTile(tileX - 1, tileY + 2, graphics);
        drawOverlayTile(tileX, tileY + 2, graphics);
        drawOverlayTile(tileX + 1, tileY + 2, graphics);
        drawOverlayTile(tileX + 2, tileY + 2, graphics);
    }

    private static void renderSelectionGlyph(Graphics graphics)
    {
        int x = playerX - camera[0] + (GameCanvas.screenWidth >> 1);
        int y = playerY - camera[1] + (viewHeight >> 1);
        byte itemType = itemData[5][heldItem];
        byte[] offsets = itemOffsets[itemType];
        // The offsets hold one x,y pair per direction, so direction 3 reads entries 4 and 5.
        int itemX = x + offsets[((playerDir - 1) << 1) + 0];
        int itemY = y + offsets[((playerDir - 1) << 1) + 1];
        short frame = -1;
        if(itemType == 0)
        {
            frame = 248;
        }
        else if(itemType == 2)
        {
            if(itemData[4][heldItem] == 1)
            {
                frame = 251;
            }
            else
            {
                frame = 250;
            }
        }
        else if(itemType == 1)
        {
            frame = itemDirFrames[playerDir - 1];
        }
        if(frame >= 0)
        {
            SpriteRenderer.drawSprite(itemX, itemY, frame, graphics);
        }
        // Only frame 251 gets the count drawn beside it.
        if(frame == 251)
        {
            drawItemCount(itemX, itemY, graphics);
        }
    }

    private static void drawTile(int tileX, int tileY, Graphics graphics)
    {
        int objectIndex;
        int frame;
        // An object at the cell takes precedence over the map tile. A tile byte below 8 leaves
        // frame negative, so nothing is drawn.
        if((objectIndex = findObject(tileX, tileY)) >= 0)
        {
            frame = unsigned(objectType[objectIndex]);
        }
        else if((frame = tileAt(tileX, tileY) - 8) >= 0)
        {
            frame = animatedTile(frame, tileX, tileY);
        }
        // These frames are never drawn by this method.
        if(frame >= 0 && frame != 135 && frame != 130 && frame != 31 && frame != 159 && frame != 36)
        {
            SpriteRenderer.drawSprite(tileX * 16 - camera[0] + (GameCanvas.screenWidth >> 1), tileY * 16 - camera[1] + (viewHeight >> 1), frame, graphics);
        }
    }

    private static void drawOverlayTile(int tileX, int tileY, Graphics graphics)
    {
        if(!hasOverlay(tileX, tileY))
        {
            return;
        }
        int frame;
        // Frames 153 and 308 are never drawn here.
        if((frame = overlayTileAt(tileX, tileY, false)) >= 0 && frame != 153 && frame != 308)
        {
            SpriteRenderer.drawSprite(tileX * 16 - camera[0] + (GameCanvas.screenWidth >> 1), tileY * 16 - camera[1] + (viewHeight >> 1), frame, graphics);
            return;
        }
    }

    public static final void pause()
    {
        paused = true;
    }

    public static final void resume()
    {
        paused = false;
        stateTimer = 0;
        // Resuming restarts from initialPhase with a fresh timer.
        state = initialPhase;
    }

    private static final int unsigned(byte value)
    {
        // For example, byte -1 gives 255.
        return value & 0xff;
    }

    /**
     * Writes the save record in a fixed order that loadGame reads back field by field, so any
     * field added, removed or resized here has to change there at the same position. Multi-byte
     * values are big-endian, and the whole record must fit in the 1024-byte buffer; the unused
     * tail stays zero.
     */
    public static final void saveGame()
    {
        byte[] data = new byte[1024];
        int index = 0;
        data[index++] = playerTileX;
        data[index++] = playerTileY;
        data[index++] = (byte) currentLevel;
        data[index++] = (byte) (score >> 24 & 0xff);
        data[index++] = (byte) (score >> 16 & 0xff);
        data[index++] = (byte) (score >> 8 & 0xff);
        data[index++] = (byte) (score & 0xff);
        // Coins and playTime are kept in 16 bits, so values above 65535 wrap on load. Single-byte
        // fields such as lives or inventoryCount only survive within -128..127.
        data[index++] = (byte) (coins >> 8 & 0xff);
        data[index++] = (byte) (coins & 0xff);
        data[index++] = (byte) maxLives;
        data[index++] = (byte) lives;
        data[index++] = (byte) (playTime >> 8 & 0xff);
        data[index++] = (byte) (playTime & 0xff);
        data[index++] = (byte) worldNumber;
        data[index++] = (byte) stageNumber;
        data[index++] = (byte) keyCount;
        data[index++] = (byte) bombCount;
        data[index++] = (byte) potionCount;
        data[index++] = (byte) inventoryCount;
        for(int slot = 0; slot < inventoryCount; slot++)
        {
            data[index++] = inventory[slot];
        }
        data[index++] = (byte) (blockCount >> 8 & 0xff);
        data[index++] = (byte) (blockCount & 0xff);
        for(int block = 0; block < blockCount; block++)
        {
            data[index++] = blockStates[block];
        }
        data[index++] = bonusUnlocked ? (byte) 1 : (byte) 0;
        data[index++] = secretFound ? (byte) 1 : (byte) 0;
        data[index++] = (byte) markerCount;
        // Markers are stored as markerCount pairs, two bytes each.
        for(int marker = 0; marker < markerCount * 2; marker++)
        {
            data[index++] = markers[marker];
        }
        // Cleared levels are packed eight to a byte
        data[index++] = (byte) levelCleared.length;
        byte bits = 0;
        for(int level = 0; level < levelCleared.length; level++)
        {
            bits += levelCleared[level] ? 1 << level % 8 : 0;
            // A byte is flushed after every eighth level and after the last one. With 10 levels
            // that gives two bytes: levels 0-7 in the first, and levels 8-9 in the low two bits of
            // the second.
            if(level != 0 && level % 8 == 7 || level == levelCleared.length - 1)
            {
                data[index++] = bits;
                bits = 0;
            }
        }
        data[index++] = (byte) (record1 >> 24 & 0xff);
        data[index++] = (byte) (record1 >> 16 & 0xff);
        data[index++] = (byte) (record1 >> 8 & 0xff);
        data[index++] = (byte) (record1 & 0xff);
        if(record1Reached)
        {
            data[index++] = 1;
        }
        else
        {
            data[index++] = 0;
        }
        data[index++] = (byte) (record2 >> 24 & 0xff);
        data[index++] = (byte) (record2 >> 16 & 0xff);
        data[index++] = (byte) (record2 >> 8 & 0xff);
        data[index++] = (byte) (record2 & 0xff);
        if(record2Reached)
        {
            data[index++] = 1;
        }
        else
        {
            data[index++] = 0;
        }
        data[index++] = (byte) (record3 >> 24 & 0xff);
        data[index++] = (byte) (record3 >> 16 & 0xff);
        data[index++] = (byte) (record3 >> 8 & 0xff);
        data[index++] = (byte) (record3 & 0xff);
        if(record3Reached)
        {
            data[index++] = 1;
        }
        else
        {
            data[index++] = 0;
        }
        if(soundEnabled)
        {
            // The last byte is written without advancing index, and loadGame reads it the same
            // way.
            data[index] = 1;
        }
        else
        {
            data[index] = 0;
        }
        try
        {
            // A failed write is ignored and the caller gets no signal.
            Storage.write(data, "S");
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    public static final boolean hasSaveGame()
    {
        RecordStore store = null;
        try
        {
            // With false the store is not created, so a missing store throws and counts as no
            // save.
            store = RecordStore.openRecordStore("S", false);
            return store != null;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            // A failed close, or no store at all, means there is no usable save
            try
            {
                store.closeRecordStore();
            }
            catch (Exception e)
            {
                // A return in finally replaces the try's result, so a failed close turns a true
                // result into false.
                return false;
            }
        }
    }

    /**
     * Returns false when there is no store or any read fails. Fields assigned before the failure
     * keep their new values.
     */
    public static final boolean loadGame()
    {
        if(!hasSaveGame())
        {
            return false;
        }
        try
        {
            byte[] data = Storage.read("S");
            int index = 0;
            playerTileX = data[index++];
            // Copying the saved tile into the start position makes readMap keep it, because
            // readMap only fills the start while it is still negative.
            startTileX = playerTileX;
            playerTileY = data[index++];
            startTileY = playerTileY;
            currentLevel = data[index++];
            // A current score above 2000 is kept over the saved one, but the four bytes are still
            // skipped so later fields stay aligned.
            if(score <= 2000)
            {
                score = unsigned(data[index + 0]) << 24 | unsigned(data[index + 1]) << 16 | unsigned(data[index + 2]) << 8 | unsigned(data[index + 3]);
            }
            index += 4;
            coins = unsigned(data[index + 0]) << 8 | unsigned(data[index + 1]);
            index += 2;
            maxLives = data[index++];
            lives = data[index++];
            // restoreLives is consumed here, so only the next load refills lives to the maximum.
            if(restoreLives)
            {
                restoreLives = false;
                lives = maxLives;
            }
            playTime = unsigned(data[index + 0]) << 8 | unsigned(data[index + 1]);
            index += 2;
            worldNumber = data[index++];
            stageNumber = data[index++];
            keyCount = data[index++];
            bombCount = data[index++];
            potionCount = data[index++];
            inventoryCount = data[index++];
            selectedItem = 0;
            for(int slot = 0; slot < inventoryCount; slot++)
            {
                inventory[slot] = data[index++];
                if(inventory[slot] == 3)
                {
                    // hasSpecialItem is only ever set here, never cleared, so a true value carries
                    // over from earlier state.
                    hasSpecialItem = true;
                }
            }
            // Slots past the saved count are marked empty with -1.
            for(int slot = inventoryCount; slot < inventory.length; slot++)
            {
                inventory[slot] = -1;
            }
            blockCount = unsigned(data[index + 0]) << 8 | unsigned(data[index + 1]);
            index += 2;
            for(int block = 0; block < blockCount; block++)
            {
                blockStates[block] = data[index++];
            }
            if(data[index++] == 1)
            {
                bonusUnlocked = true;
            }
            else
            {
                bonusUnlocked = false;
            }
            if(data[index++] == 1)
            {
                secretFound = true;
            }
            else
            {
                secretFound = false;
            }
            markerCount = data[index++];
            for(int marker = 0; marker < markerCount * 2; marker++)
            {
                markers[marker] = data[index++];
            }
            int levelTotal = unsigned(data[index++]);
            byte bits = 0;
            // An existing array is reused, so it must hold at least levelTotal entries. If it is
            // shorter, the read below goes out of bounds and the load returns false.
            if(levelCleared == null)
            {
                levelCleared = new boolean[levelTotal];
            }
            for(int level = 0; level < levelTotal; level++)
            {
                // This mirrors the packing in saveGame, with a new byte starting at every multiple
                // of eight.
                if(level % 8 == 0)
                {
                    bits = data[index++];
                }
                levelCleared[level] = (bits & 1 << level % 8) != 0;
            }
            // Records only ever go up
            int saved1;
            if((saved1 = unsigned(data[index + 0]) << 24 | unsigned(data[index + 1]) << 16 | unsigned(data[index + 2]) << 8 | unsigned(data[index + 3])) > record1)
            {
                record1 = saved1;
            }
            index += 4;
            // Loading never clears a reached flag; a saved 0 leaves the current value.
            if(data[index++] == 1)
            {
                record1Reached = true;
            }
            int saved2;
            if((saved2 = unsigned(data[index + 0]) << 24 | unsigned(data[index + 1]) << 16 | unsigned(data[index + 2]) << 8 | unsigned(data[index + 3])) > record2)
            {
                record2 = saved2;
            }
            index += 4;
            if(data[index++] == 1)
            {
                record2Reached = true;
            }
            int saved3;
            if((saved3 = unsigned(data[index + 0]) << 24 | unsigned(data[index + 1]) << 16 | unsigned(data[index + 2]) << 8 | unsigned(data[index + 3])) > record3)
            {
                record3 = saved3;
            }
            index += 4;
            if(data[index++] == 1)
            {
                record3Reached = true;
            }
            if(data[index] == 1)
            {
                soundEnabled = true;
            }
            else
            {
                soundEnabled = false;
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * All dirty flags are set so the next frame redraws screen, HUD, player and map, and countdown
     * restarts at 10000.
     */
    private static void resetState()
    {
        resetObjects();
        resetPlayer();
        screenDirty = true;
        hudDirty = true;
        playerDirty = true;
        mapDirty = true;
        hitTimer = 0;
        jumping = false;
        falling = false;
        shakeTimer = 0;
        comboCount = 0;
        onLadder = false;
        controlEnabled = true;
        exiting = false;
        entering = false;
        pushing = false;
        sliding = false;
        swimming = false;
        hurt = false;
        invincible = false;
        for(int flag = 0; flag < triggerFlags.length; flag++)
        {
            triggerFlags[flag] = false;
        }
        countdown = 10000;
        for(int flag = 0; flag < eventFlags.length; flag++)
        {
            eventFlags[flag] = false;
        }
    }

    /**
     * Reads a map header (width, height, tileset index, setting, start X, start Y, one skipped
     * byte) followed by height rows of width tile bytes, and returns the index after the map.
     * readTileFlags must have run first, because tileIsObject is indexed by tile type.
     */
    private static int readMap(byte[] data, int index)
    {
        mapWidth = data[index++];
        mapHeight = data[index++];
        tilesetIndex = data[index++];
        // tilesetIndex must be 0-4, the rows of tilesetTable.
        tilesetFrames = tilesetTable[tilesetIndex];
        mapSetting = unsigned(data[index++]);
        byte tileX = data[index++];
        byte tileY = data[index++];
        // A start position that is already set, for example by loadGame, wins over the map's own.
        if(startTileX < 0)
        {
            startTileX = tileX;
            startTileY = tileY;
        }
        index++;
        tileMap = new byte[mapHeight][mapWidth];
        overlayMap = new byte[mapHeight][mapWidth];
        int count = 0;
        for(int row = 0; row < mapHeight; row++)
        {
            for(int col = 0; col < mapWidth; col++)
            {
                tileMap[row][col] = data[index++];
                int type;
                // Tile bytes are read unsigned and shifted down by 8, so byte 20 is type 12 and
                // values 0-7 are not tile types.
                if((type = unsigned(tileMap[row][col]) - 8) >= 0 && tileIsObject[type])
                {
                    count++;
                }
            }
        }
        objectCount = count;
        // Object tiles are moved out of the map into their own lists
        if(objectCount > 0)
        {
            objectX = new byte[count];
            objectY = new byte[count];
            objectType = new byte[count];
            int object = 0;
            for(byte row = 0; row < mapHeight; row++)
            {
                for(byte col = 0; col < mapWidth; col++)
                {
                    int type;
                    if((type = unsigned(tileMap[row][col]) - 8) >= 0 && tileIsObject[type])
                    {
                        objectX[object] = col;
                        objectY[object] = row;
                        objectType[object] = (byte) type;
                        tileMap[row][col] = 0;
                        object++;
                    }
                }
            }
        }
        return index;
    }

    private static int findObject(int tileX, int tileY)
    {
        for(int object = 0; object < objectCount; object++)
        {
            if(objectX[object] == tileX && objectY[object] == tileY)
            {
                return object;
            }
        }
        return -1;
    }

    /**
     * Reads a count byte (0-255), then one flag byte per tile type; bits 1, 2, 4 and 8 fill the
     * four flag arrays.
     */
    private static int readTileFlags(byte[] data, int index)
    {
        int value = unsigned(data[index++]);
        tileTypeCount = value;
        int count = value;
        tileFlag1 = new boolean[value];
        tileFlag2 = new boolean[count];
        tileFlag4 = new boolean[count];
        tileIsObject = new boolean[count];
        for(int type = 0; type < count; type++)
        {
            byte flags;
            if(((flags = data[index++]) & 1) != 0)
            {
                tileFlag1[type] = true;
            }
            else
            {
                tileFlag1[type] = false;
            }
            if((flags & 2) != 0)
            {
                tileFlag2[type] = true;
            }
            else
            {
                tileFlag2[type] = false;
            }
            if((flags & 4) != 0)
            {
                tileFlag4[type] = true;
            }
            else
            {
                tileFlag4[type] = false;
            }
            if((flags & 8) != 0)
            {
                tileIsObject[type] = true;
            }
            else
            {
                tileIsObject[type] = false;
            }
        }
        return index;
    }
}
