/*
 * Selects item 4 of the main menu and checks that the host takes the MIDlet down, leaving the
 * static midlet reference null.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void exitDestroysTheMidletThroughTheHost() throws Exception
    {
        Phone.start();
        unnamed.ListMenu menu = Phone.mainMenu();
        while(menu.getSelectedIndex() != 4)
            Phone.press(Phone.DOWN);
        // No wait for the display here: the MIDlet and its display go away.
        Phone.display().keyPressed(Phone.FIRE);
        // Polls until MicroEmulator no longer reports this MIDlet as current, or fails after the
        // harness's timeout.
        Phone.until("the host to take the MIDlet down", new Phone.Condition()
        {
            public boolean met()
            {
                return !(MIDletBridge.getCurrentMIDlet() instanceof GrafShotMIDlet);
            }
        });
        assertNull(GrafShotMIDlet.midlet);
    }
}
