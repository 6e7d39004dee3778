/*
 * These tests start a new game and then, in name order on one shared game, cover pause and
 * continue, the save record S and its reload, game over with retry, and a new game over an
 * existing save. The last test types the statistics code. Each test begins where the previous one
 * ended: c ends at the main menu and d starts from it. Positions are compared as "screen:x,y"
 * strings from place, and saved compares the saved fields as one string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 7, 19, 21, 22 and 23 on any level data: pause, save, game over, new game, statistics. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu();
        Phone.newGame();
    }

    @Test
    public void aPauseGoesToTheMenuAndContinueBackToTheSamePlace() throws Exception {
        // walk waits for the step and its scripts to finish, so the place it returns is final.
        String place = walk(Phone.LEFT);
        pauseAndContinue();
        assertEquals(place, place());
    }

    @Test
    public void bTheSaveKeepsTheGameAndContinueEntersItsPlace() throws Exception {
        String place = walk(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForMenu("Continue");
        byte[] cards = (byte[]) Phone.field(GameScene.class, "cards");
        cards[0] = 5;
        cards[1] = 3;
        String[] counters = {"cardCount", "bonusProgress", "ammo", "runeStones", "armor", "actionCount", "lives", "killCount",
                "moveCount", "playTime", "dartsBest", "wormBest", "pongBest"};
        for (int i = 0; i < counters.length; i++) {
            // The first seven counters get 2 and 3 by turns, for even and odd index; the rest get
            // 100 times their index, for example killCount at index 7 gets 700.
            Phone.setField(GameScene.class, counters[i], new Integer(i < 7 ? 2 + i % 2 : 100 * i));
        }
        // The change log sets another tile at (1, 1) of screen 16; one map mark; every map icon shown.
        byte tile = (byte) (((byte[][]) Phone.field(GameScene.class, "tileMap"))[1][1] == 48 ? 49 : 48);
        byte[] log = (byte[]) Phone.field(GameScene.class, "changeLog");
        // The entry is four bytes: a first byte with 16 in its low five bits and 2 above them,
        // then the tile, x 1 and y 1.
        System.arraycopy(new byte[] {2 << 5 | 16, tile, 1, 1}, 0, log, 0, 4);
        Phone.setField(GameScene.class, "changeLogLength", new Integer(4));
        byte[] marks = (byte[]) Phone.field(GameScene.class, "worldMapMarks");
        marks[0] = 3;
        marks[1] = 4;
        Phone.setField(GameScene.class, "worldMapMarkCount", new Integer(1));
        Arrays.fill((boolean[]) Phone.field(GameScene.class, "cellRevealed"), true);
        String game = saved();

        GameScene.saveState();
        // The reset and the cleared arrays mean that an equal snapshot after loadGame can only
        // come from the save.
        GameScene.resetProgress();
        Arrays.fill(log, (byte) 0);
        Arrays.fill(marks, (byte) 0);
        assertTrue(GameScene.loadGame());
        assertEquals(game, saved());
        Phone.press(Phone.FIRE);
        Phone.toPlay();
        assertEquals(place, place());
        // The logged tile at (1, 1) shows that loading replays the change log into the room map.
        assertEquals(tile, ((byte[][]) Phone.field(GameScene.class, "tileMap"))[1][1]);
    }

    @Test
    public void cGameOverRetriesFromTheSaveWithLivesRefilled() throws Exception {
        String place = place();
        // Stepping away from the saved place means the retry must move the player back to it.
        walk(Phone.UP);
        // Setting lives to 0 is enough to bring up the game over menu, whose first entry is Retry.
        Phone.setField(GameScene.class, "lives", new Integer(0));
        assertEquals("Retry", Phone.labels(Phone.waitForMenu("Game over")).get(0));
        Phone.press(Phone.FIRE);
        Phone.toPlay();
        assertEquals(place, place());
        assertEquals(Phone.field(GameScene.class, "maxLives"), Phone.field(GameScene.class, "lives"));

        Phone.setField(GameScene.class, "lives", new Integer(0));
        Phone.waitForMenu("Game over");
        // The second entry leaves to the main menu, which lists Continue first because a save
        // exists.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals("Continue", Phone.labels(Phone.waitForMenu("New game")).get(0));
    }

    @Test
    public void dNewGameWithASaveAsksFirstAndLeavesTheGameOverBehind() throws Exception {
        // On the main menu, DOWN and FIRE choose New game, which asks first; DOWN and FIRE then
        // pick the second answer and return to the menu with the save untouched.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForMenu("Yes");
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForMenu("Continue");
        assertNotNull(Phone.record("S"));
        Phone.newGame();
        // Confirming a new game deletes record S, and play starts in screen 16.
        assertNull(Phone.record("S"));
        assertEquals(16, GameScene.currentScreen);

        // A save made here must not be reloaded by continuing after a pause, so the place after
        // the step is kept.
        GameScene.saveState();
        String place = walk(Phone.DOWN);
        pauseAndContinue();
        assertEquals("no reload of the save", place, place());
    }

    @Test
    public void eTheStatisticsCodeShowsTheRank() throws Exception {
        Phone.type("782887");
        String text = Resources.getString(246);
        final String first = text.substring(0, text.indexOf('\n'));
        // The rank pattern is the text's last line with {6} replaced by the class [A-F], so the
        // shown line must carry one letter from A to F there.
        final String rank = text.substring(text.lastIndexOf('\n') + 1).replace("{6}", "[A-F]");
        Phone.waitUntil("text 246 with a rank", new Phone.Check() {
            public boolean ok() throws Exception {
                // Each queued message is searched for the one whose first line matches; the assert
                // inside the check fails at once instead of timing out.
                for (int i = 0; i < GameScene.messageCount; i++) {
                    String[] lines = (String[]) Phone.field(GameScene.messageQueue[i][0], "lines");
                    if (lines[0].equals(first)) {
                        assertTrue(lines[lines.length - 1], lines[lines.length - 1].matches(rank));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private static void pauseAndContinue() throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("Continue", Phone.labels(Phone.waitForMenu("New game")).get(0));
        Phone.press(Phone.FIRE);
        Phone.toPlay();
    }

    /** Walks one step (staying in the light) and waits until it and its scripts are done; returns the new place. */
    private static String walk(int key) throws Exception {
        Phone.press(key);
        Phone.waitUntil("the step to end", new Phone.Check() {
            public boolean ok() throws Exception {
                return !((Boolean) Phone.field(GameScene.class, "hasMoved")).booleanValue()
                        && Phone.intField(GameScene.class, "bindingCount") <= 0;
            }
        });
        return place();
    }

    /**
     * This returns the same "screen:x,y" string as Phone.place.
     */
    private static String place() throws Exception {
        return GameScene.currentScreen + ":" + Phone.field(GameScene.class, "cursorX") + ","
                + Phone.field(GameScene.class, "cursorY");
    }

    /** The fields that record S keeps. */
    private static String saved() throws Exception {
        // Arrays are printed by content, so two snapshots compare equal when their values match
        // even if the arrays are different objects.
        String[] names = {"cardCount", "cards", "bonusProgress", "ammo", "runeStones", "armor", "actionCount", "lives",
                "maxLives", "killCount", "moveCount", "playTime", "dartsBest", "wormBest", "pongBest", "dartsUnlocked",
                "wormUnlocked", "pongUnlocked", "canFire", "hasMap", "menuDone", "changeLogLength", "changeLog", "worldMapMarkCount",
                "worldMapMarks", "cellRevealed", "currentScreen", "cursorX", "cursorY"};
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < names.length; i++) {
            Object v = Phone.field(GameScene.class, names[i]);
            s.append(names[i]).append('=').append(v instanceof byte[] ? Arrays.toString((byte[]) v)
                    : v instanceof boolean[] ? Arrays.toString((boolean[]) v) : String.valueOf(v)).append(' ');
        }
        return s.toString();
    }
}
