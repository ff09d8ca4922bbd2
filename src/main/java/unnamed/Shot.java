package unnamed;

/**
 * A straight shot thrown out by a '2' piece; it flies four steps at its fixed angle and draws a
 * short tail behind it.
 */
final class Shot
{
    /**
     * 8.0 pixels per step, 16.16 fixed point.
     */
    static int speed = 524288;
    int x;
    int y;
    int angle;
    int dx;
    int dy;
    int steps;
    int tailX;
    int tailY;

    /**
     * dx, dy, steps and the tail start at zero.
     */
    Shot(int x, int y, int angle)
    {
        this.x = x;
        this.y = y;
        this.angle = angle;
    }
}
