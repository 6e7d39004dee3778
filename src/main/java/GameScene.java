import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScene extends GameCanvas {
    /**
     * Selects the update, draw and key handler: 0 nothing runs, 1 world map, 2 inventory, 3
     * playfield, 4 banner, 5 darts, 6 worm, 7 pong, as dispatched in tick, render and
     * onKeyPressed.
     */
    public static byte state = 0;
    /**
     * The phase that enterScreen and resume copy into state; changeScreen stores the phase wanted
     * for the next screen here.
     */
    public static byte initialPhase = 3;
    /**
     * The mode last set by setMode, so popups are only cleared when the mode really changes.
     */
    private static byte prevState = 0;
    // Bits: 1 up, 2 down, 4 left, 8 right
    public static int keyMask = 0;
    /**
     * Height of the playfield above the status bar, set by updateLayout as screen height minus
     * barHeight and rounded down to an even number so halving it is exact.
     */
    private static int viewHeight;
    /**
     * When set, the next playfield update rebuilds every light cell through redrawAll and then
     * repaints the whole view into the ring buffer.
     */
    private static boolean forceRedraw;
    /**
     * Request to rebuild only light cells flagged in cellData[7] or near a queued marker, followed
     * by a repaint of just the changed region.
     */
    private static boolean dirty = false;
    /**
     * camera[0] and camera[1] are the view centre in map pixels; camera[2] and camera[3] hold the
     * centre before the last updateCamera call, which drawExposedStrips needs to find the newly
     * revealed strips.
     */
    private static int[] camera = new int[4];
    /**
     * Set after a partial light rebuild so the dirty bounds are repainted into the buffer later in
     * the same update.
     */
    private static boolean regionPending;
    /**
     * When set, update() repaints the whole visible area of the buffer.
     */
    private static boolean backgroundDirty;
    /**
     * Set by loadScreen and cleared at the end of the next tick; render draws nothing while it is
     * set, so a freshly loaded screen is not shown before one tick has run.
     */
    private static boolean headersPending = true;
    /**
     * While set, render fills the screen with black instead of the state's view and leaves out the
     * HUD icons; banners and message panels still appear.
     */
    private static boolean blackScreen = true;
    /**
     * Set by script event 17; once every message is closed, updateTimers clears it, clears
     * levelStarted and posts App command 12.
     */
    private static boolean alarmActive = false;
    /**
     * startCol and startRow start at -1, which is not a valid array index. They have to be set
     * before they are used to index anything.
     * -1 means no start position yet, so readMap takes the one from the map.
     */
    private static byte startCol = -1;
    private static byte startRow = -1;
    // Player position in 8-bit fixed point
    private static int scrollX;
    private static int scrollY;
    /**
     * playerX and playerY are the pixel position, and cursorX and cursorY the cell, all recomputed
     * from scrollX and scrollY by updateTilePosition.
     */
    private static int playerX;
    private static int playerY;
    private static byte cursorX;
    private static byte cursorY;
    /**
     * Cells the current step starts from and ends on; animateScroll moves the scroll position
     * between them.
     */
    private static int stepFromX;
    private static int stepFromY;
    private static int stepToX;
    private static int stepToY;
    /**
     * Direction 1 to 4 as set by moveStep: 1 right, 2 down, 3 left, 4 up. It picks the row facing
     * - 1 in walkFrames and indexes dirMap and triggerMasks the same way.
     */
    private static byte facing = 2;
    /**
     * True while a step is being animated; new directions are only read when it is false.
     */
    private static boolean hasMoved = false;
    /**
     * Set when a turn or bump used up the key press, so chooseDirection ignores the still-held key
     * until every direction key is released.
     */
    private static boolean alerted = false;
    /**
     * Milliseconds into the walk cycle; renderPlayer divides it by 150 to pick the walk frame, and
     * a bump resets it to 0.
     */
    private static int animTick = 0;
    /**
     * Steps taken; saved in 16 bits and used by pickRank.
     */
    public static int moveCount;
    /**
     * When false, handleCheatCode ignores every key and bumps do not set alerted. Scripts, the
     * wipe, door animations and the dart sequence switch it.
     */
    private static boolean inputEnabled = true;
    /**
     * Scripted walking set by opcode 8: applyAutoMove turns autoDir into a keyMask bit before each
     * step and stops once autoSteps has counted below zero.
     */
    private static boolean autoMove = false;
    private static byte autoDir;
    private static byte autoSteps;
    /**
     * In each row of four, the first value repeats at position 2. Stepping through indexes 0 to 3
     * in a loop therefore returns to the first sprite between each of the other two.
     * alternateSprites and hazardFrames follow the same layout.
     * Four walk frames per direction, with the first frame repeated between the two steps.
     */
    private static final short[][] walkFrames =
    {
            {240, 241, 240, 242},
            {237, 238, 237, 239},
            {231, 232, 231, 233},
            {234, 235, 234, 236}
    };
    /**
     * Sprites shown one after another during the exit door animation, each for the exitDelays
     * entry with the same index, in ms.
     */
    private static final short[] exitFrames = {166, 164};
    /**
     * Paired by index with exitFrames.
     */
    private static final short[] exitDelays = {200, 1500};
    /**
     * The same for entering: 1500, 1000 and 300 ms, 2800 ms in total before control returns.
     */
    private static final short[] enterFrames = {163, 164, 166};
    private static final short[] enterDelays = {1500, 1000, 300};
    /**
     * Index into cellData of the light the player carries, or -1. It is moved with the player by
     * moveStep and setPosition and drawn by renderPlayer rather than drawMap.
     */
    private static byte heldLight = -1;
    /**
     * Action key press latched by handleCheatCode or opcode 8; updatePlaying handles it once
     * through handleSelection and clears it.
     */
    private static boolean firePending = false;
    /**
     * Current hearts; at 0 or below updatePlaying starts the death sequence.
     */
    private static int lives;
    /**
     * Number of heart slots drawn and the value opcodes 3 and 25 refill lives to; it is saved in
     * one byte.
     */
    private static int maxLives = 4;
    /**
     * restoreLives is public and static, so any class can switch it. Its value is shared by the whole
     * game.
     */
    public static boolean restoreLives = false;
    private static int darknessTimer = -2;
    /**
     * -1 when idle; counts up in ms from 0 after damage while drawEffect shows hurtFrames.
     */
    private static int hurtTimer = -1;
    private static short[] hurtFrames = {256, 257, 258, 259};
    /**
     * -1 while alive; otherwise ms into the death sequence, used to pick deathFrames and to start
     * the wipe as it passes 1200.
     */
    private static int dyingTimer = -1;
    private static short[] deathFrames = {231, 234, 240, 237, 254, 255};
    /**
     * Each entry pairs index i with index i XOR 2 (0 with 2, 1 with 3). Applying the map twice
     * returns the original index, so the table must keep that symmetry if it is edited.
     * Index of the opposite direction: 0 pairs with 2, and 1 with 3.
     */
    private static final byte[] dirMap = new byte[] { 2, 3, 0, 1 };
    /**
     * Milliseconds left of the firing flash. handleSelection sets it to 1500 and updateFlash
     * lights the flash cell on exactly that value.
     */
    private static int cooldown = 0;
    /**
     * Index of the extra light cell loadCells appends, used for the firing flash.
     */
    private static byte flashLight;
    /**
     * Number of keys of each hidden code matched so far; any other key sets it back to 0.
     */
    private static byte dartsCodeStep;
    private static byte wormCodeStep;
    private static byte warpCodeStep;
    private static byte pongCodeStep;
    private static byte skipLevelStep;
    private static byte allCardsCodeStep;
    private static byte card20CodeStep;
    private static byte infiniteAmmoCodeStep;
    private static byte allPushableCodeStep;
    private static byte statsCodeStep;
    /**
     * Number built from the digits that warpCode's -1 entries accept.
     */
    private static int cheatNumber = 0;
    /**
     * Even positions hold 10 to 19 and odd positions hold 0 to 9, as ten pairs that step together.
     * Entries must be added or removed in pairs.
     */
    // Pairs of key code and the digit it stands for
    private static final byte[] digitKeys = {10, 0, 11, 1, 12, 2, 13, 3, 14, 4, 15, 5, 16, 6, 17, 7, 18, 8, 19, 9};
    // Key sequences of the hidden codes; a -1 entry accepts any digit key
    private static final byte[] dartsCode = {13, 12, 17, 18, 17};
    private static final byte[] wormCode = {19, 16, 17, 16};
    private static final byte[] warpCode = {19, 12, 17, 17, 17, 14, 17, 13, -1, -1};
    private static final byte[] pongCode = {15, 14, 16, 14, 12, 16, 16, 14};
       // key sequence that skips to the next level
       private static final byte[] skipLevelCode = {13, 17, 13, 13, };
    private static final byte[] allCardsCode = {14, 18, 13, 16, 17};
    private static final byte[] card20Code = {17, 18, 12, 15, 15, 13, 17};
    private static final byte[] infiniteAmmoCode = {16, 18, 13, 13, 14, 16};
    private static final byte[] allPushableCode = {18, 13, 18, 17, 14, 17};
    private static final byte[] statsCode = {17, 18, 12, 18, 18, 17};
    private static boolean paused;
    /**
     * Screen being played or loaded, -1 before the first load; saved as one byte.
     */
    public static int currentScreen = -1;
    // The screen loadScreen read last; the minigames look at it too (8 and 15).
    public static int loadedScreen = -1;
    /**
     * Milliseconds since resetProgress, advanced on every tick even while paused; animation frames
     * and several timers are derived from it.
     */
    private static int gameClock;
    /**
     * Total play time in ms, saved in four bytes and shown in the stats.
     */
    public static int playTime = 0;
    /**
     * showItems clears it when a message opens and dismissMessage sets it when the last one
     * closes; render draws the bottom-left icon only while it is true.
     */
    public static boolean idle = true;
    /**
     * Tiles as [row][col]. Values 0 to 7 are light levels written by recomputeDirtyBounds on floor
     * cells; values of 8 and above are walls and fixtures, tile type plus 8.
     */
    private static byte[][] tileMap;
    /**
     * Scratch sums of light per cell, filled from entityGrids and set back to 0 after each use.
     */
    private static byte[][] gridFlags;
    /**
     * Map size in cells, stored as bytes.
     */
    private static byte mapWidth;
    private static byte mapHeight;
    /**
     * Resource id per screen index; -1 means the screen has no data to load, as for 20 and 21.
     */
    private static final int[] R_SCRIPT = {61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80,
            -1, -1};
    /**
     * Picks the tilesetTable row and the R_INFOTEXT entry; both tables have five rows, so it must
     * be 0 to 4.
     */
    private static byte tilesetIndex;
    /**
     * Eight floor frames indexed by light level 0 to 7; updateInfluence caps light at its length
     * minus 1.
     */
    private static short[] currentTileSet;
    /**
     * Indexed by tilesetIndex.
     */
    private static final int[] R_INFOTEXT = {35, 33, 36, 34, 37};
    /**
     * One row per tileset; drawRegion indexes a row by the light level from maxNeighbor, so entry
     * 0 is the unlit floor.
     */
    private static final short[][] tilesetTable =
    {
            {85, 215, 213, 212, 210, 214, 216, 211},
            {85, 201, 199, 198, 196, 200, 202, 197},
            {85, 221, 223, 218, 222, 220, 219, 217},
            {85, 208, 206, 205, 203, 207, 209, 204},
            {85, 229, 227, 226, 224, 228, 230, 225}
    };
    /**
     * Negative until loadScreen has read the flag table once.
     */
    private static int tileTypeCount = -1;
    /**
     * Flag arrays indexed by tile type (raw tile minus 8), filled by readTileFlags from bits 1, 2,
     * 4 and 8.
     */
    private static boolean[] solidTile;
    private static boolean[] blocksLight;
    private static boolean[] halfBlocksLight;
    private static boolean[] pushableTile;
    /**
     * Column, row and tile type of each pushable block. Blocks are taken out of tileMap so they
     * can move; findPushable searches these arrays.
     */
    private static byte[] objectX;
    private static byte[] objectY;
    private static byte[] cellFlags;
    /**
     * Number of entries in use in the three block arrays.
     */
    private static int pushableCount;
    /**
     * String id of the room title, read from the map header.
     */
    private static int roomNameId;
    /**
     * Set to 10000 by resetState and decremented by tick; the room title is drawn while it is 0 or
     * more.
     */
    private static int roomNameTimer;
    /**
     * Room title panel, built on first draw and cleared by enterScreen.
     */
    private static MenuPanel roomNamePanel = null;
    /**
     * Intersection point written by segmentsIntersect.
     */
    private static int hitX;
    private static int hitY;
    /**
     * Ring buffer geometry set by initBuffer: size, half size, cell size and margin in cells.
     */
    private static int T_W;
    private static int T_H;
    private static int T_HW;
    private static int T_HH;
    private static int T_WIDTH;
    private static int T_HEIGHT;
    private static int tileDrawXStart;
    private static int tileDrawYStart;
    /**
     * Off-screen ring buffer; map pixel p is stored at p modulo its width, and drawWrapped copies
     * it to the screen in up to four pieces.
     */
    public static Image gMap;
    /**
     * Graphics of gMap; null makes render build a new buffer, and setMode clears it.
     */
    public static Graphics screenGraphics;
    /**
     * True while drawRegion paints, so render skips the frame rather than show a half-painted
     * buffer.
     */
    private static boolean drawing = false;
    /**
     * Four groups of four half-cell offsets, read as target row, target column, source row and
     * source column; updateInfluence takes dirDeltaX for undirected lights and dirDeltaY for
     * directed ones and averages light over the four samples.
     */
    private static final int[] dirDeltaX = {0, 0, 0, 0, 1, 0, 1, 0, 1, 1, 1, 1, 0, 1, 0, 1};
    private static final int[] dirDeltaY = {0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 0};
    /**
     * Set by redrawAll; the next playfield update runs checkEndPoints once against the new light
     * levels.
     */
    private static boolean lightChanged = false;
       private static boolean isTrial;
    /**
     * For each carried light type 0 to 2, four (dx, dy) pairs by facing that place the item beside
     * the player.
     */
    private static final byte[][] itemOffsets =
    {
            {2, -2, 0, -2, -5, -1, 2, -4},
            {0, -4, 1, 0, -3, -4, 0, -6},
            {2, -2, -1, 1, -5, -2, 0, -3}
    };
    // cellData[0] holds the rows, cellData[1] the columns
    private static byte[][] cellData;
    /**
     * Besides rows 0 and 1, cellData rows hold per light cell: 2 radius, 3 direction (0 for all
     * round), 4 on flag, 5 type, 6 a step counter that shrinks type 2 lights, 7 a rebuild flag.
     * entityGrids holds each cell's square light grid, 2 * radius - 1 cells wide, filled by
     * updateInfluence.
     */
    private static byte[][][] entityGrids;
    /**
     * Cell bounds of the tiles whose light changed in the last rebuild; 99 and 0 mean none.
     */
    private static int dirtyTop;
    private static int dirtyLeft;
    private static int dirtyBottom;
    private static int dirtyRight;
    /**
     * Number of light cells, including the flash cell appended at the end.
     */
    private static int cellCount;
    /**
     * Lit type 1 frames, one per direction 1 to 4.
     */
    private static final short[] lanternFrames = {246, 244, 243, 245};
    private static final short[] animFrames = {252, 253};
    /**
     * Set by redrawAll; the next playfield update skips step animation, enemies and creatures once
     * before clearing it.
     */
    private static boolean needsRedraw = false;
    /**
     * Set by redrawAll; the next playfield update skips updateEventTimers once.
     */
    private static boolean flashFlag = false;
    // left edges of the HUD sections
    private static int slotX0;
    private static int livesSectionX;
    private static int lampSectionX;
    /**
     * These three sizes are read from screenWidth only once, when the class is initialized.
     * Because GameCanvas is the superclass, its static fields are initialized first. Integer
     * division truncates: with a width of 176, livesSectionWidth and itemSectionWidth are 66 and
     * lampSectionWidth is 42.
     */
    private static final int livesSectionWidth = GameCanvas.screenWidth * 38 / 100;
    /**
     * The three sections share the screen width: 38, 24 and 38 percent.
     */
    private static final int lampSectionWidth = GameCanvas.screenWidth * 24 / 100;
    private static final int itemSectionWidth = GameCanvas.screenWidth * 38 / 100;
    private static int buttonLeftX;
    private static int counterStartX;
    private static int cardSlotX;
    private static int cornerSlotX;
    private static int buttonTopY;
    private static int counterTopY;
    private static int cardSlotY;
    private static int cornerSlotY;
    private static int buttonSpan;
    private static int counterSpan;
    private static int cardSlotW;
    private static int cornerSlotW;
    private static int buttonHeight;
    private static int counterHeight;
    private static int cardSlotH;
    private static int cornerSlotH;
    /**
     * x positions of the two separators between the HUD sections, and the bar's height.
     */
    private static int leftBarX;
    private static int rightBarX;
    private static int barHeight;
    private static int hintEnemyX;
    private static boolean hideFlag = false;
    /**
     * Number of frames in which drawStatusBar still repaints; each repaint uses one.
     */
    public static int statusRepaints = 0;
    // Sprite ids indexed by digit value
    private static final short[] digitIcons = {393, 384, 385, 386, 387, 388, 389, 390, 391, 392, 394};
    /**
     * State of a 48-bit linear congruential generator, seeded from the clock; the worm game
     * reseeds it.
     */
    private static long randomSeed = System.currentTimeMillis();
    /**
     * Item ids in slots 0 to cardCount - 1 and -1 beyond; 130 slots.
     */
    private static byte[] cards = new byte[130];
    /**
     * Number of filled slots.
     */
    private static int cardCount = 0;
    /**
     * String id of each item's name.
     */
    private static final short[] labelIds = {179, 178, 180, 181, 184, 183, 185, 186, 187, 188, 189, 190, 191, 192, 193, 194, 195, 196, 197, 198, 199, 203, 207, 208, 209, 210, 205, 177, 204, 182, 202, 201, 206, 200};
    /**
     * Sprite per item id for map objects and pickup messages.
     */
    private static final short[] cardIcons = {302, 303, 317, 305, 308, 307, 304, 309, 315, 316, 311, 312, 313, 314, -1,
            318, 319, 321, 320, 322, 323, 310, 302, 302, 302, 302, 317, 317, 317, 306, -1, -1, 161, 324};
    /**
     * Sprite per item id in the inventory; every entry is a real sprite, so drawCellIcons always
     * takes it.
     */
    private static final short[] altIconIds = {325, 326, 340, 328, 331, 330, 327, 332, 338, 339, 334, 335, 336, 337,
            347, 341, 342, 344, 343, 345, 350, 333, 325, 325, 325, 325, 340, 340, 340, 329, 346, 349, 329, 348};
    /**
     * Pairs of item id and string id; using such an item shows its text, and drawInventory offers
     * icon 352 for it.
     */
    private static final int[][] tileOffsets = {{0, 228}, {22, 229}, {23, 230}, {24, 232}, {25, 231}};
    /**
     * Rows are start item, partner item, result and item removed. A result of -1 adds nothing, and
     * -2 switches on firing and selects item 7.
     */
    private static final byte[][] comboTable = {{9, 17, 18, 17}, {17, 9, 18, 17}, {17, 30, 18, 17}, {19, 9, 30, 19},
            {9, 19, 30, 19}, {30, 17, 18, 17}, {1, 16, 31, -1}, {16, 1, 31, -1}, {7, 33, -2, 33}, {33, 7, -2, 33}};
    /**
     * Selected inventory slot, not an item id, or -1; cards[activeItem] is the item in use on the
     * playfield.
     */
    private static int activeItem = 0;
    /**
     * Shots left for item 7; kept in one byte in the save.
     */
    public static int ammo;
    /**
     * While set, firing does not use ammo.
     */
    private static boolean infiniteAmmo = false;
    /**
     * Once set, the action key with item 7 fires instead of picking up or dropping lights.
     */
    public static boolean canFire = false;
    /**
     * Lights banked by opcode 23, shown as a digit in the middle HUD section.
     */
    public static int lampCharges;
    /**
     * Counters of the stackable items 21, 29, 6 and 14; only the first copy of each takes a slot.
     */
    public static int bonusProgress;
    public static int runeStones;
    public static int armor;
    public static int actionCount;
    /**
     * Latched by key 6 in the inventory; updateInventory consumes it as using the selected item.
     */
    public static boolean doorOpen = false;
    /**
     * Screen to return to from the inventory.
     */
    public static int inventoryReturnScreen;
    /**
     * Set after a direction is handled in the inventory and cleared by any key release, so each
     * press moves once.
     */
    public static boolean actionDone = false;
    /**
     * Set by computeLayout so drawInventory lays out the grid only once.
     */
    public static boolean menuLayoutReady = false;
    /**
     * Set when the selected item can be combined; direction keys then jump between its partners
     * only.
     */
    public static boolean comboPending = false;
    public static int comboStart;
    /**
     * Action icon drawn in the inventory corner, -1 for none.
     */
    public static int infoIconId;
    /**
     * Set when item 1 is added: the intro shows on the next inventory update and the hint when
     * item 1 is selected.
     */
    public static boolean introPending = false;
    public static boolean hintPending = false;
    /**
     * Inventory layout from computeLayout: header height, list top and bottom, grid size and
     * edges, and visible rows and columns of 20 px cells.
     */
    public static int headerHeight;
    public static int listTopY;
    public static int gridHeight;
    public static int gridWidth;
    public static int listBottomY;
    public static int gridRemainder;
    public static int gridLeftX;
    public static int gridRightX;
    public static int visibleRows;
    public static int visibleCols;
    /**
     * Requests a soft key label refresh from drawInventory.
     */
    public static boolean actionTriggered = true;
    /**
     * What key 6 would do for the selection: 0 nothing, 1 show text, 2 combine; a change refreshes
     * the soft labels.
     */
    public static int infoMode;
    public static int infoPanelHeight;
    /**
     * Description scroll state used by updateInventory.
     */
    public static int infoScrollY;
    public static int infoScrollMax;
    public static int infoScrollState;
    public static int infoScrollTime;
    /**
     * Description panel of the selected item, and the item id it was built for, so the scroll
     * restarts when the selection changes.
     */
    public static MenuPanel activeCanvas;
    public static int activePlayer;
       /**
        * World map icons from readCellGrid: position, sprite and a revealed flag per icon, saved
        * eight to a byte.
        */
       private static byte[] mapIconX;
       private static byte[] mapIconY;
       private static boolean[] cellRevealed;
       private static short[] cellIcon;
       /**
        * Scratch list used to draw icon 377 after all the others.
        */
       private static byte[] flagPositions;
       /**
        * World map grid from readMapBits: 0 blank and 1 open, and 2 for open cells reached by a
        * flood from a mark.
        */
       private static int worldMapWidth;
       private static int worldMapHeight;
       private static byte[] worldMapCells;
    /**
     * Up to 20 (x, y) marks; addMarkPosition skips duplicates and each mark floods its area.
     */
    private static int worldMapMarkCount = 0;
    private static byte[] worldMapMarks = new byte[40];
    /**
     * Pixel bounds of the world map board, set by drawBoardView.
     */
    private static int boardTop;
    private static int boardBottom;
    private static int boardLeft;
    private static int boardRight;
    /**
     * Screen to return to when the map closes.
     */
    private static int mapReturnScreen;
    /**
     * Set when loadGame finds item 3; the next map update turns it into the help messages.
     */
    public static boolean canMove = false;
    /**
     * Key 10 opens the world map only while set.
     */
    private static boolean hasMap = true;
    /**
     * Request for the map help messages, consumed by updateMapHelp.
     */
    public static boolean mapHelpPending = false;
    /**
     * Set by handleMapKey so drawMapScreen refreshes the soft labels once.
     */
    public static boolean softLabelsStale = true;
    /**
     * Per-frame draw list of up to 16 actors: kind, sort key (map y) and slot index.
     */
    private static byte[] entryKinds = new byte[16];
    private static int[] entrySorts = new int[16];
    private static byte[] entryData = new byte[16];
    private static int entryCount;
    /**
     * A line drawn from the cell (lineCol, lineRow) downward; lineState 0 hides it, 1 shows one
     * line, 2 two, and the jitter moves its end point.
     */
    private static int lineState = 0;
    private static int lineCol = 0;
    private static int lineRow = 0;
    private static int lineJitterX = 0;
    private static int lineJitterY = 0;
    /**
     * hasDart and hasBoard cover the 6000 ms dart sequence started by event 4; spriteTimer
     * measures it, and script stepping waits while hasDart is set.
     */
    private static boolean hasDart = false;
    private static int spriteTimer = 0;
    private static boolean hasBoard = false;
    /**
     * Milliseconds since the last spark burst during the sequence.
     */
    private static int spinTimer = 0;
    /**
     * Marker cell set by event 5, with its shake offset.
     */
    private static int heroX;
    private static int heroY;
    private static int heroDx = 0;
    private static int heroDy = 0;
    /**
     * heroMarkerShown toggles the marker, heroMarkerShaking makes it blink faster and shake, pose
     * selects its frames and frame/clock drive the blink.
     */
    private static boolean heroMarkerShown = false;
    private static boolean heroMarkerShaking = false;
    private static int heroMarkerPose;
    private static int heroMarkerFrame;
    private static int heroMarkerClock;
    /**
     * wipeShown draws the wipe, wipeActive holds script stepping; the rest time the 7 by 7
     * squares.
     */
    private static boolean wipeShown = false;
    private static boolean wipeActive = false;
       private static int wipeClock;
       private static int wipeSubStep;
    private static int[][] wipeSizes;
       private static int wipeFront;
       private static int wipeCellWidth;
       private static int wipeCellHeight;
    /**
     * Door animations started by events 15 and 16 and timed from doorAnimStart.
     */
    private static boolean exiting;
    private static boolean entering;
    private static int doorAnimStart;
    /**
     * Set to 2 by redrawAll and decremented each tick; tick skips updateTimers while it is 1.
     */
    private static int drawPhase = 0;
       /**
        * Sparks of the dart sequence, drawn in screen pixels while hasParticles is set.
        */
       private static Animator sparkAnimator;
       private static boolean hasParticles;
    /**
     * Playfield particles created by enterScreen; creatures burst into it when they die.
     */
    private static Animator animator;
    /**
     * Set by resetState so the next updateTimers collects hint cells from the objects once.
     */
    private static boolean hasSparks = false;
    /**
     * Up to 3 cells with a hint sprite; hintPos holds them as x, y pairs.
     */
    private static int hintCount;
    private static int[] hintPos = new int[6];
    /**
     * Blink state, its current duration and time spent in it, for the target sprite.
     */
    private static int targetBlink;
    private static int targetBlinkDuration;
    private static int targetBlinkTime;
    /**
     * Cell of the blinking target drawn while hasTrail is set.
     */
    private static int targetCol;
    private static int targetRow;
       private static boolean hasTrail;
       /**
        * Set by resetState so the next updateTimers looks for a target object once.
        */
       private static boolean fadeIn;
    /**
     * Chaser cells: home, the cell it stands on, the next cell and the goal.
     */
    private static byte chaserHomeCol;
    private static byte chaserHomeRow;
    private static byte chaserNextCol;
    private static byte chaserNextRow;
    private static byte chaserCol;
    private static byte chaserRow;
    private static byte chaserGoalCol;
    private static byte chaserGoalRow;
       /**
        * Chaser position in 8.8 fixed point pixels.
        */
       private static int chaserX;
       private static int chaserY;
    /**
     * chaserActive enables it, chaserWalking animates it, defeated starts the falling pieces.
     */
    private static boolean chaserActive = false;
    private static boolean chaserWalking = false;
    private static boolean defeated = false;
    /**
     * 0 to 25600; the health bar shows 100 * health / 25600 px.
     */
    private static int chaserHealth;
    /**
     * Milliseconds since defeat, timing the falling pieces.
     */
    private static int chaserDeathTimer = 0;
    /**
     * chaserPieceFrames and chaserPieceDelays each have ten entries, one per falling piece.
     */
    private static final short[] chaserPieceFrames = {411, 412, 413, 414, 416, 415, 417, 418, 419, 420};
    private static final short[] chaserPieceDelays = {800, 2000, 2100, 1500, 1200, 1000, 1200, 1000, 1200, 1000};
    /**
     * Set once the player comes within 7 cells; shows the health bar.
     */
    private static boolean chaserNear = false;
    private static final short[] chaserWalkFrames = {408, 409};
    /**
     * gameClock of the chaser's last hit, keeping hits 2000 ms apart.
     */
    private static int lastChaserHit = 0;
    /**
     * Boss position in 8.8 fixed point, its home row and the y it is moving to.
     */
    private static int bossX;
    private static int bossY;
    private static byte bossHomeY;
    private static int bossTargetY;
    /**
     * Three missile slots: position, active flag and animation timer.
     */
    private static int[] missileX = new int[3];
    private static int[] missileY = new int[3];
    private static boolean[] missileActive = new boolean[3];
    private static int[] missileTimers = new int[3];
    /**
     * bossActive enables it, bossHealth runs 0 to 25600, bossNear shows the energy bar.
     */
    private static boolean bossActive = false;
    private static int bossHealth;
    private static boolean bossNear = false;
    /**
     * Boss layers, each cycling every 200 ms.
     */
    private static final short[] flashSprites = {422, 423};
    private static final short[] flashTileA = {424, 429, 430};
    private static final short[] flashTileB = {425, 431, 432};
    private static final short[] flashTileC = {426, 433, 434};
    /**
     * Two missile frames.
     */
    private static final short[] missileFrames = {427, 428};
    /**
     * While set and nothing else holds scripts, updatePlaying keeps running script steps each
     * update.
     */
    private static boolean autoRepeat;
    /**
     * Script objects of the screen. Bytes: 0 to 3 area x, y, width and height; 4 flags (2 active,
     * 1 keep active after the script ends, 0x40 answers enemy slots, 0x80 answers touch starts,
     * 4/8/16/32 directions); 5 instruction count; from 6 the instructions, whose first opcode
     * doubles as the object type.
     */
    private static byte[][] objects;
    private static int objectCount;
    /**
     * Object index lists by type, built by buildIndexTables, with their counts.
     */
    private static byte[] actorIdx;
    private static byte[] eventIndices;
    private static byte[] endPointIndices;
    private static byte[] spawnerIndices;
    private static int actorCount;
    private static int eventCount;
    private static int endPointCount;
    private static int spawnerCount;
    /**
     * Per object, whether its type 16 area is currently pressed.
     */
    private static boolean[] triggered;
    /**
     * Flag bit for each facing: 1 right is 32, 2 down is 4, 3 left is 8, 4 up is 16.
     */
    private static final byte[] triggerMasks = {32, 4, 8, 16};
    /**
     * respawnTypes and letterOffsets both have 31 entries, so any index into them must lie in the range
     * 0 to 30.
     */
    private static final byte[] respawnTypes = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, 1, -1, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, 2, -1, -1, 1, -1, -1, 1, -1};
    private static final byte[] letterOffsets = {-1, 1, 3, 0, 1, 1, 3, 1, 2, 4, 1, 1, 1, -1, 4, 2, 3, 4, 1, 1, 2, 2, 1, 1, 4, 0, 2, -1, 1, 4, 1};
    /**
     * Script call stack, up to 16 frames: object index, instructions executed, program counter and
     * enemy slot (-1 for none).
     */
    private static int bindingCount;
    private static byte[] bindings = new byte[16];
    private static byte[] bindingSteps = new byte[16];
    private static short[] bindingPcs = new short[16];
    private static byte[] bindingSlots = new byte[16];
    /**
     * Mode value stored by opcode 1 before it posts App command 21.
     */
    public static byte gameMode;
    /**
     * gameStarted asks the next playfield update to touch the player's own cell once; climbing
     * chooses whether that is a touch start.
     */
    private static boolean gameStarted;
    private static boolean climbing;
    /**
     * Log of script changes kept across screens: saved with the game and replayed by applyCommands
     * when a screen loads; 900 bytes.
     */
    private static int changeLogLength = 0;
    private static byte[] changeLog = new byte[900];
    /**
     * Payload bytes after the header byte for each change kind 0 to 3.
     */
    private static final byte[] changeSizes = {1, 1, 3, 2};
    /**
     * Set by opcode 2 to run the next instruction in the same update.
     */
    private static boolean stepAgain;
    /**
     * Each band table has six entries, as ranks does. blockLimits, scoreLimits and both speed
     * tables go down, while moveLimits goes up. The last entry of each table sits beyond the range
     * of the others.
     */
    private static final int[] blockLimits = {200, 170, 130, 90, 50, -1};
    private static final int[] moveLimits = {1900, 2100, 2300, 2500, 2700, 100000};
    private static final int[] scoreLimits = {45, 40, 35, 30, 25, -1};
    private static final int[] timerLimits = {400, 300, 200, 150, 100, -100000};
    private static final int[] matchLimits = {4000, 3500, 3000, 2500, 2000, -1};
    private static final String[] ranks = {"A", "B", "C", "D", "E", "F"};
    /**
     * Up to 8 hint arrows from opcode 27: alive, cell or HUD box (hintX), direction, and pinned
     * for HUD frames.
     */
    private static boolean[] alive = new boolean[8];
    private static byte[] hintX = new byte[8];
    private static byte[] hintY = new byte[8];
    private static byte[] hintDir = new byte[8];
    private static boolean[] pinned = new boolean[8];
    /**
     * Arrow sprite per direction 1 to 4.
     */
    private static final short[] hintFrames = {407, 406, 405, 404};
    /**
     * Scroll arrow sprites for message panels; -1 leaves the arrow out.
     */
    private static final int arrowUpSprite = Layout.arrowUpFrame;
    private static final int arrowDownSprite = Layout.arrowDownFrame;
    /**
     * Layout of the shown message: items, panel height (topPad), width, top offset for the up
     * arrow, visible text height (right), scroll offset and its limit.
     */
    private static MenuPanel[] panelItems;
    private static int topPad;
    private static int panelWidth;
    private static int panelTop;
    private static int right;
    private static int scrollOffset;
    private static int maxScroll;
    /**
     * Only the outer array is created here. Each of the eight rows stays null until it is
     * assigned, so any row must be filled before use.
     * Message queue: messageQueue[0] is the one shown, and messageCount entries are in use.
     */
    public static MenuPanel[][] messageQueue = new MenuPanel[8][];
    /**
     * Number of queued messages.
     */
    public static int messageCount;
    /**
     * True while a message panel is on screen.
     */
    public static boolean messageShown = false;
    /**
     * Mode to switch to when the next message is dismissed, -1 for none.
     */
    private static byte modeAfterMessage = -1;
    /**
     * Eight enemy slots in 8.8 fixed point pixels with start and target cells.
     */
    private static int[] enemyX = new int[8];
    private static int[] enemyY = new int[8];
    private static byte[] enemyTargetX = new byte[8];
    private static byte[] enemyTargetY = new byte[8];
    private static byte[] enemyStartX = new byte[8];
    private static byte[] enemyStartY = new byte[8];
    /**
     * 0 marks a free slot; otherwise the direction 1 to 4, which also picks the sprite row.
     */
    private static byte[] animState = new byte[8];
    /**
     * Per-enemy animation time, started at a random phase.
     */
    private static int[] enemyTime = new int[8];
    /**
     * Sprite rows by direction, used for enemies and for the player while item 20 is in use.
     */
    private static final short[][] alternateSprites = {{272, 273, 272, 274}, {269, 270, 269, 271},
            {263, 264, 263, 265}, {266, 267, 266, 268}};
    /**
     * Creatures killed by light; saved in 16 bits.
     */
    public static int killCount;
    /**
     * Sixteen creature slots: position in 8.8 pixels, target and source cells, state, direction,
     * life, animation time and timer.
     */
    private static int[] creatureX = new int[16];
    private static int[] creatureY = new int[16];
    private static byte[] creatureTargetX = new byte[16];
    private static byte[] creatureTargetY = new byte[16];
    private static byte[] creatureSourceX = new byte[16];
    private static byte[] creatureSourceY = new byte[16];
    private static byte[] creatureState = new byte[16];
    private static byte[] creatureDir = new byte[16];
    /**
     * Dying frames, shown only on lit cells.
     */
    private static final short[] blockTileSet = {289, 290};
    private static int[] creatureLife = new int[16];
    private static int[] creatureAnimTime = new int[16];
    private static int[] creatureTimer = new int[16];
    /**
     * Creature frames in light, by direction.
     */
    private static final short[][] hazardFrames = {{281, 282}, {277, 278}, {275, 276}, {279, 280}};
    /**
     * Creature frames in darkness, by direction, 300 ms each.
     */
    private static final short[][] bonusTileSet = {{286, 286, 286, 286, 287, 288}, {283, 283, 283, 283, 284, 285},
            {286, 286, 286, 286, 287, 288}, {283, 283, 283, 283, 284, 285}};
    /**
     * Banner sprite id, or -1 for none.
     */
    public static int bannerFrame = -1;
    public static int bannerResource;
    /**
     * Screen to return to after the banner.
     */
    private static int bannerReturnScreen;
    /**
     * drawBanner draws the frame only while set; opcode 13 clears it.
     */
    public static boolean bannerLoaded;
    /**
     * Saved flag; while set, entering screen 5 starts on a black screen once.
     */
    private static boolean menuDone;
    public static final int[] bannerResources = {181, 23, 182, 24, 183, 25, 184, 26, 185, 27, 186, 28, 187, 29, 188, 30};
    /**
     * Cells changed this frame, up to 8, queued by enqueue; they widen the repaint and make nearby
     * lights rebuild.
     */
    private static int markerCount = 0;
    private static byte[] markerX = new byte[8];
    private static byte[] markerY = new byte[8];
    /**
     * Darts: unlock flag, aim in 8.8 pixels relative to the board centre (below -100 px means not
     * placed yet), pending throw (-100 for none), score, record, darts thrown this round and their
     * hit points.
     */
    private static boolean dartsUnlocked = false;
    private static int aimX = -25600;
    private static int aimY;
    private static int throwX = -100;
    private static int throwY;
    private static int dartScore = 0;
    private static int dartsBest = 0;
    private static int dartsThrown = 0;
    private static int[] dartHitX = new int[5];
    private static int[] dartHitY = new int[5];
    /**
     * Bonus target in screen pixels, 8.8 fixed point; below -60 px it is off screen.
     */
    private static int bonusX = -25600;
    private static int bonusY;
    /**
     * Worm: unlock flag and the board, one byte per cell, created on first paint.
     */
    private static boolean wormUnlocked = false;
    private static byte[] grid = null;
    /**
     * Board size in 7 px cells, leaving room for margins and the score lines.
     */
    private static int boardCols = GameCanvas.screenWidth / 7 - 2;
    private static int boardRows = GameCanvas.screenHeight / 7 - 6;
    /**
     * Milliseconds per worm step; wormSlowdown adds to it.
     */
    private static int wormStepTime;
    private static int wormSlowdown = 0;
    /**
     * Level number, countdown of the level banner, growth counter and blink counter.
     */
    private static int wormLevel = 0;
    private static int wormCountdown = 0;
    private static int wormGrowth = 0;
    private static int blinkPhase = 0;
    /**
     * Score and record.
     */
    private static int wormScore = 0;
    private static int wormBest = 0;
    /**
     * Head and tail cells.
     */
    private static int wormHeadX;
    private static int wormHeadY;
    private static int wormTailX;
    private static int wormTailY;
    /**
     * Direction 1 right, 2 down, 3 left, 4 up.
     */
    private static byte wormDir = 3;
    /**
     * Set after a turn so only one turn is accepted per step.
     */
    private static boolean wormTurned = false;
    /**
     * deathShown and boardCleared stop play until a key; wormRestart asks for a new level;
     * puzzleStarted waits for the first key.
     */
    private static boolean deathShown = false;
    private static boolean boardCleared = false;
    private static boolean wormRestart = true;
    private static boolean puzzleStarted = false;
    /**
     * While set, the tail retracts each step instead of the worm moving.
     */
    private static boolean tailRetracting = false;
    /**
     * Random mode seeds levels from the clock rather than the level number.
     */
    private static boolean wormRandomMode = false;
    private static boolean wormPaused = false;
    /**
     * Monster cells and directions; x -1 marks a removed monster.
     */
    private static byte[] monsterX;
    private static byte[] monsterY;
    private static byte[] monsterDir;
    private static int monsterCount;
    /**
     * Pong: unlock flag and the bottom of the field, 40 px above the screen bottom.
     */
    private static boolean pongUnlocked = false;
    private static final int pongFieldBottom = GameCanvas.screenHeight - 40;
    /**
     * Score and record.
     */
    private static int pongScore = 0;
    private static int pongBest = 0;
    /**
     * Paddle centres in 8.8 fixed point pixels.
     */
    private static int leftPaddleY;
    private static int rightPaddleY;
    /**
     * Sixteen ball slots in 8.8 fixed point, with who hit them last and an alive flag.
     */
    private static int[] ballX = new int[16];
    private static int[] ballY = new int[16];
    private static int[] ballVX = new int[16];
    private static int[] ballVY = new int[16];
    private static boolean[] ballHitByPlayer = new boolean[16];
    private static boolean[] ballAlive = new boolean[16];
    /**
     * pongResetPending restarts, pongRunning waits for the first key, pongGameOver shows GAME OVER
     * and pongPaused freezes play.
     */
    private static boolean pongResetPending = true;
    private static boolean pongRunning = false;
    private static boolean pongGameOver = false;
    private static boolean pongPaused = false;
    /**
     * Offset in px of the aim point on the AI paddle.
     */
    private static int rightPaddleAim = 0;
    /**
     * Up to 16 floating score texts.
     */
    private static int popupCount = 0;
    private static String[] popupTexts = new String[16];
    private static int[] popupX = new int[16];
    private static int[] popupY = new int[16];
    private static int[] popupLife = new int[16];
    private static int[] popupRise = new int[16];

    static {
        // Alternate tables, built but not used.
        byte[][] altOffsets = {{2, -1, 2, 1, -2, -1, 2, -2}, {0, -4, 1, 0, -3, -4, 0, -4}, {2, -2, -1, 1, -5, -2, 0, -3}};
        int[] altDeathBands = {80, 70, 60, 50, 40, -1};
        int[] altGoldBands = {1000, 1100, 1200, 1300, 1400, 100000};
    }

    // Marks the current cell when the cooldown starts and clears it once the cooldown runs out.
    private static void updateFlash(int timePassed) {
        // Equality with 1500 only holds on the tick right after handleSelection set it, since
        // updatePlaying calls handleSelection just before updateFlash and the countdown below
        // subtracts elapsed on the same tick. updatePlaying also stops walking while cooldown is
        // not 0, so the player stands still through the 1500 ms flash.
        if (cooldown == 1500) {
            // cellData must be allocated, and flashLight must be a valid column in rows 0, 1, 4 and
            // 7, or this throws ArrayIndexOutOfBoundsException.
            cellData[4][flashLight] = 1;
            // The flash cell moves onto the player's tile and is flagged for a rebuild;
            // gameStarted with climbing false makes the next playfield update touch that tile as
            // an ordinary touch.
            cellData[1][flashLight] = cursorX;
            cellData[0][flashLight] = cursorY;
            cellData[7][flashLight] = 1;
            dirty = true;
            gameStarted = true;
            climbing = false;
        }
        if (cooldown > 0) {
            cooldown -= timePassed;
            // Once the countdown passes zero it is clamped to 0, letting walking resume, and the
            // flash cell is switched off and flagged so its light goes on the next rebuild.
            if (cooldown <= 0) {
                cooldown = 0;
                cellData[4][flashLight] = 0;
                cellData[7][flashLight] = 1;
                dirty = true;
            }
        }
    }

  public final void onKeyPressed(int key) {
    // Key 5 opens the pause command only when no message is queued and no script frame runs;
    // otherwise it reaches the message handling below, where it dismisses the message.
    if (key == 5 && messageCount <= 0 && bindingCount <= 0) {
      pause();
      App.postCommand(10, null);
      return;
    }
    // A shown message takes every key: the up keys and down keys scroll the panel by 20 px, keys
    // 5, 7 and 15 dismiss it, and nothing reaches the state's handler.
    if (messageShown) {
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
    // Playfield keys (state 3) go through handleCheatCode, which also does ordinary movement. The
    // banner state has no key handler, so its keys only act on messages.
    switch (state) {
      case 1:
        handleMapKey(key);
        return;
      case 2:
        handleInventoryKey(key);
        return;
      case 3:
        handleCheatCode(key);
        return;
      case 5:
        dartsKeyPressed(key);
        return;
      case 6:
        wormKeyPressed(key);
        return;
      case 7:
        pongKeyPressed(key);
        return;
      default:
    }
  }

  private static void handleCheatCode(int key) {
    // While scripts, the wipe or a door animation have input switched off, neither movement nor
    // any hidden code advances.
    if (!inputEnabled) {
      return;
    }
    // Every code is tested on every key, so one press can advance several codes; a key that does
    // not match the expected entry sends that code back to its start.
    if (dartsCode[dartsCodeStep] == key) {
      dartsCodeStep++;
      if (dartsCodeStep == dartsCode.length) {
        setMode((byte) 5);

        dartsCodeStep = 0;
      }
    } else {
      dartsCodeStep = 0;
    }
    if (wormCode[wormCodeStep] == key) {
      wormCodeStep++;
      if (wormCodeStep == wormCode.length) {
        setMode((byte) 6);

        wormCodeStep = 0;
      }
    } else {
      wormCodeStep = 0;
    }
    // A -1 entry accepts any digit key, and those digits build cheatNumber in base ten. For
    // example, the keys for 1 then 2 give 10 * 1 + 2 = 12. warpCode ends in two such entries, so the
    // value is 0..99 before the clamp.
    if ((warpCode[warpCodeStep] < 0 && mapKeyToDigit(key) >= 0)
        || warpCode[warpCodeStep] == key) {
      if (warpCode[warpCodeStep] < 0) {
        cheatNumber = 10 * cheatNumber + mapKeyToDigit(key);
      }
      warpCodeStep++;
      if (warpCodeStep == warpCode.length) {
        // The clamp keeps the target among screens 0 to 18; for example the digits 4 and 2 give
        // 42, which becomes 18.
        if (cheatNumber > 18) {
          cheatNumber = 18;
        }
        // Clearing the start cell makes readMap use the start position stored in the target map.
        startCol = -1;
        startRow = -1;
        changeScreen(cheatNumber, (byte) 3);
        // The carried light index belongs to the old screen's cellData, so it is dropped.
        heldLight = -1;

        warpCodeStep = 0;
        cheatNumber = 0;
        return;
      }
    } else {
      warpCodeStep = 0;
      cheatNumber = 0;
    }
    if (pongCode[pongCodeStep] == key) {
      pongCodeStep++;
      if (pongCodeStep == pongCode.length) {
        setMode((byte) 7);

        pongCodeStep = 0;
      }
    } else {
      pongCodeStep = 0;
    }
    if (allCardsCode[allCardsCodeStep] == key) {
      allCardsCodeStep++;
      if (allCardsCodeStep == allCardsCode.length) {
        int index;
        // Item ids 0 to 33 cover every entry of labelIds. Counter items added here already raise
        // their counters once, and the top-up loops below read the counters afresh, so they end at
        // 18, 6, 99 and 3.
        for (index = 0; index < 34; index++) {
          addCard((byte) index);
        }
        int n;
        for (n = 18 - bonusProgress, index = 0; index < n; index++) {
          addCard((byte) 21);
        }
        for (n = 6 - runeStones, index = 0; index < n; index++) {
          addCard((byte) 29);
        }
        // Each addCard(33) adds one to ammo, so 99 - ammo calls leave it at 99.
        for (n = 99 - ammo, index = 0; index < n; index++) {
          addCard((byte) 33);
        }
        for (n = 3 - armor, index = 0; index < n; index++) {
          addCard((byte) 6);
        }

        allCardsCodeStep = 0;
      }
    } else {
      allCardsCodeStep = 0;
    }
    if (card20Code[card20CodeStep] == key) {
      card20CodeStep++;
      if (card20CodeStep == card20Code.length) {
        addCard((byte) 20);

        card20CodeStep = 0;
      }
    } else {
      card20CodeStep = 0;
    }
    if (infiniteAmmoCode[infiniteAmmoCodeStep] == key) {
      infiniteAmmoCodeStep++;
      if (infiniteAmmoCodeStep == infiniteAmmoCode.length) {
        ammo = 99;
        infiniteAmmo = true;
        statusRepaints = 1;

        infiniteAmmoCodeStep = 0;
      }
    } else {
      infiniteAmmoCodeStep = 0;
    }
    if (allPushableCode[allPushableCodeStep] == key) {
      allPushableCodeStep++;
      if (allPushableCodeStep == allPushableCode.length) {
        int index;
        // pushableTile must hold at least 160 entries. The pushable arrays are sized to the map's
        // cell count, so every matching cell can be recorded.
        for (index = 0; index < 160; index++) {
          pushableTile[index] = true;
        }
        objectX = new byte[mapHeight * mapWidth];
        objectY = new byte[mapHeight * mapWidth];
        cellFlags = new byte[mapHeight * mapWidth];
        int count = 0;
        for (byte row = 0; row < mapHeight; row++) {
          for (byte col = 0; col < mapWidth; col++) {
            int tileType;
            // The tile byte is read unsigned and shifted down by 8, so raw values below 8 never
            // match. Each matching cell is cleared from tileMap and its position and flag are
            // moved into the pushable arrays.
            if ((tileType = toUnsigned(tileMap[row][col]) - 8) >= 0
                && pushableTile[tileType]) {
              objectX[count] = col;
              objectY[count] = row;
              cellFlags[count] = (byte) tileType;
              tileMap[row][col] = 0;

              count++;
            }
          }
        }
        // pushableCount is set to the number of pushable slots filled here.
        pushableCount = count;
        // The map lost tiles, so the next update rebuilds all light and repaints the whole buffer.
        forceRedraw = true;
        dirty = true;
        backgroundDirty = true;

        allPushableCodeStep = 0;
      }
    } else {
      allPushableCodeStep = 0;
    }
    if (statsCode[statsCodeStep] == key) {
      statsCodeStep++;
      if (statsCodeStep == statsCode.length) {
        showStats();

        statsCodeStep = 0;
      }
    } else {
      statsCodeStep = 0;
    }
    // Keys 12, 14, 16 and 18 are also digit keys in digitKeys, so a direction press can feed the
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
        // Key 6 opens the inventory as screen 20 in phase 2 and remembers this screen so leaving
        // it returns here.
        if (messageCount <= 0 && bindingCount <= 0) {
          actionTriggered = true;
          inventoryReturnScreen = currentScreen;
          changeScreen(20, (byte) 2);
          // These make the first playfield update after returning touch the player's tile as a
          // touch start, which only objects with flag 0x80 answer.
          climbing = true;
          gameStarted = true;
        }
        break;
      case 10:
        if (messageCount <= 0 && bindingCount <= 0) {
          // Steps 8 and 9 of warpCode wait for digits, and key 10 is the digit 0. This guard keeps
          // screen 19 from opening while that number is being entered.
          if (warpCodeStep < 8 && hasMap) {
            mapReturnScreen = currentScreen;
            changeScreen(19, (byte) 1);
          }
        }
        break;

      case 7:
      case 15:
        // Action keys are latched and handled once by updatePlaying.
        firePending = true;
        break;
    }
  }

  private static int mapKeyToDigit(int key) {
    // digitKeys is read in pairs; key 13 matches at index 6 and returns 3, and a key outside 10 to
    // 19 returns -1.
    for (int index = 0; index < digitKeys.length; index += 2) {
      if (digitKeys[index] == key) {
        return digitKeys[index + 1];
      }
    }
    return -1;
  }

  public final void onKeyReleased(int key) {
    // Any release re-arms the inventory, which handles one direction per press.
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

  private static void chooseDirection() {
    // After a turn or bump the held key is ignored until all direction keys are up, except while a
    // script walks the player.
    if (!autoMove && alerted && keyMask != 0) {
      return;
    }
    alerted = false;
    // One direction per step, tested in the order left, right, up, down, so diagonals are never
    // walked; the third argument becomes facing.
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
    // Carrying a type 1 light, a new direction first only turns the player and the beam, costing
    // no step; the key must then be released and pressed again.
    if (facing != dir && heldLight >= 0 && cellData[5][heldLight] == 1) {
      cellData[3][heldLight] = dir;
      facing = dir;

      alerted = true;
      cellData[7][heldLight] = 1;
      dirty = true;
      return;
    }
    facing = dir;

    int nextX = cursorX + dx;
    int nextY = cursorY + dy;
    // Steps off the map are refused after facing has already changed.
    if (nextX < 0 || nextY < 0 || nextX >= mapWidth || nextY >= mapHeight) {
      return;
    }
    // A negative tileType is a light level, that is floor.
    int tileType = tileTypeAt(nextX, nextY) - 8;
    int objectIndex;
    // A block in the target cell moves with the player: pushed one cell further when that cell is
    // free, otherwise pulled.
    if ((objectIndex = findPushable(nextX, nextY)) >= 0) {
      int beyondX = nextX + dx;
      int beyondY = nextY + dy;
      if (isBlocked(beyondX, beyondY)) {
        // The block cannot be pushed, so it is pulled along as the player steps back
        // The player steps back opposite to dx, dy and the block takes the player's old cell. If
        // the cell behind is blocked, nothing moves.
        nextX = cursorX - dx;
        nextY = cursorY - dy;
        if (isBlocked(nextX, nextY)) {
          return;
        }
        tileType = tileTypeAt(nextX, nextY) - 8;
        enqueue(cursorX, cursorY);
        enqueue(objectX[objectIndex], objectY[objectIndex]);
        objectX[objectIndex] = cursorX;
        objectY[objectIndex] = cursorY;
      } else {
        // Both cells of the block are queued as markers so nearby lights rebuild and the area is
        // repainted.
        enqueue(beyondX, beyondY);
        enqueue(objectX[objectIndex], objectY[objectIndex]);
        objectX[objectIndex] = (byte) beyondX;
        objectY[objectIndex] = (byte) beyondY;
        int otherIndex;
        // A creature walking into or out of the cell the block lands on is removed.
        if ((otherIndex = creatureAt(beyondX, beyondY)) >= 0) {
          creatureState[otherIndex] = 0;
        }
      }
      dirty = true;
    }
    // A set solidTile entry makes the cell solid, so the player stays put. tileMap holds raw
    // values while tileType is the raw value minus 8, so writing 70 leaves type 62.
    if (tileType >= 0 && solidTile[tileType]) {
      byte target = -1;
      // Bumping tile type 63 or 52 toggles a type 5 light beside it (right then left for 63, below
      // then above for 52) and rewrites the tile as raw 70 or 61, types 62 and 53, which
      // remapAction keeps visible in the dark.
      if (tileType == 63) {
        if ((target = toggleCell(nextX + 1, nextY, (byte) 5)) < 0) {
          target = toggleCell(nextX - 1, nextY, (byte) 5);
        }
        tileMap[nextY][nextX] = 70;
      } else if (tileType == 52) {
        if ((target = toggleCell(nextX, nextY + 1, (byte) 5)) < 0) {
          target = toggleCell(nextX, nextY - 1, (byte) 5);
        }
        tileMap[nextY][nextX] = 61;
      }
      // When a light was toggled, the bumped tile and that light's cell are queued and the light
      // is flagged for a rebuild.
      if (target >= 0) {
        enqueue(nextX, nextY);
        enqueue(cellData[1][target], cellData[0][target]);
        cellData[7][target] = 1;
        dirty = true;
      }
      // Bumping touches objects on the blocked cell whose flags include facing's bit; a hit during
      // normal control marks the key as used so the bump does not repeat.
      if (hitObjects(nextX, nextY, facing, false, (byte) -1) && inputEnabled
          && !autoMove) {
        alerted = true;
      }
      // Text 241 with icon 56 shows for the tile types isSpecialTileAt accepts when a type 16
      // object's target is this cell.
      if (isSpecialTileAt(tileType, nextX, nextY)) {
        pushText(241, null, 56);
      }

      animTick = 0;
    } else {
      // A free cell starts a step; animateScroll moves the scroll position from stepFrom to stepTo
      // over 300 ms.
      stepFromX = cursorX;
      stepFromY = cursorY;
      stepToX = nextX;
      stepToY = nextY;
      hasMoved = true;
      moveCount++;
      // The carried light jumps to the destination at the start of the step, and a directed one
      // takes the new facing.
      if (heldLight != -1) {
        cellData[0][heldLight] = (byte) nextY;
        cellData[1][heldLight] = (byte) nextX;
        if (cellData[3][heldLight] != 0) {
          cellData[3][heldLight] = facing;
        }
        // A type 2 light uses one unit of cellData[6] per step and its radius is half what is
        // left: 5 goes to 4 and radius 2, and radius 0 switches it off.
        if (cellData[5][heldLight] == 2 && cellData[6][heldLight] > 0) {
          cellData[6][heldLight]--;
          cellData[2][heldLight] = (byte) (cellData[6][heldLight] >> 1);
          if (cellData[2][heldLight] == 0) {
            cellData[4][heldLight] = 0;
          }
        }
      }
      if (heldLight >= 0) {
        cellData[7][heldLight] = 1;
        dirty = true;
      }
    }
  }

  /**
   * Off-map cells, pushable cells and the chaser's two cells (when present) block. Raw tile values
   * below 8 never block.
   */
  private static boolean isBlocked(int x, int y) {
    // Cells outside the map count as blocked.
    if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
      return true;
    }
    if (findPushable(x, y) >= 0) {
      return true;
    }
    if (chaserActive && (x == chaserCol && y == chaserRow || x == chaserNextCol && y == chaserNextRow)) {
      return true;
    }
    int tileType;
    // Negative types are light levels, which are floor.
    if ((tileType = tileTypeAt(x, y) - 8) < 0) {
      return false;
    }
    if (solidTile[tileType]) {
      return true;
    }
    return false;
  }

  // Positions are 8.8 fixed point; one cell step takes 300 ms
  private static void animateScroll(int elapsed) {
    // Cells become 8.8 fixed point pixels: cell 3 is 3 * 16 << 8 = 12288.
    int targetX = stepToX * 16 << 8;
    int targetY = stepToY * 16 << 8;
    int originX = stepFromX * 16 << 8;
    int originY = stepFromY * 16 << 8;
    int deltaX = targetX - originX;
    int deltaY = targetY - originY;
    // The move is proportional to elapsed: a 16 px step is 4096 units, so elapsed 30 adds 409 and
    // the step takes ten 30 ms frames.
    int stepX = scrollX + deltaX * elapsed / 300;
    int stepY = scrollY + deltaY * elapsed / 300;
    // Arrival is when both axes have reached or passed the target in the direction of travel; the
    // position snaps to it, the step ends and objects on the arrival cell are touched with dir 0,
    // which matches any direction flag.
    if (((scrollX <= targetX && stepX >= targetX) || (scrollX >= targetX && stepX <= targetX))
        && ((scrollY <= targetY && stepY >= targetY) || (scrollY >= targetY && stepY <= targetY))) {
      scrollX = targetX;
      scrollY = targetY;
      hasMoved = false;
      hitObjects(stepToX, stepToY, 0, false, (byte) -1);
      // With no key held, animTick becomes -elapsed so the addition below leaves 0 and the
      // standing frame shows.
      if (keyMask == 0) {
        animTick = -elapsed;
      }
    } else {
      scrollX = stepX;
      scrollY = stepY;
    }
    animTick += elapsed;

    // cursorX and cursorY follow the pixel position by integer division, so they change when the
    // player crosses a cell boundary.
    updateTilePosition();
  }

  private static boolean isSpecialTileAt(int tile, int x, int y) {
    // Only types 70, 74, 71 and 73 qualify, and only with a type 16 object whose target bytes 7
    // and 8 are this cell.
    if (tile != 70 && tile != 74 && tile != 71 && tile != 73) {
      return false;
    }
    for (int index = 0; index < objectCount; index++) {
      if (objects[index][6] == 16 && x == objects[index][7]
          && y == objects[index][8]) {
        return true;
      }
    }
    return false;
  }

  public final void tick(int elapsed) {
    // Clamping to at least 1 ms keeps every timer advancing. While paused is set, the clocks
    // still run but no state is updated.
    if (elapsed <= 0) {
      elapsed = 1;
    }
    // roomNameTimer and playTime run on while paused.
    gameClock += elapsed;
    roomNameTimer -= elapsed;
    playTime += elapsed;
    if (paused) {
      return;
    }
    // A queued message is shown and pauses the game; the rest of this tick still runs, and later
    // ticks stop at the paused check until it is dismissed.
    showCurrentMessage();
    switch (state) {
      case 1:
        updateMapHelp(elapsed);
        break;
      case 2:
        updateInventory(elapsed);
        break;
      case 3:
        updatePlaying(elapsed);
        break;

      case 4:
        updateBanner(elapsed);
        break;
      case 5:
        updateDarts(elapsed);
        break;
      case 6:
        updateWorm(elapsed);
        break;
      case 7:
        updatePong(elapsed);
        break;
      default:
        break;
    }
    // drawPhase is 2 right after redrawAll and 1 on the following tick, which skips updateTimers
    // once.
    if (drawPhase != 1) {
      updateTimers(elapsed);
    }
    if (drawPhase > 0) {
      drawPhase--;
    }

    // Clearing this lets render draw the new screen after it has run one full tick.
    headersPending = false;
  }

  private static void updatePlaying(int elapsed) {

    if (lives <= 0 && dyingTimer < 0) {
      // facing must be 1..4 to index dirMap. For example, facing 1 gives 200 * 2 = 400 ms.
      // dyingTimer then counts up and triggers startWipe once as it crosses 1200.
      dyingTimer = 200 * dirMap[facing - 1];
      inputEnabled = false;
    }
    // Timers, pressure areas and light thresholds are checked before movement, so scripts they
    // start can be stepped in this same update.
    tickTimers(elapsed);
    updateTriggers();
    // Light thresholds are tested after the last rebuild, against the newest light levels.
    if (lightChanged) {
      lightChanged = false;
      checkEndPoints();
    }
    // One touch of the player's own cell; climbing decides whether only objects with flag 0x80
    // answer.
    if (gameStarted) {
      gameStarted = false;

      hitObjects(cursorX, cursorY, 0, climbing, (byte) -1);
    }
    // The update after a rebuild skips the darkness and hurt timers once.
    if (flashFlag) {
      flashFlag = false;
    } else {
      updateEventTimers(elapsed);
    }
    // Walking needs no running script, lives left and no firing flash.
    if (bindingCount <= 0 && lives > 0 && cooldown == 0) {
      if (!hasMoved) {
        if (autoMove && keyMask == 0) {
          applyAutoMove();
        }
        chooseDirection();
        // During scripted walking keyMask is cleared after each step so applyAutoMove sets the
        // next bit.
        if (autoMove) {
          keyMask = 0;
        }
      } else if (!needsRedraw) {
        animateScroll(elapsed);
      }
    }
    // When the view moved, only the strips that came into view are painted into the ring buffer.
    if (updateCamera()) {
      drawExposedStrips(camera[2], camera[3], camera[0], camera[1]);
    }
    if (firePending) {
      // The latched action key picks up or drops a light, or fires with item 7.
      handleSelection();
      firePending = false;
    }
    updateFlash(elapsed);
    // Screens 14 and 15 have no enemy patrols.
    if (currentScreen != 14 && currentScreen != 15 && !needsRedraw) {
      updateEnemies(elapsed);
    }
    if (!needsRedraw) {
      updateCreatures(elapsed);
    }

    if (messageCount <= 0 && !wipeActive && !hasDart && autoRepeat) {
      stepAgain = true;
      // runScriptStep has to clear stepAgain at some point, or this loop never ends.
      while (stepAgain) {
        runScriptStep();
      }
    }
    needsRedraw = false;
    // forceRedraw rebuilds every light and repaints the view through update(); dirty rebuilds
    // flagged lights and repaints only their area below.
    if (forceRedraw) {
      redrawAll();
      backgroundDirty = true;
    } else if (dirty) {
      redrawAll();
      regionPending = true;
    }
    forceRedraw = false;
    dirty = false;
    if (backgroundDirty) {
      update();
      backgroundDirty = false;
    }
    if (regionPending) {
      regionPending = false;
      // Redraw only the changed area, widened by a margin and clipped to the view
      int left = dirtyLeft * 16 - 32 - 8;
      int top = dirtyTop * 16 - 32 - 8;
      int right = dirtyRight * 16 + 32 + 8;
      int bottom = dirtyBottom * 16 + 32 + 8;
      // Example: dirtyLeft 5 gives a left edge of 5 * 16 - 40 = 40 map pixels, then clipped to the
      // view, which starts at camera[0] minus half the screen width.
      if (top < camera[1] - (viewHeight >> 1)) {
        top = camera[1] - (viewHeight >> 1);
      }
      if (bottom > camera[1] + (viewHeight >> 1) - 1) {
        bottom = camera[1] + (viewHeight >> 1) - 1;
      }
      if (left < camera[0] - (GameCanvas.screenWidth >> 1)) {
        left = camera[0] - (GameCanvas.screenWidth >> 1);
      }
      if (right > camera[0] + (GameCanvas.screenWidth >> 1) - 1) {
        right = camera[0] + (GameCanvas.screenWidth >> 1) - 1;
      }
      drawRegion(left, top, right, bottom);

      // Markers are used for one repaint only.
      markerCount = 0;
    }
    // Particles from dying creatures move on.
    animator.update(elapsed);
  }

  private static void updateEventTimers(int elapsed) {
    if (hurtTimer >= 0) {
      hurtTimer += elapsed;
      // hurtTimer counts milliseconds at 100 ms per effect sprite. With four sprites it ends
      // after 400 ms.
      if (hurtTimer >= hurtFrames.length * 100) {
        hurtTimer = -1;
      }
    }
    if (dyingTimer >= 0) {
      // The wipe starts on the tick dyingTimer passes 1200. dyingTimer starts at 200 *
      // dirMap[facing - 1], that is 400, 600, 0 or 200, so the wait depends on facing.
      if (dyingTimer < 1200 && dyingTimer + elapsed >= 1200) {
        startWipe();
      }
      dyingTimer += elapsed;
      // While dying, darkness is not checked.
      return;
    }
    // darknessTimer -2 means idle, -1 means a random delay is needed, and 0 or more is a
    // countdown. Standing next to a neighbour resets it to idle. The first wait is 800 ms and
    // later ones are 2000..2999 ms. The shift makes the random value non-negative.
    if (hasNeighbor(cursorX, cursorY)) {
      if (darknessTimer >= 0) {
        darknessTimer = -2;
      }
    } else {
      if (darknessTimer == -2) {
        darknessTimer = 800;
      }
      if (darknessTimer == -1) {
        darknessTimer = 2000 + (nextRandom() >>> 1) % 1000;
      } else {
        darknessTimer -= elapsed;
        if (darknessTimer < 0) {
          // Item 20 in use blocks the damage and the reload to -1 below.
          if (activeItem < 0 || cards[activeItem] != 20) {
            darknessTimer = -1;
            // Each expiry costs a life and starts the hurt effect; -1 makes the next tick choose a
            // delay of 2000 to 2999 ms.
            lives--;
            hurtTimer = 0;
            statusRepaints = 1;
          }
        }
      }
    }
  }

  private static void applyAutoMove() {
    // autoDir uses facing's codes: 3 left, 1 right, 4 up, any other value down. With autoSteps 2
    // the player walks two steps and the third call only clears keyMask.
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
    // State 0 is the gap between changeScreen and enterScreen.
    if (state == 0) {
      return;
    }

    // Skip a frame while drawRegion paints the buffer.
    if (drawing) {
      return;
    }

    // The buffer is built on the first draw after setMode dropped it. The playfield buffer covers
    // only the view above the status bar, other states use the whole screen, and the banner draws
    // without one.
    if (screenGraphics == null && state != 4) {
      if (state != 5 && state != 6 && state != 7 && state != 1 && state != 2) {
        initBuffer(GameCanvas.screenWidth, viewHeight, 16, 16, mapWidth,
            mapHeight, 1, 1);
      } else {
        initBuffer(GameCanvas.screenWidth, GameCanvas.screenHeight, 16, 16, mapWidth,
            mapHeight, 1, 1);
      }
      if (screenGraphics == null) {
        return;
      }
      // update() fills the new buffer for the state.
      update();
    }
    if (headersPending) {
      return;
    }
    // A black screen hides the state's content, but the banner and message panels below still
    // draw.
    if (blackScreen) {

      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    } else {
      switch (state) {
        case 1:
          drawMapScreen(graphics);
          break;
        case 2:
          drawInventory(graphics);
          break;
        case 3:
          renderPlayfield(graphics);
          break;
        case 5:
          drawDarts(graphics);
          break;
        case 6:
          drawWorm(graphics);
          break;
        case 7:
          drawPong(graphics);
          break;
        default:
          break;
      }
    }

    if (state == 4) {
      drawBanner(graphics);
    }

    // The message panel is drawn over whatever the state drew.
    if (messageShown) {
      drawPanel(graphics);
    }

    if (!blackScreen) {
      // The bottom-left icon is drawn only while no message is up.
      if (idle) {
        renderBottomLeftHud(graphics);
      }
      if (state == 3) {
        drawCornerIcon(graphics);
      }
    }
  }

  private static void renderPlayfield(Graphics graphics) {

    // Layers are drawn back to front: buffer, sprite layer 1, light sources, actors sorted by y,
    // particles, sprite layer 2, effects, board hints, status bar, HUD hints, bars, room title.
    graphics.setClip(0, 0, GameCanvas.screenWidth, viewHeight);
    drawWrapped(graphics, camera[0], camera[1], 0, 0);

    // From here one pixel above the status bar is clipped off.
    graphics.setClip(0, 0, GameCanvas.screenWidth, viewHeight - 1);
    drawSprites(graphics, 1);

    drawMap(graphics);

    // Sorting by map y lets actors lower on screen overlap those above.
    collectEntries();
    sortEntries(0, entryCount);
    drawEntries(graphics);

    drawSparkLines(graphics);

    drawSprites(graphics, 2);

    drawEffect(graphics);
    drawEffects(graphics);
    drawMarkers(graphics, false);

    // HUD hints come after the status bar so their blinking frames sit on top of it.
    drawStatusBar(graphics);
    drawMarkers(graphics, true);

    drawOverlays(graphics);

    // roomNameTimer is counted down by tick, and the text shows while it is 0 or more. The panel
    // is built once and reused until roomNamePanel is cleared.
    if (roomNameTimer >= 0) {
      if (roomNamePanel == null) {
        roomNamePanel = new MenuPanel(Resources.getString(roomNameId),
            GameCanvas.screenWidth, 2);
      }
      // Black outline drawn at the eight neighbouring offsets, then white text on top
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      graphics.setColor(0);
      for (int dy = -1; dy < 2; dy++) {
        for (int dx = -1; dx < 2; dx++) {
          if (dx != 0 || dy != 0) {
            roomNamePanel.draw(graphics, dx, dy);
          }
        }
      }
      graphics.setColor(16777215);
      roomNamePanel.draw(graphics, 0, 0);
    }
  }

  private static void renderBottomRightHud(Graphics graphics) {
    // Frame info 2 and 3 are a frame's width and height, so sprite 402 sits 2 px from the
    // bottom-right corner.
    int y = GameCanvas.screenHeight - 2
        - Resources.getFrameInfo(402, 3);
    Resources.drawFrame(
        GameCanvas.screenWidth - 2
            - Resources.getFrameInfo(402, 2),
        y, 402, graphics);
  }

  private static void renderBottomLeftHud(Graphics graphics) {
    // Sprite 401 sits 2 px from the bottom-left corner.
    int y = GameCanvas.screenHeight - 2
        - Resources.getFrameInfo(401, 3);
    Resources.drawFrame(2, y, 401, graphics);
  }

    private static void drawCornerIcon(Graphics graphics)
    {
        // Sprite 402 is placed relative to status bar slot sprite 296, 10 px plus half its width
        // in from the right edge.
        int halfWidth = Resources.getFrameInfo(296, 2) >> 1;
        int y = GameCanvas.screenHeight - 2 - Resources.getFrameInfo(402, 3);
        Resources.drawFrame(GameCanvas.screenWidth - 10 - halfWidth - (Resources.getFrameInfo(402, 2) >> 1) + 3, y, 402, graphics);
    }

    /**
     * Converts the fixed point player position to pixels and tiles.
     */
    private static void updateTilePosition()
    {
        // With 8-bit fixed point, scrollX 9344 (0x2480) gives pixel 36, and tile 2 at 16
        // pixels per tile.
        playerX = scrollX >> 8;
        playerY = scrollY >> 8;
        cursorX = (byte) (playerX / 16);
        cursorY = (byte) (playerY / 16);
    }

    private static void drawEffect(Graphics graphics)
    {
        if(hurtTimer < 0)
        {
            return;
        }
        // Map pixel minus camera plus half the view gives screen position; every playfield draw
        // uses this mapping.
        int x = playerX - camera[0] + (GameCanvas.screenWidth >> 1);
        int y = playerY - camera[1] + (viewHeight >> 1);
        // Frames advance every 100 ms, so hurtTimer must stay below 400 to index the four
        // frames.
        int frameIndex = hurtTimer / 100;
        if(hurtFrames[frameIndex] > 0)
        {
            Resources.drawFrame(x, y, hurtFrames[frameIndex], graphics);
        }
    }

    private static void renderPlayer(Graphics graphics)
    {
        int x = playerX - camera[0] + (GameCanvas.screenWidth >> 1);
        int y = playerY - camera[1] + (viewHeight >> 1);
        // Sprite 262 is drawn under every player pose.
        Resources.drawFrame(x, y, 262, graphics);
        short frame = -1;
        if(exiting)
        {
            // Delays add up: at elapsed 300 the first total, 200, is passed and the second, 1700,
            // is not, so exitFrames[1] shows.
            int elapsed = gameClock - doorAnimStart;
            int total = 0;
            int step;
            for(step = 0; step < exitDelays.length; step++)
            {
                total += exitDelays[step];
                if(elapsed < total)
                {
                    frame = exitFrames[step];
                    break;
                }
            }
            // After the last delay the final frame is held, and autoRepeat is set on every later
            // draw.
            if(step == exitDelays.length)
            {
                autoRepeat = true;
                frame = exitFrames[step - 1];
            }
        }
        else if(entering)
        {
            // After 1500 + 1000 + 300 = 2800 ms control returns with the player facing left.
            int elapsed = gameClock - doorAnimStart;
            int total = 0;
            int step;
            for(step = 0; step < enterDelays.length; step++)
            {
                total += enterDelays[step];
                if(elapsed < total)
                {
                    frame = enterFrames[step];
                    break;
                }
            }
            // Sequence finished: hand control back to the player
            if(step == enterDelays.length)
            {
                entering = false;
                frame = enterFrames[step - 1];
                facing = 3;
                keyMask = 0;
                autoRepeat = true;
                inputEnabled = true;
            }
        }
        else if(lives > 0)
        {
            short[][] frames;
            // Item 20 in use swaps in alternateSprites, which have the same layout as walkFrames.
            if(activeItem >= 0 && cards[activeItem] == 20)
            {
                frames = alternateSprites;
            }
            else
            {
                frames = walkFrames;
            }
            // Each walk frame lasts 150 ms, so animTick 450 gives step 3. facing runs 1-4 and
            // picks the row.
            int step = animTick / 150 % frames[0].length;
            frame = frames[facing - 1][step];
            // The held item is drawn behind the player unless facing direction 2
            if(heldLight >= 0 && facing != 2)
            {
                drawHeldLight(graphics);
            }
        }
        else
        {
            int step;
            // deathFrames starts with the standing sprites of walkFrames rows 2, 3, 0 and 1, and
            // dyingTimer starts at 200 * dirMap[facing - 1], so the sequence opens on the current
            // facing's standing sprite; facing 1 starts at 400 ms, index 2, sprite 240, then runs
            // through the later entries and holds the last.
            if((step = dyingTimer / 200) > deathFrames.length - 1)
            {
                step = deathFrames.length - 1;
            }
            frame = deathFrames[step];
        }
        if(frame >= 0)
        {
            Resources.drawFrame(x, y, frame, graphics);
        }
        if(lives > 0)
        {
            // Item 7 in use adds a frame over the player when facing down (2) or right (1).
            if(activeItem >= 0 && cards[activeItem] == 7)
            {
                if(facing == 2)
                {
                    Resources.drawFrame(x, y, 260, graphics);
                }
                else if(facing == 1)
                {
                    Resources.drawFrame(x, y, 261, graphics);
                }
            }
            if(heldLight >= 0 && facing == 2)
            {
                drawHeldLight(graphics);
            }
        }
        // The clip is the player frame's rectangle from its offsets (info 4 and 5) and size,
        // widened a little, so the tiles redrawn below cover the player only where they overlap
        // it.
        graphics.setClip(x - Resources.getFrameInfo(frame, 4) - 2,
                         y - Resources.getFrameInfo(frame, 5),
                         Resources.getFrameInfo(frame, 2) + 7,
                         Resources.getFrameInfo(frame, 3) + 4);

        // Redraw the tiles that overlap the player so they stay in front
        int tileX = playerX / 16;
        int tileY = playerY / 16;
        // The right neighbour is redrawn only when it blocks; the two rows below, from one column
        // left to two right, always are, and then their overlay objects.
        if(isBlocked(tileX + 1, tileY))
        {
            drawTile(tileX + 1, tileY, graphics);
        }
        drawTile(tileX - 1, tileY + 1, graphics);
        drawTile(tileX, tileY + 1, graphics);
        drawTile(tileX + 1, tileY + 1, graphics);
        drawTile(tileX + 2, tileY + 1, graphics);
        drawTile(tileX - 1, tileY + 2, graphics);
        drawTile(tileX, tileY + 2, graphics);
        drawTile(tileX + 1, tileY + 2, graphics);
        drawTile(tileX + 2, tileY + 2, graphics);
        if(isBlocked(tileX + 1, tileY))
        {
            drawOverlayTile(tileX + 1, tileY, graphics);
        }
        drawOverlayTile(tileX - 1, tileY + 1, graphics);
        drawOverlayTile(tileX, tileY + 1, graphics);
        drawOverlayTile(tileX + 1, tileY + 1, graphics);
        drawOverlayTile(tileX + 2, tileY + 1, graphics);
        drawOverlayTile(tileX - 1, tileY + 2, graphics);
        drawOverlayTile(tileX, tileY + 2, graphics);
        drawOverlayTile(tileX + 1, tileY + 2, graphics);
        drawOverlayTile(tileX + 2, tileY + 2, graphics);
    }

    private static void drawHeldLight(Graphics graphics)
    {
        int x = playerX - camera[0] + (GameCanvas.screenWidth >> 1);
        int y = playerY - camera[1] + (viewHeight >> 1);
        // The light's type 0 to 2 picks the itemOffsets row and facing picks the pair; type 0
        // facing 3 uses -5, -1.
        byte itemType = cellData[5][heldLight];
        byte[] offsets = itemOffsets[itemType];
        int itemX = x + offsets[(facing - 1) << 1];
        int itemY = y + offsets[((facing - 1) << 1) + 1];
        short frame = -1;
        if(itemType == 0)
        {
            frame = 248;
        }
        else if(itemType == 2)
        {
            // A lit type 2 uses sprite 251 plus the flicker, an unlit one 250; type 1 points its
            // sprite along facing.
            if(cellData[4][heldLight] == 1)
            {
                frame = 251;
            }
            else
            {
                frame = 250;
            }
        }
        else if(itemType == 1)
        {
            frame = lanternFrames[facing - 1];
        }
        if(frame >= 0)
        {
            Resources.drawFrame(itemX, itemY, frame, graphics);
        }
        if(frame == 251)
        {
            drawAnimatedTile(itemX, itemY, graphics);
        }
    }

    private static void drawTile(int tileX, int tileY, Graphics graphics)
    {
        int objectIndex;
        int frame;
        // A block draws its stored tile type as the frame; otherwise the map tile passes through
        // remapAction, which gives -1 for tiles hidden in darkness. Tile types serve as frame ids
        // here.
        if((objectIndex = findPushable(tileX, tileY)) >= 0)
        {
            frame = toUnsigned(cellFlags[objectIndex]);
        }
        else if((frame = tileTypeAt(tileX, tileY) - 8) >= 0)
        {
            frame = remapAction(frame, tileX, tileY);
        }
        // Frames 135, 130, 31, 159 and 36 are never redrawn over the player.
        if(frame >= 0 && frame != 135 && frame != 130 && frame != 31 && frame != 159 && frame != 36)
        {
            Resources.drawFrame(tileX * 16 - camera[0] + (GameCanvas.screenWidth >> 1), tileY * 16 - camera[1] + (viewHeight >> 1), frame, graphics);
        }
    }

    private static void drawOverlayTile(int tileX, int tileY, Graphics graphics)
    {
        // Overlay object frames show only on lit cells.
        if(!hasNeighbor(tileX, tileY))
        {
            return;
        }
        int frame;
        // Frames 153 and 308 are kept out of this front layer.
        if((frame = findObjectFrame(tileX, tileY, false)) >= 0 && frame != 153 && frame != 308)
        {
            Resources.drawFrame(tileX * 16 - camera[0] + (GameCanvas.screenWidth >> 1), tileY * 16 - camera[1] + (viewHeight >> 1), frame, graphics);
            return;
        }
    }

    public static final void pause()
    {
        paused = true;
    }

    public static final void resume()
    {
        // resume restores state from initialPhase and clears held direction bits.
        paused = false;
        keyMask = 0;
        state = initialPhase;
    }

    private static final int toUnsigned(byte value)
    {
        // Example: byte -1 gives 255.
        return value & 0xff;
    }

    public static final void saveState()
    {
        // Record layout in order: cursor x and y, screen, playTime (4 bytes, high first),
        // moveCount (2), maxLives, lives, killCount (2), bonusProgress, ammo, runeStones, armor,
        // actionCount, cardCount and cards, log length (2) and log, canFire, hasMap, mark count
        // and marks, level count and bits, then record (4) and unlock flag for darts, worm and
        // pong, and menuDone. loadGame reads the same order.
        byte[] data = new byte[1024];
        int index = 0;
        data[index++] = cursorX;
        data[index++] = cursorY;
        data[index++] = (byte) currentScreen;
        // Example: 70000 is written as 0, 1, 17, 112.
        data[index++] = (byte) (playTime >> 24 & 0xff);
        data[index++] = (byte) (playTime >> 16 & 0xff);
        data[index++] = (byte) (playTime >> 8 & 0xff);
        data[index++] = (byte) (playTime & 0xff);
        // Coins and killCount are kept in 16 bits, so values above 65535 wrap on load. Single-byte
        // fields such as lives or cardCount only survive within -128..127.
        data[index++] = (byte) (moveCount >> 8 & 0xff);
        data[index++] = (byte) (moveCount & 0xff);
        data[index++] = (byte) maxLives;
        data[index++] = (byte) lives;
        data[index++] = (byte) (killCount >> 8 & 0xff);
        data[index++] = (byte) (killCount & 0xff);
        data[index++] = (byte) bonusProgress;
        data[index++] = (byte) ammo;
        data[index++] = (byte) runeStones;
        data[index++] = (byte) armor;
        data[index++] = (byte) actionCount;
        data[index++] = (byte) cardCount;
        // Only filled slots are written; loadGame sets the rest to -1.
        for(int slot = 0; slot < cardCount; slot++)
        {
            data[index++] = cards[slot];
        }
        data[index++] = (byte) (changeLogLength >> 8 & 0xff);
        data[index++] = (byte) (changeLogLength & 0xff);
        // The log is copied unchanged, so script changes to other screens survive a reload.
        for(int block = 0; block < changeLogLength; block++)
        {
            data[index++] = changeLog[block];
        }
        data[index++] = canFire ? (byte) 1 : (byte) 0;
        data[index++] = hasMap ? (byte) 1 : (byte) 0;
        data[index++] = (byte) worldMapMarkCount;
        // Markers are stored as worldMapMarkCount pairs, two bytes each.
        for(int marker = 0; marker < worldMapMarkCount * 2; marker++)
        {
            data[index++] = worldMapMarks[marker];
        }
        // Cleared levels are packed eight to a byte
        data[index++] = (byte) cellRevealed.length;
        byte bits = 0;
        for(int level = 0; level < cellRevealed.length; level++)
        {
            bits += cellRevealed[level] ? 1 << level % 8 : 0;
            // A byte is flushed after levels 7, 15, 23 and so on and after the last level; with 10
            // levels, levels 8 and 9 go into bits 0 and 1 of the second byte.
            if(level != 0 && level % 8 == 7 || level == cellRevealed.length - 1)
            {
                data[index++] = bits;
                bits = 0;
            }
        }
        data[index++] = (byte) (dartsBest >> 24 & 0xff);
        data[index++] = (byte) (dartsBest >> 16 & 0xff);
        data[index++] = (byte) (dartsBest >> 8 & 0xff);
        data[index++] = (byte) (dartsBest & 0xff);
        if(dartsUnlocked)
        {
            data[index++] = 1;
        }
        else
        {
            data[index++] = 0;
        }
        data[index++] = (byte) (wormBest >> 24 & 0xff);
        data[index++] = (byte) (wormBest >> 16 & 0xff);
        data[index++] = (byte) (wormBest >> 8 & 0xff);
        data[index++] = (byte) (wormBest & 0xff);
        if(wormUnlocked)
        {
            data[index++] = 1;
        }
        else
        {
            data[index++] = 0;
        }
        data[index++] = (byte) (pongBest >> 24 & 0xff);
        data[index++] = (byte) (pongBest >> 16 & 0xff);
        data[index++] = (byte) (pongBest >> 8 & 0xff);
        data[index++] = (byte) (pongBest & 0xff);
        if(pongUnlocked)
        {
            data[index++] = 1;
        }
        else
        {
            data[index++] = 0;
        }
        if(menuDone)
        {
            // menuDone is the last byte, written without advancing index.
            data[index] = 1;
        }
        else
        {
            data[index] = 0;
        }
        // A failed write is swallowed and the caller gets no signal.
        try
        {
            App.writeRecord(data, "S");
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    public static final boolean hasSaveGame()
    {
        RecordStore store = null;
        try
        {
            // With false, openRecordStore does not create the store, so a missing save throws and
            // yields false.
            store = RecordStore.openRecordStore("S", false);
            return store != null;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            // A failed close, or no store at all, means there is no usable save
            try
            {
                store.closeRecordStore();
            }
            catch (Exception e)
            {
                return false;
            }
        }
    }

    public static final boolean loadGame()
    {
        // With no save nothing is changed. A read error later returns false after the fields read
        // so far were already set.
        if(!hasSaveGame())
        {
            return false;
        }
        try
        {
            byte[] data = App.readRecord("S");
            int index = 0;
            cursorX = data[index++];
            // The saved cursor becomes the start cell, so readMap keeps it instead of the map's
            // own start.
            startCol = cursorX;
            cursorY = data[index++];
            startRow = cursorY;
            currentScreen = data[index++];
            // A current play time above 2000 is kept over the saved one, but the four bytes are still
            // skipped so later fields stay aligned.
            if(playTime <= 2000)
            {
                playTime = toUnsigned(data[index]) << 24 | toUnsigned(data[index + 1]) << 16 | toUnsigned(data[index + 2]) << 8 | toUnsigned(data[index + 3]);
            }
            index += 4;
            moveCount = toUnsigned(data[index]) << 8 | toUnsigned(data[index + 1]);
            index += 2;
            maxLives = data[index++];
            lives = data[index++];
            // restoreLives asks for full hearts on this load only and is cleared here.
            if(restoreLives)
            {
                restoreLives = false;
                lives = maxLives;
            }
            killCount = toUnsigned(data[index]) << 8 | toUnsigned(data[index + 1]);
            index += 2;
            bonusProgress = data[index++];
            ammo = data[index++];
            runeStones = data[index++];
            armor = data[index++];
            actionCount = data[index++];
            cardCount = data[index++];
            activeItem = 0;
            // The selection returns to slot 0.
            for(int slot = 0; slot < cardCount; slot++)
            {
                cards[slot] = data[index++];
                if(cards[slot] == 3)
                {
                    // canMove is only ever set here, never cleared, so a true value carries
                    // over from earlier state.
                    canMove = true;
                }
            }
            for(int slot = cardCount; slot < cards.length; slot++)
            {
                cards[slot] = -1;
            }
            changeLogLength = toUnsigned(data[index]) << 8 | toUnsigned(data[index + 1]);
            index += 2;
            for(int block = 0; block < changeLogLength; block++)
            {
                changeLog[block] = data[index++];
            }
            if(data[index++] == 1)
            {
                canFire = true;
            }
            else
            {
                canFire = false;
            }
            if(data[index++] == 1)
            {
                hasMap = true;
            }
            else
            {
                hasMap = false;
            }
            worldMapMarkCount = data[index++];
            for(int marker = 0; marker < worldMapMarkCount * 2; marker++)
            {
                worldMapMarks[marker] = data[index++];
            }
            // The saved level count decides how many bits are read; an existing cellRevealed array
            // is reused as is.
            int levelTotal = toUnsigned(data[index++]);
            byte bits = 0;
            if(cellRevealed == null)
            {
                cellRevealed = new boolean[levelTotal];
            }
            for(int level = 0; level < levelTotal; level++)
            {
                // This mirrors the packing in saveState, with a new byte starting at every multiple
                // of eight.
                if(level % 8 == 0)
                {
                    bits = data[index++];
                }
                cellRevealed[level] = (bits & 1 << level % 8) != 0;
            }
            // Records only ever go up
            int savedDartsBest;
            if((savedDartsBest = toUnsigned(data[index]) << 24 | toUnsigned(data[index + 1]) << 16 | toUnsigned(data[index + 2]) << 8 | toUnsigned(data[index + 3])) > dartsBest)
            {
                dartsBest = savedDartsBest;
            }
            index += 4;
            if(data[index++] == 1)
            {
                dartsUnlocked = true;
            }
            int savedWormBest;
            if((savedWormBest = toUnsigned(data[index]) << 24 | toUnsigned(data[index + 1]) << 16 | toUnsigned(data[index + 2]) << 8 | toUnsigned(data[index + 3])) > wormBest)
            {
                wormBest = savedWormBest;
            }
            index += 4;
            if(data[index++] == 1)
            {
                wormUnlocked = true;
            }
            int savedPongBest;
            if((savedPongBest = toUnsigned(data[index]) << 24 | toUnsigned(data[index + 1]) << 16 | toUnsigned(data[index + 2]) << 8 | toUnsigned(data[index + 3])) > pongBest)
            {
                pongBest = savedPongBest;
            }
            index += 4;
            if(data[index++] == 1)
            {
                pongUnlocked = true;
            }
            // Read without advancing index, mirroring saveState.
            if(data[index] == 1)
            {
                menuDone = true;
            }
            else
            {
                menuDone = false;
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * All dirty flags are set so the next frame redraws screen, HUD, player and map, and
     * roomNameTimer restarts at 10000.
     */
    private static void resetState()
    {
        resetObjects();
        resetPlayer();
        climbing = true;
        gameStarted = true;
        autoRepeat = true;
        hasSparks = true;
        lineState = 0;
        hasDart = false;
        hasBoard = false;
        hintCount = 0;
        lampCharges = 0;
        hasTrail = false;
        fadeIn = true;
        exiting = false;
        entering = false;
        chaserActive = false;
        chaserWalking = false;
        chaserNear = false;
        bossActive = false;
        bossNear = false;
        for(int flag = 0; flag < missileActive.length; flag++)
        {
            missileActive[flag] = false;
        }
        roomNameTimer = 10000;
        for(int flag = 0; flag < alive.length; flag++)
        {
            alive[flag] = false;
        }
    }

    private static void resetObjects()
    {
        // The running scripts, the script actors and the creatures belong to the screen that is
        // left; a script frame would otherwise index the new screen's objects.
        bindingCount = 0;
        clearEnemies();
        clearCreatures();
    }

    private static void resetPlayer()
    {
        // A step, an auto-walk or an action press from the last screen must not carry over, and
        // the darkness timer starts afresh.
        hasMoved = false;
        autoMove = false;
        firePending = false;
        darknessTimer = -2;
    }

    /**
     * Reads a map header (width, height, tileset index, setting, start X, start Y, one skipped
     * byte) followed by height rows of width tile bytes, and returns the index after the map.
     * readTileFlags must have run first, because pushableTile is indexed by tile type.
     */
    private static int readMap(byte[] data, int index)
    {
        mapWidth = data[index++];
        mapHeight = data[index++];
        tilesetIndex = data[index++];
        currentTileSet = tilesetTable[tilesetIndex];
        // Read unsigned, 0 to 255.
        roomNameId = toUnsigned(data[index++]);
        byte tileX = data[index++];
        byte tileY = data[index++];
        if(startCol < 0)
        {
            startCol = tileX;
            startRow = tileY;
        }
        index++;
        tileMap = new byte[mapHeight][mapWidth];
        gridFlags = new byte[mapHeight][mapWidth];
        // The first pass only counts block tiles so the block arrays can be sized exactly; the
        // second pass below moves them out of tileMap, leaving 0, dark floor.
        int count = 0;
        for(int row = 0; row < mapHeight; row++)
        {
            for(int col = 0; col < mapWidth; col++)
            {
                tileMap[row][col] = data[index++];
                int type;
                if((type = toUnsigned(tileMap[row][col]) - 8) >= 0 && pushableTile[type])
                {
                    count++;
                }
            }
        }
        pushableCount = count;
        // Object tiles are moved out of the map into their own lists
        if(pushableCount > 0)
        {
            objectX = new byte[count];
            objectY = new byte[count];
            cellFlags = new byte[count];
            int object = 0;
            for(byte row = 0; row < mapHeight; row++)
            {
                for(byte col = 0; col < mapWidth; col++)
                {
                    int type;
                    if((type = toUnsigned(tileMap[row][col]) - 8) >= 0 && pushableTile[type])
                    {
                        objectX[object] = col;
                        objectY[object] = row;
                        cellFlags[object] = (byte) type;
                        tileMap[row][col] = 0;
                        object++;
                    }
                }
            }
        }
        return index;
    }

    private static int findPushable(int tileX, int tileY)
    {
        // Linear search; the first block at the cell wins and -1 means none.
        for(int object = 0; object < pushableCount; object++)
        {
            if(objectX[object] == tileX && objectY[object] == tileY)
            {
                return object;
            }
        }
        return -1;
    }

    private static int readTileFlags(byte[] data, int index)
    {
        // One flag byte per tile type follows the count: bit 1 solid, 2 blocks light, 4
        // half-blocks light, 8 pushable.
        int count = toUnsigned(data[index++]);
        tileTypeCount = count;
        solidTile = new boolean[count];
        blocksLight = new boolean[count];
        halfBlocksLight = new boolean[count];
        pushableTile = new boolean[count];
        for(int type = 0; type < count; type++)
        {
            byte flags;
            if(((flags = data[index++]) & 1) != 0)
            {
                solidTile[type] = true;
            }
            else
            {
                solidTile[type] = false;
            }
            if((flags & 2) != 0)
            {
                blocksLight[type] = true;
            }
            else
            {
                blocksLight[type] = false;
            }
            if((flags & 4) != 0)
            {
                halfBlocksLight[type] = true;
            }
            else
            {
                halfBlocksLight[type] = false;
            }
            if((flags & 8) != 0)
            {
                pushableTile[type] = true;
            }
            else
            {
                pushableTile[type] = false;
            }
        }
        return index;
    }

    //重置游戏状态
    public static final void resetProgress() {
        // State 0 stops drawing until a screen is entered, and that entry starts the playfield
        // (phase 3).
        state = 0;
        initialPhase = 3;
        startCol = -1;
        startRow = -1;
        // The player starts facing down with no carried light.
        facing = 2;
        hasMoved = false;
        alerted = false;
        moveCount = 0;
        inputEnabled = true;
        autoMove = false;
        heldLight = -1;
        firePending = false;
        // Lives return to maxLives, which resetProgress itself does not change.
        lives = maxLives;
        hasBoard = false;
        hasParticles = false;
        hasDart = false;
        hurtTimer = -1;
        dyingTimer = -1;
        loadedScreen = -1;
        alarmActive = false;
        // The first screen entered starts on a black screen.
        blackScreen = true;
        cooldown = 0;
        gameClock = 0;
        playTime = 0;
        cardCount = 0;
        // cards must already be allocated.
        for (int i = 0; i < cards.length; i++) {
            cards[i] = -1;
        }
        activeItem = 0;
        ammo = 0;
        canFire = false;
        infiniteAmmo = false;
        lampCharges = 0;
        bonusProgress = 0;
        runeStones = 0;
        actionCount = 0;
        armor = 0;
        hintCount = 0;
        changeLogLength = 0;
        climbing = false;
        killCount = 0;
        bannerLoaded = false;
        // Makes the next entry into screen 5 start black once.
        menuDone = true;
        canMove = false;
        hasMap = true;
        worldMapMarkCount = 0;
        // The map grid is read again when screen 19 loads.
        worldMapCells = null;
        worldMapWidth = 0;
        worldMapHeight = 0;
        // Without a loaded room list, the previous cellRevealed array is kept.
        if (mapIconX != null) {
            cellRevealed = new boolean[mapIconX.length];
        }
        // Minigame scores, records and unlocks are cleared with the main game.
        dartScore = 0;
        dartsBest = 0;
        dartsThrown = 0;
        dartsUnlocked = false;
        wormSlowdown = 0;
        wormLevel = 0;
        wormScore = 0;
        wormBest = 0;
        wormDir = 3;
        deathShown = false;
        wormRestart = true;
        puzzleStarted = false;
        wormUnlocked = false;
        tailRetracting = false;
        pongUnlocked = false;
        pongScore = 0;
        pongBest = 0;
        pongResetPending = true;
        pongRunning = false;
        pongGameOver = false;
        popupCount = 0;
    }

    //进入游戏
    public static final void enterScreen(int screen) {
        paused = false;
        // The room title is rebuilt for the new screen.
        roomNamePanel = null;
        keyMask = 0;
        // Screen 16 always starts paused. Screen 5 does so only the first time after resetProgress sets
        // menuDone.
        if (screen == 16) {
            blackScreen = true;
        } else {
            blackScreen = false;
        }
        if (screen == 5 && menuDone) {
            menuDone = false;
            blackScreen = true;
        }
        hintCount = 0;
        state = initialPhase;
        if (state == 3) {
            // The playfield lays out the status bar and gets a fresh particle animator.
            initLayout();
            animator = new Animator(400, 3, 6, 0, 0, 6);
        }
        if (state == 2) {
            // -1 makes drawInventory treat the selection as new and restart its description
            // scroll.
            activePlayer = -1;
        }
    }

    //载入游戏关卡
    public static final void loadScreen(int screen) {
        // The HUD is repainted once and render waits for one tick of the new screen.
        currentScreen = screen;
        statusRepaints = 1;
        headersPending = true;
        // The flag table from resource 81 is read once, while tileTypeCount is still negative.
        if (tileTypeCount < 0) {
            Resources.load(81);
            byte[] temp = (byte[]) Resources.getData(81);
            // Resource 81 holds the world map icon table first, read by readCellGrid, and the tile
            // flag table after it.
            readTileFlags(temp, readCellGrid(temp, 0));
            Resources.unload(81);
        }
        int scriptRes;
        // Screen data is read only when it differs from the screen loaded last, so coming back
        // from the inventory (20), map (19) or banner (21) keeps the map, blocks, lights, objects
        // and enemies as they were.
        if (screen >= 0 && (scriptRes = R_SCRIPT[screen]) >= 0 && currentScreen != loadedScreen) {

            Resources.load(scriptRes);
            byte[] temp = (byte[]) Resources.getData(scriptRes);

            // Screen 19 only reads map bits and leaves loadedScreen unchanged, so it is read again
            // on every call.
            if (screen == 19) {
                readMapBits(temp);
            } else {
                loadedScreen = currentScreen;
                // The resource is read in order: map header and tiles, light cells, then script
                // objects.
                loadObjects(temp, loadCells(temp, readMap(temp, 0)));
                buildIndexTables();
                Resources.unload(scriptRes);
                // The change log is replayed onto the fresh data before the player is placed.
                applyCommands();
                // Runs after applyCommands, so it uses startCol and startRow as they stand after the
                // commands.
                setPosition(startCol, startRow);
                chooseStartFacing();
                // resetState clears the old actors and timers and asks for the first touch of the
                // start cell.
                resetState();
                if (currentScreen == 14) saveState();
            }
        }
        // Info text is loaded for every screen except 19, 20 and 21, indexed by tilesetIndex, which
        // must be 0..4.
        if (currentScreen != 20
                && currentScreen != 19
                && currentScreen != 21
                && tilesetIndex >= 0 && R_INFOTEXT[tilesetIndex] >= 0) {
            Resources.load(R_INFOTEXT[tilesetIndex]);
        }
    }

    /**
     * Sets facing from the cells around cursorX and cursorY: 2 for a match above, 4 below, 1
     * left, 3 right. Later checks win, and item codes win over tile types. With no match, facing
     * keeps its previous value.
     */
    private static void chooseStartFacing() {
        byte col = cursorX;
        byte row = cursorY;
        int i = tileTypeAt(col, row - 1) - 8;
        if (i == 71 || i == 70 || i == 32 || i == 14 || i == 26 || i == 12) {
            facing = 2;
        }
        i = tileTypeAt(col, row + 1) - 8;
        if (i == 71 || i == 70 || i == 32 || i == 14 || i == 26 || i == 12) {
            facing = 4;
        }
        i = tileTypeAt(col - 1, row) - 8;
        if (i == 73 || i == 74 || i == 29 || i == 28) {
            facing = 1;
        }
        i = tileTypeAt(col + 1, row) - 8;
        if (i == 73 || i == 74 || i == 29 || i == 28) {
            facing = 3;
        }
        i = findObjectFrame(col, row - 1, false);
        if (i == 71 || i == 70 || i == 32 || i == 14 || i == 26 || i == 12) {
            facing = 2;
        }
        i = findObjectFrame(col, row + 1, false);
        if (i == 71 || i == 70 || i == 32 || i == 14 || i == 26 || i == 12) {
            facing = 4;
        }
        i = findObjectFrame(col - 1, row, false);
        if (i == 73 || i == 74 || i == 29 || i == 28) {
            facing = 1;
        }
        i = findObjectFrame(col + 1, row, false);
        if (i == 73 || i == 74 || i == 29 || i == 28) {
            facing = 3;
        }
    }

    private static void setPosition(int col, int row) {
        // Example: column 3 gives scrollX 3 * 16 << 8 = 12288.
        scrollX = col * 16 << 8;
        scrollY = row * 16 << 8;
        updateTilePosition();
        // The result is not needed because forceRedraw below repaints everything.
        updateCamera();
        if (heldLight != -1) {
            // cellData row 1 holds the column and row 0 holds the row, both as bytes, so cell
            // indices above 127 wrap.
            cellData[1][heldLight] = (byte) col;
            cellData[0][heldLight] = (byte) row;
            // A direction of 0 is left as is; any other direction is replaced by facing.
            if (cellData[3][heldLight] != 0) {
                cellData[3][heldLight] = facing;
            }
        }
        forceRedraw = true;
    }

    private static void setMode(byte newState) {
        // Switches between the playfield and the minigames without loading a screen.
        state = newState;

        // Dropping the buffer makes render build one for the new mode and fill it through
        // update(); statusRepaints 5 repaints the status bar over five frames.
        screenGraphics = null;
        gMap = null;
        statusRepaints = 5;
        // Popups are cleared only on a real mode change.
        if (prevState != newState) {
            prevState = newState;
            popupCount = 0;
        }
        System.gc();
        // Soft key labels depend on the mode.
        GameController.updateSoftLabels();
    }

    private static void changeScreen(int screen, byte phase) {
        // The game stays paused until enterScreen; with state 0 tick and render do nothing
        // meanwhile.
        pause();
        keyMask = 0;
        // levelStarted is cleared only when neither the old nor the new screen is 19, 20 or 21.
        if (screen != 20 && screen != 19 && screen != 21
                && currentScreen != 20 && currentScreen != 19 && currentScreen != 21) {
            GameController.levelStarted = false;
        }
        currentScreen = screen;
        state = 0;
        initialPhase = phase;

        // Dart sequence flags belong to the screen being left.
        hasBoard = false;
        hasParticles = false;
        hasDart = false;

        App.postCommand(20, null);
        App.postCommand(17, null);
    }

    // 整数平方根
    public static final int sqrt(int value) {
        // Builds the floor of the square root one bit at a time from bit 15 down: each trial (2n +
        // bit) * bit is how much n squared grows if the bit is added. Example: 50 gives 7, as 49
        // <= 50 < 64.
        int n = 0;
        int ix = 0x8000;
        int il = 0x0f;

        do {
            int trial = (n << 1) + ix << il--;
            if (value >= trial) {
                n += ix;
                value -= trial;
            }
        } while ((ix >>= 1) != 0);

        return n;
    }

    /*
     * 线段(x1,y1)-(x2,y2)与线段(x3,y3)-(x4,y4)是否相交，交点（按第一条线段计算）存入 hitX/hitY
     * */
    private static boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // denom is zero for parallel or degenerate segments, reported as no crossing.
        int denom = x1 * (y4 - y3) + x2 * (y3 - y4) + x4 * (y2 - y1) + x3 * (y1 - y2);
        if (denom == 0) {
            return false;
        }
        // along1 and along2 are positions along each segment in 1/32 steps, 0 at its start and 32
        // at its end, so 16 is the middle. hitX and hitY are written before the range test, also
        // when the result is false.
        int along1 = (x1 * (y4 - y3) + x3 * (y1 - y4) + x4 * (y3 - y1) << 5) / denom;
        int along2 = -(x1 * (y3 - y2) + x2 * (y1 - y3) + x3 * (y2 - y1) << 5) / denom;
        hitX = x1 + (along1 * (x2 - x1) >> 5);
        hitY = y1 + (along1 * (y2 - y1) >> 5);

        if (0 <= along1 && along1 <= 32 && 0 <= along2 && along2 <= 32)
            return true;
        else
            return false;
    }

    private static void initBuffer(int width, int height, int tileWidth, int tileHeight, int offsetX, int offsetY, int marginX, int marginY) {
        // T_HW and T_HH are the half sizes drawWrapped uses for the view around its centre.
        T_W = width;
        T_H = height;
        T_HW = width >> 1;
        T_HH = height >> 1;
        T_WIDTH = tileWidth;
        T_HEIGHT = tileHeight;
        // drawRegion scans this many extra cells on each side for frames reaching past their cell.
        tileDrawXStart = marginX;
        tileDrawYStart = marginY;
        // The buffer starts black.
        gMap = Image.createImage(width, height);
        if (gMap == null) return;
        screenGraphics = gMap.getGraphics();
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, width, height);
    }

    // 按环绕方式把缓冲图 gMap 分四块画到 (dstX, dstY)
    private static void drawWrapped(Graphics g, int srcX, int srcY, int dstX, int dstY) {
        // Map pixel p is stored at p % T_W, and the view around srcX, srcY can cross the buffer's
        // edge on each axis; each branch handles one corner for the seam and draws four pieces
        // with matching clips. Example: T_W 176 and srcX 200 give wrapX 24 and left -64, so screen
        // columns 0 to 63 come from the buffer's right end.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int wrapX = srcX % T_W;
        int wrapY = srcY % T_H;
        int left = wrapX - T_HW;
        int top = wrapY - T_HH;
        int right = wrapX + T_HW;
        int bottom = wrapY + T_HH;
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
        // The caller's clip is restored.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * Paints every layer of each cell overlapping the pixel rectangle left..right, top..bottom
     * into the ring buffer through screenGraphics. The scan is widened by tileDrawXStart and tileDrawYStart
     * cells on each side so that frames larger than a cell are still drawn.
     */
    private static void drawRegion(int left, int top, int right, int bottom) {
        // Blocks render from copying the buffer while it is half painted.
        drawing = true;
        Graphics g = screenGraphics;

        // The rectangle is in map pixels. A negative left or top starts one cell earlier, because
        // integer division rounds toward zero.
        int startX = left / T_WIDTH;
        int startY = top / T_HEIGHT;
        int endX = right / T_WIDTH;
        int endY = bottom / T_HEIGHT;
        int maxX = endX - startX + (tileDrawXStart << 1);
        int maxY = endY - startY + (tileDrawYStart << 1);
        int minX;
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

        for (int pass = 0; pass < 2; pass++) {
            for (int ty = minY; ty <= maxY; ty++) {
                int yOnMap, xOnMap;
                for (int tx = minX; tx <= maxX; tx++) {

                    if (pass > 0) {
                        xOnMap = startX + tx;
                        yOnMap = startY + ty;
                    } else {
                        xOnMap = startX + maxX + minX - tx;
                        yOnMap = startY + maxY + minY - ty;
                    }
                    int tileID = maxNeighbor(xOnMap, yOnMap);
                    int tt = tileTypeAt(xOnMap, yOnMap) - 8;

                    for (int layer = 0; layer < 3; layer++) {
                        int tileVal = 0;
                        if (pass == 0) {
                            if (layer > 0)
                                continue;
                            else {
                                tileVal = currentTileSet[tileID];
                                if (tt >= 0) {
                                    // These cell types get the base frame currentTileSet[0] underneath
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
                                            tileVal = currentTileSet[0];
                                            break;
                                    }
                                }
                            }
                        } else {
                            if (layer == 0) {
                                if (tt < 0)
                                    continue;
                                tileVal = remapAction(tt, xOnMap, yOnMap);
                                if (tileVal < 0)
                                    continue;
                            } else if (layer == 1) {
                                if (tt < 0 || tileID == 0)
                                    continue;
                                switch (tt) {
                                    case 43:
                                    case 49:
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
                                int idx = findPushable(xOnMap, yOnMap);
                                if (idx >= 0) {
                                    tileVal = cellFlags[idx];
                                    // Frames 59 and 81 swap depending on whether the cell has base
                                    // under it. The choice is written back to cellFlags, so it
                                    // persists after this draw.
                                    if (tileVal == 59 || tileVal == 81) {
                                        if (tileID == 0) {
                                            tileVal = 81;
                                        } else {
                                            tileVal = 59;
                                        }
                                        cellFlags[idx] = (byte) tileVal;
                                    }
                                } else {
                                    if (tileID == 0)
                                        continue;
                                    tileVal = findObjectFrame(xOnMap, yOnMap, true);
                                    if (tileVal < 0) {
                                        continue;
                                    }
                                }
                            }
                        }

                        int offX = Resources.getFrameInfo(tileVal, 4);
                        int offY = Resources.getFrameInfo(tileVal, 5);
                        int w = Resources.getFrameInfo(tileVal, 2);
                        int h = Resources.getFrameInfo(tileVal, 3);

                        int ox1 = xOnMap * T_WIDTH - offX;
                        int oy1 = yOnMap * T_HEIGHT - offY;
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

                        int nx1 = (ox1 + T_W) % T_W;
                        int ny1 = (oy1 + T_H) % T_H;

                        int diff = (nx1 + extraW + maxW);
                        setClipRect(g, nx1 + extraW, ny1 + extraH, maxW, maxH);

                        Resources.drawFrame(nx1 + offX, ny1 + offY, tileVal, g);
                        boolean needX = false, needY = false;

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
        drawing = false;
    }

    private static int maxNeighbor(int xOnMap, int yOnMap) {
        int tile = tileTypeAt(xOnMap, yOnMap);
        if (tile < 8)
            return tile;

        switch (tile - 8) {
            case 40:
            case 46:
                return maxNeighbor(xOnMap + 1, yOnMap + 1);
            case 42:
            case 41:
            case 48:
            case 47:
                return maxNeighbor(xOnMap + 1, yOnMap);
            case 43:
            case 45:
            case 49:
            case 51:
                return maxNeighbor(xOnMap, yOnMap + 1);
            case 44:
            case 50:
                return maxNeighbor(xOnMap, yOnMap + 1);
        }

        int highest = 0;
        for (int rowL = -1; rowL < 2; rowL++) {
            for (int colL = -1; colL < 2; colL++) {
                int neighbor = tileTypeAt(xOnMap + colL, yOnMap + rowL);
                if (neighbor > 0 && neighbor < 8) {
                    if (highest < neighbor) highest = neighbor;
                }
            }
        }
        return highest;
    }

    private static boolean hasNeighbor(int xOnMap, int yOnMap) {
        if (maxNeighbor(xOnMap, yOnMap) > 0)
            return true;
        return false;
    }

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
        return (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) ? toUnsigned(tileMap[y][x]) : 0;
    }

    public static final void update() {
        switch (state) {
            case 6:
                drawBackground();
                return;
            case 5:
                drawDartBoard();
                return;
            case 1:
                drawBoardView();
                return;
            case 3:
                int left = camera[0] - (GameCanvas.screenWidth >> 1);
                int top = camera[1] - (viewHeight >> 1);
                int right = camera[0] + (GameCanvas.screenWidth >> 1) - 1;
                int bottom = camera[1] + (viewHeight >> 1) - 1;
                drawRegion(left, top, right, bottom);
                return;
            case 2:
                restoreClip();
                return;
            case 7:
                renderTitle();
                break;
            default:
                break;
        }
    }

    private static void drawExposedStrips(int fromX, int fromY, int toX, int toY) {
        if (toX < fromX) {
            int left = toX - (T_W >> 1);
            int right = fromX - (T_W >> 1) - 1;
            drawRegion(left, toY - (T_H >> 1), right, toY + (T_H >> 1) - 1);
        } else if (toX > fromX) {
            int left = fromX + (T_W >> 1);
            int right = toX + (T_W >> 1) - 1;
            drawRegion(left, toY - (T_H >> 1), right, toY + (T_H >> 1) - 1);
        }

        if (toY < fromY) {
            int left = toX - (T_W >> 1);
            int right = toX + (T_W >> 1) - 1;
            drawRegion(left, toY - (T_H >> 1), right, fromY - (T_H >> 1) - 1);
            return;
        }
        if (toY > fromY) {
            int left = toX - (T_W >> 1);
            int right = toX + (T_W >> 1) - 1;
            drawRegion(left, fromY + (T_H >> 1), right, toY + (T_H >> 1) - 1);
        }
    }

    private static void drawAnimatedTile(int x, int y, Graphics g) {
        // The frame advances every 200 ms, so gameClock 650 shows frame 3 modulo the frame count.
        int i = gameClock / 200 % animFrames.length;
        Resources.drawFrame(x, y, animFrames[i], g);
    }

    private static void drawMap(Graphics g) {
        int px, py, type, sub;
        for (byte c = 0; c < cellCount; c = (byte) (c + 1)) {

            if (((type = cellData[5][c]) == 4 || type == 5) || heldLight == c) continue;
            int cellX = cellData[1][c];
            int cellY = cellData[0][c];

            px = (cellX * 16 - camera[0] + (GameCanvas.screenWidth >> 1));
            py = (cellY * 16 - camera[1] + (viewHeight >> 1));

            if (!isOnScreen(px, py)) continue;
            // Cells under a pushable block are not drawn. Neither are unlit type 0 or 1 cells on a tile at
            // light 0.
            if (findPushable(cellX, cellY) >= 0 || (type == 0 || type == 1) && (cellData[4][c] == 0 && tileTypeAt(cellX, cellY) < 1))
                continue;
            sub = cellData[4][c];

            if (type != 5) clipBelowCell((byte)cellX, (byte)cellY, g);

            if (type == 0) {
                if (sub == 0)
                    Resources.drawFrame(px, py, 249, g);
                else Resources.drawFrame(px, py, 248, g);
            } else if (type == 2) {
                if (sub == 0) Resources.drawFrame(px, py, 250, g);
                else {
                    Resources.drawFrame(px, py, 251, g);
                    drawAnimatedTile(px, py, g);
                }
            } else if (type == 1) {
                if (sub == 0)
                    Resources.drawFrame(px, py, 247, g);
                else {
                    Resources.drawFrame(px, py, lanternFrames[cellData[3][c] - 1], g);
                }
            }

        }
        g.setClip(0, 0, GameCanvas.screenWidth, viewHeight - 1);
    }

    private static int loadCells(byte[] bytes, int offset) {
        cellCount = bytes[offset++] + 1;
        cellData = new byte[8][cellCount];

        entityGrids = new byte[cellCount][][];
        byte c;
        int packed;
        for (c = 0; c < cellCount - 1; c = (byte)(c + 1)) {
            cellData[1][c] = bytes[offset++];
            cellData[0][c] = bytes[offset++];

            packed = toUnsigned(bytes[offset++]);
            cellData[5][c] = (byte)(packed & 7);
            cellData[4][c] = (byte)(packed >> 7);

            packed = toUnsigned(bytes[offset++]);
            cellData[2][c] = (byte)(packed & 15);
            cellData[3][c] = (byte)(packed >> 5);
            cellData[6][c] = (byte)(cellData[2][c] * 2 + 1);

            entityGrids[c] = new byte[cellData[2][c] * 2 - 1][cellData[2][c] * 2 - 1];
        }

        // One extra cell always follows the loaded ones: type 3, radius 6, off and flagged for
        // recompute. flashLight points to it.
        flashLight = c;
        cellData[5][c] = 3;
        cellData[2][c] = 6;
        cellData[3][c] = 0;
        cellData[4][c] = 0;
        cellData[7][c] = 1;

        entityGrids[c] = new byte[cellData[2][c] * 2 - 1][cellData[2][c] * 2 - 1];
        return offset;
    }

    private static byte toggleCell(int x, int y, byte onlyType) {
        byte cell;
        if ((cell = findCell(x, y, onlyType)) < 0) return (byte)-1;
        if (cellData[4][cell] == 0) cellData[4][cell] = 1;
        else cellData[4][cell] = 0;
        return cell;
    }

    /**
     * onlyType -1 matches any type; otherwise only a cell of exactly that type matches. The first
     * match wins.
     */
    private static byte findCell(int x, int y, byte onlyType) {
        for (byte idx = 0; idx < cellCount; idx = (byte)(idx + 1)) {
            if (((onlyType != -1) && onlyType != cellData[5][idx]) || cellData[1][idx] != x || cellData[0][idx] != y) continue;
            return idx;
        }

        return (byte)-1;
    }

    private static void selectCell(int x, int y, byte exclude) {
        heldLight = -1;

        for (int idx = 0; idx < cellCount; ++idx) {
            int type = cellData[5][idx];
            if (cellData[0][idx] == y && cellData[1][idx] == x && idx != exclude && (type == 0 || type == 2 || type == 1)) {
                heldLight = (byte)idx;
                if (cellData[4][idx] == 0 && (type != 2 || cellData[6][heldLight] != 0)) {
                    cellData[4][idx] = 1;
                    cellData[7][idx] = 1;
                    dirty = true;
                }

                if (cellData[3][idx] != facing && type == 1) {
                    cellData[3][idx] = facing;
                    cellData[7][idx] = 1;
                    dirty = true;
                }
                break;
            }
        }
    }

    private static boolean updateCamera() {
        camera[2] = camera[0];
        camera[3] = camera[1];
        int viewW = GameCanvas.screenWidth;
        int viewH = viewHeight;

        // X
        if (mapWidth * 16 <= viewW) camera[0] = (viewW >> 1) - 8 + 2;
        else if (playerX <= (viewW >> 1) - 8 + 2) camera[0] = (viewW >> 1) - 8 + 2;
        else if (playerX >= (mapWidth - 1) * 16 - (viewW >> 1) + 8 - 2) camera[0] = (mapWidth - 1) * 16 - (viewW >> 1) + 8 - 2;
        else camera[0] = playerX;

        // Y
        if (mapHeight * 16 <= viewH) camera[1] = (viewH >> 1) - 16 + 2;
        else if (playerY <= (viewH >> 1) - 16 + 2) camera[1] = (viewH >> 1) - 16 + 2;
        else if (playerY >= (mapHeight - 1) * 16 - (viewH >> 1) + 8 - 2) camera[1] = (mapHeight - 1) * 16 - (viewH >> 1) + 8 - 2;
        else camera[1] = playerY;

        if (camera[0] == camera[2] && camera[1] == camera[3]) return false;
        return true;
    }

    private static void clipBelowCell(byte cellX, byte cellY, Graphics g) {
        if (tileTypeAt(cellX, cellY + 1) >= 8) {
            int offset = Resources.getFrameInfo(tileTypeAt(cellX, cellY + 1) - 8, 5);
            int clipY;
            if ((clipY = (cellY + 1) * 16 - camera[1] + (viewHeight >> 1) - offset) > viewHeight - 1)
                g.setClip(0, 0, GameCanvas.screenWidth, viewHeight - 1);
            else g.setClip(0, 0, GameCanvas.screenWidth, clipY);
            return;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, viewHeight - 1);
    }

    private static void redrawAll() {
        lightChanged = true;
        if (forceRedraw) {
            for (byte i = 0; i < cellCount; i = (byte) (i + 1)) {
                redrawCell(i);
            }
        } else {
            // Without forceRedraw, only cells flagged for recompute and cells whose square contains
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
        recomputeDirtyBounds();
        needsRedraw = true;
        drawPhase = 2;
        flashFlag = true;
    }

    private static void recomputeDirtyBounds() {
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
                int gridLeft = x0;
                int gridTop = y0;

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
                            gridFlags[cy][cx] += layer[cy - gridTop][cx - gridLeft];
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

                int light = gridFlags[y][x];
                if (light > 7) light = 7;
                if (light != tileValue) {
                    tileMap[y][x] = (byte)light;
                    if (y < dirtyTop) dirtyTop = y;
                    if (y > dirtyBottom) dirtyBottom = y;
                    if (x < dirtyLeft) dirtyLeft = x;
                    if (x > dirtyRight) dirtyRight = x;
                }
                gridFlags[y][x] = 0;
            }
        }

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
        if (activeItem < 0 || cards[activeItem] != 7 || !canFire) {
            if (heldLight >= 0) {
                heldLight = -1;
                return;
            }
            selectCell(cursorX, cursorY, heldLight);
        }
        else if (ammo > 0) {
            // The cooldown is in ms. Ammo is not spent while infiniteAmmo is set.
            cooldown = 1500;
            if (!infiniteAmmo) {
                --ammo;
            }
            statusRepaints = 1;
        }
    }

    private static boolean isOnScreen(int x, int y) {
        return x >= -20 && y >= -20 &&
                x <= GameCanvas.screenWidth + 20 &&
                y <= viewHeight + 20;
    }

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

        for (byte tileY = minY; tileY < maxY; tileY++) {
            for (byte tileX = minX; tileX < maxX; tileX++) {
                if (tileTypeAt(tileX, tileY) >= 8) continue;

                byte totalCost = 0;
                byte cost;
                int[] deltas = GameScene.dirDeltaX;

                if (dir != 0) deltas = GameScene.dirDeltaY;
                for (int k = 0; k < 16; k += 4) {

                    if ((cost = (byte)computeMoveCost(
                        (byte)((tileY << 1) + deltas[k]),
                        (byte)((tileX << 1) + deltas[k + 1]),
                        (byte)((cellData[0][cell] << 1) + deltas[k + 2]),
                        (byte)((cellData[1][cell] << 1) + deltas[k + 3]),
                        cellData[3][cell], (byte)(cellData[2][cell] << 1), cellData[5][cell], cell
                    )) < cellData[2][cell] << 1) {
                        totalCost += (cellData[2][cell] - (cost >> 1));
                    }
                }

                byte offsetX = 0, offsetY = 0;
                if (cellData[1][cell] < cellData[2][cell] - 1) offsetX = (byte)(cellData[2][cell] - 1 - cellData[1][cell]);
                if (cellData[0][cell] < cellData[2][cell] - 1) offsetY = (byte)(cellData[2][cell] - 1 - cellData[0][cell]);
                int row = tileY - minY + offsetY;
                int col = tileX - minX + offsetX;
                entityGrids[cell][row][col] = (byte)(totalCost >> 2);
                if (entityGrids[cell][row][col] > currentTileSet.length - 1)
                    entityGrids[cell][row][col] = (byte)(currentTileSet.length - 1);
            }
        }
    }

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
                        // blocksLight and halfBlocksLight, and negative results (light levels) are
                        // never obstacles. Pass 1 uses the type of an enemy on the tile instead.
                        tile = toUnsigned(tileMap[row][col]) - 8;
                    } else {
                        int enemy;
                        if ((enemy = findPushable(col, row)) < 0) {
                            continue;
                        }
                        tile = toUnsigned(cellFlags[enemy]);
                    }
                    if (tile >= 0 && step != 0 && (step != 1 || selfIndex < 0 || col != cellData[1][selfIndex] || row != cellData[0][selfIndex])) {
                        if (blocksLight[tile]) {
                            result = 100;
                        } else if (halfBlocksLight[tile] && Math.abs(sx - x1) <= 1 && Math.abs(sy - y1) <= 1) {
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

  // True when the two points are within range and no blocking tile or entity lies on the line between them
  private static boolean isLineClear(int x1, int y1, int x2, int y2, int maxDist) {
    int dx = Math.abs(x1 - x2);
    int dy = Math.abs(y1 - y2);
    if (dx > maxDist || dy > maxDist) return false;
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
          idx = tileTypeAt(px >> 1, py >> 1) - 8;
        } else {
          idx = findPushable(px >> 1, py >> 1);
          // Enemy flags are read unsigned, so a byte value of 128..255 still indexes blocksLight.
          if (idx >= 0) idx = toUnsigned(cellFlags[idx]);
        }
        if (idx >= 0 && blocksLight[idx]) return false;
      }
    }
    return true;
  }

  private static void drawSeparator(int x, int y, Graphics g) {
    int w = Resources.getFrameInfo(298, 2);
    g.setClip(x, y, 6, barHeight);
    for (int i = 0; i < 6; i += w) {
      Resources.drawFrame(x + i, y, 298, g);
    }

    Resources.drawFrame(x, y, 297, g);
    Resources.drawFrame(x + 6, y, 299, g);
    g.setClip(0, viewHeight, width, barHeight);
  }

  private static void drawStatusBar(Graphics g) {
    // The bar is repainted only while hideFlag is set or statusRepaints counts down; each repaint
    // uses up one count.
    if (!hideFlag && statusRepaints <= 0) {
      return;
    } else {
      if (statusRepaints > 0) {
        statusRepaints--;
      }

      g.setColor(0);
      g.setClip(0, viewHeight, width, barHeight);
      g.fillRect(0, viewHeight, width, barHeight);
      int x = 0;
      for (x = 0; x < width; x += Resources.getFrameInfo(291, 2)) {
        Resources.drawFrame(x, viewHeight, 291, g);
      }
      drawSeparator(leftBarX, viewHeight, g);
      drawSeparator(rightBarX, viewHeight, g);
      int centerY = viewHeight + (barHeight >> 1);
      int iconHalfW = Resources.getFrameInfo(296, 2) >> 1;
      int iconHalfH = Resources.getFrameInfo(292, 2) >> 1;
      int barW = itemSectionWidth - 10 - (iconHalfW << 1);
      int gap = barW >> 1;
      int startX = width - 10 - iconHalfW;
      Resources.drawFrame(startX, centerY, 296, g);
      // The cornerSlot*, button* and counter* fields keep the on-screen rectangles of the drawn widgets
      // for later hit tests.
      cornerSlotX = width - 10 - (iconHalfW << 1);
      cornerSlotY = centerY - (Resources.getFrameInfo(296, 3) >> 1);
      cornerSlotW = Resources.getFrameInfo(296, 2);
      cornerSlotH = Resources.getFrameInfo(296, 3);
      startX = width - itemSectionWidth + gap;
      Resources.drawFrame(startX, centerY, 292, g);
      drawCellIcons(startX, centerY, activeItem, false, g);
      cardSlotX = startX - iconHalfH;
      cardSlotY = centerY - (Resources.getFrameInfo(292, 3) >> 1);
      cardSlotW = Resources.getFrameInfo(292, 2);
      cardSlotH = Resources.getFrameInfo(292, 3);
      int centerX = lampSectionX + (lampSectionWidth >> 1);
      iconHalfW = Resources.getFrameInfo(295, 2);
      iconHalfH = Resources.getFrameInfo(293, 2);
      int digitBoxH = Resources.getFrameInfo(293, 3);
      Resources.drawFrame(centerX - 3 - (iconHalfW >> 1), centerY, 295, g);
      Resources.drawFrame(centerX + 3 + (iconHalfH >> 1), centerY, 293, g);
      buttonLeftX = centerX - iconHalfW - 3;
      buttonTopY = centerY - (Resources.getFrameInfo(295, 3) >> 1);
      buttonSpan = iconHalfW + iconHalfH + 6;
      buttonHeight = Resources.getFrameInfo(295, 3);
      drawIcon(g, centerX + (iconHalfH >> 1) + 3 - 2, centerY - (digitBoxH >> 1) + 2, lampCharges);

      int centerX2 = livesSectionX + (livesSectionWidth >> 1);
      int heartW = Resources.getFrameInfo(300, 2);
      iconHalfW = Resources.getFrameInfo(294, 2);
      startX = centerX2 - ((heartW + 1) * maxLives >> 1);
      int panelX = startX - (iconHalfW + 2 >> 1);
      counterStartX = panelX;
      counterTopY = centerY - (Resources.getFrameInfo(294, 3) >> 1);
      counterSpan = (heartW + 1) * maxLives + iconHalfW + 2;
      counterHeight = Resources.getFrameInfo(300, 3);
      Resources.drawFrame(panelX, centerY, 294, g);
      int iconX = panelX + (iconHalfW + 2);

      int i = 0;
      // Draws maxLives slots: the first `lives` use sprite 300 and the rest use 301.
      for (i = 0; i < maxLives; i++) {
        int iconId = 300;
        if (i >= lives) {
          iconId = 301;
        }
        Resources.drawFrame(iconX, centerY, iconId, g);
        iconX += Resources.getFrameInfo(300, 2) + 1;
      }
    }
  }

  private static void drawIcon(Graphics g, int x, int y, int value) {
    if (value < 0 || value > 10) {
      return;
    }
    Resources.drawFrame(x, y, digitIcons[value], g);
  }

  private static void updateLayout() {
    barHeight = Resources.getFrameInfo(297, 3) + 8;
    viewHeight = height - barHeight;
    if ((viewHeight & 1) != 0) {
      viewHeight -= 1;
    }
  }

  private static void initLayout() {
    updateLayout();
    livesSectionX = 0;
    lampSectionX = livesSectionWidth;
    leftBarX = livesSectionWidth;
    rightBarX = livesSectionWidth + lampSectionWidth;
  }


  public static final int nextRandom() {
    randomSeed = (randomSeed * 25214903917L + 11L) & 0xffffffffffffL;
    return (int) (randomSeed >>> 16);
  }


  private static void addCard(byte card) {
    if (card == -1) {
      return;
    }
    if (card == 1) {
      introPending = true;
      hintPending = true;
    }
    if (card == 21) {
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
      if (runeStones > 0) {
        card = -1;
      }
      if (runeStones < 6) {
        runeStones++;
        if (runeStones == 6) {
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
      if (!canFire) {
        if (ammo > 0) {
          card = -1;
        }
      } else if (ammo < 99) {
        card = -1;
      }
      ammo += 1;
    } else if (card == 3) {
      hasMap = true;
    }
    if (card < 0 || cardCount >= cards.length - 1) {
      return;
    }
    for (int i = 0; i < cardCount; i++) {
      if (cards[i] == card) {
        return;
      }
    }
    if (cardCount == 0) {
      cards[cardCount++] = card;
      return;
    }
    int pos;
    byte prev;
    // Insert before the trailing run of cards 0 and 22..25
    for (pos = cardCount; pos > 0 && ((prev = cards[pos - 1]) == 0 || prev == 22 || prev == 23 || prev == 24 || prev == 25); pos--) {}

    for (int i = cardCount; i > pos; i--) {
      cards[i] = cards[i - 1];
    }
    cards[pos] = card;
    cardCount += 1;
    if (pos <= activeItem) {
      activeItem += 1;
    }
  }

  private static void removeCard(int value) {
    if (value == 6) {
      armor--;
      if (armor > 0) {
        statusRepaints = 1;
        return;
      }
    }
    if (value == 14) {
      actionCount--;
      if (actionCount > 0) {
        statusRepaints = 1;
        return;
      }
    }
    int index = 0;
    while (index < cardCount) {
      if (value != cards[index]) {
        index += 1;
        continue;
      }

      int j = index + 1;
      while (j < cardCount) {
        cards[index] = cards[j];
        j += 1;
        index += 1;
      }

      cardCount -= 1;
      // Freed slots are set back to -1, which drawInventory and drawCellIcons see as empty.
      cards[cardCount] = -1;
      break;
    }

    // Any real removal clears the selection; statusRepaints = 1 forces one status bar repaint.
    activeItem = -1;
    statusRepaints = 1;
  }

  private static boolean hasCard(int value) {
    for (byte index = 0; index < cardCount; index++) {
      if (value == cards[index]) {
        return true;
      }
    }

    return false;
  }


  private static void updateInventory(int elapsed) {
    if (introPending) {
      introPending = false;
      pushText(24, null, 326);
    }
    infoScrollTime += elapsed;
    // Auto-scroll of the item description: infoScrollState 1 moves infoScrollY down one pixel per 200
    // units of elapsed time, 2 moves it back up, and 0 waits 500 units at either end before turning
    // around. infoScrollMax is the overflow height set in drawInventory.
    if (infoScrollState == 1) {
      if (infoScrollTime > 200) {
        infoScrollY++;
        if (infoScrollY > infoScrollMax) {
          infoScrollY = infoScrollMax;
          infoScrollState = 0;
        }

        infoScrollTime -= 200;
      }
    } else if (infoScrollState == 2) {
      if (infoScrollTime > 200) {
        infoScrollY--;
        if (infoScrollY < 0) {
          infoScrollY = 0;
          infoScrollState = 0;
        }

        infoScrollTime -= 200;
      }
    } else if (infoScrollState == 0 && infoScrollTime > 500) {
      if (infoScrollY <= 0) {
        infoScrollState = 1;
      } else {
        infoScrollState = 2;
      }
      infoScrollTime -= 500;
    }

    int payload;
    int k;
    if (keyMask != 0 && !actionDone) {
      actionDone = true;
      if (comboPending) {
        byte card;
        if ((keyMask & 4) == 0 && (keyMask & 1) == 0) {
          if ((keyMask & 8) != 0 || (keyMask & 2) != 0) {
            for (k = 1; k < cardCount; k++) {
              payload = k + activeItem >= cardCount ? k + activeItem - cardCount : k + activeItem;
              card = cards[payload];
              if (card == comboStart) {
                activeItem = payload;
                return;
              }

              int i = 0;

              for (i = 0; i < comboTable.length; i++) {
                if (comboTable[i][0] == comboStart && comboTable[i][1] == card) {
                  activeItem = payload;
                  return;
                }
              }
            }
          }
        } else {
          for (k = 1; k < cardCount; k++) {
            payload = activeItem - k < 0 ? activeItem - k + cardCount : activeItem - k;
            card = cards[payload];
            if (card == comboStart) {
              activeItem = payload;
              return;
            }

            int i = 0;

            for (i = 0; i < comboTable.length; i++) {
              if (comboTable[i][0] == comboStart && comboTable[i][1] == card) {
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
          if (activeItem < cards.length) {
            activeItem++;
          }
        } else if ((keyMask & 1) != 0) {
          if (activeItem - visibleCols >= 0) {
            activeItem -= visibleCols;
          }
        } else if ((keyMask & 2) != 0) {
          if (activeItem == -1) {
            activeItem = 0;
          } else if (activeItem + visibleCols < cards.length) {
            activeItem += visibleCols;
          }
        }

        if (activeItem >= cardCount + visibleCols - cardCount % visibleCols && activeItem >= visibleRows * visibleCols) {
          activeItem -= visibleCols;
        }

        if (hintPending && activeItem >= 0 && cards[activeItem] == 1) {
          hintPending = false;
          pushText(237, null, 326);
        }
      }
    }

    if (doorOpen) {
      doorOpen = false;
      payload = -1;
      if (activeItem != -1) {
        payload = cards[activeItem];
      }

      int i;
      if (comboPending) {
        if (payload == comboStart) {
          comboPending = false;
          return;
        }

        for (i = 0; i < comboTable.length; i++) {
          if (comboTable[i][0] == comboStart && comboTable[i][1] == payload) {
            addCard(comboTable[i][2]);
            removeCard(comboTable[i][3]);
            if (comboTable[i][2] == -2) {
              for (k = 0; k < cardCount; k++) {
                if (cards[k] == 7) {
                  activeItem = k;
                  break;
                }
              }

              canFire = true;
            } else {
              for (k = 0; k < cardCount; k++) {
                if (cards[k] == comboTable[i][2]) {
                  activeItem = k;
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
          // firing is off; drawInventory uses the same test for its hints.
          if (comboTable[i][0] == payload && (payload != 7 || !canFire) && !hasCard(comboTable[i][2])) {
            comboPending = true;
            comboStart = payload;
            break;
          }
        }

        if (payload == 3) {
          comboPending = false;
          mapReturnScreen = inventoryReturnScreen;
          changeScreen(19, (byte) 1);
        }
      }
    }

  }


  private static void computeLayout() {
    MenuPanel panel = new MenuPanel(Resources.getString(237), width, 2);
      headerHeight = Math.max(Resources.getFrameInfo(354, 3) * 2, panel.height);
      listTopY = headerHeight + 10 + Resources.getFrameInfo(353, 3);
      listBottomY = 208 - Resources.getFrameInfo(355, 3);
      listBottomY = listBottomY - (listBottomY - listTopY) % 20;
      infoPanelHeight = Resources.getFrameInfo(353, 3);
      gridHeight = listBottomY - listTopY;
      gridWidth = width - 2 * Resources.getFrameInfo(359, 2);
      gridRemainder = gridWidth % 20;
      gridWidth -= gridRemainder;
      gridLeftX = Resources.getFrameInfo(358, 2) + (gridRemainder >> 1);
      gridRightX = width - Resources.getFrameInfo(359, 2) - (gridRemainder >> 1);
      visibleRows = gridHeight / 20;
      visibleCols = gridWidth / 20;
      infoIconId = -1;
      // menuLayoutReady makes drawInventory skip this layout pass until it is cleared.
      menuLayoutReady = true;
  }

  private static void drawInventory(Graphics g) {
    if (!menuLayoutReady) {
      computeLayout();
    }
    g.setColor(0);
    g.setClip(0, 0, width, height);
      g.fillRect(0, 0, width, height);

    MenuPanel panel;
    int stripH = Resources.getFrameInfo(354, 3);
    int stripW = Resources.getFrameInfo(354, 2);
    int startX;
    for (startX = 0; startX < width; startX += stripW) {
      Resources.drawFrame(startX, headerHeight - stripH, 354, g);
    }
    byte selected = -1;
    if (activeItem != -1) {
      selected = cards[activeItem];
    }
    String tooltip = "";
    int textId = -1;
    int priorMode = infoMode;
    infoMode = 0;


    int i;
    for (i = 0; i < tileOffsets.length; i++) {
      if (tileOffsets[i][0] == selected) {
        tooltip = Resources.getString(165);
        textId = 352;
        infoMode = 1;
      }
    }

    for (i = 0; i < comboTable.length; i++) {
      if (comboTable[i][0] == selected && (selected != 7 || !canFire) && !hasCard(comboTable[i][2])) {
        tooltip = Resources.getString(167);
        textId = 367;
        infoMode = 2;
      }
    }

    if (selected == 3) {
      tooltip = Resources.getString(165);
      textId = 352;
      infoMode = 1;
    }

    if (priorMode != infoMode) {
      actionTriggered = true;
    }

    if (actionTriggered) {
      GameController.updateSoftLabels();
      actionTriggered = false;
    }

    if (tooltip.equals("")) {
      tooltip = Resources.getString(237);
    }

    g.setColor(13158600);
    if (textId < 0) {
      panel = new MenuPanel(tooltip, width, 2);
    } else {
      panel = new MenuPanel(tooltip, width, 2, textId);
    }

    panel.draw(g, 0, 0);

    for (startX = gridLeftX; startX < gridRightX; startX += stripW) {
      Resources.drawFrame(startX, listTopY - stripH, 354, g);
    }

    int sideW = Resources.getFrameInfo(358, 2);
    int sideH = Resources.getFrameInfo(358, 3);
    for (i = 0; i < gridHeight; i += sideH) {
      Resources.drawFrame(gridLeftX - sideW, listTopY + i, 358, g);
      Resources.drawFrame(gridRightX, listTopY + i, 359, g);
    }
    int corW = Resources.getFrameInfo(356, 2);
    int corH = Resources.getFrameInfo(356, 3);
    Resources.drawFrame(gridLeftX - corW, listTopY - corH, 356, g);
    Resources.drawFrame(gridRightX, listTopY - corH, 357, g);
    g.setColor(0);
    g.fillRect(gridRightX + corW, listTopY - corH, width - (gridRightX + corW), corH);
    Resources.drawFrame(20, headerHeight + 5 + Resources.getFrameInfo(353, 5), 353, g);
    if (activeItem != -1) {
      drawCellIcons(20, headerHeight + 5 + Resources.getFrameInfo(353, 5), activeItem, false, g);
      short nameId = -1;
      if (selected != -1) {
        nameId = labelIds[selected];
      } else {
        nameId = 253;
      }

      g.setColor(13158600);
      activeCanvas = new MenuPanel(Resources.getString(nameId), width - (20 + Resources.getFrameInfo(353, 2)));
      if (cards[activeItem] != activePlayer) {
        infoScrollY = 0;
        infoScrollMax = Math.max(0, activeCanvas.height - infoPanelHeight);
        infoScrollState = 1;
        infoScrollTime = 0;
        activePlayer = cards[activeItem];
      }

      g.setClip(20 + Resources.getFrameInfo(353, 2), headerHeight + 5, activeCanvas.width, infoPanelHeight);
      activeCanvas.draw(g, 20 + Resources.getFrameInfo(353, 2), headerHeight + 5 - infoScrollY);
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

    for (startX = 0; startX < width; startX += Resources.getFrameInfo(355, 2)) {
      Resources.drawFrame(startX, listBottomY, 355, g);
    }

    i = visibleRows * visibleCols < cardCount ? 1 : 0;
    int offset = 0;
    if (i != 0) {
      offset = activeItem / visibleCols - visibleRows + 1;
      if (offset < 0) {
        offset = 0;
      }

      if (offset > 0) {
        Resources.drawFrame(width >> 1, listTopY, 360, g);
      }

      if (cardCount / visibleCols >= offset + visibleRows) {
        Resources.drawFrame(width >> 1, listBottomY, 361, g);
      }
    }

    g.setColor(13158600);

    for (i = 0; i < cards.length; i++) {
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
    int iconX = width - 2 - Resources.getFrameInfo(402, 2);
    startX = height - 2 - Resources.getFrameInfo(infoIconId, 3);
      Resources.drawFrame(iconX, startX, infoIconId, g);
  }

	/** Draw a cell's icon and the UI elements on top of it (cursor, counters, badges). */
	private static void drawCellIcons(int cellX, int cellY, int slot,
	        boolean showSelection, Graphics g) {
		if (slot < 0) return;
		byte actorType = cards[slot];
		if(showSelection&&slot==activeItem)
		{
			Resources.drawFrame(cellX,cellY, 363, g);
			Resources.drawFrame(cellX,cellY, 364, g);
			Resources.drawFrame(cellX,cellY, 366, g);
			Resources.drawFrame(cellX,cellY, 365, g);
		}
		if (actorType < 0) return;

		if (altIconIds[actorType] >= 0) Resources.drawFrame(cellX,cellY, altIconIds[actorType], g);
		else Resources.drawFrame(cellX,cellY, cardIcons[actorType], g);

		if(actorType==29) Resources.drawFrame(cellX,cellY,351,g);
		if(actorType==7&&canFire)drawNumber(g,cellX,cellY,ammo,-1);
		if(actorType==33&&!canFire)drawNumber(g,cellX,cellY,ammo,-1);
		if(actorType==21)drawNumber(g,cellX,cellY,bonusProgress,18);
		if(actorType==6)drawNumber(g,cellX,cellY,armor,-1);
		if(actorType==14)drawNumber(g,cellX,cellY,actionCount,-1);
		if(actorType==29)drawNumber(g,cellX,cellY,runeStones,6);
		if(showSelection&&comboPending&&comboStart==actorType)Resources.drawFrame(cellX,cellY,362,g);
	}

	/**
	 * Draw a number badge: current, or current / max.
	 * A negative {@code max} draws only {@code current}.
	 */
	private static void drawNumber(Graphics g, int cellX, int cellY,
	        int current, int max) {
		// Base offset: digit width
		int digitW = Resources.getFrameInfo(393, 2) - 1;
		int digitH = Resources.getFrameInfo(393, 3);

		int totalDigits = (current > 9) ? 2 : 1;
		if (max > 0) totalDigits += 2;  // separator + first digit of max

		int startX = cellX + (10 - (totalDigits + (max > 9 ? 1 : 0)) * digitW - 1);
		int startY = cellY + (10 - digitH);

		// current
		if (current > 9) {
			Resources.drawFrame(startX,startY,digitIcons[current/10],g);
			startX += digitW;
		}
		Resources.drawFrame(startX,startY,digitIcons[current%10],g);
		if (max < 0) return;

		// separator
		Resources.drawFrame(startX=startX+digitW,startY,digitIcons[10],g);

		// max
		startX += digitW;
		if (max > 9) {
			Resources.drawFrame(startX,startY,digitIcons[max/10],g);
			startX += digitW;
		}
		Resources.drawFrame(startX,startY,digitIcons[max%10],g);
	}

	private static void restoreClip() {
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void handleInventoryKey(int action) {
		switch (action) {
			// Two actions map to each direction bit. Bits are only ORed in here and are cleared in
			// startWipe.
			case 1: case 12: keyMask |= 1; break;
			case 2: case 18: keyMask |= 2; break;
			case 3: case 14: keyMask |= 4; break;
			case 4: case 16: keyMask |= 8; break;
			case 6:           doorOpen    = true;      break;
			case 7: case 15: comboPending = false;
				if(activeItem>=0&&cards[activeItem]==7)heldLight = -1;
				if(activeItem!=-1&&cards[activeItem]==3){
					// Saves the screen to return to. handleMapKey goes back to mapReturnScreen from
					// screen 19.
					mapReturnScreen = inventoryReturnScreen;
					changeScreen(19,(byte)1);return;
				}
				changeScreen(inventoryReturnScreen, (byte) 3); return;
		}
	}

	private static int readCellGrid(byte[] buf, int pos) {
		int cellCount = toUnsigned(buf[pos++]);
		boolean resize = cellRevealed == null;
		if (!resize && cellRevealed.length != cellCount) resize = true;
		mapIconX = new byte[cellCount];
		mapIconY = new byte[cellCount];
		cellIcon = new short[cellCount];
		if (resize) cellRevealed = new boolean[cellCount];

		for (int i = 0; i < cellCount; i++) {
			mapIconX[i] = buf[pos++];
			mapIconY[i] = buf[pos++];
			if (resize) cellRevealed[i] = false;
			cellIcon[i] = (short) (toUnsigned(buf[pos++]) << 8 | toUnsigned(buf[pos++]));
		}
		return pos;
	}

	/** Unpacks the map size and one bit per map cell. */
	private static void readMapBits(byte[] data) {
		int part=0;
		part++;
		worldMapWidth = data[0];
		part++;
		worldMapHeight = data[1];
		worldMapCells = new byte[worldMapWidth*worldMapHeight];
		for(int i=0;i<worldMapWidth*worldMapHeight;i++)
		{
			worldMapCells[i]=(byte)((data[part]&(1<<(i%8)))>>(i%8));
			if(i%8==7)part++;
		}
	}

	private static void addMarkPosition(int x, int y) {
		for(int i=0;i<worldMapMarkCount;i++)
		{
			if(worldMapMarks[i*2]==x&&worldMapMarks[i*2+1]==y)return;
		}
		worldMapMarks[worldMapMarkCount*2]=(byte)x;
		worldMapMarks[worldMapMarkCount*2+1]=(byte)y;
		worldMapMarkCount++;
	}

	private static void floodFillMap(int x,int y){
		byte i=worldMapCells[x+y*worldMapWidth];
		if(i==1){
			worldMapCells[x+y*worldMapWidth]=2;
			if(x+1<worldMapWidth)floodFillMap(x+1,y);
			if(y+1<worldMapHeight)floodFillMap(x,y+1);
			if(x>0)floodFillMap(x-1,y);
			if(y>0)floodFillMap(x,y-1);
		}
	}

	private static void updateMapHelp(int dt) {
		// A canMove request becomes exactly one dialog push. handleMapKey actions 7 and 15
		// request another one through mapHelpPending.
		if (canMove) { canMove = false; mapHelpPending = true; }
		if (mapHelpPending) {
			mapHelpPending = false;
			int[] dialogIds= {129, 130, 131, 132, 133, 134, 135};
			int[] soundIds = {379, 381, 382, 377, 380, 378, 383};
			pushMessages(dialogIds, null, soundIds);
		}
	}

	private static void drawMapScreen(Graphics g) {
		g.setClip(0,0,GameCanvas.width,GameCanvas.height);
		drawWrapped(g,GameCanvas.width>>1,GameCanvas.height>>1,0,0);
		String txt = Resources.getString(166);
		final MenuPanel panel = new MenuPanel(txt,GameCanvas.width,2);
		g.setColor(0xC8C8C8);
		panel.paint(g, 0, 0);
		if(softLabelsStale){
			GameController.updateSoftLabels();
			softLabelsStale=false;
		}
		renderBottomRightHud(g);
	}

	private static void drawBoardView() {
		final Graphics g = screenGraphics;
		for(int i=0;i<worldMapMarkCount;i++)floodFillMap(worldMapMarks[i*2],worldMapMarks[i*2+1]);

		g.setColor(0x000000);
		g.setClip(0, 0,GameCanvas.width,GameCanvas.height);
		g.fillRect(0, 0,GameCanvas.width,GameCanvas.height);
		String txt = Resources.getString(166);
		final MenuPanel panel = new MenuPanel(txt,GameCanvas.width,2);
		int stripH=Resources.getFrameInfo( 368, 3 );
		int stripW=Resources.getFrameInfo( 368, 2 );
		int stripX=0;
		int by=Math.max(6,panel.height - stripH);
		while( stripX < GameCanvas.width ){
			Resources.drawFrame(stripX,by,368,g);
			stripX+=stripW;
		}
		boardTop = by+Resources.getFrameInfo(368,3)+Resources.getFrameInfo(375,3)+6;
		int bW=worldMapWidth*4;
		int bH=worldMapHeight*4;
		int bL=(GameCanvas.width>>1)-(bW>>1);
		boardLeft=bL;
		boardRight=bL+bW;
		boardBottom=boardTop+bH;
		int color0 = 15197903;
		int color1 = 12040119;
		int color2 = 8552537;
		for(int i=0;i<worldMapWidth*worldMapHeight;i++){
			if(worldMapCells[i]==0)g.setColor(color0);
			else if(worldMapCells[i]==1)g.setColor(color1);
			else g.setColor(color2);
			g.fillRect((i%worldMapWidth)*4+bL,(i/worldMapWidth)*4+boardTop,4,4);
		}
		by=boardTop;
		int edgeW=Resources.getFrameInfo(375,2);
		int edgeH=Resources.getFrameInfo(375,3);
		while(by<boardBottom){
			Resources.drawFrame(bL-edgeW,by,373,g);
			Resources.drawFrame(boardRight,by,374,g);
			by+=edgeH;
		}
		bL=boardLeft;
		while(bL<boardRight){
			Resources.drawFrame(bL,boardTop-edgeH,375,g);
			Resources.drawFrame(bL,boardBottom,376,g);
			bL+=edgeH;
		}
		int cornerW=Resources.getFrameInfo(371,2);
		int cornerH=Resources.getFrameInfo(371,3);
		int cornerInsetX=cornerW-Resources.getFrameInfo(375,2);
		int cornerInsetY=cornerH-Resources.getFrameInfo(375,3);
		Resources.drawFrame(boardLeft-cornerW+cornerInsetX,boardTop-cornerH+cornerInsetY, 369, g);
		Resources.drawFrame(boardRight-cornerInsetX,boardTop-cornerH+cornerInsetY, 370, g);
		Resources.drawFrame(boardLeft-cornerW+cornerInsetX,boardBottom-cornerInsetY, 371, g);
		Resources.drawFrame(boardRight-cornerInsetX,boardBottom-cornerInsetY, 372, g);

		// icon 377 is drawn last, on top of the others
		int flagCount=0;
		flagPositions=new byte[cellRevealed.length*2];
		for(int i=0;i<cellRevealed.length;i++) {
			if (cellRevealed[i]) {
				if (cellIcon[i] != 377) {
					Resources.drawFrame(mapIconX[i] * 4 + boardLeft, mapIconY[i] * 4 + boardTop, cellIcon[i], g);
				}
				else{
					flagPositions[flagCount*2]=mapIconX[i];
					flagPositions[flagCount*2+1]=mapIconY[i];
					flagCount++;
				}
			}
		}
		for(int i=0;i<flagCount;i++) {
			Resources.drawFrame(flagPositions[i*2]*4+boardLeft,flagPositions[i*2+1]*4+boardTop,377,g);
		}
	}

	private static void handleMapKey(int action) {
		softLabelsStale=true;
		switch(action){
			case 6:
				changeScreen(mapReturnScreen,(byte)3);break;
			case 7:
			case 15:
				mapHelpPending=true;break;
			case 10:
				changeScreen(mapReturnScreen,(byte)3);break;
		}
	}

	private static void swapEntries(int a, int b) {
		byte tmpKind = entryKinds[a];
		int  tmpSort = entrySorts[a];
		byte tmpData = entryData[a];
		entryKinds[a] = entryKinds[b];
		entrySorts[a] = entrySorts[b];
		entryData[a]  = entryData[b];
		entryKinds[b] = tmpKind;
		entrySorts[b] = tmpSort;
		entryData[b]  = tmpData;
	}

	/** Quicksort of the draw entries in [lo, hi) by their sort key. */
	private static void sortEntries(int lo, int hi) {
		if (hi > lo + 1) {
			int pivot = entrySorts[lo];
			int left = lo + 1, right = hi;
			while (left < right) {
				if (entrySorts[left] > pivot) { swapEntries(left, --right); }
				else { left++; }
			}
			swapEntries(left - 1, lo);
			sortEntries(lo, left - 1);
			sortEntries(right, hi);
		}
	}

	private static void addEntry(byte kind, int mapX, int mapY, byte data) {
		if(!isOnScreen(mapX-camera[0]+(GameCanvas.width>>1),mapY-camera[1]+(viewHeight>>1)))return;
		final int slot = entryCount;
		if( slot == entryKinds.length ){
			return;
		}
		entryKinds[slot] = kind;
		entrySorts[slot] = mapY;
		entryData[slot] = data;
		++entryCount;
	}

	private static void drawEntries(Graphics g) {
		for( int i = 0; i < entryCount; i++ ){
			byte entryKind = entryKinds[ i ];
			if( entryKind == 0 ){
				renderPlayer( g );
			}
			else if( entryKind == 1 ){
				drawCreature( g, entryData[ i ] );
			}
			if( entryKind == 2 ){
				drawEnemy( g, entryData[ i ] );
			}
			if( entryKind == 3 ){
				drawChaser( g );
			}
			if( entryKind == 4 ){
				drawTowerLayers( g );
			}
			if( entryKind == 5 && heroMarkerShown ){
				drawHeroMarker( g );
			}
			g.setClip(0,0,GameCanvas.width,viewHeight-1);
		}
	}

	private static void collectEntries() {
		entryCount = 0;
		addEntry( (byte) 0, scrollX >> 8, scrollY >> 8, (byte) -1 );
		if( chaserActive ){
			addEntry( (byte) 3, chaserX >> 8, chaserY >> 8, (byte) -1 );
		}
		if( bossActive ){
			addEntry( (byte) 4, bossX >> 8, bossY >> 8, (byte) -1 );
		}
		if( heroMarkerShown ){
			addEntry( (byte) 5, heroX * 16, heroY * 16, (byte) -1 );
		}
		if( currentScreen != 14 && currentScreen != 15 ){
			for( byte i = 0; i < 16; i++ ){
				if( creatureState[i] != 0 ){
					addEntry( (byte) 1, creatureX[i] >> 8, creatureY[i] >> 8, i );
				}
			}
		}
		for( byte a = 0; a < 8; a++ ){
			if( animState[a] != 0 ){
				addEntry( (byte) 2, enemyX[a] >> 8, enemyY[a] >> 8, a );
			}
		}
	}

	private static void drawOverlays(Graphics g) {
		if( chaserNear ){
			drawHealthBar( g );
		}
		if( bossNear ){
			drawEnergyBar( g );
		}
	}

	private static void drawEffects(Graphics g) {
		if( bossActive ){
			for( int i = 0; i < missileActive.length; i++ ){
				if( missileActive[i] ){
					int x = ( missileX[i] >> 8 ) - camera[0] + ( GameCanvas.width >> 1 );
					int y = ( missileY[i] >> 8 ) - camera[1] + ( viewHeight >> 1 );
					int frame = ( missileTimers[i] / 200 ) % missileFrames.length;
					Resources.drawFrame( x, y, missileFrames[frame], g );
				}
			}
		}
		if( hintCount > 0 ){
			drawHints( g );
		}
		if( lineState != 0 ){
			g.setColor( 0xD34906 );
			int hintX = lineCol * 16 - camera[0] + ( GameCanvas.width >> 1 );
			int startY = lineRow * 16 - 8 - camera[1] + ( viewHeight >> 1 );
			int endY = ( lineRow + 3 ) * 16 - camera[1] + ( viewHeight >> 1 );
			g.drawLine( hintX - 1, startY, hintX + lineJitterX, endY + lineJitterY );
			if( lineState == 2 ){
				g.drawLine( hintX - 3, startY, hintX + lineJitterX, endY + lineJitterY );
			}
		}
		if( hasParticles ){
			for( int i = 0; i <= sparkAnimator.lastIndex; i++ ){
				g.setColor( 0xFFC000 );
				int px = sparkAnimator.xs[i] >> 14;
				int py = sparkAnimator.ys[i] >> 14;
				g.drawLine( px, py, px, py );
			}
		}
		if( hasTrail ){
			drawTarget( g );
		}
		if( wipeShown ){
			// 7x7 grid of black squares growing with wipeSizes
			g.setClip( 0, 0, GameCanvas.width, GameCanvas.height );
			g.setColor( 0x000000 );
			for( int i = 0; i < 7; i++ ){
				for( int j = 0; j < 7; j++ ){
					// Each square is centred in its cell and scaled by wipeSizes/16, where 16 is
					// a full cell. With wipeCellWidth 34 and a value of 8, the square is 17 px wide,
					// starting at i*34 + 17 - 8.
					int x = i * wipeCellWidth + ( wipeCellWidth >> 1 ) - ( ( wipeCellWidth >> 1 ) * wipeSizes[i][j] / 16 );
					int y = j * wipeCellHeight + ( wipeCellHeight >> 1 ) - ( ( wipeCellHeight >> 1 ) * wipeSizes[i][j] / 16 );
					int w = wipeCellWidth * wipeSizes[i][j] / 16;
					int h = wipeCellHeight * wipeSizes[i][j] / 16;
					g.fillRect( x, y, w, h );
				}
			}
			g.setClip( 0, 0, GameCanvas.width, viewHeight - 1 );
		}
	}

	private static void startWipe() {
		for( int i = 0; i < alive.length; i++ ){
			alive[i] = false;
		}
		wipeShown = true;
		inputEnabled = false;
		keyMask = 0;
		wipeActive = true;
		wipeClock = 0;
		wipeSubStep = 0;
		wipeSizes = new int[7][7];
		wipeFront = 0;
		wipeCellWidth = GameCanvas.width / 7;
		wipeCellHeight = GameCanvas.height / 7;
	}

	private static void drawHeroMarker(Graphics g) {
		int tileX = heroX * 16 - camera[0] + ( GameCanvas.width >> 1 );
		int tileY = heroY * 16 - camera[1] + ( viewHeight >> 1 );
		switch( heroMarkerPose ){
			case 0:
				Resources.drawFrame( tileX, tileY, 148, g );
				Resources.drawFrame( tileX, tileY, 145, g );
				Resources.drawFrame( tileX, tileY, 146, g );
				if( heroMarkerFrame == 0 ){
					Resources.drawFrame( tileX + heroDx, tileY + heroDy, 147, g );
				}
				else{
					Resources.drawFrame( tileX + heroDx, tileY + heroDy, 149, g );
				}
				break;
			case 1:
				Resources.drawFrame( tileX, tileY, 150, g );
				Resources.drawFrame( tileX, tileY, 151, g );
				Resources.drawFrame( tileX, tileY, 152, g );
				break;
		}
	}

	private static void updateTimers(int dt) {
		if( chaserActive ){
			updateChaser( dt );
		}
		if( bossActive ){
			updateMover( dt );
		}
		if( hasSparks ){
			collectMarkers();
		}
		if( messageCount <= 0 && alarmActive ){
			alarmActive = false;
			GameController.levelStarted = false;
			App.postCommand( 12, null );
		}
		if( fadeIn ){
			loadTarget();
		}
		if( hasTrail ){
			advanceTimer( dt );
		}
		if( hasBoard ){
			spriteTimer += dt;
			lineJitterX += nextRandom() % 3;
			if( Math.abs( lineJitterX ) > 4 ){
				lineJitterX = 0;
			}
			lineJitterY += nextRandom() % 3;
			if( Math.abs( lineJitterY ) > 4 ){
				lineJitterY = 0;
			}
			if( hasParticles ){
				spinTimer += dt;
				if( spinTimer > 200 ){
					int cx = lineCol * 16 - camera[0] + ( GameCanvas.width >> 1 ) - 3;
					int cy = ( lineRow + 3 ) * 16 - camera[1] + ( viewHeight >> 1 ) + lineJitterY;
					sparkAnimator.emit( 5, cx, cy, 20, 5, 0, 360, 300, 50 );
					spinTimer -= 200;
				}
				sparkAnimator.update( dt );
			}
			if( spriteTimer >= 6000 ){
				inputEnabled = true;
				hasBoard = false;
				hasDart = false;
				lineJitterX = 0;
				lineJitterY = 0;
				lineState = 0;
				hasParticles = false;
			}
		}
		if( heroMarkerShown ){
			switch( heroMarkerPose ){
				case 0:
					heroMarkerClock += dt;
					int speed = 500;
					// When heroMarkerShaking is set, the marker blinks every 150 units instead of 500
					// and shakes by random offsets.
					if( heroMarkerShaking ){
						speed = 150;
					}
					if( heroMarkerClock >= speed ){
						heroMarkerClock -= speed;
						heroMarkerFrame = heroMarkerFrame == 0 ? 1 : 0;
						if( heroMarkerShaking ){
							heroDx = nextRandom() % 3;
							heroDy = nextRandom() % 3;
						}
						else{
							heroDx = 0;
							heroDy = 0;
						}
					}
					break;
			}
		}
		// Wipe timing: every 20 dt is one step, and the while loop catches up several steps after
		// a long frame. Every 8 steps wipeFront grows by one, up to 12. A cell with i + j == k
		// starts growing at step 8k and gains one unit per step, so it reaches 16 at step 8k + 15.
		if( wipeShown ){
			wipeClock += dt;
			if( wipeClock >= 20 ){
				while( wipeClock >= 20 ){
					wipeClock -= 20;
					wipeSubStep++;
					if( wipeSubStep >= 8 ){
						wipeSubStep = 0;
						if( wipeFront < 12 ){
							wipeFront++;
						}
					}
					for( int i = 0; i < 7; i++ ){
						for( int j = 0; j < 7; j++ ){
							int sum = i + j;
							if( sum <= wipeFront ){
								wipeSizes[i][j]++;
							}
							// Cells behind the front (sum < wipeFront) may pass 16 and keep
							// growing. The wipe ends when a cell on the front reaches 16.
							// wipeFront stops at 12 (the sum for cell 6,6), so that cell starts
							// at step 96 and ends the wipe at step 111, about 2220 dt after
							// startWipe.
							if( wipeSizes[i][j] >= 16 ){
								if( sum < wipeFront ){
									continue;
								}
								wipeActive = false;
								inputEnabled = true;
								blackScreen = true;
								wipeShown = false;
								if( lives <= 0 ){
									GameController.levelStarted = false;
									App.postCommand( 11, null );
								}
								return;
							}
						}
					}
				}
			}
		}
	}

	private static void drawSparkLines(Graphics g) {
		for (int i = 0; i <= animator.lastIndex; i++) {
			g.setColor(0x000000);
			int px = (animator.xs[i] >> 14) - camera[0] + (GameCanvas.width >> 1);
			int py = (animator.ys[i] >> 14) - camera[1] + (viewHeight >> 1);
			g.drawLine(px, py, px, py);
		}
	}

	private static void drawHints(Graphics g) {
		for (int i = 0; i < hintCount; i++) {
			Resources.drawFrame(hintPos[i * 2] * 16 - camera[0] + (GameCanvas.width >> 1), hintPos[i * 2 + 1] * 16 - camera[1] + (viewHeight >> 1), 129, g );
		}
	}

    private static void collectMarkers() {
        for (int i = 0; i < objectCount; ++i) {
            if (objects[i][6] == 30 && objects[i][7] == 13) {
                if (hintCount >= 3) {
                    break;
                }

                hintPos[hintCount * 2] = objects[i][0];
                hintPos[hintCount * 2 + 1] = objects[i][1];
                ++hintCount;
            }
        }

        hasSparks = false;
    }

    private static void advanceTimer(int dt) {
        targetBlinkTime += dt;
        // targetBlink toggles between 1 and 0, targetBlinkDuration is how long the current state lasts, and targetBlinkTime
        // is the time spent in it.
        if (targetBlinkTime >= targetBlinkDuration) {
            targetBlinkTime = 0;
            if (targetBlink == 0) {
                targetBlink = 1;
                targetBlinkDuration = 100 + nextRandom() % 50;
            } else {
                targetBlink = 0;
                if (Math.abs(nextRandom() % 4) == 0) {
                    targetBlinkDuration = 5000 + nextRandom() % 3000;
                } else {
                    targetBlinkDuration = 100 + nextRandom() % 50;
                }
            }
        }
    }

    private static void drawTarget(Graphics g) {
        int x = targetCol * 16 - camera[0] + (screenWidth >> 1);
        int y = targetRow * 16 - camera[1] + (viewHeight >> 1);
        Resources.drawFrame(x, y, 119, g);
        if (targetBlink == 1) {
            Resources.drawFrame(x, y, 120, g);
        }

    }

    private static void loadTarget() {
        for (int i = 0; i < objectCount; ++i) {
            if (objects[i][6] == 30 && objects[i][7] == 14) {
                targetCol = objects[i][0];
                targetRow = objects[i][1];
                hasTrail = true;
            }
        }

        fadeIn = false;
    }

    private static void drawChaser(Graphics g) {
        int x = (chaserX >> 8) - camera[0] + (screenWidth >> 1);
        int y = (chaserY >> 8) - camera[1] + (viewHeight >> 1);

        short tile;
        if (defeated) {
            int top = Resources.getFrameInfo(410, 3);
            int bottom = Resources.getFrameInfo(410, 5);
            g.setClip(0, 0, screenWidth, y - bottom + top);

            // each piece starts falling once the death timer passes its delay
            for (int k = 0; k < chaserPieceFrames.length; ++k) {
                int fall;
                if ((fall = chaserDeathTimer - chaserPieceDelays[k]) < 0) {
                    fall = 0;
                }

                Resources.drawFrame(x, y + fall * fall * 10 / 2000 / 12, chaserPieceFrames[k], g);
            }

            return;
        }

        tile = 410;
        if (chaserWalking) {
            int frame = gameClock / 200 % chaserWalkFrames.length;
            tile = chaserWalkFrames[frame];
        }

        Resources.drawFrame(x, y, tile, g);
    }

    private static void drawHealthBar(Graphics g) {
        int barX = (screenWidth >> 1) - 51;
        g.setColor(0);
        g.fillRect(barX, 1, 102, 7);

        int filled;
        if ((filled = 100 * chaserHealth / 25600) > 0) {
            g.setColor(15728640);
            g.fillRect(barX + 1, 2, filled, 5);
        }

    }

    private static void updateChaser(int dt) {
        // Coming within 7 tiles of the cursor on both axes sets chaserNear, and nothing here
        // clears it.
        if (Math.abs(cursorX - chaserCol) <= 7 && Math.abs(cursorY - chaserRow) <= 7) {
            chaserNear = true;
        }

        if (defeated) {
            // After defeat only the death timer runs. Each update from 5000 ms on starts the
            // event scripts with id 8.
            chaserDeathTimer += dt;
            if (chaserDeathTimer >= 5000) {
                startEventScripts(8);
            }
            return;
        } else {
            int dx = (chaserX >> 8) - (scrollX >> 8);
            int dy = (chaserY >> 8) - (scrollY >> 8);
            // Contact means within 8 px on both axes. The 2000 ms gap from lastChaserHit keeps one
            // touch from costing more than one life.
            if (dx * dx < 64 && dy * dy < 64 && gameClock - lastChaserHit > 2000) {
                lastChaserHit = gameClock;
                lives--;
                hurtTimer = 0;
                statusRepaints = 1;
            }

            if (maxNeighbor(chaserCol, chaserRow) >= 4) {
                chaserHealth -= dt * 4;
                if (chaserHealth <= 0) {
                    defeated = true;
                    chaserDeathTimer = 0;
                    return;
                }
            } else {
                chaserHealth += dt * 4;
                if (chaserHealth > 25600) {
                    chaserHealth = 25600;
                }
            }

            // choose the next cell once the current one is reached
            if (chaserCol == chaserNextCol && chaserRow == chaserNextRow) {
                byte nextCol = chaserCol;
                byte nextRow = chaserRow;
                byte goalCol = chaserGoalCol;
                byte goalRow = chaserGoalRow;
                boolean moved = false;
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

                if (maxNeighbor(nextCol, nextRow) >= 5) {
                    nextCol = chaserCol;
                    nextRow = chaserRow;
                }

                // stuck: try a random step along one axis
                if (chaserCol == nextCol && chaserRow == nextRow) {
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

                chaserNextCol = nextCol;
                chaserNextRow = nextRow;
            }

            int moveX = ((chaserNextCol - chaserCol) * 16 << 8) * dt / 800;
            int moveY = ((chaserNextRow - chaserRow) * 16 << 8) * dt / 800;
            int newX = chaserX + moveX;
            int newY = chaserY + moveY;
            int targetX = chaserNextCol * 16 << 8;
            int targetY = chaserNextRow * 16 << 8;
            if ((chaserX > targetX || newX < targetX) && (chaserX < targetX || newX > targetX) || (chaserY > targetY || newY < targetY) && (chaserY < targetY || newY > targetY)) {
                chaserX = newX;
                chaserY = newY;
            } else {
                chaserX = targetX;
                chaserY = targetY;
                chaserCol = chaserNextCol;
                chaserRow = chaserNextRow;
                if (chaserCol == chaserNextCol && chaserRow == chaserNextRow) {
                    if (isLineClear(chaserCol << 1, chaserRow << 1, cursorX << 1, cursorY << 1, 10)) {
                        chaserGoalCol = cursorX;
                        chaserGoalRow = cursorY;
                    } else {
                        chaserGoalCol = chaserHomeCol;
                        chaserGoalRow = chaserHomeRow;
                    }
                }
            }

            // chaserWalking drives the walking animation in drawChaser. It stays set while the
            // chaser is between cells or short of its goal.
            if (chaserCol != chaserGoalCol || chaserRow != chaserGoalRow || chaserCol != chaserNextCol || chaserRow != chaserNextRow) {
                chaserWalking = true;
                return;
            }
        }

        chaserWalking = false;
    }

    private static void drawTowerLayers(Graphics g) {
        int x = (bossX >> 8) - camera[0] + (screenWidth >> 1);
        int y = (bossY >> 8) - camera[1] + (viewHeight >> 1);
        Resources.drawFrame(x, y, 421, g);
        int frame = gameClock / 200 % flashSprites.length;
        Resources.drawFrame(x, y, flashSprites[frame], g);
        frame = gameClock / 200 % flashTileA.length;
        Resources.drawFrame(x, y, flashTileA[frame], g);
        frame = gameClock / 200 % flashTileB.length;
        Resources.drawFrame(x, y, flashTileB[frame], g);
        frame = gameClock / 200 % flashTileC.length;
        Resources.drawFrame(x, y, flashTileC[frame], g);
    }

    private static void drawEnergyBar(Graphics g) {
        int barX = (screenWidth >> 1) - 51;
        g.setColor(0);
        g.fillRect(barX, 1, 102, 7);

        int filled;

        if ((filled = 100 * bossHealth / 25600) > 0) {
            g.setColor(15728640);
            g.fillRect(barX + 1, 2, filled, 5);
        }

    }

    private static void updateMover(int dt) {
        if (Math.abs(cursorX - (bossX >> 8) / 16) <= 7 && Math.abs(cursorY - (bossY >> 8) / 16) <= 7) {
            bossNear = true;
        }

        for (int k = 0; k < missileActive.length; ++k) {
            missileTimers[k] += dt;
        }

        boolean caught = false;
        int hitCol = (bossX >> 8) / 16 + 1;
        int hitRow = (bossY >> 8) / 16;
        if (cursorX <= hitCol) {
            caught = true;
        }

        for (int k = 0; k < missileActive.length; ++k) {
            if (missileActive[k]) {
                int itemCol = (missileX[k] >> 8) / 16;
                int itemRow = (missileY[k] >> 8) / 16;
                if (cursorY == itemRow && cursorX == itemCol) {
                    caught = true;
                }
            }
        }

        if (caught) {
            if (lives > 0) {
                lives = 0;
                statusRepaints = 1;
            }

            return;
        } else {
            for (byte cell = 0; cell < cellCount; ++cell) {
                if (cellData[4][cell] != 0 && cellData[2][cell] > 0 && cellData[5][cell] != 4 && cellData[5][cell] != 5 && cellData[5][cell] != 6 && cellData[1][cell] == hitCol && cellData[0][cell] == hitRow) {
                    bossHealth -= 6400;
                    cellData[4][cell] = 0;
                    cellData[7][cell] = 1;
                    dirty = true;
                    int roll;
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
                startEventScripts(12);
                return;
            } else {
                if (bossY == bossTargetY) {
                    bossX += dt * 5 / 3;
                } else {
                    byte direction = 1;
                    if (bossY > bossTargetY) {
                        direction = -1;
                    }

                    int shift = direction * dt * 5 / 3;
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
        for (slot = 0; slot < missileActive.length && missileActive[slot]; ++slot) {
            ;
        }

        if (slot == missileActive.length) {
            return;
        }

        missileActive[slot] = true;
        missileX[slot] = tx * 16 << 8;
        missileY[slot] = ty * 16 << 8;
        missileTimers[slot] = (nextRandom() >>> 1) % 200;
    }

    private static int findObjectFrame(int tx, int ty, boolean solid) {
        for (int i = 0; i < actorCount + spawnerCount; ++i) {
            int idx;
            if (i < actorCount) {
                idx = toUnsigned(actorIdx[i]);
            } else {
                idx = toUnsigned(spawnerIndices[i - actorCount]);
            }

            if ((objects[idx][4] & 2) != 0 && objects[idx][0] == tx && objects[idx][1] == ty) {
                byte type = objects[idx][6];
                if (!solid) {
                    if (type == 26 || type == 29) {
                        int code;
                        if ((code = toUnsigned(objects[idx][7]) << 8 | toUnsigned(objects[idx][8])) == 65535) {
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

    private static void startEventScripts(int eventId) {
        for (int i = 0; i < objectCount; ++i) {
            if (objects[i][6] == 30 && objects[i][7] == eventId) {
                pushEntry(i, (byte) -1);
            }
        }

    }

    private static void drawTileFrame(int idx, Graphics g) {
        if (objects[idx][6] == 11) {
            if (objects[idx][7] < 0) {
                return;
            }
            g.setColor(13881285);
        } else {
            g.setColor(9419303);
        }

        byte rx = objects[idx][0];
        byte ry = objects[idx][1];
        byte rw = objects[idx][2];
        byte rh = objects[idx][3];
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

    private static void drawSprites(Graphics g, int layer) {
        g.setClip(0, 0, screenWidth, viewHeight - 1);

        for (int i = 0; i < actorCount; ++i) {
            int idx = toUnsigned(actorIdx[i]);
            if ((objects[idx][4] & 2) != 0) {
                byte tCode = objects[idx][6];
                // Each call draws one layer: only objects whose type maps to layer in respawnTypes.
                if (respawnTypes[tCode] == layer) {
                    int spr = -1;
                    if (tCode == 10) {
                        if ((spr = objects[idx][7]) >= 0) {
                            spr = cardIcons[spr];
                        }
                    } else if (tCode == 17) {
                        byte state = objects[idx][10];
                        byte pIdx = objects[idx][7];
                        byte mIdx = objects[idx][8];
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
                            if (((tReq = objects[idx][7]) & 128) == 0) {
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
                    } else if ((spr = toUnsigned(objects[idx][7]) << 8 | toUnsigned(objects[idx][8])) == 65535) {
                        spr = -1;
                    }

                    byte bx = objects[idx][0];
                    byte by = objects[idx][1];
                    int sx = (bx * 16) - camera[0] + (screenWidth >> 1);
                    int sy = (by * 16) - camera[1] + (viewHeight >> 1);
                    if (tCode == 29) {
                        sx += objects[idx][9];
                        sy += objects[idx][10];
                    }

                    if (isOnScreen(sx, sy)) {
                        byte height = objects[idx][3];
                        if (tCode == 23 || tCode == 17 || hasNeighbor(bx, by + height - 1)) {
                            if (tCode == 10 || tCode == 11) {
                                drawTileFrame(idx, g);
                            }

                            if (spr >= 0 && findPushable(bx, by) < 0) {
                                Resources.drawFrame(sx, sy, spr, g);
                            }
                        }
                    }
                }
            }
        }
    }

    // entry header: kind in the top 3 bits, screen in the low 5 bits
    private static void recordEntry(byte kind, int target, byte screen, byte colOrLevel, byte row) {
        byte[] data = changeLog;
        int count = changeLogLength;
        byte type;

        // Each entry is one header byte plus changeSizes[kind] payload bytes, so the scan steps
        // over whole entries. screen shares the header with kind and must lie in 0 to 31.
        for (int scan = 0; scan < count; scan += 1 + changeSizes[type]) {
            byte header = data[scan];
            type = (byte) (header >>> 5 & 7);
            if ((byte) (header & 31) == screen) {
                // a show cancels a hide and vice versa
                if (toUnsigned(data[scan + 1]) == target && (type == 0 && kind == 1 || type == 1 && kind == 0)) {
                    int off = scan + 2;

                    while (off < count) {
                        data[scan++] = data[off++];
                    }

                    changeLogLength -= 2;
                    return;
                }

                if (toUnsigned(data[scan + 1]) == target && kind == type && kind == 3) {
                    data[scan + 2] = colOrLevel;
                    return;
                }

                // Kind 2 keeps one entry per screen and tile position (colOrLevel, row), and a newer
                // tile value replaces the stored one.
                if (kind == type && kind == 2 && data[scan + 2] == colOrLevel && data[scan + 3] == row) {
                    data[scan + 1] = (byte) target;
                    return;
                }

                if (type == kind && toUnsigned(data[scan + 1]) == target) {
                    if (kind == 0 || kind == 1) {
                        return;
                    }

                    if (kind == 2) {
                        if (data[scan + 2] == colOrLevel && data[scan + 3] == row) {
                            return;
                        }
                    } else if (kind == 3 && data[scan + 2] == colOrLevel) {
                        return;
                    }
                }
            }
        }

        // New entries are appended. target is stored as a byte and read back unsigned, so it must lie
        // in 0 to 255.
        data[count++] = (byte) ((kind << 5) | screen);
        data[count++] = (byte) target;
        if (kind == 2) {
            data[count++] = colOrLevel;
            data[count++] = row;
        } else if (kind == 3) {
            data[count++] = colOrLevel;
        }

        changeLogLength = count;
    }

    private static void applyCommands() {
        int pos = 0;

        while (pos < changeLogLength) {
            byte header = changeLog[pos++];
            byte kind = (byte) (header >>> 5 & 7);
            if ((byte) (header & 31) != currentScreen) {
                pos += changeSizes[kind];
            } else {
                int target = toUnsigned(changeLog[pos++]);
                switch (kind) {
                    case 0:
                        objects[target][4] |= 2;
                        break;
                    case 1:
                        objects[target][4] &= -3;
                        break;
                    case 2: {
                        byte col = changeLog[pos++];
                        byte row = changeLog[pos++];
                        tileMap[row][col] = (byte) target;
                        break;
                    }
                    case 3: {
                        byte level = changeLog[pos++];
                        cellData[2][target] = level;
                        if (level > 0) {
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

    private static void pushEntry(int target, byte slot) {
        int count = bindingCount;
        if (bindings.length == count) {
            return;
        }

        bindings[count] = (byte) target;
        bindingSteps[count] = 0;
        bindingPcs[count] = 6;
        bindingSlots[count] = slot;
        bindingCount++;
    }

    private static void runScriptStep() {
        stepAgain = false;
        if (bindingCount == 0) {
            return;
        }

        short pc = bindingPcs[bindingCount - 1];
        int target = toUnsigned(bindings[bindingCount - 1]);
        byte step = bindingSteps[bindingCount - 1];

        // drop finished entries from the top of the stack
        while (step >= objects[target][5]) {
            if (step == objects[target][5] && (objects[target][4] & 1) == 0) {
                objects[target][4] &= -3;
            }

            --bindingCount;
            if (bindingCount == 0) {
                return;
            }

            pc = bindingPcs[bindingCount - 1];
            target = toUnsigned(bindings[bindingCount - 1]);
            step = bindingSteps[bindingCount - 1];
        }

        pc = executeOpcode(target, pc);
        if (bindingCount > 0) {
            bindingPcs[bindingCount - 1] = pc;
        }
    }

    /**
     * Executes the script instruction at pos in the given script and returns
     * the position at which the script continues.
     */
    private static short executeOpcode(final int script, short pos) {
        // Each instruction is an opcode byte followed by its operands. Any instruction that does
        // not return early adds one to the current frame's counter in bindingSteps before
        // returning.
        switch (objects[script][pos++]) {
        case 1: {
            gameMode = objects[script][pos++];
            App.postCommand(21, null);
            break;
        }
        case 2: {
            int textId = toUnsigned(objects[script][pos++]);
            final int high = toUnsigned(objects[script][pos++]);
            int arg;
            if ((arg = ((high << 8) | toUnsigned(objects[script][pos++]))) == 65535) {
                arg = -1;
            }
            pushText(textId, null, arg);
            if (pos < objects[script].length) {
                if (objects[script][pos] == 2) {
                    stepAgain = true;
                }
            }
            break;
        }
        case 3: {
            lives = maxLives;
            statusRepaints = 1;
            break;
        }
        case 4: {
            final int cell = toUnsigned(objects[script][pos++]);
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
            final int cell = toUnsigned(objects[script][pos++]);
            cellRevealed[cell] = false;
            break;
        }
        case 6: {
            final byte slot;
            if ((slot = bindingSlots[bindingCount - 1]) >= 0) {
                final byte col = objects[script][pos++];
                final byte row = objects[script][pos++];
                final byte screen = objects[script][pos++];
                if (screen == currentScreen) {
                    enemyX[slot] = col * 16 << 8;
                    enemyY[slot] = row * 16 << 8;
                    enemyStartX[slot] = col;
                    enemyStartY[slot] = row;
                    enemyTargetX[slot] = col;
                    enemyTargetY[slot] = row;
                }
                else {
                    animState[slot] = 0;
                }
            }
            else {
                startCol = objects[script][pos++];
                startRow = objects[script][pos++];
                final byte screen = objects[script][pos++];
                keyMask = 0;
                hasMoved = false;
                if (currentScreen == screen) {
                    setPosition(startCol, startRow);
                }
                if (currentScreen == 14) {
                    saveState();
                }
                if (currentScreen != screen) {
                    changeScreen(screen, (byte)3);
                    // heldLight is cleared only on an actual screen change, not on a move within
                    // the same screen.
                    heldLight = -1;
                }
            }
            break;
        }
        case 7: {
            if (objects[script][pos++] == 0) {
                inputEnabled = false;
            }
            else {
                inputEnabled = true;
            }
            keyMask = 0;
            break;
        }
        case 8: {
            final byte dir = objects[script][pos++];
            final byte steps = objects[script][pos++];
            final byte slot = bindingSlots[bindingCount - 1];
            if (slot >= 0) {
                animState[slot] = dir;
                enemyStartX[slot] = (byte)((enemyX[slot] >> 8) / 16);
                enemyStartY[slot] = (byte)((enemyY[slot] >> 8) / 16);
                enemyTargetX[slot] = enemyStartX[slot];
                enemyTargetY[slot] = enemyStartY[slot];
                if (dir == 3) {
                    enemyTargetX[slot] -= steps;
                }
                else if (dir == 1) {
                    enemyTargetX[slot] += steps;
                }
                else if (dir == 4) {
                    enemyTargetY[slot] -= steps;
                }
                else if (dir == 2) {
                    enemyTargetY[slot] += steps;
                }
            }
            else {
                keyMask = 0;
                autoDir = dir;
                autoSteps = steps;
                // Direction 5 presses the action key whatever the step count. Any direction of 5 or more,
                // or any positive step count, starts automatic movement. Otherwise the hero only
                // turns to face the given direction.
                if (autoDir >= 5 || autoSteps > 0) {
                    if (autoDir == 5) {
                        firePending = true;
                        activeItem = -1;
                        statusRepaints = 1;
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
            final byte col = objects[script][pos++];
            final byte row = objects[script][pos++];
            byte screen = objects[script][pos++];
            final byte tile = objects[script][pos++];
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
            final byte card = objects[script][pos++];
            if (tileTypeAt(objects[script][0], objects[script][1]) < 1) {
                bindingSteps[bindingCount - 1] = 100;
                return pos;
            }
            objects[script][4] &= 0xFFFFFFFD;
            if (card >= 0) {
                final String[] args;
                (args = new String[1])[0] = Resources.getString(labelIds[card]);
                pushText(238, args, cardIcons[card]);
                addCard(card);
            }
            break;
        }
        // If the high bit of the code is set, the test is inverted: it passes when the active item
        // is not the given item. Otherwise item 29 also needs runeStones of at least 6.
        case 11: {
            final byte code = objects[script][pos++];
            boolean passed = false;
            final byte item = (byte)(code & 0x7F);
            if (code != item) {
                if (activeItem < 0 || cards[activeItem] != item) {
                    passed = true;
                }
            }
            else if (activeItem >= 0 && cards[activeItem] == item) {
                passed = true;
                if (cards[activeItem] == 29 && runeStones < 6) {
                    passed = false;
                }
            }
            if (!passed) {
                bindingSteps[bindingCount - 1] = 100;
                return pos;
            }
            break;
        }
        case 12: {
            final byte reward;
            if ((reward = objects[script][pos]) == 0) {
                modeAfterMessage = 5;
                dartsUnlocked = true;
                pushText(168, null, -1);
            }
            else if (reward == 1) {
                modeAfterMessage = 6;
                wormUnlocked = true;
                pushText(168, null, -1);
            }
            else if (reward == 2) {
                modeAfterMessage = 7;
                pongUnlocked = true;
                pushText(168, null, -1);
            }
            bindingCount = 0;
            return 0;
        }
        case 13: {
            final byte high = objects[script][pos++];
            final byte low = objects[script][pos++];
            bannerFrame = (toUnsigned(high) << 8) | toUnsigned(low);
            if (bannerFrame == 65535) {
                bannerFrame = -1;
            }
            final byte count = objects[script][pos++];
            for (int i = 0; i < count; ++i) {
                pushText(toUnsigned(objects[script][pos++]), null, -1);
            }
            bannerLoaded = false;
            bannerReturnScreen = currentScreen;
            initialPhase = 4;
            if (bannerFrame >= 0) {
                changeScreen(21, (byte)4);
            }
            else {
                state = 4;
                blackScreen = true;
                GameController.updateSoftLabels();
            }
            break;
        }
        case 14: {
            final byte spawnX = objects[script][pos++];
            final byte spawnY = objects[script][pos++];
            final byte spawnType = objects[script][pos++];
            final byte spawnArg;
            final byte maskedArg;
            if ((maskedArg = (byte)((spawnArg = objects[script][pos++]) & 0x7F)) != spawnArg) {
                spawnCreature(spawnX, spawnY, spawnType, maskedArg);
                break;
            }
            spawnEnemy(spawnX, spawnY, spawnType, spawnArg);
            break;
        }
        case 15: {
            final byte markX = objects[script][pos++];
            final byte markY = objects[script][pos++];
            addMarkPosition(markX, markY);
            break;
        }
        case 19: {
            final byte card = objects[script][pos++];
            removeCard(card);
            break;
        }
        case 18: {
            if (objects[script][pos] == 1) {
                objects[script][pos++]--;
            }
            else {
                if (objects[script][pos] > 0) {
                    objects[script][pos]--;
                }
                bindingSteps[bindingCount - 1] = 100;
                return pos;
            }
            break;
        }
        case 16:
        case 24:
        case 26:
        case 28:
        case 29: {
            pos += letterOffsets[objects[script][pos - 1]];
            break;
        }
        case 20: {
            final int target = toUnsigned(objects[script][pos++]);
            byte screen;
            if (((screen = objects[script][pos++]) & 0x80) != 0x0) {
                screen &= 0x7F;
                recordEntry((byte)0, target, screen, (byte)0, (byte)0);
            }
            if (currentScreen == screen) {
                objects[target][4] |= 0x2;
                break;
            }
            break;
        }
        case 21: {
            final int target = toUnsigned(objects[script][pos++]);
            byte screen;
            if (((screen = objects[script][pos++]) & 0x80) != 0x0) {
                screen &= 0x7F;
                recordEntry((byte)1, target, screen, (byte)0, (byte)0);
            }
            if (currentScreen == screen) {
                objects[target][4] &= 0xFFFFFFFD;
                break;
            }
            break;
        }
        case 17: {
            final byte cell = objects[script][pos++];
            byte screen = objects[script][pos++];
            final byte size = objects[script][pos++];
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
        // This toggles the cell. Switching it off banks one lampCharges, and switching it on
        // spends one. With none banked, an off cell stays off, yet the sound still plays.
        case 23: {
            final byte cell = (byte)(objects[script][pos++] & 0x7F);
            if (cellData[4][cell] == 1) {
                ++lampCharges;
                cellData[4][cell] = 0;
                cellData[7][cell] = 1;
                dirty = true;
            }
            else if (lampCharges > 0) {
                --lampCharges;
                cellData[4][cell] = 1;
                cellData[7][cell] = 1;
                dirty = true;
            }
            statusRepaints = 1;
            break;
        }
        // This acts as a call. The resume position is stored in bindingPcs and the caller's
        // counter advanced before pushEntry adds the new frame. The return value 6 is where the
        // pushed script starts.
        case 22: {
            final byte target = objects[script][pos++];
            bindingPcs[bindingCount - 1] = pos;
            ++bindingSteps[bindingCount - 1];
            byte slot;
            if ((slot = bindingSlots[bindingCount - 1]) >= 0 && (objects[target][4] & 0x40) == 0x0) {
                slot = -1;
            }
            pushEntry(target, slot);
            return 6;
        }
        case 25: {
            addCard((byte)33);
            addCard((byte)33);
            pushText(234, null, -1);
            lives = maxLives;
            break;
        }
        case 27: {
            final byte mode = objects[script][pos++];
            final byte index = objects[script][pos++];
            alive[index] = true;
            if (mode == 0) {
                alive[index] = false;
                break;
            }
            if (mode == 1) {
                hintX[index] = objects[script][pos++];
                hintDir[index] = objects[script][pos++];
                hintY[index] = objects[script][pos++];
                pinned[index] = false;
                break;
            }
            hintX[index] = objects[script][pos++];
            pinned[index] = true;
            break;
        }
        case 30: {
            final byte event = objects[script][pos++];
            switch (event) {
            case 0: {
                // lineState is a state of 0, 1 or 2. Event 0 moves 0 or 2 to 1, event 1 moves 1 to
                // 2, and event 3 moves 2 to 1. Each transition also reloads the coordinates from
                // header bytes 0 and 1.
                if (lineState == 0 || lineState == 2) {
                    lineState = 1;
                    lineCol = objects[script][0];
                    lineRow = objects[script][1];
                    break;
                }
                break;
            }
            case 1: {
                if (lineState == 1) {
                    lineState = 2;
                    lineCol = objects[script][0];
                    lineRow = objects[script][1];
                    break;
                }
                break;
            }
            case 2: {
                chaserHomeCol = objects[script][0];
                chaserHomeRow = objects[script][1];
                chaserX = chaserHomeCol * 16 << 8;
                chaserY = chaserHomeRow * 16 << 8;
                chaserCol = (chaserNextCol = (chaserGoalCol = chaserHomeCol));
                chaserRow = (chaserNextRow = (chaserGoalRow = chaserHomeRow));
                chaserNear = false;
                chaserHealth = 25600;
                chaserActive = true;
                chaserWalking = false;
                defeated = false;
                lastChaserHit = 0;
                chaserDeathTimer = 0;
                break;
            }
            case 3: {
                if (lineState == 2) {
                    lineState = 1;
                    lineCol = objects[script][0];
                    lineRow = objects[script][1];
                    break;
                }
                break;
            }
            case 4: {
                if (lineState != 2 || hasCard(29) || hasCard(32)) {
                    pushText(58, null, -1);
                    bindingSteps[bindingCount - 1] = 100;
                    break;
                }
                hasDart = true;
                spriteTimer = 0;
                hasBoard = true;
                inputEnabled = false;
                spinTimer = 0;
                sparkAnimator = new Animator(60, 0, 0, 0, 0, 2);
                hasParticles = true;
                break;
            }
            case 5: {
                heroX = objects[script][0];
                heroY = objects[script][1];
                heroMarkerShown = !heroMarkerShown;
                heroMarkerClock = 0;
                break;
            }
            case 6: {
                heroMarkerPose = ((heroMarkerPose == 1) ? 0 : 1);
                break;
            }
            case 7: {
                startWipe();
                break;
            }
            case 8: {
                chaserActive = false;
                chaserNear = false;
                break;
            }
            case 9: {
                heroMarkerShaking = true;
                break;
            }
            case 10: {
                bossX = objects[script][0] * 16 << 8;
                bossY = objects[script][1] * 16 << 8;
                bossTargetY = bossY;
                bossHomeY = objects[script][1];
                bossNear = false;
                bossHealth = 25600;
                bossActive = true;
                break;
            }
            case 11: {
                spawnEntity(objects[script][0], objects[script][1]);
                break;
            }
            case 12: {
                bossActive = false;
                bossNear = false;
                for (int i = 0; i < missileActive.length; ++i) {
                    missileActive[i] = false;
                }
                break;
            }
            case 13: {
                if (hintCount < 3) {
                    hintPos[hintCount * 2] = objects[script][0];
                    hintPos[hintCount * 2 + 1] = objects[script][1];
                    ++hintCount;
                    break;
                }
                break;
            }
            case 14: {
                hasTrail = true;
                targetBlinkDuration = 5000;
                targetBlink = 0;
                targetBlinkTime = 0;
                targetCol = objects[script][0];
                targetRow = objects[script][1];
                break;
            }
            case 15: {
                exiting = true;
                doorAnimStart = gameClock;
                keyMask = 0;
                inputEnabled = false;
                autoRepeat = false;
                break;
            }
            case 16: {
                entering = true;
                doorAnimStart = gameClock;
                keyMask = 0;
                inputEnabled = false;
                autoRepeat = false;
                break;
            }
            case 17: {
                showStats();
                blackScreen = true;
                alarmActive = true;
                pushText(245, null, -1);
                if (dartsUnlocked) {
                    pushText(247, null, -1);
                }
                if (wormUnlocked) {
                    pushText(248, null, -1);
                }
                if (pongUnlocked) {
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
        ++bindingSteps[bindingCount - 1];
        return pos;
    }

    /**
     * Reads the object table starting at pos: an unsigned count, then that many records copied
     * into objects. Returns the position just after the last record. Each record needs at
     * least one parameter, since byte 6, the first parameter's type byte, is read as the object
     * type.
     */
    private static int loadObjects(byte[] data, int pos) {
        int count = toUnsigned(data[pos++]);
        objectCount = count;
        objects = new byte[count][];
        triggered = new boolean[count];
        for (int obj = 0; obj < count; obj++) {
            // six header bytes, then the parameters
            int size = 6;
            byte paramCount = data[pos + 5];
            for (int k = 0; k < paramCount; k++) {
                size += objectSize(data, pos + size) + 1;
            }
            objects[obj] = new byte[size];
            for (int k = 0; k < size; k++) {
                objects[obj][k] = data[pos + k];
            }
            triggered[obj] = false;
            pos += size;
        }
        return pos;
    }

    /**
     * Two passes: the first counts each kind so the arrays are sized exactly, the second fills
     * them. A kind with no objects gets null, so readers must loop on the count, not on the array.
     * One object can be in actorIdx and in one of the other lists at the same time.
     */
    private static void buildIndexTables() {
        int spawners = 0;
        int events = 0;
        int respawns = 0;
        int endPoints = 0;
        for (int objIter = 0; objIter < objectCount; objIter++) {
            byte type;
            if ((type = objects[objIter][6]) == 24) {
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
        actorCount = respawns;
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
            actorIdx = null;
        } else {
            actorIdx = new byte[respawns];
        }
        int nextSpawner = 0, nextEvent = 0, nextActor = 0, nextEndPoint = 0;
        for (int objIter = 0; objIter < objectCount; objIter++) {
            byte type;
            if ((type = objects[objIter][6]) == 24) {
                eventIndices[nextEvent++] = (byte) objIter;
            }
            if (type == 16) {
                spawnerIndices[nextSpawner++] = (byte) objIter;
            }
            if (type == 28) {
                endPointIndices[nextEndPoint++] = (byte) objIter;
            }
            if (respawnTypes[type] >= 0) {
                actorIdx[nextActor++] = (byte) objIter;
            }
        }
    }

    /**
     * Returns the payload length of the parameter whose type byte is at pos, not counting that
     * byte. letterOffsets gives the fixed lengths; a negative entry marks a type sized from its
     * contents.
     */
    private static int objectSize(byte[] data, int pos) {
        byte type = data[pos++];
        int result;
        if ((result = letterOffsets[type]) >= 0) {
            return result;
        }
        if (type == 13) {
            result = 2 + (1 + data[pos + 2]);
        } else if (type == 27) {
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
            if ((objects[j][4] & 2) != 0) {
                byte[] entry = objects[j];
                // remaining time, stored big-endian in bytes 7..10
                int remaining;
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

    private static void checkEndPoints() {
        for (int i = 0; i < endPointCount; i++) {
            int j = toUnsigned(endPointIndices[i]);
            if ((objects[j][4] & 2) != 0) {
                byte t = objects[j][7];
                int current = maxNeighbor(objects[j][0], objects[j][1]);
                if ((t != 0 || current == 0) && t <= current) {
                    pushEntry(j, (byte) -1);
                    objects[j][4] &= ~2;
                }
            }
        }
    }

    private static void updateTriggers() {
        for (int i = 0; i < spawnerCount; i++) {
            int j = toUnsigned(spawnerIndices[i]);
            if ((objects[j][4] & 2) != 0) {
                byte[] entry = objects[j];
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
                            if (findPushable(col, row) >= 0) {
                                pressed = true;
                            }
                        }
                    }
                }
                if (cursorX >= left && cursorY >= top && cursorX <= left + width - 1 && cursorY <= top + height - 1) {
                    pressed = true;
                }
                for (int s = 0; s < cellCount - 1; s++) {
                    byte segX = cellData[1][s];
                    byte segY = cellData[0][s];
                    if (segX >= left && segY >= top && segX <= left + width - 1 && segY <= top + height - 1) {
                        pressed = true;
                    }
                }
                byte targetX = entry[7];
                byte targetY = entry[8];
                if (!pressed) {
                    if (findCell(targetX, targetY, (byte) -1) >= 0) {
                        pressed = true;
                    }
                    if (findPushable(targetX, targetY) >= 0) {
                        pressed = true;
                    }
                }
                if (pressed) {
                    if (triggered[j]) {
                        continue;
                    }
                    pushEntry(j, (byte) -1);
                    // remember the tile under the target and clear it
                    entry[9] = tileMap[targetY][targetX];
                    tileMap[targetY][targetX] = 0;
                    triggered[j] = true;
                } else {
                    if (!triggered[j]) {
                        continue;
                    }
                    tileMap[targetY][targetX] = entry[9];
                    triggered[j] = false;
                }
                enqueue(targetX, targetY);
                dirty = true;
            }
        }
    }

    private static boolean hitObjects(int col, int row, int dir, boolean touchStart, byte slot) {
        boolean hit = false;
        for (int i = 0; i < objectCount; i++) {
            byte flags;
            byte type;
            // Types 16, 28 and 24 are handled by updateTriggers, checkEndPoints and tickTimers, so
            // they are left out here.
            if (((flags = objects[i][4]) & 2) != 0 && (type = objects[i][6]) != 16 && type != 28
                    && type != 24) {
                if (touchStart) {
                    // On a touch start, only objects with bit 0x80 of byte 4 set are considered,
                    // and objects already listed in bindings are skipped.
                    if ((flags & ~0x7f) == 0) {
                        continue;
                    }
                    boolean isThreaded = false;
                    for (int j = 0; j < bindingCount; j++) {
                        if (toUnsigned(bindings[j]) == i) {
                            isThreaded = true;
                            break;
                        }
                    }
                    if (isThreaded) {
                        continue;
                    }
                }
                // Bit 0x40 picks which slots an object answers: with it set, only slot >= 0;
                // without it, only slot < 0.
                if (((flags & 0x40) != 0 || slot < 0) && ((flags & 0x40) == 0 || slot >= 0)) {
                    byte ox = objects[i][0];
                    byte oy = objects[i][1];
                    byte ow = objects[i][2];
                    byte oh = objects[i][3];
                    // Type 10 also needs hasNeighbor at its origin. dir is a 1-based index into
                    // triggerMasks; zero or below matches any mask.
                    if ((type != 10 || hasNeighbor(ox, oy)) && col >= ox && row >= oy && col <= ox + ow - 1
                            && row <= oy + oh - 1 && (dir <= 0 || (flags & triggerMasks[dir - 1]) != 0)) {
                        pushEntry(i, slot);
                        hit = true;
                    }
                }
            }
        }
        return hit;
    }

    private static void showStats() {
        String title = pickRank();
        int seconds;
        int hours = (seconds = playTime / 1000) / 3600;
        int rest;
        int minutes = (rest = seconds - hours * 60 * 60) / 60;
        String elapsed = new StringBuffer().append(hours).append("h ").append(minutes).append("m ")
                .append(rest - minutes * 60).append("s").toString();
        String[] params = new String[7];
        params[0] = elapsed;
        params[1] = new StringBuffer().append("").append(killCount).toString();
        params[2] = new StringBuffer().append("").append(moveCount).toString();
        params[3] = new StringBuffer().append("").append(dartsBest).toString();
        params[4] = new StringBuffer().append("").append(pongBest).toString();
        params[5] = new StringBuffer().append("").append(wormBest).toString();
        params[6] = title;
        pushText(246, params, -1);
    }

    private static String pickRank() {
        int i = 0;
        for (int k = 0; k < 6; k++) {
            if (killCount > blockLimits[k]) {
                i = k;
                break;
            }
        }
        for (int k = 0; k < 6; k++) {
            if (moveCount < moveLimits[k]) {
                i += k;
                break;
            }
        }
        for (int k = 0; k < 6; k++) {
            if (dartsBest > scoreLimits[k]) {
                i += k;
                break;
            }
        }
        for (int k = 0; k < 6; k++) {
            if (pongBest > timerLimits[k]) {
                i += k;
                break;
            }
        }
        for (int k = 0; k < 6; k++) {
            if (wormBest > matchLimits[k]) {
                i += k;
                break;
            }
        }
        int rank;
        if ((rank = (i + 3) / 5) > ranks.length - 1) {
            rank = ranks.length - 1;
        }
        return ranks[rank];
    }

    private static void drawMarkers(Graphics g, boolean hud) {
        // With hud false only board hints are drawn; with it true only HUD hints are drawn.
        for (int i = 0; i < alive.length; i++) {
            if (alive[i]) {
                if (!pinned[i] && !hud) {
                    int screenX = hintX[i] * 16 - 8 - camera[0] + (WIDTH >> 1);
                    int screenY = hintY[i] * 16 - 8 - camera[1] + (viewHeight >> 1);
                    int swing;
                    // This is a triangle wave over one second. gameClock / 50 % 20 runs from 0 to
                    // 19 and folds back above 10, so gameClock 750 gives 15 and a swing of 5
                    // pixels.
                    if ((swing = gameClock / 50 % 20) > 10) {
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
                    Resources.drawFrame(screenX, screenY, hintFrames[hintDir[i] - 1], g);
                } else if (pinned[i] && hud) {
                    statusRepaints = 1;
                    // blinking frame around the HUD slot
                    if (gameClock % 500 <= 300) {
                        int boxX;
                        int boxY;
                        int boxW;
                        int boxH;
                        if (hintX[i] == 0) {
                            boxX = slotX0;
                            boxY = buttonTopY;
                            boxW = buttonSpan;
                            boxH = buttonHeight;
                        } else if (hintX[i] == 1) {
                            boxX = counterStartX;
                            boxY = counterTopY;
                            boxW = counterSpan;
                            boxH = counterHeight;
                        } else if (hintX[i] == 2) {
                            boxX = cardSlotX;
                            boxY = cardSlotY;
                            boxW = cardSlotW;
                            boxH = cardSlotH;
                        } else {
                            boxX = cornerSlotX;
                            boxY = cornerSlotY;
                            boxW = cornerSlotW;
                            boxH = cornerSlotH;
                        }
                        boxX--;
                        boxY--;
                        boxW += 2;
                        boxH += 2;
                        g.setColor(10625305);
                        g.fillRect(boxX, boxY, boxW, 1);
                        g.fillRect(boxX, boxY, 1, boxH);
                        g.fillRect(boxX, boxY + boxH - 1, boxW, 1);
                        g.fillRect(boxX + boxW - 1, boxY, 1, boxH);
                    }
                }
            }
        }
    }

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
        totalHeight -= 2;
        int dotsHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() + 4;
        if (height + 8 > GameCanvas.HEIGHT - dotsHeight * 2) {
            height = GameCanvas.HEIGHT - dotsHeight * 2 - 8;
        }
        panelItems = items;
        topPad = height;
        panelWidth = width;
        panelTop = 0;
        right = height;
        int upHeight = arrowUpSprite != -1 ? Resources.getFrameInfo(arrowUpSprite, 3) + 2 : 0;
        int downHeight = arrowDownSprite != -1 ? Resources.getFrameInfo(arrowDownSprite, 3) + 2 : 0;
        // leave room for the scroll arrows when the items do not fit
        if (totalHeight > right) {
            panelTop += upHeight;
            right -= upHeight + downHeight;
            maxScroll = totalHeight - right;
        } else {
            maxScroll = 0;
        }
        scrollOffset = 0;
        KeyInput.reset();
        idle = false;
        statusRepaints = 1;
    }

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
            if (arrowUpSprite != -1 && scrollOffset > 0) {
                int cx = x + (panelWidth >> 1) + Resources.getFrameInfo(arrowUpSprite, 4) - (Resources.getFrameInfo(arrowUpSprite, 2) >> 1);
                int cy = y + Resources.getFrameInfo(arrowUpSprite, 5);
                Resources.drawFrame(cx, cy, arrowUpSprite, g);
            }
            if (arrowDownSprite != -1 && scrollOffset < maxScroll) {
                int cx = x + (panelWidth >> 1) + Resources.getFrameInfo(arrowDownSprite, 4) - (Resources.getFrameInfo(arrowDownSprite, 2) >> 1);
                int cy = y + topPad - Resources.getFrameInfo(arrowDownSprite, 5) - Resources.getFrameInfo(arrowDownSprite, 3);
                Resources.drawFrame(cx, cy, arrowDownSprite, g);
            }
        }
        g.setClip(x, y + panelTop, panelWidth, right);
        int itemY = y + panelTop;
        for (int i = 0; i < panelItems.length; i++) {
            int bx;
            if ((panelItems[i].flags & 2) != 0) {
                bx = x + (panelWidth - panelItems[i].width >> 1);
            } else {
                bx = x;
            }
            panelItems[i].paint(g, bx, itemY - scrollOffset);
            itemY += panelItems[i].height + 2;
        }
    }

    private static void drawPanel(Graphics g) {
        int bx = (WIDTH - panelWidth >> 1) - 4;
        int by;
        // Position depends on state. State 3 centres the panel in the board view; state 4 with
        // bannerFrame >= 0 places it at y 89; otherwise it is centred on the whole screen.
        if (state == 3) {
            by = (viewHeight - topPad >> 1) - 4;
        } else if (state == 4 && bannerFrame >= 0) {
            by = 89;
        } else {
            by = (GameCanvas.HEIGHT - topPad >> 1) - 4;
        }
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
        g.setClip(0, 0, WIDTH, GameCanvas.HEIGHT);
    }

    public static final void dismissMessage() {
        if (messageCount > 0) {
            int i = 0;
            // modeAfterMessage is applied once, on the first dismissal, then reset to -1.
            if (modeAfterMessage >= 0) {
                setMode(modeAfterMessage);
                modeAfterMessage = -1;
            }
            // messageQueue[0] is the current message. Shift the rest forward and null the freed
            // slots.
            for (; i < messageCount - 1; i++) {
                messageQueue[i] = messageQueue[i + 1];
            }
            for (; i < messageQueue.length; i++) {
                messageQueue[i] = null;
            }
            messageCount--;
            statusRepaints = 3;
            if (messageCount > 0) {
                showCurrentMessage();
                return;
            }
            messageShown = false;
            paused = false;
            KeyInput.reset();
            idle = true;
        }
    }

    /**
     * Shows messageQueue[0], capping its height to the room available in the current state. Sets
     * keyMask to 0 so no pending key acts on the new message.
     */
    private static void showCurrentMessage() {
        if (messageCount > 0) {
            int height = 0;
            for (int i = 0; i < messageQueue[0].length; i++) {
                height += messageQueue[0][i].height + (i > 0 ? 2 : 0);
            }
            if (state == 3) {
                if (height > viewHeight - 4 - 4) {
                    height = viewHeight - 4 - 4;
                }
            } else if (state == 4 && bannerFrame >= 0) {
                if (height > GameCanvas.HEIGHT - 93 - 12) {
                    height = GameCanvas.HEIGHT - 93 - 12;
                }
            } else if (height > GameCanvas.HEIGHT) {
                height = GameCanvas.HEIGHT;
            }
            showItems(messageQueue[0], height);
            messageShown = true;
            paused = true;
            keyMask = 0;
        }
    }

    private static void pushText(int translationId, String[] args, int imageID) {
        String msg;
        if (args == null) {
            msg = Resources.getString(translationId);
        } else {
            msg = Resources.formatString(translationId, args);
        }
        MenuPanel[] panel = new MenuPanel[1];
        if (imageID >= 0) {
            panel[0] = new MenuPanel(msg, WIDTH - (32 >> 1), 2, imageID);
        } else {
            panel[0] = new MenuPanel(msg, WIDTH - (32 >> 1), 2);
        }
        // When the queue is full, messageCount stays on the last slot, so each further push
        // overwrites the newest message.
        messageQueue[messageCount] = panel;
        if (messageCount < messageQueue.length - 1) {
            messageCount++;
        }
    }

    private static void pushMessages(int[] translationIds, String[][] args, int[] imageIDs) {
        MenuPanel[] panel = new MenuPanel[translationIds.length];
        for (int i = 0; i < translationIds.length; i++) {
            String msg;
            if (args == null) {
                msg = Resources.getString(translationIds[i]);
            } else {
                msg = Resources.formatString(translationIds[i], args[i]);
            }
            if (imageIDs[i] >= 0) {
                panel[i] = new MenuPanel(msg, WIDTH - (32 >> 1), 2, imageIDs[i]);
            } else {
                panel[i] = new MenuPanel(msg, WIDTH - (32 >> 1), 2);
            }
        }
        messageQueue[messageCount] = panel;
        if (messageCount < messageQueue.length - 1) {
            messageCount++;
        }
    }

    private static void clearEnemies() {
        for (int i = 0; i < 8; i++) {
            animState[i] = 0;
        }
    }

    private static void drawEnemy(Graphics g, int j) {
        short[] frames = alternateSprites[animState[j] - 1];
        // The frame advances every 200 ms of enemyTime and loops.
        int frame = enemyTime[j] / 200 % frames.length;
        // positions are in 8.8 fixed point
        Resources.drawFrame((enemyX[j] >> 8) - camera[0] + (WIDTH >> 1), (enemyY[j] >> 8) - camera[1] + (viewHeight >> 1),
                frames[frame], g);
    }

    // Positions are pixels in 8-bit fixed point; a tile is 16 pixels wide.
    private static void updateEnemies(int delta) {
        int caught = 0;
        for (byte index = 0; index < 8; index++) {
            if (animState[index] != 0) {
                if (activeItem < 0 || cards[activeItem] != 20) {
                    int tileX = (enemyX[index] >> 8) / 16;
                    int tileY = (enemyY[index] >> 8) / 16;
                    if (isLineClear(cursorX << 1, cursorY << 1, tileX << 1, tileY << 1, 4)) {
                        caught = 1;
                    }
                }
                // Movement stops once the enemy sits exactly on its target. It moves again only if
                // opcode 8 or a new spawn sets a new target.
                if (enemyTargetX[index] * 16 << 8 != enemyX[index] || enemyTargetY[index] * 16 << 8 != enemyY[index]) {
                    int stepX = 0;
                    int stepY = 0;
                    if (enemyTargetX[index] > enemyStartX[index]) {
                        animState[index] = 1;
                        stepX = 1;
                    } else if (enemyTargetX[index] < enemyStartX[index]) {
                        animState[index] = 3;
                        stepX = -1;
                    } else if (enemyTargetY[index] > enemyStartY[index]) {
                        animState[index] = 2;
                        stepY = 1;
                    } else if (enemyTargetY[index] < enemyStartY[index]) {
                        animState[index] = 4;
                        stepY = -1;
                    }
                    int moveX = (stepX * 16 << 8) * delta / 400;
                    int moveY = (stepY * 16 << 8) * delta / 400;
                    int newX = enemyX[index] + moveX;
                    int newY = enemyY[index] + moveY;
                    int targetX = enemyTargetX[index] * 16 << 8;
                    int targetY = enemyTargetY[index] * 16 << 8;
                    if ((enemyX[index] <= targetX && newX >= targetX || enemyX[index] >= targetX && newX <= targetX)
                            && (enemyY[index] <= targetY && newY >= targetY || enemyY[index] >= targetY && newY <= targetY)) {
                        enemyX[index] = targetX;
                        enemyY[index] = targetY;
                        hitObjects((targetX >> 8) / 16, (targetY >> 8) / 16, 0, false, index);
                    } else {
                        enemyX[index] = newX;
                        enemyY[index] = newY;
                    }
                    enemyTime[index] += delta;
                }
            }
        }
        if (caught == 1 && lives > 0) {
            lives = 0;
            statusRepaints = 1;
            pushText(169, null, -1);
        }
    }

    private static void spawnEnemy(byte tileX, byte tileY, byte dir, byte distance) {
        int slot;
        // A free slot is marked by animState 0. With all 8 slots taken the spawn is silently
        // dropped, and a dir of 0 would leave the slot looking free.
        for (slot = 0; slot < 8 && animState[slot] != 0; slot++) {}
        if (slot == 8) {
            return;
        }
        animState[slot] = dir;
        enemyStartX[slot] = tileX;
        enemyStartY[slot] = tileY;
        enemyX[slot] = tileX * 16 << 8;
        enemyY[slot] = tileY * 16 << 8;
        enemyTime[slot] = nextRandom() >>> 1;
        byte targetX = tileX;
        byte targetY = tileY;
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
        for (slot = 0; slot < 16 && creatureState[slot] != 0; slot++) {}
        if (slot == 16) {
            return;
        }
        creatureDir[slot] = dir;
        creatureX[slot] = tileX * 16 << 8;
        creatureY[slot] = tileY * 16 << 8;
        creatureAnimTime[slot] = 0;
        creatureLife[slot] = 1000;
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
        int terrain = maxNeighbor((creatureX[index] >> 8) / 16, (creatureY[index] >> 8) / 16);
        short frame = -1;
        if (creatureState[index] == 3) {
            if (terrain > 0) {
                int step;
                if ((step = creatureTimer[index] / 200) > blockTileSet.length - 1) {
                    step = blockTileSet.length - 1;
                }
                frame = blockTileSet[step];
            }
        } else if (terrain == 0) {
            short[] frames = bonusTileSet[creatureDir[index] - 1];
            frame = frames[creatureAnimTime[index] / 300 % frames.length];
        } else {
            short[] frames = hazardFrames[creatureDir[index] - 1];
            frame = frames[creatureAnimTime[index] / 200 % frames.length];
        }
        if (frame >= 0) {
            Resources.drawFrame((creatureX[index] >> 8) - camera[0] + (GameCanvas.screenWidth >> 1), (creatureY[index] >> 8) - camera[1] + (viewHeight >> 1), frame, graphics);
        }
    }

    // Creature states: 1 idle, 2 walking, 3 dying, 4 choosing a move.
    private static void updateCreatures(int delta) {
        for (int index = 0; index < 16; index++) {
            byte current;
            if ((current = creatureState[index]) != 0) {
                int terrain = maxNeighbor((creatureX[index] >> 8) / 16, (creatureY[index] >> 8) / 16);
                if (current != 3) {
                    if (terrain > 0) {
                        creatureLife[index] -= delta;
                        if (creatureLife[index] <= 0) {
                            creatureState[index] = 3;
                            creatureTimer[index] = 0;
                            killCount++;
                            current = 3;
                            animator.emit(80, creatureX[index] >> 8, creatureY[index] >> 8, 15, 12, 0, 360, 600, 200);
                        }
                    } else {
                        creatureLife[index] = 1000;
                    }
                }
                if ((current == 1 || current == 4) && terrain > 0) {
                    chooseCreatureMove(index);
                }
                if (creatureState[index] == 4) {
                    if ((nextRandom() >>> 1) % 100 < 10) {
                        creatureState[index] = 0;
                    } else if ((nextRandom() >>> 1) % 100 < 70) {
                        creatureState[index] = 1;
                        creatureTimer[index] = (nextRandom() >>> 1) % 1500 + 1500;
                    } else {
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
                        if (creatureTimer[index] >= 1000) {
                            creatureState[index] = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        if (gameClock / 1000 != (gameClock - delta) / 1000 && (nextRandom() >>> 1) % 40 < 40) {
            byte tileX = (byte) ((nextRandom() >>> 1) % mapWidth);
            byte tileY = (byte) ((nextRandom() >>> 1) % mapHeight);
            if (!hasNeighbor(tileX, tileY) && tileTypeAt(tileX, tileY) < 8 && creatureAt(tileX, tileY) < 0) {
                spawnCreature(tileX, tileY, (byte) ((nextRandom() >>> 1) % 4 + 1), (byte) 0);
            }
        }
    }

    // Picks the free neighbouring tile with the lowest terrain value, starting from a random direction.
    private static void chooseCreatureMove(int index) {
        byte tileX = (byte) ((creatureX[index] >> 8) / 16);
        byte tileY = (byte) ((creatureY[index] >> 8) / 16);
        int start = nextRandom() >>> 1;
        int best = 10;
        int bestX = 0;
        int bestY = 0;
        for (int i = 0; i < 4; i++) {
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
            if (!isBlocked(nextX, nextY) && creatureAt(nextX, nextY) < 0 && (terrain = maxNeighbor(nextX, nextY)) < best) {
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

    private static void updateBanner(int delta) {
        if (messageCount <= 0) {
            // A banner frame of 0 or more means the next level loads. A negative one ends
            // the game with no continue.
            if (bannerFrame >= 0) {
                changeScreen(bannerReturnScreen, (byte) 3);
            } else {
                state = 3;
                blackScreen = false;
                Sound.stop();
            }
            initialPhase = 3;
            if (bannerReturnScreen == 16 || bannerReturnScreen == 5) {
                blackScreen = false;
            }
        }
    }

    private static void drawBanner(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (bannerFrame >= 0 && bannerLoaded) {
            Resources.drawFrame(GameCanvas.screenWidth / 2, 0, bannerFrame, graphics);
        }
    }

    private static void enqueue(int x, int y) {
        if (markerCount == markerX.length) {
            return;
        }
        markerX[markerCount] = (byte) x;
        markerY[markerCount++] = (byte) y;
    }

    private static void updateDarts(int delta) {
        if (bonusX < -15360) {
            for (int ticks = gameClock / 2000 - (gameClock - delta) / 2000; ticks > 0; ticks--) {
                if ((nextRandom() >>> 1) % 100 < 10) {
                    bonusX = GameCanvas.screenWidth + 60 << 8;
                    bonusY = (nextRandom() >>> 1) % (GameCanvas.screenHeight - 40) + 20 << 8;
                }
            }
        } else {
            bonusX -= delta * 10;
        }
        if (aimX < -25600) {
            aimX = nextRandom() % 60 << 8;
            aimY = nextRandom() % 60 << 8;
        } else {
            // The aim drifts randomly every 80 ms.
            for (int ticks = gameClock / 80 - (gameClock - delta) / 80; ticks > 0; ticks--) {
                int range = Math.abs(nextRandom() % 4) + 8;
                aimX += nextRandom() % range << 8;
                aimY += nextRandom() % range << 8;
            }
        }
        int step = delta * 6;
        if ((keyMask & 4) != 0) {
            aimX -= step;
        }
        if ((keyMask & 8) != 0) {
            aimX += step;
        }
        if ((keyMask & 1) != 0) {
            aimY -= step;
        }
        if ((keyMask & 2) != 0) {
            aimY += step;
        }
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
        updatePopups(delta);
    }

    private static void drawDarts(Graphics graphics) {
        if (throwX > -100) {
            dartsThrown++;
            if (dartsThrown == 6) {
                dartsThrown = 0;
                dartScore = 0;
            } else {
                Graphics buffer = screenGraphics;
                dartHitX[dartsThrown - 1] = throwX;
                dartHitY[dartsThrown - 1] = throwY;
                int hitX = throwX + (T_W >> 1);
                int hitY = throwY + (T_H >> 1);
                buffer.setColor(1052688);
                buffer.fillRect(hitX, hitY, 1, 1);
                int dx = throwX;
                int dy = throwY;
                int points = 10 - sqrt(dx * dx + dy * dy) / 6;
                int bonusDx = (bonusX >> 8) - hitX;
                int bonusDy = (bonusY >> 8) - hitY;
                if (bonusDx * bonusDx + bonusDy * bonusDy < 25) {
                    points = 20;
                    bonusX = -25600;
                }
                if (points > 2) {
                    dartScore += points;
                    if (dartScore > dartsBest) {
                        dartsBest = dartScore;
                    }
                }
                if (points < 3) {
                    points = 0;
                }
                addPopup(new StringBuffer().append("").append(points).toString(), hitX, hitY, 1500, 1792);
            }
            throwX = -100;
        }
        drawWrapped(graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0, 0);
        graphics.setColor(16747520);
        for (int i = 0; i < dartsThrown; i++) {
            graphics.fillArc((T_W >> 1) + dartHitX[i] - 3, (T_H >> 1) + dartHitY[i] - 3, 6, 6, 0, 360);
        }
        int i;
        for (i = 0; i < 5 - dartsThrown; i++) {
            graphics.fillArc(2, (GameCanvas.screenHeight >> 1) - 20 + i * 8, 6, 6, 0, 360);
        }
        graphics.setColor(2105376);
        for (; i < 5; i++) {
            graphics.fillArc(2, (GameCanvas.screenHeight >> 1) - 20 + i * 8, 6, 6, 0, 360);
        }
        drawPopups(graphics);
        int crossX = (aimX >> 8) + (T_W >> 1);
        int crossY = (aimY >> 8) + (T_H >> 1);
        graphics.setColor(1056848);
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
        drawDartsText(graphics, 1, 1);
        graphics.setColor(5267626);
        drawDartsText(graphics, 0, 0);
        Resources.drawFrame(bonusX >> 8, bonusY >> 8, 310, graphics);
        renderBottomRightHud(graphics);
    }

    private static void drawDartsText(Graphics graphics, int offsetX, int offsetY) {
        Font font;
        int height = (font = graphics.getFont()).getHeight();
        int titleWidth = font.stringWidth("SEMUA Darts");
        graphics.drawString("SEMUA Darts", (T_W >> 1) - (titleWidth >> 1) + offsetX, 1 + offsetY, 0);
        String text = new StringBuffer().append("SC=").append(dartScore).append(" HI=").append(dartsBest).toString();
        int textWidth = font.stringWidth(text);
        graphics.drawString(text, (T_W >> 1) - (textWidth >> 1) + offsetX, GameCanvas.screenHeight - height, 0);
    }

    private static void drawDartBoard() {
        Graphics buffer;
        (buffer = screenGraphics).setClip(0, 0, T_W, T_H);
        buffer.setColor(5255216);
        buffer.fillRect(0, 0, T_W, T_H);
        for (int ring = 0; ring < 8; ring++) {
            int size = 96 - ring * 12;
            if ((ring & 1) == 0) {
                buffer.setColor(0);
            } else {
                buffer.setColor(12632256);
            }
            buffer.fillArc((T_W >> 1) - (size >> 1), (T_H >> 1) - (size >> 1), size, size, 0, 360);
        }
    }

    private static void dartsKeyPressed(int key) {
        switch (key) {
            case 1:
            case 12:
                // Movement keys only set bits in keyMask. The bits are cleared elsewhere.
                keyMask |= 1;
                return;
            case 2:
            case 18:
                keyMask |= 2;
                return;
            case 3:
            case 14:
                keyMask |= 4;
                return;
            case 4:
            case 16:
                keyMask |= 8;
                return;
            case 6:
                setMode((byte) 3);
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

    private static void updateWorm(int delta) {
        if (screenGraphics == null) {
            return;
        }
        updatePopups(delta);
        wormCountdown -= delta;
        if (deathShown) {
            return;
        }
        if (boardCleared) {
            return;
        }
        if (grid == null) {
            return;
        }
        if (wormRestart) {
            wormRestart = false;
            puzzleStarted = false;
            wormTurned = false;
            generateLevel();
            drawBackground();
            popupCount = 0;
            wormCountdown = 3000;
            return;
        }
        if (!puzzleStarted) {
            return;
        }
        if (wormPaused) {
            return;
        }
        // One tick runs per wormStepTime boundary crossed, so wormStepTime must be positive.
        for (int ticks = gameClock / wormStepTime - (gameClock - delta) / wormStepTime; ticks > 0; ticks--) {
            // While an animation runs, no pieces spawn or move until moveTail reports it has
            // finished.
            if (tailRetracting) {
                if (moveTail()) {
                    tailRetracting = false;
                }
            } else {
                movePlayer();
                if (deathShown) {
                    return;
                }
                dropBoulders();
                moveMonsters();
                spreadVines();
                if (wormScore > wormBest) {
                    wormBest = wormScore;
                }
                int remaining = 0;
                for (int cell = 0; cell < boardRows * boardCols; cell++) {
                    if (grid[cell] == 2) {
                        remaining++;
                    }
                }
                if (remaining == 0) {
                    boardCleared = true;
                }
            }
            blinkPhase++;
        }
    }

    private static void moveMonsters() {
        for (int index = 0; index < monsterCount; index++) {
            byte fromX = monsterX[index];
            byte fromY = monsterY[index];
            if (fromX >= 0) {
                for (int attempt = 0; attempt < 8; attempt++) {
                    // moveMonster is expected to update monsterX and monsterY when it succeeds. The
                    // new position is read back from them.
                    if (moveMonster(index)) {
                        byte toX = monsterX[index];
                        byte toY = monsterY[index];
                        byte cell = grid[fromY * boardCols + fromX];
                        grid[fromY * boardCols + fromX] = 1;
                        grid[toY * boardCols + toX] = cell;
                        drawCell(fromX, fromY);
                        drawCell(toX, toY);
                        break;
                    }
                }
            }
        }
    }

	private static boolean moveMonster(int index) {
		int dir = monsterDir[index];

		int oldX = monsterX[index];
		int oldY = monsterY[index];

		int newX = oldX;
		int newY = oldY;

		switch (dir)
		{
			default:
				break;

			case 1: // right
				newX++;
				break;

			case 2: // up
				newY--;
				break;

			case 3: // left
				newX--;
				break;

			case 4: // down
				newY++;
				break;
		}

		boolean validMove = true;

		if (newX < 0 || newY < 0 || newX >= boardCols || newY >= boardRows) {
			validMove = false;
		} else {
			byte fromTile = grid[oldY * boardCols + oldX];
			byte tile = grid[newY * boardCols + newX];

			if (tile == 1 || tile == 2 || tile == 3 || (fromTile == 11 && tile == 4)) {
				monsterX[index] = (byte) newX;
				monsterY[index] = (byte) newY;

				if (tile == 3) {
					grid[oldY * boardCols + oldX] = 11;
					wormScore -= 30;
					addPopup("-30", (newX + 1) * 7 + 3, (newY + 3) * 7, 1500,
							512);
				}
				if (tile == 2) {
					wormScore -= 60;
					addPopup("-60", (newX + 1) * 7 + 3, (newY + 3) * 7, 1500,
							512);
				}
			} else {
				validMove = false;
			}
		}

		if (!validMove) {
			// choose a random new direction
			monsterDir[index] = (byte) ((nextRandom() >>> 1) % 4 + 1);
		}

		return validMove;
	}

	private static void spreadVines() {
		for (int y = 0; y < boardRows; y++)
		{
			for (int x = 0; x < boardCols; x++)
			{
				int index = y * boardCols + x;
				if (grid[index] == 4 && (nextRandom() >>> 1) % 100 <= 10)
				{
					int dx = x;
					int dy = y;

					while (dx == x && dy == y) {
						boolean horizontal = (nextRandom() >>> 1) % 2 == 0;
						if (horizontal) {
							dx += nextRandom() % 2;
						} else {
							dy += nextRandom() % 2;
						}
					}

					if (dx < 0 || dy < 0 || dx >= boardCols || dy >= boardRows) {
						continue;
					}

					index = dy * boardCols + dx;
					if (grid[index] == 12)
					{
						grid[index] = 3;
						drawCell(dx, dy);
					} else if (grid[index] == 1) // ground
					{
						grid[index] = 4; // vine
						drawCell(dx, dy);
					}
				}
			}
		}
	}

	private static void dropBoulders() {
		for (int y = boardRows - 2; y >= 0; y--)
		{
			for (int x = boardCols - 1; x >= 0; x--)
			{
				int index = y * boardCols + x;
				byte tile = grid[index];
				if (tile != 2 && tile != 3 && tile != 12)
				{
					continue;
				}

				byte belowTile = grid[index + boardCols];

				boolean fall = false;
				boolean occupied = false;

				if (belowTile == 1) // ground
				{
					fall = true;
				} else if (tile == 12 && (belowTile == 10 || belowTile == 11)) // falling onto a monster
				{
					fall = true;
					occupied = true;
				}

				if (fall)
				{
					grid[index + boardCols] = tile;
					grid[index] = 1; // ground

					if (occupied)
					{
						for (int i = 0; i < monsterCount; i++)
						{
							if (monsterX[i] == x && monsterY[i] == y + 1) {
								monsterX[i] = -1;
								break;
							}
						}
					}

					// redraw
					drawCell(x, y);
					drawCell(x, y + 1);
				}
			}
		}
	}

	private static void showDeath()
	{
		deathShown = true;

		addPopup("SLURTS!", (wormHeadX + 1) * 7 + 3, (wormHeadY + 3) * 7,
				1500, 512);
	}

	private static void movePlayer()
	{
		int newX = wormHeadX;
		int newY = wormHeadY;

		// the tile left behind points the tail towards the new head position
		int coverTile;
		if (wormDir == 3) {
			coverTile = 6;
			newX--;
		} else if (wormDir == 1) {
			coverTile = 5;
			newX++;
		} else if (wormDir == 4) {
			coverTile = 8;
			newY--;
		} else {
			coverTile = 7;
			newY++;
		}

		// dont go out of bounds
		if (newX < 0 || newY < 0 || newX >= boardCols
				|| newY >= boardRows) {
			showDeath();
		} else {
			int index = newY * boardCols + newX;
			byte tile = grid[index];
			switch (tile) {
				default:
					break;

				case 0:
					wormScore++;
					wormGrowth++;
					break;

				case 2:
					wormScore += 60;
					addPopup("60", (newX + 1) * 7 + 3, (newY + 3) * 7,
							1500, 512);
					break;

				case 3:
					wormScore += 30;
					addPopup("30", (newX + 1) * 7 + 3, (newY + 3) * 7,
							1500, 512);
					tailRetracting = true;
					wormGrowth = 0;
					wormSlowdown += 3;
					break;

				case 10: // monster
				case 11:
					// A monster can be eaten only while loadedScreen is 15; catching one scores 40 plus
					// the usual 1 for the dug cell.
					if (loadedScreen != 15)
					{
						showDeath();
						return;
					}

					// catch monster
					for (int i = 0; i < monsterCount; i++)
					{
						if (monsterX[i] == newX && monsterY[i] == newY) {
							monsterX[i] = -1;
							break;
						}
					}

					wormScore += 40;
					addPopup("40", (newX + 1) * 7 + 3, (newY + 3) * 7,
							1500, 512);
					wormScore++;
					wormGrowth++;
					break;

				case 4: // vine
				case 5: // own body
				case 6:
				case 7:
				case 8:
				case 12:
					showDeath();
					return;
			}

			// place the cover tile
			grid[wormHeadY * boardCols + wormHeadX] = (byte) coverTile;

			// head
			grid[newY * boardCols + newX] = 9;

			// redraw
			drawCell(wormHeadX, wormHeadY);
			drawCell(newX, newY);

			// move player head
			wormHeadX = newX;
			wormHeadY = newY;

			if (wormGrowth >= 10) {
				wormGrowth -= 10;
			} else {
				moveTail();
			}

			// Clearing this lets wormKeyPressed accept one new direction per step, so two quick turns
			// cannot reverse the head into its own neck before the worm moves.
			wormTurned = false;
		}
	}

	private static boolean moveTail()
	{
		int newX = wormTailX;
		int newY = wormTailY;

		int oldX = newX;
		int oldY = newY;

		// follow the direction stored in the body tile
		byte tile;
		if ((tile = grid[newY * boardCols + newX]) == 6) {
			newX--;
		} else if (tile == 5) {
			newX++;
		} else if (tile == 8) {
			newY--;
		} else if (tile == 7) {
			newY++;
		}

		// tail has caught up to head...
		if (newX == wormHeadX && newY == wormHeadY)
		{
			return true;
		}

		grid[oldY * boardCols + oldX] = 1; // ground

		// redraw
		drawCell(oldX, oldY);

		wormTailX = newX;
		wormTailY = newY;

		return false;
	}

	private static void generateLevel() {
		for (int i = 0; i < (boardRows * boardCols); i++) 
		{
			grid[i] = 0;
		}

		// the level number seeds the generator unless random mode is on
		if (!wormRandomMode)
			randomSeed = wormLevel;
		else
			randomSeed = System.currentTimeMillis();

		wormStepTime = 350 - wormLevel * 10 + wormSlowdown;
		if (wormStepTime < 200) {
			wormStepTime = 200;
		}
		
		// create ground patches of dirt
		int count = (nextRandom() >>> 1) % 20;

		for (int i = 0; i < count; i++) {
			int px = (nextRandom() >>> 1) % boardCols;
			int py = (nextRandom() >>> 1) % boardRows;

			int pw = (nextRandom() >>> 1) % 5 + 2;
			int ph = (nextRandom() >>> 1) % 5 + 2;

			for (int dy = 0; dy < ph; dy++) {
				for (int dx = 0; dx < pw; dx++) {
					int x = px + dx;
					int y = py + dy;

					if (x < boardCols && y < boardRows) {
						grid[y * boardCols + x] = 1; // ground
					}
				}
			}
		}

		count = (nextRandom() >>> 1) % 10;

		for (int i = 0; i < count; i++) {
			int px = (nextRandom() >>> 1) % boardCols;
			int py = (nextRandom() >>> 1) % boardRows;

			grid[py * boardCols + px] = 12;
		}

		count = (nextRandom() >>> 1) % (3 + (wormLevel >> 2));

		for (int i = 0; i < count; i++) {
			int px = (nextRandom() >>> 1) % boardCols;
			int py = (nextRandom() >>> 1) % boardRows;

			grid[py * boardCols + px] = 3;
		}

		count = (nextRandom() >>> 1) % 6 + 1;
		for (int i = 0; i < count; i++) {
			int px = (nextRandom() >>> 1) % boardCols;
			int py = (nextRandom() >>> 1) % boardRows;

			grid[py * boardCols + px] = 2;
		}

		// place weeds
		count = (nextRandom() >>> 1) % (2 + (wormLevel >> 1));

		for (int i = 0; i < count; i++) {
			int px = (nextRandom() >>> 1) % boardCols;
			int py = (nextRandom() >>> 1) % boardRows;

			if (grid[py * boardCols + px] != 2) {
				grid[py * boardCols + px] = 4; // vine
			}
		}
		
		// place monsters
		monsterDir = new byte[count = ((nextRandom() >>> 1) % (wormLevel + 1))];
		monsterX = new byte[count];
		monsterY = new byte[count];
		monsterCount = count;

		for (int i = 0; i < count; i++)
		{
			monsterX[i] = monsterY[i] = -1;

			for (int j = 0; j < 32; j++) {
				int px = (nextRandom() >>> 1) % boardCols;
				int py = (nextRandom() >>> 1) % boardRows;

				if (grid[py * boardCols + px] != 1) // ground
				{
					continue;
				}

				grid[py * boardCols + px] = 10;

				monsterX[i] = (byte) px;
				monsterY[i] = (byte) py;

				monsterDir[i] = (byte) ((nextRandom() >>> 1) % 4 + 1); // random new direction

				break;
			}
		}

		// place the player, avoiding monsters and bombs where possible
		int px = 0;
		int py = 0;

		for (int i = 0; i < 256; i++) {
			px = (nextRandom() >>> 1) % (boardCols - 2);
			py = (nextRandom() >>> 1) % (boardRows - 1) + 1;

			int j = 0;
			while (j < 3 && grid[py * boardCols + px] != 10 && grid[py * boardCols + px] != 2)
			{
				px++;
				j++;
			}

			if (j < 3 && i < 63)
				continue;

			wormHeadX = px - 2;
			wormHeadY = py;

			wormTailX = px - 1;
			wormTailY = py;

			wormDir = 3; // moving left

			grid[py * boardCols + px - 2] = 9; // head
			grid[py * boardCols + px - 1] = 6; // tail

			break;
		}
		wormGrowth = 0;
		
		if (!wormRandomMode)
			randomSeed = wormScore;
	}

	private static void drawWorm(Graphics g) {
		drawWrapped(g, SCR_W >> 1, SCR_H >> 1, 0, 0);
		
		drawScore(g);
		drawPopups(g);
		
		if (wormCountdown > 0) drawCenteredText(0xB8860B, SCR_W >> 1, SCR_H >> 1, "LEVEL " + (wormLevel + 1), g);
		
		if (wormPaused) drawCenteredText(0xB8860B, SCR_W >> 1, SCR_H >> 1, "PAUSED", g);
		
		renderBottomRightHud(g);
	}
	
	private static void drawBackground() {
		Graphics g = screenGraphics;
		
		if (grid == null) 
		{
			grid = new byte[boardCols * boardRows];
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x8B4513);
		g.fillRect(0, 0, screenWidth, screenHeight);

		for (int y = 0; y < boardRows; y++)
		{
			for (int x = 0; x < boardCols; x++)
			{
				drawCell(x, y);
			}
		}
	}
	
	private static void drawCell(int x, int y) 
	{
		Graphics g = screenGraphics;
		byte cell = grid[y * boardCols + x];

		int drawX = (x + 1) * 7;
		int drawY = (y + 3) * 7;

		switch (cell) {
			case 0:
				g.setColor(0xB8860B);
				g.fillRect(drawX, drawY, 7, 7);
				return;

			case 1: // ground
				g.setColor(0x907007);
				g.fillRect(drawX, drawY, 7, 7);
				return;

			case 2: {
				g.setColor(0x907007);
				g.fillRect(drawX, drawY, 7, 7);
				Resources.drawFrame(drawX + Resources.getFrameInfo(310, 4), drawY + Resources.getFrameInfo(310, 5), 310, g);
				return;
			}

			case 3:
				g.setColor(0);
				g.fillRect(drawX, drawY, 7, 7);
				g.setColor(0xF0F8FF);
				g.fillRect(drawX + 1, drawY + 1, 5, 5);
				g.setColor(0x808080);
				g.drawLine(drawX + 1, drawY + 1, drawX + 5, drawY + 5);
				g.setColor(0xB6B6B6);
				g.drawLine(drawX + 2, drawY + 1, drawX + 5, drawY + 4);
				g.drawLine(drawX + 1, drawY + 2, drawX + 4, drawY + 5);
				g.setColor(0x909090);
				g.fillRect(drawX + 5, drawY + 1, 1, 1);
				g.fillRect(drawX + 1, drawY + 5, 1, 1);
				return;

			case 4: { // vine, checkered
				int colorIndex = 0;
				for (int py = 0; py < 7; py++)
				{
					for (int px = 0; px < 7; px++)
					{
						if (colorIndex == 0)
							g.setColor(0x445B20);
						else
							g.setColor(0x004000);

						g.fillRect(drawX + px, drawY + py, 1, 1);

						colorIndex = (colorIndex + 1) & 1;
					}
				}
				break;
			}

			case 5: // body
			case 6:
			case 7:
			case 8:
				g.setColor(0);
				g.fillRect(drawX, drawY, 7, 7);
				return;

			case 9: // head
				if (loadedScreen == 15) {
					g.setColor(0);
					g.fillRect(drawX, drawY, 7, 7);
					int sprite = 147;
					if ((blinkPhase & 1) == 0) {
						sprite = 149;
					}
					Resources.drawFrame(drawX + Resources.getFrameInfo(sprite, 4), drawY + Resources.getFrameInfo(sprite, 5), sprite, g);
					return;
				}
				g.setColor(0x701008);
				g.fillRect(drawX, drawY, 7, 7);
				g.setColor(0);
				g.fillRect(drawX + 1, drawY + 1, 1, 3);
				g.fillRect(drawX + 5, drawY + 1, 1, 3);
				g.fillRect(drawX + 2, drawY + 5, 3, 1);
				return;

			case 10: // monster
			case 11:
				g.setColor(0);
				g.fillRect(drawX, drawY, 7, 7);
				if (cell == 10) {
					g.setColor(0x402090);
				} else {
					g.setColor(0xD02090);
				}
				g.fillRect(drawX + 1, drawY + 1, 5, 4);
				g.fillRect(drawX + 1, drawY + 5, 1, 1);
				g.fillRect(drawX + 3, drawY + 5, 1, 1);
				g.fillRect(drawX + 5, drawY + 5, 1, 1);
				// eyes
				g.setColor(0);
				g.fillRect(drawX + 2, drawY + 2, 1, 2);
				g.fillRect(drawX + 4, drawY + 2, 1, 2);
				return;

			case 12:
				g.setColor(0x8B4513);
				g.fillRect(drawX, drawY, 7, 7);
				g.setColor(0x907007);
				g.fillRect(drawX, drawY, 1, 1);
				g.fillRect(drawX + 6, drawY, 1, 1);
				g.fillRect(drawX, drawY + 6, 1, 1);
				g.fillRect(drawX + 6, drawY + 6, 1, 1);
				return;

			default:
				break;
		}
	}
	
	private static void drawScore(Graphics g)
	{
		Font font = g.getFont();
		
		int fontHeight = font.getHeight();
		
		String gameName = "DARKEST WORM";
		int nameWidth = font.stringWidth(gameName);

		g.setColor(0xB8860B);
		g.drawString(gameName, (screenWidth >> 1) - (nameWidth >> 1), 1, 0);
		
		String text = "SC=" + wormScore + " HI=" + wormBest;
		int textWidth = font.stringWidth(text);
		g.drawString(text, (screenWidth >> 1) - (textWidth >> 1), SCR_H - fontHeight, 0);
		
		if (wormRandomMode) 
		{
			g.drawString("R", 1, 1, 0);
		}
	}
	
	private static void wormKeyPressed(int keyCode)
	{
		if (keyCode == 6)
		{
			setMode((byte) 3);
			return;
		}
		
		if (deathShown)
		{
			deathShown = false;
			wormRestart = true;
			wormScore = 0;
			wormLevel = 0;
			wormSlowdown = 0;
			return;
		}
		
		if (boardCleared)
		{
			boardCleared = false;
			wormRestart = true;
			wormLevel ++;
			return;
		}

		if (wormCountdown > 0)
		{
			wormCountdown = 0;
			return;
		}

		puzzleStarted = true;

		// check to see if player is typing in the key combo
		if (skipLevelCode[skipLevelStep] == keyCode)
		{
			skipLevelStep ++;
			if (skipLevelStep == skipLevelCode.length)
			{
				boardCleared = true;
				skipLevelStep = 0;
			}
		} else {
			skipLevelStep = 0;
		}

		// toggle pause
		if (keyCode == 7 || keyCode == 15)
		{
			if (wormPaused)
			{
				wormPaused = false;
				
			} else 
			{
				 wormPaused = true;
			}
		}

		if (wormTurned) return;

		// select new direction only if player isnt retracing their tail
		switch (keyCode)
		{
			case 1:
			case 12:
				if (wormDir != 2) wormDir = 4; // up
				break;

			case 2:
			case 18:	
				if (wormDir != 4) wormDir = 2; // down
				break;

			case 3:
			case 14:
				if (wormDir != 1) wormDir = 3; // left
				break;

			case 4:
			case 16:
				if (wormDir != 3) wormDir = 1; // right
				break;

			// toggle random mode
			case 20:
				if (!wormRandomMode)
				{
					wormRandomMode = true;
					
				} else 
				{
					wormRandomMode = false;
				}
				
				break;
		}

		wormTurned = true;
	}
	
	private static void updatePong(int tickDelta)
	{
		if (pongResetPending)
		{
			pongResetPending = false;
			
			leftPaddleY = ((pongFieldBottom - 30) >> 1) + 30 << 8;
			rightPaddleY = ((pongFieldBottom - 30) >> 1) + 30 << 8;
			for (int i = 0; i < 16; i++) ballAlive[i] = false;
			ballAlive[0] = true;
			ballHitByPlayer[0] = false;
			ballY[0] = leftPaddleY;
			ballX[0] = (SCR_W >> 1) << 8;
			randomizeVelocity(0);
			
			pongScore = 0;
		}
		
		if (!pongRunning) return;

		if (pongPaused) return;
		
		followTarget(tickDelta);
		
		moveBalls(tickDelta);
		movePlayerPaddle(tickDelta);
		
		spawnBalls(tickDelta);
		
		settleBalls();

		if (pongScore > pongBest) pongBest = pongScore;
	}

	private static void spawnBall(int index)
	{
		// x lies in 40 to SCR_W - 41, y in 30 to pongFieldBottom - 1, both stored shifted by 8.
		int x = ((nextRandom() >>> 1) % (SCR_W - 60 - 20)) + 40;
		int y = ((nextRandom() >>> 1) % (pongFieldBottom - 30)) + 30;
		ballAlive[index] = true;
		ballHitByPlayer[index] = false;
		ballX[index] = x << 8;
		ballY[index] = y << 8;

		ballVX[index] = ballVY[index] = 0;
	}

	private static void spawnBalls(int tickDelta)
	{
		int step = 2000;
		// Counts 2000-unit boundaries crossed during the last tick: gameClock 4100 with delta 300
		// gives 2 - 1 = 1.
		int num = (gameClock / step) - (((gameClock - tickDelta) / step));
		
		for (int i = 0; i < num; i++)
		{
			// about a 21% chance of spawning a ball
			if (((nextRandom() >>> 1) % (100 + 1)) <= 20)
			{
				// find the first free ball slot
				int id = -1;
				for (int j = 0; j < 16; j++) {
					if (!ballAlive[j]) {
						id = j;
						break;
					}
				}

				// if we cant find a free ball slot, quit the function
				if (id == -1) {
					return;
				}

				spawnBall(id);
			}
		}
	}
	
	private static void randomizeVelocity(int index)
	{
		// find new velocity
		int vx = 0;
		int vy = 0;
		while (Math.abs(vx) < 8) {
			vx = nextRandom() % 14 ;
			vy = nextRandom() % 14;
		}

		ballVX[index] = vx << 8;
		ballVY[index] = vy << 8;
	}

    private static void settleBalls() {
        for (int i = 0; i < 16; i++) {
            if (ballAlive[i] && (ballVX[i] != 0 || ballVY[i] != 0) && ballX[i] > (GameCanvas.screenWidth << 8)) {
                ballAlive[i] = false;
                pongScore += 10;
            }
        }

        boolean ballLost = false;
        for (int i = 0; i < 16; i++) {
            if (ballAlive[i] && ballX[i] < -(8 << 8) && ballVX[i] < 0) {
                ballAlive[i] = false;
                ballLost = true;
                pongScore -= 10;
            }
        }

        int aliveCount = 0;
        int deadCount = 0;
        for (int i = 0; i < 16; i++) {
            if (ballVX[i] == 0 && ballVY[i] == 0) {
                deadCount++;
            } else if (ballAlive[i]) {
                aliveCount++;
            }
        }

        // The game ends only when that loss left no live ball. pongGameOver then shows GAME OVER
        // until pongKeyPressed clears it.
        if (ballLost == true && aliveCount == 0) {
            pongRunning = false;
            pongGameOver = true;
            return;
        }

        if (aliveCount == 0) {
            // Slots with zero velocity count as dead whether or not ballAlive is set. Four are
            // spawned only when no slot counts as dead, and every slot then gets a new velocity.
            if (deadCount == 0) {
                for (int i = 0; i < 4; i++) {
                    spawnBall(i);
                }
            }
            for (int i = 0; i < 16; i++) {
                randomizeVelocity(i);
            }
        }
    }

    private static void movePlayerPaddle(int dt) {
        int dy = 0;
        if ((keyMask & 1) != 0) {
            dy = -1;
        } else if ((keyMask & 2) != 0) {
            dy = 1;
        }

        leftPaddleY += dy * dt * 13;
        // 9728 is 38 px in fixed point. Hitting the top clamp returns early, and the bottom limit
        // is pongFieldBottom - 8 px.
        if (leftPaddleY < 9728) {
            leftPaddleY = 9728;
            return;
        }
        if (leftPaddleY > ((pongFieldBottom - 5 - 5 + 2) << 8)) {
            leftPaddleY = (pongFieldBottom - 5 - 5 + 2) << 8;
        }
    }

    private static void followTarget(int dt) {
        if (loadedScreen == 8) {
            // The right paddle aims its centre plus rightPaddleAim pixels at a ball. Balls moving right
            // come first; a ball moving left is chased only when none moves right. 1000 * 1000
            // stands for no candidate yet.
            int targetRelY = rightPaddleY + (rightPaddleAim << 8);
            int incomingIdx = -1;
            int outgoingIdx = -1;
            for (int i = 0; i < 16; i++) {
                if (!ballAlive[i] || (ballVX[i] == 0 && ballVY[i] == 0)) {
                    continue;
                }
                int incomingDist = 1000 * 1000;
                int outgoingDist = 1000 * 1000;
                if (incomingIdx >= 0) {
                    int relX = ((GameCanvas.screenWidth - 4) - (ballX[incomingIdx] >> 8));
                    int relY = (targetRelY - ballY[incomingIdx]) >> 8;
                    incomingDist = relX * relX + relY * relY;
                }
                if (outgoingIdx >= 0) {
                    int relX = ((GameCanvas.screenWidth - 4) - (ballX[outgoingIdx] >> 8));
                    int relY = (targetRelY - ballY[outgoingIdx]) >> 8;
                    outgoingDist = relX * relX + relY * relY;
                }
                int relX = ((GameCanvas.screenWidth - 4) - (ballX[i] >> 8));
                int relY = (targetRelY - ballY[i]) >> 8;
                int dist = relX * relX + relY * relY;
                if (ballVX[i] < 0) {
                    if (outgoingDist > dist) {
                        outgoingIdx = i;
                    }
                } else if (incomingDist > dist) {
                    incomingIdx = i;
                }
            }
            if (incomingIdx < 0 && outgoingIdx >= 0) {
                incomingIdx = outgoingIdx;
            }
            if (incomingIdx < 0) {
                return;
            }
            int ky = 0;
            if (targetRelY < ballY[incomingIdx]) {
                ky = 1;
            }
            if (targetRelY > ballY[incomingIdx]) {
                ky = -1;
            }
            rightPaddleY += ky * dt * 15;
            targetRelY = rightPaddleY + (rightPaddleAim << 8);
            if (ky == 1 && ballY[incomingIdx] < targetRelY || ky == -1 && ballY[incomingIdx] > targetRelY) {
                targetRelY = ballY[incomingIdx];
            }
            rightPaddleY = targetRelY - (rightPaddleAim << 8);
        } else {
            int idx = -1;
            for (int i = 0; i < 16; i++) {
                if (!ballAlive[i] || (ballVX[i] == 0 && ballVY[i] == 0)) {
                    continue;
                }
                if (idx < 0 || ballX[i] > ballX[idx]) {
                    idx = i;
                }
            }
            if (idx < 0) {
                return;
            }
            int ky = 0;
            if (rightPaddleY < ballY[idx]) {
                ky = 1;
            }
            if (rightPaddleY > ballY[idx]) {
                ky = -1;
            }
            rightPaddleY += ky * dt * 13;
            if (ky == 1 && ballY[idx] < rightPaddleY || ky == -1 && ballY[idx] > rightPaddleY) {
                rightPaddleY = ballY[idx];
            }
        }

        if (rightPaddleY < 9728) {
            rightPaddleY = 9728;
            return;
        }
        if (rightPaddleY > ((pongFieldBottom - 5 - 5 + 2) << 8)) {
            rightPaddleY = (pongFieldBottom - 5 - 5 + 2) << 8;
        }
    }

    private static void moveBalls(int dt) {
        for (int idx = 0; idx < 16; idx++) {
            if (!ballAlive[idx]) {
                continue;
            }

            int x = ballX[idx];
            int y = ballY[idx];
            int vx = ballVX[idx];
            int vy = ballVY[idx];
            int nx = x + (vx * dt >> 8);
            int ny = y + (vy * dt >> 8);

            // Resolve at most 8 bounces within one step
            boolean bounced = true;
            int guard = 0;
            while (bounced && guard < 8) {
                bounced = false;

                // Top wall
                if (vy < 0 && ny <= 7680) {
                    // hitX and hitY are read only when segmentsIntersect returns true. The extra unit
                    // keeps the ball inside the field. vy flips whenever the next y is past the
                    // wall, whether or not a crossing was found.
                    if (segmentsIntersect(0, 7680, (GameCanvas.screenWidth << 8), 7680, x, y, nx, ny)) {
                        x = hitX;
                        y = hitY + 1;
                        ny = y - (ny - y);
                    }
                    vy *= -1;
                    bounced = true;
                }

                // Bottom wall
                if (!bounced && vy > 0 && ny >= (pongFieldBottom << 8)) {
                    if (segmentsIntersect(0, (pongFieldBottom << 8), (GameCanvas.screenWidth << 8), (pongFieldBottom << 8), x, y, nx, ny)) {
                        x = hitX;
                        y = hitY - 1;
                        ny = y - (ny - y);
                    }
                    vy *= -1;
                    bounced = true;
                }

                // Left paddle
                if (!bounced && vx < 0 && nx <= 1024
                        && segmentsIntersect(1024, leftPaddleY - (10 << 8) - (2 << 8), 1024, leftPaddleY + (10 << 8) + (3 << 8), x, y, nx, ny)) {
                    x = hitX + 1;
                    y = hitY;
                    nx = x - (nx - x);
                    vx *= -1;
                    bounced = true;
                    vy += y - leftPaddleY;
                    vx += 1 << 7;
                    ballHitByPlayer[idx] = true;
                    pongScore++;
                }

                // Right paddle
                if (!bounced && vx > 0 && nx >= (GameCanvas.screenWidth - 4) << 8
                        && segmentsIntersect((GameCanvas.screenWidth - 4) << 8, rightPaddleY - (10 << 8) - (2 << 8), (GameCanvas.screenWidth - 4) << 8, rightPaddleY + (10 << 8) + (3 << 8), x, y, nx, ny)) {
                    x = hitX - 1;
                    y = hitY;
                    nx = x - (nx - x);
                    vx *= -1;
                    bounced = true;
                    vy += y - rightPaddleY;
                    vx -= 1 << 7;
                    if (loadedScreen == 8) {
                        rightPaddleAim = nextRandom() % 8;
                    }
                    ballHitByPlayer[idx] = false;
                }

                // Ball against ball
                if (!bounced) {
                    for (int r = 0; r < 16; r++) {
                        if (!ballAlive[r] || r == idx) {
                            continue;
                        }
                        int sx = ballX[r] >> 8;
                        int sy = ballY[r] >> 8;
                        int ox = x >> 8;
                        int oy = y >> 8;
                        int rx = sx - ox;
                        int ry = sy - oy;
                        if (rx * rx + ry * ry < 4 * 4) {
                            randomizeVelocity(r);
                            randomizeVelocity(idx);
                            // randomizeVelocity writes ballVX and ballVY, so vx and vy are
                            // reloaded and the step is recomputed from the current point. The loop
                            // does not stop at the first contact.
                            vx = ballVX[idx];
                            vy = ballVY[idx];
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

            ballX[idx] = nx;
            ballY[idx] = ny;
            ballVX[idx] = vx;
            ballVY[idx] = vy;
        }
    }

    private static void drawPong(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        drawWrapped(g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0, 0);

        g.setColor(16777215);
        int py = leftPaddleY >> 8;
        py -= 10;
        g.fillRect(0, py, 4, (5 << 2) + 1);

        py = rightPaddleY >> 8;
        py -= 10;
        g.fillRect(GameCanvas.screenWidth - 4, py, 4, (5 << 2) + 1);

        int ballIcon = 310;
        if (loadedScreen == 15) {
            ballIcon = 147;
        }
        int bx = Resources.getFrameInfo(ballIcon, 4);
        int by = Resources.getFrameInfo(ballIcon, 5);
        int bw = Resources.getFrameInfo(ballIcon, 2);
        int bh = Resources.getFrameInfo(ballIcon, 3);
        int ox = bx - (bw >> 1);
        int oy = by - (bh >> 1);
        for (int i = 0; i < 16; i++) {
            if (!ballAlive[i]) {
                continue;
            }
            Resources.drawFrame((ballX[i] >> 8) + ox, (ballY[i] >> 8) + oy, ballIcon, g);
        }

        String s = new StringBuffer().append("SC=").append(pongScore).append(" HI=").append(pongBest).toString();
        Font f = g.getFont();
        int tw = f.stringWidth(s);
        g.drawString(s, (GameCanvas.screenWidth >> 1) - (tw >> 1), pongFieldBottom + 8 + 1, 0);

        if (pongGameOver) {
            drawCenteredText(16777215, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, "GAME OVER", g);
        }
        if (pongPaused) {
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
        // second bar starts at pongFieldBottom.
        g.fillRect(0, (5 << 2) + 2, GameCanvas.screenWidth, 8);
        g.fillRect(0, pongFieldBottom, GameCanvas.screenWidth, 8);

        int bx = Resources.getFrameInfo(234, 4);
        int by = Resources.getFrameInfo(234, 5);
        Resources.drawFrame(1 + bx, pongFieldBottom + 8 + by + 1, 234, g);

        int icon = loadedScreen == 8 ? 142 : 279;
        if (icon < 0) {
            icon = 277;
        }

        if (icon >= 0) {
            bx = Resources.getFrameInfo(icon, 4);
            by = Resources.getFrameInfo(icon, 5);
            int bw = Resources.getFrameInfo(icon, 2);
            Resources.drawFrame(GameCanvas.screenWidth - bw - 1 + bx, pongFieldBottom + 8 + by + 1, icon, g);
        }
    }

    private static void pongKeyPressed(int keyCode) {
        if (keyCode == 6) {
            setMode((byte) 3);
            return;
        }

        // While GAME OVER is shown, any key only dismisses it and asks for a restart through
        // pongResetPending.
        if (pongGameOver) {
            pongGameOver = false;
            pongResetPending = true;
            return;
        }

        pongRunning = true;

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
                if (pongPaused) {
                    pongPaused = false;
                } else {
                    pongPaused = true;
                }
                break;
            case 20:
                pongResetPending = true;
                pongRunning = false;
                break;
        }
    }

    private static void addPopup(String s, int x, int y, int lifetime, int riseSpeed) {
        // At most 16 popups at once
        if (popupCount == 16) {
            return;
        }
        popupTexts[popupCount] = s;
        popupX[popupCount] = x << 8;
        popupY[popupCount] = y << 8;
        popupLife[popupCount] = lifetime;
        popupRise[popupCount] = riseSpeed;
        popupCount++;
    }

    private static void updatePopups(int dt) {
        int last = popupCount - 1;
        for (int i = 0; i <= last; i++) {
            popupLife[i] -= dt;
            if (popupLife[i] <= 0) {
                // Replace the expired popup with the last one
                popupTexts[i] = popupTexts[last];
                popupX[i] = popupX[last];
                popupY[i] = popupY[last];
                popupLife[i] = popupLife[last];
                popupRise[i] = popupRise[last];
                popupCount--;
                last--;
                i--;
            } else {
                popupY[i] -= dt * popupRise[i] >> 8;
            }
        }
    }

    private static void drawPopups(Graphics g) {
        for (int i = 0; i < popupCount; i++) {
            String s = popupTexts[i];
            drawCenteredText(11165776, popupX[i] >> 8, popupY[i] >> 8, s, g);
        }
    }

    private static void drawCenteredText(int rgb, int cx, int cy, String s, Graphics g) {
        Font f = g.getFont();
        int h = f.getHeight();
        drawOutlinedText(rgb, cx - (f.stringWidth(s) >> 1), cy - (h >> 1), s, g);
    }

    private static void drawOutlinedText(int rgb, int x, int y, String s, Graphics g) {
        g.setColor(0);
        for (int dy = -1; dy < 2; dy++) {
            for (int dx = -1; dx < 2; dx++) {
                if (dx == 0 && dy == 0) {
                    continue;
                }
                g.drawString(s, x + dx, y + dy, 0);
            }
        }
        g.setColor(rgb);
        g.drawString(s, x, y, 0);
    }
}
