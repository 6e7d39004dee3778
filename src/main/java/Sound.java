import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music: one MIDI track plays at a time through a javax.microedition.media Player. Sound is a
 * nicety, so any failure of the media API only skips the track.
 */
public final class Sound {
    /** Track bytes by id. */
    private static final Hashtable tracks = new Hashtable();
    private static Player player;
    private static boolean enabled = false;

    /** Keeps a copy of a track, because the caller frees its resource right after. */
    public static synchronized void load(byte[] data, int id) {
        if (data == null) {
            return;
        }
        byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);
        tracks.put(new Integer(id), copy);
    }

    /** Plays a loaded track; loops -1 repeats it forever. Stops the track playing before. */
    public static synchronized void play(int id, int loops) {
        stop();
        Integer key = new Integer(id);
        byte[] data = (byte[]) tracks.get(key);
        if (!enabled || data == null) {
            return;
        }
        Player p = null;
        try {
            p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            if (p.getState() == Player.CLOSED) {
                // The track could not be opened (no MIDI device, bad data): it will not open next
                // time either, and each try may hold on to a half-opened device.
                tracks.remove(key);
                return;
            }
            p.realize();
            p.setLoopCount(loops == -1 || loops > 0 ? loops : 1);
            p.start();
            player = p;
        } catch (Throwable e) {
            // no MIDI device or a bad track: stay silent
            if (p != null) {
                try {
                    p.close();
                } catch (Throwable e2) {
                }
            }
        }
    }

    public static synchronized void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }

    /** Called when the MIDlet is paused: the phone gets its audio device back. */
    public static synchronized void pause() {
        stop();
    }

    /** Switching sound off stops the music at once. */
    public static synchronized void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            stop();
        }
    }

    public static synchronized boolean isEnabled() {
        return enabled;
    }
}
