public final class GameScene extends GameCanvas {
    public static byte state = 0;
    public static byte initialPhase = 3;
    private static byte prevState = 0;
    public static int keyMask = 0;
    private static boolean dirty = false;
    private static boolean active = true;
    private static boolean alarmActive = false;
    private static byte cursorRow = -1;
    private static byte cursorCol = -1;
    private static byte facing = 2;
    private static boolean hasMoved = false;
    private static boolean active2 = true;
    private static boolean autoMove = false;
    private static byte autoDir;
    private static byte autoSteps;
    private static final short[] pathSprites = new short[] { 166, 164 };
    private static final short[] iconIds = new short[] { 163, 164, 166 };
    private static byte bonusIndex = -1;
    private static boolean gameOver = false;
    private static int lives;
    private static int animTotal = 4;
    private static final byte[] dirMap = new byte[] { 2, 3, 0, 1 };
    private static final byte[] dirOffsets = new byte[] { 10, 0, 11, 1, 12, 2, 13, 3, 14, 4,
            15, 5, 16, 6, 17, 7, 18, 8, 19, 9 };
    public static int currentScreen = -1;
    private static int animTick2;
    private static byte[][] tileMap;
    private static byte[][] cellData;
    private static byte[][][] entityGrids;
    private static boolean hideFlag;
    public static int pendingSound;
    private static byte[] actorTypes2;
    private static final short[] labelIds;
    private static final short[] iconIds2;
    private static int activeItem;
    public static int cursorFrame;
    public static int ammo2;
    private static boolean[] cellRevealed;
    private static short[] cellIcon;
    private static int spriteX2;
    private static int spriteY2;
    private static int spriteVelX;
    private static boolean sequenceActive;
    private static int spriteTimer;
    private static boolean spinActive;
    private static int spinTimer;
    private static int heroX;
    private static int heroY;
    private static boolean heroToggle;
    private static boolean signalRaised;
    private static int effectTimer;
    private static int effectCount;
    private static boolean doorOpening;
    private static boolean doorClosing;
    private static int menuIndex;
    private static Animator menuPrimary;
    private static boolean hasParticles;
    private static int hintCount;
    private static int[] hintPos;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuSpacing;
    private static boolean hasTrail;
    private static byte keyLeftCode;
    private static byte keyRightCode;
    private static byte altCol1;
    private static byte altRow1;
    private static byte altCol2;
    private static byte altRow2;
    private static byte keySoftLeftCode;
    private static byte keySoftRightCode;
    private static int doorX;
    private static int doorY;
    private static boolean hasAltTiles;
    private static boolean inputPressed;
    private static boolean defeated;
    private static int healthPoints;
    private static int deathTimer;
    private static boolean comboActive;
    private static int comboStep;
    private static int bossX;
    private static int bossY;
    private static byte bossHomeY;
    private static int bossTargetY;
    private static boolean[] itemActive;
    private static boolean hasItems;
    private static int bossHealth;
    private static boolean bossNear;
    private static boolean autoRepeat;
    private static byte[][] columnLetters;
    private static final byte[] letterOffsets;
    private static int bindingCount;
    private static byte[] letterCodesB;
    private static short[] letterSprites;
    private static byte[] letterCodesC;
    public static byte gameMode;
    private static boolean bitmapReady;
    private static boolean[] alive;
    private static byte[] rankBytesA;
    private static byte[] rankBytesB;
    private static byte[] rankBytesC;
    private static boolean[] pinned;
    private static byte blockSeed;
    private static int[] blockXs;
    private static int[] blockYs;
    private static byte[] blockTypesA;
    private static byte[] blockTypesB;
    private static byte[] blockTypesC;
    private static byte[] blockTypesD;
    private static byte[] animState;
    public static int bannerFrame;
    private static int bonusStep;
    public static boolean bonusActive;
    private static boolean bonusVisible;
    private static boolean hasWings;
    private static boolean dialogWrapped;

    /**
     * Executes the script instruction at pos in the given script and returns
     * the position at which the script continues.
     */
    private static short executeOpcode(final int script, short pos) {
        // Each instruction is an opcode byte followed by its operands. Any instruction that does
        // not return early adds one to the current frame's counter in letterCodesB before
        // returning.
        switch (columnLetters[script][pos++]) {
        case 1: {
            gameMode = columnLetters[script][pos++];
            Dialogs.show(21, null);
            break;
        }
        // Opcode 2 reads a text id and a big-endian 16-bit argument, for example 0x01 0x2C giving
        // 300. The value 65535 stands for -1.
        case 2: {
            int textId = toUnsigned(columnLetters[script][pos++]);
            final int high = toUnsigned(columnLetters[script][pos++]);
            int arg;
            if ((arg = ((high << 8) | toUnsigned(columnLetters[script][pos++]))) == 65535) {
                arg = -1;
            }
            pushText(textId, null, arg);
            // This looks one byte ahead without consuming it. The bounds check stops a text
            // instruction at the very end of the script from reading past the array.
            if (pos < columnLetters[script].length) {
                if (columnLetters[script][pos] == 2) {
                    bitmapReady = true;
                }
            }
            break;
        }
        case 3: {
            lives = animTotal;
            pendingSound = 1;
            break;
        }
        // A cell whose icon is 380 is exclusive. Revealing one hides every other revealed 380 cell
        // first, so at most one stays revealed.
        case 4: {
            final int cell = toUnsigned(columnLetters[script][pos++]);
            if (cellIcon[cell] == 380) {
                for (int i = 0; i < cellIcon.length; ++i) {
                    if (cellIcon[i] == 380 && cellRevealed[i]) {
                        cellRevealed[i] = false;
                    }
                }
            }
            cellRevealed[cell] = true;
            break;
        }
        case 5: {
            final int cell = toUnsigned(columnLetters[script][pos++]);
            cellRevealed[cell] = false;
            break;
        }
        // If the current frame is bound to a block slot, opcode 6 moves that block. Otherwise it
        // moves the cursor. Both forms read three operands: column, row, screen.
        case 6: {
            final byte slot;
            if ((slot = letterCodesC[bindingCount - 1]) >= 0) {
                final byte col = columnLetters[script][pos++];
                final byte row = columnLetters[script][pos++];
                final byte screen = columnLetters[script][pos++];
                if (screen == currentScreen) {
                    // Positions are in tiles times 16, shifted left 8, because * binds tighter
                    // than <<. Column 3 gives 3 * 16 << 8 = 12288.
                    blockXs[slot] = col * 16 << 8;
                    blockYs[slot] = row * 16 << 8;
                    blockTypesC[slot] = col;
                    blockTypesD[slot] = row;
                    blockTypesA[slot] = col;
                    blockTypesB[slot] = row;
                }
                else {
                    animState[slot] = 0;
                }
            }
            else {
                cursorRow = columnLetters[script][pos++];
                cursorCol = columnLetters[script][pos++];
                final byte screen = columnLetters[script][pos++];
                keyMask = 0;
                hasMoved = false;
                if (currentScreen == screen) {
                    setPosition(cursorRow, cursorCol);
                }
                // The save runs before changeScreen, so it captures screen 14 before leaving it.
                if (currentScreen == 14) {
                    saveState();
                }
                if (currentScreen != screen) {
                    changeScreen(screen, (byte)3);
                    // bonusIndex is cleared only on an actual screen change, not on a move within
                    // the same screen.
                    bonusIndex = -1;
                }
            }
            break;
        }
        case 7: {
            if (columnLetters[script][pos++] == 0) {
                active2 = false;
            }
            else {
                active2 = true;
            }
            keyMask = 0;
            break;
        }
        // In the block form, the direction picks which target coordinate moves by steps: 1 is
        // column +, 3 is column -, 2 is row +, 4 is row -. Any other direction leaves the target
        // on the current tile.
        case 8: {
            final byte dir = columnLetters[script][pos++];
            final byte steps = columnLetters[script][pos++];
            final byte slot = letterCodesC[bindingCount - 1];
            if (slot >= 0) {
                animState[slot] = dir;
                // This converts fixed-point pixels back to a tile index. For example 12288 >> 8
                // gives 48, and 48 / 16 gives tile 3.
                blockTypesC[slot] = (byte)((blockXs[slot] >> 8) / 16);
                blockTypesD[slot] = (byte)((blockYs[slot] >> 8) / 16);
                blockTypesA[slot] = blockTypesC[slot];
                blockTypesB[slot] = blockTypesD[slot];
                if (dir == 3) {
                    blockTypesA[slot] -= steps;
                }
                else if (dir == 1) {
                    blockTypesA[slot] += steps;
                }
                else if (dir == 4) {
                    blockTypesB[slot] -= steps;
                }
                else if (dir == 2) {
                    blockTypesB[slot] += steps;
                }
            }
            else {
                keyMask = 0;
                autoDir = dir;
                autoSteps = steps;
                // Direction 5 ends the game whatever the step count. Any direction of 5 or more,
                // or any positive step count, starts automatic movement. Otherwise the hero only
                // turns to face the given direction.
                if (autoDir >= 5 || autoSteps > 0) {
                    if (autoDir == 5) {
                        gameOver = true;
                        activeItem = -1;
                        pendingSound = 1;
                    }
                    else {
                        autoMove = true;
                    }
                }
                else {
                    facing = autoDir;
                    dirty = true;
                }
            }
            break;
        }
        case 9: {
            final byte col = columnLetters[script][pos++];
            final byte row = columnLetters[script][pos++];
            byte screen = columnLetters[script][pos++];
            final byte tile = columnLetters[script][pos++];
            // A set high bit on the screen byte records the change through recordEntry so it also
            // applies later. The bit is masked off before the screen is compared.
            if ((screen & 0x80) != 0x0) {
                screen &= 0x7F;
                recordEntry((byte)2, tile, screen, col, row);
            }
            if (currentScreen == screen) {
                tileMap[row][col] = tile;
                enqueue(col, row);
                dirty = true;
            }
            break;
        }
        case 10: {
            final byte card = columnLetters[script][pos++];
            // Bytes 0 and 1 of the script are read as a column and row, not as instructions. If
            // the tile type there is below 1, the check fails. A fail stores 100 in the frame
            // counter and skips the final increment.
            if (tileTypeAt(columnLetters[script][0], columnLetters[script][1]) < 1) {
                letterCodesB[bindingCount - 1] = 100;
                return pos;
            }
            // Clears bit 0x2 of header byte 4, the same bit that opcode 21 clears and opcode 20
            // sets.
            columnLetters[script][4] &= 0xFFFFFFFD;
            // A negative card operand only clears the flag. It shows no text and adds no card.
            if (card >= 0) {
                final String[] args;
                (args = new String[1])[0] = TextBank.get(labelIds[card]);
                pushText(238, args, iconIds2[card]);
                addCard(card);
            }
            break;
        }
        // If the high bit of the code is set, the test is inverted: it passes when the active item
        // is not the given item. Otherwise item 29 also needs ammo2 of at least 6.
        case 11: {
            final byte code = columnLetters[script][pos++];
            boolean passed = false;
            final byte item = (byte)(code & 0x7F);
            if (code != item) {
                if (activeItem < 0 || actorTypes2[activeItem] != item) {
                    passed = true;
                }
            }
            else if (activeItem >= 0 && actorTypes2[activeItem] == item) {
                passed = true;
                if (actorTypes2[activeItem] == 29 && ammo2 < 6) {
                    passed = false;
                }
            }
            if (!passed) {
                letterCodesB[bindingCount - 1] = 100;
                return pos;
            }
            break;
        }
        // The operand is read without advancing pos. Setting bindingCount to 0 and returning 0
        // ends every running frame, not just this script. A reward other than 0 to 2 only ends
        // execution.
        case 12: {
            final byte reward;
            if ((reward = columnLetters[script][pos]) == 0) {
                blockSeed = 5;
                bonusVisible = true;
                pushText(168, null, -1);
            }
            else if (reward == 1) {
                blockSeed = 6;
                hasWings = true;
                pushText(168, null, -1);
            }
            else if (reward == 2) {
                blockSeed = 7;
                dialogWrapped = true;
                pushText(168, null, -1);
            }
            bindingCount = 0;
            return 0;
        }
        // The banner frame uses the same big-endian encoding as opcode 2, with 65535 for none. A
        // count byte follows, then that many text ids.
        case 13: {
            final byte high = columnLetters[script][pos++];
            final byte low = columnLetters[script][pos++];
            bannerFrame = (toUnsigned(high) << 8) | toUnsigned(low);
            if (bannerFrame == 65535) {
                bannerFrame = -1;
            }
            final byte count = columnLetters[script][pos++];
            for (int i = 0; i < count; ++i) {
                pushText(toUnsigned(columnLetters[script][pos++]), null, -1);
            }
            bonusActive = false;
            bonusStep = currentScreen;
            initialPhase = 4;
            // With a banner, state 4 is reached through screen 21. Without one, it is set here
            // directly.
            if (bannerFrame >= 0) {
                changeScreen(21, (byte)4);
            }
            else {
                state = 4;
                active = true;
                Screens.refreshScreens();
            }
            break;
        }
        case 14: {
            final byte spawnX = columnLetters[script][pos++];
            final byte spawnY = columnLetters[script][pos++];
            final byte spawnType = columnLetters[script][pos++];
            final byte spawnArg;
            final byte maskedArg;
            // A set high bit on the last operand spawns a dart with the masked value. Otherwise an
            // enemy is spawned with the raw value.
            if ((maskedArg = (byte)((spawnArg = columnLetters[script][pos++]) & 0x7F)) != spawnArg) {
                spawnDart(spawnX, spawnY, spawnType, maskedArg);
                break;
            }
            spawnEnemy(spawnX, spawnY, spawnType, spawnArg);
            break;
        }
        case 15: {
            final byte markX = columnLetters[script][pos++];
            final byte markY = columnLetters[script][pos++];
            addMarkPosition(markX, markY);
            break;
        }
        case 19: {
            final byte card = columnLetters[script][pos++];
            removeCard(card);
            break;
        }
        // The operand is a countdown stored in the script itself. A value of n fails n-1 times,
        // passes once, then fails for good. For example, 3 fails, 2 fails, 1 passes and leaves 0.
        // A negative value always fails and is left unchanged.
        case 18: {
            if (columnLetters[script][pos] == 1) {
                columnLetters[script][pos++]--;
            }
            else {
                if (columnLetters[script][pos] > 0) {
                    columnLetters[script][pos]--;
                }
                // On failure pos is left on the operand, so the next run reads the same counter
                // byte again.
                letterCodesB[bindingCount - 1] = 100;
                return pos;
            }
            break;
        }
        case 16:
        case 24:
        case 26:
        case 28:
        case 29: {
            // These opcodes have no effect. pos - 1 is the opcode byte, and letterOffsets gives
            // how many operand bytes to skip.
            pos += letterOffsets[columnLetters[script][pos - 1]];
            break;
        }
        case 20: {
            final int target = toUnsigned(columnLetters[script][pos++]);
            byte screen;
            if (((screen = columnLetters[script][pos++]) & 0x80) != 0x0) {
                screen &= 0x7F;
                recordEntry((byte)0, target, screen, (byte)0, (byte)0);
            }
            if (currentScreen == screen) {
                // Bit 0x2 of header byte 4 of the target script is set only while its screen is
                // current. A set high bit on the screen byte also records the change for later.
                columnLetters[target][4] |= 0x2;
                break;
            }
            break;
        }
        case 21: {
            final int target = toUnsigned(columnLetters[script][pos++]);
            byte screen;
            if (((screen = columnLetters[script][pos++]) & 0x80) != 0x0) {
                screen &= 0x7F;
                recordEntry((byte)1, target, screen, (byte)0, (byte)0);
            }
            if (currentScreen == screen) {
                columnLetters[target][4] &= 0xFFFFFFFD;
                break;
            }
            break;
        }
        case 17: {
            final byte cell = columnLetters[script][pos++];
            byte screen = columnLetters[script][pos++];
            final byte size = columnLetters[script][pos++];
            // the instruction has a fourth operand that is skipped
            pos++;
            if ((screen & 0x80) != 0x0) {
                screen &= 0x7F;
                recordEntry((byte)3, cell, screen, size, (byte)0);
            }
            if (currentScreen == screen) {
                if (size == 0) {
                    cellData[4][cell] = 0;
                }
                else {
                    cellData[4][cell] = 1;
                    cellData[2][cell] = size;
                    entityGrids[cell] = new byte[size * 2 - 1][size * 2 - 1];
                }
                cellData[7][cell] = 1;
                dirty = true;
            }
            break;
        }
        // This toggles the cell. Switching it off banks one cursorFrame, and switching it on
        // spends one. With none banked, an off cell stays off, yet the sound still plays.
        case 23: {
            final byte cell = (byte)(columnLetters[script][pos++] & 0x7F);
            if (cellData[4][cell] == 1) {
                ++cursorFrame;
                cellData[4][cell] = 0;
                cellData[7][cell] = 1;
                dirty = true;
            }
            else if (cursorFrame > 0) {
                --cursorFrame;
                cellData[4][cell] = 1;
                cellData[7][cell] = 1;
                dirty = true;
            }
            pendingSound = 1;
            break;
        }
        // This acts as a call. The resume position is stored in letterSprites and the caller's
        // counter advanced before pushEntry adds the new frame. The return value 6 is where the
        // pushed script starts.
        case 22: {
            final byte target = columnLetters[script][pos++];
            letterSprites[bindingCount - 1] = pos;
            ++letterCodesB[bindingCount - 1];
            byte slot;
            // The block slot is passed on only when the target script has bit 0x40 in header byte
            // 4. Otherwise the new frame gets -1.
            if ((slot = letterCodesC[bindingCount - 1]) >= 0 && (columnLetters[target][4] & 0x40) == 0x0) {
                slot = -1;
            }
            pushEntry(target, slot);
            return 6;
        }
        case 25: {
            addCard((byte)33);
            addCard((byte)33);
            pushText(234, null, -1);
            lives = animTotal;
            break;
        }
        case 27: {
            final byte mode = columnLetters[script][pos++];
            final byte index = columnLetters[script][pos++];
            alive[index] = true;
            // Mode 0 marks the entry not alive. Mode 1 reads three bytes, stored in the order A,
            // C, B, and unpins it. Any other mode reads one byte and pins it.
            if (mode == 0) {
                alive[index] = false;
                break;
            }
            if (mode == 1) {
                rankBytesA[index] = columnLetters[script][pos++];
                rankBytesC[index] = columnLetters[script][pos++];
                rankBytesB[index] = columnLetters[script][pos++];
                pinned[index] = false;
                break;
            }
            rankBytesA[index] = columnLetters[script][pos++];
            pinned[index] = true;
            break;
        }
        case 30: {
            final byte event = columnLetters[script][pos++];
            switch (event) {
            case 0: {
                // spriteX2 is a state of 0, 1 or 2. Event 0 moves 0 or 2 to 1, event 1 moves 1 to
                // 2, and event 3 moves 2 to 1. Each transition also reloads the coordinates from
                // header bytes 0 and 1.
                if (spriteX2 == 0 || spriteX2 == 2) {
                    spriteX2 = 1;
                    spriteY2 = columnLetters[script][0];
                    spriteVelX = columnLetters[script][1];
                    break;
                }
                break;
            }
            case 1: {
                if (spriteX2 == 1) {
                    spriteX2 = 2;
                    spriteY2 = columnLetters[script][0];
                    spriteVelX = columnLetters[script][1];
                    break;
                }
                break;
            }
            case 2: {
                keyLeftCode = columnLetters[script][0];
                keyRightCode = columnLetters[script][1];
                doorX = keyLeftCode * 16 << 8;
                doorY = keyRightCode * 16 << 8;
                altCol2 = (altCol1 = (keySoftLeftCode = keyLeftCode));
                altRow2 = (altRow1 = (keySoftRightCode = keyRightCode));
                comboActive = false;
                // 25600 is 100 << 8, on the same 8-bit shift used for positions. Boss health at
                // event 10 uses the same value.
                healthPoints = 25600;
                hasAltTiles = true;
                inputPressed = false;
                defeated = false;
                comboStep = 0;
                deathTimer = 0;
                break;
            }
            case 3: {
                if (spriteX2 == 2) {
                    spriteX2 = 1;
                    spriteY2 = columnLetters[script][0];
                    spriteVelX = columnLetters[script][1];
                    break;
                }
                break;
            }
            case 4: {
                // Event 4 needs state 2 and neither card 29 nor card 32. Otherwise it shows text
                // 58 and stores the fail value. This case then breaks and still reaches the shared
                // increment.
                if (spriteX2 != 2 || hasCard(29) || hasCard(32)) {
                    pushText(58, null, -1);
                    letterCodesB[bindingCount - 1] = 100;
                    break;
                }
                sequenceActive = true;
                spriteTimer = 0;
                spinActive = true;
                active2 = false;
                spinTimer = 0;
                menuPrimary = new Animator(60, 0, 0, 0, 0, 2);
                hasParticles = true;
                break;
            }
            case 5: {
                heroX = columnLetters[script][0];
                heroY = columnLetters[script][1];
                heroToggle = !heroToggle;
                effectCount = 0;
                break;
            }
            case 6: {
                // Any value other than 1 becomes 1, so the timer ends up as 0 or 1.
                effectTimer = ((effectTimer == 1) ? 0 : 1);
                break;
            }
            case 7: {
                resetGame();
                break;
            }
            case 8: {
                hasAltTiles = false;
                comboActive = false;
                break;
            }
            case 9: {
                signalRaised = true;
                break;
            }
            case 10: {
                bossX = columnLetters[script][0] * 16 << 8;
                bossY = columnLetters[script][1] * 16 << 8;
                bossTargetY = bossY;
                bossHomeY = columnLetters[script][1];
                bossNear = false;
                bossHealth = 25600;
                hasItems = true;
                break;
            }
            case 11: {
                spawnEntity(columnLetters[script][0], columnLetters[script][1]);
                break;
            }
            case 12: {
                hasItems = false;
                bossNear = false;
                for (int i = 0; i < itemActive.length; ++i) {
                    itemActive[i] = false;
                }
                break;
            }
            case 13: {
                // Only three hints are kept, as column and row pairs. Further ones are ignored.
                if (hintCount < 3) {
                    hintPos[hintCount * 2] = columnLetters[script][0];
                    hintPos[hintCount * 2 + 1] = columnLetters[script][1];
                    ++hintCount;
                    break;
                }
                break;
            }
            case 14: {
                hasTrail = true;
                menuY = 5000;
                menuX = 0;
                menuWidth = 0;
                menuHeight = columnLetters[script][0];
                menuSpacing = columnLetters[script][1];
                break;
            }
            case 15: {
                doorOpening = true;
                // Both door events record the current tick as the start time and stop input and
                // auto-repeat.
                menuIndex = animTick2;
                keyMask = 0;
                active2 = false;
                autoRepeat = false;
                break;
            }
            case 16: {
                doorClosing = true;
                menuIndex = animTick2;
                keyMask = 0;
                active2 = false;
                autoRepeat = false;
                break;
            }
            case 17: {
                finishLevel();
                active = true;
                alarmActive = true;
                pushText(245, null, -1);
                if (bonusVisible) {
                    pushText(247, null, -1);
                }
                if (hasWings) {
                    pushText(248, null, -1);
                }
                if (dialogWrapped) {
                    pushText(249, null, -1);
                    break;
                }
                break;
            }
            case 18: {
                saveState();
                break;
            }
            }
            break;
        }
        }
        ++letterCodesB[bindingCount - 1];
        return pos;
    }

}
