/*
 * Toggles the menu's sound line, then checks that Sound Off is saved and is still shown and
 * applied after a restart.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundTest
{
    @Test
    public void soundOnTurnsOffAndStaysOff() throws Exception
    {
        Phone.toMenu();
        assertEquals( "\"Sound On\" is narrower", Phone.BACKDROP, Phone.pixel( 51, 121 ) );
        Phone.choose( 2 );
        Thread.sleep( 200 );
        assertEquals( "\"Sound Off\"", Phone.TEXT, Phone.pixel( 51, 121 ) );
        assertEquals( 0, Phone.saved().soundOn );
        Phone.restart();
        assertEquals( Phone.TEXT, Phone.pixel( 51, 121 ) );
        assertEquals( 0, Phone.game( "soundEnabled" ) );
    }
}
