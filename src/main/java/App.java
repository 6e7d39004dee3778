import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. It owns one full-screen canvas that shows the current Screen, a frame thread that
 * ticks and paints it, and a command thread that hands posted commands to GameController one at
 * a time.
 */
public final class App extends MIDlet {
    /** Target time of one frame in milliseconds. */
    private static final int FRAME_MS = 40;

    private static App instance;
    private static Surface surface;
    private static GameController controller;
    private static volatile boolean running;

    /** The screen asked for by setScreen; the frame thread switches to it. */
    private static volatile Screen next;
    /** The screen the frame thread ticks and paints (frame thread and paint only). */
    private static Screen current;
    /** The screen that has been painted; getScreen reports it, so a switch shows only once done. */
    private static volatile Screen shown;

    /** Posted commands as {Integer command, source} pairs, oldest first. */
    private static final Vector commands = new Vector();
    /** True while the command thread is running a command. */
    private static boolean commandRunning;

    public App() {
        instance = this;
    }

    protected void startApp() {
        if (controller != null) {
            Display.getDisplay(this).setCurrent(surface);
            controller.handleLifecycle(3);
            return;
        }
        running = true;
        controller = new GameController();
        surface = new Surface();
        surface.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(surface);
        // Start-up runs on its own thread: handleLifecycle(1) blocks until the sound question
        // is answered and the splashes are over, and startApp must return long before that.
        new Thread(new Runnable() {
            public void run() {
                measureSurface();
                new Thread(new Runnable() {
                    public void run() {
                        runFrames();
                    }
                }).start();
                new Thread(new Runnable() {
                    public void run() {
                        runCommands();
                    }
                }).start();
                controller.handleLifecycle(1);
            }
        }).start();
    }

    protected void pauseApp() {
        if (controller != null) {
            controller.handleLifecycle(2);
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (controller != null && running) {
            controller.handleLifecycle(4);
        }
        running = false;
        synchronized (commands) {
            commands.notify();
        }
    }

    /**
     * Fills in the canvas size before the game classes read it. The full-screen size is only
     * sure once the canvas is on the display, so this waits for that (at most two seconds).
     */
    private static void measureSurface() {
        for (int i = 0; i < 40 && !surface.isShown(); i++) {
            sleep(50);
        }
        int w = surface.getWidth();
        int h = surface.getHeight();
        Screen.width = w;
        Screen.height = h;
        GameCanvas.screenWidth = w;
        GameCanvas.screenHeight = h;
        GameCanvas.WIDTH = w;
        GameCanvas.HEIGHT = h;
        GameCanvas.SCR_W = w;
        GameCanvas.SCR_H = h;
    }

    // ------------------------------------------------------------
    // Screens
    // ------------------------------------------------------------

    /** Shows s from the next frame on; null shows nothing. */
    public static void setScreen(Screen s) {
        next = s;
    }

    /** The screen that is really on the display: a new one only after it has been painted. */
    public static Screen getScreen() {
        return shown;
    }

    private static void runFrames() {
        long last = System.currentTimeMillis();
        while (running) {
            long start = System.currentTimeMillis();
            int elapsed = (int) (start - last);
            if (elapsed < 1) {
                elapsed = 1;
            }
            last = start;
            Screen s;
            synchronized (surface) {
                if (next != current) {
                    if (current != null) {
                        KeyInput.releaseAll(current);
                    }
                    current = next;
                }
                s = current;
            }
            // A screen is painted before its first tick: the game builds its buffer in render.
            surface.repaint();
            surface.serviceRepaints();
            shown = s;
            synchronized (surface) {
                if (s != null) {
                    try {
                        // A menu or splash waiting for its command takes no new presses, so a
                        // second press cannot post the command again.
                        KeyInput.deliver(s, isBusy() && !(s instanceof GameCanvas));
                        s.tick(elapsed);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                } else {
                    KeyInput.clear();
                }
            }
            long spent = System.currentTimeMillis() - start;
            sleep(spent < FRAME_MS ? FRAME_MS - spent : 1);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // ------------------------------------------------------------
    // Commands
    // ------------------------------------------------------------

    /** Queues a command for GameController.handleCommand on the command thread. */
    public static void postCommand(int cmd, Object src) {
        synchronized (commands) {
            commands.addElement(new Object[] {new Integer(cmd), src});
            commands.notify();
        }
    }

    private static boolean isBusy() {
        synchronized (commands) {
            return commandRunning || !commands.isEmpty();
        }
    }

    private static void runCommands() {
        while (running) {
            Object[] entry;
            synchronized (commands) {
                while (running && commands.isEmpty()) {
                    try {
                        commands.wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (!running) {
                    return;
                }
                entry = (Object[]) commands.elementAt(0);
                commands.removeElementAt(0);
                commandRunning = true;
            }
            try {
                controller.handleCommand(((Integer) entry[0]).intValue(), entry[1]);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            synchronized (commands) {
                commandRunning = false;
            }
        }
    }

    /** Ends the MIDlet. */
    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    // ------------------------------------------------------------
    // Record stores: one record per store
    // ------------------------------------------------------------

    /** The record of the store; throws when the store does not exist. */
    public static byte[] readRecord(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            try {
                return rs.getRecord(e.nextRecordId());
            } finally {
                e.destroy();
            }
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Replaces the record of the store, creating the store when needed. */
    public static void writeRecord(byte[] data, String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            try {
                if (e.hasNextElement()) {
                    rs.setRecord(e.nextRecordId(), data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
            } finally {
                e.destroy();
            }
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Deletes the store; a missing store is not an error. */
    public static void deleteRecord(String store) {
        try {
            RecordStore.deleteRecordStore(store);
        } catch (Exception e) {
        }
    }

    // ------------------------------------------------------------
    // The canvas
    // ------------------------------------------------------------

    private static final class Surface extends Canvas {
        private final Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        protected void paint(Graphics g) {
            synchronized (this) {
                g.setClip(0, 0, getWidth(), getHeight());
                Screen s = current;
                if (s == null) {
                    g.setColor(0);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    return;
                }
                try {
                    s.render(g);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                g.setClip(0, 0, getWidth(), getHeight());
                drawLabel(g, s.softLabels[0], 2, Graphics.LEFT);
                drawLabel(g, s.softLabels[1], getWidth() - 2, Graphics.RIGHT);
            }
        }

        /** A soft-key label in a bottom corner, outlined so it shows on any background. */
        private void drawLabel(Graphics g, String text, int x, int align) {
            if (text == null) {
                return;
            }
            int y = getHeight() - 1;
            g.setFont(labelFont);
            g.setColor(0);
            g.drawString(text, x - 1, y, Graphics.BOTTOM | align);
            g.drawString(text, x + 1, y, Graphics.BOTTOM | align);
            g.drawString(text, x, y - 1, Graphics.BOTTOM | align);
            g.drawString(text, x, y + 1, Graphics.BOTTOM | align);
            g.setColor(0xFFFFFF);
            g.drawString(text, x, y, Graphics.BOTTOM | align);
        }

        protected void keyPressed(int keyCode) {
            int key = toGameKey(keyCode);
            if (key > 0) {
                KeyInput.add(key, true);
            }
        }

        protected void keyReleased(int keyCode) {
            int key = toGameKey(keyCode);
            if (key > 0) {
                KeyInput.add(key, false);
            }
        }

        /** The game's key code: digits first, since the game gives 2/4/6/8/5 its own meaning. */
        private int toGameKey(int keyCode) {
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                return 10 + keyCode - KEY_NUM0;
            }
            if (keyCode == KEY_STAR || keyCode == KEY_POUND) {
                return 20;
            }
            if (keyCode == -6) {
                return 5;
            }
            if (keyCode == -7) {
                return 6;
            }
            if (keyCode == -5) {
                return 7;
            }
            int action;
            try {
                action = getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
                return 0;
            }
            switch (action) {
                case UP:
                    return 1;
                case DOWN:
                    return 2;
                case LEFT:
                    return 3;
                case RIGHT:
                    return 4;
                case FIRE:
                    return 7;
                default:
                    return 0;
            }
        }
    }
}
