/**
 * Base for on-screen objects: holds position, size and an active flag, and shifts or places the
 * position.
 */
public abstract class Entity
{
    public int x = 0, y = 0;
    public boolean active = true;
    public int width;
    public int height;
    
    public final void move(int dx, int dy)
    {
        x = x + dx;
        y = y + dy;
    }
    
    public final void setPos(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
}
