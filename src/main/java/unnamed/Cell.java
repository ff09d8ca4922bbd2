package unnamed;

public final class Cell {
    int x;
    int y;
    int vx;
    int vy;
    int angle;
    static final int maskColor = 11796480;
    static final int unitScale = 65536;
    public Cell(int cellId, int maskFlags) {
       this.vx = 0;
       this.vy = 0;
       this.angle = 0;
       this.x = cellId;
       this.y = maskFlags;
    }
 }
