/*
 * Exit, the menu's fourth line, ends the MIDlet: after a short wait the emulator has no context
 * for it and the game thread field is cleared.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void exitDestroysTheMidlet() throws Exception
    {
        Phone.toMenu();
        Phone.choose( 3 );
        Thread.sleep( 300 );
        assertNull( MIDletBridge.getMIDletContext( Phone.midlet ) );
        assertNull( Phone.game( "gameThread" ) );
    }
}
