/*
 * Four tests share one game and run in name order, so each starts where the last one left off.
 * Each warps to a room, walks key sequences and compares room:col,row places, object 1's position
 * and tile values. A tile below 8 counts as open, 8 and above as wall. The last test types codes
 * and checks the ammo and block counts they produce.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 10 (blocks, pressure plates and their doors, switch tiles) in the shipped rooms, and job 18's other codes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BlockTest {
    /**
     * The game starts once for the whole class, so a later test inherits the cards, ammo and rooms
     * that earlier ones left.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu();
        Phone.newGame();
    }

    @Test
    public void aABlockOnThePlateOpensTheDoorAndASwitchTileLightsALamp() throws Exception {
        Phone.warp(4);
        Phone.walk(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertTrue("the plate's door is shut", Phone.message().contains(Resources.getString(241)));
        Phone.toPlay();
        Phone.walk(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.DOWN, Phone.RIGHT);
        // The player at 2,6 with block 1 at 3,6 directly to the right.
        assertEquals("4:2,6 3,6", Phone.place() + " " + block(1));
        Phone.walk(Phone.RIGHT);
        assertTrue(Phone.message().contains(Resources.getString(71)));
        Phone.toPlay();
        // Waiting for the game to settle lets the pushed block finish moving before its position
        // is read.
        Phone.settle();
        assertEquals("4:3,6 4,6", Phone.place() + " " + block(1));
        assertTrue("the door is open", Phone.tile(7, 4) < 8);

        Phone.walk(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        // Three RIGHT presses move the player only to 4,6, because the block stops at 5,6 against
        // the wall and is pulled back.
        assertEquals("against the wall the block is pulled back", "4:4,6 5,6", Phone.place() + " " + block(1));

        Phone.walk(Phone.UP, Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.DOWN);
        assertEquals("through the door", "4:8,6", Phone.place());
        // Tile 11,7 is 0 before the switch and must become positive after the step onto it.
        assertEquals(0, Phone.tile(11, 7));
        Phone.walk(Phone.RIGHT);
        assertEquals("the switch is thrown", 62 + 8, Phone.tile(9, 6));
        assertTrue("the lamp beside it is on", Phone.tile(11, 7) > 0);
    }

    @Test
    public void bThePlayerOnAPlateOpensItsDoorForGood() throws Exception {
        Phone.warp(0);
        Phone.walk(Phone.LEFT, Phone.LEFT, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP,
                Phone.UP, Phone.UP, Phone.RIGHT, Phone.DOWN);
        assertTrue(Phone.message().contains(Resources.getString(6)));
        Phone.toPlay();
        // Leaving to room 1 and coming back to 0:6,1 shows the door stays open after the player
        // has left the plate.
        Phone.walk(Phone.UP, Phone.UP);
        Phone.toPlay();
        assertEquals("1:6,8", Phone.place());
        Phone.walk(Phone.DOWN);
        Phone.toPlay();
        assertEquals("0:6,1", Phone.place());
        assertTrue("the door stays open", Phone.tile(6, 0) < 8);
    }

    @Test
    public void cASwitchTileTurnsTheLampBelowItOnceAndALeverOpensADoorForATime() throws Exception {
        Phone.warp(10);
        Phone.walk(Phone.UP, Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        // The tile below is saved so the lit value can be compared with it.
        int below = Phone.tile(5, 4);
        Phone.walk(Phone.UP);
        assertEquals(53 + 8, Phone.tile(5, 1));
        assertTrue("the cone lights the floor below", Phone.tile(5, 4) > below);
        int lit = Phone.tile(5, 4);
        Phone.walk(Phone.UP);
        // A second press on the switch must leave the lit tile unchanged.
        assertEquals("no second turn", lit, Phone.tile(5, 4));

        Phone.walk(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertTrue(Phone.message().contains(Resources.getString(75)));
        Phone.toPlay();
        assertTrue("the lever opens the door", Phone.tile(8, 6) < 8);
        // This timing assumes Phone.message() returns only once message 76 shows, which must be
        // more than 7000 ms after the door was seen open; the door tile is then 36 again.
        long opened = System.currentTimeMillis();
        assertTrue("for a time", Phone.message().contains(Resources.getString(76)));
        assertTrue(System.currentTimeMillis() - opened > 7000);
        assertEquals(28 + 8, Phone.tile(8, 6));
        Phone.toPlay();
    }

    /** Job 18: the warp code past the last room, the ammo code, the blocks code. */
    @Test
    public void dCodesWarpPastTheLastRoomGiveAmmoAndTurnWallsIntoBlocks() throws Exception {
        Phone.type("9277747399");
        Phone.waitUntil("the last room", new Phone.Check() {
            public boolean ok() {
                return GameScene.currentScreen == 18;
            }
        });
        Phone.toPlay();
        // The code typed in play must put a card 7 into cards; the search loop has no bound and
        // relies on it being there.
        Phone.typeInPlay("48367");
        byte[] cards = (byte[]) Phone.field(GameScene.class, "cards");
        int sling = 0;
        while (cards[sling] != 7) {
            sling++;
        }
        Phone.setField(GameScene.class, "activeItem", new Integer(sling));
        GameScene.canFire = true;
        // Ammo is set to 5 first, so reading 99 proves the typed code set it.
        GameScene.ammo = 5;
        Phone.type("683346");
        assertEquals(99, GameScene.ammo);
        Phone.press(Phone.FIRE);
        // A cooldown above zero shows the shot happened, and ammo is then read unchanged.
        Phone.waitUntil("a flash", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.intField(GameScene.class, "cooldown") > 0;
            }
        });
        assertEquals("a flash costs nothing now", 99, GameScene.ammo);

        Phone.warp(16);
        int walls = 0;
        // The 80 cells form 10 columns by 8 rows: i = 23 is column 3, row 2. Every tile of 8 or
        // above is counted as a wall.
        for (int i = 0; i < 80; i++) {
            walls += Phone.tile(i % 10, i / 10) >= 8 ? 1 : 0;
        }
        Phone.type("838747");
        assertEquals("every wall a block", walls, Phone.intField(GameScene.class, "pushableCount"));
        Phone.settle();
        assertEquals("its digits 8, 8 and 4 walked", "16:4,6", Phone.place());
        Phone.walk(Phone.DOWN);
        // Stepping DOWN moves the player only one row, to 4,5.
        assertEquals("a block against the edge is pulled", "16:4,5", Phone.place());
    }

    /**
     * Returns object i's position from the objectX and objectY arrays as "x,y".
     */
    private static String block(int i) throws Exception {
        return ((byte[]) Phone.field(GameScene.class, "objectX"))[i] + ","
                + ((byte[]) Phone.field(GameScene.class, "objectY"))[i];
    }
}
