/*
 * Drives the exit dialog twice from the main menu through Phone's emulated keys. It first declines
 * and checks that the menu stays, then takes the Exit entry, accepts, and waits until
 * MicroEmulator reports a different current MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 13: leaving the game through the exit dialog. */
public class ExitTest {

    @Test
    public void noReturnsToTheMenuAndYesEndsTheMidlet() throws Exception {
        Phone.start();
        Object midlet = Phone.midlet();
        Phone.press("SOFT1");
        assertTrue("back on the main menu asks", IceHockey.frontend.exitDialog);
        // DOWN moves the dialog's choice to No before SELECT.
        Phone.press("DOWN", "SELECT");
        assertTrue(!IceHockey.frontend.exitDialog);
        assertEquals(0, Phone.screen());

        // Six DOWN presses are expected to reach the Exit entry from the top of the main menu.
        Phone.press("DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT");
        assertTrue("Exit asks", IceHockey.frontend.exitDialog);
        Phone.press("UP", "SELECT");
        assertTrue("the exit screen", IceHockey.frontend.finished);
        // The MIDlet ends on another thread, so the test polls until the MIDlet object it saw at
        // start is no longer current.
        Phone.waitUntil("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
