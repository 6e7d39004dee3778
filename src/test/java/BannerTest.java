/*
 * Starts a new game from the main menu, waits for the banner intermission and checks the frame and
 * resource pack it loaded. It then renders that screen into a recording Graphics to prove the
 * banner sits at the top with every string below it. Finally it dismisses two texts and waits for
 * play to resume in screen 16.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;

/** Job 14 on the shipped levels: the prologue of screen 16 on its banner (the one without a banner is in EndTest). */
public class BannerTest {
    @Test
    public void theCellarsPrologueShowsItsBannerWithTheTextsUnderItThenTheRoom() throws Exception {
        Phone.startToMainMenu();
        Phone.press(Phone.FIRE);
        // Screen, state and the shown screen are checked together, since the static fields can
        // already hold these values while another screen is still shown.
        Phone.waitUntil("the banner screen", new Phone.Check() {
            public boolean ok() {
                return GameScene.currentScreen == 21 && GameScene.state == 4 && App.getScreen() instanceof GameScene;
            }
        });
        assertEquals(182, GameScene.bannerFrame);
        assertEquals("the pack paired with frame 182", 24, GameScene.bannerResource);
        assertTrue(GameScene.bannerLoaded);
        // Finding key 24 in Resources' private loaded table shows the pack was actually loaded,
        // not only named in bannerResource.
        assertTrue(((Hashtable) Phone.field(Resources.class, "loaded")).containsKey(new Integer(24)));
        // The first text must be on screen before the render check, and it is dismissed only after
        // that check runs.
        read(1);
        assertTrue("the banner drawn at the top, the text under it", textUnderBanner(182));
        read(2);
        Phone.waitUntil("back in the cellar", new Phone.Check() {
            public boolean ok() throws Exception {
                // The blackScreen check makes the wait pass only once the room is visible again,
                // not merely switched to.
                return GameScene.currentScreen == 16 && GameScene.state == 3 && App.getScreen() instanceof GameScene
                        && !((Boolean) Phone.field(GameScene.class, "blackScreen")).booleanValue();
            }
        });
    }

    /** Waits until the text shows, then dismisses it. */
    private static void read(final int text) throws Exception {
        // Pressing FIRE only after string id text shows keeps the press from landing on an earlier
        // screen.
        Phone.waitUntil("text " + text, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.shown().contains(Resources.getString(text));
            }
        });
        Phone.press(Phone.FIRE);
    }

    private static boolean textUnderBanner(int frame) throws Exception {
        final int width = Resources.getFrameInfo(frame, 2);
        final int height = Resources.getFrameInfo(frame, 3);
        // seen[0] starts false and is ORed, so any banner-sized image drawn at y 0 sets it.
        // seen[1] starts true and is ANDed, so one string above the banner clears it: with height
        // 40, a string at y 38 fails. With no strings drawn it stays true.
        final boolean[] seen = {false, true};
        Graphics2D canvas = new BufferedImage(Screen.width, Screen.height, BufferedImage.TYPE_INT_RGB).createGraphics();
        canvas.setClip(0, 0, Screen.width, Screen.height);
        // The overrides record calls instead of drawing; the Graphics2D canvas backs every other
        // call.
        Graphics spy = new J2SEDisplayGraphics(canvas, null) {
            public void drawImage(Image image, int x, int y, int anchor) {
                seen[0] |= y == 0 && image.getWidth() == width && image.getHeight() == height;
            }

            public void drawString(String s, int x, int y, int anchor) {
                seen[1] &= y >= height;
            }
        };
        // The monitor of App's surface object is held during the render, the same object LightTest
        // locks while editing the level.
        synchronized (Phone.field(App.class, "surface")) {
            App.getScreen().render(spy);
        }
        return seen[0] && seen[1];
    }
}
