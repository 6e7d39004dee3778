/*
 * Runs as one play-through in JUnit: the methods run in name order, so the a, b and z prefixes fix
 * their order, and all share the one game started in the class setup. Each test continues from the
 * state the previous one left, including the lives count. Input goes through Phone calls, and
 * results are checked by reading GameScene fields by name and by matching Resources texts in the
 * shown message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 11: the Shade, the Lamp-Eater and the guards of the shipped rooms, played through. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActorTest {
    /**
     * Runs once before all tests, so a failure here fails every test, and later tests rely on this
     * single new game.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu();
        Phone.newGame();
    }

    @Test
    public void aTheShadeDiesInTheLightOfItsNiche() throws Exception {
        Phone.warp(3);
        Phone.walk(Phone.UP);
        assertTrue(Phone.message().contains(Resources.getString(41)));
        Phone.toPlay();
        Phone.walk(Phone.UP, Phone.UP, Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.DOWN);
        Phone.toPlay();
        Phone.walk(Phone.DOWN, Phone.LEFT);
        // The charge count goes from 1 here to 0 after the step left further on, which is how the
        // test sees the charge being spent.
        assertEquals("the hall lamp off, one charge", 1, Phone.intField(GameScene.class, "lampCharges"));
        Phone.walk(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        // Out of sight the Shade goes back to its niche.
        Phone.waitUntil("the Shade at home", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.intField(GameScene.class, "chaserCol") <= 3 && Phone.intField(GameScene.class, "chaserRow") <= 3;
            }
        });
        Phone.walk(Phone.LEFT);
        assertEquals("the charge lights the niche", 0, Phone.intField(GameScene.class, "lampCharges"));
        assertTrue(Phone.message().contains(Resources.getString(43)));
        Phone.toPlay();
        assertTrue("its door opens", Phone.tile(13, 4) < 8);
        assertFalse("and its danger icon goes", ((boolean[]) Phone.field(GameScene.class, "cellRevealed"))[3]);
        // Four lives must remain here, and the guard test later expects four again before its last
        // step.
        assertEquals(4, Phone.intField(GameScene.class, "lives"));
    }

    @Test
    public void bTheLampEaterDiesOfALampInItsWay() throws Exception {
        Phone.warp(14);
        Phone.walk(Phone.LEFT, Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.walk(Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertTrue(Phone.message().contains(Resources.getString(47)));
        Phone.toPlay();
        // The mode is 1 while this fight runs and must read 2 once the fight is over.
        assertEquals("its music", 1, GameScene.gameMode);
        Phone.setField(GameScene.class, "bossHealth", new Integer(6400));
        Phone.walk(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.walk(Phone.RIGHT, Phone.RIGHT);
        assertTrue(Phone.message().contains(Resources.getString(48)));
        Phone.toPlay();
        assertEquals("the lamp is eaten", 0, ((byte[][]) Phone.field(GameScene.class, "cellData"))[4][4]);
        assertTrue("the south door opens", Phone.tile(7, 9) < 8);
        assertEquals(2, GameScene.gameMode);
    }

    @Test
    public void zGuardsPatrolAndCatchThePlayerInViewUnlessCloaked() throws Exception {
        Phone.type("7825537");
        Phone.warp(2);
        // Selects the last item index: with a card count of 5 the active item becomes 4.
        Phone.setField(GameScene.class, "activeItem", new Integer(Phone.intField(GameScene.class, "cardCount") - 1));
        Phone.walk(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertFalse("no warning under the cloak", GameScene.messageShown);
        final byte[] guards = (byte[]) Phone.field(GameScene.class, "animState");
        final byte[] targets = (byte[]) Phone.field(GameScene.class, "enemyTargetY");
        Phone.waitUntil("guard 3 to leave, guard 1 to turn", new Phone.Check() {
            public boolean ok() {
                return guards[2] == 0 && targets[0] == 1;
            }
        });
        assertEquals("guard 2 walks up again", 4, guards[1]);
        assertEquals("in view but cloaked", 4, Phone.intField(GameScene.class, "lives"));
        // An active item of -1 selects no item, after which the message with text 169 must show
        // and the lives must drop from 4 to 0.
        Phone.setField(GameScene.class, "activeItem", new Integer(-1));
        assertTrue(Phone.message().contains(Resources.getString(169)));
        assertEquals(0, Phone.intField(GameScene.class, "lives"));
    }
}
