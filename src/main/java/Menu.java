import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A menu page: an optional title, a list of items (or a scrolling text for the help page) and
 * two soft keys. Items and soft commands either post a command to GameController with the menu
 * as source, or open another menu by id.
 */
public class Menu extends Screen {
    private static final int BACKGROUND = 0x000000;
    private static final int TEXT = 0xC0C0C0;
    private static final int TITLE = 0xFFFFFF;
    private static final int BAR = 0x3060A0;

    private static GameController listener;
    /** Frames drawn at the top and at the bottom-left of every menu; -1 none. */
    public static int headerImageId = -1;
    public static int footerImageId = -1;

    public int selectedIndex = 0;
    /** Font of the items; GameController passes it on to the items it adds. */
    public Font itemStyle = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    private final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private final String title;
    private final Vector items = new Vector();
    /** Menu opened by the right soft key when there is no slot-1 command; -1 none. */
    private int parent = -1;
    /** Soft-key commands per slot (0 left, 1 right): label, command to post, menu to open. */
    private final String[] commandLabels = new String[2];
    private final int[] commandIds = {-1, -1};
    private final int[] commandTargets = {-1, -1};
    /** Text of the help page, shown instead of items; null on other menus. */
    private String body;
    private String[] titleLines;
    private String[] bodyLines;
    /** First item or text line shown, for lists longer than the screen. */
    private int first;

    public Menu(String title, int id) {
        this.title = title;
    }

    public static void setListener(GameController l) {
        listener = l;
    }

    /** Builds menu id (0 to 6) in the current language and lets the listener adjust it. */
    public static Menu create(int id) {
        Menu m;
        switch (id) {
            case 0:
                m = new Menu(null, id);
                m.add(137, 17, -1);
                m.add(140, 13, -1);
                m.add(141, -1, 1);
                m.add(142, 22, -1);
                m.add(143, -1, 5);
                m.add(144, 9, -1);
                break;
            case 1:
                m = new Menu(Resources.getString(141), id);
                m.add(145, 2, -1).valueTexts = new String[] {Resources.getString(148), Resources.getString(146)};
                m.parent = 0;
                break;
            case 2:
                m = new Menu(Resources.getString(149), id);
                m.add(150, 14, -1);
                m.add(151, 19, -1);
                break;
            case 3:
                m = new Menu(Resources.getString(152), id);
                m.add(150, 6, -1);
                m.add(151, 7, -1);
                break;
            case 4:
                m = new Menu(Resources.getString(142), id);
                m.body = Resources.getString(153);
                m.parent = 0;
                break;
            case 5:
                m = new Menu(Resources.getString(143), id);
                m.add(157, 23, -1);
                m.parent = 0;
                break;
            default: // 6
                m = new Menu(Resources.getString(154), id);
                m.add(155, 18, -1);
                m.add(156, 19, -1);
                break;
        }
        if (listener != null) {
            listener.populateMenu(m, id);
        }
        return m;
    }

    private MenuItem add(int textId, int command, int target) {
        MenuItem item = new MenuItem(Resources.getString(textId), itemStyle, command);
        item.target = target;
        items.addElement(item);
        return item;
    }

    /** A soft key: a command >= 0 with target -1 is posted; a target >= 0 opens that menu. */
    public void addCommand(int slot, String label, int cmd, int target) {
        commandLabels[slot] = label;
        commandIds[slot] = cmd;
        commandTargets[slot] = target;
    }

    /** Inserts the item at index; -1 or an index past the end appends. */
    public void addItem(MenuItem item, int index) {
        if (index < 0 || index > items.size()) {
            index = items.size();
        }
        if (index <= selectedIndex && items.size() > 0) {
            selectedIndex++;
        }
        items.insertElementAt(item, index);
    }

    public void removeItem(int index) {
        items.removeElementAt(index);
        if (selectedIndex > index || selectedIndex >= items.size()) {
            selectedIndex--;
        }
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
    }

    public void select(int index) {
        selectedIndex = index;
    }

    private MenuItem item(int index) {
        return (MenuItem) items.elementAt(index);
    }

    public int getItemValue(int index) {
        return item(index).value;
    }

    public void setItemValue(int index, int value) {
        item(index).value = value;
    }

    public void setItemText(int index, String text) {
        item(index).text = text;
    }

    // ------------------------------------------------------------
    // Keys
    // ------------------------------------------------------------

    public void onKeyPressed(int key) {
        switch (key) {
            case 1:
            case 12:
                move(-1);
                break;
            case 2:
            case 18:
                move(1);
                break;
            case 5:
            case 7:
            case 15:
                choose();
                break;
            case 6:
                back();
                break;
            default:
                break;
        }
    }

    private void move(int step) {
        if (body != null) {
            // The help page scrolls; render keeps first within the text.
            first += step;
            if (first < 0) {
                first = 0;
            }
            return;
        }
        int n = items.size();
        if (n > 0) {
            selectedIndex = (selectedIndex + step + n) % n;
        }
    }

    /** Fire or left soft key: the slot-0 command if there is one, else the selected item. */
    private void choose() {
        if (hasCommand(0)) {
            runCommand(0);
            return;
        }
        if (body != null) {
            // Nothing to choose on the help page: fire leaves it like Back.
            back();
            return;
        }
        if (selectedIndex < 0 || selectedIndex >= items.size()) {
            return;
        }
        MenuItem it = item(selectedIndex);
        if (it.valueTexts != null) {
            it.value = 1 - it.value;
        }
        if (it.target >= 0) {
            App.setScreen(create(it.target));
        } else if (it.command >= 0) {
            App.postCommand(it.command, this);
        }
    }

    /** Right soft key: the slot-1 command if there is one, else the parent menu if any. */
    private void back() {
        if (hasCommand(1)) {
            runCommand(1);
        } else if (parent >= 0) {
            App.setScreen(create(parent));
        }
    }

    private boolean hasCommand(int slot) {
        return commandIds[slot] >= 0 || commandTargets[slot] >= 0;
    }

    private void runCommand(int slot) {
        if (commandTargets[slot] >= 0) {
            App.setScreen(create(commandTargets[slot]));
        } else {
            App.postCommand(commandIds[slot], this);
        }
    }

    // ------------------------------------------------------------
    // Painting
    // ------------------------------------------------------------

    public void render(Graphics g) {
        int w = width;
        int h = height;
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, w, h);

        int top = 0;
        if (headerImageId >= 0) {
            int hw = Resources.getFrameInfo(headerImageId, 2);
            top = Resources.getFrameInfo(headerImageId, 3);
            Resources.drawFrame((w - hw) / 2 + Resources.getFrameInfo(headerImageId, 4),
                    Resources.getFrameInfo(headerImageId, 5), headerImageId, g);
        }
        if (listener != null) {
            listener.paint(g, 0);
        }
        int bottom = drawFooter(g, w, h);

        if (title != null) {
            if (titleLines == null) {
                titleLines = wrap(title, titleFont, w - 8);
            }
            g.setFont(titleFont);
            g.setColor(TITLE);
            top += 4;
            for (int i = 0; i < titleLines.length; i++) {
                g.drawString(titleLines[i], w / 2, top, Graphics.TOP | Graphics.HCENTER);
                top += titleFont.getHeight();
            }
        }
        top += 4;
        g.setClip(0, top, w, bottom - top);
        if (body != null) {
            drawBody(g, w, top, bottom);
        } else {
            drawItems(g, w, top, bottom);
        }
        g.setClip(0, 0, w, h);
    }

    /** Draws the footer frame and the soft-key labels; returns the top of the footer bar. */
    private int drawFooter(Graphics g, int w, int h) {
        int fw = 0;
        int fh = 0;
        if (footerImageId >= 0) {
            fw = Resources.getFrameInfo(footerImageId, 2);
            fh = Resources.getFrameInfo(footerImageId, 3);
            Resources.drawFrame(2 + Resources.getFrameInfo(footerImageId, 4),
                    h - 2 - fh + Resources.getFrameInfo(footerImageId, 5), footerImageId, g);
        }
        String left = commandLabels[0];
        if (left == null && (body == null && items.size() > 0)) {
            left = Resources.getString(136);
        }
        String right = commandLabels[1];
        if (right == null && parent >= 0) {
            right = Resources.getString(138);
        }
        g.setFont(smallFont);
        g.setColor(TITLE);
        if (left != null) {
            g.drawString(left, fw > 0 ? fw + 6 : 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null) {
            g.drawString(right, w - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
        return h - 4 - Math.max(fh, smallFont.getHeight());
    }

    private void drawItems(Graphics g, int w, int top, int bottom) {
        int n = items.size();
        int rowH = itemStyle.getHeight() + 4;
        int rows = Math.max(1, (bottom - top) / rowH);
        int y;
        if (n <= rows) {
            // A short list is centred in the space between title and footer.
            first = 0;
            y = top + ((bottom - top) - n * rowH) / 2;
        } else {
            // A long list scrolls so that the selected item stays in view.
            if (selectedIndex < first) {
                first = selectedIndex;
            } else if (selectedIndex >= first + rows) {
                first = selectedIndex - rows + 1;
            }
            y = top;
            drawArrows(g, w, top, bottom, first > 0, first + rows < n);
        }
        for (int i = first; i < n && i < first + rows; i++) {
            MenuItem it = item(i);
            if (i == selectedIndex) {
                g.setColor(BAR);
                g.fillRect(4, y, w - 8, rowH);
                g.setColor(TITLE);
            } else {
                g.setColor(TEXT);
            }
            g.setFont(it.style != null ? it.style : itemStyle);
            g.drawString(it.label(), w / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
            y += rowH;
        }
    }

    private void drawBody(Graphics g, int w, int top, int bottom) {
        if (bodyLines == null) {
            // The right edge is kept free for the scroll arrows.
            bodyLines = wrap(body, smallFont, w - 20);
        }
        int lineH = smallFont.getHeight();
        int rows = Math.max(1, (bottom - top) / lineH);
        if (first > bodyLines.length - rows) {
            first = Math.max(0, bodyLines.length - rows);
        }
        g.setFont(smallFont);
        g.setColor(TEXT);
        int y = top;
        for (int i = first; i < bodyLines.length && i < first + rows; i++) {
            g.drawString(bodyLines[i], 4, y, Graphics.TOP | Graphics.LEFT);
            y += lineH;
        }
        drawArrows(g, w, top, bottom, first > 0, first + rows < bodyLines.length);
    }

    /** Small triangles at the right edge that show there is more above or below. */
    private void drawArrows(Graphics g, int w, int top, int bottom, boolean up, boolean down) {
        g.setColor(TITLE);
        if (up) {
            g.fillTriangle(w - 7, top + 1, w - 11, top + 5, w - 3, top + 5);
        }
        if (down) {
            g.fillTriangle(w - 7, bottom - 2, w - 11, bottom - 6, w - 3, bottom - 6);
        }
    }

    /** Splits text into lines no wider than maxWidth, at spaces and at '\n'. */
    static String[] wrap(String text, Font font, int maxWidth) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            int pos = start;
            while (pos < end) {
                int space = text.indexOf(' ', pos);
                if (space < 0 || space > end) {
                    space = end;
                }
                String word = text.substring(pos, space);
                String joined = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && font.stringWidth(joined) > maxWidth) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                pos = space + 1;
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
