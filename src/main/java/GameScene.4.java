import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene extends GameCanvas
{
    public static byte state = 0;
    public static byte initialPhase = 3;
    private static byte mode = 0;
    public static int jpadPressed = 0;
    private static boolean needUpdateMapList;
    private static boolean drawBackground = true;
    private static boolean pauseLatched = true;
    private static boolean touchPad = false;
    private static byte roomCol = -1;
    private static byte roomRow = -1;
    private static int worldCol;
    private static int worldRow;
    private static byte entryCol;
    private static byte entryRow;
    private static byte T_SPRDIR = 2;
    private static boolean inMenu = false;
    private static boolean introDone = false;
    public static int timeSinceHit;
    private static boolean hudVisible = true;
    private static boolean levelCleared = false;
    /**
     * Four walk frames per direction, with the first frame repeated between the two steps.
     */
    private static final short[][] DIR_ANIM = {{240, 241, 240, 242}, {237, 238, 237, 239}, {231, 232, 231, 233},
            {234, 235, 234, 236}};
    private static final short[] BLINK_FRAMES = {166, 164};
    /**
     * Paired by index with BLINK_FRAMES.
     */
    private static final short[] BLINK_DELAYS = {200, 1500};
    private static final short[] CURSOR_FRAMES = {163, 164, 166};
    private static byte heroActorIndex = -1;
    private static boolean bossActive = false;
    private static int lives;
    private static int initialLives = 4;
    public static boolean inGame = false;
    private static int fortressSlot = -1;
    private static int fortressStep = -1;
    /**
     * Index of the opposite direction: 0 pairs with 2, and 1 with 3.
     */
    private static final byte[] OPPOSITE_DIR = {2, 3, 0, 1};
    private static int gameMode = 0;
    private static byte pendingState;
    private static final byte[] MENU_ICONS = {13, 12, 17, 18, 17};
    private static boolean firstCutsceneDone;
    public static int currentScreen = -1;
    public static int lastScreen = -1;
    private static int elapsedMs;
    public static int visitedScreens = 0;
    private static byte[][] mapLayers;
    /**
     * Script resource per screen, indexed by screen number; -1 means none.
     */
    private static final int[] R_SCRIPT = {61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80,
            -1, -1};
    private static byte prevState;
    private static short[] T_TILE;
    /**
     * Indexed by prevState.
     */
    private static final int[] R_INFOTEXT = {35, 33, 36, 34, 37};
    private static int T_COL = -1;
    private static boolean[] tileFlags;
    private static byte[] objectSprites;
    private static OptionList selectedOptions = null;
    private static int intersectX;
    private static int intersectY;
    private static int T_W;
    private static int T_H;
    private static int T_HW;
    private static int T_HH;
    private static int T_WIDTH;
    private static int T_HEIGHT;
    private static int tileDrawXStart;
    private static int tileDrawYStart;
    public static Image gMap;
    public static Graphics work;
    private static boolean inDrawing = false;
    private static boolean redrawQueued = false;
    private static byte[][] actorTable;
    public static int switchMusic;
    private static byte[] T_MAX;
    private static int visitedCount;
    private static int tileAnimFrame;
    public static int tileAnimClock;
    private static boolean heroIsFalling;
    public static boolean heroIsDead;
    public static int heroX;
    public static int heroY;
    public static int heroVX;
    public static int heroDirHori;
    public static int heroVY;
    public static int menuSelection;
    private static byte[] roomList;
    private static boolean[] discoveredRoom;
    private static int statusEffectTimer;
    private static int currentFrame;
    private static byte[] heroLogMsg;
    private static int statusEffectsBitmask;
    private static boolean recency;
    private static boolean heroStandsOnGround;
    private static boolean optionsChanged;
    private static boolean langSelected;
    private static boolean diffSelected;
    private static Animator dartAnim;
    private static int pauseTimer;
    private static boolean heroAttacking;
    private static int heroHealth;
    public static int heroLevel;
    public static boolean hasProjectile;
    private static boolean menuDone;
    private static boolean envTriggered;
    private static int climbState;
    private static int climbStateTimer;
    private static int envDamageTimer;
    private static boolean hasBow;
    private static int heroAttackCooldown;
    private static int heroShootCooldown;
    private static int heroHolyShieldCooldown;
    private static int loseFocusTimer;
    private static byte bombState;
    private static boolean waitingForHolyAim;
    private static boolean lastHolyRelease;
    private static boolean demoQuit;
    private static boolean heroFacingLeft;
    private static boolean hasRelic;
    private static int autoJumpScreenSeq;
    private static int autoJumpStep;
    private static boolean hudEnabled;
    private static boolean lockUp;
    private static boolean cutSceneActive;
    private static int subTimer;

    //重置游戏状态
    public static final void reset2() {
        state = 0;
        initialPhase = 3;
        roomCol = -1;
        roomRow = -1;
        T_SPRDIR = 2;
        inMenu = false;
        introDone = false;
        timeSinceHit = 0;
        hudVisible = true;
        levelCleared = false;
        heroActorIndex = -1;
        bossActive = false;
        // Lives return to initialLives, which reset2 itself does not change.
        lives = initialLives;
        langSelected = false;
        diffSelected = false;
        optionsChanged = false;
        fortressSlot = -1;
        fortressStep = -1;
        lastScreen = -1;
        touchPad = false;
        pauseLatched = true;
        gameMode = 0;
        elapsedMs = 0;
        visitedScreens = 0;
        visitedCount = 0;
        // T_MAX must already be allocated.
        for (int i = 0; i < T_MAX.length; i++) {
            T_MAX[i] = -1;
        }
        tileAnimFrame = 0;
        tileAnimClock = 0;
        heroIsDead = false;
        heroIsFalling = false;
        heroX = 0;
        heroY = 0;
        heroVX = 0;
        heroVY = 0;
        heroDirHori = 0;
        pauseTimer = 0;
        heroHealth = 0;
        heroAttacking = false;
        heroLevel = 0;
        hasProjectile = false;
        menuDone = true;
        recency = false;
        heroStandsOnGround = true;
        statusEffectsBitmask = 0;
        heroLogMsg = null;
        statusEffectTimer = 0;
        currentFrame = 0;
        // Without a loaded room list, the previous discoveredRoom array is kept.
        if (roomList != null) {
            discoveredRoom = new boolean[roomList.length];
        }
        climbState = 0;
        climbStateTimer = 0;
        envDamageTimer = 0;
        envTriggered = false;
        heroAttackCooldown = 0;
        heroShootCooldown = 0;
        heroHolyShieldCooldown = 0;
        loseFocusTimer = 0;
        bombState = 3;
        waitingForHolyAim = false;
        lastHolyRelease = true;
        demoQuit = false;
        hasBow = false;
        heroFacingLeft = false;
        hasRelic = false;
        autoJumpScreenSeq = 0;
        autoJumpStep = 0;
        hudEnabled = true;
        lockUp = false;
        cutSceneActive = false;
        subTimer = 0;
    }

    //进入游戏
    public static final void enterScreen(int screen) {
        firstCutsceneDone = false;
        selectedOptions = null;
        jpadPressed = 0;
        // Screen 16 always starts paused. Screen 5 does so only the first time after reset2 sets
        // menuDone.
        if (screen == 16) {
            pauseLatched = true;
        } else {
            pauseLatched = false;
        }
        if (screen == 5 && menuDone) {
            menuDone = false;
            pauseLatched = true;
        }
        pauseTimer = 0;
        // initialPhase, set by changeScreen, picks the entry phase: 3 builds the layout and the
        // dart animator, and 2 clears the menu selection.
        state = initialPhase;
        if (state == 3) {
            initLayout();
            dartAnim = new Animator(400, 3, 6, 0, 0, 6);
        }
        if (state == 2) {
            menuSelection = -1;
        }
    }

    //载入游戏关卡
    public static final void loadScreen(int screen) {
        currentScreen = screen;
        switchMusic = 1;
        drawBackground = true;
        // The flag table from resource 81 is read once, while T_COL is still negative.
        if (T_COL < 0) {
            Resources.load(81);
            byte[] temp = (byte[]) Resources.fetch(81);
            SG_readFlags(temp, SG_readCellGrid(temp, 0));
            Resources.release(81);
        }
        int scriptRes;
        // currentScreen was just set, so this compares screen with the last loaded screen and
        // skips reloading the same one. Screens 20 and 21 have no script, and screen must stay
        // below R_SCRIPT.length.
        if (screen >= 0 && (scriptRes = R_SCRIPT[screen]) >= 0 && currentScreen != lastScreen) {

            Resources.load(scriptRes);
            byte[] temp = (byte[]) Resources.fetch(scriptRes);

            // Screen 19 only reads map bits and leaves lastScreen unchanged, so it is read again
            // on every call.
            if (screen == 19) {
                readMapBits(temp);
            } else {
                lastScreen = currentScreen;
                // Each reader returns the offset where the next section starts, so the three must
                // run in this order on the same array.
                loadObjects(temp, loadCells(temp, readMap(temp, 0)));
                buildIndexTables();
                Resources.release(scriptRes);
                applyCommands();
                // Runs after applyCommands, so it uses roomCol and roomRow as they stand after the
                // commands.
                setPosition(roomCol, roomRow);
                chooseDirection2();
                resetState();
                if (currentScreen == 14) saveState();
            }
        }
        // Info text is loaded for every screen except 19, 20 and 21, indexed by prevState, which
        // must be 0..4.
        if (currentScreen != 20
                && currentScreen != 19
                && currentScreen != 21
                && prevState >= 0 && R_INFOTEXT[prevState] >= 0) {
            Resources.load(R_INFOTEXT[prevState]);
        }
    }

    /**
     * Sets T_SPRDIR from the cells around entryCol and entryRow: 2 for a match above, 4 below, 1
     * left, 3 right. Later checks win, and item codes win over tile types. With no match, T_SPRDIR
     * keeps its previous value.
     */
    private static void chooseDirection2() {
        byte col = entryCol;
        byte row = entryRow;
        // Tile types are stored 8 above the codes compared here, matching the -8 used in
        // drawRegion.
        int i = tileTypeAt(col, row - 1) - 8;
        if (i == 71 || i == 70 || i == 32 || i == 14 || i == 26 || i == 12) {
            T_SPRDIR = 2;
        }
        i = tileTypeAt(col, row + 1) - 8;
        if (i == 71 || i == 70 || i == 32 || i == 14 || i == 26 || i == 12) {
            T_SPRDIR = 4;
        }
        i = tileTypeAt(col - 1, row) - 8;
        if (i == 73 || i == 74 || i == 29 || i == 28) {
            T_SPRDIR = 1;
        }
        i = tileTypeAt(col + 1, row) - 8;
        if (i == 73 || i == 74 || i == 29 || i == 28) {
            T_SPRDIR = 3;
        }
        i = findItemCode(col, row - 1, false);
        if (i == 71 || i == 70 || i == 32 || i == 14 || i == 26 || i == 12) {
            T_SPRDIR = 2;
        }
        i = findItemCode(col, row + 1, false);
        if (i == 71 || i == 70 || i == 32 || i == 14 || i == 26 || i == 12) {
            T_SPRDIR = 4;
        }
        i = findItemCode(col - 1, row, false);
        if (i == 73 || i == 74 || i == 29 || i == 28) {
            T_SPRDIR = 1;
        }
        i = findItemCode(col + 1, row, false);
        if (i == 73 || i == 74 || i == 29 || i == 28) {
            T_SPRDIR = 3;
        }
    }

    private static void setPosition(int col, int row) {
        // Cells are 16 pixels with 8 fractional bits. Column 3 becomes 48 pixels, stored as 12288.
        worldCol = col * 16 << 8;
        worldRow = row * 16 << 8;
        updateTilePosition();
        updateCamera();
        if (heroActorIndex != -1) {
            // actorTable row 1 holds the column and row 0 holds the row, both as bytes, so cell
            // indices above 127 wrap.
            actorTable[1][heroActorIndex] = (byte) col;
            actorTable[0][heroActorIndex] = (byte) row;
            // A direction of 0 is left as is; any other direction is replaced by T_SPRDIR.
            if (actorTable[3][heroActorIndex] != 0) {
                actorTable[3][heroActorIndex] = T_SPRDIR;
            }
        }
        needUpdateMapList = true;
    }

    private static void setMode(byte newState) {
        state = newState;

        // Dropping the buffer lets the System.gc() below reclaim it.
        work = null;
        gMap = null;
        switchMusic = 5;
        // subTimer restarts only on a real mode change.
        if (mode != newState) {
            mode = newState;
            subTimer = 0;
        }
        System.gc();
        GameController.refreshScreens();
    }

    private static void changeScreen(int screen, byte phase) {
        pause();
        jpadPressed = 0;
        // menuShown is cleared only when neither the old nor the new screen is 19, 20 or 21.
        if (screen != 20 && screen != 19 && screen != 21
                && currentScreen != 20 && currentScreen != 19 && currentScreen != 21) {
            GameController.menuShown = false;
        }
        currentScreen = screen;
        // State stays 0 until enterScreen copies initialPhase into it.
        state = 0;
        initialPhase = phase;

        langSelected = false;
        diffSelected = false;
        optionsChanged = false;

        HudManager.setSlot(20, null);
        HudManager.setSlot(17, null);
    }

    // 整数平方根
    public static final int sqrt(int value) {
        int n = 0;
        int ix = 0x8000;
        int il = 0x0f;

        do {
            // Tries setting bit ix. (2n + ix) * ix is how much n*n grows, written as a shift by il
            // since ix is 2 to the power il.
            int trial = (n << 1) + ix << il--;
            if (value >= trial) {
                n += ix;
                value -= trial;
            }
        } while ((ix >>= 1) != 0);

        return n;
    }

    /*
     * 线段(x1,y1)-(x2,y2)与线段(x3,y3)-(x4,y4)是否相交，交点（按第一条线段计算）存入 intersectX/intersectY
     * */
    private static boolean pointInQuad(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        int denom = x1 * (y4 - y3) + x2 * (y3 - y4) + x4 * (y2 - y1) + x3 * (y1 - y2);
        if (denom == 0) {
            return false;
        }
        int along1 = (x1 * (y4 - y3) + x3 * (y1 - y4) + x4 * (y3 - y1) << 5) / denom;
        int along2 = -(x1 * (y3 - y2) + x2 * (y1 - y3) + x3 * (y2 - y1) << 5) / denom;
        // The point is stored even when the segments miss, as the crossing of the extended lines.
        intersectX = x1 + (along1 * (x2 - x1) >> 5);
        intersectY = y1 + (along1 * (y2 - y1) >> 5);

        // Division truncates toward zero, so a crossing less than 1/32 before a start point rounds
        // to 0 and counts as a hit.
        if (0 <= along1 && along1 <= 32 && 0 <= along2 && along2 <= 32)
            return true;
        else
            return false;
    }

    /**
     * gMap is a width by height ring buffer. T_HW and T_HH are the half sizes used to center the
     * view in drawWrapped. The buffer starts filled black.
     */
    private static void initBuffer(int width, int height, int tileWidth, int tileHeight, int offsetX, int offsetY, int marginX, int marginY) {
        T_W = width;
        T_H = height;
        T_HW = width >> 1;
        T_HH = height >> 1;
        T_WIDTH = tileWidth;
        T_HEIGHT = tileHeight;
        tileDrawXStart = marginX;
        tileDrawYStart = marginY;
        gMap = Image.createImage(width, height);
        if (gMap == null) return;
        work = gMap.getGraphics();
        work.setColor(0);
        work.fillRect(0, 0, width, height);
    }

    // 按环绕方式把缓冲图 gMap 分四块画到 (dstX, dstY)
    private static void drawWrapped(Graphics g, int srcX, int srcY, int dstX, int dstY) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Java's % keeps the sign of srcX, so srcX and srcY are expected to be non-negative here.
        int wrapX = srcX % T_W;
        int wrapY = srcY % T_H;
        int left = wrapX - T_HW;
        int top = wrapY - T_HH;
        int right = wrapX + T_HW;
        int bottom = wrapY + T_HH;
        // The view is exactly one buffer wide and high, so unless wrapX equals T_HW it always
        // crosses a seam, and left <= 0 or right >= T_W holds. Example with T_W 240 and srcX 50:
        // left is -70, so buffer columns 170..239 go to dstX..dstX+69 and columns 0..169 follow
        // them.
        if (left <= 0 && top <= 0) {
            g.setClip(-left + dstX, -top + dstY, T_W + left, T_H + top);
            g.drawImage(gMap, -left + dstX, -top + dstY, 0);
            g.setClip(dstX, -top + dstY, -left, T_H + top);
            g.drawImage(gMap, -T_W - left + dstX, -top + dstY, 0);
            g.setClip(dstX, dstY, -left, -top);
            g.drawImage(gMap, -T_W - left + dstX, -T_H - top + dstY, 0);
            g.setClip(-left + dstX, dstY, T_W + left, -top);
            g.drawImage(gMap, -left + dstX, -T_H - top + dstY, 0);
        } else if (left <= 0 && bottom >= T_H) {
            int overY = bottom - T_H;
            g.setClip(-left + dstX, dstY, T_W + left, T_H - overY);
            g.drawImage(gMap, -left + dstX, -overY + dstY, 0);
            g.setClip(dstX, dstY, -left, T_H - overY);
            g.drawImage(gMap, -T_W - left + dstX, -overY + dstY, 0);
            g.setClip(dstX, T_H - overY + dstY, -left, overY);
            g.drawImage(gMap, -T_W - left + dstX, T_H - overY + dstY, 0);
            g.setClip(-left + dstX, T_H - overY + dstY, T_W + left, overY);
            g.drawImage(gMap, -left + dstX, T_H - overY + dstY, 0);
        } else if (right >= T_W && top <= 0) {
            int overX = right - T_W;
            g.setClip(dstX, -top + dstY, T_W - overX, T_H + top);
            g.drawImage(gMap, -overX + dstX, -top + dstY, 0);
            g.setClip(T_W - overX + dstX, -top + dstY, overX, T_H + top);
            g.drawImage(gMap, T_W - overX + dstX, -top + dstY, 0);
            g.setClip(T_W - overX + dstX, dstY, overX, -top);
            g.drawImage(gMap, T_W - overX + dstX, -T_H - top + dstY, 0);
            g.setClip(dstX, dstY, T_W - overX, -top);
            g.drawImage(gMap, -overX + dstX, -T_H - top + dstY, 0);
        } else {
            int overX = right - T_W;
            int overY = bottom - T_H;
            g.setClip(dstX, dstY, T_W - overX, T_H - overY);
            g.drawImage(gMap, -overX + dstX, -overY + dstY, 0);
            g.setClip(T_W - overX + dstX, dstY, overX, T_H - overY);
            g.drawImage(gMap, T_W - overX + dstX, -overY + dstY, 0);
            g.setClip(T_W - overX + dstX, T_H - overY + dstY, overX, overY);
            g.drawImage(gMap, T_W - overX + dstX, T_H - overY + dstY, 0);
            g.setClip(dstX, T_H - overY + dstY, T_W - overX, overY);
            g.drawImage(gMap, -overX + dstX, T_H - overY + dstY, 0);
        }
        // Restores the caller's clip, which the four quadrant draws overwrote.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * Paints every layer of each cell overlapping the pixel rectangle left..right, top..bottom
     * into the ring buffer through work. The scan is widened by tileDrawXStart and tileDrawYStart
     * cells on each side so that frames larger than a cell are still drawn.
     */
    private static void drawRegion(int left, int top, int right, int bottom) {
        inDrawing = true;
        Graphics g = work;

        int startX = left / T_WIDTH;
        int startY = top / T_HEIGHT;
        int endX = right / T_WIDTH;
        int endY = bottom / T_HEIGHT;
        int maxX = endX - startX + (tileDrawXStart << 1);
        int maxY = endY - startY + (tileDrawYStart << 1);
        int minX;
        // Integer division rounds toward zero, so left = -5 with 16-pixel cells gives startX 0
        // instead of -1. The extra column makes up for that.
        if (left < 0) {
            minX = -1 - tileDrawXStart;
        } else {
            minX = -tileDrawXStart;
        }
        int minY;
        if (top < 0) {
            minY = -1 - tileDrawYStart;
        } else {
            minY = -tileDrawYStart;
        }

        // Pass 0 paints only base tiles, walking backward from the far corner. Pass 1 then paints
        // action tiles, edge pieces and enemies or items on top, in forward order.
        for (int tweakIndex = 0; tweakIndex < 2; tweakIndex++) {
            for (int ty = minY; ty <= maxY; ty++) {
                int yOnMap, xOnMap;
                for (int tx = minX; tx <= maxX; tx++) {

                    if (tweakIndex > 0) {
                        xOnMap = startX + tx;
                        yOnMap = startY + ty;
                    } else {
                        xOnMap = startX + maxX - tx;
                        yOnMap = startY + maxY - ty;
                    }
                    int tileID = maxNeighbor(xOnMap, yOnMap);
                    int tt = tileTypeAt(xOnMap, yOnMap) - 8;

                    for (int layer = 0; layer < 3; layer++) {
                        int tileVal = 0;
                        if (tweakIndex == 0) {
                            if (layer > 0)
                                continue;
                            else {
                                tileVal = T_TILE[tileID];
                                if (tt >= 0) {
                                    // These cell types get the base frame T_TILE[0] underneath
                                    // instead of the base borrowed from their neighbors.
                                    switch (tt) {
                                        case 42:
                                        case 41:
                                        case 48:
                                        case 47:
                                        case 46:
                                        case 40:
                                        case 50:
                                        case 44:
                                        case 62:
                                        case 63:
                                            tileVal = T_TILE[0];
                                            break;
                                    }
                                }
                            }
                        } else {
                            if (layer == 0) {
                                if (tt < 0)
                                    continue;
                                // A negative result means the action tile has nothing to draw.
                                tileVal = remapAction(tt, xOnMap, yOnMap);
                                if (tileVal < 0)
                                    continue;
                            } else if (layer == 1) {
                                if (tt < 0 || tileID == 0)
                                    continue;
                                switch (tt) {
                                    case 43:
                                    case 49:
                                        // 395 and 396 mark a missing base on the left or right,
                                        // and 397 and 398 mark one on the top or bottom. A cell
                                        // with base on both sides gets no edge piece.
                                        if (!hasNeighbor(xOnMap - 1, yOnMap)) {
                                            tileVal = 395;
                                        } else if (!hasNeighbor(xOnMap + 1, yOnMap)) {
                                            tileVal = 396;
                                        } else
                                            continue;
                                        break;
                                    case 42:
                                    case 48:
                                        if (!hasNeighbor(xOnMap, yOnMap - 1)) {
                                            tileVal = 397;
                                        } else if (!hasNeighbor(xOnMap, yOnMap + 1)) {
                                            tileVal = 398;
                                        } else
                                            continue;
                                        break;
                                    case 44:
                                    case 50:
                                        if (!hasNeighbor(xOnMap - 1, yOnMap)) {
                                            tileVal = 395;
                                        } else
                                            continue;
                                        break;
                                    default:
                                        continue;
                                }
                            } else {
                                int idx = findEnemy(xOnMap, yOnMap);
                                if (idx >= 0) {
                                    tileVal = objectSprites[idx];
                                    // Frames 59 and 81 swap depending on whether the cell has base
                                    // under it. The choice is written back to objectSprites, so it
                                    // persists after this draw.
                                    if (tileVal == 59 || tileVal == 81) {
                                        if (tileID == 0) {
                                            tileVal = 81;
                                        } else {
                                            tileVal = 59;
                                        }
                                        objectSprites[idx] = (byte) tileVal;
                                    }
                                } else {
                                    if (tileID == 0)
                                        continue;
                                    tileVal = findItemCode(xOnMap, yOnMap, true);
                                    if (tileVal < 0) {
                                        continue;
                                    }
                                }
                            }
                        }

                        // Attributes 2 to 5 are read as the frame's width, height, and the x and y
                        // offset of its anchor.
                        int offX = Resources.attribute(tileVal, 4);
                        int offY = Resources.attribute(tileVal, 5);
                        int w = Resources.attribute(tileVal, 2);
                        int h = Resources.attribute(tileVal, 3);

                        int ox1 = xOnMap * T_WIDTH - offX;
                        int oy1 = yOnMap * T_HEIGHT - offY;
                        // extraW..extraW1 is the part of the frame, in frame pixels, that lies
                        // inside left..right. Frames wholly outside are skipped. Example: a frame
                        // at ox1 90 with width 32, and left 100, right 200, gives extraW 10 and
                        // maxW 22.
                        int extraW = left - ox1;
                        if (extraW < 0)
                            extraW = 0;
                        int extraW1 = right - ox1 + 1;
                        if (extraW1 > w)
                            extraW1 = w;
                        int maxW = extraW1 - extraW;
                        if (ox1 + extraW + maxW < left || ox1 + extraW > right)
                            continue;

                        int extraH = top - oy1;
                        if (extraH < 0)
                            extraH = 0;
                        int extraH1 = bottom - oy1 + 1;
                        if (extraH1 > h)
                            extraH1 = h;
                        int maxH = extraH1 - extraH;
                        if (oy1 + extraH + maxH < top || oy1 + extraH > bottom)
                            continue;

                        // Adding T_W once maps world pixels into the ring buffer only while ox1 >=
                        // -T_W, and likewise oy1 >= -T_H.
                        int nx1 = (ox1 + T_W) % T_W;
                        int ny1 = (oy1 + T_H) % T_H;

                        int diff = (nx1 + extraW + maxW);
                        setClipRect(g, nx1 + extraW, ny1 + extraH, maxW, maxH);

                        Resources.drawFrame(nx1 + offX, ny1 + offY, tileVal, g);
                        boolean needX = false, needY = false;

                        // A frame crossing the right seam is drawn again shifted by -T_W, so its
                        // overflow lands at the buffer's left edge. The bottom seam is handled the
                        // same way below.
                        if (diff >= T_W) {
                            if (nx1 + extraW < T_W) {
                                setClipRect(g, 0, ny1 + extraH, nx1 + extraW + maxW - T_W, maxH);
                            } else {
                                setClipRect(g, nx1 + extraW - T_W, ny1 + extraH, maxW, maxH);
                            }
                            Resources.drawFrame(nx1 - T_W + offX, ny1 + offY, tileVal, g);
                            needX = true;
                        }
                        diff = (ny1 + extraH + maxH);
                        if (diff >= T_H) {
                            if (ny1 + extraH < T_H) {
                                setClipRect(g, nx1 + extraW, 0, maxW, ny1 + extraH + maxH - T_H);
                            } else {
                                setClipRect(g, nx1 + extraW, ny1 + extraH - T_H, maxW, maxH);
                            }
                            Resources.drawFrame(nx1 + offX, ny1 - T_H + offY, tileVal, g);
                            needY = true;
                        }

                        // A frame crossing both seams also needs its corner piece drawn at the top
                        // left of the buffer.
                        if (needX && needY) {
                            int cx, cw, cy, ch;
                            if (nx1 + extraW < T_W) {
                                cx = 0;
                                cw = nx1 + extraW + maxW - T_W;
                            } else {
                                cx = nx1 + extraW - T_W;
                                cw = maxW;
                            }
                            if (ny1 + extraH < T_H) {
                                cy = 0;
                                ch = ny1 + extraH + maxH - T_H;
                            } else {
                                cy = ny1 + extraH - T_H;
                                ch = maxH;
                            }
                            setClipRect(g, cx, cy, cw, ch);
                            Resources.drawFrame(-T_W + nx1 + offX, -T_H + ny1 + offY, tileVal, g);
                        }
                    }
                }
            }
        }
        inDrawing = false;
    }

    /**
     * Values below 8 are base tiles and are returned as they are. The listed cell types take their
     * base from the cell to the right, below, or diagonally below right, following such cells
     * until a non-listed one. Other cells take the highest base 1..7 among their eight neighbors,
     * or 0 if there is none.
     */
    private static int maxNeighbor(int xOnMap, int yOnMap) {
        int tile = tileTypeAt(xOnMap, yOnMap);
        if (tile < 8)
            return tile;

        int i;
        switch (tile - 8) {
            case 40:
            case 46:
                i = maxNeighbor(xOnMap + 1, yOnMap + 1);
                return i;
            case 42:
            case 41:
            case 48:
            case 47:
                i = maxNeighbor(xOnMap + 1, yOnMap);
                return i;
            case 43:
            case 45:
            case 49:
            case 51:
                i = maxNeighbor(xOnMap, yOnMap + 1);
                return i;
            case 44:
            case 50:
                i = maxNeighbor(xOnMap, yOnMap + 1);
                return i;
        }

        int tt = 0;
        for (int rowL = -1; rowL < 2; rowL++) {
            for (int colL = -1; colL < 2; colL++) {
                int left = tileTypeAt(xOnMap + colL, yOnMap + rowL);
                if (left > 0 && left < 8) {
                    if (tt < left) tt = left;
                }
            }
        }
        return tt;
    }

    /**
     * True when the cell is a base tile above 0 or borrows one from its neighbors.
     */
    private static boolean hasNeighbor(int xOnMap, int yOnMap) {
        if (maxNeighbor(xOnMap, yOnMap) > 0)
            return true;
        return false;
    }


}
