package unnamed;

public final class Segment
{
    private Point na = new Point();
    private Point nb = new Point();

    public Segment()
    {
        na.reset();
        nb.reset();
    }

    public final void setEndpoints(Point a, Point b)
    {
        na.copyFrom(a);nb.copyFrom(b);
    }

    /**
     * Parameters are 12-bit fixed point where 4096 is 1.0; a parallel pair or an intersection
     * outside both segments returns (-1, -1).
     */
    public static Point intersect(Segment segA, Segment segB)
    {
        Point intersection = new Point();
        new Point();
        intersection.set(-1, -1);

        Point tmp = new Point();
        tmp.set(-1, -1);
        Point intersection1;
        // A zero cross product of the direction vectors means the segments are parallel or
        // collinear, so no single point exists.
        if ((segB.nb.y - segB.na.y) * FixedMath.toFixed(segA.nb.x - segA.na.x) - (segB.nb.x - segB.na.x) * FixedMath.toFixed(segA.nb.y - segA.na.y) == 0)
        {
            intersection1 = tmp;
        }
        else
        {
            int ua = (segB.nb.x - segB.na.x) * FixedMath.toFixed(segA.na.y - segB.na.y) - (segB.nb.y - segB.na.y) * FixedMath.toFixed(segA.na.x - segB.na.x);int ub = (segA.nb.x - segA.na.x) * FixedMath.toFixed(segA.na.y - segB.na.y) - (segA.nb.y - segA.na.y) * FixedMath.toFixed(segA.na.x - segB.na.x);int denominator = (segB.nb.y - segB.na.y) * FixedMath.toFixed(segA.nb.x - segA.na.x) - (segB.nb.x - segB.na.x) * FixedMath.toFixed(segA.nb.y - segA.na.y);
            tmp.x = FixedMath.divFixed(ua, denominator);tmp.y = FixedMath.divFixed(ub, denominator);intersection1 = tmp;
        }
        tmp = intersection1;

        // Both parameters must lie in [0, 4096], i.e. on both segments, not just on the infinite
        // lines.
        if ((tmp.x >= 0) && (tmp.x <= 4096) && (tmp.y >= 0) && (tmp.y <= 4096))
        {
            intersection.x = (segA.na.x + FixedMath.fromFixedRounded(tmp.x * (segA.nb.x - segA.na.x)));intersection.y = (segA.na.y + FixedMath.fromFixedRounded(tmp.x * (segA.nb.y - segA.na.y)));
        }
        return intersection;
    }
}
