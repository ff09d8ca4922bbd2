package unnamed;

public final class Sprite
{
    public String label;
    public int originX;
    public int originY;
    public int frameCount;
    public int duration;
    public IntMap buffer;
    
    public Sprite() {
        this.buffer = new IntMap((byte)0);
    }
}
