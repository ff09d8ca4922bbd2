package unnamed;

public final class Cell {
    int x;
    int y;
    int dx;
    int dy;
    int speed;
    static final int maskColor = 11796480;
    static final int unitScale = 65536;
    public Cell(int cellId, int maskFlags) {
       this.dx = 0;
       this.dy = 0;
       this.speed = 0;
       this.x = cellId;
       this.y = maskFlags;
    }
 }
