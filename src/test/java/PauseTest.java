/*
 * Pauses and resumes with the left soft key, then pauses and leaves for the menu with the right
 * one, and resumes play from the menu's first line.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest
{
    @Test
    public void softKeysPauseResumeAndGoToTheMenuAndBack() throws Exception
    {
        Phone.toMenu();
        Phone.newGame();
        Phone.walk( Phone.RIGHT, 48 );
        Tracker enemy = (Tracker) Phone.game( "enemyA" );
        Phone.press( Phone.LEFT_SOFT );
        assertEquals( Phone.S_PAUSE, Phone.state() );
        // While paused the enemy's position stays fixed for 300 ms, so the game loop is not moving
        // it.
        int x = enemy.x, y = enemy.y;
        Thread.sleep( 300 );
        assertEquals( "nothing moves", x, enemy.x );
        assertEquals( y, enemy.y );
        // The soft key labels are drawn in the bottom corners, Resume at the left and Exit at the
        // right.
        assertEquals( "Resume on the left", Phone.TEXT, Phone.pixel( 2, 210 ) );
        assertEquals( "Exit on the right", Phone.TEXT, Phone.pixel( 173, 210 ) );
        Phone.press( Phone.LEFT_SOFT );
        assertEquals( Phone.S_GAME, Phone.state() );

        Phone.press( Phone.LEFT_SOFT );
        Phone.press( Phone.RIGHT_SOFT );
        Phone.waitFor( Phone.S_MENU );
        assertEquals( "the cursor stays on Resume", 0, Phone.menuLine() );
        Phone.press( Phone.FIRE );
        Phone.waitFor( Phone.S_GAME );
        MenuCursor player = (MenuCursor) Phone.game( "menuCursor" );
        // The player is back at (48, 176), where it stood when paused, still on stage 1.
        assertEquals( 48, player.centerX() );
        assertEquals( 176, player.centerY() );
        assertEquals( (byte) 1, Phone.game( "stageIndex" ) );
    }
}
