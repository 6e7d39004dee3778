/*
 * A later start with record L set to 1 skips the language menu, shows German menus and plays the
 * menu music once sound is chosen.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: a later start applies the language stored in record "L". */
public class LaterStartTest {
    @Test
    public void storedLanguageIsAppliedWithoutTheLanguageMenu() throws Exception {
        // Record L holds 1, which FirstStartTest shows is the index of Deutsch.
        Phone.start(new String[] {"L"}, new byte[][] {{1}});
        Phone.waitForMenu("Mit Ton spielen?");
        Phone.press(Phone.FIRE);
        Menu main = Phone.waitForMenu("Neues Spiel");
        assertEquals("Einstellungen", Phone.labels(main).get(1));
        assertEquals("sound yes plays the menu music", 58, Phone.playingTrack());
    }
}
