/*
 * Checks how GameScene.pickRank turns the kill count, step count and the darts, pong and worm
 * bests into a rank letter. Each case sets those static values, then calls the private method by
 * reflection.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** Job 23: the rank of the statistics text, from the rank tables. */
public class RankTest {
    @Test
    public void eachStatisticAddsTheBandItPassesAndTheSumPicksTheRank() throws Exception {
        assertEquals("the best band of every table", "A", rank(201, 0, 46, 401, 4001));
        assertEquals("a fresh game: only the steps in the best band", "E", rank(0, 0, 0, 0, 0));
        assertEquals("bands 1 + 1 + 2 + 2 + 1 = 7", "C", rank(180, 2000, 36, 250, 3600));
        assertEquals("the worst band of every table", "F", rank(0, 2800, 0, 0, 0));
    }

    private static String rank(int kills, int steps, int darts, int pong, int worm) throws Exception {
        GameScene.killCount = kills;
        GameScene.moveCount = steps;
        Phone.setField(GameScene.class, "dartsBest", new Integer(darts));
        Phone.setField(GameScene.class, "pongBest", new Integer(pong));
        Phone.setField(GameScene.class, "wormBest", new Integer(worm));
        // pickRank is private, so it is opened with setAccessible, and the null target passed to
        // invoke works only because it is static.
        Method m = GameScene.class.getDeclaredMethod("pickRank");
        m.setAccessible(true);
        return (String) m.invoke(null);
    }
}
