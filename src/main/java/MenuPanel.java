import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text word-wrapped to a width, with an optional icon frame on its left (so that a
 * list of panels keeps its icons in one column). It is laid out once and drawn in the Graphics'
 * current colour.
 */
public final class MenuPanel {
    /** Flag bit: the panel takes the full width and centres each line in it. */
    private static final int CENTRE = 2;
    private static final int ICON_GAP = 4;

    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Size after layout. With the centre flag the width is the whole maxWidth. */
    public int width;
    public int height;
    public int flags;

    private final String[] lines;
    private final int imageId;
    private int iconW;
    private int iconH;

    public MenuPanel(String text, int maxWidth) {
        this(text, maxWidth, 0, -1);
    }

    public MenuPanel(String text, int maxWidth, int flags) {
        this(text, maxWidth, flags, -1);
    }

    public MenuPanel(String text, int maxWidth, int flags, int imageId) {
        this.flags = flags;
        this.imageId = imageId;
        if (imageId >= 0) {
            iconW = Resources.getFrameInfo(imageId, 2);
            iconH = Resources.getFrameInfo(imageId, 3);
        }
        int indent = iconW > 0 ? iconW + ICON_GAP : 0;
        lines = wrap(text == null ? "" : text, Math.max(8, maxWidth - indent));
        int textW = 0;
        for (int i = 0; i < lines.length; i++) {
            textW = Math.max(textW, font.stringWidth(lines[i]));
        }
        width = (flags & CENTRE) != 0 ? maxWidth : indent + textW;
        height = Math.max(iconH, lines.length * font.getHeight());
    }

    /** Breaks at '\n' and at spaces; a word wider than the line is broken between characters. */
    private static String[] wrap(String text, int maxWidth) {
        Vector out = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            wrapParagraph(text.substring(start, end), maxWidth, out);
            start = end + 1;
        }
        // A trailing line break adds no empty line.
        if (out.size() > 1 && ((String) out.lastElement()).length() == 0) {
            out.removeElementAt(out.size() - 1);
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    private static void wrapParagraph(String text, int maxWidth, Vector out) {
        if (text.length() == 0) {
            out.addElement("");
            return;
        }
        String line = "";
        int i = 0;
        while (i < text.length()) {
            int next = text.indexOf(' ', i);
            if (next < 0) {
                next = text.length();
            }
            String word = text.substring(i, next);
            i = next + 1;
            String joined = line.length() == 0 ? word : line + " " + word;
            if (font.stringWidth(joined) <= maxWidth) {
                line = joined;
                continue;
            }
            if (line.length() > 0) {
                out.addElement(line);
            }
            // Cut a word that does not fit a line of its own.
            while (font.stringWidth(word) > maxWidth && word.length() > 1) {
                int cut = word.length() - 1;
                while (cut > 1 && font.stringWidth(word.substring(0, cut)) > maxWidth) {
                    cut--;
                }
                out.addElement(word.substring(0, cut));
                word = word.substring(cut);
            }
            line = word;
        }
        if (line.length() > 0) {
            out.addElement(line);
        }
    }

    /** Draws the panel with its top-left at x,y; the icon sits at the left, the text beside it. */
    public void paint(Graphics g, int x, int y) {
        int indent = iconW > 0 ? iconW + ICON_GAP : 0;
        if (iconW > 0) {
            // drawFrame places the frame's anchor, so the anchor is added to land its top-left.
            Resources.drawFrame(x + Resources.getFrameInfo(imageId, 4),
                    y + ((height - iconH) >> 1) + Resources.getFrameInfo(imageId, 5), imageId, g);
        }
        Font old = g.getFont();
        g.setFont(font);
        int lineH = font.getHeight();
        int ty = y + ((height - lines.length * lineH) >> 1);
        for (int i = 0; i < lines.length; i++) {
            int tx = x + indent;
            if ((flags & CENTRE) != 0) {
                tx += (width - indent - font.stringWidth(lines[i])) >> 1;
            }
            g.drawString(lines[i], tx, ty, Graphics.TOP | Graphics.LEFT);
            ty += lineH;
        }
        g.setFont(old);
    }

    public void draw(Graphics g, int x, int y) {
        paint(g, x, y);
    }
}
