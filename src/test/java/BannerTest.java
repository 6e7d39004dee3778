import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;

/** Job 14 on the shipped levels: the prologue of screen 16 without a banner, the banner of screen 5. */
public class BannerTest {
    @Test
    public void theCellarTellsItsPrologueInPlaceAndTheDeepMineOnItsBannerScreen() throws Exception {
        Phone.startToMainMenu();
        Phone.press(Phone.FIRE);
        Phone.waitForGame(4);
        assertEquals("no banner: state 4 on the room itself", 16, GameScene.currentScreen);
        read(1);
        read(2);
        Phone.waitForGame(3);
        assertEquals(16, GameScene.currentScreen);

        Phone.type("9277747305");
        Phone.waitUntil("the banner screen", new Phone.Check() {
            public boolean ok() {
                return GameScene.currentScreen == 21 && GameScene.state == 4;
            }
        });
        assertEquals(181, GameScene.bannerFrame);
        assertEquals("the pack paired with frame 181", 23, GameScene.bonusIndexB);
        assertTrue(GameScene.bonusActive);
        assertTrue(((Hashtable) Phone.field(Resources.class, "loaded")).containsKey(new Integer(23)));
        read(36);
        assertTrue("the banner drawn at the top, the text under it", textUnderBanner());
        read(37);
        Phone.waitUntil("back in the deep mine", new Phone.Check() {
            public boolean ok() {
                return GameScene.currentScreen == 5 && GameScene.state == 3;
            }
        });
    }

    /** Waits until the text shows, then dismisses it. */
    private static void read(final int text) throws Exception {
        Phone.waitUntil("text " + text, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.shown().contains(Resources.getString(text));
            }
        });
        Phone.press(Phone.FIRE);
    }

    private static boolean textUnderBanner() throws Exception {
        final int width = Resources.getFrameInfo(181, 2);
        final int height = Resources.getFrameInfo(181, 3);
        final boolean[] seen = {false, true};
        Graphics2D canvas = new BufferedImage(Screen.width, Screen.height, BufferedImage.TYPE_INT_RGB).createGraphics();
        canvas.setClip(0, 0, Screen.width, Screen.height);
        Graphics spy = new J2SEDisplayGraphics(canvas, null) {
            public void drawImage(Image image, int x, int y, int anchor) {
                seen[0] |= y == 0 && image.getWidth() == width && image.getHeight() == height;
            }

            public void drawString(String s, int x, int y, int anchor) {
                seen[1] &= y >= height;
            }
        };
        synchronized (Phone.field(App.class, "surface")) {
            App.getScreen().render(spy);
        }
        return seen[0] && seen[1];
    }
}
