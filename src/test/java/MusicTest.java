/*
 * One test starts fresh and answers the start with English and sound on, because FIRE takes the
 * first answer where startToMainMenu presses DOWN for no sound. It then moves through the main
 * menu, a new game, a banner reached by a code, a warp to screen 14 and five steps left. At each
 * stop, track polls until the expected track id plays. Finally it switches sound off in the pause
 * menu's settings and checks that neither the menu nor play makes any sound.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 24: the music of the menus and of each room with sound on, and none with it off. */
public class MusicTest {
    @Test
    public void menusAndRoomsPlayTheirTracksAndSoundOffSilencesThem() throws Exception {
        Phone.start();
        Phone.waitForMenu("Language");
        Phone.press(Phone.FIRE);
        Phone.waitForMenu("Play with sound?");
        Phone.press(Phone.FIRE);
        Phone.waitForMenu("New game");
        track(58);
        Phone.press(Phone.FIRE);
        Phone.toPlay();
        track(60);
        Phone.type("9277747305");
        Phone.waitUntil("the banner", new Phone.Check() {
            public boolean ok() {
                // Screen 21 in state 4, with the game screen showing, is where the banner appears.
                return GameScene.currentScreen == 21 && GameScene.state == 4 && App.getScreen() instanceof GameScene;
            }
        });
        assertEquals("the banner is silent", -1, Phone.playingTrack());
        Phone.toPlay();
        track(56);
        // The warp code moves the player to the start of screen 14, and the steps left lead into
        // the room whose track is 55.
        Phone.warp(14);
        Phone.walk(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        Phone.toPlay();
        track(55);
        Phone.settle();

        // The left soft key in play opens the pause menu, which plays the menu track again.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForMenu("Continue");
        track(58);
        // Two downs and FIRE open the settings, where FIRE toggles the sound line off.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForMenu("Sound: On");
        Phone.press(Phone.FIRE);
        Phone.waitForMenu("Sound: Off");
        assertEquals(-1, Phone.playingTrack());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu("Continue");
        Phone.press(Phone.FIRE);
        Phone.toPlay();
        assertEquals(-1, Phone.playingTrack());
    }

    private static void track(final int id) throws Exception {
        Phone.waitUntil("track " + id, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.playingTrack() == id;
            }
        });
    }
}
