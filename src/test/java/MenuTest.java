/*
 * Checks that up and down move the menu cursor one line at a time and wrap, with Continue skipped
 * on a first run and offered once a stage is saved.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void downAndUpMoveOneLineAndWrap() throws Exception
    {
        Phone.toMenu();
        assertEquals( 1, Phone.menuLine() );
        Phone.press( Phone.DOWN );
        assertEquals( 2, Phone.menuLine() );
        assertEquals( "the old place is cleared", Phone.BACKDROP, Phone.pixel( 32, 95 ) );
        assertEquals( Phone.CURSOR, Phone.pixel( 32, 125 ) );
        Phone.press( Phone.DOWN );
        assertEquals( 3, Phone.menuLine() );
        Phone.press( Phone.DOWN );
        assertEquals( "wraps to the top, past Continue on a first run", 1, Phone.menuLine() );

        Phone.saved().save( 2, 3, 1 );
        Phone.restart();
        assertEquals( "Continue offered", 0, Phone.menuLine() );
        Phone.press( Phone.UP );
        assertEquals( "wraps to the bottom", 3, Phone.menuLine() );
        Phone.press( Phone.UP );
        assertEquals( 2, Phone.menuLine() );
        Phone.press( Phone.DOWN );
        Phone.press( Phone.DOWN );
        assertEquals( 0, Phone.menuLine() );
    }
}
