package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RulesTest
{
    static Segment segment(int ax, int ay, int bx, int by)
    {
        Point a = new Point();
        Point b = new Point();
        a.set(ax, ay);
        b.set(bx, by);
        Segment s = new Segment();
        s.setEndpoints(a, b);
        return s;
    }

    @Test
    public void segmentsMeetOnlyWithinBothAndNeverWhenParallel()
    {
        Point p = Segment.intersect(segment(0, 0, 10, 10), segment(0, 10, 10, 0));
        assertEquals(5, p.x);
        assertEquals(5, p.y);
        p = Segment.intersect(segment(0, 0, 4, 4), segment(0, 10, 10, 0));
        assertEquals("the lines meet past the first segment's end", -1, p.x);
        p = Segment.intersect(segment(0, 0, 10, 0), segment(0, 5, 10, 5));
        assertEquals(-1, p.x);
        assertEquals(-1, p.y);
    }

    @Test
    public void aMapGivesItsLabelTargetsStartAndPieces()
    {
        Sprite map = MapLoader.loadMap(5131);
        assertEquals("Parallel", map.label);
        assertEquals(4, map.frameCount);
        assertEquals(3, map.originX);
        assertEquals("solid pieces: the 'l' walls do not count", 17, map.originY);
        assertEquals(20, map.buffer.size);
        assertEquals(8, MapLoader.startX);
        assertEquals(80, MapLoader.startY);
    }

    @Test
    public void spriteSetsReadTheirFramesAndSheet()
    {
        GameHarness.start("game.jad");
        TileFrame[] base = Resources.loadSprites(5122);
        assertEquals(20, base.length);
        assertEquals(10, base[0].getWidthFor(0));
        assertEquals("the platform", 8, base[19].getWidthFor(0));
        assertEquals("rotated, width and height swap", 8, base[19].getHeightFor(4));
        assertEquals(190, base[19].regionX);
        assertEquals(198, base[19].sheet.getWidth());
        assertNull("no glyph sheet: the system font draws", Resources.loadSprites(4096));
    }
}
