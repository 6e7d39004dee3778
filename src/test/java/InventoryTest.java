/*
 * Two tests run in name order on one game. The first gets cards by a typed code, reads one,
 * combines two into an armed flash and fires it after closing. The second sets the cards directly
 * and checks which combinations succeed, cancel or are refused. The helpers map the cursor index
 * activeItem to card ids through the cards array, whose first cardCount entries are held.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 12: the inventory, opened in play with the right soft key: reading a card, combining two by
 * the game's combination table, the flash item and its ammo, and closing back to the room.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InventoryTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu();
        Phone.newGame();
    }

    @Test
    public void allCardsReadOneArmTheFlashAndCloseBackToTheRoom() throws Exception {
        // The code typed in play provides the cards selected below, 0, 7 and 33.
        Phone.typeInPlay("48367");
        int room = GameScene.currentScreen;
        Phone.press(Phone.SOFT_RIGHT);
        // Inventory is state 2 on screen 20; the room number is kept to check the return.
        Phone.waitForGame(2);
        assertEquals(20, GameScene.currentScreen);
        dismiss();

        select(0);
        assertTrue("the card's name is shown", Phone.shown().contains(Resources.getString(179)));
        Phone.press(Phone.SOFT_RIGHT);
        waitForMessage();
        assertTrue("the letter is read", Phone.shown().contains(Resources.getString(228)));
        dismiss();

        select(7);
        // Right soft key starts combining, and RIGHT moves the cursor straight to the partner card
        // 33.
        Phone.press(Phone.SOFT_RIGHT, Phone.RIGHT);
        assertEquals("the cursor jumps to the partner", 33, selected());
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(GameScene.canFire);
        assertFalse("the pebbles are used up", held().contains(new Integer(33)));
        assertEquals(7, selected());
        // The pebbles are consumed, the cursor returns to 7, and their count of 99 becomes the
        // ammo.
        assertEquals("the pebbles' count is the ammo", 99, GameScene.ammo);

        Phone.press(Phone.FIRE);
        Phone.waitForGame(3);
        assertEquals(room, GameScene.currentScreen);
        Phone.press(Phone.FIRE);
        // One shot must bring the ammo from 99 to 98.
        Phone.waitUntil("a flash", new Phone.Check() {
            public boolean ok() {
                return GameScene.ammo == 98;
            }
        });
    }

    @Test
    public void combinationsFollowTheComboTable() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForGame(2);
        byte[] cards = (byte[]) Phone.field(GameScene.class, "cards");
        // The cards are overwritten with five known ids and -1 after them. With the cursor at 0
        // and canFire set, card 7 acts as the armed flash.
        Arrays.fill(cards, (byte) -1);
        System.arraycopy(new byte[] {1, 9, 17, 16, 7}, 0, cards, 0, 5);
        Phone.setField(GameScene.class, "cardCount", new Integer(5));
        Phone.setField(GameScene.class, "activeItem", new Integer(0));
        GameScene.canFire = true;

        select(17);
        Phone.press(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.SOFT_RIGHT);
        assertHeld("17 and 9 give 18, and 17 is used up", new int[] {1, 7, 9, 16, 18});
        assertEquals(18, selected());

        select(16);
        // Choosing the same card twice cancels the pending combination.
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        assertFalse("the first card again cancels", combining());
        Phone.press(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.SOFT_RIGHT);
        // This combination keeps both sources: 16 and 1 stay, and 31 is added.
        assertHeld("16 and 1 give 31 and both stay", new int[] {1, 7, 9, 16, 18, 31});

        select(16);
        Phone.press(Phone.SOFT_RIGHT);
        // 16 with 1 would give 31, which is already held, so combining does not start.
        assertFalse("no combination whose result is held", combining());
        select(7);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse("no combination for the armed flash", combining());
        Phone.press(Phone.FIRE);
        Phone.waitForGame(3);
    }

    /**
     * The held cards are sorted, so the expected ids must be given in ascending order.
     */
    private static void assertHeld(String what, int[] cards) throws Exception {
        List sorted = held();
        Collections.sort(sorted);
        List expected = new ArrayList();
        for (int i = 0; i < cards.length; i++) {
            expected.add(new Integer(cards[i]));
        }
        assertEquals(what, expected, sorted);
    }

    private static void select(int card) throws Exception {
        // If the card is not held, indexOf gives -1 and the loop just presses LEFT 40 times; the
        // 40-press cap also ends any loop that cannot reach the index.
        int index = held().indexOf(new Integer(card));
        for (int i = 0; i < 40 && Phone.intField(GameScene.class, "activeItem") != index; i++) {
            Phone.press(Phone.intField(GameScene.class, "activeItem") < index ? Phone.RIGHT : Phone.LEFT);
        }
    }

    private static int selected() throws Exception {
        // The cursor index is turned into the card id at that position.
        return ((Integer) held().get(Phone.intField(GameScene.class, "activeItem"))).intValue();
    }

    private static List held() throws Exception {
        byte[] cards = (byte[]) Phone.field(GameScene.class, "cards");
        List out = new ArrayList();
        // cardCount bounds the loop and is read again on each pass.
        for (int i = 0; i < Phone.intField(GameScene.class, "cardCount"); i++) {
            out.add(new Integer(cards[i]));
        }
        return out;
    }

    private static boolean combining() throws Exception {
        return ((Boolean) Phone.field(GameScene.class, "comboPending")).booleanValue();
    }

    private static void waitForMessage() throws Exception {
        Phone.waitUntil("a message", new Phone.Check() {
            public boolean ok() {
                return GameScene.messageShown;
            }
        });
    }

    private static void dismiss() throws Exception {
        waitForMessage();
        Phone.press(Phone.FIRE);
    }
}
