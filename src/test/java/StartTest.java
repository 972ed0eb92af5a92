/*
 * Walks the start-up screens in order: the logo, the splash after the first fire, the title with
 * its loading line after the second, then the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
    @Test
    public void logoThenTitleAndLoadingThenMenuWithContinueSkipped() throws Exception
    {
        Phone.start();
        assertEquals( Phone.S_LOGO, Phone.state() );
        assertEquals( 0xFFFFFF, Phone.pixel( 0, 0 ) );
        Phone.press( Phone.FIRE );
        Thread.sleep( 200 );
        assertEquals( "splash", 0x000000, Phone.pixel( 88, 110 ) );
        Phone.press( Phone.FIRE );
        Phone.waitFor( Phone.S_TITLE );
        assertEquals( "title", 0xFFFFFF, Phone.pixel( 88, 110 ) );
        // The loading line starts at the left end of the bottom row, y 219.
        assertEquals( "loading line", 0xFF0000, Phone.pixel( 0, 219 ) );
        Phone.waitFor( Phone.S_MENU );
        // The cursor starts on New Game, even though Continue is still drawn at y 62 above it.
        assertEquals( "cursor on New Game", 1, Phone.menuLine() );
        assertEquals( Phone.CURSOR, Phone.pixel( 32, 95 ) );
        assertEquals( "Continue is listed", Phone.TEXT, Phone.pixel( 88, 62 ) );
        assertEquals( Phone.TEXT, Phone.pixel( 88, 152 ) );
    }
}
