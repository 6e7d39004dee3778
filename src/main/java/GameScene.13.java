import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScene extends GameCanvas {

    public static byte state = 0;

    private static byte prevState = 0;

    public static int keyMask = 0;

    private static int gridRows;
    private static int cellWidth;

    private static final short[] iconIds = {163, 164, 166};

    public static boolean demoMode = false;

    public static int lastKey = -1;

    private static int hitX;
    private static int hitY;

    public static Graphics screenGraphics;

    private static boolean drawing2 = false;

    private static boolean needsRedraw;

    private static boolean hideFlag;

    public static int bestScore;

    public static int activePlayer;

    private static boolean hasDart;

    private static boolean hasBoard;

    private static boolean eatenFlag;

    private static boolean cellChanged;

    private static final int dialogHeightMax;

    private static int dialogTimer;

    private static int dialogTimerB;

    private static int dialogTimerC;

    private static int dialogTimerD;

    private static int[] spriteX;

    private static int[] spriteY;

    private static int[] cellsC;

    private static int[] cellsD;

    private static boolean[] cellFlagsA;

    private static boolean[] alive2;

    private static boolean cellReady;

    private static boolean cellActive;

    private static boolean cellVisible;

    private static boolean cellLocked;

    private static int cellX;

    private static int bestTime;

    private static String[] cellLabels;

    private static int[] cellValuesA;

    private static int[] cellValuesB;

    private static int[] cellValuesC;

    private static int[] cellValuesD;

    private static void settleSprites() {
        for (int i = 0; i < 16; i++) {
            // A moving ball past the right edge adds 10 to the score (SC). Slots with zero
            // velocity are never removed here.
            if (alive2[i] && (cellsC[i] != 0 || cellsD[i] != 0) && spriteX[i] > (GameCanvas.screenWidth << 8)) {
                alive2[i] = false;
                dialogTimer += 10;
            }
        }

        boolean justKilledLastBall = false;
        for (int i = 0; i < 16; i++) {
            // Only a ball that leaves the left edge while still moving left costs 10 points and
            // can end the game.
            if (alive2[i] && spriteX[i] < -(8 << 8) && cellsC[i] < 0) {
                alive2[i] = false;
                justKilledLastBall = true;
                dialogTimer -= 10;
            }
        }

        int aliveCount = 0;
        int deadCount = 0;
        for (int i = 0; i < 16; i++) {
            if (cellsC[i] == 0 && cellsD[i] == 0) {
                deadCount++;
            } else if (alive2[i]) {
                aliveCount++;
            }
        }

        // The game ends only when that loss left no live ball. cellVisible then shows GAME OVER
        // until handleKey clears it.
        if (justKilledLastBall == true && aliveCount == 0) {
            cellActive = false;
            cellVisible = true;
            return;
        }

        if (aliveCount == 0) {
            // Slots with zero velocity count as dead whether or not alive2 is set. Four are
            // spawned only when no slot counts as dead, and every slot then gets a new velocity.
            if (deadCount == 0) {
                for (int i = 0; i < 4; i++) {
                    spawnSprite(i);
                }
            }
            for (int i = 0; i < 16; i++) {
                randomizeVelocity(i);
            }
        }
    }

    private static void panX(int dt) {
        int dy = 0;
        // Bit 1 moves up and bit 2 moves down. Up wins when both are set.
        if ((keyMask & 1) != 0) {
            dy = -1;
        } else if ((keyMask & 2) != 0) {
            dy = 1;
        }

        dialogTimerC += dy * dt * 13;
        // 9728 is 38 px in fixed point. Hitting the top clamp returns early, and the bottom limit
        // is dialogHeightMax - 8 px.
        if (dialogTimerC < 9728) {
            dialogTimerC = 9728;
            return;
        }
        if (dialogTimerC > ((dialogHeightMax - 5 - 5 + 2) << 8)) {
            dialogTimerC = (dialogHeightMax - 5 - 5 + 2) << 8;
        }
    }

    private static void followTarget(int dt) {
        if (lastKey == 8) {
            // The right paddle aims its centre plus cellX pixels at a ball. Balls moving right
            // come first; a ball moving left is chased only when none moves right. 1000 * 1000
            // stands for no candidate yet.
            int targetRelY = dialogTimerD + (cellX << 8);
            int playerIdx = -1;
            int cpuIdx = -1;
            for (int i = 0; i < 16; i++) {
                if (!alive2[i] || (cellsC[i] == 0 && cellsD[i] == 0)) {
                    continue;
                }
                int c = 1000 * 1000;
                int d = 1000 * 1000;
                if (playerIdx >= 0) {
                    int relX = ((GameCanvas.screenWidth - 4) - (spriteX[playerIdx] >> 8));
                    int relY = (targetRelY - spriteY[playerIdx]) >> 8;
                    c = relX * relX + relY * relY;
                }
                if (cpuIdx >= 0) {
                    int relX = ((GameCanvas.screenWidth - 4) - (spriteX[cpuIdx] >> 8));
                    int relY = (targetRelY - spriteY[cpuIdx]) >> 8;
                    d = relX * relX + relY * relY;
                }
                int relX = ((GameCanvas.screenWidth - 4) - (spriteX[i] >> 8));
                int relY = (targetRelY - spriteY[i]) >> 8;
                int dist = relX * relX + relY * relY;
                if (cellsC[i] < 0) {
                    if (d > dist) {
                        cpuIdx = i;
                    }
                } else if (c > dist) {
                    playerIdx = i;
                }
            }
            if (playerIdx < 0 && cpuIdx >= 0) {
                playerIdx = cpuIdx;
            }
            if (playerIdx < 0) {
                return;
            }
            int ky = 0;
            if (targetRelY < spriteY[playerIdx]) {
                ky = 1;
            }
            if (targetRelY > spriteY[playerIdx]) {
                ky = -1;
            }
            dialogTimerD += ky * dt * 15;
            targetRelY = dialogTimerD + (cellX << 8);
            // Stop on the ball instead of stepping past it, so the paddle does not jitter around
            // it.
            if (ky == 1 && spriteY[playerIdx] < targetRelY || ky == -1 && spriteY[playerIdx] > targetRelY) {
                targetRelY = spriteY[playerIdx];
            }
            dialogTimerD = targetRelY - (cellX << 8);
        } else {
            int idx = -1;
            for (int i = 0; i < 16; i++) {
                if (!alive2[i] || (cellsC[i] == 0 && cellsD[i] == 0)) {
                    continue;
                }
                // Outside mode 8 the paddle follows the rightmost live ball at speed 13.
                if (idx < 0 || spriteX[i] > spriteX[idx]) {
                    idx = i;
                }
            }
            if (idx < 0) {
                return;
            }
            int ky = 0;
            if (dialogTimerD < spriteY[idx]) {
                ky = 1;
            }
            if (dialogTimerD > spriteY[idx]) {
                ky = -1;
            }
            dialogTimerD += ky * dt * 13;
            if (ky == 1 && spriteY[idx] < dialogTimerD || ky == -1 && spriteY[idx] > dialogTimerD) {
                dialogTimerD = spriteY[idx];
            }
        }

        if (dialogTimerD < 9728) {
            dialogTimerD = 9728;
            return;
        }
        if (dialogTimerD > ((dialogHeightMax - 5 - 5 + 2) << 8)) {
            dialogTimerD = (dialogHeightMax - 5 - 5 + 2) << 8;
        }
    }

    private static void moveSprites(int dt) {
        for (int idx = 0; idx < 16; idx++) {
            if (!alive2[idx]) {
                continue;
            }

            int x = spriteX[idx];
            int y = spriteY[idx];
            int vx = cellsC[idx];
            int vy = cellsD[idx];
            // Positions and velocities are 8.8 fixed point. With vx 512 and dt 40 the ball moves
            // 512 * 40 >> 8 = 80 units, about 0.31 px.
            int nx = x + (vx * dt >> 8);
            int ny = y + (vy * dt >> 8);

            // Resolve at most 8 bounces within one step
            boolean bounced = true;
            int guard = 0;
            // Each pass handles one contact and reflects the rest of the travel. The guard caps a
            // frame at 8 passes, and the resulting position is stored even if a wall or paddle is
            // still crossed.
            while (bounced && guard < 8) {
                bounced = false;

                // Top wall
                if (vy < 0 && ny <= 7680) {
                    // hitX and hitY are read only when pointInQuad returns true. The extra unit
                    // keeps the ball inside the field. vy flips whenever the next y is past the
                    // wall, whether or not a crossing was found.
                    if (pointInQuad(0, 7680, (GameCanvas.screenWidth << 8), 7680, x, y, nx, ny)) {
                        x = hitX;
                        y = hitY + 1;
                        ny = y - (ny - y);
                    }
                    vy *= -1;
                    bounced = true;
                }

                // Bottom wall
                if (!bounced && vy > 0 && ny >= (dialogHeightMax << 8)) {
                    if (pointInQuad(0, (dialogHeightMax << 8), (GameCanvas.screenWidth << 8), (dialogHeightMax << 8), x, y, nx, ny)) {
                        x = hitX;
                        y = hitY - 1;
                        ny = y - (ny - y);
                    }
                    vy *= -1;
                    bounced = true;
                }

                // Left paddle
                if (!bounced && vx < 0 && nx <= 1024
                        && pointInQuad(1024, dialogTimerC - (10 << 8) - (2 << 8), 1024, dialogTimerC + (10 << 8) + (3 << 8), x, y, nx, ny)) {
                    x = hitX + 1;
                    y = hitY;
                    nx = x - (nx - x);
                    vx *= -1;
                    bounced = true;
                    // The contact offset from the paddle centre, in fixed point, is added to vy,
                    // so edge hits leave more steeply. vx then grows by 128, so every return
                    // speeds the ball up. The right side subtracts 128 for the same effect.
                    vy += y - dialogTimerC;
                    vx += 1 << 7;
                    cellFlagsA[idx] = true;
                    dialogTimer++;
                }

                // Right paddle
                if (!bounced && vx > 0 && nx >= (GameCanvas.screenWidth - 4) << 8
                        && pointInQuad((GameCanvas.screenWidth - 4) << 8, dialogTimerD - (10 << 8) - (2 << 8), (GameCanvas.screenWidth - 4) << 8, dialogTimerD + (10 << 8) + (3 << 8), x, y, nx, ny)) {
                    x = hitX - 1;
                    y = hitY;
                    nx = x - (nx - x);
                    vx *= -1;
                    bounced = true;
                    vy += y - dialogTimerD;
                    vx -= 1 << 7;
                    // In mode 8, after each return the right paddle picks a new aim point,
                    // nextRandom() % 8 pixels below its centre.
                    if (lastKey == 8) {
                        cellX = nextRandom() % 8;
                    }
                    cellFlagsA[idx] = false;
                }

                // Ball against ball
                if (!bounced) {
                    for (int r = 0; r < 16; r++) {
                        if (!alive2[r] || r == idx) {
                            continue;
                        }
                        int sx = spriteX[r] >> 8;
                        int sy = spriteY[r] >> 8;
                        int ox = x >> 8;
                        int oy = y >> 8;
                        int rx = sx - ox;
                        int ry = sy - oy;
                        // Distance is measured in whole pixels: under 4 px apart means a squared
                        // distance under 16.
                        if (rx * rx + ry * ry < 4 * 4) {
                            randomizeVelocity(r);
                            randomizeVelocity(idx);
                            // randomizeVelocity writes cellsC and cellsD, so vx and vy are
                            // reloaded and the step is recomputed from the current point. The loop
                            // does not stop at the first contact.
                            vx = cellsC[idx];
                            vy = cellsD[idx];
                            nx = x + (vx * dt >> 8);
                            ny = y + (vy * dt >> 8);
                            bounced = true;
                        }
                    }
                }

                if (bounced) {
                    guard++;
                }
            }

            spriteX[idx] = nx;
            spriteY[idx] = ny;
            cellsC[idx] = vx;
            cellsD[idx] = vy;
        }
    }

    private static void renderGame(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        drawWrapped(g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0, 0);

        g.setColor(16777215);
        int py = dialogTimerC >> 8;
        py -= 10;
        // Paddles are 4 px wide and 21 px tall, spanning 10 px on each side of the centre row.
        g.fillRect(0, py, 4, (5 << 2) + 1);

        py = dialogTimerD >> 8;
        py -= 10;
        g.fillRect(GameCanvas.screenWidth - 4, py, 4, (5 << 2) + 1);

        int ballIcon = 310;
        if (lastKey == 15) {
            ballIcon = 147;
        }
        int bx = SpriteSheet.getSpriteInfo(ballIcon, 4);
        int by = SpriteSheet.getSpriteInfo(ballIcon, 5);
        int bw = SpriteSheet.getSpriteInfo(ballIcon, 2);
        int bh = SpriteSheet.getSpriteInfo(ballIcon, 3);
        // Shifts each ball sprite back by half of fields 2 and 3, so the fixed-point position
        // lands at the sprite's centre.
        int ox = bx - (bw >> 1);
        int oy = by - (bh >> 1);
        for (int i = 0; i < 16; i++) {
            if (!alive2[i]) {
                continue;
            }
            SpriteSheet.drawSprite((spriteX[i] >> 8) + ox, (spriteY[i] >> 8) + oy, ballIcon, g);
        }

        String s = new StringBuffer().append("SC=").append(dialogTimer).append(" HI=").append(dialogTimerB).toString();
        Font f = g.getFont();
        int tw = f.stringWidth(s);
        g.drawString(s, (GameCanvas.screenWidth >> 1) - (tw >> 1), dialogHeightMax + 8 + 1, 0);

        // GAME OVER and PAUSED share the centre of the screen; both are drawn if both flags are
        // set.
        if (cellVisible) {
            drawCenteredText(16777215, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, "GAME OVER", g);
        }
        if (cellLocked) {
            drawCenteredText(16777215, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, "PAUSED", g);
        }

        renderBottomRightHud(g);
    }

    private static void renderTitle() {
        Graphics g = screenGraphics;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        String title = "KING BONG";
        Font f = g.getFont();
        int tw = f.stringWidth(title);
        g.setColor(16777215);
        g.drawString(title, (GameCanvas.screenWidth >> 1) - (tw >> 1), 1, 0);

        // The top bar covers y 22 to 30 and ends where the top wall at 7680 (30 px) lies. The
        // second bar starts at dialogHeightMax.
        g.fillRect(0, (5 << 2) + 2, GameCanvas.screenWidth, 8);
        g.fillRect(0, dialogHeightMax, GameCanvas.screenWidth, 8);

        int bx = SpriteSheet.getSpriteInfo(234, 4);
        int by = SpriteSheet.getSpriteInfo(234, 5);
        SpriteSheet.drawSprite(1 + bx, dialogHeightMax + 8 + by + 1, 234, g);

        int icon = lastKey == 8 ? 142 : 279;
        if (icon < 0) {
            icon = 277;
        }

        if (icon >= 0) {
            bx = SpriteSheet.getSpriteInfo(icon, 4);
            by = SpriteSheet.getSpriteInfo(icon, 5);
            int bw = SpriteSheet.getSpriteInfo(icon, 2);
            SpriteSheet.drawSprite(GameCanvas.screenWidth - bw - 1 + bx, dialogHeightMax + 8 + by + 1, icon, g);
        }
    }

    private static void handleKey(int keyCode) {
        // Key 6 leaves to mode 3 even while GAME OVER or PAUSED is shown.
        if (keyCode == 6) {
            setMode((byte) 3);
            return;
        }

        // While GAME OVER is shown, any key only dismisses it and asks for a restart through
        // cellReady.
        if (cellVisible) {
            cellVisible = false;
            cellReady = true;
            return;
        }

        cellActive = true;

        switch (keyCode) {
            case 1:
            case 12:
                keyMask |= 1;
                break;
            case 2:
            case 18:
                keyMask |= 2;
                break;
            case 3:
            case 14:
                keyMask |= 4;
                break;
            case 4:
            case 16:
                keyMask |= 8;
                break;
            case 7:
            case 15:
                if (cellLocked) {
                    cellLocked = false;
                } else {
                    cellLocked = true;
                }
                break;
            case 20:
                cellReady = true;
                cellActive = false;
                break;
        }
    }

    private static void addPopup(String s, int x, int y, int dt, int dtAccel) {
        // At most 16 popups at once
        if (bestTime == 16) {
            return;
        }
        cellLabels[bestTime] = s;
        // Stored in fixed point so the rise each update can be less than a pixel.
        cellValuesA[bestTime] = x << 8;
        cellValuesB[bestTime] = y << 8;
        cellValuesC[bestTime] = dt;
        cellValuesD[bestTime] = dtAccel;
        bestTime++;
    }

    private static void updatePopups(int dt) {
        int y = bestTime - 1;
        for (int x = 0; x <= y; x++) {
            cellValuesC[x] -= dt;
            if (cellValuesC[x] <= 0) {
                // Replace the expired popup with the last one
                cellLabels[x] = cellLabels[y];
                cellValuesA[x] = cellValuesA[y];
                cellValuesB[x] = cellValuesB[y];
                cellValuesC[x] = cellValuesC[y];
                cellValuesD[x] = cellValuesD[y];
                bestTime--;
                y--;
                x--;
            } else {
                // Popups rise: y drops by dt * speed >> 8 each update.
                cellValuesB[x] -= dt * cellValuesD[x] >> 8;
            }
        }
    }

    private static void drawPopups(Graphics g) {
        for (int i = 0; i < bestTime; i++) {
            String s = cellLabels[i];
            drawCenteredText(11165776, cellValuesA[i] >> 8, cellValuesB[i] >> 8, s, g);
        }
    }

    private static void drawCenteredText(int rgb, int cx, int cy, String s, Graphics g) {
        Font f = g.getFont();
        int h = f.getHeight();
        // Centres the text on (cx, cy) using the current font's width and height.
        drawOutlinedText(rgb, cx - (f.stringWidth(s) >> 1), cy - (h >> 1), s, g);
    }

    private static void drawOutlinedText(int rgb, int cx, int cy, String s, Graphics g) {
        // Eight black copies, one pixel around the text, form an outline, then the text is drawn
        // in rgb on top. Anchor 0 is top-left.
        g.setColor(0);
        for (int dy = -1; dy < 2; dy++) {
            for (int dx = -1; dx < 2; dx++) {
                if (dx == 0 && dy == 0) {
                    continue;
                }
                g.drawString(s, cx + dx, cy + dy, 0);
            }
        }
        g.setColor(rgb);
        g.drawString(s, cx, cy, 0);
    }
}
