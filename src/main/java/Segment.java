public final class Segment
{
    /**
     * (1) Vertical && up, (2) Horizontal && east, (3) Vertical && down, (4) horizontal && west
     */
    public byte state = 0;

    public int fromX = 0;
    public int toX = 0;

    public int fromY = 0;
    public int toY = 0;

    public int distance = 0;

    public boolean looping = false;

    public final void setup( int fromX, int fromY, int toX, int toY, boolean looping )
    {
        setFrom( fromX, fromY );
        setTo( toX, toY );
        this.looping = looping;
        update();
    }

    private void updateState()
    {
        if( fromX == toX )
        {
            if( toY > fromY ) { state = 3; }
            else { state = 1; }
            return;
        }
        if( toX > fromX ) { state = 2; }
        else { state = 4; }
    }

    private void updateDistance()
    {
        switch( state )
        {
            case 1:
            case 3:
                distance = abs( toY - fromY );
                break;
            case 2:
            case 4:
                distance = abs( toX - fromX );
                break;
        }
    }

    public final void setFrom(int fromX, int fromY)
    {
        this.fromX = fromX;
        this.fromY = fromY;
    }

    public final void setTo(int toX, int toY)
    {
        this.toX = toX;
        this.toY = toY;
    }

    public final void update()
    {
        updateState();
        updateDistance();
    }

    public final boolean opposes( Segment other)
    {
        if (state == 1) { return other.state == 3 ? true : false; }
        else if (state == 3) { return other.state == 1 ? true : false; }
        else if (state == 4) { return other.state == 2 ? true : false; }
        else { return other.state == 4 ? true : false; }
    }

    public static final byte opposite(byte direction)
    {
        return (byte)(direction == 1 ? 3 : (direction == 3 ? 1 : (direction == 4 ? 2 : 4) ) );
    }
    
    public final boolean isHorizontal()
    {
        return state == 4 || state == 2 ? true : false;
    }
    
    public final boolean isVertical()
    {
        return state == 1 || state == 3 ? true : false;
    }
    
    private int abs(int value)
    {
        return value < 0 ? -value : value;
    }
}
