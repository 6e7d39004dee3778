/*
 * Walks a new game's starting room with the arrow and digit keys and checks the hearts and
 * soft-key icons drawn in the status bar. It then checks the camera in a room wider than the view.
 * The tests run in name order and share the one game from start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 8: walking the rooms with the direction and digit keys, the camera, the status bar and the soft-key icons. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalkTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu();
        Phone.newGame();
    }

    @Test
    public void aTheKeysWalkUnderTheStatusBarAndItsSoftKeyIcons() throws Exception {
        assertEquals("16:5,5", Phone.place());
        // frames lists the image numbers drawn, and image 300 appears once for each life.
        List frames = Phone.frames();
        assertEquals("a heart a life", 4, Collections.frequency(frames, new Integer(300)));
        assertTrue("the soft-key icons, no charges", frames.containsAll(Arrays.asList(new Integer[] {new Integer(401),
            new Integer(402), new Integer(393)})));

        int[] keys = {'2', '4', '6', '8', Phone.LEFT, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.UP};
        // From 5,5, key 2 goes up, 4 left, 6 right and 8 down, like the arrows. The second DOWN
        // leaves the player at 4,6, so the step down from 4,6 is blocked.
        String[] places = {"5,4", "4,4", "5,4", "5,5", "4,5", "4,6", "4,6", "5,6", "5,5"};
        for (int i = 0; i < keys.length; i++) {
            Phone.walk(keys[i]);
            assertEquals("key " + i, "16:" + places[i], Phone.place());
        }
        assertEquals(4, Phone.intField(GameScene.class, "facing"));

        Phone.setField(GameScene.class, "lives", new Integer(1));
        frames = Phone.frames();
        assertEquals(1, Collections.frequency(frames, new Integer(300)));
        assertEquals("an empty heart a lost life", 3, Collections.frequency(frames, new Integer(301)));
        // Lives go back to 4 so the rest of the game plays on with a full bar.
        Phone.setField(GameScene.class, "lives", new Integer(4));
        Phone.walk(Phone.UP, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        Phone.message();
        assertFalse("a message hides the pause key's icon", Phone.frames().contains(new Integer(401)));
        Phone.toPlay();
    }

    @Test
    public void bTheCameraFollowsThePlayerInAWideRoomUpToItsEdges() throws Exception {
        int[] camera = (int[]) Phone.field(GameScene.class, "camera");
        int half = Screen.width / 2;
        assertEquals("a room narrower than the view stays put", half - 6, camera[0]);
        Phone.warp(0);
        // 16 x 12 cells: wider than the view and not higher
        int[] keys = {Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT};
        for (int i = 0; i < keys.length; i++) {
            Phone.walk(keys[i]);
            int x = Phone.intField(GameScene.class, "cursorX") * 16;
            // The camera x is the player's pixel x clamped between half - 6 and 15 * 16 - half +
            // 6. With a screen 176 wide, half is 88, so cell 10 (x 160) gives 158.
            assertEquals("step " + i, Math.max(half - 6, Math.min(15 * 16 - half + 6, x)), camera[0]);
            assertEquals(Phone.intField(GameScene.class, "viewHeight") / 2 - 14, camera[1]);
        }
        assertEquals("0:5,10", Phone.place());
    }
}
