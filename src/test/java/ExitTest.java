import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit ends the MIDlet, so it runs in a test JVM of its own. */
public class ExitTest extends Phone {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        start();
        roots();
        assertTrue(shows(screens.exitCommand));
        screens.commandAction(screens.exitCommand, current());
        assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
