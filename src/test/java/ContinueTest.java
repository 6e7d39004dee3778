import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 21: after a restart, Continue enters the game that record "S" holds. */
public class ContinueTest {
    /**
     * Record "S" as the bench of screen 0 wrote it at (10,10), holding the map card (3), after the
     * map and the ball of screen 8 were taken (its unused zero tail left off).
     */
    private static final String SAVE = "0a0a000000413900130404000000000000000103000428042005000105121d07020f02031610160b01"
            + "0100000000000000000000000000000101";

    @Test
    public void continueAfterARestartEntersTheSavedPlaceWithTheSavedCards() throws Exception {
        byte[] save = new byte[1024];
        for (int i = 0; i < SAVE.length() / 2; i++) {
            save[i] = (byte) Integer.parseInt(SAVE.substring(2 * i, 2 * i + 2), 16);
        }
        Phone.start(new String[] {"S"}, new byte[][] {save});
        Phone.waitForMenu("Language");
        Phone.press(Phone.FIRE);
        Phone.waitForMenu("Play with sound?");
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals("Continue", Phone.labels(Phone.waitForMenu("New game")).get(0));

        Phone.press(Phone.FIRE);
        Phone.toPlay();
        assertEquals(0, GameScene.currentScreen);
        assertEquals("10,10", Phone.field(GameScene.class, "cursorX") + "," + Phone.field(GameScene.class, "cursorY"));
        assertEquals(1, Phone.intField(GameScene.class, "cardCount"));
        assertEquals(3, ((byte[]) Phone.field(GameScene.class, "cards"))[0]);
    }
}
