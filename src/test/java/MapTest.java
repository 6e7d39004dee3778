/*
 * These tests start a fresh game and type the code 48367 in play, dismissing the messages it
 * brings. They then open the world map with digit 0 and leave it again. The tests run in name
 * order on one shared game, and each closes the map so the next starts in play. GameScene fields
 * are read and set by reflection through Phone, so a map mark can be placed directly before the
 * map is reopened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 13: the world map, opened in play with digit 0 once the map card is held; any level data. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu();
        Phone.newGame();
        Phone.typeInPlay("48367");
    }

    @Test
    public void digitZeroOpensTheMapWithTitleAndLegendAndTheSoftKeyLeavesIt() throws Exception {
        // Remember the room first, so the last assert can check that leaving the map returns to
        // it.
        int room = GameScene.currentScreen;
        Phone.press('0');
        Phone.waitForGame(1);
        assertEquals(19, GameScene.currentScreen);
        // The drawn strings are joined in draw order, so text 166 must be the first thing the map
        // draws.
        assertTrue(Phone.shown().startsWith(Resources.getString(166)));

        Phone.press(Phone.FIRE);
        Phone.waitUntil("the legend", new Phone.Check() {
            public boolean ok() {
                return GameScene.messageShown;
            }
        });
        String legend = Phone.shown();
        // Texts 129 to 135 inclusive, seven strings, must each appear somewhere in the legend.
        for (int text = 129; text <= 135; text++) {
            assertTrue(legend.contains(Resources.getString(text)));
        }
        assertEquals("the English legend fits: no scrolling", 0, Phone.intField(GameScene.class, "maxScroll"));
        // FIRE dismisses the legend and the right soft key leaves the map; state 3 is the state
        // toPlay waits for, where the player walks.
        Phone.press(Phone.FIRE, Phone.SOFT_RIGHT);
        Phone.waitForGame(3);
        assertEquals(room, GameScene.currentScreen);
    }

    @Test
    public void aMarkFloodsTheLandAroundIt() throws Exception {
        Phone.press('0');
        Phone.waitForGame(1);
        byte[] cells = (byte[]) Phone.field(GameScene.class, "worldMapCells");
        int width = Phone.intField(GameScene.class, "worldMapWidth");
        // The first cell equal to 1 is taken as land; the loop has no bound, so a map with no such
        // cell ends in an index exception.
        int mark = 0;
        while (cells[mark] != 1) {
            mark++;
        }
        // Close the map before marking, so that reopening it rebuilds the cells with the mark.
        Phone.press('0');
        Phone.waitForGame(3);

        // what script opcode 15 does: one mark on that land cell
        ((byte[]) Phone.field(GameScene.class, "worldMapMarks"))[0] = (byte) (mark % width);
        ((byte[]) Phone.field(GameScene.class, "worldMapMarks"))[1] = (byte) (mark / width);
        // A count of 1 makes only the first pair of the mark array count.
        Phone.setField(GameScene.class, "worldMapMarkCount", new Integer(1));
        Phone.press('0');
        Phone.waitForGame(1);
        cells = (byte[]) Phone.field(GameScene.class, "worldMapCells");
        assertEquals(2, cells[mark]);
        for (int i = 0; i < cells.length; i++) {
            // The column checks keep i - 1 and i + 1 from wrapping onto the previous or next row.
            boolean nextToFlood = i % width > 0 && cells[i - 1] == 2 || i % width < width - 1 && cells[i + 1] == 2
                    || i >= width && cells[i - width] == 2 || i + width < cells.length && cells[i + width] == 2;
            assertFalse("land next to the flood is flooded too", cells[i] == 1 && nextToFlood);
        }
        Phone.press('0');
        Phone.waitForGame(3);
    }
}
