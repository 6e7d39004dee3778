import org.junit.Test;

/** Job 6: Exit in the main menu ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.startToMainMenu();
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitUntil("the MIDlet to end", new Phone.Check() {
            public boolean ok() throws Exception {
                return !((Boolean) Phone.field(App.class, "running")).booleanValue();
            }
        });
    }
}
