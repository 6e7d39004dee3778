/** Frame ids of the message box's up and down scroll arrows. */
public final class Layout {
    public static int arrowUpFrame = 360;
    public static int arrowDownFrame = 361;
}
