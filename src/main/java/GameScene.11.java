import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScene extends GameCanvas {
    public static byte state = 0;
    public static byte subState = 3;
    private static byte phase = 0;
    public static int keyState = 0;
    private static int viewHeight;
    private static int[] camera = new int[4];
    private static boolean canContinue = true;
    private static int savedScore;
    private static int savedLevel;
    private static int savedTime;
    private static byte playerTileX;
    private static byte playerTileY;
    private static boolean paused = false;
    private static boolean musicOn = true;
    private static boolean vibrationOn = false;
    private static final short[][] animationFrames = {{240, 241, 240, 242}, {237, 238, 237, 239}, {231, 232, 231, 233},
            {234, 235, 234, 236}};
    private static final short[] delays = {200, 1500};
    private static final short[] iconIds = {163, 164, 166};
    private static final short[] endLengths = {1500, 1000, 300};
    private static boolean waitingInput = false;
    private static int playerHealth;
    public static boolean inputLocked = false;
    private static final byte[] oppositeDirection = {2, 3, 0, 1};
    private static final byte[] directionFrames = {19, 16, 17, 16};
    private static boolean started;
    private static int elapsedTime;
    public static boolean redrawAll = true;
    private static byte mapWidth;
    private static byte mapHeight;
    private static int boardWidth;
    private static int boardHeight;
    public static Graphics bufferGraphics;
    private static boolean sceneLoaded = false;
    private static boolean sceneReady = false;
    private static boolean needsRepaint;
    public static int caughtState;
    private static byte[] itemTypes;
    private static int selectedItem;
    public static int score;
    private static boolean hasKey;
    private static boolean doorOpen;
    private static boolean bonusActive;
    private static boolean timerStopped;
    private static ParticleSystem particles;
    public static int timeLeft;
    private static int[] enemyX;
    private static int[] enemyY;
    private static byte[] enemyTargetX;
    private static byte[] enemyTargetY;
    private static byte[] enemyStartX;
    private static byte[] enemyStartY;
    private static byte[] enemyDir;
    private static int[] enemyTime;
    public static int drownedCount;
    private static int[] creatureX;
    private static int[] creatureY;
    private static byte[] creatureTargetX;
    private static byte[] creatureTargetY;
    private static byte[] creatureSourceX;
    private static byte[] creatureSourceY;
    private static byte[] creatureState;
    private static byte[] creatureDir;
    private static final short[] deathFrames;
    private static int[] creatureLife;
    private static int[] creatureAnimTime;
    private static int[] creatureTimer;
    private static final short[][] hazardFrames;
    private static final short[][] walkFrames;
    public static int bannerFrame;
    private static int nextLevel;
    public static boolean showBanner;
    private static int queueCount;
    private static byte[] queueX;
    private static byte[] queueY;
    private static int aimX;
    private static int aimY;
    private static int throwX;
    private static int throwY;
    private static int dartScore;
    private static int dartHighScore;
    private static int dartsThrown;
    private static int[] dartHitX;
    private static int[] dartHitY;
    private static int bonusX;
    private static int bonusY;
    private static byte[] grid;
    private static int gridWidth;
    private static int gridHeight;
    private static int tickInterval;
    private static int countdown;
    private static int tickCount;
    private static int runLength;
    private static int bestRunLength;
    private static boolean puzzleReset;
    private static boolean puzzleOver;
    private static boolean puzzleCleared;
    private static boolean restartRequested;
    private static boolean puzzleStarted;
    private static boolean animating;
    private static boolean puzzlePaused;
    private static byte[] pieceX;
    private static byte[] pieceY;
    private static int pieceCount;
    private static int chainCount;

    // Positions are pixels in 8-bit fixed point; a tile is 16 pixels wide.
    private static void updateEnemies(int delta) {
        int caught = 0;
        for (byte index = 0; index < 8; index++) {
            if (enemyDir[index] != 0) {
                // Holding an item of type 20 skips the catch test, but the enemy still moves.
                if (selectedItem < 0 || itemTypes[selectedItem] != 20) {
                    int tileX = (enemyX[index] >> 8) / 16;
                    int tileY = (enemyY[index] >> 8) / 16;
                    if (isNear(playerTileX << 1, playerTileY << 1, tileX << 1, tileY << 1, 4)) {
                        caught = 1;
                    }
                }
                // Movement stops once the enemy sits exactly on its target. It moves again only if
                // enemyArrived or a respawn sets a new target.
                if (enemyTargetX[index] * 16 << 8 != enemyX[index] || enemyTargetY[index] * 16 << 8 != enemyY[index]) {
                    int stepX = 0;
                    int stepY = 0;
                    // Direction comes from the start tile versus the target, not from the current
                    // position, so an enemy only travels along one axis.
                    if (enemyTargetX[index] > enemyStartX[index]) {
                        enemyDir[index] = 1;
                        stepX = 1;
                    } else if (enemyTargetX[index] < enemyStartX[index]) {
                        enemyDir[index] = 3;
                        stepX = -1;
                    } else if (enemyTargetY[index] > enemyStartY[index]) {
                        enemyDir[index] = 2;
                        stepY = 1;
                    } else if (enemyTargetY[index] < enemyStartY[index]) {
                        enemyDir[index] = 4;
                        stepY = -1;
                    }
                    // One tile per 400 ms. With delta = 50 this gives 4096 × 50 / 400 = 512, which
                    // is 2 pixels.
                    int moveX = (stepX * 16 << 8) * delta / 400;
                    int moveY = (stepY * 16 << 8) * delta / 400;
                    int newX = enemyX[index] + moveX;
                    int newY = enemyY[index] + moveY;
                    int targetX = enemyTargetX[index] * 16 << 8;
                    int targetY = enemyTargetY[index] * 16 << 8;
                    // Both axes must have reached or passed the target before the enemy snaps to
                    // it. This keeps a long frame from overshooting.
                    if ((enemyX[index] <= targetX && newX >= targetX || enemyX[index] >= targetX && newX <= targetX)
                            && (enemyY[index] <= targetY && newY >= targetY || enemyY[index] >= targetY && newY <= targetY)) {
                        enemyX[index] = targetX;
                        enemyY[index] = targetY;
                        enemyArrived((targetX >> 8) / 16, (targetY >> 8) / 16, 0, false, index);
                    } else {
                        enemyX[index] = newX;
                        enemyY[index] = newY;
                    }
                    enemyTime[index] += delta;
                }
            }
        }
        // The health check makes the catch and its message fire only once, because health is
        // zeroed here.
        if (caught == 1 && playerHealth > 0) {
            playerHealth = 0;
            caughtState = 1;
            showMessage(169, null, -1);
        }
    }

    private static void spawnEnemy(byte tileX, byte tileY, byte dir, byte distance) {
        int slot;
        // A free slot is marked by enemyDir 0. With all 8 slots taken the spawn is silently
        // dropped, and a dir of 0 would leave the slot looking free.
        for (slot = 0; slot < 8 && enemyDir[slot] != 0; slot++) {}
        if (slot == 8) {
            return;
        }
        enemyDir[slot] = dir;
        enemyStartX[slot] = tileX;
        enemyStartY[slot] = tileY;
        enemyX[slot] = tileX * 16 << 8;
        enemyY[slot] = tileY * 16 << 8;
        // The unsigned shift keeps the random start time non-negative.
        enemyTime[slot] = nextRandom() >>> 1;
        byte targetX = tileX;
        byte targetY = tileY;
        // Direction codes: 1 is +x, 2 is +y, 3 is -x, 4 is -y. The byte compound assignment
        // narrows the result to a byte.
        if (dir == 3) {
            targetX -= distance;
        } else if (dir == 1) {
            targetX += distance;
        } else if (dir == 4) {
            targetY -= distance;
        } else if (dir == 2) {
            targetY += distance;
        }
        enemyTargetX[slot] = targetX;
        enemyTargetY[slot] = targetY;
    }

    private static void spawnCreature(byte tileX, byte tileY, byte dir, byte distance) {
        int slot;
        // Creature state 0 marks a free slot. All 16 in use drops the spawn.
        for (slot = 0; slot < 16 && creatureState[slot] != 0; slot++) {}
        if (slot == 16) {
            return;
        }
        creatureDir[slot] = dir;
        creatureX[slot] = tileX * 16 << 8;
        creatureY[slot] = tileY * 16 << 8;
        creatureAnimTime[slot] = 0;
        creatureLife[slot] = 1000;
        // A non-positive distance leaves the source and target tiles as they were.
        if (distance <= 0) {
            creatureState[slot] = 4;
            return;
        }
        creatureState[slot] = 2;
        creatureSourceX[slot] = tileX;
        creatureSourceY[slot] = tileY;
        int stepX = 0;
        int stepY = 0;
        if (dir == 3) {
            stepX = -1;
        } else if (dir == 1) {
            stepX = 1;
        } else if (dir == 4) {
            stepY = -1;
        } else if (dir == 2) {
            stepY = 1;
        }
        creatureTargetX[slot] = (byte) (tileX + stepX * distance);
        creatureTargetY[slot] = (byte) (tileY + stepY * distance);
    }

    private static void clearCreatures() {
        for (int index = 0; index < 16; index++) {
            creatureState[index] = 0;
        }
    }

    private static void drawCreature(Graphics graphics, int index) {
        int terrain = terrainAt((creatureX[index] >> 8) / 16, (creatureY[index] >> 8) / 16);
        short frame = -1;
        if (creatureState[index] == 3) {
            if (terrain > 0) {
                int step;
                // Each death frame is shown for 200 ms and the last one is held after that. A
                // dying creature is drawn only while on terrain > 0.
                if ((step = creatureTimer[index] / 200) > deathFrames.length - 1) {
                    step = deathFrames.length - 1;
                }
                frame = deathFrames[step];
            }
        } else if (terrain == 0) {
            // creatureDir must be 1–4 because it indexes the frame tables minus one.
            short[] frames = walkFrames[creatureDir[index] - 1];
            frame = frames[creatureAnimTime[index] / 300 % frames.length];
        } else {
            short[] frames = hazardFrames[creatureDir[index] - 1];
            frame = frames[creatureAnimTime[index] / 200 % frames.length];
        }
        if (frame >= 0) {
            // camera[0], camera[1] is the world pixel placed at the centre of the view.
            ImageBank.drawFrame((creatureX[index] >> 8) - camera[0] + (GameCanvas.screenWidth >> 1), (creatureY[index] >> 8) - camera[1] + (viewHeight >> 1), frame, graphics);
        }
    }

    // Creature states: 1 idle, 2 walking, 3 dying, 4 choosing a move.
    private static void updateCreatures(int delta) {
        for (int index = 0; index < 16; index++) {
            byte current;
            if ((current = creatureState[index]) != 0) {
                int terrain = terrainAt((creatureX[index] >> 8) / 16, (creatureY[index] >> 8) / 16);
                if (current != 3) {
                    if (terrain > 0) {
                        // Life drains only while on terrain > 0 and is refilled to 1000 ms on
                        // leaving it. A creature dies after one unbroken second there.
                        creatureLife[index] -= delta;
                        if (creatureLife[index] <= 0) {
                            creatureState[index] = 3;
                            creatureTimer[index] = 0;
                            drownedCount++;
                            current = 3;
                            particles.spawn(80, creatureX[index] >> 8, creatureY[index] >> 8, 15, 12, 0, 360, 600, 200);
                        }
                    } else {
                        creatureLife[index] = 1000;
                    }
                }
                // A creature standing on terrain > 0 while idle or choosing is pushed to pick a
                // move at once, rather than waiting for its idle timer.
                if ((current == 1 || current == 4) && terrain > 0) {
                    chooseCreatureMove(index);
                }
                // This is reached only if no move was started above. The two rolls are
                // independent: 10% vanish, 0.9 × 0.7 = 63% idle for 1500–2999 ms, and the
                // remaining 27% try to move.
                if (creatureState[index] == 4) {
                    if ((nextRandom() >>> 1) % 100 < 10) {
                        creatureState[index] = 0;
                    } else if ((nextRandom() >>> 1) % 100 < 70) {
                        creatureState[index] = 1;
                        creatureTimer[index] = (nextRandom() >>> 1) % 1500 + 1500;
                    } else {
                        // If no neighbour qualifies, the state stays 4 and the rolls repeat next
                        // frame.
                        chooseCreatureMove(index);
                    }
                }
                creatureAnimTime[index] += delta;
                switch (creatureState[index]) {
                    case 1:
                        creatureTimer[index] -= delta;
                        if (creatureTimer[index] <= 0) {
                            creatureState[index] = 4;
                        }
                        break;
                    case 2:
                        {
                            int stepX = 0;
                            int stepY = 0;
                            if (creatureTargetX[index] > creatureSourceX[index]) {
                                creatureDir[index] = 1;
                                stepX = 1;
                            } else if (creatureTargetX[index] < creatureSourceX[index]) {
                                creatureDir[index] = 3;
                                stepX = -1;
                            } else if (creatureTargetY[index] > creatureSourceY[index]) {
                                creatureDir[index] = 2;
                                stepY = 1;
                            } else if (creatureTargetY[index] < creatureSourceY[index]) {
                                creatureDir[index] = 4;
                                stepY = -1;
                            }
                            // Walking is twice enemy speed: one tile per 200 ms, so 4 px for delta
                            // = 50.
                            int moveX = (stepX * 16 << 8) * delta / 200;
                            int moveY = (stepY * 16 << 8) * delta / 200;
                            int newX = creatureX[index] + moveX;
                            int newY = creatureY[index] + moveY;
                            int targetX = creatureTargetX[index] * 16 << 8;
                            int targetY = creatureTargetY[index] * 16 << 8;
                            if ((creatureX[index] <= targetX && newX >= targetX || creatureX[index] >= targetX && newX <= targetX)
                                    && (creatureY[index] <= targetY && newY >= targetY || creatureY[index] >= targetY && newY <= targetY)) {
                                creatureX[index] = targetX;
                                creatureY[index] = targetY;
                                creatureState[index] = 4;
                                break;
                            }
                            creatureX[index] = newX;
                            creatureY[index] = newY;
                            break;
                        }
                    case 3:
                        creatureTimer[index] += delta;
                        // The dying state lasts 1000 ms, and then the slot is freed.
                        if (creatureTimer[index] >= 1000) {
                            creatureState[index] = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // At most one spawn attempt happens per call, even when a long delta crosses several whole
        // seconds. mapWidth and mapHeight must be non-zero for the modulo below.
        if (elapsedTime / 1000 != (elapsedTime - delta) / 1000 && (nextRandom() >>> 1) % 40 < 40) {
            byte tileX = (byte) ((nextRandom() >>> 1) % mapWidth);
            byte tileY = (byte) ((nextRandom() >>> 1) % mapHeight);
            int tile;
            if (!isWall(tileX, tileY) && (tile = tileAt(tileX, tileY)) < 8 && enemyIndexAt(tileX, tileY) < 0) {
                // A distance of 0 makes spawnCreature start the creature in state 4, so it picks
                // its first move on a later update.
                spawnCreature(tileX, tileY, (byte) ((nextRandom() >>> 1) % 4 + 1), (byte) 0);
            }
        }
    }

    // Picks the free neighbouring tile with the lowest terrain value, starting from a random direction.
    private static void chooseCreatureMove(int index) {
        byte tileX = (byte) ((creatureX[index] >> 8) / 16);
        byte tileY = (byte) ((creatureY[index] >> 8) / 16);
        int start = nextRandom() >>> 1;
        // Starting at 10 means only neighbours with terrain below 10 are acceptable. If none
        // qualify, the state is left unchanged.
        int best = 10;
        int bestX = 0;
        int bestY = 0;
        for (int i = 0; i < 4; i++) {
            // The random start offset makes ties between equal terrain values go to a random
            // direction. The strict '<' keeps the first one found.
            int dir = (start + i) % 4 + 1;
            int stepX = 0;
            int stepY = 0;
            if (dir == 3) {
                stepX = -1;
            } else if (dir == 1) {
                stepX = 1;
            } else if (dir == 4) {
                stepY = -1;
            } else if (dir == 2) {
                stepY = 1;
            }
            byte nextX = (byte) (tileX + stepX);
            byte nextY = (byte) (tileY + stepY);
            int terrain;
            // A creature's own source tile still counts as occupied after it arrives. A creature
            // therefore never steps straight back to the tile it just left.
            if (!isSolid((int) nextX, (int) nextY) && creatureAt(nextX, nextY) < 0 && (terrain = terrainAt((int) nextX, (int) nextY)) < best) {
                bestX = stepX;
                bestY = stepY;
                best = terrain;
            }
        }
        if (best < 10) {
            creatureState[index] = 2;
            creatureTargetX[index] = (byte) (tileX + bestX);
            creatureTargetY[index] = (byte) (tileY + bestY);
            creatureSourceX[index] = tileX;
            creatureSourceY[index] = tileY;
        }
    }

    private static int creatureAt(int tileX, int tileY) {
        if (tileX >= 0 && tileY >= 0 && tileX < mapWidth && tileY < mapHeight) {
            for (int index = 0; index < 16; index++) {
                if (creatureState[index] != 0) {
                    // A walking creature holds both its source and its target tile, so two
                    // creatures never aim at the same tile.
                    if (creatureTargetX[index] == tileX && creatureTargetY[index] == tileY) {
                        return index;
                    }
                    if (creatureSourceX[index] == tileX && creatureSourceY[index] == tileY) {
                        return index;
                    }
                }
            }
            return -1;
        }
        return -1;
    }

    private static void checkTimeUp(int delta) {
        if (timeLeft <= 0) {
            // A banner frame of 0 or more means time-out loads the next level. A negative one ends
            // the game with no continue.
            if (bannerFrame >= 0) {
                loadLevel(nextLevel, (byte) 3);
            } else {
                state = 3;
                canContinue = false;
                Audio.stop();
            }
            subState = 3;
            // Reaching level 16 or 5 this way also removes the continue option.
            if (nextLevel == 16 || nextLevel == 5) {
                canContinue = false;
            }
        }
    }

    private static void drawBanner(Graphics graphics) {
        // The clip is reset first so the black fill covers the whole screen, whatever clip was set
        // earlier.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (bannerFrame >= 0 && showBanner) {
            ImageBank.drawFrame(GameCanvas.screenWidth / 2, 0, bannerFrame, graphics);
        }
    }

    private static void queuePosition(int x, int y) {
        // Entries past capacity are dropped. Coordinates are narrowed to a byte, so they must fit
        // in -128..127.
        if (queueCount == queueX.length) {
            return;
        }
        queueX[queueCount] = (byte) x;
        queueY[queueCount++] = (byte) y;
    }

    private static void updateDarts(int delta) {
        // A bonus more than 60 px left of the origin is treated as inactive. Each 2000 ms boundary
        // crossed gives it a 10% chance to reappear 60 px past the right edge.
        if (bonusX < -15360) {
            for (int ticks = elapsedTime / 2000 - (elapsedTime - delta) / 2000; ticks > 0; ticks--) {
                if ((nextRandom() >>> 1) % 100 < 10) {
                    bonusX = GameCanvas.screenWidth + 60 << 8;
                    // This needs screenHeight > 40. It places the bonus 20 px or more from the top
                    // and bottom.
                    bonusY = (nextRandom() >>> 1) % (GameCanvas.screenHeight - 40) + 20 << 8;
                }
            }
        } else {
            // 10 fixed-point units per ms is about 39 px per second.
            bonusX -= delta * 10 / 1;
        }
        // -100 px is a reset value. Aim is clamped to ±60 px below, so only outside code can reach
        // it. The signed modulo gives a new aim within ±59 px.
        if (aimX < -25600) {
            aimX = nextRandom() % 60 << 8;
            aimY = nextRandom() % 60 << 8;
        } else {
            // The aim drifts randomly every 80 ms.
            for (int ticks = elapsedTime / 80 - (elapsedTime - delta) / 80; ticks > 0; ticks--) {
                // The range is 8–11, so each drift moves up to 10 px per axis in either direction.
                int range = Math.abs(nextRandom() % 4) + 8;
                aimX += nextRandom() % range << 8;
                aimY += nextRandom() % range << 8;
            }
        }
        // 6 units per ms: delta = 50 moves the aim 300/256, about 1.2 px.
        int step = delta * 6 / 1;
        if ((keyState & 4) != 0) {
            aimX -= step;
        }
        if ((keyState & 8) != 0) {
            aimX += step;
        }
        if ((keyState & 1) != 0) {
            aimY -= step;
        }
        if ((keyState & 2) != 0) {
            aimY += step;
        }
        // 15360 is 60 px in 8-bit fixed point. The aim stays within 60 px of the board centre.
        if (aimX < -15360) {
            aimX = -15360;
        }
        if (aimY < -15360) {
            aimY = -15360;
        }
        if (aimX > 15360) {
            aimX = 15360;
        }
        if (aimY > 15360) {
            aimY = 15360;
        }
        updateEffects(delta);
    }

    private static void drawDarts(Graphics graphics) {
        // A pending throw is stored by dartsKeyPressed and scored here in the draw pass, not in
        // updateDarts. Aim is clamped to ±60 px, so -100 serves as the "nothing pending" value.
        if (throwX > -100) {
            dartsThrown++;
            // The sixth throw starts a new round instead of scoring, so a round holds five darts.
            // The throw that wraps the counter is discarded and never recorded.
            if (dartsThrown == 6) {
                dartsThrown = 0;
                dartScore = 0;
            } else {
                Graphics buffer = bufferGraphics;
                dartHitX[dartsThrown - 1] = throwX;
                dartHitY[dartsThrown - 1] = throwY;
                int hitX = throwX + (boardWidth >> 1);
                int hitY = throwY + (boardHeight >> 1);
                buffer.setColor(1052688);
                // The hit dot goes into the board buffer, so it stays on the board after the
                // round's markers are gone.
                buffer.fillRect(hitX, hitY, 1, 1);
                int dx = throwX;
                int dy = throwY;
                // If sqrt gives the integer square root, a hit at (18, 24) is 30 px out and scores
                // 10 - 30/6 = 5. A dead-centre hit scores 10. Far misses go negative.
                int points = 10 - sqrt(dx * dx + dy * dy) / 6;
                int bonusDx = (bonusX >> 8) - hitX;
                int bonusDy = (bonusY >> 8) - hitY;
                if (bonusDx * bonusDx + bonusDy * bonusDy < 25) {
                    points = 20;
                    bonusX = -25600;
                }
                // Only hits under 48 px from centre add to the score, which is the radius of the
                // outer ring drawn in drawDartBoard. At 48 to 53 px the points are 2 and are not
                // added.
                if (points > 2) {
                    dartScore += points;
                    if (dartScore > dartHighScore) {
                        dartHighScore = dartScore;
                    }
                }
                // The floating text shows 0 for anything below 3, including negative points, so
                // the player never sees a negative value.
                if (points < 3) {
                    points = 0;
                }
                addFloatingText(new StringBuffer().append("").append(points).toString(), hitX, hitY, 1500, 1792);
            }
            throwX = -100;
        }
        drawBuffer(graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0, 0);
        graphics.setColor(16747520);
        for (int i = 0; i < dartsThrown; i++) {
            graphics.fillArc((boardWidth >> 1) + dartHitX[i] - 3, (boardHeight >> 1) + dartHitY[i] - 3, 6, 6, 0, 360);
        }
        int i;
        for (i = 0; i < 5 - dartsThrown; i++) {
            graphics.fillArc(2, (GameCanvas.screenHeight >> 1) - 20 + i * 8, 6, 6, 0, 360);
        }
        graphics.setColor(2105376);
        // The loop continues from where the lit markers stopped, so spent darts are drawn dim in
        // the remaining slots.
        for (; i < 5; i++) {
            graphics.fillArc(2, (GameCanvas.screenHeight >> 1) - 20 + i * 8, 6, 6, 0, 360);
        }
        drawEffects(graphics);
        int crossX = (aimX >> 8) + (boardWidth >> 1);
        int crossY = (aimY >> 8) + (boardHeight >> 1);
        graphics.setColor(1056848);
        // The dark bars are one pixel wider than the light ones drawn next, which gives the
        // crosshair an outline.
        graphics.fillRect(crossX - 1, crossY - 9, 3, 7);
        graphics.fillRect(crossX - 1, crossY + 2, 3, 7);
        graphics.fillRect(crossX - 9, crossY - 1, 7, 3);
        graphics.fillRect(crossX + 2, crossY - 1, 7, 3);
        graphics.setColor(5267626);
        graphics.fillRect(crossX, crossY - 8, 1, 5);
        graphics.fillRect(crossX, crossY + 3, 1, 5);
        graphics.fillRect(crossX - 8, crossY, 5, 1);
        graphics.fillRect(crossX + 3, crossY, 5, 1);
        graphics.setColor(1056848);
        // The text is drawn offset by one pixel in dark, then again in light, to make a shadow.
        drawDartsText(graphics, 1, 1);
        graphics.setColor(5267626);
        drawDartsText(graphics, 0, 0);
        ImageBank.drawFrame(bonusX >> 8, bonusY >> 8, 310, graphics);
        drawSoftKeys(graphics);
    }

    private static void drawDartsText(Graphics graphics, int offsetX, int offsetY) {
        Font font;
        int height = (font = graphics.getFont()).getHeight();
        int titleWidth = font.stringWidth("SEMUA Darts");
        graphics.drawString("SEMUA Darts", (boardWidth >> 1) - (titleWidth >> 1) + offsetX, 1 + offsetY, 0);
        String text = new StringBuffer().append("SC=").append(dartScore).append(" HI=").append(dartHighScore).toString();
        int textWidth = font.stringWidth(text);
        graphics.drawString(text, (boardWidth >> 1) - (textWidth >> 1) + offsetX, GameCanvas.screenHeight - height, 0);
    }

    private static void drawDartBoard() {
        Graphics buffer;
        (buffer = bufferGraphics).setClip(0, 0, boardWidth, boardHeight);
        buffer.setColor(5255216);
        buffer.fillRect(0, 0, boardWidth, boardHeight);
        for (int ring = 0; ring < 8; ring++) {
            // Ring diameters run from 96 down to 12 in steps of 12, with colours alternating.
            // Rings are drawn largest first so each smaller one covers the centre of the last.
            int size = 96 - ring * 12;
            if ((ring & 1) == 0) {
                buffer.setColor(0);
            } else {
                buffer.setColor(12632256);
            }
            buffer.fillArc((boardWidth >> 1) - (size >> 1), (boardHeight >> 1) - (size >> 1), size, size, 0, 360);
        }
    }

    private static void dartsKeyPressed(int key) {
        switch (key) {
            case 1:
            case 12:
                // Movement keys only set bits in keyState. The bits are cleared elsewhere.
                keyState |= 1;
                return;
            case 2:
            case 18:
                keyState |= 2;
                return;
            case 3:
            case 14:
                keyState |= 4;
                return;
            case 4:
            case 16:
                keyState |= 8;
                return;
            case 6:
                changeScreen((byte) 3);
                break;
            case 7:
            case 15:
                throwX = aimX >> 8;
                throwY = aimY >> 8;
                return;
            default:
                break;
        }
    }

    private static void updatePuzzle(int delta) {
        if (bufferGraphics == null) {
            return;
        }
        // Effects and the countdown keep running after the puzzle is over or cleared.
        updateEffects(delta);
        countdown -= delta;
        if (puzzleOver) {
            return;
        }
        if (puzzleCleared) {
            return;
        }
        if (grid == null) {
            return;
        }
        // Restart refills the grid and waits for a new start with a 3000 ms countdown. No tick
        // runs in the same call.
        if (restartRequested) {
            restartRequested = false;
            puzzleStarted = false;
            puzzleReset = false;
            clearGrid();
            fillGrid();
            chainCount = 0;
            countdown = 3000;
            return;
        }
        if (!puzzleStarted) {
            return;
        }
        if (puzzlePaused) {
            return;
        }
        // One tick runs per tickInterval boundary crossed, so tickInterval must be positive.
        for (int ticks = elapsedTime / tickInterval - (elapsedTime - delta) / tickInterval; ticks > 0; ticks--) {
            // While an animation runs, no pieces spawn or move until stepAnimation reports it has
            // finished.
            if (animating) {
                if (stepAnimation()) {
                    animating = false;
                }
            } else {
                spawnPiece();
                // Spawning can end the puzzle, and the rest of the step must not run on a finished
                // grid.
                if (puzzleOver) {
                    return;
                }
                dropPieces();
                movePieces();
                clearLines();
                if (runLength > bestRunLength) {
                    bestRunLength = runLength;
                }
                int remaining = 0;
                for (int cell = 0; cell < gridHeight * gridWidth; cell++) {
                    if (grid[cell] == 2) {
                        remaining++;
                    }
                }
                // The puzzle counts as cleared when no cell still holds the value 2.
                if (remaining == 0) {
                    puzzleCleared = true;
                }
            }
            tickCount++;
        }
    }

    private static void movePieces() {
        for (int index = 0; index < pieceCount; index++) {
            byte fromX = pieceX[index];
            byte fromY = pieceY[index];
            // A negative x marks an unused piece.
            if (fromX >= 0) {
                for (int attempt = 0; attempt < 8; attempt++) {
                    // canMovePiece is expected to update pieceX and pieceY when it succeeds. The
                    // new position is read back from them.
                    if (canMovePiece(index)) {
                        byte toX = pieceX[index];
                        byte toY = pieceY[index];
                        byte cell = grid[fromY * gridWidth + fromX];
                        // The vacated cell becomes 1, and both cells are refreshed so the drawing
                        // matches the grid.
                        grid[fromY * gridWidth + fromX] = 1;
                        grid[toY * gridWidth + toX] = cell;
                        refreshCell(fromX, fromY);
                        refreshCell(toX, toY);
                        break;
                    }
                }
            }
        }
    }
}
