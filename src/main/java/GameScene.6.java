import javax.microedition.lcdui.Graphics;

public final class GameScene extends GameCanvas {
  public static byte state = 0;
  private static byte prevState;
  public static int keyMask;
  private static int viewHeight;
  private static boolean backgroundDirty;
  private static boolean headersPending = true;
  private static boolean active = true;
  private static byte autoSteps;
  private static final short[][] frameTable = {{240, 241, 240, 242}, {237, 238, 237, 239}, {231, 232, 231, 233}, {234, 235, 234, 236}};
  private static final short[] iconIds = {163, 164, 166};
  private static byte bonusIndex = -1;
  private static int lives;
  private static int animTotal = 4;
  private static boolean[] blockedTiles;
  private static byte[] cellFlags;
  public static Graphics screenGraphics;
  private static byte[][][] entityGrids;
  private static int cursorMinX;
  private static int cursorMinY;
  private static final int bannerWidth;
  private static final int bannerHeight;
  private static final int bannerOffset;
  private static int buttonLeftX;
  private static int counterStartX;
  private static int frameX2;
  private static int frameX3;
  private static int buttonTopY;
  private static int counterTopY;
  private static int frameY2;
  private static int frameY3;
  private static int buttonSpan;
  private static int counterSpan;
  private static int frameW2;
  private static int frameW3;
  private static int buttonHeight;
  private static int counterHeight;
  private static int frameH2;
  private static int frameH3;
  private static int leftBarX;
  private static int rightBarX;
  private static int barHeight;
  private static boolean hideFlag;
  public static int pendingSound;

  // Sprite ids indexed by digit value
  private static final short[] digitIcons;

  // True when the two points are within range and no blocking tile or entity lies on the line between them
  private static boolean isLineClear(int x1, int y1, int x2, int y2, int maxDist) {
    // Equal points give zero steps, so the loop never runs and the line counts as clear.
    int dx = Math.abs(x1 - x2);
    int dy = Math.abs(y1 - y2);
    if (dx > maxDist || dy > maxDist) return false;
    // Steps point from (x2,y2) toward (x1,y1); the walk starts at point 2 and stops one step short
    // of point 1, so point 1 itself is never tested.
    int stepX = 0;
    int stepY = 0;
    if (x1 > x2) stepX = 1;
    else if (x1 < x2) stepX = -1;
    if (y1 > y2) stepY = 1;
    else if (y1 < y2) stepY = -1;
    int steps = dx > dy ? dx : dy;
    for (int s = 0; s < steps; s++) {
      int px;
      int py;
      // The minor axis advances by a 6-bit fixed-point slope, e.g. dx=8, dy=3: slope (3<<6)/8 =
      // 24, and at s=5 the offset is 5*24>>6 = 1.
      if (dx > dy) {
        px = x2 + s * stepX;
        py = y2 + (s * ((dy << 6) / dx) >> 6) * stepY;
      } else if (dx < dy) {
        px = x2 + (s * ((dx << 6) / dy) >> 6) * stepX;
        py = y2 + s * stepY;
      } else {
        px = x2 + s * stepX;
        py = y2 + s * stepY;
      }
      for (int part = 0; part < 2; part++) {
        int idx;
        if (part == 0) {
          // Coordinates are halved for the tile and enemy lookups; tile types below 8 give a
          // negative index and never block.
          idx = tileTypeAt(px >> 1, py >> 1) - 8;
        } else {
          idx = findEnemy(px >> 1, py >> 1);
          // Enemy flags are read unsigned, so a byte value of 128..255 still indexes blockedTiles.
          if (idx >= 0) idx = toUnsigned(cellFlags[idx]);
        }
        if (idx >= 0 && blockedTiles[idx]) return false;
      }
    }
    return true;
  }

  private static void drawSeparator(int x, int y, Graphics g) {
    int frame = 0;
    int w = SpriteRenderer.size(298, 2);
    // The middle piece is tiled across a 6-pixel-wide clip, then the end caps go on top; the clip
    // is reset to the whole status bar afterwards.
    g.setClip(x, y, 6, barHeight);
    for (int i = 0; i < 6; i += w) {
      SpriteRenderer.drawSprite(x + i, y, 298, g);
    }

    SpriteRenderer.drawSprite(x, y, 297, g);
    SpriteRenderer.drawSprite(x + 6, y, 299, g);
    g.setClip(0, viewHeight, width, barHeight);
  }

  private static void drawStatusBar(Graphics g) {
    // The bar is repainted only while hideFlag is set or pendingSound counts down; each repaint
    // uses up one count.
    if (!hideFlag && pendingSound <= 0) {
      return;
    } else {
      if (pendingSound > 0) {
        pendingSound--;
      }

      g.setColor(0);
      g.setClip(0, viewHeight, width, barHeight);
      g.fillRect(0, viewHeight, width, barHeight);
      int x = 0;
      for (x = 0; x < width; x += SpriteRenderer.size(291, 2)) {
        SpriteRenderer.drawSprite(x, viewHeight, 291, g);
      }
      drawSeparator(leftBarX, viewHeight, g);
      drawSeparator(rightBarX, viewHeight, g);
      int centerY = viewHeight + (barHeight >> 1);
      int iconHalfW = SpriteRenderer.size(296, 2) >> 1;
      int iconHalfH = SpriteRenderer.size(292, 2) >> 1;
      int barW = bannerOffset - 10 - (iconHalfW << 1);
      int gap = barW >> 1;
      int startX = width - 10 - iconHalfW;
      SpriteRenderer.drawSprite(startX, centerY, 296, g);
      // The frame*, button* and counter* fields keep the on-screen rectangles of the drawn widgets
      // for later hit tests.
      frameX3 = width - 10 - (iconHalfW << 1);
      frameY3 = centerY - (SpriteRenderer.size(296, 3) >> 1);
      frameW3 = SpriteRenderer.size(296, 2);
      frameH3 = SpriteRenderer.size(296, 3);
      startX = width - bannerOffset + gap;
      SpriteRenderer.drawSprite(startX, centerY, 292, g);
      drawCellIcons(startX, centerY, activeItem, false, g);
      frameX2 = startX - iconHalfH;
      frameY2 = centerY - (SpriteRenderer.size(292, 3) >> 1);
      frameW2 = SpriteRenderer.size(292, 2);
      frameH2 = SpriteRenderer.size(292, 3);
      int centerX = cursorMinY + (bannerHeight >> 1);
      iconHalfW = SpriteRenderer.size(295, 2);
      iconHalfH = SpriteRenderer.size(293, 2);
      int iconHalfH2 = SpriteRenderer.size(293, 3);
      SpriteRenderer.drawSprite(centerX - 3 - (iconHalfW >> 1), centerY, 295, g);
      SpriteRenderer.drawSprite(centerX + 3 + (iconHalfH >> 1), centerY, 293, g);
      buttonLeftX = centerX - iconHalfW - 3;
      buttonTopY = centerY - (SpriteRenderer.size(295, 3) >> 1);
      buttonSpan = iconHalfW + iconHalfH + 6;
      buttonHeight = SpriteRenderer.size(295, 3);
      drawIcon(g, centerX + (iconHalfH >> 1) + 3 - 2, centerY - (iconHalfH2 >> 1) + 2, cursorFrame);

      int centerX2 = cursorMinX + (bannerWidth >> 1);
      int heartW = SpriteRenderer.size(300, 2);
      iconHalfW = SpriteRenderer.size(294, 2);
      startX = centerX2 - ((heartW + 1) * animTotal >> 1);
      int panelX = startX - (iconHalfW + 2 >> 1);
      counterStartX = panelX;
      counterTopY = centerY - (SpriteRenderer.size(294, 3) >> 1);
      counterSpan = (heartW + 1) * animTotal + iconHalfW + 2;
      counterHeight = SpriteRenderer.size(300, 3);
      SpriteRenderer.drawSprite(panelX, centerY, 294, g);
      int iconX = panelX + (iconHalfW + 2);

      int i = 0;
      // Draws animTotal slots: the first `lives` use sprite 300 and the rest use 301.
      for (i = 0; i < animTotal; i++) {
        int iconId = 300;
        if (i >= lives) {
          iconId = 301;
        }
        SpriteRenderer.drawSprite(iconX, centerY, iconId, g);
        iconX += SpriteRenderer.size(300, 2) + 1;
      }
    }
  }

  private static void drawIcon(Graphics g, int x, int y, int value) {
    // digitIcons needs at least 11 entries for values 0..10.
    if (value < 0 || value > 10) {
      return;
    }
    SpriteRenderer.drawSprite(x, y, digitIcons[value], g);
  }

  private static void updateLayout() {
    barHeight = SpriteRenderer.size(297, 3) + 8;
    viewHeight = height - barHeight;
    // viewHeight is always kept even, e.g. height 209 with a 25-pixel bar gives 184.
    if ((viewHeight & 1) != 0) {
      viewHeight -= 1;
    }
  }

  private static void initLayout() {
    updateLayout();
    cursorMinX = 0;
    cursorMinY = bannerWidth;
    leftBarX = bannerWidth;
    rightBarX = bannerWidth + bannerHeight;
  }

  private static long randomSeed;

  public static final int nextRandom() {
    // Linear congruential step on a 48-bit state (multiplier 0x5DEECE66D, increment 11, as in
    // java.util.Random); the mask keeps the low 48 bits and the result is the top 32 of them.
    randomSeed = (randomSeed * 25214903917L + 11L) & 0xffffffffffffL;
    return (int) (randomSeed >>> 16);
  }

  private static byte[] actorTypes2;
  private static int cameraX;
  private static final short[] labelIds;
  private static final int[][] tileOffsets;
  private static final byte[][] comboTable;

  private static void addCard(byte card) {
    // Cards 21, 14, 29, 6 and 33 are counted: once a count is above zero, repeats only raise the
    // counter and do not take a new list slot.
    if (card == -1) {
      return;
    }
    if (card == 1) {
      introPending = true;
      hintPending = true;
    }
    if (card == 21) {
      // Counting stops at 18; the message is pushed only on the step that reaches the cap.
      if (bonusProgress > 0) {
        card = -1;
      }
      if (bonusProgress < 18) {
        bonusProgress++;
        if (bonusProgress == 18) {
          pushText(244, null, -1);
        }
      }
    }
    if (card == 14) {
      if (actionCount > 0) {
        card = -1;
      }
      if (actionCount < 99) {
        actionCount++;
      }
    }
    if (card == 29) {
      if (ammo2 > 0) {
        card = -1;
      }
      if (ammo2 < 6) {
        ammo2++;
        if (ammo2 == 6) {
          pushText(233, null, -1);
        }
      }
    }
    if (card == 6) {
      if (armor > 0) {
        card = -1;
      }
      if (armor < 99) {
        armor++;
      }
    }
    if (card == 33) {
      // With canFire set, card 33 gets a list slot only while ammo is 99 or more; the count rises
      // on every card 33.
      if (!canFire) {
        if (ammo > 0) {
          card = -1;
        }
      } else if (ammo < 99) {
        card = -1;
      }
      ammo += 1;
    } else if (card == 3) {
      hasKey = true;
    }
    // Duplicates are refused, and the last array slot is never filled, so a full list holds
    // length-1 cards.
    if (card < 0 || cameraX >= actorTypes2.length - 1) {
      return;
    }
    for (int i = 0; i < cameraX; i++) {
      if (actorTypes2[i] == card) {
        return;
      }
    }
    if (cameraX == 0) {
      actorTypes2[cameraX++] = card;
      return;
    }
    int pos;
    byte prev;
    // Insert before the trailing run of cards 0 and 22..25
    for (pos = cameraX - 1; pos > 0 && ((prev = actorTypes2[pos - 1]) == 0 || prev == 22 || prev == 23 || prev == 24 || prev == 25); pos--) {}

    for (int i = cameraX; i > pos; i--) {
      actorTypes2[i] = actorTypes2[i - 1];
    }
    actorTypes2[pos] = card;
    cameraX += 1;
    // Shifts the selection so it stays on the same card after the insert.
    if (pos <= activeItem) {
      activeItem += 1;
    }
  }

  private static void removeCard(int value) {
    // Cards 6 and 14 are stacked: only the last copy leaves the list, and the selection is kept
    // while copies remain.
    if (value == 6) {
      armor--;
      if (armor > 0) {
        pendingSound = 1;
        return;
      }
    }
    if (value == 14) {
      actionCount--;
      if (actionCount > 0) {
        pendingSound = 1;
        return;
      }
    }
    int index = 0;
    while (index < cameraX) {
      if (value != actorTypes2[index]) {
        index += 1;
        continue;
      }

      int j = index + 1;
      while (j < cameraX) {
        actorTypes2[index] = actorTypes2[j];
        j += 1;
        index += 1;
      }

      cameraX -= 1;
      // Freed slots are set back to -1, which drawMenu and drawCellIcons see as empty.
      actorTypes2[cameraX] = -1;
      break;
    }

    // Any real removal clears the selection; pendingSound = 1 forces one status bar repaint.
    activeItem = -1;
    pendingSound = 1;
  }

  private static boolean hasCard(int value) {
    for (byte index = 0; index < cameraX; index++) {
      if (value == actorTypes2[index]) {
        return true;
      }
    }

    return false;
  }

  private static int activeItem = 0;
  public static int ammo;
  public static boolean canFire;
  public static int cursorFrame;
  public static int bonusProgress;
  public static int ammo2;
  public static int armor;
  public static int actionCount;
  public static boolean doorOpen;
  public static int musicVolume;
  public static boolean actionDone;
  public static boolean isPaused;
  public static boolean comboPending;
  public static int comboStart;
  public static boolean introPending;
  public static boolean hintPending;
  public static boolean actionTriggered;
  private static int hudWidth;
  private static boolean hasKey;

  private static void tick2(int mode) {
    if (introPending) {
      introPending = false;
      pushText(24, null, 326);
    }
    bestScore += mode;
    // Auto-scroll of the item description: highScore 1 moves heldFlagCount down one pixel per 200
    // units of mode, 2 moves it back up, and 0 waits 500 units at either end before turning
    // around. maxCombo is the overflow height set in drawMenu.
    if (highScore == 1) {
      if (bestScore > 200) {
        heldFlagCount++;
        if (heldFlagCount > maxCombo) {
          heldFlagCount = maxCombo;
          highScore = 0;
        }

        bestScore -= 200;
      }
    } else if (highScore == 2) {
      if (bestScore > 200) {
        heldFlagCount--;
        if (heldFlagCount < 0) {
          heldFlagCount = 0;
          highScore = 0;
        }

        bestScore -= 200;
      }
    } else if (highScore == 0 && bestScore > 500) {
      if (heldFlagCount <= 0) {
        highScore = 1;
      } else {
        highScore = 2;
      }
      bestScore -= 500;
    }

    int payload;
    int flags;
    // Acts only once while actionDone stays set, so a held key does not repeat.
    if (keyMask != 0 && !actionDone) {
      actionDone = true;
      if (comboPending) {
        byte reward;
        // Key bits as used here: 1 up, 2 down, 4 left, 8 right.
        if ((keyMask & 4) == 0 && (keyMask & 1) == 0) {
          if ((keyMask & 8) != 0 || (keyMask & 2) != 0) {
            // While a combination is pending, the cursor jumps to the next card that is the
            // starting card or pairs with it in comboTable, wrapping around the list. Right/down
            // search forward and left/up backward; with no match the cursor stays put.
            for (flags = 1; flags < cameraX; flags++) {
              payload = flags + activeItem >= cameraX ? flags + activeItem - cameraX : flags + activeItem;
              reward = actorTypes2[payload];
              if (reward == comboStart) {
                activeItem = payload;
                return;
              }

              int i = 0;

              for (i = 0; i < comboTable.length; i++) {
                if (comboTable[i][0] == comboStart && comboTable[i][1] == reward) {
                  activeItem = payload;
                  return;
                }
              }
            }
          }
        } else {
          for (flags = 1; flags < cameraX; flags++) {
            payload = activeItem - flags < 0 ? activeItem - flags + cameraX : activeItem - flags;
            reward = actorTypes2[payload];
            if (reward == comboStart) {
              activeItem = payload;
              return;
            }

            int i = 0;

            for (i = 0; i < comboTable.length; i++) {
              if (comboTable[i][0] == comboStart && comboTable[i][1] == reward) {
                activeItem = payload;
                return;
              }
            }
          }
        }
      } else {
        if ((keyMask & 4) != 0) {
          if (activeItem > 0) {
            activeItem--;
          }
        } else if ((keyMask & 8) != 0) {
          // Right may move one past the last card; the row check below and the -1 slots cover
          // that.
          if (activeItem < actorTypes2.length) {
            activeItem++;
          }
        } else if ((keyMask & 1) != 0) {
          if (activeItem - visibleCols >= 0) {
            activeItem -= visibleCols;
          }
        } else if ((keyMask & 2) != 0) {
          if (activeItem == -1) {
            activeItem = 0;
          } else if (activeItem + visibleCols < actorTypes2.length) {
            activeItem += visibleCols;
          }
        }

        // Pulls the cursor back one row once it is past the row after the last card and outside
        // the first visibleRows rows, e.g. 5 columns, 7 cards: index 10 or above moves back 5.
        if (activeItem >= cameraX + visibleCols - cameraX % visibleCols && activeItem >= visibleRows * visibleCols) {
          activeItem -= visibleCols;
        }

        if (hintPending && activeItem >= 0 && actorTypes2[activeItem] == 1) {
          hintPending = false;
          pushText(237, null, 326);
        }
      }
    }

    if (doorOpen) {
      doorOpen = false;
      payload = -1;
      if (activeItem != -1) {
        payload = actorTypes2[activeItem];
      }

      int i;
      // comboTable columns: [0] first card, [1] partner, [2] resulting card, [3] card removed.
      // Picking the first card again cancels the combination.
      if (comboPending) {
        if (payload == comboStart) {
          comboPending = false;
          return;
        }

        for (i = 0; i < comboTable.length; i++) {
          if (comboTable[i][0] == comboStart && comboTable[i][1] == payload) {
            addCard(comboTable[i][2]);
            removeCard(comboTable[i][3]);
            // Result -2 adds no card (addCard ignores negatives); it selects card 7 and enables
            // firing instead.
            if (comboTable[i][2] == -2) {
              for (flags = 0; flags < cameraX; flags++) {
                if (actorTypes2[flags] == 7) {
                  activeItem = flags;
                  break;
                }
              }

              canFire = true;
            } else {
              for (flags = 0; flags < cameraX; flags++) {
                if (actorTypes2[flags] == comboTable[i][2]) {
                  activeItem = flags;
                  break;
                }
              }
            }

            comboPending = false;
            return;
          }
        }
      } else {
        for (i = 0; i < tileOffsets.length; i++) {
          if (tileOffsets[i][0] == payload) {
            pushText(tileOffsets[i][1], null, -1);
          }
        }

        for (i = 0; i < comboTable.length; i++) {
          // A combination is offered only if its result is not held yet, and card 7 only while
          // firing is off; drawMenu uses the same test for its hints.
          if (comboTable[i][0] == payload && (payload != 7 || !canFire) && !hasCard(comboTable[i][2])) {
            comboPending = true;
            comboStart = payload;
            break;
          }
        }

        if (payload == 3) {
          comboPending = false;
          hudWidth = musicVolume;
          changeScreen(19, (byte) 1);
        }
      }
    }

  }

  public static int infoIconId;

  private static void computeLayout() {
    MenuPanel lc = new MenuPanel(SpriteRenderer.text(237), width, 2);
      dropCounter = Math.max(SpriteRenderer.size(354, 3) * 2, lc.height);
      listTopY = dropCounter + 10 + SpriteRenderer.size(353, 3);
      bonusCounter = 208 - SpriteRenderer.size(355, 3);
      // Trims the list bottom so its height is a multiple of the 20-pixel cell, e.g. top 50,
      // bottom 200 becomes 190 and gives 7 rows.
      bonusCounter = bonusCounter - (bonusCounter - listTopY) % 20;
      infoPanelHeight = SpriteRenderer.size(353, 3);
      clearCounter = bonusCounter - listTopY;
      comboMultiplier = width - 2 * SpriteRenderer.size(359, 2);
      gridRemainder = comboMultiplier % 20;
      // Leftover width is split evenly on both sides of the grid.
      comboMultiplier -= gridRemainder;
      gridLeftX = SpriteRenderer.size(358, 2) + (gridRemainder >> 1);
      gridRightX = width - SpriteRenderer.size(359, 2) - (gridRemainder >> 1);
      visibleRows = clearCounter / 20;
      visibleCols = comboMultiplier / 20;
      infoIconId = -1;
      // isPaused makes drawMenu skip this layout pass until it is cleared.
      isPaused = true;
  }

  public static int dropCounter;
  public static int listTopY;
  public static int clearCounter;
  public static int comboMultiplier;
  public static int bonusCounter;
  public static int gridRemainder;
  public static int gridLeftX;
  public static int gridRightX;
  public static int visibleRows;
  public static int visibleCols;
  private static void drawMenu(Graphics g) {
    if (!isPaused) {
      computeLayout();
    }
    g.setColor(0);
    g.setClip(0, 0, width, height);
      g.fillRect(0, 0, width, height);

    MenuPanel lc;
    int ib1 = 0;
    int ib2 = 0;
    int ib3 = SpriteRenderer.size(354, 3);
    int ib4 = SpriteRenderer.size(354, 2);
    int startX;
    for (startX = 0; startX < width; startX += ib4) {
      SpriteRenderer.drawSprite(startX, dropCounter - ib3, 354, g);
    }
    byte selected = -1;
    if (activeItem != -1) {
      selected = actorTypes2[activeItem];
    }
    String tooltip = "";
    int textId = -1;
    int priorMode = infoMode;
    infoMode = 0;


    int i;
    for (i = 0; i < tileOffsets.length; i++) {
      if (tileOffsets[i][0] == selected) {
        tooltip = SpriteRenderer.text(165);
        textId = 352;
        infoMode = 1;
      }
    }

    for (i = 0; i < comboTable.length; i++) {
      if (comboTable[i][0] == selected && (selected != 7 || !canFire) && !hasCard(comboTable[i][2])) {
        tooltip = SpriteRenderer.text(167);
        textId = 367;
        infoMode = 2;
      }
    }

    if (selected == 3) {
      tooltip = SpriteRenderer.text(165);
      textId = 352;
      infoMode = 1;
    }

    // A change of hint mode asks the controller to refresh its screens once.
    boolean changed = priorMode != infoMode;
    if (changed) {
      actionTriggered = true;
    }

    if (actionTriggered) {
      GameController.refreshScreens();
      actionTriggered = false;
    }

    if (tooltip.equals("")) {
      tooltip = SpriteRenderer.text(237);
    }

    g.setColor(13158600);
    lc = null;
    if (textId < 0) {
      lc = new MenuPanel(tooltip, width, 2);
    } else {
      lc = new MenuPanel(tooltip, width, 2, textId);
    }

    lc.draw(g, 0, 0);

    for (startX = gridLeftX; startX < gridRightX; startX += ib4) {
      SpriteRenderer.drawSprite(startX, listTopY - ib3, 354, g);
    }

    int ibX = SpriteRenderer.size(358, 2);
    int ibY = SpriteRenderer.size(358, 3);
    for (i = 0; i < clearCounter; i += ibY) {
      SpriteRenderer.drawSprite(gridLeftX - ibX, listTopY + i, 358, g);
      SpriteRenderer.drawSprite(gridRightX, listTopY + i, 359, g);
    }
    int corW = SpriteRenderer.size(356, 2);
    int corH = SpriteRenderer.size(356, 3);
    SpriteRenderer.drawSprite(gridLeftX - corW, listTopY - corH, 356, g);
    SpriteRenderer.drawSprite(gridRightX, listTopY - corH, 357, g);
    g.setColor(0);
    g.fillRect(gridRightX + corW, listTopY - corH, width - (gridRightX + corW), corH);
    SpriteRenderer.drawSprite(20, dropCounter + 5 + SpriteRenderer.size(353, 5), 353, g);
    if (activeItem != -1) {
      drawCellIcons(20, dropCounter + 5 + SpriteRenderer.size(353, 5), activeItem, false, g);
      short nameId = -1;
      if (selected != -1) {
        nameId = labelIds[selected];
      } else {
        nameId = 253;
      }

      g.setColor(13158600);
      activeCanvas = new MenuPanel(SpriteRenderer.text(nameId), width - (20 + SpriteRenderer.size(353, 2)));
      // Selecting a different card restarts the description scroll at the top, in state 1 with an
      // empty timer.
      if (actorTypes2[activeItem] != activePlayer) {
        heldFlagCount = 0;
        maxCombo = Math.max(0, activeCanvas.height - infoPanelHeight);
        highScore = 1;
        bestScore = 0;
        activePlayer = actorTypes2[activeItem];
      }

      g.setClip(20 + SpriteRenderer.size(353, 2), dropCounter + 5, activeCanvas.width, infoPanelHeight);
      activeCanvas.draw(g, 20 + SpriteRenderer.size(353, 2), dropCounter + 5 - heldFlagCount);
      g.setClip(0, 0, width, height);
    }

    g.setColor(3618103);
    int lineY = listTopY + 20;

    int lineX;
    for (i = 1; i < visibleRows; i++) {
      g.drawLine(gridLeftX, lineY, gridRightX, lineY);
      lineY += 20;
    }

    lineY = listTopY;
    lineX = gridLeftX + 20;

    for (i = 1; i < visibleCols; i++) {
      g.drawLine(lineX, lineY, lineX, lineY + visibleRows * 20);
      lineX += 20;
    }

    for (startX = 0; startX < width; startX += SpriteRenderer.size(355, 2)) {
      SpriteRenderer.drawSprite(startX, bonusCounter, 355, g);
    }

    i = visibleRows * visibleCols < cameraX ? 1 : 0;
    int offset = 0;
    if (i != 0) {
      // Scrolls so the cursor row is the bottom visible row, e.g. 5 columns, 4 rows, cursor 27:
      // offset 5-4+1 = 2. Index -1 divides to 0 and clamps to 0.
      offset = activeItem / visibleCols - visibleRows + 1;
      if (offset < 0) {
        offset = 0;
      }

      // The up and down arrows show only when rows are hidden above or below.
      if (offset > 0) {
        SpriteRenderer.drawSprite(width >> 1, listTopY, 360, g);
      }

      if (cameraX / visibleCols >= offset + visibleRows) {
        SpriteRenderer.drawSprite(width >> 1, bonusCounter, 361, g);
      }
    }

    g.setColor(13158600);

    // Every slot is drawn, including empty -1 ones, so the whole visible grid gets filled in.
    for (i = 0; i < actorTypes2.length; i++) {
      int clippingChk = 0;
      int row = i / visibleCols - offset;
      if (row >= 0 && row < visibleRows) {
        int column = i % visibleCols;
        drawCellIcons(gridLeftX + 10 + column * 20, listTopY + 10 + row * 20, i, true, g);
      }
    }

    infoIconId = -1;

    for (i = 0; i < tileOffsets.length; i++) {
      if (tileOffsets[i][0] == selected) {
        infoIconId = 352;
      }
    }

    for (i = 0; i < comboTable.length; i++) {
      if (comboTable[i][0] == selected && (selected != 7 || !canFire) && !hasCard(comboTable[i][2])) {
        infoIconId = 367;
        break;
      }
    }

    if (selected == 3) {
      infoIconId = 352;
    }

    if (infoIconId < 0) {
      return;
    }
    int ebX = width - 2 - SpriteRenderer.size(402, 2);
    startX = height - 2 - SpriteRenderer.size(infoIconId, 3);
      SpriteRenderer.drawSprite(ebX, startX, infoIconId, g);
  }

  public static int infoMode;
  public static int infoPanelHeight;
  public static int heldFlagCount;
  public static int maxCombo;
  public static int highScore;
  public static int bestScore;
  public static MenuPanel activeCanvas;
  public static int activePlayer;
}
