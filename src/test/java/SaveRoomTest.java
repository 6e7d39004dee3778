/*
 * Checks where a new game writes its record "S": on the bench of screen 0, on every entry to
 * screen 14, and when screen 14 is left by its door. The tests run in name order on the one game
 * started in start, so b goes on from where a stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 21 on the shipped levels: the bench's save point and the save room 14 write record "S". */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveRoomTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu();
        Phone.newGame();
    }

    @Test
    public void aTheBenchSaves() throws Exception {
        Phone.warp(0);
        walk(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        // Three steps right write no save, and the fourth reaches the bench, which shows text 10
        // and saves at 10,10.
        assertNull(Phone.record("S"));
        walk(Phone.RIGHT);
        assertTrue(Phone.shown().contains(Resources.getString(10)));
        Phone.toPlay();
        assertSaved(0, 10, 10);
    }

    @Test
    public void bTheVaultSavesOnEveryEntryAndWhenLeftByItsDoor() throws Exception {
        Phone.warp(14);
        byte[] entry = assertSaved(14, 14, 4);
        walk(Phone.LEFT, Phone.RIGHT, Phone.RIGHT);
        arrive(3);
        byte[] left = assertSaved(14, 14, 4);
        assertEquals("the two steps since the entry", moves(entry) + 2, moves(left));

        Phone.warp(17);
        walk(Phone.UP);
        arrive(14);
        assertSaved(14, 7, 8);
    }

    private static byte[] assertSaved(int screen, int x, int y) {
        byte[] saved = Phone.record("S");
        assertEquals("screen", screen, saved[2]);
        assertEquals("place", x + "," + y, saved[0] + "," + saved[1]);
        return saved;
    }

    private static int moves(byte[] saved) {
        // Bytes 7 and 8 hold the move count with the high byte first. The & 255 keeps a byte such
        // as -56 from sign-extending, so bytes 1 and -56 give 256 + 200 = 456.
        return (saved[7] & 255) << 8 | saved[8] & 255;
    }

    private static void arrive(final int screen) throws Exception {
        Phone.waitUntil("screen " + screen, new Phone.Check() {
            public boolean ok() {
                return GameScene.currentScreen == screen && GameScene.state == 3 && App.getScreen() instanceof GameScene;
            }
        });
        Phone.toPlay();
    }

    /** Presses each key and waits until its step and script are done, or a message shows. */
    private static void walk(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
            Phone.waitUntil("the step", new Phone.Check() {
                public boolean ok() throws Exception {
                    // && binds tighter than ||, so a shown message ends the wait at once.
                    // Otherwise the move must be over, input must be back on and no bindings may
                    // be left.
                    return GameScene.messageShown || !is("hasMoved") && is("inputEnabled")
                            && Phone.intField(GameScene.class, "bindingCount") <= 0;
                }
            });
        }
    }

    private static boolean is(String flag) throws Exception {
        return ((Boolean) Phone.field(GameScene.class, flag)).booleanValue();
    }
}
