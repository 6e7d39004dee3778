import javax.microedition.lcdui.Graphics;

public final class GameScene extends GameCanvas {
    public static byte mode = 0;
    private static byte subMode = 0;
    private static int viewHeight;
    private static boolean dirty = false;
    private static int[] camera = new int[4];
    private static boolean frozen;
    private static boolean showHud = true;
    private static boolean showMap = true;
    private static boolean shaking = false;
    private static int scrollX;
    private static int scrollY;
    private static byte cursorX;
    private static byte cursorY;
    private static boolean scrolling = false;
    private static boolean blinking = false;
    private static boolean wrapping = false;
    private static final short[][] directionFrames = {{240, 241, 240, 242}, {237, 238, 237, 239}, {231, 232, 231, 233},
            {234, 235, 234, 236}};
    private static final short[] delayTimes = {200, 1500};
    private static boolean hidden = false;
    private static int lives;
    private static int activeSlot = -1;
    private static boolean waiting;
    public static int currentScreen = -1;
    private static int animTick2;
    private static byte[][] tileLayer;
    private static final int[] iconTable = {61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80,
            -1, -1};
    public static Graphics screenGraphics;
    private static boolean finished = false;
    private static byte[][] cellData;
    private static byte[][][] entityGrids;
    private static int cellCount;
    public static int pendingSound;
    private static final short[] iconIds2;
    private static boolean hasSparks;

    private static int hintCount;
    private static int[] hintPos;

    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuSpacing;

    private static boolean hasTrail;
    private static boolean fadeIn;

    private static byte fallbackCol;
    private static byte fallbackRow;
    private static byte altCol1;
    private static byte altRow1;
    private static byte altCol2;
    private static byte altRow2;
    private static byte keySoftLeftCode;
    private static byte keySoftRightCode;
    private static int doorX;
    private static int doorY;

    private static boolean inputPressed;
    private static boolean defeated;
    private static int healthPoints;
    private static int deathTimer;
    private static final short[] comboSprites;
    private static final short[] comboValues;

    private static boolean comboActive;

    private static final short[] comboTiles;

    private static int comboStep;

    private static int bossX;
    private static int bossY;

    private static byte bossHomeY;

    private static int bossTargetY;

    private static int[] itemXs;
    private static int[] itemYs;
    private static boolean[] itemActive;
    private static int[] itemTimers;

    private static int bossHealth;
    private static boolean bossNear;

    private static final short[] flashSprites;
    private static final short[] flashTileA;
    private static final short[] flashTileB;
    private static final short[] flashTileC;

    private static byte[][] tileMap;
    private static int objectCount;

    private static byte[] actorIdx;
    private static byte[] dynamicIndexes;
    private static int actorCount;
    private static int dynamicCount;
    private static final byte[] actorTypes;

    private static int bindingCount;
    private static byte[] bindings;
    private static byte[] letterCodesB;
    private static short[] letterSprites;
    private static byte[] letterCodesC;

    private static int bitmapIndex;
    private static byte[] bitmapData;
    private static final byte[] bitmapSizes;
    private static boolean popRequested;

    private static void collectMarkers() {
        for (int i = 0; i < objectCount; ++i) {
            if (tileMap[i][6] == 30 && tileMap[i][7] == 13) {
                // Only the first three markers are kept, stored as x,y pairs, so hintPos needs six
                // ints.
                if (hintCount >= 3) {
                    break;
                }

                hintPos[hintCount * 2] = tileMap[i][0];
                hintPos[hintCount * 2 + 1] = tileMap[i][1];
                ++hintCount;
            }
        }

        hasSparks = false;
    }

    private static void advanceTimer(int dt) {
        menuWidth += dt;
        // menuX toggles between 1 and 0, menuY is how long the current state lasts, and menuWidth
        // is the time spent in it.
        if (menuWidth >= menuY) {
            menuWidth = 0;
            if (menuX == 0) {
                menuX = 1;
                menuY = 100 + nextRandom() % 50;
            } else {
                menuX = 0;
                // One closed spell in four lasts about 5 to 8 s. The abs keeps the one-in-four
                // test valid whatever the remainder's sign.
                if (Math.abs(nextRandom() % 4) == 0) {
                    menuY = 5000 + nextRandom() % 3000;
                } else {
                    menuY = 100 + nextRandom() % 50;
                }
            }
        }
    }

    private static void drawTarget(Graphics g) {
        // World pixels become screen pixels by subtracting the camera and adding half the view.
        // camera[0] and camera[1] are therefore the world point at the view centre.
        int x = menuHeight * 16 - camera[0] + (screenWidth >> 1);
        int y = menuSpacing * 16 - camera[1] + (viewHeight >> 1);
        SpriteRenderer.drawSprite(x, y, 119, g);
        if (menuX == 1) {
            SpriteRenderer.drawSprite(x, y, 120, g);
        }

    }

    private static void loadTarget() {
        for (int i = 0; i < objectCount; ++i) {
            if (tileMap[i][6] == 30 && tileMap[i][7] == 14) {
                menuHeight = tileMap[i][0];
                menuSpacing = tileMap[i][1];
                hasTrail = true;
            }
        }

        fadeIn = false;
    }

    private static void drawCharacter(Graphics g) {
        int x = (doorX >> 8) - camera[0] + (screenWidth >> 1);
        int y = (doorY >> 8) - camera[1] + (viewHeight >> 1);

        short tile;
        if (defeated) {
            // The clip ends at y minus attribute 5 plus attribute 3 of sprite 410, so falling
            // pieces vanish past that line.
            int top = SpriteRenderer.getAttribute(410, 3);
            int bottom = SpriteRenderer.getAttribute(410, 5);
            g.setClip(0, 0, screenWidth, y - bottom + top);

            // each piece starts falling once the death timer passes its delay
            for (int k = 0; k < comboSprites.length; ++k) {
                int fall;
                if ((fall = deathTimer - comboValues[k]) < 0) {
                    fall = 0;
                }

                // Pieces drop t*t*10/2000/12 px, where t is the ms past their delay. For example,
                // t 1000 gives 5000/12 = 416 px. Each division truncates, so the order of the
                // factors matters.
                SpriteRenderer.drawSprite(x, y + fall * fall * 10 / 2000 * 1 / 12, comboSprites[k], g);
            }

            return;
        }

        tile = 410;
        if (inputPressed) {
            int frame = animTick2 / 200 % comboTiles.length;
            tile = comboTiles[frame];
        }

        SpriteRenderer.drawSprite(x, y, tile, g);
    }

    private static void drawHealthBar(Graphics g) {
        int barX = (screenWidth >> 1) - 51;
        g.setColor(0);
        g.fillRect(barX, 1, 102, 7);

        int filled;
        // 25600 health maps to 100 px inside the 102 px frame. For example, 12800 fills 50 px, and
        // anything under 256 draws nothing.
        if ((filled = 100 * healthPoints / 25600) > 0) {
            int color = 15728640;
            g.setColor(color);
            g.fillRect(barX + 1, 2, filled, 5);
        }

    }

    private static void updateChaser(int dt) {
        // Coming within 7 tiles of the cursor on both axes sets comboActive, and nothing here
        // clears it.
        if (Math.abs(cursorX - altCol2) <= 7 && Math.abs(cursorY - altRow2) <= 7) {
            comboActive = true;
        }

        if (defeated) {
            // After defeat only the death timer runs. Each update from 5000 ms on pushes the
            // markers with id 8.
            deathTimer += dt;
            if (deathTimer >= 5000) {
                removeMarkers(8);
            }
            return;
        } else {
            int dx = (doorX >> 8) - (scrollX >> 8);
            int dy = (doorY >> 8) - (scrollY >> 8);
            // Contact means within 8 px on both axes. The 2000 ms gap from comboStep keeps one
            // touch from costing more than one life.
            if (dx * dx < 64 && dy * dy < 64 && animTick2 - comboStep > 2000) {
                comboStep = animTick2;
                lives--;
                activeSlot = 0;
                pendingSound = 1;
            }

            if (maxNeighbor(altCol2, altRow2) >= 4) {
                // Health drains or refills at 4 units per ms, so a full 25600 empties in 6400 ms.
                healthPoints -= dt * 4 / 1;
                if (healthPoints <= 0) {
                    defeated = true;
                    deathTimer = 0;
                    return;
                }
            } else {
                healthPoints += dt * 4 / 1;
                if (healthPoints > 25600) {
                    healthPoints = 25600;
                }
            }

            // choose the next cell once the current one is reached
            if (altCol2 == altCol1 && altRow2 == altRow1) {
                byte nextCol = altCol2;
                byte nextRow = altRow2;
                byte goalCol = keySoftLeftCode;
                byte goalRow = keySoftRightCode;
                boolean moved = false;
                // The first axis tried is random and both axes get a turn, but the moved flag
                // allows one step at most, so the chaser never moves diagonally.
                int axis = (nextRandom() >>> 1) % 2;

                for (int step = 0; step < 2; ++step) {
                    if (axis == 0) {
                        if (!moved && nextCol < goalCol) {
                            if (!isBlocked(nextCol + 1, nextRow)) {
                                moved = true;
                                ++nextCol;
                            }
                        } else if (!moved && nextCol > goalCol && !isBlocked(nextCol - 1, nextRow)) {
                            moved = true;
                            --nextCol;
                        }
                    } else if (!moved && nextRow < goalRow) {
                        if (!isBlocked(nextCol, nextRow + 1)) {
                            moved = true;
                            ++nextRow;
                        }
                    } else if (!moved && nextRow > goalRow && !isBlocked(nextCol, nextRow - 1)) {
                        moved = true;
                        --nextRow;
                    }

                    axis = (axis + 1) % 2;
                }

                // A step into a cell whose maxNeighbor is 5 or more is refused, and the chaser
                // stays on its cell.
                if (maxNeighbor(nextCol, nextRow) >= 5) {
                    nextCol = altCol2;
                    nextRow = altRow2;
                }

                // stuck: try a random step along one axis
                if (altCol2 == nextCol && altRow2 == nextRow) {
                    // This only runs when no step toward the goal was taken. It loops until the
                    // remainder is nonzero, then takes that step only if the cell is open and its
                    // maxNeighbor is below 4.
                    int stepX = 0;
                    int stepY = 0;
                    if ((nextRandom() >>> 1) % 2 == 0) {
                        while (stepX == 0) {
                            stepX = nextRandom() % 2;
                        }
                    } else {
                        while (stepY == 0) {
                            stepY = nextRandom() % 2;
                        }
                    }

                    if (!isBlocked(nextCol + stepX, nextRow + stepY) && maxNeighbor(nextCol + stepX, nextRow + stepY) < 4) {
                        nextCol += stepX;
                        nextRow += stepY;
                    }
                }

                altCol1 = nextCol;
                altRow1 = nextRow;
            }

            // Positions are 8.8 fixed point, so a 16 px tile is 4096 units and one cell takes 800
            // ms. For example, dt 40 moves 4096*40/800 = 204 units.
            int moveX = ((altCol1 - altCol2) * 16 << 8) * dt / 800;
            int moveY = ((altRow1 - altRow2) * 16 << 8) * dt / 800;
            int newX = doorX + moveX;
            int newY = doorY + moveY;
            int targetX = altCol1 * 16 << 8;
            int targetY = altRow1 * 16 << 8;
            // An axis is still travelling when this step neither reaches nor crosses its target. A
            // chosen step changes only one axis, so the other already sits on its target and
            // cannot keep the chaser moving. Once the moving axis would reach or pass its target,
            // the position snaps to the cell and that cell becomes the current one.
            if ((doorX > targetX || newX < targetX) && (doorX < targetX || newX > targetX) || (doorY > targetY || newY < targetY) && (doorY < targetY || newY > targetY)) {
                doorX = newX;
                doorY = newY;
            } else {
                doorX = targetX;
                doorY = targetY;
                altCol2 = altCol1;
                altRow2 = altRow1;
                if (altCol2 == altCol1 && altRow2 == altRow1) {
                    // A new goal is chosen only when a cell is reached. It is the cursor if a line
                    // at doubled, half-tile resolution is clear to it, otherwise the fallback
                    // cell.
                    if (isLineClear(altCol2 << 1, altRow2 << 1, cursorX << 1, cursorY << 1, 10)) {
                        keySoftLeftCode = cursorX;
                        keySoftRightCode = cursorY;
                    } else {
                        keySoftLeftCode = fallbackCol;
                        keySoftRightCode = fallbackRow;
                    }
                }
            }

            // inputPressed drives the walking animation in drawCharacter. It stays set while the
            // chaser is between cells or short of its goal.
            if (altCol2 != keySoftLeftCode || altRow2 != keySoftRightCode || altCol2 != altCol1 || altRow2 != altRow1) {
                inputPressed = true;
                return;
            }
        }

        inputPressed = false;
    }

    private static void drawTowerLayers(Graphics g) {
        int x = (bossX >> 8) - camera[0] + (screenWidth >> 1);
        int y = (bossY >> 8) - camera[1] + (viewHeight >> 1);
        SpriteRenderer.drawSprite(x, y, 421, g);
        // Each overlay cycles at 200 ms per frame over its own length, so layers of different
        // lengths drift against each other.
        int frame = animTick2 / 200 % flashSprites.length;
        SpriteRenderer.drawSprite(x, y, flashSprites[frame], g);
        frame = animTick2 / 200 % flashTileA.length;
        SpriteRenderer.drawSprite(x, y, flashTileA[frame], g);
        frame = animTick2 / 200 % flashTileB.length;
        SpriteRenderer.drawSprite(x, y, flashTileB[frame], g);
        frame = animTick2 / 200 % flashTileC.length;
        SpriteRenderer.drawSprite(x, y, flashTileC[frame], g);
    }

    private static void drawEnergyBar(Graphics g) {
        int barX = (screenWidth >> 1) - 51;
        g.setColor(0);
        g.fillRect(barX, 1, 102, 7);

        int filled;

        // Same scale as the health bar. Four hits of 6400 take it from full to empty.
        if ((filled = 100 * bossHealth / 25600) > 0) {
            int fill = 15728640;

            g.setColor(fill);
            g.fillRect(barX + 1, 2, filled, 5);
        }

    }

    private static void updateMover(int dt) {
        if (Math.abs(cursorX - (bossX >> 8) / 16) <= 7 && Math.abs(cursorY - (bossY >> 8) / 16) <= 7) {
            bossNear = true;
        }

        for (int k = 0; k < itemActive.length; ++k) {
            itemTimers[k] += dt;
        }

        boolean caught = false;
        int hitCol = (bossX >> 8) / 16 + 1;
        int hitRow = (bossY >> 8) / 16;
        // The player is caught once the cursor is at or behind the column just ahead of the mover.
        if (cursorX <= hitCol) {
            caught = true;
        }

        for (int k = 0; k < itemActive.length; ++k) {
            if (itemActive[k]) {
                int itemCol = (itemXs[k] >> 8) / 16;
                int itemRow = (itemYs[k] >> 8) / 16;
                if (cursorY == itemRow && cursorX == itemCol) {
                    caught = true;
                }
            }
        }

        if (caught) {
            if (lives > 0) {
                lives = 0;
                pendingSound = 1;
            }

            return;
        } else {
            for (byte cell = 0; cell < cellCount; ++cell) {
                // A cell takes damage only if it is active, has a positive level, is not of type
                // 4, 5 or 6, and sits in the column just ahead of the mover on its row. The hit
                // deactivates the cell and marks the layout dirty.
                if (cellData[4][cell] != 0 && cellData[2][cell] > 0 && cellData[5][cell] != 4 && cellData[5][cell] != 5 && cellData[5][cell] != 6 && cellData[1][cell] == hitCol && cellData[0][cell] == hitRow) {
                    bossHealth -= 6400;
                    cellData[4][cell] = 0;
                    cellData[7][cell] = 1;
                    dirty = true;
                    int roll;
                    // A dodge is rolled only when no vertical move is pending. On the home row,
                    // one roll in three goes up and one goes down; off it, half the rolls head
                    // home. bossTargetY is fixed point, while bossHomeY is a tile row.
                    if (bossY == bossTargetY) {
                        if (hitRow == bossHomeY) {
                            if ((roll = (nextRandom() >>> 1) % 3) == 0) {
                                bossTargetY = (bossHomeY - 1) * 16 << 8;
                            } else if (roll == 2) {
                                bossTargetY = (bossHomeY + 1) * 16 << 8;
                            }
                        } else {
                            roll = nextRandom();
                            if ((roll & 1) == 0) {
                                bossTargetY = bossHomeY * 16 << 8;
                            }
                        }
                    }
                }
            }

            if (bossHealth <= 0) {
                removeMarkers(12);
                return;
            } else {
                if (bossY == bossTargetY) {
                    // Horizontal advance is dt*5/3 units, about 6.5 px per second, and happens
                    // only while no vertical move is pending.
                    bossX += dt * 5 / 3;
                } else {
                    byte direction = 1;
                    if (bossY > bossTargetY) {
                        direction = -1;
                    }

                    int shift = direction * dt * 5 / 3;
                    // Reaching or passing the target row snaps to it and ends this update without
                    // horizontal movement.
                    if (bossY >= bossTargetY && bossY + shift <= bossTargetY || bossY <= bossTargetY && bossY + shift >= bossTargetY) {
                        bossY = bossTargetY;
                        return;
                    }

                    bossY += shift;
                }

            }
        }
    }

    private static void spawnEntity(int tx, int ty) {
        int slot;
        // Takes the first free slot. When every slot is busy, the spawn is dropped.
        for (slot = 0; slot < itemActive.length && itemActive[slot]; ++slot) {
            ;
        }

        if (slot == itemActive.length) {
            return;
        }

        itemActive[slot] = true;
        itemXs[slot] = tx * 16 << 8;
        itemYs[slot] = ty * 16 << 8;
        // A random start below 200 staggers the item timers.
        itemTimers[slot] = (nextRandom() >>> 1) % 200;
    }

    private static int findItemCode(int tx, int ty, boolean solid) {
        // Actors are searched before dynamic entries, and the first visible object on the tile
        // wins.
        for (int i = 0; i < actorCount + dynamicCount; ++i) {
            int idx;
            if (i < actorCount) {
                idx = toUnsigned(actorIdx[i]);
            } else {
                idx = toUnsigned(dynamicIndexes[i - actorCount]);
            }

            if ((tileMap[idx][4] & 2) != 0 && tileMap[idx][0] == tx && tileMap[idx][1] == ty) {
                byte type = tileMap[idx][6];
                if (!solid) {
                    if (type == 26 || type == 29) {
                        int code;
                        // Bytes 7 and 8 form a big-endian 16-bit code, and 0xFFFF means none,
                        // returned as -1.
                        if ((code = toUnsigned(tileMap[idx][7]) << 8 | toUnsigned(tileMap[idx][8])) == 65535) {
                            code = -1;
                        }

                        return code;
                    }
                } else if (type == 16) {
                    return 56;
                }
            }
        }

        return -1;
    }

    private static void removeMarkers(int targetId) {
        for (int i = 0; i < objectCount; ++i) {
            // Every type 30 object with this id is pushed as a new entry, in table order.
            if (tileMap[i][6] == 30 && tileMap[i][7] == targetId) {
                pushEntry(i, (byte) -1);
            }
        }

    }

    private static void drawTileFrame(int idx, Graphics g) {
        if (tileMap[idx][6] == 11) {
            if (tileMap[idx][7] < 0) {
                return;
            }
            g.setColor(13881285);
        } else {
            g.setColor(9419303);
        }

        byte rx = tileMap[idx][0];
        byte ry = tileMap[idx][1];
        byte rw = tileMap[idx][2];
        byte rh = tileMap[idx][3];
        // The frame starts 8 px, half a tile, up and left of the tile origin, and spans rw by rh
        // tiles of 16 px.
        int sx = (rx * 16 - 8 - camera[0]) + (screenWidth >> 1);
        int sy = (ry * 16 - 8 - camera[1]) + (viewHeight >> 1);
        int sW = rw * 16;
        int sH = rh * 16;

        // corner brackets around the area
        int right = sW - 1;
        int bottom = sH - 1;
        int corner = 4;
        g.fillRect(sx, sy, corner, 1);
        g.fillRect(sx, sy, 1, corner);
        g.fillRect(sx + sW - corner, sy, corner, 1);
        g.fillRect(sx + right, sy, 1, corner);
        g.fillRect(sx, sy + bottom - 1, corner, 1);
        g.fillRect(sx, sy + bottom - corner, 1, corner);
        g.fillRect(sx + sW - corner, sy + bottom - 1, corner, 1);
        g.fillRect(sx + right, sy + bottom - corner, 1, corner);
    }

    private static void drawSprites(Graphics g, int lFlag) {
        g.setClip(0, 0, screenWidth, viewHeight - 1);

        for (int i = 0; i < actorCount; ++i) {
            int idx = toUnsigned(actorIdx[i]);
            if ((tileMap[idx][4] & 2) != 0) {
                byte tCode = tileMap[idx][6];
                // Each call draws one layer: only objects whose type maps to lFlag in actorTypes.
                if (actorTypes[tCode] == lFlag) {
                    int spr = -1;
                    if (tCode == 10) {
                        if ((spr = tileMap[idx][7]) >= 0) {
                            spr = iconIds2[spr];
                        }
                    } else if (tCode == 17) {
                        // Type 17 shows only on the screen given in byte 8. Its sprite depends on
                        // its state and whether cell pIdx is active.
                        byte state = tileMap[idx][10];
                        byte pIdx = tileMap[idx][7];
                        byte mIdx = tileMap[idx][8];
                        if (state > 0 && currentScreen == mIdx) {
                            if (cellData[4][pIdx] == 0) {
                                if (state == 1) {
                                    spr = 64;
                                } else {
                                    spr = 66;
                                }
                            } else if (state == 1) {
                                spr = 65;
                            } else {
                                spr = 67;
                            }
                        }
                    } else if (tCode != 26 && tCode != 29) {
                        if (tCode == 23) {
                            byte tReq;
                            // The top bit of byte 7 picks the sprite pair, and the low seven bits
                            // name the cell whose flag swaps it.
                            if (((tReq = tileMap[idx][7]) & 128) == 0) {
                                spr = 55;
                            } else {
                                spr = 58;
                            }

                            if (cellData[4][tReq & 127] == 1) {
                                if ((tReq & 128) == 0) {
                                    spr = 54;
                                } else {
                                    spr = 57;
                                }
                            }
                        }
                    } else if ((spr = toUnsigned(tileMap[idx][7]) << 8 | toUnsigned(tileMap[idx][8])) == 65535) {
                        spr = -1;
                    }

                    byte bx = tileMap[idx][0];
                    byte by = tileMap[idx][1];
                    int sx = (bx * 16) - camera[0] + (screenWidth >> 1);
                    int sy = (by * 16) - camera[1] + (viewHeight >> 1);
                    if (tCode == 29) {
                        sx += tileMap[idx][9];
                        sy += tileMap[idx][10];
                    }

                    if (isOnScreen(sx, sy)) {
                        byte height = tileMap[idx][3];
                        // Types 23 and 17 are always drawn. Others are drawn only when hasNeighbor
                        // holds for their bottom row.
                        if (tCode == 23 || tCode == 17 || hasNeighbor(bx, by + height - 1)) {
                            if (tCode == 10 || tCode == 11) {
                                drawTileFrame(idx, g);
                            }

                            // A sprite on a tile with an enemy is not drawn, though the frame
                            // still is.
                            if (spr >= 0 && findEnemy(bx, by) < 0) {
                                SpriteRenderer.drawSprite(sx, sy, spr, g);
                            }
                        }
                    }
                }
            }
        }
    }

    // entry header: kind in the top 3 bits, screen in the low 5 bits
    private static void recordEntry(byte kind, int map, byte cx, byte cy, byte size) {
        byte[] data = bitmapData;
        int count = bitmapIndex;
        byte type;

        // Each entry is one header byte plus bitmapSizes[kind] payload bytes, so the scan steps
        // over whole entries. cx shares the header with kind and must lie in 0 to 31.
        for (int scan = 0; scan < count; scan += 1 + bitmapSizes[type]) {
            byte header = data[scan + 0];
            type = (byte) (header >>> 5 & 7);
            if ((byte) (header & 31) == cx) {
                // a show cancels a hide and vice versa
                if (toUnsigned(data[scan + 1]) == map && (type == 0 && kind == 1 || type == 1 && kind == 0)) {
                    int off = scan + 2;

                    while (off < count) {
                        data[scan++] = data[off++];
                    }

                    bitmapIndex -= 2;
                    return;
                }

                // Kind 3 keeps one entry per screen and cell, so a newer level overwrites the
                // stored one in place.
                if (toUnsigned(data[scan + 1]) == map && kind == type && kind == 3) {
                    data[scan + 2] = cy;
                    return;
                }

                // Kind 2 keeps one entry per screen and tile position. cy is the column and size
                // the row, and a newer tile value replaces the stored one.
                if (kind == type && kind == 2 && data[scan + 2] == cy && data[scan + 3] == size) {
                    data[scan + 1] = (byte) map;
                    return;
                }

                if (type == kind && toUnsigned(data[scan + 1]) == map) {
                    if (kind == 0 || kind == 1) {
                        return;
                    }

                    if (kind == 2) {
                        if (data[scan + 2] == cy && data[scan + 3] == size) {
                            return;
                        }
                    } else if (kind == 3 && data[scan + 2] == cy) {
                        return;
                    }
                }
            }
        }

        // New entries are appended. map is stored as a byte and read back unsigned, so it must lie
        // in 0 to 255.
        data[count++] = (byte) ((kind << 5) | cx);
        data[count++] = (byte) map;
        if (kind == 2) {
            data[count++] = cy;
            data[count++] = size;
        } else if (kind == 3) {
            data[count++] = cy;
        }

        bitmapIndex = count;
    }

    private static void applyCommands() {
        int pos = 0;

        while (pos < bitmapIndex) {
            byte header = bitmapData[pos++];
            byte kind = (byte) (header >>> 5 & 7);
            // Entries for other screens are skipped by their payload length. Only the current
            // screen's changes are replayed, in the order they were recorded.
            if ((byte) (header & 31) != currentScreen) {
                pos += bitmapSizes[kind];
            } else {
                int target = toUnsigned(bitmapData[pos++]);
                switch (kind) {
                    case 0:
                        // Bit value 2 of byte 4 is the visibility flag tested by the drawing and
                        // lookup code. -3 clears just that bit.
                        tileMap[target][4] |= 2;
                        break;
                    case 1:
                        tileMap[target][4] &= -3;
                        break;
                    case 2: {
                        byte col = bitmapData[pos++];
                        byte row = bitmapData[pos++];
                        tileLayer[row][col] = (byte) target;
                        break;
                    }
                    case 3: {
                        byte level = bitmapData[pos++];
                        cellData[2][target] = level;
                        if (level > 0) {
                            // A level of n gets a square grid of side 2n-1, e.g. level 3 gives 5
                            // by 5. The cell's active flag follows whether the level is positive.
                            entityGrids[target] = new byte[level * 2 - 1][level * 2 - 1];
                        }

                        if (level == 0) {
                            cellData[4][target] = 0;
                        } else {
                            cellData[4][target] = 1;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }

    }

    private static void pushEntry(int evtCode, byte evtClass) {
        int count = bindingCount;
        // The binding stack has a fixed capacity, and a push when it is full is ignored.
        if (bindings.length == count) {
            return;
        }

        bindings[count] = (byte) evtCode;
        letterCodesB[count] = 0;
        // Each new entry starts at step 0 with program counter 6.
        letterSprites[count] = 6;
        letterCodesC[count] = evtClass;
        bindingCount++;
    }

    private static void popEntry() {
        popRequested = false;
        if (bindingCount == 0) {
            return;
        }

        short pc = letterSprites[bindingCount - 1];
        int target = toUnsigned(bindings[bindingCount - 1]);
        byte step = letterCodesB[bindingCount - 1];

        // drop finished entries from the top of the stack
        while (step >= tileMap[target][5]) {
            // An entry ending exactly on its last step hides its object, unless bit value 1 of its
            // flags is set.
            if (step == tileMap[target][5] && (tileMap[target][4] & 1) == 0) {
                tileMap[target][4] &= -3;
            }

            --bindingCount;
            if (bindingCount == 0) {
                return;
            }

            pc = letterSprites[bindingCount - 1];
            target = toUnsigned(bindings[bindingCount - 1]);
            step = letterCodesB[bindingCount - 1];
        }

        pc = executeOpcode(target, pc);
        // executeOpcode may change the stack depth. The counter is written back only if an entry
        // remains, into whichever entry is now on top.
        if (bindingCount > 0) {
            letterSprites[bindingCount - 1] = pc;
        }
    }
}
