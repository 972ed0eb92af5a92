import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one tile of a sheet laid out left to right, then top to bottom.
 */
public class TiledAnimation extends Entity
{
    private Image tiles;
    private int columns;
    public int frame;
    private int tileWidth;
    private int tileHeight;

    private int[] order, defaultOrder;

    public TiledAnimation( Image image, int tileWidth, int tileHeight )
    {
        setTiles( image, tileWidth, tileHeight );
    }

    public final void draw(Graphics graphics)
    {
        // save graphics object clip to return to
        final int saveCX = graphics.getClipX(),
                        saveCY = graphics.getClipY(),
                        saveCW = graphics.getClipWidth(),
                        saveCH = graphics.getClipHeight();
        // draw tile
        graphics.translate(x, y);
        // Clip is intersected after translate, so the tile rectangle is in sprite coordinates.
        graphics.clipRect( 0, 0, tileWidth, tileHeight );
        // E.g. 4 columns, frame 6: column 2, row 1, so the sheet is drawn at (-2 * tileWidth,
        // -tileHeight).
        graphics.drawImage( tiles, -( frame%columns )*tileWidth, -( frame/columns )*tileHeight, Graphics.LEFT | Graphics.TOP );
        // return to origin
        graphics.translate(-x, -y);
        graphics.setClip( saveCX, saveCY, saveCW, saveCH );
    }

    /**
     * Sets the tile image and the tile size.
     */
    public final synchronized void setTiles( Image image, int tileWidth, int tileHeight )
    {
        // A zero tile size makes the modulo throw ArithmeticException.
        if ( image == null ) { throw new NullPointerException(); }
        if ( ( image.getHeight() )%tileHeight != 0 ) { throw new IllegalArgumentException( "image height must match multiple of tile height" ); }
        if ( ( image.getWidth() )%tileWidth != 0 ) { throw new IllegalArgumentException( "image width must match multiple of tile width" ); }
        // Counted with the old image and tile size, before they are replaced. On the first call
        // there is no image yet, so the count is 0.
        final int numberOfTiles = ( this.tiles == null )? 0 : tileCount();
        this.tiles = image;
        // Keeps Entity width and height equal to the tile size.
        if ( this.tileWidth != tileWidth || this.tileHeight != tileHeight )
        {
            this.tileWidth = tileWidth;
            this.tileHeight = tileHeight;
            width = tileWidth;
            height = tileHeight;
        }
        // tileCount() here uses the new image and size.
        if ( numberOfTiles <= tileCount() )
        {
            // current order is still valid
            if ( order == null ) { initOrder(); }
        }
        else
        {
            // fewer tiles than before; drop the custom order and create a new default order
            order = null;
            // frame is reset because it may point past the smaller sheet.
            initOrder();// default
            frame = 0;
        }
        // Set last, after both image and tile width are final.
        columns = image.getWidth()/tileWidth;
    }

    /**
     * Creates a default frame order.
     * Called after setting new tiles.
     */
    private void initOrder()
    {
        final int count = tileCount();
        defaultOrder = new int[count];
        // Default order is 0, 1, ..., count - 1.
        for ( int k = 0; k<count; ++k ) { defaultOrder[k] = k; }
    }

    // determines total number of tiles
    public final int tileCount()
    {
        return (tiles.getWidth()/tileWidth)*(tiles.getHeight()/tileHeight);
    }
    
    // returns ordered list of frames in the animation. for the default order, returns the cached default order.
    private int[] activeOrder()
    {
        return order != null ? order : defaultOrder;
    }

    /* number of frames in the animation sequence. */
    public final int frameCount()
    {
        return activeOrder().length;
    }
    
    /* advance to the next frame */
    public final void nextFrame()
    {
        // Wraps at frameCount(), e.g. with 4 frames 3 goes to 0.
        frame = (++frame)%frameCount();
    }
}
