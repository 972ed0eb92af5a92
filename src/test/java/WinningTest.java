/*
 * Continues from stage 6 with two lives and wins stages 6 and 7; the second win ends on the final
 * screen and resets the saved progress to stage 1 with three lives.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WinningTest
{
    /**
     * Plays one stage to a win. Both enemies are parked still at (19, 19), inside the top-left
     * corner that captureCorner cuts off, so the fill takes the rest of the field.
     */
    private static void winStage( int stage ) throws Exception
    {
        Phone.waitFor( Phone.S_GAME, 15000 );
        assertEquals( (byte) stage, Phone.game( "stageIndex" ) );
        Phone.place( "enemyA", 19, 19 );
        Phone.place( "enemyB", 19, 19 );
        Phone.captureCorner();
        Phone.waitFor( Phone.S_VICTORY );
        assertEquals( "victory", Phone.WON, Phone.pixel( 88, 108 ) );
        Phone.press( Phone.FIRE );
        assertEquals( "the whole picture", Phone.PICTURE, Phone.pixel( 88, 108 ) );
        Phone.press( Phone.FIRE );
        Phone.waitFor( Phone.S_LEVEL );
        // Each stage has a row 23 pixels below the last, starting at y 27: stage 6 is checked at y
        // 142 and stage 7 at y 165.
        assertEquals( "stage list marks the stage done", 0x00FFFF, Phone.pixel( 40, 27 + 23 * ( stage - 1 ) ) );
        Phone.press( Phone.FIRE );
    }

    @Test
    public void aFilledStageLeadsToTheNextAndTheLastToTheFinalScreen() throws Exception
    {
        Phone.toMenu();
        Phone.saved().save( 6, 2, 1 );
        Phone.restart();
        Phone.choose( 0 );
        winStage( 6 );
        Phone.waitFor( Phone.S_LOAD );
        // Winning stage 6 saves stage 7 with the lives unchanged.
        Phone.assertSaved( 7, 2 );
        winStage( 7 );
        Phone.waitFor( Phone.S_RESULT );
        assertEquals( "final screen", Phone.FINAL, Phone.pixel( 88, 108 ) );
        Phone.assertSaved( 1, 3 );
        Phone.press( Phone.FIRE );
        Phone.press( Phone.FIRE );
        Phone.waitFor( Phone.S_MENU );
    }
}
