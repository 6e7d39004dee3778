import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene extends GameCanvas {
    public static byte renderState = 0;
    private static byte auxState = 0;
    private static int viewHeight;
    private static boolean refreshAll;
    private static boolean cellsChanged = false;
    private static int[] camera = new int[4];
    private static boolean sceneFlag;
    private static boolean hasMoved = false;
    private static int targetX;
    private static int targetY;
    private static byte cursorX;
    private static byte cursorY;
    private static int stateTimer;
    private static byte facing = 2;
    private static boolean alarmActive = false;
    private static final short[][] frameTable;
    private static final short[] delays = new short[]{200, 1500};
    private static final short[] iconIds = new short[]{163, 164, 166};
    private static byte selectedCell = (byte)-1;
    private static int cooldown = 0;
    private static byte lastCellIndex;
    private static final byte[] animSeq;
    public static int currentScreen = -1;
    private static int animTime;
    private static byte[][] tileMap;
    private static byte[][] gridFlags;
    private static byte mapWidth;
    private static byte mapHeight;
    private static final int[] keyCodes;
    private static short[] currentTileSet;
    private static boolean[] columnFilled;
    private static boolean[] blockedTiles;
    private static boolean[] blockFilled;
    private static byte[] cellFlags;
    private static int segmentWidth;
    private static int segmentHeight;
    public static Image sceneImage;
    private static final int[] dirDeltaX = new int[]{0, 0, 0, 0, 1, 0, 1, 0, 1, 1, 1, 1, 0, 1, 0, 1};
    private static final int[] dirDeltaY = new int[]{0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 0};
    private static boolean lightUpdated = false;
    private static byte[][] cellData;
    private static byte[][][] entityGrids;
    private static int dirtyTop;
    private static int dirtyLeft;
    private static int dirtyBottom;
    private static int dirtyRight;
    private static int cellCount;
    private static final short[] leftSprites;
    private static final short[] animFrames;
    private static boolean lightChanged;
    private static boolean flashFlag;
    public static int fireState;
    private static byte[] actorTypes2;
    private static int activeItem;
    public static int ammo;
    private static boolean hasDart;
    public static boolean canFire;
    private static boolean itemBlocked;
    private static int redrawFrames;
    private static int markerCount;
    private static byte[] markerX;
    private static byte[] markerY;

    /**
     * On screens 14 and 15 the listed actions pass through unchanged. Elsewhere, without a
     * neighbour, each pair falls back to its own code from 190 to 195. 62 and 53 are always kept,
     * and any other action becomes -1 without a neighbour.
     */
    private static int remapAction(int action, int x, int y) {
        if ((currentScreen == 14 || currentScreen == 15) &&
            ((action == 3) || (action == 1) ||
            (action == 0) || (action == 19) || (action == 2) || (action == 20) ||
            (action == 9) || (action == 7) || (action == 5) || (action == 4) ||
            (action == 21) || (action == 6) || (action == 22) || (action == 8))) {
            return action;
        }
        boolean neighbor = hasNeighbor(x, y);
        if ((action == 43) || (action == 49)) {
            return neighbor ? action : 193;
        }
        if ((action == 45) || (action == 51)) {
            return neighbor ? action : 195;
        }
        if ((action == 40) || (action == 46)) {
            return neighbor ? action : 190;
        }
        if ((action == 44) || (action == 50)) {
            return neighbor ? action : 194;
        }
        if ((action == 42) || (action == 48)) {
            return neighbor ? action : 192;
        }
        if ((action == 41) || (action == 47)) {
            return neighbor ? action : 191;
        }
        if (!neighbor && (action == 62 || action == 53)) {
            neighbor = true;
        }
        if (neighbor) return action;
        return -1;
    }

    private static final int tileTypeAt(int x, int y) {
        // Off-map reads as 0, so edges count as unlit floor and never as wall.
        return (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) ? toUnsigned(tileMap[y][x]) : 0;
    }

    public static final void update() {
        switch (renderState) {
            case 6:
                drawBackground();
                return;
            case 5:
                drawMenuBackground();
                return;
            case 1:
                drawBoardView();
                return;
            case 3:
                // This is the region of the view, with inclusive edges: width 176 with camera x
                // 100 gives 12 to 187.
                int left = camera[0] - (GameCanvas.screenWidth >> 1) + 0;
                int top = camera[1] - (viewHeight >> 1) + 0;
                int right = camera[0] + (GameCanvas.screenWidth >> 1) - 0 - 1;
                int bottom = camera[1] + (viewHeight >> 1) - 0 - 1;
                drawRegion(left, top, right, bottom);
                return;
            case 2:
                restoreClip();
                return;
            case 7:
                drawOverlay();
                break;
            default:
                break;
        }
    }

    /**
     * Redraws segment-sized strips between the points. The horizontal strip lies on row toY and
     * leaves out the from segment; the vertical strip lies on column toX.
     */
    private static void drawSelectionRect(int fromX, int fromY, int toX, int toY) {
        if (toX < fromX) {
            int left = toX - (segmentWidth >> 1);
            int right = fromX - (segmentWidth >> 1) - 1;
            drawRegion(left, toY - (segmentHeight >> 1), right, toY + (segmentHeight >> 1) - 1);
        } else if (toX > fromX) {
            int left = fromX + (segmentWidth >> 1);
            int right = toX + (segmentWidth >> 1) - 1;
            drawRegion(left, toY - (segmentHeight >> 1), right, toY + (segmentHeight >> 1) - 1);
        }

        if (toY < fromY) {
            int left = toX - (segmentWidth >> 1);
            int right = toX + (segmentWidth >> 1) - 1;
            drawRegion(left, toY - (segmentHeight >> 1), right, fromY - (segmentHeight >> 1) - 1);
            return;
        }
        if (toY > fromY) {
            int left = toX - (segmentWidth >> 1);
            int right = toX + (segmentWidth >> 1) - 1;
            drawRegion(left, fromY + (segmentHeight >> 1), right, toY + (segmentHeight >> 1) - 1);
        }
    }

    private static void drawAnimatedTile(int x, int y, Graphics g) {
        // The frame advances every 200 ms, so animTime 650 shows frame 3 modulo the frame count.
        int i = animTime / 200 % animFrames.length;
        SpriteRenderer.drawSprite(x, y, animFrames[i], g);
    }

    private static void drawMap(Graphics g) {
        int px, py, type, sub;
        for (byte c = 0; c < cellCount; c = (byte) (c + 1)) {

            if (((type = cellData[5][c]) == 4 || type == 5) || selectedCell == c) continue;
            int cellX = cellData[1][c];
            int cellY = cellData[0][c];

            px = (cellX * 16 - camera[0] + (GameCanvas.screenWidth >> 1));
            py = (cellY * 16 - camera[1] + (viewHeight >> 1));

            if (!isOnScreen(px, py)) continue;
            // Cells under an enemy are not drawn. Neither are unlit type 0 or 1 cells on a tile at
            // light 0.
            if (findEnemy(cellX, cellY) >= 0 || (type == 0 || type == 1) && (cellData[4][c] == 0 && tileTypeAt(cellX, cellY) < 1))
                continue;
            sub = cellData[4][c];

            if (type != 5) clipBelowCell((byte)cellX, (byte)cellY, g);

            if (type == 0) {
                if (sub == 0)
                    SpriteRenderer.drawSprite(px, py, 249, g);
                else SpriteRenderer.drawSprite(px, py, 248, g);
            } else if (type == 2) {
                if (sub == 0) SpriteRenderer.drawSprite(px, py, 250, g);
                else {
                    SpriteRenderer.drawSprite(px, py, 251, g);
                    drawAnimatedTile(px, py, g);
                }
            } else if (type == 1) {
                if (sub == 0)
                    SpriteRenderer.drawSprite(px, py, 247, g);
                else {
                    // Lit type 1 cells need a direction of at least 1, because direction 0 would
                    // index -1.
                    SpriteRenderer.drawSprite(px, py, leftSprites[cellData[3][c] - 1], g);
                }
            }

        }
        // clipBelowCell narrows the clip per cell, so the full view is restored here.
        g.setClip(0, 0, GameCanvas.screenWidth, viewHeight - 1);
    }

    /**
     * The count byte holds the number of cells minus one. Four bytes follow per cell: column, row,
     * a byte with the type in the low three bits and on/off from bit 7, and a byte with the radius
     * in the low four bits and the direction in bits 5 to 7. For example 0x44 gives radius 4,
     * direction 2 and a 7x7 grid. The radius must be at least 1, because 0 makes a negative grid
     * size and throws.
     */
    private static int loadCells(byte[] bytes, int offset) {
        cellCount = bytes[offset++] + 1;
        // Rows: 0 row, 1 column, 2 radius, 3 direction, 4 on flag, 5 type, 6 twice the radius plus
        // 1, 7 needs recompute.
        cellData = new byte[8][cellCount];

        entityGrids = new byte[cellCount][][];
        byte c;
        int var;
        for (c = 0; c < cellCount - 1; c = (byte)(c + 1)) {
            cellData[1][c] = bytes[offset++];
            cellData[0][c] = bytes[offset++];

            var = toUnsigned(bytes[offset++]);
            cellData[5][c] = (byte)(var & 7);
            cellData[4][c] = (byte)(var >> 7);

            var = toUnsigned(bytes[offset++]);
            cellData[2][c] = (byte)(var & 15);
            cellData[3][c] = (byte)(var >> 5);
            cellData[6][c] = (byte)(cellData[2][c] * 2 + 1);

            entityGrids[c] = new byte[cellData[2][c] * 2 - 1][cellData[2][c] * 2 - 1];
        }

        // One extra cell always follows the loaded ones: type 3, radius 6, off and flagged for
        // recompute. lastCellIndex points to it.
        lastCellIndex = (byte)c;
        cellData[5][c] = 3;
        cellData[2][c] = 6;
        cellData[3][c] = 0;
        cellData[4][c] = 0;
        cellData[7][c] = 1;

        entityGrids[c] = new byte[cellData[2][c] * 2 - 1][cellData[2][c] * 2 - 1];
        return offset;
    }

    private static byte toggleCell(int x, int y, byte exclude) {
        byte cell;
        if ((cell = findCell(x, y, exclude)) < 0) return (byte)-1;
        if (cellData[4][cell] == 0) cellData[4][cell] = 1;
        else cellData[4][cell] = 0;
        return cell;
    }

    /**
     * exclude -1 matches any type; otherwise only a cell of exactly that type matches. The first
     * match wins.
     */
    private static byte findCell(int x, int y, byte exclude) {
        for (byte idx = 0; idx < cellCount; idx = (byte)(idx + 1)) {
            if (((exclude != -1) && exclude != cellData[5][idx]) || cellData[1][idx] != x || cellData[0][idx] != y) continue;
            return idx;
        }

        return (byte)-1;
    }

    /**
     * Here exclude is a cell index to skip. Only the first type 0, 1 or 2 cell on the tile is
     * taken. It is switched on, and a type 1 cell is turned to facing; each change marks the cell
     * for recompute.
     */
    private static void selectCell(int x, int y, byte exclude) {
        selectedCell = -1;

        for (int idx = 0; idx < cellCount; ++idx) {
            int type = cellData[5][idx];
            if (cellData[0][idx] == y && cellData[1][idx] == x && idx != exclude && (type == 0 || type == 2 || type == 1)) {
                selectedCell = (byte)idx;
                if (cellData[4][idx] == 0 && (type != 2 || cellData[6][selectedCell] != 0)) {
                    cellData[4][idx] = 1;
                    cellData[7][idx] = 1;
                    cellsChanged = true;
                }

                if (cellData[3][idx] != facing && type == 1) {
                    cellData[3][idx] = facing;
                    cellData[7][idx] = 1;
                    cellsChanged = true;
                }
                break;
            }
        }
    }

    /**
     * The previous position goes in camera[2..3], and the method returns true only if the camera
     * moved. A map no larger than the view is pinned; otherwise the target is clamped, so a view
     * width of 176 gives a minimum x of 88-8+2 = 82.
     */
    private static boolean updateCamera() {
        camera[2] = camera[0];
        camera[3] = camera[1];
        int viewW = GameCanvas.screenWidth - 0;
        int viewH = viewHeight - 0;

        // X
        if (mapWidth * 16 <= viewW) camera[0] = (viewW >> 1) - 8 + 2;
        else if (targetX <= (viewW >> 1) - 8 + 2) camera[0] = (viewW >> 1) - 8 + 2;
        else if (targetX >= (mapWidth - 1) * 16 - (viewW >> 1) + 8 - 2) camera[0] = (mapWidth - 1) * 16 - (viewW >> 1) + 8 - 2;
        else camera[0] = targetX;

        // Y
        if (mapHeight * 16 <= viewH) camera[1] = (viewH >> 1) - 16 + 2;
        else if (targetY <= (viewH >> 1) - 16 + 2) camera[1] = (viewH >> 1) - 16 + 2;
        else if (targetY >= (mapHeight - 1) * 16 - (viewH >> 1) + 8 - 2) camera[1] = (mapHeight - 1) * 16 - (viewH >> 1) + 8 - 2;
        else camera[1] = targetY;

        if (camera[0] == camera[2] && camera[1] == camera[3]) return false;
        return true;
    }

    private static void clipBelowCell(byte cellX, byte cellY, Graphics g) {
        // A wall in the row below is drawn in front, so the clip ends at its top and hides the
        // cell sprite behind it.
        if (tileTypeAt(cellX, cellY + 1) >= 8) {
            int offset = SpriteRenderer.heightOffset(tileTypeAt(cellX, cellY + 1) - 8, 5);
            int clipY;
            if ((clipY = (cellY + 1) * 16 - camera[1] + (viewHeight >> 1) - offset) > viewHeight - 1)
                g.setClip(0, 0, GameCanvas.screenWidth, viewHeight - 1);
            else g.setClip(0, 0, GameCanvas.screenWidth, clipY);
            return;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, viewHeight - 1);
    }

    private static void redrawAll() {
        lightUpdated = true;
        if (refreshAll) {
            for (byte i = 0; i < cellCount; i = (byte) (i + 1)) {
                redrawCell(i);
            }
        } else {
            // Without refreshAll, only cells flagged for recompute and cells whose square contains
            // a marker are rebuilt.
            for (byte i = 0; i < cellCount; i = (byte) (i + 1)) {
                int flag = 0;
                if (cellData[7][i] == 0) {
                    byte x = cellData[1][i];
                    byte y = cellData[0][i];
                    byte s = cellData[2][i];

                    for (int j = 0; j < markerCount; j++) {
                        byte ox = markerX[j];
                        byte oy = markerY[j];
                        if (ox <= x + s - 1 && ox >= x - s + 1 &&
                            oy <= y + s - 1 && oy >= y - s + 1) {
                            // marker j lies within the radius of cell i
                            flag = 1;
                        }
                    }
                }

                if ((flag == 1) || (cellData[7][i] == 1)) {
                    redrawCell(i);
                }
            }
        }
        // Must run after the grids are rebuilt, since it sums them into the tile map.
        recomputeDirtyBounds();
        lightChanged = true;
        redrawFrames = 2;
        flashFlag = true;
    }

    /**
     * Pass 0 boxes every cell flagged in row 7, clears the flag, and the box then grows by one
     * tile per side. Pass 1 adds the grid of every lit cell overlapping the box into gridFlags.
     * Tile values 0 to 7 are light levels; 8 and above are walls.
     */
    private static void recomputeDirtyBounds() {
        // 99 and 0 are sentinels, so while nothing changes the top stays above the bottom.
        dirtyTop = 99;
        dirtyLeft = 99;
        dirtyBottom = 0;
        dirtyRight = 0;

        int maxX = 0;
        int maxY = 0;
        int minX = mapWidth;
        int minY = mapHeight;

        for (int pass = 0; pass < 2; pass++) {
            for (int idx = 0; idx < cellCount; idx++) {
                if ((pass == 0 && cellData[7][idx] == 0) || (pass == 1 && cellData[4][idx] == 0)) continue;

                byte size = cellData[2][idx];
                int x0 = cellData[1][idx] - size + 1;
                int y0 = cellData[0][idx] - size + 1;
                int x1 = cellData[1][idx] + size;
                int y1 = cellData[0][idx] + size;
                int rowStart = x0;
                int colStart = y0;

                if (pass == 0) {
                    // first pass: compute min/max bounds
                    if (x0 < 0) x0 = 0;
                    if (y0 < 0) y0 = 0;
                    if (x1 > mapWidth) x1 = mapWidth;
                    if (y1 > mapHeight) y1 = mapHeight;

                    if (x0 < minX) minX = x0;
                    if (y0 < minY) minY = y0;
                    if (x1 > maxX) maxX = x1;
                    if (y1 > maxY) maxY = y1;

                    cellData[7][idx] = 0;
                } else {
                    // second pass: update gridFlags
                    if (x0 > maxX || x1 < minX || y0 > maxY || y1 < minY) continue;

                    if (x0 < minX) x0 = minX;
                    if (y0 < minY) y0 = minY;
                    if (x1 > maxX) x1 = maxX;
                    if (y1 > maxY) y1 = maxY;

                    byte[][] layer = entityGrids[idx];
                    for (int cy = y0; cy < y1; cy++) {
                        for (int cx = x0; cx < x1; cx++) {
                            // Grid indices count from the unclamped corner x-size+1, matching the
                            // layout updateInfluence writes.
                            gridFlags[cy][cx] += layer[cy - colStart][cx - rowStart];
                        }
                    }
                }
            }

            if (pass == 0) {
                if (minX > 0) minX--;
                if (minY > 0) minY--;
                if (maxX < mapWidth - 1) maxX++;
                if (maxY < mapHeight - 1) maxY++;
            }
        }

        for (int y = minY; y < maxY; y++) {
            for (int x = minX; x < maxX; x++) {
                int tileValue;
                if ((tileValue = toUnsigned(tileMap[y][x])) > 7) {
                    gridFlags[y][x] = 0;
                    continue;
                }

                int flag = gridFlags[y][x];
                // Summed light is capped at 7 so it never reaches the wall range.
                if (flag > 7) flag = 7;
                if (flag != tileValue) {
                    tileMap[y][x] = (byte)flag;
                    if (y < dirtyTop) dirtyTop = y;
                    else if (y > dirtyBottom) dirtyBottom = y;
                    if (x < dirtyLeft) dirtyLeft = x;
                    else if (x > dirtyRight) dirtyRight = x;
                }
                // gridFlags must be all zero between calls. Each entry is cleared once read, and
                // pass 1 writes only inside the box.
                gridFlags[y][x] = 0;
            }
        }

        // Marker tiles always join the dirty area, whether or not their light changed.
        for (int i = 0; i < markerCount; i++) {
            int y = markerY[i];
            int x = markerX[i];
            if (y < dirtyTop) dirtyTop = y;
            if (y > dirtyBottom) dirtyBottom = y;
            if (x < dirtyLeft) dirtyLeft = x;
            if (x > dirtyRight) dirtyRight = x;
        }
    }

    private static void redrawCell(byte c) {
        updateInfluence(c, cellData[3][c]);
        cellData[7][c] = 1;
    }

    public static final void handleSelection() {
        if (activeItem < 0 || actorTypes2[activeItem] != 7 || !canFire) {
            if (selectedCell >= 0) {
                selectedCell = -1;
                return;
            }
            // Only reached with no selection, so -1 is passed and no cell is skipped.
            selectCell(cursorX, cursorY, selectedCell);
        }
        else if (ammo > 0) {
            // The cooldown is in ms. Ammo is not spent while hasDart is set.
            cooldown = 1500;
            if (!hasDart) {
                --ammo;
            }
            fireState = 1;
        }
    }

    /**
     * The 20-pixel margin lets sprites that are partly on screen still draw.
     */
    private static boolean isOnScreen(int x, int y) {
        return x >= -20 && y >= -20 &&
                x <= GameCanvas.screenWidth - 0 + 20 &&
                y <= viewHeight + 20;
    }

    /**
     * Rebuilds the cell's grid, a square of side 2r-1 with the cell at index r-1. Wall tiles keep
     * 0.
     */
    private static void updateInfluence(byte cell, byte dir) {
        byte x = cellData[1][cell], y = cellData[0][cell], r = cellData[2][cell];
        byte minX, maxX, minY, maxY;

        if ((minX = (byte)(x - r + 1)) < 0) minX = 0;
        if ((maxX = (byte)(x + r)) > mapWidth) maxX = mapWidth;
        if ((minY = (byte)(y - r + 1)) < 0) minY = 0;
        if ((maxY = (byte)(y + r)) > mapHeight) maxY = mapHeight;

        for (byte i = 0; i < entityGrids[cell].length; i++)
            for (byte j = 0; j < entityGrids[cell][0].length; j++)
                entityGrids[cell][i][j] = 0;

        for (byte dx = minY; dx < maxY; dx++) {
            for (byte dy = minX; dy < maxX; dy++) {
                if (tileTypeAt(dy, dx) >= 8) continue;

                byte totalCost = 0;
                byte cost;
                int[] deltas = GameScene.dirDeltaX;

                if (dir != 0) deltas = GameScene.dirDeltaY;
                // Takes four samples per tile. Each group of four deltas gives target row, target
                // column, centre row and centre column offsets. dirDeltaX is used only for
                // direction 0, dirDeltaY for every other direction.
                for (int k = 0; k < 16; k += 4) {

                    if ((cost = (byte)computeMoveCost(
                        (byte)((dx << 1) + deltas[k + 0]),
                        (byte)((dy << 1) + deltas[k + 1]),
                        (byte)((cellData[0][cell] << 1) + deltas[k + 2]),
                        (byte)((cellData[1][cell] << 1) + deltas[k + 3]),
                        cellData[3][cell], (byte)(cellData[2][cell] << 1), cellData[5][cell], cell
                    )) < cellData[2][cell] << 1) {
                        // Each sample within range adds r minus half its cost, and the sum is
                        // shifted right by 2 to average the four. With r 3 and cost 2 on every
                        // sample: 4*(3-1)=8, and 8>>2=2.
                        totalCost += (cellData[2][cell] - (cost >> 1));
                    }
                }

                byte offsetX = 0, offsetY = 0;
                // Near the top or left edge the clamped start would shift the grid. This offset
                // keeps grid positions aligned to x-r+1: with r 3 at x 0, tile column 0 lands at
                // grid column 2, the centre.
                if (cellData[1][cell] < cellData[2][cell] - 1) offsetX = (byte)(cellData[2][cell] - 1 - cellData[1][cell]);
                if (cellData[0][cell] < cellData[2][cell] - 1) offsetY = (byte)(cellData[2][cell] - 1 - cellData[0][cell]);
                int row = dx - minY + offsetY;
                int col = dy - minX + offsetX;
                entityGrids[cell][row][col] = (byte)(totalCost >> 2);
                // The cap keeps the level a valid index into currentTileSet.
                if (entityGrids[cell][row][col] > currentTileSet.length - 1)
                    entityGrids[cell][row][col] = (byte)(currentTileSet.length - 1);
            }
        }
    }

    /**
     * Costs are in half-tile units. The first two arguments are the doubled row and column of a
     * sample point, and the next two are the doubled centre. Returns 100 when the point is outside
     * the radius square, outside the facing cone or behind a blocking tile. Returns 40 when a
     * partly blocking tile sits next to the point. Otherwise it returns the larger offset plus 40%
     * of the smaller, so offsets 5 and 3 give 5+1=6.
     */
    private static int computeMoveCost(byte x1, byte y1, byte centerX, byte centerY, byte dir, byte radius, byte type, byte selfIndex) {

        int dx = Math.abs(x1 - centerX), dy = Math.abs(y1 - centerY);
        if (dx <= radius && dy <= radius) {
            int spread = 0;
            if (type == 1) {
                spread = 2;
            } else if (type == 5) {
                spread = 2;
            }

            int signX;
            int signY;
            int steps;
            if (x1 - centerX > 0) {
                signX = 1;
            } else if (x1 - centerX < 0) {
                signX = -1;
            } else {
                signX = 0;
            }

            if (y1 - centerY > 0) {
                signY = 1;
            } else if (y1 - centerY < 0) {
                signY = -1;
            } else {
                signY = 0;
            }

            // Direction 0 has no cone. Directions 1 and 3 each reject one sign of the second
            // offset; 2 and any other non-zero value reject one sign of the first. Spread 2 (types
            // 1 and 5) also keeps the off-axis distance at most half the on-axis one: an on-axis
            // distance of 4 allows 2 across. With spread 0 only the half-plane test applies.
            if (dir != 0) {
                if (dir != 1) {
                    if (dir != 2) {
                        if (dir != 3) {
                            if (signX == 1) {
                                return 100;
                            }

                            if (spread * dy > dx) {
                                return 100;
                            }
                        } else {
                            if (signY == 1) {
                                return 100;
                            }

                            if (spread * dx > dy) {
                                return 100;
                            }
                        }
                    } else {
                        if (signX == -1) {
                            return 100;
                        }

                        if (spread * dy > dx) {
                            return 100;
                        }
                    }
                } else {
                    if (signY == -1) {
                        return 100;
                    }

                    if (spread * dx > dy) {
                        return 100;
                    }
                }
            }

            if (dx > dy) {
                steps = dx;
            } else {
                steps = dy;
            }

            // walk the line from the centre towards the target and look for blocking tiles
            for (int step = 0; step < steps; ++step) {
                int sx;
                int sy;
                if (dx > dy) {
                    sx = centerX + step * signX;
                    // The slope is 6-bit fixed point: offsets 4 and 2 give 32, so step 3 moves
                    // 3*32>>6 = 1 on the minor axis.
                    sy = centerY + (step * ((dy << 6) / dx) >> 6) * signY;
                } else if (dx < dy) {
                    sx = centerX + (step * ((dx << 6) / dy) >> 6) * signX;
                    sy = centerY + step * signY;
                } else {
                    sx = centerX + step * signX;
                    sy = centerY + step * signY;
                }

                int row = sx >> 1;
                int col = sy >> 1;
                int result = -1;
                for (int pass = 0; pass < 2; ++pass) {
                    int tile;
                    if (pass == 0) {
                        // Tile values 8 and up are walls. Subtracting 8 gives the index into
                        // blockedTiles and blockFilled, and negative results (light levels) are
                        // never obstacles. Pass 1 uses the type of an enemy on the tile instead.
                        tile = toUnsigned(tileMap[row][col]) - 8;
                    } else {
                        int enemy;
                        if ((enemy = findEnemy(col, row)) < 0) {
                            continue;
                        }
                        tile = toUnsigned(cellFlags[enemy]);
                    }
                    // Step 0 is the centre itself. Step 1 is skipped while still on the owning
                    // cell's own tile, so a cell never blocks itself. A negative selfIndex turns
                    // that exemption off.
                    if (tile >= 0 && step != 0 && (step != 1 || selfIndex < 0 || col != cellData[1][selfIndex] || row != cellData[0][selfIndex])) {
                        if (blockedTiles[tile]) {
                            result = 100;
                        } else if (blockFilled[tile] && Math.abs(sx - x1) <= 1 && Math.abs(sy - y1) <= 1) {
                            result = 40;
                        }
                    }
                }

                if (result != -1) {
                    return result;
                }

            }

            if (dx > dy) {
                return dx + dy * 40 / 100;
            } else {
                return dy + dx * 40 / 100;
            }
        } else {
            return 100;
        }
    }

    static {
        frameTable = new short[][]{{240, 241, 240, 242}, {237, 238, 237, 239}, {231, 232, 231, 233}, {234, 235, 234, 236}};
        animSeq = new byte[]{13, 12, 17, 18, 17};
        keyCodes = new int[]{61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, -1, -1};
    }
}
