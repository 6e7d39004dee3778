import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Resources by id: the texts of the current language (resource 0), raw data (music 54-60 and the
 * level data 61-81) and the frames of the one global frame space.
 *
 * Files in the jar:
 *  /text/languages.txt  one "Name;ll" line per language, the line's index is the language index
 *  /text/ll.txt         the texts of language ll, "id=text" lines in UTF-8 (\n is a line break)
 *  /music/id.mid        music tracks, /data/id.bin other data resources
 *  /gfx/frames.txt      one "id width height anchorX anchorY" line per frame
 *  /gfx/placeholder.png the one placeholder image every frame is drawn from
 * Lines starting with '#' are comments.
 */
public final class Resources {
    private static final int TEXTS = 0;
    private static final int FIRST_DATA = 54;
    private static final int LAST_MUSIC = 60;

    /** Loaded resource ids, mapped to their data (a byte[], or the id itself when it has no file). */
    private static final Hashtable loaded = new Hashtable();

    private static String[] languages;
    private static int languageIndex = 0;
    private static String[] texts;

    // Frame table: width, height and anchor per frame id; width 0 means no such frame.
    private static int[] frameW;
    private static int[] frameH;
    private static int[] frameAX;
    private static int[] frameAY;

    // Colours read from the placeholder image, and its copies built per frame size and looked up
    // per frame id, so that drawing allocates nothing.
    private static int innerColor = 0xD0D0D0;
    private static int borderColor = 0x707070;
    private static final Hashtable boxes = new Hashtable();
    private static Image[] frameImages;

    // ------------------------------------------------------------
    // Loading
    // ------------------------------------------------------------

    /** Loads a resource; a repeat load does nothing. Ids without a file are only marked loaded. */
    public static synchronized void load(int id) {
        Integer key = new Integer(id);
        if (loaded.containsKey(key)) {
            return;
        }
        Object data = key;
        if (id == TEXTS) {
            texts = readTexts();
        } else if (id >= FIRST_DATA) {
            byte[] bytes = readFile(id <= LAST_MUSIC ? "/music/" + id + ".mid" : "/data/" + id + ".bin");
            if (bytes != null) {
                data = bytes;
            }
        }
        // Art packs (1-53) have no file: every frame is drawn from the one placeholder.
        loaded.put(key, data);
    }

    /**
     * Frees a resource. The texts stay in place until the next load(0) replaces them, so a screen
     * painted between unload(0) and load(0) still has words to show.
     */
    public static synchronized void unload(int id) {
        loaded.remove(new Integer(id));
    }

    /** The bytes of a loaded data resource, or null when it is not loaded or has no file. */
    public static synchronized Object getData(int id) {
        Object data = loaded.get(new Integer(id));
        return (data instanceof byte[]) ? data : null;
    }

    private static byte[] readFile(String path) {
        InputStream in = null;
        try {
            in = Resources.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** The lines of a UTF-8 text file without blank and comment lines; empty when it is missing. */
    private static Vector readLines(String path) {
        Vector lines = new Vector();
        byte[] bytes = readFile(path);
        if (bytes == null) {
            return lines;
        }
        // Decoded by hand, so the phone's set of character encodings does not matter.
        StringBuffer text = new StringBuffer(bytes.length);
        int i = 0;
        while (i < bytes.length) {
            int c = bytes[i++] & 0xFF;
            if (c >= 0xE0 && i + 1 < bytes.length) {
                c = ((c & 0x0F) << 12) | ((bytes[i] & 0x3F) << 6) | (bytes[i + 1] & 0x3F);
                i += 2;
            } else if (c >= 0xC0 && i < bytes.length) {
                c = ((c & 0x1F) << 6) | (bytes[i] & 0x3F);
                i++;
            }
            if (c != 0xFEFF && c != '\r') {
                text.append((char) c);
            }
        }
        String all = text.append('\n').toString();
        int start = 0;
        int end;
        while ((end = all.indexOf('\n', start)) >= 0) {
            String line = all.substring(start, end);
            start = end + 1;
            if (line.trim().length() > 0 && line.charAt(0) != '#') {
                lines.addElement(line);
            }
        }
        return lines;
    }

    // ------------------------------------------------------------
    // Texts
    // ------------------------------------------------------------

    /** One "Name;ll" entry per language; the index is the language index. */
    public static synchronized String[] getLanguages() {
        if (languages == null) {
            Vector lines = readLines("/text/languages.txt");
            languages = new String[lines.size()];
            lines.copyInto(languages);
        }
        return languages;
    }

    /** Picks the language whose texts the next load(0) reads. */
    public static synchronized void setLanguage(int index) {
        languageIndex = index;
    }

    private static String[] readTexts() {
        String[] list = getLanguages();
        int index = (languageIndex >= 0 && languageIndex < list.length) ? languageIndex : 0;
        String code = "en";
        if (index < list.length) {
            int sep = list[index].indexOf(';');
            if (sep >= 0 && list[index].length() >= sep + 3) {
                code = list[index].substring(sep + 1, sep + 3);
            }
        }
        Vector lines = readLines("/text/" + code + ".txt");
        String[] table = new String[256];
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int eq = line.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            int id;
            try {
                id = Integer.parseInt(line.substring(0, eq).trim());
            } catch (NumberFormatException e) {
                continue;
            }
            if (id < 0) {
                continue;
            }
            if (id >= table.length) {
                String[] bigger = new String[id + 64];
                System.arraycopy(table, 0, bigger, 0, table.length);
                table = bigger;
            }
            table[id] = unescape(line.substring(eq + 1));
        }
        return table;
    }

    private static String unescape(String s) {
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                if (c == 'n') {
                    c = '\n';
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    /** The text with this id; a missing one shows as "#id" so that the gap can be seen. */
    public static String getString(int id) {
        String[] table = texts;
        if (table != null && id >= 0 && id < table.length && table[id] != null) {
            return table[id];
        }
        return "#" + id;
    }

    /** The text with {0}, {1}... replaced by the arguments. */
    public static String formatString(int id, String[] args) {
        String s = getString(id);
        if (args == null) {
            return s;
        }
        StringBuffer out = new StringBuffer(s.length() + 16);
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int end = s.indexOf('}', i);
            if (c == '{' && end > i + 1) {
                try {
                    int n = Integer.parseInt(s.substring(i + 1, end));
                    if (n >= 0 && n < args.length) {
                        out.append(args[n]);
                        i = end + 1;
                        continue;
                    }
                } catch (NumberFormatException e) {
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    // ------------------------------------------------------------
    // Frames
    // ------------------------------------------------------------

    private static synchronized void readFrames() {
        if (frameW != null) {
            return;
        }
        Vector lines = readLines("/gfx/frames.txt");
        int size = 0;
        int[][] rows = new int[lines.size()][];
        for (int i = 0; i < rows.length; i++) {
            int[] row = parseInts((String) lines.elementAt(i));
            if (row.length >= 5 && row[0] >= 0 && row[1] > 0 && row[2] > 0) {
                rows[i] = row;
                size = Math.max(size, row[0] + 1);
            }
        }
        int[] w = new int[size];
        int[] h = new int[size];
        int[] ax = new int[size];
        int[] ay = new int[size];
        for (int i = 0; i < rows.length; i++) {
            int[] row = rows[i];
            if (row != null) {
                w[row[0]] = row[1];
                h[row[0]] = row[2];
                ax[row[0]] = row[3];
                ay[row[0]] = row[4];
            }
        }
        try {
            Image placeholder = Image.createImage("/gfx/placeholder.png");
            int pw = placeholder.getWidth();
            int ph = placeholder.getHeight();
            int[] rgb = new int[pw * ph];
            placeholder.getRGB(rgb, 0, pw, 0, 0, pw, ph);
            borderColor = rgb[0] & 0xFFFFFF;
            innerColor = rgb[(ph >> 1) * pw + (pw >> 1)] & 0xFFFFFF;
        } catch (Exception e) {
            // keep the built-in colours
        }
        frameImages = new Image[size];
        frameH = h;
        frameAX = ax;
        frameAY = ay;
        frameW = w;
    }

    private static int[] parseInts(String line) {
        Vector values = new Vector();
        int i = 0;
        while (i < line.length()) {
            while (i < line.length() && line.charAt(i) <= ' ') {
                i++;
            }
            int start = i;
            while (i < line.length() && line.charAt(i) > ' ') {
                i++;
            }
            if (i > start) {
                try {
                    values.addElement(new Integer(Integer.parseInt(line.substring(start, i))));
                } catch (NumberFormatException e) {
                    return new int[0];
                }
            }
        }
        int[] result = new int[values.size()];
        for (int k = 0; k < result.length; k++) {
            result[k] = ((Integer) values.elementAt(k)).intValue();
        }
        return result;
    }

    /** Frame attribute: 2 width, 3 height, 4 anchor x, 5 anchor y; 0 for anything unknown. */
    public static int getFrameInfo(int frame, int field) {
        if (frameW == null) {
            readFrames();
        }
        if (frame < 0 || frame >= frameW.length || frameW[frame] == 0) {
            return 0;
        }
        switch (field) {
            case 2:
                return frameW[frame];
            case 3:
                return frameH[frame];
            case 4:
                return frameAX[frame];
            case 5:
                return frameAY[frame];
            default:
                return 0;
        }
    }

    /** Draws a frame with its anchor at x,y; a frame id not in the table draws nothing. */
    public static void drawFrame(int x, int y, int frame, Graphics g) {
        if (frameW == null) {
            readFrames();
        }
        if (frame < 0 || frame >= frameW.length || frameW[frame] == 0) {
            return;
        }
        Image image = frameImages[frame];
        if (image == null) {
            image = box(frameW[frame], frameH[frame]);
            frameImages[frame] = image;
        }
        g.drawImage(image, x - frameAX[frame], y - frameAY[frame], Graphics.TOP | Graphics.LEFT);
    }

    /** Draws an image such as the menu title 403; images share the frame space. */
    public static void drawImage(int x, int y, int id, Graphics g) {
        drawFrame(x, y, id, g);
    }

    /**
     * The placeholder at one size. MIDP cannot scale images, so each size gets its own copy: the
     * placeholder's inner colour with a 1-pixel border in its border colour.
     */
    private static Image box(int w, int h) {
        Integer key = new Integer(w << 16 | h);
        Image image = (Image) boxes.get(key);
        if (image == null) {
            image = Image.createImage(w, h);
            Graphics g = image.getGraphics();
            g.setColor(innerColor);
            g.fillRect(0, 0, w, h);
            g.setColor(borderColor);
            g.drawRect(0, 0, w - 1, h - 1);
            boxes.put(key, image);
        }
        return image;
    }
}
