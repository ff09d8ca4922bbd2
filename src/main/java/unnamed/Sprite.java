/*
 * Holds a label, dart, breakable and hit counts, a percent, and a pieces map.
 */
package unnamed;

public final class Sprite
{
    public String label;
    public int darts;
    public int breakableCount;
    public int hitsNeeded;
    public int percent;
    public IntMap pieces;
    
    public Sprite() {
        this.pieces = new IntMap((byte)0);
    }
}
