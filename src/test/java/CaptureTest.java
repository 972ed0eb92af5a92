/*
 * Plays a short capture on a new stage with the first enemy held still at (100, 60), then checks
 * the field and the progress bar by painting the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CaptureTest
{
    @Test
    public void aLineFromRailToRailFillsThePartWithoutTheEnemy() throws Exception
    {
        Phone.toMenu();
        Phone.newGame();
        Phone.place( "enemyA", 100, 60 );
        assertEquals( Phone.BACKDROP, Phone.pixel( 3, 186 ) );
        // Leaves the bottom rail upward to y 144 and turns right to x 48, so the line drawn so far
        // shows at field (32, 144).
        Phone.walk( Phone.UP, 144 );
        Phone.walk( Phone.RIGHT, 48 );
        assertEquals( "a line is drawn", 0x8A2210, Phone.field( 32, 144 ) );
        // Coming back down to the bottom rail at y 176 closes a box from y 144 to 176; the enemy
        // lies outside it, so only the box is filled.
        Phone.walk( Phone.DOWN, 176 );
        Thread.sleep( 200 );
        assertEquals( Phone.S_GAME, Phone.state() );
        assertEquals( "the enclosed corner shows the picture", Phone.PICTURE, Phone.field( 32, 160 ) );
        assertEquals( "the enemy's part stays", Phone.FIELD, Phone.field( 80, 100 ) );
        assertEquals( Phone.FIELD, Phone.field( 64, 160 ) );
        assertTrue( (Integer) Phone.game( "filledCount" ) > 0 );
        assertEquals( "the progress bar grows", Phone.PROGRESS, Phone.pixel( 3, 186 ) );
    }
}
