import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Sequence;
import javax.sound.midi.Track;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDisplayGraphics;

/**
 * The phone of the tests: MicroEmulator without a window runs the MIDlet App in this JVM (with the
 * system class loader, so the tests see the game's own classes), with record stores in memory.
 * Keys are pressed through the emulator's display, as the phone's keypad does. Each test class
 * runs in a JVM of its own (see pom.xml), so every class starts the phone afresh.
 */
final class Phone {
    // Key codes of MicroEmulator's default phone.
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int STAR = '*';
    static final int POUND = '#';

    static final long TIMEOUT = 30000;

    interface Check {
        boolean ok() throws Exception;
    }

    /** Starts the MIDlet; records maps store names to the one record they hold before the start. */
    static void start(String[] storeNames, byte[][] records) throws Exception {
        Headless headless = new Headless();
        final Common emulator = (Common) field(headless, "emulator");
        List args = new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--usesystemclassloader", "App"}));
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        for (int i = 0; i < storeNames.length; i++) {
            RecordStore rs = RecordStore.openRecordStore(storeNames[i], true);
            rs.addRecord(records[i], 0, records[i].length);
            rs.closeRecordStore();
        }
        Thread t = new Thread(new Runnable() {
            public void run() {
                emulator.initMIDlet(true);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static void start() throws Exception {
        start(new String[0], new byte[0][]);
    }

    /** A first start answered with English and no sound, up to the main menu. */
    static void startToMainMenu() throws Exception {
        start();
        waitForMenu("Language");
        press(FIRE);
        waitForMenu("Play with sound?");
        press(DOWN, FIRE);
        waitForMenu("New game");
    }

    /**
     * From the main menu: New game (confirmed when menu 2 asks), then every message of the
     * prologue is dismissed until the player can walk in screen 16.
     */
    static void newGame() throws Exception {
        Menu main = waitForMenu("New game");
        while (!"New game".equals(labels(main).get(main.selectedIndex))) {
            press(DOWN);
        }
        press(FIRE);
        if (waitForAny("Yes")) {
            press(FIRE);
        }
        toPlay();
    }

    /** Dismisses every message shown until the player can walk (the screen may start black). */
    static void toPlay() throws Exception {
        waitUntil("play", new Check() {
            public boolean ok() throws Exception {
                if (!(App.getScreen() instanceof GameScene)) {
                    return false;
                }
                if (GameScene.messageShown) {
                    press(FIRE);
                }
                return GameScene.state == 3 && !GameScene.messageShown && GameScene.messageCount <= 0
                        && !((Boolean) field(GameScene.class, "blackScreen")).booleanValue();
            }
        });
    }

    /** The code typed in play that moves the player to a screen's start (0-18), then into play. */
    static void warp(final int screen) throws Exception {
        type("92777473" + (screen < 10 ? "0" : "") + screen);
        waitUntil("screen " + screen, new Check() {
            public boolean ok() throws Exception {
                // A screen may open with its banner (screen 21) first.
                if (GameScene.currentScreen == 21) {
                    toPlay();
                }
                return GameScene.currentScreen == screen && App.getScreen() instanceof GameScene;
            }
        });
        toPlay();
    }

    /** Presses each key in play and waits until its step or bump and the scripts it starts are done, or a message shows. */
    static void walk(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            settle();
        }
    }

    /** Waits until the player stands still and no script runs, or a message shows. */
    static void settle() throws Exception {
        waitUntil("the step to end", new Check() {
            public boolean ok() throws Exception {
                synchronized (field(App.class, "surface")) {
                    return GameScene.messageShown || !((Boolean) field(GameScene.class, "hasMoved")).booleanValue()
                            && intField(GameScene.class, "bindingCount") <= 0;
                }
            }
        });
    }

    /** Where the player stands: "screen:column,row". */
    static String place() throws Exception {
        return GameScene.currentScreen + ":" + field(GameScene.class, "cursorX") + "," + field(GameScene.class, "cursorY");
    }

    /** The room map's byte at a cell, unsigned: the light level 0-7 of a floor cell, else the tile type + 8. */
    static int tile(int x, int y) throws Exception {
        return ((byte[][]) field(GameScene.class, "tileMap"))[y][x] & 255;
    }

    /** Waits for a message in the game and returns what the screen shows with it. */
    static String message() throws Exception {
        waitUntil("a message", new Check() {
            public boolean ok() {
                return GameScene.messageShown;
            }
        });
        return shown();
    }

    /** The frames (ids of gfx/frames.txt) that the current screen draws, the game's status bar included. */
    static List frames() throws Exception {
        final List images = Arrays.asList((Image[]) field(Resources.class, "frameImages"));
        final List out = new ArrayList();
        Graphics2D canvas = new BufferedImage(Screen.width, Screen.height, BufferedImage.TYPE_INT_RGB).createGraphics();
        canvas.setClip(0, 0, Screen.width, Screen.height);
        Graphics spy = new J2SEDisplayGraphics(canvas, null) {
            public void drawImage(Image image, int x, int y, int anchor) {
                out.add(new Integer(images.indexOf(image)));
            }
        };
        synchronized (field(App.class, "surface")) {
            // Frames of one size share an image: each frame gets its own, so that the image names the frame.
            for (int f = 0; f < images.size(); f++) {
                if (Resources.getFrameInfo(f, 2) > 0 && (images.get(f) == null || images.indexOf(images.get(f)) != f)) {
                    images.set(f, Image.createImage(Resources.getFrameInfo(f, 2), Resources.getFrameInfo(f, 3)));
                }
            }
            GameScene.statusRepaints = 1;
            App.getScreen().render(spy);
        }
        return out;
    }

    /** Presses and releases each key, one after the other. */
    static void press(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keys[i]);
            Thread.sleep(120);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keys[i]);
            Thread.sleep(120);
        }
    }

    /** Presses the digit keys of a number string, e.g. "32787". */
    static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
    }

    /** Types digits in play, then dismisses the messages they bring until the player can walk again. */
    static void typeInPlay(String digits) throws Exception {
        type(digits);
        toPlay();
    }

    /** The strings the current screen draws, joined by spaces, so that a wrapped text reads whole. */
    static String shown() throws Exception {
        final StringBuffer out = new StringBuffer();
        Graphics2D canvas = new BufferedImage(Screen.width, Screen.height, BufferedImage.TYPE_INT_RGB).createGraphics();
        canvas.setClip(0, 0, Screen.width, Screen.height);
        Graphics spy = new J2SEDisplayGraphics(canvas, null) {
            public void drawString(String s, int x, int y, int anchor) {
                out.append(s).append(' ');
            }
        };
        synchronized (field(App.class, "surface")) {
            App.getScreen().render(spy);
        }
        return out.toString();
    }

    static void waitUntil(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                Screen s = App.getScreen();
                throw new AssertionError("timed out waiting for " + what + "; screen " + s + " state " + GameScene.state
                        + (s instanceof Menu ? " " + field(s, "title") + " " + labels((Menu) s) : ""));
            }
            Thread.sleep(50);
        }
    }

    /** Waits for the game screen or a menu showing text; true for the menu. */
    static boolean waitForAny(final String text) throws Exception {
        waitUntil("the game or a menu with \"" + text + "\"", new Check() {
            public boolean ok() throws Exception {
                Screen s = App.getScreen();
                return s instanceof GameScene || s instanceof Menu && labels((Menu) s).contains(text);
            }
        });
        return App.getScreen() instanceof Menu;
    }

    /** Waits until a menu shows text as its title or as one of its lines, and returns it. */
    static Menu waitForMenu(final String text) throws Exception {
        waitUntil("a menu with \"" + text + "\"", new Check() {
            public boolean ok() throws Exception {
                Screen s = App.getScreen();
                return s instanceof Menu && (text.equals(field(s, "title")) || labels((Menu) s).contains(text));
            }
        });
        return (Menu) App.getScreen();
    }

    /** Waits until the game screen is shown in the given state. */
    static void waitForGame(final int state) throws Exception {
        waitUntil("game state " + state, new Check() {
            public boolean ok() {
                return App.getScreen() instanceof GameScene && GameScene.state == state;
            }
        });
    }

    /** The lines of the current menu as the player reads them. */
    static List labels(Menu menu) throws Exception {
        Vector items = (Vector) field(menu, "items");
        List out = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            out.add(((MenuItem) items.elementAt(i)).label());
        }
        return out;
    }

    static void pauseApp() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    static void resumeApp() throws Exception {
        MIDletBridge.getMIDletAccess().startApp();
    }

    /** The id of the music track playing (the number in its name), or -1 for silence. */
    static int playingTrack() throws Exception {
        Player player = (Player) field(Sound.class, "player");
        if (player == null || player.getState() != Player.STARTED) {
            return -1;
        }
        Track track = ((Sequence) field(player, "sequence")).getTracks()[0];
        for (int i = 0; i < track.size(); i++) {
            MidiMessage m = track.get(i).getMessage();
            if (m instanceof MetaMessage && ((MetaMessage) m).getType() == 3) {
                return Integer.parseInt(new String(((MetaMessage) m).getData()).substring(6));
            }
        }
        return -1;
    }

    /** The record a store holds, or null when the store does not exist. */
    static byte[] record(String store) {
        try {
            return App.readRecord(store);
        } catch (Exception e) {
            return null;
        }
    }

    /** A field of an object, or a static field when target is a Class. */
    static Object field(Object target, String name) throws Exception {
        Field f = find(target, name);
        return f.get(target instanceof Class ? null : target);
    }

    static int intField(Class c, String name) throws Exception {
        return ((Number) field(c, name)).intValue();
    }

    static void setField(Object target, String name, Object value) throws Exception {
        find(target, name).set(target instanceof Class ? null : target, value);
    }

    private static Field find(Object target, String name) throws Exception {
        for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
