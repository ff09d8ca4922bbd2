/*
 * Exercises game rules directly: segment intersection, map loading, sprite-set loading, and the
 * effects of hitting special pieces. The last test builds a fresh GameData and calls Config's
 * private hitPiece by reflection. The piece helper supplies the pieces by type, and hidden reads
 * Config's private static shots vector. Its steps share state, so each assertion depends on the
 * hits made before it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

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
        // The diagonals of a 10 by 10 square cross at their midpoint, (5,5).
        Point p = Segment.intersect(segment(0, 0, 10, 10), segment(0, 10, 10, 0));
        assertEquals(5, p.x);
        assertEquals(5, p.y);
        // The lines would cross at (5,5), which lies past the end (4,4) of the first segment, so
        // the result is marked with x set to -1.
        p = Segment.intersect(segment(0, 0, 4, 4), segment(0, 10, 10, 0));
        assertEquals("the lines meet past the first segment's end", -1, p.x);
        // Parallel horizontal segments have no crossing, so both coordinates come back as -1.
        p = Segment.intersect(segment(0, 0, 10, 0), segment(0, 5, 10, 5));
        assertEquals(-1, p.x);
        assertEquals(-1, p.y);
    }

    @Test
    public void aMapGivesItsLabelTargetsStartAndPieces()
    {
        Sprite map = MapLoader.loadMap(5131);
        assertEquals("Parallel", map.label);
        assertEquals(4, map.hitsNeeded);
        assertEquals(3, map.darts);
        assertEquals("solid pieces: the 'l' walls do not count", 17, map.breakableCount);
        // pieces holds 20 entries while breakableCount is 17, because the 'l' walls are not
        // counted.
        assertEquals(20, map.pieces.size);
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
        // Frame 19 starts at x 190 in a 198-wide sheet, so with its width of 8 it ends exactly at
        // the sheet's right edge.
        assertEquals(190, base[19].regionX);
        assertEquals(198, base[19].sheet.getWidth());
        assertNull("no glyph sheet: the system font draws", Resources.loadSprites(4096));
    }

    static SpriteObject piece(char type)
    {
        // Copies the level's pieces into an array and returns the first active piece of the given
        // type. If there is none, the test fails.
        SpriteObject[] all = new SpriteObject[GameHarness.screen.player.level.pieces.size];
        GameHarness.screen.player.level.pieces.copyValues(all);
        for (SpriteObject p : all) {
            if (p.getType() == type && p.isActive()) {
                return p;
            }
        }
        throw new AssertionError("no piece " + type);
    }

    static Object hidden(String name) throws Exception
    {
        // A static field is read with a null target; setAccessible is needed because the field is
        // private.
        Field f = Config.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void specialPiecesWhenHit() throws Exception
    {
        GameScreen screen = GameHarness.start("game.jad");
        // A fresh GameData from map 5151 puts the special pieces back on the board for this test.
        screen.player = new GameData(screen, 5151);
        Config round = screen.player.round;
        // The parameter types must match the private method exactly, or getDeclaredMethod throws
        // NoSuchMethodException.
        Method hit = Config.class.getDeclaredMethod("hitPiece", SpriteObject.class, boolean.class, Shot.class, Cell.class, boolean.class);
        hit.setAccessible(true);
        Sprite level = screen.player.level;
        int darts = level.darts;

        SpriteObject nine = piece('9');
        hit.invoke(round, nine, true, null, null, false);
        assertFalse(nine.isActive());
        assertEquals(1, Config.getHitCount());
        assertEquals("one more dart", darts + 1, level.darts);
        assertTrue("side rounds on the next throw", GameData.dualRounds);

        // The same Vector object is fetched once and changed by later hits, so its size can be
        // checked after each one.
        Vector shots = (Vector) hidden("shots");
        hit.invoke(round, piece('2'), true, null, null, false);
        assertEquals("eight shots thrown out", 8, shots.size());

        SpriteObject stopper = piece('k');
        Shot shot = (Shot) shots.elementAt(0);
        // Hitting 'k' with a shot as the source and false for the second argument leaves the piece
        // active and removes that shot, taking the count from 8 to 7.
        hit.invoke(round, stopper, false, shot, null, false);
        assertTrue("'k' is never broken", stopper.isActive());
        assertEquals("and absorbs the shot", 7, shots.size());

        SpriteObject six = piece('6');
        hit.invoke(round, six, true, null, null, false);
        assertFalse(six.isActive());
        SpriteObject[] all = new SpriteObject[level.pieces.size];
        level.pieces.copyValues(all);
        // Every piece within two rows and two columns of the broken '6' that is active and not a
        // j, k, l or 6 must now be selected, and every other piece must not be. The check covers
        // both directions.
        for (SpriteObject p : all) {
            boolean near = Math.abs(p.column - six.column) <= 2 && Math.abs(p.row - six.row) <= 2;
            boolean wall = "jkl6".indexOf(p.getType()) < 0 && p.isActive();
            assertEquals("neighbours turn to walls", near && wall, p.isSelected());
        }

        SpriteObject five = piece('5');
        // Breaking '5' sets Config's static exploding flag.
        hit.invoke(round, five, true, null, null, false);
        assertTrue(Config.exploding);
        assertFalse(five.isActive());
    }
}
