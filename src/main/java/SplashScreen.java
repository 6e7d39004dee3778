import javax.microedition.lcdui.Graphics;

/**
 * A full-screen image on a plain background: the start-up logos and the cover shown while
 * something loads. A timed splash posts its command once when its time is up.
 */
public class SplashScreen extends Screen {
    /** Command posted when the time is up; -1 posts nothing. */
    public int command = -1;
    public boolean timed;

    private int image;
    private int background;
    private int timeout;
    private int elapsed;
    private boolean posted;

    private SplashScreen(int image, int background) {
        this.image = image;
        this.background = background;
    }

    /** A white cover screen with no timeout; image -1 shows none. */
    public static SplashScreen create(int img) {
        return new SplashScreen(img, 0xFFFFFF);
    }

    public static SplashScreen createLogo(int img, int rgb) {
        return new SplashScreen(img, rgb);
    }

    public static SplashScreen createPlain(int img, int rgb) {
        return new SplashScreen(img, rgb);
    }

    public void setTimeout(int ms) {
        timeout = ms;
        elapsed = 0;
    }

    public void tick(int elapsedMs) {
        if (!timed || posted) {
            return;
        }
        elapsed += elapsedMs;
        if (elapsed >= timeout) {
            posted = true;
            if (command >= 0) {
                App.postCommand(command, this);
            }
        }
    }

    public void render(Graphics g) {
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        if (image >= 0) {
            // The frame is centred: its top-left goes half its size up and left of the middle.
            int w = Resources.getFrameInfo(image, 2);
            int h = Resources.getFrameInfo(image, 3);
            Resources.drawFrame((width - w) / 2 + Resources.getFrameInfo(image, 4),
                    (height - h) / 2 + Resources.getFrameInfo(image, 5), image, g);
        }
    }
}
