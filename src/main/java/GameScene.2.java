import javax.microedition.lcdui.Graphics;

public final class GameScene extends GameCanvas {
  public static byte state = 0;

  public static byte initialPhase = 3;

  private static byte prevState = 0;

  // Bits: 1 up, 2 down, 4 left, 8 right
  public static int keyMask = 0;

  private static int viewHeight;

  private static boolean forceRedraw;

  private static boolean dirty = false;

  private static int[] camera = new int[4];

  private static boolean clearedFlag;

  private static boolean backgroundDirty;

  private static boolean headersPending = true;

  private static boolean active = true;

  private static byte cursorRow = -1;

  private static byte cursorCol = -1;

  private static int scrollX;

  private static int scrollY;

  private static byte cursorX;

  private static byte cursorY;

  private static int cellWidth;

  private static int cellHeight;

  private static int panelX;

  private static int panelY;

  private static byte facing = 2;

  private static boolean hasMoved = false;

  private static boolean alerted = false;

  private static int animTick = 0;

  public static int moveCount;

  private static boolean active2 = true;

  private static boolean autoMove = false;

  private static byte autoDir;

  private static byte autoSteps;

  private static final short[][] directionFrames = new short[][] {
      { 240, 241, 240, 242 }, { 237, 238, 237, 239 }, { 231, 232, 231, 233 },
      { 234, 235, 234, 236 } };

  private static final short[] delayTable = new short[] { 200, 1500 };

  private static final short[] iconIds = new short[] { 163, 164, 166 };

  private static final short[] stageDelays = new short[] { 1500, 1000, 300 };

  private static byte bonusIndex = -1;

  private static boolean gameOver = false;

  private static int lives;

  public static boolean demoMode = false;

  private static int nextEventTimer = -2;

  private static int activeSlot = -1;

  private static short[] effectSprites = new short[] { 256, 257, 258, 259 };

  private static int introTimer = -1;

  private static final byte[] dirMap = new byte[] { 2, 3, 0, 1 };

  private static int cooldown = 0;

  private static byte codeStepA;

  private static byte codeStepB;

  private static byte codeStepC;

  private static byte codeStepD;

  private static byte codeStepE;

  private static byte codeStepF;

  private static byte codeStepG;

  private static byte codeStepH;

  private static byte codeStepI;

  private static int cheatNumber = 0;

  // Pairs of key code and the digit it stands for
  private static final byte[] dirOffsets = new byte[] { 10, 0, 11, 1, 12, 2,
      13, 3, 14, 4, 15, 5, 16, 6, 17, 7, 18, 8, 19, 9 };

  // Key sequences of the hidden codes; a -1 entry accepts any digit key
  private static final byte[] animSeq = new byte[] { 13, 12, 17, 18, 17 };

  private static final byte[] codeB = new byte[] { 19, 16, 17, 16 };

  private static final byte[] codeC = new byte[] { 19, 12, 17, 17, 17, 14, 17,
      13, -1, -1 };

  private static final byte[] codeD = new byte[] { 15, 14, 16, 14, 12, 16, 16,
      14 };

  private static final byte[] codeE = new byte[] { 14, 18, 13, 16, 17 };

  private static final byte[] codeF = new byte[] { 17, 18, 12, 15, 15, 13, 17 };

  private static final byte[] codeG = new byte[] { 16, 18, 13, 13, 14, 16 };

  private static final byte[] codeH = new byte[] { 18, 13, 18, 17, 14, 17 };

  private static final byte[] codeI = new byte[] { 17, 18, 12, 18, 18, 17 };

  private static boolean ballFlag;

  public static int currentScreen = -1;

  private static int animTick2;

  public static int elapsedMs = 0;

  public static boolean idle = true;

  private static byte[][] tileMap;

  private static byte mapWidth;

  private static byte mapHeight;

  private static boolean[] columnFilled;

  private static boolean[] borderFilled;

  private static byte[] enemyX;

  private static byte[] enemyY;

  private static byte[] cellFlags;

  private static int comboCount;

  private static int comboTimer;

  private static int lastComboScore;

  private static MenuPanel activeDialog = null;

  public static Graphics screenGraphics;

  private static boolean drawing = false;

  private static boolean drawing2 = false;

  private static byte[][] cellData;

  private static int dirtyTop;

  private static int dirtyLeft;

  private static int dirtyBottom;

  private static int dirtyRight;

  private static boolean needsRedraw;

  private static boolean flashFlag;

  private static boolean hideFlag;
  public static int pendingSound;
  private static byte[] actorTypes2;

  private static int activeItem;

  public static int ammo;

  private static boolean completed;

  public static int bonusProgress;

  public static int ammo2;

  public static int armor;

  public static int musicVolume;

  public static boolean actionDone;

  public static boolean actionTriggered;

  private static int hudWidth;

  private static boolean hasKey;

  private static int entryCount;

  private static boolean hasDart;

  private static boolean lockFlag;

  private static boolean effectActive;

  private static int drawPhase;

  private static Animator animator;

  private static byte altCol1;

  private static byte altRow1;

  private static byte altCol2;

  private static byte altRow2;

  private static boolean hasAltTiles;

  private static boolean autoRepeat;

  private static byte[][] columnLetters;

  private static int objectCount;

  private static int bindingCount;

  private static boolean gameStarted;

  private static boolean climbing;

  private static boolean bitmapReady;

  public static int blockCount;

  public static boolean blockActive;

  private static byte[] blockFramesE;

  private static int bonusSlot;

  public final void onKeyPressed(int key) {
    // Key 5 opens the pause menu only when no block or binding is active. Otherwise it falls
    // through to the handlers below.
    if (key == 5 && blockCount <= 0 && bindingCount <= 0) {
      pause();
      HudManager.open(10, null);
      return;
    }
    // While a message block is shown, keys go only to it and never reach the state handlers.
    if (blockActive) {
      switch (key) {
        case 1:
        case 12:
          scrollUp();
          return;
        case 2:
        case 18:
          scrollDown();
          return;
        case 5:
        case 7:
        case 15:
          dismissMessage();
          break;
        default:
          break;
      }
      return;
    }
    switch (state) {
      case 1:
        handleMenuKey(key);
        return;
      case 2:
        handleKeyAction(key);
        return;
      case 3:
        handleCheatCode(key);
        return;
      case 5:
        handleKey(key);
        return;
      case 6:
        handleKey2(key);
        return;
      case 7:
        handleSpecialKey(key);
        return;
      default:
    }
  }

  private static void handleCheatCode(int key) {
    if (!active2) {
      return;
    }
    // Each code keeps its own step index and is tested on every key, so one press can advance
    // several sequences at once. A mismatch resets that index to 0 without retrying the key as the
    // sequence's first entry.
    if (animSeq[codeStepA] == key) {
      codeStepA++;
      if (codeStepA == animSeq.length) {
        setMode((byte) 5);

        codeStepA = 0;
      }
    } else {
      codeStepA = 0;
    }
    if (codeB[codeStepB] == key) {
      codeStepB++;
      if (codeStepB == codeB.length) {
        setMode((byte) 6);

        codeStepB = 0;
      }
    } else {
      codeStepB = 0;
    }
    // A -1 entry accepts any digit key, and those digits build cheatNumber in base ten. For
    // example, the keys for 1 then 2 give 10 * 1 + 2 = 12. codeC ends in two such entries, so the
    // value is 0..99 before the clamp.
    if ((codeC[codeStepC] < 0 && mapKeyToDigit(key) >= 0)
        || codeC[codeStepC] == key) {
      if (codeC[codeStepC] < 0) {
        cheatNumber = 10 * cheatNumber + mapKeyToDigit(key);
      }
      codeStepC++;
      if (codeStepC == codeC.length) {
        // The entered number is clamped to 18 before it is passed to changeScreen as a screen
        // index.
        if (cheatNumber > 18) {
          cheatNumber = 18;
        }
        cursorRow = -1;
        cursorCol = -1;
        changeScreen(cheatNumber, (byte) 3);
        bonusIndex = -1;

        codeStepC = 0;
        cheatNumber = 0;
        // Returning here skips the remaining code checks and the direction handling for this key.
        return;
      }
    } else {
      codeStepC = 0;
      cheatNumber = 0;
    }
    if (codeD[codeStepD] == key) {
      codeStepD++;
      if (codeStepD == codeD.length) {
        setMode((byte) 7);

        codeStepD = 0;
      }
    } else {
      codeStepD = 0;
    }
    if (codeE[codeStepE] == key) {
      codeStepE++;
      if (codeStepE == codeE.length) {
        // Each top-up loop adds the gap between a cap and the current counter. If the counter is
        // already at or above the cap, n is zero or negative and nothing is added.
        int index;
        for (index = 0; index < 34; index++) {
          addCard((byte) index);
        }
        int n;
        for (n = 18 - bonusProgress, index = 0; index < n; index++) {
          addCard((byte) 21);
        }
        for (n = 6 - ammo2, index = 0; index < n; index++) {
          addCard((byte) 29);
        }
        for (n = 99 - ammo, index = 0; index < n; index++) {
          addCard((byte) 33);
        }
        for (n = 3 - armor, index = 0; index < n; index++) {
          addCard((byte) 6);
        }

        codeStepE = 0;
      }
    } else {
      codeStepE = 0;
    }
    if (codeF[codeStepF] == key) {
      codeStepF++;
      if (codeStepF == codeF.length) {
        addCard((byte) 20);

        codeStepF = 0;
      }
    } else {
      codeStepF = 0;
    }
    if (codeG[codeStepG] == key) {
      codeStepG++;
      if (codeStepG == codeG.length) {
        ammo = 99;
        completed = true;
        pendingSound = 1;

        codeStepG = 0;
      }
    } else {
      codeStepG = 0;
    }
    if (codeH[codeStepH] == key) {
      codeStepH++;
      if (codeStepH == codeH.length) {
        int index;
        // borderFilled must hold at least 160 entries. The enemy arrays are sized to the map's
        // cell count, so every matching cell can be recorded.
        for (index = 0; index < 160; index++) {
          borderFilled[index] = true;
        }
        enemyX = new byte[mapHeight * mapWidth];
        enemyY = new byte[mapHeight * mapWidth];
        cellFlags = new byte[mapHeight * mapWidth];
        int enemyCount = 0;
        for (byte row = 0; row < mapHeight; row++) {
          for (byte col = 0; col < mapWidth; col++) {
            int cellFlag;
            // The tile byte is read unsigned and shifted down by 8, so raw values below 8 never
            // match. Each matching cell is cleared from tileMap and its position and flag are
            // moved into the enemy arrays.
            if ((cellFlag = toUnsigned(tileMap[row][col]) - 8) >= 0
                && borderFilled[cellFlag]) {
              enemyX[enemyCount] = col;
              enemyY[enemyCount] = row;
              cellFlags[enemyCount] = (byte) cellFlag;
              tileMap[row][col] = 0;

              enemyCount++;
            }
          }
        }
        // comboCount is set to the number of enemy array slots filled here.
        comboCount = enemyCount;
        forceRedraw = true;
        dirty = true;
        backgroundDirty = true;

        codeStepH = 0;
      }
    } else {
      codeStepH = 0;
    }
    if (codeI[codeStepI] == key) {
      codeStepI++;
      if (codeStepI == codeI.length) {
        showStats();

        codeStepI = 0;
      }
    } else {
      codeStepI = 0;
    }
    // Keys 12, 14, 16 and 18 are also digit keys in dirOffsets, so a direction press can feed the
    // code checks above too.
    switch (key) {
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
      case 6:
        if (blockCount <= 0 && bindingCount <= 0) {
          actionTriggered = true;
          musicVolume = currentScreen;
          changeScreen(20, (byte) 2);
          climbing = true;
          gameStarted = true;
        }
        break;
      case 10:
        if (blockCount <= 0 && bindingCount <= 0) {
          // Steps 8 and 9 of codeC wait for digits, and key 10 is the digit 0. This guard keeps
          // screen 19 from opening while that number is being entered.
          if (codeStepC < 8 && hasKey) {
            hudWidth = currentScreen;
            changeScreen(19, (byte) 1);
          }
        }
        break;

      case 7:
      case 15:
        gameOver = true;
        break;
    }
  }

  /**
   * Maps keys 10..19 to digits 0..9, for example key 13 to 3. Any other key gives -1.
   */
  private static int mapKeyToDigit(int key) {
    for (int index = 0; index < dirOffsets.length; index += 2) {
      if (dirOffsets[index] == key) {
        return dirOffsets[index + 1];
      }
    }
    return -1;
  }

  /**
   * Clears exactly the bits set by the direction keys in handleCheatCode. Any key release also
   * clears actionDone.
   */
  public final void onKeyReleased(int key) {
    actionDone = false;
    switch (key) {
      case 1:
      case 12:
        keyMask &= ~1;
        break;
      case 2:
      case 18:
        keyMask &= ~2;
        break;
      case 3:
      case 14:
        keyMask &= ~4;
        break;
      case 4:
      case 16:
        keyMask &= ~8;
        break;
      default:
        break;
    }
  }

  /**
   * After a turn in place sets alerted, a still-held key does not move the player, except in
   * automatic movement. When several bits are set, the order gives left, then right, then up, then
   * down.
   */
  private static void chooseDirection() {
    if (!autoMove && alerted && keyMask != 0) {
      return;
    }
    alerted = false;
    if ((keyMask & 4) != 0) {
      moveStep(-1, 0, (byte) 3, (byte) 1);
    } else if ((keyMask & 8) != 0) {
      moveStep(1, 0, (byte) 1, (byte) 3);
    } else if ((keyMask & 1) != 0) {
      moveStep(0, -1, (byte) 4, (byte) 2);
    } else if ((keyMask & 2) != 0) {
      moveStep(0, 1, (byte) 2, (byte) 4);
    }
  }

  private static void moveStep(int dx, int dy, byte dir, byte backFacing) {
    System.out.println("dir = " + dir);
    // For an entry whose cellData[5] is 1, a press in a new direction only turns it to face that
    // way. Setting alerted holds the next move back until the keys are released.
    if (facing != dir && bonusIndex >= 0 && cellData[5][bonusIndex] == 1) {
      cellData[3][bonusIndex] = dir;
      facing = dir;

      alerted = true;
      cellData[7][bonusIndex] = 1;
      dirty = true;
      return;
    }
    facing = dir;

    int nextX = cursorX + dx;
    int nextY = cursorY + dy;
    // Moves off the map are ignored, but facing has already changed.
    if (nextX < 0 || nextY < 0 || nextX >= mapWidth || nextY >= mapHeight) {
      return;
    }
    int cellFlag = tileTypeAt(nextX, nextY) - 8;
    int enemyIndex;
    if ((enemyIndex = findEnemy(nextX, nextY)) >= 0) {
      int beyondX = nextX + dx;
      int beyondY = nextY + dy;
      boolean blocked;
      if (blocked = isBlocked(beyondX, beyondY)) {
        // The enemy cannot be pushed, so it is pulled along as the player steps back
        int unusedA = 0;
        int unusedB = 0;
        // The player steps back opposite to dx, dy and the enemy takes the player's old cell. If
        // the cell behind is blocked, nothing moves.
        nextX = cursorX - dx;
        nextY = cursorY - dy;
        if (isBlocked(nextX, nextY)) {
          return;
        }
        cellFlag = tileTypeAt(nextX, nextY) - 8;
        // Both cells whose contents change are queued for redraw.
        enqueue(cursorX, cursorY);
        enqueue(enemyX[enemyIndex], enemyY[enemyIndex]);
        enemyX[enemyIndex] = cursorX;
        enemyY[enemyIndex] = cursorY;
      } else {
        enqueue(beyondX, beyondY);
        enqueue(enemyX[enemyIndex], enemyY[enemyIndex]);
        enemyX[enemyIndex] = (byte) beyondX;
        enemyY[enemyIndex] = (byte) beyondY;
        int otherIndex;
        if ((otherIndex = enemyIndexAt(beyondX, beyondY)) >= 0) {
          blockFramesE[otherIndex] = 0;
        }
      }
      dirty = true;
    }
    // A set columnFlag entry makes the cell solid, so the player stays put. tileMap holds raw
    // values while cellFlag is the raw value minus 8, so writing 70 leaves flag 62.
    if (cellFlag >= 0 && columnFilled[cellFlag]) {
      byte target = -1;
      if (cellFlag == 63) {
        // One side is tried first and the opposite side only if it yields no target.
        if ((target = toggleCell(nextX + 1, nextY, (byte) 5)) < 0) {
          target = toggleCell(nextX - 1, nextY, (byte) 5);
        }
        tileMap[nextY][nextX] = 70;
      } else if (cellFlag == 52) {
        if ((target = toggleCell(nextX, nextY + 1, (byte) 5)) < 0) {
          target = toggleCell(nextX, nextY - 1, (byte) 5);
        }
        tileMap[nextY][nextX] = 61;
      }
      if (target >= 0) {
        enqueue(nextX, nextY);
        // cellData[0] holds the row and cellData[1] the column, while enqueue takes x then y.
        enqueue(cellData[1][target], cellData[0][target]);
        cellData[7][target] = 1;
        dirty = true;
      }
      if (hitObjects(nextX, nextY, facing, false, (byte) -1) && active2
          && !autoMove) {
        alerted = true;
      }
      if (isSpecialTileAt(cellFlag, nextX, nextY)) {
        pushText(241, null, 56);
      }

      animTick = 0;
    } else {
      // The start cell and target cell of the step are stored for animateScroll. hasMoved blocks
      // new input until the animation arrives.
      cellWidth = cursorX;
      cellHeight = cursorY;
      panelX = nextX;
      panelY = nextY;
      hasMoved = true;
      moveCount++;
      if (bonusIndex != -1) {
        cellData[0][bonusIndex] = (byte) nextY;
        cellData[1][bonusIndex] = (byte) nextX;
        if (cellData[3][bonusIndex] != 0) {
          cellData[3][bonusIndex] = facing;
        }
        // With mode 2, each step decrements cellData[6], and cellData[2] becomes half of it. For
        // example, 5 becomes 4 and gives 2. When the half reaches 0, cellData[4] is cleared.
        if (cellData[5][bonusIndex] == 2 && cellData[6][bonusIndex] > 0) {
          cellData[6][bonusIndex]--;
          cellData[2][bonusIndex] = (byte) (cellData[6][bonusIndex] >> 1);
          if (cellData[2][bonusIndex] == 0) {
            cellData[4][bonusIndex] = 0;
          }
        }
      }
      if (bonusIndex >= 0) {
        cellData[7][bonusIndex] = 1;
        dirty = true;
      }
    }
  }

  /**
   * Off-map cells, enemy cells and the two alternate cells (when present) block. Raw tile values
   * below 8 never block.
   */
  private static boolean isBlocked(int x, int y) {
    if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
      return true;
    }
    if (findEnemy(x, y) >= 0) {
      return true;
    }
    if (hasAltTiles && (x == altCol2 && y == altRow2 || x == altCol1 && y == altRow1)) {
      return true;
    }
    int cellFlag;
    if ((cellFlag = tileTypeAt(x, y) - 8) < 0) {
      return false;
    }
    if (columnFilled[cellFlag]) {
      return true;
    }
    return false;
  }

  // Positions are 8.8 fixed point; one cell step takes 300 ms
  private static void animateScroll(int elapsed) {
    // A cell is 16 px, so cell 3 is 48 px, or 12288 in 8.8 form. An elapsed of 30 ms moves a tenth
    // of the one-cell delta.
    int targetX = panelX * 16 << 8;
    int targetY = panelY * 16 << 8;
    int originX = cellWidth * 16 << 8;
    int originY = cellHeight * 16 << 8;
    int deltaX = targetX - originX;
    int deltaY = targetY - originY;
    int stepX = scrollX + deltaX * elapsed / 300;
    int stepY = scrollY + deltaY * elapsed / 300;
    // Both axes must have reached or passed the target before the position snaps to it exactly.
    // This stops overshoot from accumulating.
    if (((scrollX <= targetX && stepX >= targetX) || (scrollX >= targetX && stepX <= targetX))
        && ((scrollY <= targetY && stepY >= targetY) || (scrollY >= targetY && stepY <= targetY))) {
      scrollX = targetX;
      scrollY = targetY;
      hasMoved = false;
      hitObjects(panelX, panelY, 0, false, (byte) -1);
      if (keyMask == 0) {
        // With no key held, this makes the addition below leave animTick at 0.
        animTick = -elapsed;
      }
    } else {
      scrollX = stepX;
      scrollY = stepY;
    }
    animTick += elapsed;

    updateTilePosition();
  }

  private static boolean isSpecialTileAt(int tile, int x, int y) {
    if (tile != 70 && tile != 74 && tile != 71 && tile != 73) {
      return false;
    }
    for (int index = 0; index < objectCount; index++) {
      int unused = 0;
      if (columnLetters[index][6] == 16 && x == columnLetters[index][7]
          && y == columnLetters[index][8]) {
        return true;
      }
    }
    return false;
  }

  public final void tick(int elapsed) {
    // Clamping to at least 1 ms keeps every timer advancing. While ballFlag is set, the clocks
    // still run but no state is updated.
    if (elapsed <= 0) {
      elapsed = 1;
    }
    animTick2 += elapsed;
    lastComboScore -= elapsed;
    elapsedMs += elapsed;
    if (ballFlag) {
      return;
    }
    showCurrentMessage();
    switch (state) {
      case 1:
        updateDialogs(elapsed);
        break;
      case 2:
        tick2(elapsed);
        break;
      case 3:
        updatePlaying(elapsed);
        break;

      case 4:
        finishTurn(elapsed);
        break;
      case 5:
        updateAim(elapsed);
        break;
      case 6:
        updateGame(elapsed);
        break;
      case 7:
        updateSprites(elapsed);
        break;
      default:
        break;
    }
    if (drawPhase != 1) {
      updateTimers(elapsed);
    }
    if (drawPhase > 0) {
      drawPhase--;
    }

    // render draws nothing until the first tick has cleared this flag.
    headersPending = false;
  }

  private static void updatePlaying(int elapsed) {

    if (lives <= 0 && introTimer < 0) {
      // facing must be 1..4 to index dirMap. For example, facing 1 gives 200 * 2 = 400 ms.
      // introTimer then counts up and triggers resetGame once as it crosses 1200.
      introTimer = 200 * dirMap[facing - 1];
      active2 = false;
    }
    tickTimers(elapsed);
    updateTriggers();
    if (drawing2) {
      drawing2 = false;
      expireObjects();
    }
    if (gameStarted) {
      gameStarted = false;

      hitObjects(cursorX, cursorY, 0, climbing, (byte) -1);
    }
    if (flashFlag) {
      flashFlag = false;
    } else {
      updateEventTimers(elapsed);
    }
    // Movement runs only with no bindings, at least one life and no cooldown. A new direction is
    // read only after the previous step's animation has finished.
    if (bindingCount <= 0 && lives > 0 && cooldown == 0) {
      if (!hasMoved) {
        if (autoMove && keyMask == 0) {
          applyAutoMove();
        }
        chooseDirection();
        if (autoMove) {
          // The synthetic key from applyAutoMove must not stay held into the next tick.
          keyMask = 0;
        }
      } else if (!needsRedraw) {
        animateScroll(elapsed);
      }
    }
    if (updateCamera()) {
      drawSelectionRect(camera[2], camera[3], camera[0], camera[1]);
    }
    if (gameOver) {
      handleSelection();
      gameOver = false;
    }
    tickCountdown(elapsed);
    if (currentScreen != 14 && currentScreen != 15 && !needsRedraw) {
      updateEnemies(elapsed);
    }
    if (!needsRedraw) {
      updateDarts(elapsed);
    }

    if (blockCount <= 0 && !effectActive && !hasDart && autoRepeat) {
      bitmapReady = true;
      // popEntry has to clear bitmapReady at some point, or this loop never ends.
      while (bitmapReady) {
        popEntry();
      }
    }
    needsRedraw = false;
    // A forced redraw also refreshes the background. dirty alone only schedules the partial region
    // redraw below.
    if (forceRedraw) {
      redrawAll();
      backgroundDirty = true;
    } else if (dirty) {
      redrawAll();
      clearedFlag = true;
    }
    forceRedraw = false;
    dirty = false;
    if (backgroundDirty) {
      update();
      backgroundDirty = false;
    }
    if (clearedFlag) {
      clearedFlag = false;
      // Redraw only the changed area, widened by a margin and clipped to the view
      int left = dirtyLeft * 16 - 32 - 8;
      int top = dirtyTop * 16 - 32 - 8;
      int right = dirtyRight * 16 + 32 + 8;
      int bottom = dirtyBottom * 16 + 32 + 8;
      if (top < camera[1] - (viewHeight >> 1) + 0) {
        top = camera[1] - (viewHeight >> 1) + 0;
      }
      if (bottom > camera[1] + (viewHeight >> 1) - 0 - 1) {
        bottom = camera[1] + (viewHeight >> 1) - 0 - 1;
      }
      if (left < camera[0] - (GameCanvas.screenWidth >> 1) + 0) {
        left = camera[0] - (GameCanvas.screenWidth >> 1) + 0;
      }
      if (right > camera[0] + (GameCanvas.screenWidth >> 1) - 0 - 1) {
        right = camera[0] + (GameCanvas.screenWidth >> 1) - 0 - 1;
      }
      drawRegion(left, top, right, bottom);

      bonusSlot = 0;
    }
    animator.update(elapsed);
  }

  private static void updateEventTimers(int elapsed) {
    if (activeSlot >= 0) {
      activeSlot += elapsed;
      // activeSlot counts milliseconds at 100 ms per effect sprite. With four sprites it ends
      // after 400 ms.
      if (activeSlot >= effectSprites.length * 100) {
        activeSlot = -1;
      }
    }
    if (introTimer >= 0) {
      // This fires only on the tick that crosses 1200 ms.
      if (introTimer < 1200 && introTimer + elapsed >= 1200) {
        resetGame();
      }
      introTimer += elapsed;
      return;
    }
    // nextEventTimer -2 means idle, -1 means a random delay is needed, and 0 or more is a
    // countdown. Standing next to a neighbour resets it to idle. The first wait is 800 ms and
    // later ones are 2000..2999 ms. The shift makes the random value non-negative.
    if (hasNeighbor(cursorX, cursorY)) {
      if (nextEventTimer >= 0) {
        nextEventTimer = -2;
      }
    } else {
      if (nextEventTimer == -2) {
        nextEventTimer = 800;
      }
      if (nextEventTimer == -1) {
        int seed;
        nextEventTimer = 2000 + (seed = nextRandom() >>> 1) % 1000;
      } else {
        nextEventTimer -= elapsed;
        if (nextEventTimer < 0) {
          // When the active item's type is 20, the expiry costs no life and the timer is not
          // reloaded.
          if (activeItem < 0 || actorTypes2[activeItem] != 20) {
            nextEventTimer = -1;
            lives--;
            activeSlot = 0;
            pendingSound = 1;
          }
        }
      }
    }
  }

  /**
   * autoDir uses the same codes as moveStep: 3 left, 1 right, 4 up, anything else down. Starting
   * autoSteps at n produces n moves; the call that drops it below 0 stops the mode with no key
   * set.
   */
  private static void applyAutoMove() {
    if (autoDir == 3) {
      keyMask = 4;
    } else if (autoDir == 1) {
      keyMask = 8;
    } else if (autoDir == 4) {
      keyMask = 1;
    } else {
      keyMask = 2;
    }
    autoSteps--;
    if (autoSteps < 0) {
      autoMove = false;
      keyMask = 0;
    }
  }

  public final void render(Graphics graphics) {
    if (state == 0) {
      return;
    }

    if (drawing) {
      return;
    }

    // The buffer is created on the first render. States 1, 2, 5, 6 and 7 use the full screen, and
    // the rest use viewHeight. If creation fails, the frame is skipped.
    if (screenGraphics == null && state != 4) {
      if (state != 5 && state != 6 && state != 7 && state != 1 && state != 2) {
        initBuffer(GameCanvas.screenWidth - 0, viewHeight - 0, 16, 16, mapWidth,
            mapHeight, 1, 1);
      } else {
        initBuffer(GameCanvas.screenWidth, GameCanvas.screenHeight, 16, 16, mapWidth,
            mapHeight, 1, 1);
      }
      if (screenGraphics == null) {
        return;
      }
      update();
    }
    if (headersPending) {
      return;
    }
    if (active) {

      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    } else {
      switch (state) {
        case 1:
          drawSplash(graphics);
          break;
        case 2:
          drawMenu(graphics);
          break;
        case 3:
          renderPlayfield(graphics);
          break;
        case 5:
          drawDartGame(graphics);
          break;
        case 6:
          renderScreen(graphics);
          break;
        case 7:
          drawLevelScreen(graphics);
          break;
        default:
          break;
      }
    }

    if (state == 4) {
      drawBackground(graphics);
    }

    if (blockActive) {
      drawPanel(graphics);
    }

    if (!active) {
      if (idle) {
        renderBottomLeftHud(graphics);
      }
      if (state == 3) {
        drawHud(graphics);
      }
    }
  }

  private static void renderPlayfield(Graphics graphics) {

    graphics.setClip(0, 0, GameCanvas.screenWidth, viewHeight);
    drawWrapped(graphics, camera[0], camera[1], 0, 0);

    graphics.setClip(0, 0, GameCanvas.screenWidth, viewHeight - 1);
    drawSprites(graphics, 1);

    drawMap(graphics);

    collectEntries();
    sortEntries(0, entryCount);
    drawEntries(graphics);

    drawSparkLines(graphics);

    drawSprites(graphics, 2);

    drawEffect(graphics);
    drawEffects(graphics);
    drawMarkers(graphics, false);

    drawStatusBar(graphics);
    drawMarkers(graphics, true);

    drawOverlays(graphics);

    // lastComboScore is counted down by tick, and the text shows while it is 0 or more. The panel
    // is built once and reused until activeDialog is cleared.
    if (lastComboScore >= 0) {
      if (activeDialog == null) {
        activeDialog = new MenuPanel(SpriteRenderer.getText(comboTimer),
            GameCanvas.screenWidth, 2);
      }
      // Black outline drawn at the eight neighbouring offsets, then white text on top
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      graphics.setColor(0);
      for (int dy = -1; dy < 2; dy++) {
        for (int dx = -1; dx < 2; dx++) {
          if (dx != 0 || dy != 0) {
            activeDialog.draw(graphics, dx, dy);
          }
        }
      }
      graphics.setColor(16777215);
      activeDialog.draw(graphics, 0, 0);
    }
  }

  private static void renderBottomRightHud(Graphics graphics) {
    int unused1 = 0;
    int unused2 = 0;
    int y = GameCanvas.screenHeight - 2
        - SpriteRenderer.getFrameSize(402, 3);
    SpriteRenderer.drawFrame(
        GameCanvas.screenWidth - 2
            - SpriteRenderer.getFrameSize(402, 2),
        y, 402, graphics);
  }

  private static void renderBottomLeftHud(Graphics graphics) {
    int y = GameCanvas.screenHeight - 2
        - SpriteRenderer.getFrameSize(401, 3);
    int unused = 0;
    SpriteRenderer.drawFrame(2, y, 401, graphics);
  }

}
