/** Frame ids of the message box's up and down scroll arrows. */
public final class Layout {
    public static int cellSize = 360;
    public static int cellGap = 361;
}
