/*
 * Checks segment geometry, route trimming, enemy bouncing and text layout. A single game, started
 * once for the whole class, serves the tests that need game state. Those tests read or overwrite
 * the running canvas's static fields through Phone, so a test that plants fake state puts it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest
{
    /**
     * Starts one game before any test; the route and enemy tests work on it.
     */
    @BeforeClass
    public static void play() throws Exception
    {
        Phone.toMenu();
        Phone.newGame();
    }

    /**
     * Builds a segment from (x1, y1) to (x2, y2) through set, with true as its last argument; the
     * tests read dir and extent right after, without calling refresh.
     */
    private static Segment segment( int x1, int y1, int x2, int y2 )
    {
        Segment segment = new Segment();
        segment.set( x1, y1, x2, y2, true );
        return segment;
    }

    @Test
    public void segmentDirectionLengthAndOpposition()
    {
        Segment up = segment( 48, 176, 48, 144 ), east = segment( 16, 32, 64, 32 ),
                down = segment( 32, 16, 32, 80 ), west = segment( 144, 96, 128, 96 );
        // Directions, judged from start point to end point, are 1 up, 2 right, 3 down and 4 left.
        assertEquals( 1, up.dir );
        assertEquals( 2, east.dir );
        assertEquals( 3, down.dir );
        assertEquals( 4, west.dir );
        // Extent is the length along the segment's axis: up runs from y 176 to 144, so 32, and
        // west from x 144 to 128, so 16.
        assertEquals( 32, up.extent );
        assertEquals( 48, east.extent );
        assertEquals( 64, down.extent );
        assertEquals( 16, west.extent );
        assertTrue( up.isVertical() && down.isVertical() && east.isHorizontal() && west.isHorizontal() );
        assertTrue( up.opposes( down ) && down.opposes( up ) && east.opposes( west ) && west.opposes( east ) );
        assertFalse( up.opposes( up ) || up.opposes( east ) || east.opposes( down ) || west.opposes( up ) );
        // opposite pairs 1 with 3 and 2 with 4, in both directions.
        assertEquals( 3, Segment.opposite( (byte) 1 ) );
        assertEquals( 4, Segment.opposite( (byte) 2 ) );
        assertEquals( 1, Segment.opposite( (byte) 3 ) );
        assertEquals( 2, Segment.opposite( (byte) 4 ) );

        // Moving the end of the up segment from y 144 to 192, below its start at 176, and then
        // calling refresh makes it a downward segment of length 16.
        up.setEnd( 48, 192 );
        up.refresh();
        assertEquals( "a moved end turns the segment", 3, up.dir );
        assertEquals( 16, up.extent );
    }

    @Test
    public void droppingTheFirstTwoSegmentsOfALongRouteKeepsTheRestInOrder() throws Exception
    {
        // Writes six segments along the seven points straight into the game's route array, then
        // sets the count to 5.
        Segment[] route = (Segment[]) Phone.game( "segments" );
        int[][] points = { { 16, 16 }, { 144, 16 }, { 144, 64 }, { 48, 64 }, { 48, 96 }, { 16, 96 }, { 16, 128 } };
        for ( int i = 0; i < 6; i++ ) { route[i].set( points[i][0], points[i][1], points[i + 1][0], points[i + 1][1], true ); }
        Phone.setGame( "segmentCount", Integer.valueOf( 5 ) );
        java.lang.reflect.Method remove = GameCanvas.class.getDeclaredMethod( "removeSegments", int.class );
        remove.setAccessible( true );
        // removeSegments(2) moves later slots down by two: slot 0 now runs from (144, 64) to (48,
        // 64), and the count drops from 5 to 3.
        remove.invoke( null, Integer.valueOf( 2 ) );
        assertEquals( 3, ( (Integer) Phone.game( "segmentCount" ) ).intValue() );
        for ( int i = 0; i < 4; i++ )
        {
            assertEquals( points[i + 2][0], route[i].x1 );
            assertEquals( points[i + 2][1], route[i].y1 );
            assertEquals( points[i + 3][1], route[i].y2 );
        }
        // Clears the planted route so that the shared game has none for the other tests.
        Phone.setGame( "segmentCount", Integer.valueOf( 0 ) );
    }

    @Test
    public void anEnemyBouncesOffTheRailAndStaysInTheField() throws Exception
    {
        // Starts the enemy 24 pixels from the left rail, moving left and down by 2 per step, so it
        // meets the left rail first.
        Tracker enemy = Phone.place( "enemyA", 40, 100 );
        enemy.setVelocity( -2, 2 );
        boolean bounced = false;
        for ( long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep( 5 ) )
        {
            int x = enemy.x, y = enemy.y;
            // The enemy's box reaches 9 pixels right and down from (x, y) and must stay between
            // the rails, 16 to 144 across and 16 to 176 down.
            assertTrue( "inside the rails at " + x + "," + y, x >= 16 && x + 9 <= 144 && y >= 16 && y + 9 <= 176 );
            // The first time dx turns positive the left rail has been hit; dy must still be
            // positive, because only the blocked direction flips.
            if ( enemy.dx > 0 && !bounced )
            {
                bounced = true;
                assertTrue( "only the blocked way turns", enemy.dy > 0 );
            }
        }
        // Within the 3 seconds the enemy, starting at y 100 and moving down, must also have turned
        // at the bottom rail.
        assertTrue( bounced );
        assertTrue( "it turned again at the bottom rail", enemy.dy < 0 );
    }

    @Test
    public void textGlyphsAndCentring()
    {
        // Letters map from 0 in either case, '!' is 26, digits run from 29 to 38, '-' is 39, and
        // anything unlisted falls to 50.
        assertEquals( 0, TextUtil.glyphIndex( 'A' ) );
        assertEquals( 25, TextUtil.glyphIndex( 'z' ) );
        assertEquals( 26, TextUtil.glyphIndex( '!' ) );
        assertEquals( 29, TextUtil.glyphIndex( '0' ) );
        assertEquals( 38, TextUtil.glyphIndex( '9' ) );
        assertEquals( 39, TextUtil.glyphIndex( '-' ) );
        assertEquals( "unknown characters take the last glyph", 50, TextUtil.glyphIndex( '?' ) );
        // capitals are 10 wide, the rest 8, on a 176-pixel line
        assertEquals( ( 176 - 68 ) >> 1, TextUtil.centeredOffset( "New Game" ) );
        // New Game has two capitals (20) and six other characters counting the space (48), 68 in
        // all, so it starts at 54; Exit is 10 + 3 × 8 = 34 wide, leaving 142.
        assertEquals( 176 - 34, TextUtil.freeSpace( "Exit" ) );
    }
}
