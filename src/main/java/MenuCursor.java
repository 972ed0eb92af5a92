/*
 * Animated cursor sprite that can remember one position, return to it, and report its center
 * point.
 */
import javax.microedition.lcdui.Image;

public final class MenuCursor extends TiledAnimation
{
    public int offsetX, offsetY;
    private int savedX,savedY;
    
    public MenuCursor( Image image, int tileWidth, int tileHeight) throws Exception
    {
        super( image,tileWidth,tileHeight );
        active = true;
        // Half the tile size, rounded down by the shift: a 15 by 12 tile gives 7 and 6.
        offsetX = width >> 1;
        offsetY = height >> 1;
    }
    
    public final void savePosition()
    {
        // Only one position is kept; a second save overwrites it.
        savedX = x;
        savedY = y;
    }
    
    public final void restorePosition()
    {
        setPos( savedX, savedY );
    }
    
    public final int centerX()
    {
        return x + offsetX;
    }
    
    public final int centerY()
    {
        return y + offsetY;
    }
}
