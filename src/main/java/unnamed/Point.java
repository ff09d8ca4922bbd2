/*
 * A mutable integer x/y pair: the constructor zeroes it, and set and copyFrom overwrite both
 * fields at once.
 */
package unnamed;

public final class Point
{
	public int x;
	public int y;
	
	public final void reset()
	{
		this.x = 0;
		this.y = 0;
	}
	
	public Point()
	{
		this.reset();
	}
	
	public final void set(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
	
	public final void copyFrom(Point other)
	{
		this.x = other.x;
		this.y = other.y;
	}
}
