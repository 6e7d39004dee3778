import java.util.Vector;

/**
 * Key events between the canvas (event thread) and the screens (frame thread). Presses and
 * releases wait here in arrival order until the frame thread hands them over, so a screen gets
 * its keys between two ticks and never while it is ticked or painted.
 */
public final class KeyInput {
    /** Waiting events: the game key code for a press, minus the code for a release. */
    private static final Vector pending = new Vector();
    /** One bit per game key whose press was handed over and whose release was not. */
    private static int held;

    static void add(int key, boolean pressed) {
        synchronized (pending) {
            pending.addElement(new Integer(pressed ? key : -key));
        }
    }

    /**
     * Hands the waiting events to the screen, one at a time, so that a reset() made by a handler
     * drops the presses behind it. With dropPresses only the releases get through.
     */
    static void deliver(Screen screen, boolean dropPresses) {
        while (true) {
            int event;
            synchronized (pending) {
                if (pending.isEmpty()) {
                    return;
                }
                event = ((Integer) pending.elementAt(0)).intValue();
                pending.removeElementAt(0);
                if (event > 0 && dropPresses) {
                    continue;
                }
                if (event > 0) {
                    held |= 1 << event;
                } else {
                    held &= ~(1 << -event);
                }
            }
            if (event > 0) {
                screen.onKeyPressed(event);
            } else {
                screen.onKeyReleased(-event);
            }
        }
    }

    /** Drops everything: with no screen shown there is nobody to hand the keys to. */
    static void clear() {
        synchronized (pending) {
            pending.removeAllElements();
            held = 0;
        }
    }

    /** Releases every held key on a screen that is being left, so none stays down there. */
    static void releaseAll(Screen screen) {
        int keys;
        synchronized (pending) {
            keys = held;
            held = 0;
        }
        for (int key = 1; key <= 20; key++) {
            if ((keys & (1 << key)) != 0) {
                screen.onKeyReleased(key);
            }
        }
    }

    /**
     * Forgets the held keys and drops the presses not yet handed over, so a key pressed before a
     * message opened or closed does not act on it. Waiting releases are kept: the game clears
     * its direction bits with them.
     */
    public static void reset() {
        synchronized (pending) {
            for (int i = pending.size() - 1; i >= 0; i--) {
                if (((Integer) pending.elementAt(i)).intValue() > 0) {
                    pending.removeElementAt(i);
                }
            }
            held = 0;
        }
    }
}
