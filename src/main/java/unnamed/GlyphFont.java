/*
 * Draws and measures text either with a bitmap glyph table or, when none is set, with an MIDP
 * system font that can be colored and outlined. setGlyphs unpacks a glyph table once so that each
 * frame's srcX holds its character code. findGlyph binary-searches that code, and measureWidth and
 * drawText both use it, falling back to a default advance for missing characters. Fixed table
 * entries carry metrics in frameFlags: height in 0, baseline in 1, default advance in 2. The
 * static char buffer is shared by all callers that pass text as arrays.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GlyphFont
{
    private Font font = Font.getFont(0, 0, 0); // FACE_SYSTEM, STYLE_PLAIN, SIZE_MEDIUM
    /**
     * Starts at 1, whose table entry (0) matches the default font above, so setStyle(1) on a new
     * object keeps that font.
     */
    private int styleIndex = 1;
    private boolean useColor;
    private int color; // Text color applied to the system font when 'useColor' is set.
    TileFrame[] glyphs;
    private int anchor;

    private static byte[] styleTable;
    public static StringBuffer sharedBuffer;
    public static char[] sharedChars;

    public GlyphFont() {}

    /**
     * A glyph table is shared by reference with its anchor mode; since it is already unpacked,
     * setGlyphs leaves it as is. Otherwise the style and, if set, the color's low 24 bits are
     * copied.
     */
    public GlyphFont(GlyphFont other)
    {
        if (other.hasGlyphs()) {
            setGlyphs(other.glyphs);
            this.anchor = other.anchor;
        } else {
            setStyle(other.styleIndex);

            if (other.useColor) {
                int col = other.color;
                this.color = col & 0xFFFFFF;
                this.useColor = true;
            }
        }
    }

    /**
     * Always drops any glyph table so the system font is used, but looks the font up again only
     * when the index changes. Index 3 gives entry 9: face 0, style 1, size 8, that is system,
     * bold, small.
     */
    public final void setStyle(int styleIndex)
    {
        this.glyphs = null;

        if (this.styleIndex != styleIndex) {
            this.styleIndex = styleIndex;

            if (styleTable == null) {
                styleTable = new byte[] { 8, 0, 16, 9, 1, 17 };
            }

            // Each entry packs face (0x60), style (0x07) and size (0x18) bits.
            byte fontBits = styleTable[styleIndex];
            font = Font.getFont(fontBits & 0x60, fontBits & 0x07, fontBits & 0x18);
            if (font == null) {
                // Fall back to another face with the same style and size.
                int bitsMask = fontBits & 0x60;
                // Tries faces 0, 32 and 64 in turn, skipping the one that just failed.
                for (int i = 0; i <= 64; i += 32) {
                    if (i != bitsMask) {
                        font = Font.getFont(i, fontBits & 7, fontBits & 24);
                        if (font != null) {
                            break;
                        }
                    }
                }
            }
        }
    }

    public final boolean hasGlyphs()
    {
        return glyphs != null;
    }

    /**
     * Unpacks the table in place just once: gs[3].frameFlags equal to 0xFF marks it as packed and
     * is zeroed here. Each frame's anchorX × 256 plus the low byte of anchorY is added to a
     * running short total, which becomes its character code in srcX, while srcX and srcY move into
     * anchorX and anchorY. Steps of 32 then 1 give codes 32 and 33, so codes rise and can be
     * binary-searched.
     */
    public final void setGlyphs(TileFrame[] gs)
    {
        glyphs = gs;

        if (glyphs == null || gs[3].frameFlags != 0xFF) {
            return;
        }

        gs[3].frameFlags = 0;
        short val = 0;

        for (int i = 0; i < gs.length; i++) {
            TileFrame sf = gs[i];
            short v = sf.anchorX;
            val += (v << 8) + ((sf.anchorY & 0xFF));
            sf.anchorX = sf.srcX;
            sf.anchorY = sf.srcY;
            sf.srcX = val;
        }
    }

    /**
     * Returns null when there is no table or the character is absent. lo + hi >> 1 is (lo + hi) /
     * 2, since + binds tighter than >>.
     */
    private TileFrame findGlyph(char c)
    {
        char ch;
        TileFrame result = null;

        if (glyphs != null) {
            int lo = 0;
            int hi = glyphs.length - 1;

            while (lo <= hi) {
                int mid = lo + hi >> 1;
                ch = (char) glyphs[mid].srcX;

                if (ch < c) {
                    lo = mid + 1;
                } else if (ch > c) {
                    hi = mid - 1;
                } else {
                    result = glyphs[mid];
                    break;
                }
            }
        }
        return result;
    }

    public final int getHeight()
    {
        int result = 0;

        if (glyphs != null) {
            result = glyphs[0].frameFlags;
        } else if (font != null) {
            result = font.getHeight();
        }
        return result;
    }

    /**
     * Sums the advances of arr[start..end): each glyph's transform, or glyphs[2].frameFlags for a
     * missing one. With a system font, charsWidth measures end − start chars, and an end of 0
     * gives 0.
     */
    public final int measureWidth(char[] arr, int start, int end)
    {
        int result = 0;

        if (glyphs != null) {
            for (int i = start; i < end; i++) {
                TileFrame sf;
                if ((sf = findGlyph(arr[i])) != null) {
                    result += sf.transform;
                } else {
                    result += glyphs[2].frameFlags;
                }
            }
        }
        else if (end != 0 && font != null) {
            result = font.charsWidth(arr, start, end - start);
        }
        return result;
    }

    /**
     * Anchor bits follow MIDP Graphics: 64 (baseline) or 32 (bottom) move the start by the
     * baseline or the height, and 8 (right) or 1 (horizontal center) by the text width or half of
     * it. In glyph mode the anchor field sets the direction: modes 3 and 6 run backwards, and when
     * TileFrame.isMirroredIndex holds, the pen moves along y.
     */
    public final void drawText(Graphics g, char[] arr, int start, int end, int x, int y, int anchorType)
    {
        int textMode = 0;

        if (glyphs != null) {
            textMode = anchor;
        }

        boolean vertical = TileFrame.isMirroredIndex(textMode);
        int mode2 = textMode == 3 || textMode == 6 ? 1 : 0;
        int baseOffset = 0;

        if ((anchorType & 64) != 0) {
            baseOffset = glyphs != null ? glyphs[1].frameFlags : font == null ? 0 : font.getBaselinePosition();
        }
        else if ((anchorType & 32) != 0) {
            baseOffset = getHeight();
        }

        if (textMode == 3) {
            y += baseOffset;
        } else if (textMode == 5) {
            x += baseOffset;
        } else if (textMode == 6) {
            x -= baseOffset;
        } else {
            y -= baseOffset;
        }

        if ((anchorType & 8) != 0 || (anchorType & 1) != 0) {
            short leftOffset = 0;
            int totalWidth = 0;

            if (glyphs != null && 0 < arr.length) {
                TileFrame sf;
                if ((sf = findGlyph(arr[0])) != null) {
                    leftOffset = sf.anchorX;
                }
            }

            short flag = 0;
            if (glyphs != null) {
                flag = glyphs[6].frameFlags;
            }

            if (flag != 0) {
                totalWidth = measureWidth(arr, 0, end);
            } else if (glyphs != null) {
                // Extent up to the right edge of the last known glyph.
                int currentWidth = 0;
                int advance = 0;
                for (int i = 0; i < end; i++) {
                    TileFrame sf;
                    if ((sf = findGlyph(arr[i])) != null) {
                        currentWidth = advance + (sf.anchorX + sf.width);
                        advance += sf.transform;
                    } else {
                        advance += glyphs[2].frameFlags;
                    }
                }
                // A negative left bearing on arr[0] widens the extent: advance 6, then a last
                // glyph at anchorX 1 and width 5, gives 12, and a first anchorX of -2 makes it 14.
                if (leftOffset < 0) {
                    currentWidth -= leftOffset;
                }
                totalWidth = currentWidth;
            } else {
                totalWidth = measureWidth(arr, 0, end);
            }

            // anchorType & 1 halves the width for centering. For a 41-pixel width the offset is
            // 20, and in reversed modes it becomes -(20 + 1) = -21, so odd widths round the other
            // way.
            int offset = totalWidth >> (anchorType & 1);
            if (mode2 != 0) {
                offset = -(offset + (totalWidth & (anchorType & 1)));
            }

            if (vertical) {
                y -= offset;
            } else {
                x -= offset;
            }
        }

        TileFrame sf;
        if (this.glyphs != null) {
            for (int i = start; i < end; i++) {
                char ch = arr[i];
                int adv;
                if ((sf = findGlyph(ch)) != null) {
                    sf.paint(g, x, y, textMode);
                    adv = sf.transform;
                } else {
                    adv = glyphs[2].frameFlags;
                }

                if (mode2 != 0) {
                    adv = -adv;
                }

                if (vertical) {
                    y += adv;
                } else {
                    x += adv;
                }
            }
        } else {
            if (end != 0 && font != null) {
                if (g.getFont() != font) {
                    g.setFont(font);
                }

                int oldColor = 0;

                // oldColor is read only when useColor is set and is restored below under the same
                // test.
                if (useColor && (oldColor = g.getColor() & 0xFFFFFF) != color) {
                    g.setColor(color);
                }

                // Standing in for the glyph sheet, light text gets a black outline so it reads on
                // the white panels as well as on dark ground.
                int textColor = g.getColor();
                if ((textColor & 0xFFFFFF) != 0) {
                    g.setColor(0);
                    g.drawChars(arr, start, end - start, x - 1, y, 20);
                    g.drawChars(arr, start, end - start, x + 1, y, 20);
                    g.drawChars(arr, start, end - start, x, y - 1, 20);
                    g.drawChars(arr, start, end - start, x, y + 1, 20);
                    g.setColor(textColor);
                }
                // 20 TOP | LEFT
                g.drawChars(arr, start, end - start, x, y, 20);

                if (useColor && oldColor != color) {
                    g.setColor(oldColor);
                }
            }
        }
    }

    /**
     * Only grows the buffer; a new array drops the earlier contents.
     */
    public static void ensureCharBuffer(int minLen)
    {
        if (sharedChars == null || sharedChars.length < minLen) {
            sharedChars = new char[minLen];
        }
    }

    /**
     * Puts length chars of src, from start, at index 0 of sharedChars.
     */
    public static void copyToCharBuffer(String src, int start, int length)
    {
        ensureCharBuffer(length);
        src.getChars(start, start + length, sharedChars, 0);
    }
}
