/*
 * These tests answer the first start with English and no sound, then run in name order from the
 * main menu: About and Help, then Settings, then a pause. Each test ends back at the main menu.
 * The settings test switches the language to German, so the last test waits for the German titles.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 4, 5 and 20: settings, about, help and a phone interruption, from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu();
    }

    @Test
    public void aboutShowsTheVersionAndHelpTheKeys() throws Exception {
        // Three downs from the first entry reach About.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(Arrays.asList(new String[] {"Version v1.30"}), Phone.labels(Phone.waitForMenu("About")));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu("New game");

        // Two downs reach Help; its text is compared with string 153 through the menu's private
        // body field.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Menu help = Phone.waitForMenu("Help");
        assertEquals(Resources.getString(153), Phone.field(help, "body"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu("New game");
    }

    @Test
    public void settingsSwitchSoundOnAndChangeTheLanguage() throws Exception {
        // One down reaches Settings.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Menu settings = Phone.waitForMenu("Settings");
        assertEquals(Arrays.asList(new String[] {"Sound: Off", "Language"}), Phone.labels(settings));
        // FIRE on the sound line toggles it, and the line is relabelled.
        Phone.press(Phone.FIRE);
        Phone.waitForMenu("Sound: On");
        assertEquals("the menu music plays", 58, Phone.playingTrack());

        Phone.press(Phone.DOWN, Phone.FIRE);
        Menu languages = Phone.waitForMenu("English");
        // English was chosen at the start, so index 0 must come up selected.
        assertEquals("the current language is selected", 0, languages.selectedIndex);
        // The entry after English switches to German, and the settings menu reappears under its
        // German title.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForMenu("Einstellungen");
        // Record store L holds the chosen language as a single byte, here 1.
        assertArrayEquals(new byte[] {1}, Phone.record("L"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu("Neues Spiel");
    }

    @Test
    public void zPauseAndResumeKeepTheMenuPage() throws Exception {
        Phone.press(Phone.DOWN, Phone.FIRE);
        Menu settings = Phone.waitForMenu("Einstellungen");
        Phone.pauseApp();
        Phone.waitUntil("nothing shown", new Phone.Check() {
            public boolean ok() {
                // While paused, the app shows no screen at all.
                return App.getScreen() == null;
            }
        });
        Phone.resumeApp();
        // assertSame requires the very same Menu object after the resume, so the page is kept
        // rather than rebuilt.
        assertSame(settings, Phone.waitForMenu("Einstellungen"));
        // No save record S exists, so pausing from the menu writes none.
        assertNull(Phone.record("S"));
    }
}
