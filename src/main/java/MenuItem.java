import javax.microedition.lcdui.Font;

/** One line of a Menu: a command to post, a menu to open, or a value to flip. */
public class MenuItem {
    String text;
    Font style;
    /** Command posted when the item is chosen; -1 posts nothing. */
    int command;
    /** Menu opened when the item is chosen, instead of posting; -1 none. */
    int target = -1;
    /** Texts of the values of a toggle item, shown after its text; null for other items. */
    String[] valueTexts;
    int value;

    public MenuItem(String text, Font style, int command) {
        this.text = text;
        this.style = style;
        this.command = command;
    }

    /** What the line shows: "Sound: On" for a toggle item. */
    String label() {
        if (valueTexts == null) {
            return text;
        }
        return text + ": " + valueTexts[value];
    }
}
