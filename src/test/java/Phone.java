import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs the game in MicroEmulator without a window and plays it as the phone's keys would. */
final class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * These must equal the values the game stores in its state field, as waitFor compares them
     * directly.
     */
    static final byte S_GAME = 0, S_MENU = 2, S_LEVEL = 4, S_DEATH = 5, S_LOAD = 6, S_PAUSE = 7,
            S_TITLE = 9, S_VICTORY = 11, S_LOGO = 15, S_GAME_OVER = 16, S_RESULT = 17;

    /** Colours of the placeholder art in src/main/resources. */
    static final int BACKDROP = 0x226622, TEXT = 0xFFFFFF, CURSOR = 0xFF0000, FIELD = 0x000040, PICTURE = 0xFFC0C0,
            HEART = 0xFF0080, PROGRESS = 0x00FF00, LIFE_LOST = 0x800000, WON = 0x008000, GAME_OVER = 0x000080, FINAL = 0x808000;

    static MIDlet midlet;
    private static DisplayAccess display;

    /** Starts Midlet as the phone does; a second call in the same JVM is a new start with the same record store. */
    static void start() throws Exception
    {
        // Common's static instance is null only before the first start in this JVM; later starts
        // reuse the emulator and re-initialise the midlet.
        Common common = (Common) read( Common.class, null, "instance" );
        if ( common == null ) { Headless.main( new String[] { "--usesystemclassloader", "Midlet" } ); }
        else { common.initMIDlet( true ); }
        midlet = null;
        // Polls every 20 ms for up to 10 seconds; a Midlet counts as started only once the
        // canvas's static game thread is set.
        for ( long end = System.currentTimeMillis() + 10000; midlet == null && System.currentTimeMillis() < end; Thread.sleep( 20 ) )
        {
            MIDlet current = MIDletBridge.getCurrentMIDlet();
            if ( current instanceof Midlet && read( GameCanvas.class, null, "gameThread" ) != null ) { midlet = current; }
        }
        if ( midlet == null ) { throw new AssertionError( "Midlet did not start" ); }
        // press and walk send keys through this display, so they need a completed start.
        display = MIDletBridge.getMIDletAccess( midlet ).getDisplayAccess();
    }

    /** Starts the game and skips the logo (fire shows the splash, fire again leaves it): waits for the menu. */
    static void toMenu() throws Exception
    {
        start();
        waitFor( S_LOGO );
        press( FIRE );
        press( FIRE );
        waitFor( S_MENU, 10000 );
    }

    /** Leaves the game by the menu's Exit and starts it again, as a player would. */
    static void restart() throws Exception
    {
        choose( 3 );
        // Waits up to 5 seconds for the old game thread to clear; otherwise start could see the
        // stale thread and take the new run as ready.
        for ( long end = System.currentTimeMillis() + 5000; game( "gameThread" ) != null && System.currentTimeMillis() < end; ) { Thread.sleep( 10 ); }
        toMenu();
    }

    /** New Game from the menu, up to the start of play. */
    static void newGame() throws Exception
    {
        choose( 1 );
        waitFor( S_GAME, 15000 );
    }

    /** Puts an enemy at (x, y) of the field, standing still. */
    static Tracker place( String enemy, int x, int y ) throws Exception
    {
        Tracker tracker = (Tracker) game( enemy );
        tracker.setVelocity( 0, 0 );
        tracker.setPos( x, y );
        return tracker;
    }

    /** Draws a line round the top-left corner of the field, from the left rail at y 32 to the top rail at x 32. */
    static void captureCorner() throws Exception
    {
        walk( UP, 32 );
        walk( RIGHT, 32 );
        walk( UP, 16 );
    }

    /** The settings kept in the record store. */
    static Config saved() throws Exception
    {
        // A fresh Config read from the record store on every call, so it shows what the game last
        // wrote.
        Config saved = new Config( "cfg_1" );
        saved.load();
        return saved;
    }

    static void press( int key ) throws Exception
    {
        display.keyPressed( key );
        // Each half lasts 150 ms, giving the game time to see the press and the release
        // separately.
        Thread.sleep( 150 );
        display.keyReleased( key );
        Thread.sleep( 150 );
    }

    /** Checks the stage and lives kept in the record store. */
    static void assertSaved( int stage, int lives ) throws Exception
    {
        Config saved = saved();
        org.junit.Assert.assertEquals( "saved stage", stage, saved.stage );
        org.junit.Assert.assertEquals( "saved lives", lives, saved.lives );
    }

    static byte state() throws Exception
    {
        return ( (Byte) game( "state" ) ).byteValue();
    }

    static void waitFor( byte state ) throws Exception
    {
        waitFor( state, 5000 );
    }

    static void waitFor( byte state, long millis ) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while ( state() != state )
        {
            if ( System.currentTimeMillis() > end ) { throw new AssertionError( "state " + state() + ", expected " + state ); }
            Thread.sleep( 10 );
        }
        Thread.sleep( 150 ); // a few frames drawn in the new state
    }

    /** Chooses the menu line at the given index (0 = Continue/Resume ... 3 = Exit). */
    static void choose( int line ) throws Exception
    {
        // Steps straight toward the line, one press per line, without using the wrap.
        while ( menuLine() != line ) { press( menuLine() < line ? DOWN : UP ); }
        press( FIRE );
    }

    static int menuLine() throws Exception
    {
        MenuCursor cursor = (MenuCursor) game( "menuCursor" );
        return ( cursor.y - 60 ) / 30;
    }

    /** Holds the key until the player's centre reaches the rail-grid coordinate "to" along the key's axis. */
    static void walk( int key, int to ) throws Exception
    {
        MenuCursor player = (MenuCursor) game( "menuCursor" );
        boolean across = key == LEFT || key == RIGHT;
        // Moves run on a 16-pixel rail grid.
        int step = key == LEFT || key == UP ? -16 : 16;
        display.keyPressed( key );
        long end = System.currentTimeMillis() + 10000;
        // The key stays down while 16 or more pixels remain: going up from 176 to 144, (144 - 176)
        // * -16 = 512, and it is released once the centre passes 160.
        for ( int at = across ? player.centerX() : player.centerY(); ( to - at ) * step >= 256;
              at = across ? player.centerX() : player.centerY() )
        {
            // Stops holding after 10 seconds or when play leaves the game state, as on a death.
            if ( System.currentTimeMillis() > end || state() != S_GAME ) { break; }
            Thread.sleep( 5 );
        }
        display.keyReleased( key );
        // After release, waits for the centre to settle exactly on the target coordinate.
        while ( ( across ? player.centerX() : player.centerY() ) != to && state() == S_GAME && System.currentTimeMillis() < end ) { Thread.sleep( 5 ); }
        Thread.sleep( 120 );
    }

    /** Paints the game into an image, as the phone does, and returns the pixel's RGB. */
    static int pixel( int x, int y ) throws Exception
    {
        // Paints into an image of the 176 by 220 screen, so readings come from the game's own
        // paint.
        Image screen = Image.createImage( 176, 220 );
        canvas().paint( screen.getGraphics() );
        int[] rgb = new int[1];
        screen.getRGB( rgb, 0, 1, x, y, 1, 1 );
        // Drops the alpha byte so results compare with the 0xRRGGBB constants.
        return rgb[0] & 0xFFFFFF;
    }

    /** The pixel at (x, y) of the field, whose rails run from 16 to 144 across and from 16 to 176 down. */
    static int field( int x, int y ) throws Exception
    {
        // Field coordinates are offset 8 across and 12 down on screen: field (32, 160) is pixel
        // (40, 172).
        return pixel( x + 8, y + 12 );
    }

    static GameCanvas canvas() throws Exception
    {
        return (GameCanvas) read( Midlet.class, midlet, "canvas" );
    }

    static Object game( String name ) throws Exception
    {
        // GameCanvas keeps its game fields static, so they are read without an instance.
        return read( GameCanvas.class, null, name );
    }

    static void setGame( String name, Object value ) throws Exception
    {
        Field field = GameCanvas.class.getDeclaredField( name );
        field.setAccessible( true );
        field.set( null, value );
    }

    static Object read( Class type, Object target, String name ) throws Exception
    {
        Field field = type.getDeclaredField( name );
        // Lets the private fields of the game be read.
        field.setAccessible( true );
        return field.get( target );
    }
}
