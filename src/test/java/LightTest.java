/*
 * Four tests run in name order on one game. They check carrying and setting down a lamp, life loss
 * in the dark and its prevention by the cloak card, exact light levels in two rooms, a turning
 * lantern, and the dirty box after a one-tile light change. Helpers read tileMap through
 * Phone.tile, and the lamp table cellData by row per lamp.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 9: lamps and darkness in the shipped rooms: carrying, setting down and turning lamps, light levels, lives. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LightTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu();
        Phone.newGame();
    }

    @Test
    public void aTheLampIsCarriedAndSetDownAndTheDarkCostsLivesUnlessCloaked() throws Exception {
        Phone.walk(Phone.UP, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        Phone.toPlay();
        Phone.press(Phone.FIRE);
        Phone.walk(Phone.RIGHT);
        // Carried to 3,4, the lamp lights its own tile to 4 and tile 1,4 to 2.
        assertEquals("the lamp and its light go along", "3,4 4 2", lamp(0) + " " + Phone.tile(3, 4) + " " + Phone.tile(1, 4));
        Phone.press(Phone.FIRE);
        Phone.walk(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        // Once set down, the lamp stays at 3,4 while tile 7,4, where the player ends up, is dark.
        assertEquals("the lamp stays", "3,4 0", lamp(0) + " " + Phone.tile(7, 4));

        long dark = System.currentTimeMillis();
        Phone.walk(Phone.RIGHT);
        waitForLives(3);
        // A life is lost in the dark, but only after at least 900 ms.
        assertTrue("not at once", System.currentTimeMillis() - dark >= 900);
        Phone.walk(Phone.LEFT);
        // Back on a lit cell, 3 s pass with lives still at 3.
        Thread.sleep(3000);
        assertEquals("a lit cell is safe", 3, Phone.intField(GameScene.class, "lives"));

        // The protection code's cloak (card 20), selected, keeps the dark from costing lives.
        Phone.type("7825537");
        int last = Phone.intField(GameScene.class, "cardCount") - 1;
        assertEquals(20, ((byte[]) Phone.field(GameScene.class, "cards"))[last]);
        Phone.setField(GameScene.class, "activeItem", new Integer(last));
        Phone.walk(Phone.RIGHT);
        // The cloak selected, 1.5 s in the dark costs no life.
        Thread.sleep(1500);
        assertEquals(3, Phone.intField(GameScene.class, "lives"));
        Phone.walk(Phone.LEFT);
    }

    @Test
    public void bTheShippedRoomsHaveTheGeneratorsLightLevels() throws Exception {
        Phone.warp(10);
        assertLight("############ #3332#___12# #3432211_11# #33##222#### #22##333#11# #2223343#22# #2233333#32# "
                + "#2333222#22# #2222111#11# ############ ");
        Phone.warp(18);
        assertLight("########## #4454321_# #4555431_# #4455531_# #3345431_# #224#3#2_# #112#2#1_# #__1#3#1_# "
                + "#__12221_# ########## ");
    }

    @Test
    public void cALanternTurnsWithTheKeysAndItsLightOpensTheBookcase() throws Exception {
        Phone.warp(1);
        Phone.walk(Phone.LEFT, Phone.LEFT, Phone.LEFT);
        Phone.press(Phone.FIRE);
        // Row 3 of lamp 1, its direction, is 3 when picked up and becomes 1 after a RIGHT step.
        assertEquals("picked up it burns, facing left", "3,8 on 3", lamp(1) + " on " + cell(3, 1));
        Phone.walk(Phone.RIGHT);
        assertEquals("a new direction turns it", "3,8 on 1", lamp(1) + " on " + cell(3, 1));
        assertTrue(Phone.tile(6, 8) > Phone.tile(1, 8));
        Phone.walk(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.UP);
        assertTrue(Phone.message().contains(Resources.getString(13)));
        Phone.toPlay();
        assertTrue("the bookcase opened", Phone.tile(5, 0) < 8);
    }

    @Test
    public void dALightChangeOnOneTileIsTheBoxThatIsRedrawn() throws Exception {
        Phone.warp(10);
        synchronized (Phone.field(App.class, "surface")) {
            // A stale level on one lit tile; every lamp is recomputed.
            ((byte[][]) Phone.field(GameScene.class, "tileMap"))[1][1] = 2;
            Arrays.fill(((byte[][]) Phone.field(GameScene.class, "cellData"))[7], 0, Phone.intField(GameScene.class, "cellCount"), (byte) 1);
            Method recompute = GameScene.class.getDeclaredMethod("recomputeDirtyBounds");
            recompute.setAccessible(true);
            recompute.invoke(null);
        }
        // Recomputing restores 3 on tile 1,1, and the dirty box covers only that tile.
        assertEquals(3, Phone.tile(1, 1));
        assertEquals("rows 1-1, columns 1-1", "rows " + Phone.field(GameScene.class, "dirtyTop") + "-" + Phone.field(GameScene.class, "dirtyBottom")
                + ", columns " + Phone.field(GameScene.class, "dirtyLeft") + "-" + Phone.field(GameScene.class, "dirtyRight"));
    }

    /**
     * Each row becomes '#' for values above 7, '_' for 0 and a digit otherwise, followed by a
     * space: 8, 3, 0 gives "#3_ ".
     */
    private static void assertLight(String rows) throws Exception {
        byte[][] map = (byte[][]) Phone.field(GameScene.class, "tileMap");
        StringBuffer s = new StringBuffer();
        for (int y = 0; y < map.length; y++) {
            for (int x = 0; x < map[y].length; x++) {
                int v = Phone.tile(x, y);
                s.append(v > 7 ? '#' : v == 0 ? '_' : (char) ('0' + v));
            }
            s.append(' ');
        }
        assertEquals(rows, s.toString());
    }

    /** Row of the lamp table: 0 row, 1 column, 2 radius, 3 direction, 4 on, 5 type. */
    private static int cell(int row, int lamp) throws Exception {
        // Returns a row of lamp data, per the comment's layout, for one lamp.
        return ((byte[][]) Phone.field(GameScene.class, "cellData"))[row][lamp];
    }

    private static String lamp(int lamp) throws Exception {
        return cell(1, lamp) + "," + cell(0, lamp);
    }

    private static void waitForLives(final int lives) throws Exception {
        // Waits for lives to equal the given count exactly.
        Phone.waitUntil("lives " + lives, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.intField(GameScene.class, "lives") == lives;
            }
        });
    }
}
