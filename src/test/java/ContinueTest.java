/*
 * Saves stage 3 with two lives, then restarts so the menu is built from the record store, and
 * checks that Continue resumes that stage.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest
{
    @Test
    public void savedStageAndLivesAreOfferedAndLoaded() throws Exception
    {
        Phone.toMenu();
        Phone.saved().save( 3, 2, 1 );
        Phone.restart();
        assertEquals( "Continue offered", 0, Phone.menuLine() );
        Phone.press( Phone.FIRE );
        Phone.waitFor( Phone.S_GAME, 15000 );
        assertEquals( (byte) 3, Phone.game( "stageIndex" ) );
        // Hearts sit 12 pixels apart from x 77: with two lives the one at 89 is drawn and the one
        // at 101 is not.
        assertEquals( Phone.HEART, Phone.pixel( 77 + 12, 8 ) );
        assertEquals( "two hearts", Phone.BACKDROP, Phone.pixel( 77 + 24, 8 ) );
    }
}
