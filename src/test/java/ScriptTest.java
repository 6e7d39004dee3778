/*
 * Plays through the scripted rooms of a game started in German: the cellar's hints, cards and map
 * mark, the crack that sends creatures and the scrolling map text, a key card on a locked door,
 * the well and the wheel, and the lift. The tests run in name order on one shared game, so each
 * begins where the one before ended or warps to its screen. The assertions read GameScene's
 * private fields by reflection and match messages against texts from Resources.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 11: the scripted objects of the shipped rooms and the opcodes they run, played through. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    @BeforeClass
    public static void start() throws Exception {
        // In German the map's legend is too long for the screen, so it scrolls (case b).
        Phone.start(new String[] {"L"}, new byte[][] {{1}});
        Phone.waitForMenu("Mit Ton spielen?");
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForMenu("Neues Spiel");
        Phone.press(Phone.FIRE);
        Phone.toPlay();
    }

    @Test
    public void aTheCellarHintsTellsGivesCardsMarksTheMapAndLeadsOut() throws Exception {
        // The array is fetched once and checked again after the walk, so the check relies on
        // GameScene changing this same array rather than replacing it.
        boolean[] hints = (boolean[]) Phone.field(GameScene.class, "alive");
        assertTrue("the arrow over the lamp", hints[0]);
        Phone.walk(Phone.UP, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertTrue(Phone.message().contains(Resources.getString(3)));
        assertFalse("the arrow is gone", hints[0]);
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.walk(Phone.UP, Phone.UP, Phone.UP, Phone.LEFT);
        // Only the first five characters of text 238 are matched, so one check fits both the
        // letter's message and the matchbox's.
        String card = Resources.getString(238).substring(0, 5);
        assertTrue("the letter", Phone.message().contains(card));
        Phone.toPlay();
        Phone.walk(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.DOWN);
        assertTrue("the matchbox on the table", Phone.message().contains(card));
        Phone.toPlay();
        assertTrue("its slot blinks", hints[1]);
        // Counts never go below zero, so the product is 1 only when the player holds exactly one
        // of card 0 and exactly one of card 1.
        assertEquals(1, held(0) * held(1));
        assertEquals("one mark on the map", 1, Phone.intField(GameScene.class, "worldMapMarkCount"));
        Phone.walk(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.UP);
        Phone.toPlay();
        assertEquals("0:7,10", Phone.place());
    }

    @Test
    public void bTheCrackSendsCreaturesTheMapCardRevealsIconsALongMessageScrolls() throws Exception {
        Phone.walk(Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.UP);
        assertTrue(Phone.message().contains(Resources.getString(9)));
        byte[] states = (byte[]) Phone.field(GameScene.class, "creatureState");
        String targets = " ";
        for (int i = 0; i < states.length; i++) {
            // Each creature in state 2 adds its target as "x,y " after a leading space, so a
            // search for " 9,6 " matches a whole entry and not 19,6.
            targets += states[i] != 2 ? "" : ((byte[]) Phone.field(GameScene.class, "creatureTargetX"))[i] + ","
                    + ((byte[]) Phone.field(GameScene.class, "creatureTargetY"))[i] + " ";
        }
        assertTrue("one 2 cells left, one 1 up:" + targets, targets.contains(" 9,6 ") && targets.contains(" 12,5 "));
        Phone.toPlay();
        Phone.walk(Phone.DOWN, Phone.RIGHT);
        Phone.toPlay();
        boolean[] icons = (boolean[]) Phone.field(GameScene.class, "cellRevealed");
        assertTrue("flag hall and save room", icons[8] && icons[0] && !icons[1] && held(3) == 1);

        Phone.press('0');
        Phone.waitForGame(1);
        Phone.press(Phone.FIRE);
        Phone.message();
        int max = Phone.intField(GameScene.class, "maxScroll");
        int[] keys = {Phone.DOWN, '8', '2', Phone.UP};
        // Each key moves the offset by 20, kept within 0 and maxScroll. With a maxScroll of 30,
        // the expected offsets are 20, 30, 10 and 0.
        int[] offsets = {20, Math.min(40, max), Math.min(40, max) - 20, 0};
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
            assertEquals("key " + i, offsets[i], Phone.intField(GameScene.class, "scrollOffset"));
        }
        Phone.press(Phone.FIRE);
        assertFalse(GameScene.messageShown);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForGame(3);
    }

    @Test
    public void cAKeyCardOnItsCellOpensTheDoorForGoodAndIsUsedUp() throws Exception {
        Phone.typeInPlay("48367");
        Phone.warp(11);
        Phone.walk(Phone.RIGHT, Phone.UP, Phone.RIGHT, Phone.RIGHT);
        assertTrue("locked", Phone.message().contains(Resources.getString(80)));
        Phone.toPlay();
        boolean[] icons = (boolean[]) Phone.field(GameScene.class, "cellRevealed");
        assertTrue(icons[10]);
        byte[] cards = (byte[]) Phone.field(GameScene.class, "cards");
        int key = 0;
        // Finds the first slot holding card 5. With no such card, the loop runs past the end and
        // the test stops with an exception.
        while (cards[key] != 5) {
            key++;
        }
        Phone.setField(GameScene.class, "activeItem", new Integer(key));
        Phone.walk(Phone.RIGHT);
        assertFalse("with the key no lock text", GameScene.messageShown);
        Phone.walk(Phone.LEFT, Phone.RIGHT);
        assertTrue(Phone.message().contains(Resources.getString(81)));
        Phone.toPlay();
        // The test takes a tile value below 8 as open ground, as it does for the grate at 7,5.
        assertTrue("the door is open, its icon gone, the key used up", Phone.tile(4, 3) < 8 && !icons[10] && held(5) == 0);
    }

    @Test
    public void dTheWellRefillsLivesAndTheWheelOpensTheGrateOnTheThirdTurn() throws Exception {
        Phone.warp(9);
        Phone.setField(GameScene.class, "lives", new Integer(1));
        Phone.walk(Phone.DOWN, Phone.LEFT);
        assertTrue(Phone.message().contains(Resources.getString(66)));
        Phone.toPlay();
        assertEquals(4, Phone.intField(GameScene.class, "lives"));
        Phone.walk(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.DOWN);
        for (int turn = 1; turn <= 4; turn++) {
            Phone.walk(Phone.RIGHT);
            // Turns 1, 2 and 4 show text 67 and only the third shows 68, while the grate stays
            // open from the third turn on.
            assertTrue(Phone.message().contains(Resources.getString(turn == 3 ? 68 : 67)));
            Phone.toPlay();
            assertEquals("turn " + turn, turn >= 3, Phone.tile(7, 5) < 8);
        }
    }

    @Test
    public void eTheLiftTakesOverTheKeysAndLeadsOutToTheMineEntrance() throws Exception {
        Phone.warp(18);
        boolean[] icons = (boolean[]) Phone.field(GameScene.class, "cellRevealed");
        // Setting icon 6 first gives meaning to the later check that the lift clears it.
        icons[6] = true;
        Phone.walk(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertTrue(Phone.message().contains(Resources.getString(54)));
        assertEquals("the lantern is taken", 2, Phone.intField(GameScene.class, "heldLight"));
        // LEFT is pressed while the lift runs, and the place staying at 18:5,1 shows the key was
        // ignored.
        Phone.press(Phone.FIRE, Phone.LEFT);
        assertTrue(Phone.message().contains(Resources.getString(55)));
        assertEquals("the cage went up, deaf to the keys", "18:5,1", Phone.place());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.message().contains(Resources.getString(59)));
        assertEquals("7:4,6", Phone.place());
        assertTrue("the exit icon replaces the gate's", icons[5] && !icons[6]);
        Phone.toPlay();
    }

    /** How many of the card the player holds (a counted card only once). */
    private static int held(int card) throws Exception {
        byte[] cards = (byte[]) Phone.field(GameScene.class, "cards");
        int n = 0;
        // Only the first cardCount slots count, and the rest of the array is ignored whatever it
        // holds.
        for (int i = 0; i < Phone.intField(GameScene.class, "cardCount"); i++) {
            n += cards[i] == card ? 1 : 0;
        }
        return n;
    }
}
