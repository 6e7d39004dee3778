import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Board objects and their triggers, the end-of-game summary, the scrollable message panel
// and the message queue. Other members of this class are declared in the remaining source files.
public final class GameScene extends GameCanvas {
    public static byte state = 0;
    private static byte prevState = 0;
    public static int keyMask = 0;
    private static int viewHeight;
    private static boolean dirty = false;
    private static int[] camera = new int[4];
    private static byte cursorRow = -1;
    private static byte cursorX;
    private static byte cursorY;
    private static byte facing = 2;
    private static boolean hasMoved = false;
    public static int moveCount;
    private static boolean enabled = true;
    private static final short[][] padFrames = {{240, 241, 240, 242}, {237, 238, 237, 239}, {231, 232, 231, 233},
            {234, 235, 234, 236}};
    private static final short[] delays = {200, 1500};
    private static final short[] effectFrames = {163, 164, 166};
    public static boolean overlayActive = false;
    private static boolean ballFlag;
    private static int frameTime;
    public static int time = 0;
    public static boolean idle = true;
    private static byte[][] tiles;
    private static byte mapWidth;
    private static byte mapHeight;
    private static boolean drawing = false;
    // segments[0] holds the rows, segments[1] the columns
    private static byte[][] segments;
    private static int segmentCount;
    private static boolean stepped;
    private static boolean blocked;
    // screen rectangles of the four HUD slots
    private static int slotX0;
    private static int slotX1;
    private static int slotX2;
    private static int slotX3;
    private static int slotY0;
    private static int slotY1;
    private static int slotY2;
    private static int slotY3;
    private static int slotW0;
    private static int slotW1;
    private static int slotW2;
    private static int slotW3;
    private static int slotH0;
    private static int slotH1;
    private static int slotH2;
    private static int slotH3;
    private static boolean add;
    public static int sound;
    private static long lastTime;
    private static boolean finished;
    public static int level;
    private static byte[][] columnLetters;
    private static int objectCount;
    private static byte[] respawnIndices;
    private static byte[] eventIndices;
    private static byte[] endPointIndices;
    private static byte[] spawnerIndices;
    private static int respawnCount;
    private static int eventCount;
    private static int endPointCount;
    private static int spawnerCount;
    /**
     * Per-object pressed state, used by updateTriggers to act only on changes.
     */
    private static boolean[] triggered;
    private static final byte[] triggerMasks;
    private static final byte[] respawnTypes;
    private static final byte[] paramSizes;
    private static int threadedCount;
    private static byte[] threaded;
    private static final int[] blockLimits;
    private static final int[] moveLimits;
    private static final int[] scoreLimits;
    private static final int[] timerLimits;
    private static final int[] matchLimits;
    private static final String[] ranks;
    private static boolean[] hintShown;
    private static byte[] hintX;
    private static byte[] hintY;
    private static byte[] hintDir;
    private static boolean[] hintOnHud;
    private static final short[] hintFrames;
    private static final int arrowUpSprite;
    private static final int arrowDownSprite;
    private static MenuPanel[] panelItems;
    private static int topPad;
    private static int panelWidth;
    private static int panelTop;
    private static int right;
    private static int scrollOffset;
    private static int maxScroll;
    /**
     * Message queue: blockGrid[0] is the one shown, and blockCount entries are in use.
     */
    public static MenuPanel[][] blockGrid;
    public static int blockCount;
    public static boolean blockActive;
    private static byte blockSeed;
    private static int[] animX;
    private static int[] animY;
    private static byte[] animState;
    private static int[] animTimer;
    private static final short[][] alternateSprites;
    public static int blockIndex;
    public static int dialogTimer;
    private static int bestScore2;
    private static int bestMatch;
    private static int dialogTimerB;

    /**
     * Reads the object table starting at pos: an unsigned count, then that many records copied
     * into columnLetters. Returns the position just after the last record. Each record needs at
     * least one parameter, since byte 6, the first parameter's type byte, is read as the object
     * type.
     */
    private static int loadObjects(byte[] data, int pos) {
        int count = toUnsigned(data[pos++]);
        objectCount = count;
        columnLetters = new byte[count][];
        triggered = new boolean[count];
        for (int obj = 0; obj < count; obj++) {
            // six header bytes, then the parameters
            int size = 6;
            // Byte 5 counts the parameters. Each one takes objectSize bytes plus one for its type
            // byte.
            byte paramCount = data[pos + 5];
            for (int k = 0; k < paramCount; k++) {
                size += objectSize(data, pos + size) + 1;
            }
            columnLetters[obj] = new byte[size];
            for (int k = 0; k < size; k++) {
                columnLetters[obj][k] = data[pos + k];
            }
            triggered[obj] = false;
            pos += size;
        }
        return pos;
    }

    /**
     * Two passes: the first counts each kind so the arrays are sized exactly, the second fills
     * them. A kind with no objects gets null, so readers must loop on the count, not on the array.
     * One object can be in respawnIndices and in one of the other lists at the same time.
     */
    private static void buildIndexTables() {
        int spawners = 0;
        int events = 0;
        int respawns = 0;
        int endPoints = 0;
        for (int objIter = 0; objIter < objectCount; objIter++) {
            byte type;
            if ((type = columnLetters[objIter][6]) == 24) {
                events++;
            }
            if (type == 16) {
                spawners++;
            }
            if (type == 28) {
                endPoints++;
            }
            if (respawnTypes[type] >= 0) {
                respawns++;
            }
        }
        eventCount = events;
        spawnerCount = spawners;
        endPointCount = endPoints;
        respawnCount = respawns;
        if (events == 0) {
            eventIndices = null;
        } else {
            eventIndices = new byte[events];
        }
        if (spawners == 0) {
            spawnerIndices = null;
        } else {
            spawnerIndices = new byte[spawners];
        }
        if (endPoints == 0) {
            endPointIndices = null;
        } else {
            endPointIndices = new byte[endPoints];
        }
        if (respawns == 0) {
            respawnIndices = null;
        } else {
            respawnIndices = new byte[respawns];
        }
        int S = 0, Y = 0, D = 0, V = 0;
        for (int objIter = 0; objIter < objectCount; objIter++) {
            byte type;
            if ((type = columnLetters[objIter][6]) == 24) {
                // Indices are stored as bytes and read back with toUnsigned, which covers the 255
                // objects an unsigned count byte allows.
                eventIndices[Y++] = (byte) objIter;
            }
            if (type == 16) {
                spawnerIndices[S++] = (byte) objIter;
            }
            if (type == 28) {
                endPointIndices[V++] = (byte) objIter;
            }
            if (respawnTypes[type] >= 0) {
                respawnIndices[D++] = (byte) objIter;
            }
        }
    }

    /**
     * Returns the payload length of the parameter whose type byte is at pos, not counting that
     * byte. paramSizes gives the fixed lengths; a negative entry marks a type sized from its
     * contents.
     */
    private static int objectSize(byte[] data, int pos) {
        byte type = data[pos++];
        int result;
        if ((result = paramSizes[type]) >= 0) {
            return result;
        }
        // Type 13 carries its own length: three bytes plus the count in its third payload byte, so
        // a count of 4 gives 7.
        if (type == 13) {
            result = 2 + (1 + data[pos + 2]);
        } else if (type == 27) {
            // For type 27 the first payload byte picks the length: 0 gives 2, 1 gives 5, and
            // anything else gives 3.
            if (data[pos] == 0) {
                result = 2;
            } else if (data[pos] == 1) {
                result = 5;
            } else {
                result = 3;
            }
        }
        return result;
    }

    private static void tickTimers(int dt) {
        for (int i = 0; i < eventCount; i++) {
            int j = toUnsigned(eventIndices[i]);
            if ((columnLetters[j][4] & 2) != 0) {
                byte[] entry = columnLetters[j];
                // remaining time, stored big-endian in bytes 7..10
                int remaining;
                // Counting stops once the value is zero or below, so a timer fires exactly once.
                // With remaining 150 and dt 200 the stored value becomes -50, pushEntry runs, and
                // later ticks skip it.
                if ((remaining = toUnsigned(entry[7]) << 24 | toUnsigned(entry[8]) << 16 | toUnsigned(entry[9]) << 8
                        | toUnsigned(entry[10])) > 0) {
                    int left = remaining - dt;
                    entry[7] = (byte) (left >> 24 & 0xff);
                    entry[8] = (byte) (left >> 16 & 0xff);
                    entry[9] = (byte) (left >> 8 & 0xff);
                    entry[10] = (byte) (left & 0xff);
                    if (left <= 0) {
                        pushEntry(j, (byte) -1);
                    }
                }
            }
        }
    }

    private static void expireObjects() {
        for (int i = 0; i < endPointCount; i++) {
            int j = toUnsigned(endPointIndices[i]);
            if ((columnLetters[j][4] & 2) != 0) {
                byte t = columnLetters[j][7];
                int current = maxNeighbor((int) columnLetters[j][0], (int) columnLetters[j][1]);
                // A threshold of zero fires only when maxNeighbor returns zero. Any other
                // threshold fires once the neighbour value reaches it. Clearing bit 2 afterwards
                // makes each end point fire once.
                if ((t != 0 || current == 0) && t <= current) {
                    pushEntry(j, (byte) -1);
                    columnLetters[j][4] &= ~2;
                }
            }
        }
    }

    private static void updateTriggers() {
        for (int i = 0; i < spawnerCount; i++) {
            int j = toUnsigned(spawnerIndices[i]);
            if ((columnLetters[j][4] & 2) != 0) {
                byte[] entry = columnLetters[j];
                byte left = entry[0];
                byte top = entry[1];
                byte width = entry[2];
                byte height = entry[3];
                boolean pressed = false;
                for (byte row = top; row < top + height; row++) {
                    for (byte col = left; col < left + width; col++) {
                        if (col >= 0 && row >= 0 && col < mapWidth && row < mapHeight) {
                            if (tileTypeAt(col, row) >= 8) {
                                pressed = true;
                            }
                            if (findEnemy(col, row) >= 0) {
                                pressed = true;
                            }
                        }
                    }
                }
                if (cursorX >= left && cursorY >= top && cursorX <= left + width - 1 && cursorY <= top + height - 1) {
                    pressed = true;
                }
                // The last segment is left out, so every segment except the final one counts as
                // pressing an area.
                for (int s = 0; s < segmentCount - 1; s++) {
                    byte segX = segments[1][s];
                    byte segY = segments[0][s];
                    if (segX >= left && segY >= top && segX <= left + width - 1 && segY <= top + height - 1) {
                        pressed = true;
                    }
                }
                byte targetX = entry[7];
                byte targetY = entry[8];
                // When nothing is inside the area, anything still standing on the target tile
                // keeps it pressed, so the tile is not put back underneath an object or enemy.
                if (!pressed) {
                    if (objectAt(targetX, targetY, (byte) -1) >= 0) {
                        pressed = true;
                    }
                    if (findEnemy(targetX, targetY) >= 0) {
                        pressed = true;
                    }
                }
                // Work happens only when the state changes. triggered[j] makes a press call
                // pushEntry once, and a release puts the saved tile back. enqueue and dirty are
                // reached only on these changes.
                if (pressed) {
                    if (triggered[j]) {
                        continue;
                    }
                    pushEntry(j, (byte) -1);
                    // remember the tile under the target and clear it
                    entry[9] = tiles[targetY][targetX];
                    tiles[targetY][targetX] = 0;
                    triggered[j] = true;
                } else {
                    if (!triggered[j]) {
                        continue;
                    }
                    tiles[targetY][targetX] = entry[9];
                    triggered[j] = false;
                }
                enqueue(targetX, targetY);
                dirty = true;
            }
        }
    }

    private static boolean hitObjects(int x_block, int z, int y_next, boolean touchStart, byte result) {
        boolean hit = false;
        for (int i = 0; i < objectCount; i++) {
            byte X;
            byte type;
            // Types 16, 28 and 24 are handled by updateTriggers, expireObjects and tickTimers, so
            // they are left out here.
            if (((X = columnLetters[i][4]) & 2) != 0 && (type = columnLetters[i][6]) != 16 && type != 28
                    && type != 24) {
                if (touchStart) {
                    // On a touch start, only objects with bit 0x80 of byte 4 set are considered,
                    // and objects already listed in threaded are skipped.
                    if ((X & ~0x7f) == 0) {
                        continue;
                    }
                    boolean isThreaded = false;
                    for (int j = 0; j < threadedCount; j++) {
                        if (toUnsigned(threaded[j]) == i) {
                            isThreaded = true;
                            break;
                        }
                    }
                    if (isThreaded) {
                        continue;
                    }
                }
                // Bit 0x40 picks which results an object answers: with it set, only result >= 0;
                // without it, only result < 0.
                if (((X & 0x40) != 0 || result < 0) && ((X & 0x40) == 0 || result >= 0)) {
                    byte ox = columnLetters[i][0];
                    byte oy = columnLetters[i][1];
                    byte ow = columnLetters[i][2];
                    byte oh = columnLetters[i][3];
                    // Type 10 also needs hasNeighbor at its origin. y_next is a 1-based index into
                    // triggerMasks; zero or below matches any mask.
                    if ((type != 10 || hasNeighbor(ox, oy)) && x_block >= ox && z >= oy && x_block <= ox + ow - 1
                            && z <= oy + oh - 1 && (y_next <= 0 || (X & triggerMasks[y_next - 1]) != 0)) {
                        pushEntry(i, result);
                        hit = true;
                    }
                }
            }
        }
        // True when at least one object was pushed.
        return hit;
    }

    private static void showStats() {
        String title = pickRank();
        int seconds;
        // time is in milliseconds. For example, 3,725,000 gives 3725 s, shown as "1h 2m 5s".
        int hours = (seconds = time / 1000) / 3600;
        int rest;
        int minutes = (rest = seconds - hours * 60 * 60) / 60;
        String elapsed = new StringBuffer().append(hours).append("h ").append(minutes).append("m ")
                .append(rest - minutes * 60).append("s").toString();
        // The order of params must match the placeholders of text 246.
        String[] params = new String[7];
        params[0] = elapsed;
        params[1] = new StringBuffer().append("").append(blockIndex).toString();
        params[2] = new StringBuffer().append("").append(moveCount).toString();
        params[3] = new StringBuffer().append("").append(bestScore2).toString();
        params[4] = new StringBuffer().append("").append(dialogTimerB).toString();
        params[5] = new StringBuffer().append("").append(bestMatch).toString();
        params[6] = title;
        pushText(246, params, -1);
    }

    private static String pickRank() {
        int i = 0;
        for (int k = 0; k < 6; k++) {
            if (blockIndex > blockLimits[k]) {
                i = 0 + k;
                break;
            }
        }
        for (int k = 0; k < 6; k++) {
            // Moves count the other way: a lower moveCount passes a limit.
            if (moveCount < moveLimits[k]) {
                i += k;
                break;
            }
        }
        for (int k = 0; k < 6; k++) {
            if (bestScore2 > scoreLimits[k]) {
                i += k;
                break;
            }
        }
        for (int k = 0; k < 6; k++) {
            if (dialogTimerB > timerLimits[k]) {
                i += k;
                break;
            }
        }
        for (int k = 0; k < 6; k++) {
            if (bestMatch > matchLimits[k]) {
                i += k;
                break;
            }
        }
        int rank;
        // Each of the five stats adds the index, 0 to 5, of the first limit it passes, or 0 if it
        // passes none, so the sum runs from 0 to 25. A sum of 7 gives (7 + 3) / 5 = 2. The result
        // is capped at the last rank.
        if ((rank = (i + 3) / 5) > ranks.length - 1) {
            rank = ranks.length - 1;
        }
        return ranks[rank];
    }

    private static void drawSprites(Graphics g, boolean canBlock) {
        // With canBlock false only board hints are drawn; with it true only HUD hints are drawn.
        for (int i = 0; i < hintShown.length; i++) {
            if (hintShown[i]) {
                if (!hintOnHud[i] && !canBlock) {
                    // Tile coordinates times 16, minus 8, placed relative to the camera centre at
                    // camera[0], camera[1].
                    int screenX = hintX[i] * 16 - 8 - camera[0] + (WIDTH >> 1);
                    int screenY = hintY[i] * 16 - 8 - camera[1] + (viewHeight >> 1);
                    int swing;
                    // This is a triangle wave over one second. frameTime / 50 % 20 runs from 0 to
                    // 19 and folds back above 10, so frameTime 750 gives 15 and a swing of 5
                    // pixels.
                    if ((swing = frameTime / 50 % 20) > 10) {
                        swing = 10 - (swing - 10);
                    }
                    byte dir = hintDir[i];
                    int swingX = 0;
                    int swingY = 0;
                    if (dir == 3) {
                        swingX = 1;
                    } else if (dir == 1) {
                        swingX = -1;
                    } else if (dir == 4) {
                        swingY = 1;
                    } else if (dir == 2) {
                        swingY = -1;
                    }
                    screenX += swingX * swing;
                    screenY += swingY * swing;
                    g.setClip(0, 0, WIDTH, viewHeight - 1);
                    // hintDir must be 1 to 4, because it indexes hintFrames from 0.
                    SpriteRenderer.drawSprite(screenX, screenY, hintFrames[hintDir[i] - 1], g);
                } else if (hintOnHud[i] && canBlock) {
                    // Set on every frame in which a HUD hint is handled.
                    sound = 1;
                    // blinking frame around the HUD slot
                    if (frameTime % 500 <= 300) {
                        int bx1;
                        int by;
                        int x2;
                        int y2;
                        if (hintX[i] == 0) {
                            bx1 = slotX0;
                            by = slotY0;
                            x2 = slotW0;
                            y2 = slotH0;
                        } else if (hintX[i] == 1) {
                            bx1 = slotX1;
                            by = slotY1;
                            x2 = slotW1;
                            y2 = slotH1;
                        } else if (hintX[i] == 2) {
                            bx1 = slotX2;
                            by = slotY2;
                            x2 = slotW2;
                            y2 = slotH2;
                        } else {
                            bx1 = slotX3;
                            by = slotY3;
                            x2 = slotW3;
                            y2 = slotH3;
                        }
                        // Grow the rectangle by one pixel on each side so the frame lies around
                        // the slot, not over it.
                        bx1--;
                        by--;
                        x2 += 2;
                        y2 += 2;
                        g.setColor(10625305);
                        g.fillRect(bx1, by, x2, 1);
                        g.fillRect(bx1, by, 1, y2);
                        g.fillRect(bx1, by + y2 - 1, x2, 1);
                        g.fillRect(bx1 + x2 - 1, by, 1, y2);
                    }
                }
            }
        }
    }

    /**
     * Sets up the panel. The width is that of the widest item, and items are stacked with a 2 px
     * gap. height is the visible content height, capped so the panel, its 8 px margin and two font
     * lines still fit on the screen. Resets scrolling and key input and leaves idle false.
     */
    private static void showItems(MenuPanel[] items, int height) {
        int i;
        int width = 0;
        int totalHeight = 0;
        for (i = 0; i < items.length; i++) {
            if (width < items[i].width) {
                width = items[i].width;
            }
            totalHeight += items[i].height + 2;
        }
        // Drop the gap after the last item. An empty array leaves -2.
        totalHeight -= 2;
        Font font;
        // Proportional face, plain style, medium size.
        int dotsHeight = (font = Font.getFont(32, 0, 0)).getHeight() + 4;
        if (height + 8 > GameCanvas.HEIGHT - dotsHeight * 2) {
            height = GameCanvas.HEIGHT - dotsHeight * 2 - 8;
        }
        panelItems = items;
        topPad = height;
        panelWidth = width;
        panelTop = 0;
        right = height;
        int upHeight = arrowUpSprite != -1 ? SpriteRenderer.spriteInfo(arrowUpSprite, 3) + 2 : 0;
        int downHeight = arrowDownSprite != -1 ? SpriteRenderer.spriteInfo(arrowDownSprite, 3) + 2 : 0;
        // leave room for the scroll arrows when the items do not fit
        if (totalHeight > right) {
            panelTop += upHeight;
            right -= upHeight + downHeight;
            // maxScroll is the overflow in pixels, the furthest the items can scroll.
            maxScroll = totalHeight - right;
        } else {
            maxScroll = 0;
        }
        scrollOffset = 0;
        KeyInput.reset();
        idle = false;
        sound = 1;
    }

    /**
     * Scrolls 20 px per call, clamped to 0..maxScroll.
     */
    public final void scrollDown() {
        scrollOffset += 20;
        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
    }

    public final void scrollUp() {
        scrollOffset -= 20;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    private static void drawItems(Graphics g, int x, int y) {
        g.setClip(x, y, panelWidth, topPad);
        if (maxScroll > 0) {
            // Each arrow appears only when there is more to see in its direction.
            if (arrowUpSprite != -1 && scrollOffset > 0) {
                int cx = x + (panelWidth >> 1) + SpriteRenderer.spriteInfo(arrowUpSprite, 4) - (SpriteRenderer.spriteInfo(arrowUpSprite, 2) >> 1);
                int cy = y + SpriteRenderer.spriteInfo(arrowUpSprite, 5);
                SpriteRenderer.drawSprite(cx, cy, arrowUpSprite, g);
            }
            if (arrowDownSprite != -1 && scrollOffset < maxScroll) {
                int cx = x + (panelWidth >> 1) + SpriteRenderer.spriteInfo(arrowDownSprite, 4) - (SpriteRenderer.spriteInfo(arrowDownSprite, 2) >> 1);
                int cy = y + topPad - SpriteRenderer.spriteInfo(arrowDownSprite, 5) - SpriteRenderer.spriteInfo(arrowDownSprite, 3);
                SpriteRenderer.drawSprite(cx, cy, arrowDownSprite, g);
            }
        }
        // Items are clipped to the viewport between the arrows, so scrolled items never cover
        // them.
        g.setClip(x, y + panelTop, panelWidth, right);
        int itemY = y + panelTop;
        for (int i = 0; i < panelItems.length; i++) {
            int bx;
            if ((panelItems[i].flags & 2) != 0) {
                // Bit 2 of flags centres the item in the panel.
                bx = x + (panelWidth - panelItems[i].width >> 1);
            } else {
                bx = x;
            }
            panelItems[i].paint(g, bx, itemY - scrollOffset);
            // Uses the same 2 px gap that showItems counts in totalHeight.
            itemY += panelItems[i].height + 2;
        }
    }

    private static void drawPanel(Graphics g) {
        int bx = (WIDTH - panelWidth >> 1) - 4;
        int by;
        // Position depends on state. State 3 centres the panel in the board view; state 4 with
        // dialogTimer >= 0 places it at y 89; otherwise it is centred on the whole screen.
        if (state == 3) {
            by = (viewHeight - topPad >> 1) - 4;
        } else if (state == 4 && dialogTimer >= 0) {
            by = 89;
        } else {
            by = (GameCanvas.HEIGHT - topPad >> 1) - 4;
        }
        // In state 4 the box is not painted, only its contents.
        if (state != 4) {
            int bw = panelWidth + 8;
            int bh = topPad + 8;
            g.setClip(bx, by, bw, bh);
            g.setColor(0);
            g.fillRect(bx, by, bw, bh);
            g.setColor(4145476);
            g.drawRect(bx, by, bw - 1, bh - 1);
        }
        g.setColor(16777215);
        drawItems(g, bx + 4, by + 4);
        // Restore a full-screen clip for later drawing.
        g.setClip(0, 0, WIDTH, GameCanvas.HEIGHT);
    }

    public static final void dismissMessage() {
        if (blockCount > 0) {
            int i = 0;
            // blockSeed is applied once, on the first dismissal, then reset to -1.
            if (blockSeed >= 0) {
                setMode(blockSeed);
                blockSeed = -1;
            }
            // blockGrid[0] is the current message. Shift the rest forward and null the freed
            // slots.
            for (; i < blockCount - 1; i++) {
                blockGrid[i] = blockGrid[i + 1];
            }
            for (; i < blockGrid.length; i++) {
                blockGrid[i] = null;
            }
            blockCount--;
            sound = 3;
            if (blockCount > 0) {
                showCurrentMessage();
                return;
            }
            blockActive = false;
            ballFlag = false;
            KeyInput.reset();
            idle = true;
        }
    }

    /**
     * Shows blockGrid[0], capping its height to the room available in the current state. Sets
     * keyMask to 0 so no pending key acts on the new message.
     */
    private static void showCurrentMessage() {
        if (blockCount > 0) {
            int height = 0;
            for (int i = 0; i < blockGrid[0].length; i++) {
                height += blockGrid[0][i].height;
            }
            if (state == 3) {
                // Allows 4 px of padding above and below the content in the board view.
                if (height > viewHeight - 4 - 4) {
                    height = viewHeight - 4 - 4;
                }
            } else if (state == 4 && dialogTimer >= 0) {
                // Content starts at 93, the y of 89 from drawPanel plus 4 of padding, and 12
                // pixels are kept below it. This must stay in step with drawPanel.
                if (height > GameCanvas.HEIGHT - 93 - 12) {
                    height = GameCanvas.HEIGHT - 93 - 12;
                }
            } else if (height > GameCanvas.HEIGHT) {
                height = GameCanvas.HEIGHT;
            }
            showItems(blockGrid[0], height);
            blockActive = true;
            ballFlag = true;
            keyMask = 0;
        }
    }

    private static void pushText(int translationId, String[] args, int imageID) {
        String msg;
        if (args == null) {
            msg = SpriteRenderer.getText(translationId);
        } else {
            msg = SpriteRenderer.formatText(translationId, args);
        }
        MenuPanel[] panel = new MenuPanel[1];
        if (imageID >= 0) {
            // Panel width is WIDTH minus 16.
            panel[0] = new MenuPanel(msg, WIDTH - (32 >> 1), 2, imageID);
        } else {
            panel[0] = new MenuPanel(msg, WIDTH - (32 >> 1), 2);
        }
        // When the queue is full, blockCount stays on the last slot, so each further push
        // overwrites the newest message.
        blockGrid[blockCount] = panel;
        if (blockCount < blockGrid.length - 1) {
            blockCount++;
        }
    }

    /**
     * Queues several texts as one message. imageIDs must be as long as translationIds. args may be
     * null; otherwise args[i] formats translationIds[i].
     */
    private static void pushMessages(int[] translationIds, String[][] args, int[] imageIDs) {
        MenuPanel[] panel = new MenuPanel[translationIds.length];
        for (int i = 0; i < translationIds.length; i++) {
            String msg;
            if (args == null) {
                msg = SpriteRenderer.getText(translationIds[i]);
            } else {
                msg = SpriteRenderer.formatText(translationIds[i], args[i]);
            }
            if (imageIDs[i] >= 0) {
                panel[i] = new MenuPanel(msg, WIDTH - (32 >> 1), 2, imageIDs[i]);
            } else {
                panel[i] = new MenuPanel(msg, WIDTH - (32 >> 1), 2);
            }
        }
        blockGrid[blockCount] = panel;
        if (blockCount < blockGrid.length - 1) {
            blockCount++;
        }
    }

    private static void clearAnim() {
        // Clears eight slots, so animState must hold at least 8.
        for (int i = 0; i < 8; i++) {
            animState[i] = 0;
        }
    }

    private static void drawAnim(Graphics g, int j) {
        // animState is a 1-based index into alternateSprites. A value of 0 marks an empty slot and
        // must not reach this method.
        short[] frames = alternateSprites[animState[j] - 1];
        // The frame advances every 200 ms of animTimer and loops.
        int frame = animTimer[j] / 200 % frames.length;
        // positions are in 8.8 fixed point
        SpriteRenderer.drawSprite((animX[j] >> 8) - camera[0] + (WIDTH >> 1), (animY[j] >> 8) - camera[1] + (viewHeight >> 1),
                frames[frame], g);
    }
}
