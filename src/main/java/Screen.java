import javax.microedition.lcdui.Graphics;

/**
 * One page that App shows on its canvas: a menu, a splash or the game. App calls tick and render
 * on its frame thread and hands key presses over on the same thread, so a screen never needs
 * locking of its own.
 */
public abstract class Screen {
    /** Canvas size in pixels, set by App before any screen is created. */
    public static int width;
    public static int height;

    /** Soft-key labels that App draws over the screen: 0 left, 1 right, null none. */
    String[] softLabels = new String[2];

    public void tick(int elapsedMs) {
    }

    public void render(Graphics g) {
    }

    public void onKeyPressed(int key) {
    }

    public void onKeyReleased(int key) {
    }

    public void setSoftLabel(String text, int slot) {
        softLabels[slot] = text;
    }
}
