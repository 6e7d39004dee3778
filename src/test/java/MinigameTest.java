/*
 * These tests start a new game, then enter each minigame by typing its code in play and waiting
 * for its state: 5 for darts, 6 for the worm, 7 for pong. They read and set GameScene fields by
 * reflection through get, ints and until, which polls with Phone's timeout. The tests run in name
 * order on one shared game, so best scores from the earlier tests are still there in the last one.
 * That last test saves, forces a game over and checks what the save brings back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 15-17: darts, worm and pong, reached by their codes typed in play and left with the right
 * soft key. The games keep their state between the tests, as they do for a player.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MinigameTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu();
        Phone.newGame();
    }

    /** A field of the game as a number; true is 1. */
    private static int get(String field) throws Exception {
        // Boolean fields map to 1 or 0 and numeric fields to their int value, so until can compare
        // both kinds with one int.
        Object value = Phone.field(GameScene.class, field);
        return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
    }

    private static int[] ints(String field) throws Exception {
        return (int[]) Phone.field(GameScene.class, field);
    }

    private static void until(final String field, final int value) throws Exception {
        Phone.waitUntil(field + " " + value, new Phone.Check() {
            public boolean ok() throws Exception {
                return get(field) == value;
            }
        });
    }

    /** Waits until the worm shows a new level and its LEVEL n countdown. */
    private static void newLevel() throws Exception {
        Phone.waitUntil("LEVEL n", new Phone.Check() {
            public boolean ok() throws Exception {
                return get("wormCountdown") > 0;
            }
        });
    }

    private static void play(String code, int state) throws Exception {
        // Waiting for play state 3 first means the digits are read as a code and not by a
        // minigame.
        Phone.waitForGame(3);
        Phone.type(code);
        Phone.waitForGame(state);
    }

    private static void leave() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForGame(3);
    }

    @Test
    public void dartsScoreEachDartByItsDistanceAndARoundIsFiveDarts() throws Exception {
        play("32787", 5);
        int sum = 0;
        // Each FIRE throws one dart; the loop waits for the throw count to reach the dart and for
        // throwX to return to -100 before reading the hit.
        for (int dart = 1; dart <= 5; dart++) {
            Phone.press(Phone.FIRE);
            until("dartsThrown", dart);
            until("throwX", -100);
            int x = ints("dartHitX")[dart - 1];
            int y = ints("dartHitY")[dart - 1];
            // 10 less a point per 6 px from the centre; only hits on the board (3 or more) count.
            int points = 10 - (int) Math.sqrt(x * x + y * y) / 6;
            sum += points > 2 ? points : 0;
            assertEquals("SC after dart " + dart, sum, get("dartScore"));
        }
        // In the first round the best equals the round's sum.
        assertEquals("HI", sum, get("dartsBest"));
        // A sixth FIRE starts a new round: the throw count returns to 0 and the score resets while
        // the best is kept.
        Phone.press(Phone.FIRE);
        until("dartsThrown", 0);
        until("throwX", -100);
        assertEquals("a new round starts at 0", 0, get("dartScore"));
        assertEquals("HI", sum, get("dartsBest"));
        leave();
    }

    @Test
    public void pongPaddleFollowsTheKeysOnceTheBallIsServed() throws Exception {
        play("54642664", 7);
        // Wait until the pending reset has run, so that the paddle and ball values read next are
        // settled.
        until("pongResetPending", 0);
        assertEquals("the ball waits for a key", 0, get("pongRunning"));
        assertEquals("SC", 0, get("pongScore"));
        int paddle = get("leftPaddleY");
        int ball = ints("ballX")[0];
        // A single DOWN both moves the paddle and serves the ball.
        Phone.press(Phone.DOWN);
        assertTrue("the paddle went down", get("leftPaddleY") > paddle);
        assertTrue("the ball moves", ints("ballX")[0] != ball);
        leave();
    }

    /** Puts the only ball at x, y (px), moving horizontally, while the game is paused. */
    private static void ball(int x, int y, int vx) throws Exception {
        // FIRE pauses the game so the ball fields can be written without the game moving them; a
        // second FIRE resumes it.
        Phone.press(Phone.FIRE);
        until("pongPaused", 1);
        for (int i = 0; i < 16; i++) {
            ((boolean[]) Phone.field(GameScene.class, "ballAlive"))[i] = i == 0;
        }
        // Positions and speeds are fixed point with 8 fraction bits, so 10 px is stored as 2560.
        // With the vertical speed at 0 the ball travels straight across.
        ints("ballX")[0] = x << 8;
        ints("ballY")[0] = y << 8;
        ints("ballVX")[0] = vx << 8;
        ints("ballVY")[0] = 0;
        Phone.press(Phone.FIRE);
    }

    @Test
    public void pongScoresReturnsPassesAndLossesAndEndsWithTheLastBall() throws Exception {
        play("54642664", 7);
        // The paddle's y is shifted down to pixels so the ball starts level with it and moves left
        // into it; the return scores 1.
        ball(10, get("leftPaddleY") >> 8, -8);
        until("pongScore", 1);
        // A ball sent past the right edge raises the score from 1 to 11, so a pass there is worth
        // 10.
        ball(GameScene.screenWidth - 2, 100, 8);
        until("pongScore", 11);
        assertEquals("HI", 11, get("pongBest"));
        // STAR resets the score to 0 while the best of 11 stays.
        Phone.press(Phone.STAR);
        until("pongScore", 0);
        Phone.press(Phone.UP);
        // A ball at x 2 moving left is lost at the left edge; with no other ball alive the game
        // ends at -10.
        ball(2, 100, -8);
        until("pongGameOver", 1);
        assertEquals("GAME OVER with the ball lost", -10, get("pongScore"));
        assertEquals("the game stops", 0, get("pongRunning"));
        // UP after the game over starts a new game at 0.
        Phone.press(Phone.UP);
        until("pongScore", 0);
        assertEquals("a new game", 0, get("pongGameOver"));
        assertEquals("HI", 11, get("pongBest"));
        leave();
    }

    @Test
    public void wormDigsWhereItIsSteered() throws Exception {
        play("9676", 6);
        newLevel();
        int x = get("wormHeadX");
        int y = get("wormHeadY");
        byte[] grid = (byte[]) Phone.field(GameScene.class, "grid");
        int cols = get("boardCols");
        // Level 1 is seeded by its number, so it is the same every time: dirt above the head.
        assertEquals(0, grid[(y - 1) * cols + x] + grid[(y - 2) * cols + x]);
        // After FIRE, UP steers the worm upward, and the test waits until the head has risen two
        // rows in the same column.
        Phone.press(Phone.FIRE, Phone.UP);
        until("wormHeadY", y - 2);
        assertEquals(x, get("wormHeadX"));
        assertEquals("a point per dirt cell", 2, get("wormScore"));
        assertEquals("HI", 2, get("wormBest"));
        leave();
    }

    @Test
    public void wormRestartsLevelOneAfterDeathAndTheCodeSkipsALevel() throws Exception {
        play("9676", 6);
        // Left unsteered, the worm dies; its score at death must already be the best.
        until("deathShown", 1);
        int best = get("wormScore");
        assertEquals("HI", best, get("wormBest"));
        Phone.press(Phone.FIRE);
        newLevel();
        // wormLevel counts from 0, so 0 is LEVEL 1.
        assertEquals("LEVEL 1 again", 0, get("wormLevel"));
        assertEquals("SC", 0, get("wormScore"));
        assertEquals("HI", best, get("wormBest"));

        Phone.press(Phone.FIRE);
        // Typing 3733 while the level runs clears the board; the next FIRE moves on to wormLevel 1
        // with the score kept.
        Phone.type("3733");
        until("boardCleared", 1);
        int score = get("wormScore");
        Phone.press(Phone.FIRE);
        until("wormLevel", 1);
        newLevel();
        assertEquals("the score is kept", score, get("wormScore"));
        // STAR switches the worm to random mode, checked through the flag as 1.
        Phone.press(Phone.FIRE, Phone.STAR);
        assertEquals("random mode", 1, get("wormRandomMode"));
        leave();
    }

    @Test
    public void zHighScoresAndUnlockFlagsSurviveASaveAndAGameOver() throws Exception {
        int darts = get("dartsBest");
        int worm = get("wormBest");
        int pong = get("pongBest");
        // Only the worm flag is set before the save, so the flags read after the game over show
        // what the save kept.
        Phone.setField(GameScene.class, "wormUnlocked", Boolean.TRUE);
        GameScene.saveState();
        // Game over resets the game and loads the save.
        App.postCommand(11, null);
        Phone.waitForMenu("Game over");
        assertEquals(darts, get("dartsBest"));
        assertEquals(worm, get("wormBest"));
        assertEquals(pong, get("pongBest"));
        // Darts and pong were entered by code and come back locked, while the worm flag set before
        // the save comes back set.
        assertEquals("darts unlocked", 0, get("dartsUnlocked"));
        assertEquals("worm unlocked", 1, get("wormUnlocked"));
        assertEquals("pong unlocked", 0, get("pongUnlocked"));
    }
}
