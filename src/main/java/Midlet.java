/*
 * Starts the game: each startApp builds a new GameCanvas, starts its thread and shows it, and
 * shows an error Alert with the exception text if any step throws.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet
{
    public Display display;
    private GameCanvas canvas;
    
    public final void startApp()
    {
        display = Display.getDisplay( this );
        try
        {
            canvas = null; // release the previous canvas before building a new one
            canvas = new GameCanvas( this );
            canvas.startThread();
            display.setCurrent( canvas );
        }
        catch ( Exception e ) { display.setCurrent( new Alert( "Error", e.toString(), null, AlertType.ERROR ) ); }
    }
    
    public final void pauseApp()
    {
    }
    
    public final void destroyApp( boolean destroy )
    {
        // Ends the midlet whatever the destroy flag says.
        notifyDestroyed();
    }
}
