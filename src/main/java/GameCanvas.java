/**
 * Base of the game screen. The game reads the canvas size under several names; App fills them all
 * before the game class is initialised, because its static fields are computed from them.
 */
public class GameCanvas extends Screen {
    public static int screenWidth;
    public static int screenHeight;
    public static int WIDTH;
    public static int HEIGHT;
    public static int SCR_W;
    public static int SCR_H;

    public GameCanvas() {
    }
}
