/*
 * Starts from saved stage 5 with one life and checks that New Game resets the record store to
 * stage 1 with three lives, then inspects the first stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest
{
    @Test
    public void newGameResetsSettingsAndLoadsStageOne() throws Exception
    {
        Phone.toMenu();
        Phone.saved().save( 5, 1, 1 );
        Phone.restart();
        Phone.choose( 1 );
        Phone.waitFor( Phone.S_LOAD );
        // The reset is already saved while the loading screen is shown.
        Phone.assertSaved( 1, 3 );
        Phone.waitFor( Phone.S_GAME, 15000 );
        assertEquals( (byte) 1, Phone.game( "stageIndex" ) );
        // Three hearts at x 77, 89 and 101; the slot at 113 stays empty.
        for ( int i = 0; i < 3; i++ ) { assertEquals( "heart " + i, Phone.HEART, Phone.pixel( 77 + 12 * i, 8 ) ); }
        assertEquals( Phone.BACKDROP, Phone.pixel( 77 + 36, 8 ) );
        assertEquals( "the field of stage 1", Phone.FIELD, Phone.field( 80, 100 ) );
        assertTrue( ( (Tracker) Phone.game( "enemyA" ) ).active );
        assertFalse( ( (Tracker) Phone.game( "enemyB" ) ).active );
        MenuCursor player = (MenuCursor) Phone.game( "menuCursor" );
        assertEquals( "on the bottom rail", 176, player.centerY() );
        Tracker enemy = (Tracker) Phone.game( "enemyA" );
        int x = enemy.x, y = enemy.y;
        // Over 300 ms the enemy must change both coordinates.
        Thread.sleep( 300 );
        assertTrue( "the enemy moves", x != enemy.x && y != enemy.y );
    }
}
