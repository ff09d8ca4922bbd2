/*
 * Computes where two segments cross using fixed-point parametric line intersection. It returns a
 * new Point, or (-1, -1) when they do not cross within both segments.
 */
package unnamed;

public final class Segment
{
    private Point start = new Point();
    private Point end = new Point();

    public Segment()
    {
        start.reset();
        end.reset();
    }

    public final void setEndpoints(Point a, Point b)
    {
        start.copyFrom(a);end.copyFrom(b);
    }

    public static Point intersect(Segment segA, Segment segB)
    {
        Point intersection = new Point();
        intersection.set(-1, -1);

        Point tmp = new Point();
        tmp.set(-1, -1);
        Point intersection1;
        // A zero cross product of the two direction vectors means the segments are parallel or
        // collinear; tmp then keeps (-1, -1), which fails the range check below.
        if ((segB.end.y - segB.start.y) * FixedMath.toFixed(segA.end.x - segA.start.x) - (segB.end.x - segB.start.x) * FixedMath.toFixed(segA.end.y - segA.start.y) == 0)
        {
            intersection1 = tmp;
        }
        else
        {
            // ua and ub are the numerators of each segment's parameter, and they share the
            // denominator used in the parallel test.
            int ua = (segB.end.x - segB.start.x) * FixedMath.toFixed(segA.start.y - segB.start.y) - (segB.end.y - segB.start.y) * FixedMath.toFixed(segA.start.x - segB.start.x);int ub = (segA.end.x - segA.start.x) * FixedMath.toFixed(segA.start.y - segB.start.y) - (segA.end.y - segA.start.y) * FixedMath.toFixed(segA.start.x - segB.start.x);int denominator = (segB.end.y - segB.start.y) * FixedMath.toFixed(segA.end.x - segA.start.x) - (segB.end.x - segB.start.x) * FixedMath.toFixed(segA.end.y - segA.start.y);
            tmp.x = FixedMath.divFixed(ua, denominator);tmp.y = FixedMath.divFixed(ub, denominator);intersection1 = tmp;
        }
        tmp = intersection1;

        // Both parameters must lie between 0 and 4096, the bounds this code uses for a segment's
        // ends, so a crossing beyond either segment reports (-1, -1).
        if ((tmp.x >= 0) && (tmp.x <= 4096) && (tmp.y >= 0) && (tmp.y <= 4096))
        {
            // The point is rebuilt along segA only: its start plus tmp.x times its delta, rounded
            // back from fixed point. A crossing halfway along gives tmp.x of 2048.
            intersection.x = (segA.start.x + FixedMath.fromFixedRounded(tmp.x * (segA.end.x - segA.start.x)));intersection.y = (segA.start.y + FixedMath.fromFixedRounded(tmp.x * (segA.end.y - segA.start.y)));
        }
        return intersection;
    }
}
