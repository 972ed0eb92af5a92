/*
 * Continues stage 3 with one life and loses it to an enemy touching the line, then loses again to
 * the timer; the second loss ends the game.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LosingTest
{
    @Test
    public void anEnemyOnTheLineOrTheTimerCostsALifeAndTheLastOneEndsTheGame() throws Exception
    {
        Phone.toMenu();
        Phone.saved().save( 3, 1, 1 );
        Phone.restart();
        Phone.choose( 0 );
        Phone.waitFor( Phone.S_GAME, 15000 );
        // The enemy's 9-pixel box covers x 44 to 53 and y 140 to 149, so the line going up x 48
        // from y 176 to 128 runs into it.
        Phone.place( "enemyA", 44, 140 );
        Phone.walk( Phone.RIGHT, 48 );
        Phone.walk( Phone.UP, 128 );
        Phone.waitFor( Phone.S_DEATH );
        assertEquals( "life lost", Phone.LIFE_LOST, Phone.pixel( 88, 108 ) );
        Phone.press( Phone.FIRE );
        Phone.waitFor( Phone.S_GAME );
        Phone.assertSaved( 3, 0 );
        MenuCursor player = (MenuCursor) Phone.game( "menuCursor" );
        assertEquals( "back where the line began", 48, player.centerX() );
        assertEquals( 176, player.centerY() );

        // Setting both the tick counter and the time left to 1 leaves the timer one step from
        // running out.
        Phone.setGame( "tickCounter", Integer.valueOf( 1 ) );
        Phone.setGame( "timeLeft", Integer.valueOf( 1 ) );
        Phone.waitFor( Phone.S_DEATH );
        Phone.press( Phone.FIRE );
        Phone.waitFor( Phone.S_GAME_OVER );
        assertEquals( "game over", Phone.GAME_OVER, Phone.pixel( 88, 108 ) );
        // After game over the record store holds stage 1 with three lives again.
        Phone.assertSaved( 1, 3 );
        Phone.press( Phone.FIRE );
        Phone.waitFor( Phone.S_MENU );
        assertEquals( 1, Phone.menuLine() );
    }
}
