import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene extends GameCanvas {
    public static byte state = 0;
    public static byte initialPhase = 3;
    private static byte prevState = 0;
    public static int keyMask = 0;
    private static int viewHeight;
    private static boolean forceRedraw;
    private static boolean dirty = false;
    private static int[] camera = new int[4];
    private static boolean clearedFlag;
    private static boolean backgroundDirty;
    private static boolean headersPending = true;
    private static boolean active = true;
    private static boolean alarmActive = false;
    /**
     * cursorRow and cursorCol start at -1, which is not a valid array index. They have to be set
     * before they are used to index anything.
     */
    private static byte cursorRow = -1;
    private static byte cursorCol = -1;
    private static int scrollX;
    private static int scrollY;
    private static int boardWidth;
    private static int boardHeight;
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
    /**
     * In each row of four, the first value repeats at position 2. Stepping through indexes 0 to 3
     * in a loop therefore returns to the first sprite between each of the other two.
     * alternateSprites and bonusTiles follow the same layout.
     */
    private static final short[][] frameTable = {{240, 241, 240, 242}, {237, 238, 237, 239}, {231, 232, 231, 233},
            {234, 235, 234, 236}};
    private static final short[] pathSprites = {166, 164};
    private static final short[] delays = {200, 1500};
    private static final short[] iconIds = {163, 164, 166};
    private static final short[] endLengths = {1500, 1000, 300};
    private static byte bonusIndex = -1;
    private static boolean gameOver = false;
    private static int lives;
    private static int animTotal = 4;
    /**
     * demoMode is public and static, so any class can switch it. Its value is shared by the whole
     * game.
     */
    public static boolean demoMode = false;
    private static int nextEventTimer = -2;
    private static int activeSlot = -1;
    private static short[] effectSprites = {256, 257, 258, 259};
    private static int introTimer = -1;
    private static short[] bombSprites = {231, 234, 240, 237, 254, 255};
    /**
     * Each entry pairs index i with index i XOR 2 (0 with 2, 1 with 3). Applying the map twice
     * returns the original index, so the table must keep that symmetry if it is edited.
     */
    private static final byte[] dirMap = {2, 3, 0, 1};
    private static int cooldown = 0;
    private static byte lastIndex;
    private static byte codeStepA;
    private static byte codeStepB;
    private static byte codeStepC;
    private static byte codeStepD;
    private static byte comboIndex;
    private static byte codeStepE;
    private static byte codeStepF;
    private static byte codeStepG;
    private static byte codeStepH;
    private static byte codeStepI;
    private static int cheatNumber = 0;
    /**
     * Even positions hold 10 to 19 and odd positions hold 0 to 9, as ten pairs that step together.
     * Entries must be added or removed in pairs.
     */
    private static final byte[] dirOffsets = {10, 0, 11, 1, 12, 2, 13, 3, 14, 4, 15, 5, 16, 6, 17, 7, 18, 8, 19, 9};
    private static final byte[] animSeq = {13, 12, 17, 18, 17};
    private static final byte[] codeB = {19, 16, 17, 16};
    private static final byte[] codeC = {19, 12, 17, 17, 17, 14, 17, 13, -1, -1};
    private static final byte[] codeD = {15, 14, 16, 14, 12, 16, 16, 14};
    private static final byte[] digitTilesE = {13, 17, 13, 13};
    private static final byte[] codeE = {14, 18, 13, 16, 17};
    private static final byte[] codeF = {17, 18, 12, 15, 15, 13, 17};
    private static final byte[] codeG = {16, 18, 13, 13, 14, 16};
    private static final byte[] codeH = {18, 13, 18, 17, 14, 17};
    private static final byte[] codeI = {17, 18, 12, 18, 18, 17};
    private static boolean ballFlag;
    public static int currentScreen = -1;
    public static int lastKey = -1;
    private static int animTick2;
    public static int elapsedMs = 0;
    public static boolean idle = true;
    /**
     * tileMap and gridFlags stay null until a map is loaded. Code that touches them must run after
     * that.
     */
    private static byte[][] tileMap;
    private static byte[][] gridFlags;
    private static byte mapWidth;
    private static byte mapHeight;
    private static final int[] keyCodes = {61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80,
            -1, -1};
    private static byte tileSetIndex;
    private static short[] currentTileSet;
    private static final int[] extraResIds = {35, 33, 36, 34, 37};
    /**
     * Each of the five rows has eight entries, and every row starts with 85.
     */
    private static final short[][] colorPalette = {{85, 215, 213, 212, 210, 214, 216, 211},
            {85, 201, 199, 198, 196, 200, 202, 197}, {85, 221, 223, 218, 222, 220, 219, 217},
            {85, 208, 206, 205, 203, 207, 209, 204}, {85, 229, 227, 226, 224, 228, 230, 225}};
    private static int cursorSpeed = -1;
    private static boolean[] blockedTiles;
    private static boolean[] borderFilled;
    private static boolean[] visitedTiles;
    private static boolean[] markedTiles;
    private static byte[] enemyX;
    private static byte[] enemyY;
    private static byte[] enemyDir;
    private static int comboCount;
    private static int comboTimer;
    private static int lastComboScore;
    private static MenuPanel activeDialog = null;
    private static int panelLeft;
    private static int panelTop;
    private static int panelRight;
    private static int panelBottom;
    private static int panelMidX;
    private static int panelMidY;
    private static int panelPadding;
    private static int panelLineHeight;
    private static int panelScroll;
    private static int panelItems;
    public static Image screenImage;
    public static Graphics screenGraphics;
    private static boolean drawing = false;
    /**
     * dirDeltaX and dirDeltaY each have 16 entries and are read in pairs at the same index.
     */
    private static final int[] dirDeltaX = {0, 0, 0, 0, 1, 0, 1, 0, 1, 1, 1, 1, 0, 1, 0, 1};
    private static final int[] dirDeltaY = {0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 0};
    private static boolean drawing2 = false;
    private static final byte[][] dirOffsets2 = {{2, -2, 0, -2, -5, -1, 2, -4}, {0, -4, 1, 0, -3, -4, 0, -6},
            {2, -2, -1, 1, -5, -2, 0, -3}};
    private static byte[][] cellData;
    private static byte[][][] entityGrids;
    private static int dirtyTop;
    private static int dirtyLeft;
    private static int dirtyBottom;
    private static int dirtyRight;
    private static int dirtyCount;
    private static final short[] leftSprites = {246, 244, 243, 245};
    private static final short[] animFrames = {252, 253};
    private static boolean needsRedraw = false;
    private static boolean flashFlag = false;
    private static int cursorMinX;
    private static int cursorMinY;
    /**
     * These three sizes are read from screenWidth only once, when the class is initialized.
     * Because GameCanvas is the superclass, its static fields are initialized first. Integer
     * division truncates: with a width of 176, bannerWidth and bannerOffset are 66 and
     * bannerHeight is 42.
     */
    private static final int bannerWidth = GameCanvas.screenWidth * 38 / 100;
    /**
     * The height is scaled from screenWidth, not screenHeight, so the banner keeps the same shape
     * on any screen height.
     */
    private static final int bannerHeight = GameCanvas.screenWidth * 24 / 100;
    private static final int bannerOffset = GameCanvas.screenWidth * 38 / 100;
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
    private static int hintEnemyX;
    private static boolean hideFlag = false;
    public static int pendingSound = 0;
    private static final short[] digitIcons = {393, 384, 385, 386, 387, 388, 389, 390, 391, 392, 394};
    /**
     * The start time is taken when the class is loaded, not when play begins.
     */
    private static long startTime = System.currentTimeMillis();
    private static byte[] actorTypes2 = new byte[130];
    private static int pendingCount = 0;
    private static final short[] itemSprites = {179, 178, 180, 181, 184, 183, 185, 186, 187, 188, 189, 190, 191, 192,
            193, 194, 195, 196, 197, 198, 199, 203, 207, 208, 209, 210, 205, 177, 204, 182, 202, 201, 206, 200};
    private static final short[] iconIds2 = {302, 303, 317, 305, 308, 307, 304, 309, 315, 316, 311, 312, 313, 314, -1,
            318, 319, 321, 320, 322, 323, 310, 302, 302, 302, 302, 317, 317, 317, 306, -1, -1, 161, 324};
    private static final short[] altIconIds = {325, 326, 340, 328, 331, 330, 327, 332, 338, 339, 334, 335, 336, 337,
            347, 341, 342, 344, 343, 345, 350, 333, 325, 325, 325, 325, 340, 340, 340, 329, 346, 349, 329, 348};
    private static final int[][] tileOffsets = {{0, 228}, {22, 229}, {23, 230}, {24, 232}, {25, 231}};
    private static final byte[][] comboTable = {{9, 17, 18, 17}, {17, 9, 18, 17}, {17, 30, 18, 17}, {19, 9, 30, 19},
            {9, 19, 30, 19}, {30, 17, 18, 17}, {1, 16, 31, -1}, {16, 1, 31, -1}, {7, 33, -2, 33}, {33, 7, -2, 33}};
    private static int selectedItem = -1;
    public static int itemCount;
    private static boolean itemsLoaded = false;
    public static boolean canFire = false;
    public static int cursorFrame;
    public static int bonusProgress;
    public static int ammo2;
    public static int armor;
    public static int actionCount;
    public static boolean doorOpen = false;
    public static int musicVolume;
    public static boolean actionDone = false;
    public static boolean isPaused = false;
    public static boolean comboPending = false;
    public static int comboStart;
    public static int infoIconId;
    public static boolean introPending = false;
    public static boolean hintPending = false;
    public static int dropCounter;
    public static int listTopY;
    public static int clearCounter;
    public static int comboMultiplier;
    public static int bonusCounter;
    public static int gridRemainder;
    public static int gridLeftX;
    public static int gridRightX;
    public static int holdPieceType;
    public static int ghostY;
    public static boolean actionTriggered = true;
    public static int infoMode;
    public static int infoPanelHeight;
    public static int heldFlagCount;
    public static int infoPanelWidth;
    public static int infoScroll;
    public static int infoLines;
    public static MenuPanel currentPanel;
    public static int panelState;
    private static byte[] hudDigits;
    private static byte[] hudColors;
    private static boolean[] hudVisible;
    private static short[] hudSprites;
    private static byte[] hudBytesC;
    private static int hudWidth;
    private static int hudHeight;
    private static byte[] hudBuffer;
    private static int hudPosition = 0;
    private static byte[] hudBytesB = new byte[40];
    private static int boardTop;
    private static int boardBottom;
    private static int boardLeft;
    private static int boardRight;
    private static int hudIndex;
    private static boolean canMove = false;
    private static boolean hasKey = true;
    public static boolean vibrationFlag = false;
    public static boolean gameSoundFlag = true;
    /**
     * entryKinds, entrySorts and entryData are parallel arrays of 16 entries. entryCount must not
     * go above 16.
     */
    private static byte[] entryKinds = new byte[16];
    private static int[] entrySorts = new int[16];
    private static byte[] entryData = new byte[16];
    private static int entryCount;
    private static int spriteX2 = 0;
    private static int spriteY2 = 0;
    private static int spriteVelX = 0;
    private static int spriteVelY = 0;
    private static int spriteLife = 0;
    private static boolean hasDart = false;
    private static int spriteTimer = 0;
    private static boolean hasBoard = false;
    private static int spinTimer = 0;
    private static int heroX;
    private static int heroY;
    private static int heroDx = 0;
    private static int heroDy = 0;
    private static boolean eatenFlag = false;
    private static boolean cellChanged = false;
    private static int effectTimer;
    private static int effectIndex;
    private static int effectCount;
    private static boolean blocked = false;
    private static boolean effectActive = false;
    private static int doorX;
    private static int doorY;
    private static int[][] effectTable;
    private static int effectX;
    private static int effectY;
    private static int effectFrame;
    private static boolean defeated;
    private static boolean effectLoop;
    private static int exitTimer;
    private static int exitFrame = 0;
    private static Actor mainActor;
    private static boolean mainActorVisible;
    private static Actor secondActor;
    private static boolean secondActorVisible = false;
    private static int hintCount;
    private static int[] hintPos = new int[6];
    private static int hintTimer;
    private static int hintX;
    private static int hintY;
    private static int hintFrame;
    private static int hintStep;
    private static boolean hintVisible;
    private static boolean hintBlink;
    private static byte spawnRow;
    private static byte spawnCol;
    private static byte exitRow;
    private static byte exitCol;
    private static byte keyRow;
    private static byte keyCol;
    private static byte doorRow;
    private static byte doorCol;
    private static int spawnTimer;
    private static int exitDelay;
    private static boolean keyTaken = false;
    private static boolean doorUnlocked = false;
    private static boolean exitReached = false;
    private static int comboDisplayTimer;
    private static int comboSpriteIndex = 0;
    /**
     * comboSprites, comboValues and comboTable's rows each have ten entries. An index valid for
     * one is valid for all three.
     */
    private static final short[] comboSprites = {411, 412, 413, 414, 416, 415, 417, 418, 419, 420};
    private static final short[] comboValues = {800, 2000, 2100, 1500, 1200, 1000, 1200, 1000, 1200, 1000};
    private static boolean comboShown = false;
    private static final short[] comboTiles = {408, 409};
    private static int comboFrame = 0;
    private static int bossX;
    private static int bossY;
    private static byte bossDir;
    private static int bossTimer;
    /**
     * The four missile arrays are parallel and have length 3. Slot i of each one describes the
     * same missile.
     */
    private static int[] missileX = new int[3];
    private static int[] missileY = new int[3];
    private static boolean[] missileActive = new boolean[3];
    private static int[] missileTimer = new int[3];
    private static boolean hasItems = false;
    private static int flashTimer;
    private static boolean bossNear = false;
    private static final short[] bossTiles = {422, 423};
    private static final short[] flashTileA = {424, 429, 430};
    private static final short[] flashTileB = {425, 431, 432};
    private static final short[] flashTileC = {426, 433, 434};
    private static final short[] flashTileD = {427, 428};
    private static boolean autoRepeat;
    private static byte[][] columnLetters;
    private static int objectCount;
    private static byte[] actorIdx;
    private static byte[] letterBytesB;
    private static byte[] exitIdx;
    private static byte[] dynamicIndexes;
    private static int actorCount;
    private static int exitCount;
    private static int dynamicCount;
    private static int letterCount;
    private static boolean[] letterUsed;
    private static final byte[] bitMasks = {32, 4, 8, 16};
    /**
     * tileScores and tileKinds both have 31 entries, so any index into them must lie in the range
     * 0 to 30.
     */
    private static final byte[] tileScores = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, 1, -1, -1, -1, -1, -1, 1, -1,
            -1, -1, -1, -1, 2, -1, -1, 1, -1, -1, 1, -1};
    private static final byte[] tileKinds = {-1, 1, 3, 0, 1, 1, 3, 1, 2, 4, 1, 1, 1, -1, 4, 2, 3, 4, 1, 1, 2, 2, 1, 1,
            4, 0, 2, -1, 1, 4, 1};
    private static int bindingCount;
    private static byte[] bindings = new byte[16];
    private static byte[] letterCodesB = new byte[16];
    private static short[] letterSprites = new short[16];
    private static byte[] letterCodesC = new byte[16];
    public static byte gameMode;
    private static boolean gameStarted;
    private static boolean climbing;
    private static int bitmapIndex = 0;
    private static byte[] bitmapData = new byte[900];
    private static final byte[] bitmapSizes = {1, 1, 3, 2};
    private static boolean bitmapReady;
    /**
     * Each band table has six entries, as rankLabels does. killBands, deathBands and both speed
     * tables go down, while goldBands goes up. The last entry of each table sits beyond the range
     * of the others.
     */
    private static final int[] killBands = {200, 170, 130, 90, 50, -1};
    private static final int[] goldBands = {1900, 2100, 2300, 2500, 2700, 100000};
    private static final int[] deathBands = {45, 40, 35, 30, 25, -1};
    private static final int[] speedThresholdsD = {400, 300, 200, 150, 100, -100000};
    private static final int[] speedThresholdsE = {4000, 3500, 3000, 2500, 2000, -1};
    private static final String[] rankLabels = {"A", "B", "C", "D", "E", "F"};
    private static boolean[] alive = new boolean[8];
    private static byte[] rankBytesA = new byte[8];
    private static byte[] rankBytesB = new byte[8];
    private static byte[] rankBytesC = new byte[8];
    private static boolean[] pinned = new boolean[8];
    private static final short[] rankSprites = {407, 406, 405, 404};
    private static final int fieldCellSize = Layout.cellSize;
    private static final int fieldCellGap = Layout.cellGap;
    private static MenuPanel[] items;
    private static int itemIndex;
    private static int itemX;
    private static int itemY;
    private static int itemWidth;
    private static int itemHeight;
    private static int itemTimer;
    /**
     * Only the outer array is created here. Each of the eight rows stays null until it is
     * assigned, so any row must be filled before use.
     */
    public static MenuPanel[][] blockGrid = new MenuPanel[8][];
    public static int blockCount;
    public static boolean blockActive = false;
    private static byte blockSeed = -1;
    private static int[] blockXs = new int[8];
    private static int[] blockYs = new int[8];
    private static byte[] blockTypesA = new byte[8];
    private static byte[] blockTypesB = new byte[8];
    private static byte[] blockTypesC = new byte[8];
    private static byte[] blockTypesD = new byte[8];
    private static byte[] animState2 = new byte[8];
    private static int[] animTimer = new int[8];
    private static final short[][] alternateSprites = {{272, 273, 272, 274}, {269, 270, 269, 271},
            {263, 264, 263, 265}, {266, 267, 266, 268}};
    public static int blockIndex;
    private static int[] blockSpeedsA = new int[16];
    private static int[] blockSpeedsB = new int[16];
    private static byte[] blockFramesA = new byte[16];
    private static byte[] blockFramesB = new byte[16];
    private static byte[] blockFramesC = new byte[16];
    private static byte[] blockFramesD = new byte[16];
    private static byte[] blockFramesE = new byte[16];
    private static byte[] blockFramesF = new byte[16];
    private static final short[] blockTileSet = {289, 290};
    private static int[] blockPosA = new int[16];
    private static int[] blockPosB = new int[16];
    private static int[] blockPosC = new int[16];
    private static final short[][] bonusTiles = {{281, 282}, {277, 278}, {275, 276}, {279, 280}};
    private static final short[][] bonusTileSet = {{286, 286, 286, 286, 287, 288}, {283, 283, 283, 283, 284, 285},
            {286, 286, 286, 286, 287, 288}, {283, 283, 283, 283, 284, 285}};
    public static int bonusFrame = -1;
    public static int bonusIndexB;
    private static int bonusStep;
    public static boolean bonusActive;
    private static boolean bonusReady;
    public static final int[] bonusTable = {181, 23, 182, 24, 183, 25, 184, 26, 185, 27, 186, 28, 187, 29, 188, 30};
    private static int bonusSlot = 0;
    private static byte[] bonusBytesA = new byte[8];
    private static byte[] bonusBytesB = new byte[8];
    private static boolean bonusVisible = false;
    private static int aimX = -25600;
    private static int aimY;
    private static int scrollSpeed = -100;
    private static int scrollPos;
    private static int score = 0;
    private static int bestScore2 = 0;
    private static int dartsThrown = 0;
    private static int[] scrollPosA = new int[5];
    private static int[] scrollPosB = new int[5];
    private static int scrollTargetC = -25600;
    private static int scrollDelay;
    private static boolean hasWings = false;
    private static byte[] grid = null;
    /**
     * The board size is worked out once from the screen size in whole 7-pixel units, minus a
     * margin. For example, 176 / 7 = 25, minus 2 gives 23 columns, and 208 / 7 = 29, minus 6 gives
     * 23 rows. This field is not final, so anything assigned later replaces this starting value.
     */
    private static int boardCols = GameCanvas.screenWidth / 7 - 2;
    private static int boardRows = GameCanvas.screenHeight / 7 - 6;
    private static int dialogWidth;
    private static int bonusScore = 0;
    private static int dialogRow = 0;
    private static int dialogCol = 0;
    private static int dialogSpacing = 0;
    private static int blinkPhase = 0;
    private static int dialogIndex = 0;
    private static int bestMatch = 0;
    private static byte dialogSelected = 3;
    private static boolean dialogOpen = false;
    private static boolean deathShown = false;
    private static boolean boardCleared = false;
    private static boolean canSave = true;
    private static boolean dialogDirty = false;
    private static boolean animating = false;
    private static boolean dialogLocked = false;
    private static boolean dialogBlink = false;
    private static byte[] dialogBytesA;
    private static byte[] dialogBytesB;
    private static byte[] dialogBytesC;
    private static int dialogPos;
    private static boolean dialogWrapped = false;
    /**
     * This limit is fixed at class initialization as 40 less than screenHeight. For example, a
     * 208-pixel screen gives 168.
     */
    private static final int dialogHeightMax = GameCanvas.screenHeight - 40;
    private static int dialogTimer = 0;
    private static int dialogTimerB = 0;
    private static int dialogX;
    private static int dialogY;
    private static int[] spriteX = new int[16];
    private static int[] spriteY = new int[16];
    private static int[] cellsC = new int[16];
    private static int[] cellsD = new int[16];
    private static boolean[] cellFlagsA = new boolean[16];
    private static boolean[] alive2 = new boolean[16];
    private static boolean cellReady = true;
    private static boolean cellActive = false;
    private static boolean cellVisible = false;
    private static boolean cellLocked = false;
    private static int cellX = 0;
    private static int cellY = 0;
    private static String[] cellLabels = new String[16];
    private static int[] cellValuesA = new int[16];
    private static int[] cellValuesB = new int[16];
    private static int[] cellValuesC = new int[16];
    private static int[] cellValuesD = new int[16];

    static {
        // Alternate tables, built but not used.
        byte[][] altOffsets = {{2, -1, 2, 1, -2, -1, 2, -2}, {0, -4, 1, 0, -3, -4, 0, -4}, {2, -2, -1, 1, -5, -2, 0, -3}};
        int[] altDeathBands = {80, 70, 60, 50, 40, -1};
        int[] altGoldBands = {1000, 1100, 1200, 1300, 1400, 100000};
    }

    // Marks the current cell when the cooldown starts and clears it once the cooldown runs out.
    private static void aim(int timePassed) {
        // This branch runs only while cooldown is exactly 1500, so it fires on the first call
        // after the cooldown is set to that value. The subtraction below moves it off 1500 in the
        // same call, so the cell is marked once per cooldown. A call with timePassed of 0 leaves
        // cooldown at 1500, and the marking then repeats on the next call.
        if (cooldown == 1500) {
            // cellData must be allocated, and lastIndex must be a valid column in rows 0, 1, 4 and
            // 7, or this throws ArrayIndexOutOfBoundsException.
            cellData[4][lastIndex] = 1;
            // cursorX goes into row 1 and cursorY into row 0. Code that reads these coordinates
            // back must use the same row order.
            cellData[1][lastIndex] = cursorX;
            cellData[0][lastIndex] = cursorY;
            // Row 7 is set to 1 both when the cell is marked and when it is cleared. Together with
            // dirty, this flags the cell as changed at either end of the cooldown.
            cellData[7][lastIndex] = 1;
            dirty = true;
            gameStarted = true;
            climbing = false;
        }
        // cooldown counts down in the same units as timePassed. For example, starting at 1500 with
        // steady 50 ms steps, it reaches 0 on the 30th call. A single step of 1500 or more ends it
        // at once.
        if (cooldown > 0) {
            cooldown -= timePassed;
            if (cooldown <= 0) {
                // A last step that overshoots would leave cooldown negative. Clamping to 0 keeps
                // the outer check false until the cooldown is set again, so the clearing below
                // runs only once.
                cooldown = 0;
                // Only row 4 is reset. The coordinates written into rows 1 and 0 stay in place
                // after the cooldown ends.
                cellData[4][lastIndex] = 0;
                cellData[7][lastIndex] = 1;
                dirty = true;
            }
        }
    }
}
