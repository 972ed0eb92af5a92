/*
 * Moving sprite that starts inactive and is placed and launched at random, travelling diagonally
 * at the class-wide speed. setVelocity recomputes movingLeft and movingUp from the signs of dx and
 * dy, and the front methods use those flags to give the leading edge, inset 8 pixels on the left
 * and top. speed is static, so it must be set before randomVelocity or bounceOff and applies to
 * every tracker.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class Tracker extends TiledAnimation
{
    private Random random;
    private int halfWidth, halfHeight;
    public static int speed;
    public int dx, dy;
    public boolean movingLeft, movingUp;
    
    private int startFrame;

    /**
     * creates tracker instances...
     */
    public Tracker(Image image, int tileWidth, int tileHeight) throws Exception
    {
        super(image, tileWidth, tileHeight);
        active = false;
        frame = startFrame;
        halfWidth = width >> 1;
        halfHeight = height >> 1;
        random = new Random();
    }
    
    public final void move()
    {
        move( dx, dy );
    }
    
    private static final int abs( int value )
    {
        return value < 0 ? -value : value ;
    }

    public final void setVelocity(int dx, int dy)
    {
        this.dx = dx;
        this.dy = dy;
        this.movingLeft = this.dx < 0;
        this.movingUp = this.dy < 0;
    }

    public final void bounce(boolean bounceLeft, boolean bounceUp)
    {
        nextFrame();
        dx = bounceLeft ? -dx : dx;
        dy = bounceUp ? -dy : dy;
        // Passed through setVelocity so the direction flags follow the flipped signs.
        setVelocity( dx, dy );
    }

    public final void randomize()
    {
        // With a 16-pixel tile, x falls in 32 to 127 and y in 32 to 159.
        setPos( 16 + width + abs( random.nextInt() ) % ( 128-width-16 ), 16 + height + abs( random.nextInt() ) % ( 160-height-16 ) );
        active = true;
    }

    public final void randomVelocity()
    {
        int dX = 1, dY = 1;
        // The remainder is -1, 0 or 1, so abs gives 0 for even values; each axis picks its sign
        // independently.
        if ( Math .abs( random.nextInt() % 2 ) == 0 ) { dX = -1; }
        if ( Math.abs( random.nextInt() % 2 ) == 0 ) { dY = -1; }
        setVelocity( dX * speed, dY * speed );
    }

    public final void bounceOff(Tracker tracker)
    {
        int newDx = speed, newDy = speed;
        // Heads away from the other tracker on each axis: if it moves right and down this one gets
        // -speed, -speed; a zero component counts as not positive.
        newDx = ( tracker.dx > 0 ) ? -newDx :  newDx;
        newDy = ( tracker.dy > 0 ) ? -newDy :  newDy;
        setVelocity( newDx, newDy );
    }

    public final int centerX()
    {
        return x + halfWidth;
    }
    
    public final int centerY()
    {
        return y + halfHeight;
    }
    
    public final int nextFrontX()
    {
        // With x 40, width 16 and dx -2 this is 46; moving right with dx 2 it is 58.
        return movingLeft ? x + 8 + dx : x + width + dx;
    }
    
    public final int nextFrontY()
    {
        return movingUp ? y + 8 + dy : y + height + dy;
    }
    
    public final int frontX()
    {
        return movingLeft ? x + 8 : x + width;
    }
    
    public final int frontY()
    {
        return movingUp ? y + 8 : y + height;
    }
}
