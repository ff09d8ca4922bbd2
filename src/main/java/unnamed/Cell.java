/*
 * Holds a cell's position, per-axis deltas and speed; only the coordinates are set from arguments.
 */
package unnamed;

public final class Cell {
    int x;
    int y;
    int dx;
    int dy;
    int speed;
    static final int fallAngle = 11796480;
    static final int fallAcceleration = 65536;
    public Cell(int x, int y) {
       this.dx = 0;
       this.dy = 0;
       this.speed = 0;
       this.x = x;
       this.y = y;
    }
 }
