/*
 * Runs the first start with a German locale and no records: the language menu preselects Deutsch,
 * English is chosen and stored in record L, and sound is declined. It then collects the splash
 * images shown before the main menu. The main menu must show no Continue, and no music may play.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Job 1: the first start, on a phone set to German, with no records. */
public class FirstStartTest {
    @Test
    public void languageThenSoundQuestionThenSplashesThenMainMenu() throws Exception {
        // The locale must be set before start so the language menu reads it.
        System.setProperty("microedition.locale", "de-DE");
        Phone.start();
        Menu languages = Phone.waitForMenu("Language");
        assertEquals(Arrays.asList(new String[] {"English", "Deutsch"}), Phone.labels(languages));
        assertEquals("the device locale is preselected", 1, languages.selectedIndex);

        // UP moves from Deutsch at index 1 to English at index 0, which record L then stores as 0.
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitForMenu("Play with sound?");
        assertArrayEquals("the choice is stored in record L", new byte[] {0}, Phone.record("L"));

        // DOWN then FIRE declines sound.
        Phone.press(Phone.DOWN, Phone.FIRE);
        List splashes = new ArrayList();
        // Collects each distinct non-negative splash image id in first-seen order, every 20 ms,
        // until a Menu shows; the loop has no timeout.
        while (!(App.getScreen() instanceof Menu)) {
            if (App.getScreen() instanceof SplashScreen) {
                Integer image = (Integer) Phone.field(App.getScreen(), "image");
                if (!splashes.contains(image) && image.intValue() >= 0) {
                    splashes.add(image);
                }
            }
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList(new Integer[] {new Integer(399), new Integer(189)}), splashes);
        assertEquals("no music with sound off", -1, Phone.playingTrack());
        assertEquals("no Continue without a save or a started level",
                Arrays.asList(new String[] {"New game", "Settings", "Help", "About", "Exit"}),
                Phone.labels(Phone.waitForMenu("New game")));
    }
}
