/*
 * Starts with sound on and runs two tests in name order on one game. The first loses lives in the
 * dark, saves at the bench, dies, sees the game-over menu and retries. The second reaches the
 * ending and checks the statistics and rank, and that the save is gone. The helpers wait on game
 * fields read reflectively, with booleans read as 1 or 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 22 and 23 on the shipped levels, with sound: game over in the dark of screen 0, the ending in screen 7. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.waitForMenu("Language");
        Phone.press(Phone.FIRE);
        Phone.waitForMenu("Play with sound?");
        // FIRE on the sound question turns sound on, as LaterStartTest also shows; the jingle and
        // music checks below need it.
        Phone.press(Phone.FIRE);
        Phone.newGame();
    }

    @Test
    public void aTheDarkTakesTheLivesAndRetryRefillsThemAtTheSave() throws Exception {
        Phone.warp(0);
        walk(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        // Full lives are read once here as the baseline for every later check.
        int full = get("maxLives");
        until("a life lost at (13,9)", "lives", full - 1);
        walk(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.RIGHT);
        Phone.toPlay();
        // Byte 10 of record S must hold the lives left when the bench saved.
        assertEquals("the bench saved the lives left", full - 1, Phone.record("S")[10]);

        walk(Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        until("the last life", "lives", 0);
        // The waits run in order: the last life, then the death animation, then the wipe, then the
        // menu.
        Phone.waitUntil("the death animation", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.intField(GameScene.class, "dyingTimer") >= 0;
            }
        });
        until("the wipe", "wipeActive", 1);
        Phone.waitForMenu("Game over");
        assertEquals("the jingle", 57, Phone.playingTrack());
        Phone.press(Phone.FIRE);
        Phone.toPlay();
        assertEquals("0:10,10", GameScene.currentScreen + ":" + get("cursorX") + "," + get("cursorY"));
        // Retry gives full lives even though the save held full - 1.
        assertEquals(full, get("lives"));
    }

    @Test
    public void bTheGateEndsTheGameWithStatisticsRankAndRewardThenTheMenuWithoutTheSave() throws Exception {
        Phone.warp(8);
        walk(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.DOWN);
        next(Resources.getString(63));
        next(Resources.getString(168));
        Phone.waitForGame(7);
        Phone.press(Phone.SOFT_RIGHT);
        // The right soft key leaves state 7, and state 3 is the state BannerTest waits for in
        // play.
        Phone.waitForGame(3);
        Phone.warp(7);
        Phone.waitUntil("input after the arrival", new Phone.Check() {
            public boolean ok() throws Exception {
                // toPlay runs on every try, so a message shown on arrival is dismissed until input
                // is enabled with no binding pending.
                Phone.toPlay();
                return get("inputEnabled") == 1 && get("bindingCount") <= 0;
            }
        });
        walk(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        assertTrue(Phone.shown().contains(Resources.getString(57)));
        // Without a banner the intermission stays in room 7 in state 4, and the save still exists.
        assertEquals("an intermission without a banner stays on the room", 7, GameScene.currentScreen);
        assertEquals(4, GameScene.state);
        assertNotNull(Phone.record("S"));

        Phone.press(Phone.FIRE);
        Phone.waitUntil("the music to end with the intermission", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.playingTrack() == -1;
            }
        });
        String stats = Resources.getString(246);
        // The rank is the last line of string 246 with {6} turned into the pattern [A-F]: a last
        // line "R {6}" becomes "R [A-F]". Any other regex characters in that line keep their regex
        // meaning.
        String rank = stats.substring(stats.lastIndexOf('\n') + 1).replace("{6}", "[A-F]");
        // The first line of the statistics text is what to wait for.
        String shown = next(stats.substring(0, stats.indexOf('\n')));
        assertTrue(shown, shown.trim().matches(".* " + rank));
        next(Resources.getString(245));
        next(Resources.getString(249));
        assertFalse(Phone.labels(Phone.waitForMenu("New game")).contains("Continue"));
        // The ending deletes record S and drops Continue from the menu.
        assertNull(Phone.record("S"));
    }

    /** Waits until the game shows the text; returns what it shows, then dismisses it. */
    private static String next(final String text) throws Exception {
        Phone.waitUntil(text, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.shown().contains(text);
            }
        });
        String shown = Phone.shown();
        Phone.press(Phone.FIRE);
        return shown;
    }

    /** A field of the game as a number; true is 1. */
    private static int get(String field) throws Exception {
        Object value = Phone.field(GameScene.class, field);
        // A Boolean maps to 1 or 0 and any other value is read as a Number, so a field of another
        // type throws ClassCastException.
        return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
    }

    private static void until(String what, final String field, final int value) throws Exception {
        Phone.waitUntil(what, new Phone.Check() {
            public boolean ok() throws Exception {
                return get(field) == value;
            }
        });
    }

    /** Presses each key and waits until its step and script are done, or a message shows. */
    private static void walk(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
            Phone.waitUntil("the step", new Phone.Check() {
                public boolean ok() throws Exception {
                    // && binds tighter than ||, so a message shown ends the wait at once;
                    // otherwise the step must be finished, input enabled and no bindings left.
                    return GameScene.messageShown || get("hasMoved") == 0 && get("inputEnabled") == 1 && get("bindingCount") <= 0;
                }
            });
        }
    }
}
