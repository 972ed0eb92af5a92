/**
 * Stores an axis-aligned segment from (x1,y1) to (x2,y2) with a direction code and its length
 * along that axis. set assigns both ends and the solid flag and then calls refresh, which derives
 * dir before extent because extent picks its axis from dir; setStart and setEnd leave both stale
 * until refresh is called. Equal x gives a vertical code, 3 when y grows and 1 otherwise, so a
 * zero-length segment reads as 1; any other pair is coded by x alone, 2 when x grows and 4
 * otherwise. For example (5,10) to (5,4) gives dir 1 and extent 6; opposes and opposite pair 1
 * with 3 and 2 with 4.
 */
public final class Segment
{
    /**
     * (1) Vertical && up, (2) Horizontal && east, (3) Vertical && down, (4) horizontal && west
     */
    public byte dir = 0;

    public int x1 = 0;
    public int x2 = 0;

    public int y1 = 0;
    public int y2 = 0;

    public int extent = 0;

    public boolean solid = false;

    public final void set( int x1, int y1, int x2, int y2, boolean solid )
    {
        setStart( x1, y1 );
        setEnd( x2, y2 );
        this.solid = solid;
        refresh();
    }

    private void updateState()
    {
        if( x1 == x2 )
        {
            if( y2 > y1 ) { dir = 3; }
            else { dir = 1; }
            return;
        }
        if( x2 > x1 ) { dir = 2; }
        else { dir = 4; }
    }

    private void updateDistance()
    {
        switch( dir )
        {
            case 1:
            case 3:
                extent = abs( y2 - y1 );
                break;
            case 2:
            case 4:
                extent = abs( x2 - x1 );
                break;
        }
    }

    public final void setStart(int x1, int y1)
    {
        this.x1 = x1;
        this.y1 = y1;
    }

    public final void setEnd(int x2, int y2)
    {
        this.x2 = x2;
        this.y2 = y2;
    }

    public final void refresh()
    {
        updateState();
        updateDistance();
    }

    public final boolean opposes( Segment other)
    {
        if (dir == 1) { return other.dir == 3; }
        else if (dir == 3) { return other.dir == 1; }
        else if (dir == 4) { return other.dir == 2; }
        else { return other.dir == 4; }
    }

    public static final byte opposite(byte direction)
    {
        return (byte)(direction == 1 ? 3 : (direction == 3 ? 1 : (direction == 4 ? 2 : 4) ) );
    }
    
    public final boolean isHorizontal()
    {
        return dir == 4 || dir == 2;
    }
    
    public final boolean isVertical()
    {
        return dir == 1 || dir == 3;
    }
    
    private int abs(int value)
    {
        return value < 0 ? -value : value;
    }
}
