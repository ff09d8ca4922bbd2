/*
 * Breaks a string into lines that fit a pixel width using the canvas's glyph font, then draws
 * them. wrap must run before paint. It stores the text, font and line height, plus a flat array of
 * (start, length) pairs, two shorts per line, that paint and getLineCount read. reset returns to
 * the empty state, in which paint draws nothing and the line count is zero.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextLayout {
    /**
     * Characters a line may break at; the latest position found among them wins.
     */
    private static final char[] BREAK_CHARS = new char[]{' ', '@', '-'};
    private BaseCanvas fontSource;
    private String text;
    private short[] lineRanges;
    private char[] breakChars;
    private int maxWidth;
    private GlyphFont font;
    private int lineHeight;
    private int alpha = 255;

    public TextLayout(BaseCanvas fontSource) {
        this.fontSource = fontSource;
        this.reset();
    }

    public final void paint(Graphics g, int x, int y, int anchor) {
        if (this.text != null) {
            if (this.font.hasGlyphs() && this.alpha != 255) {
                TileFrame[] frames = this.font.glyphs;
                TileFrame.simplifyFrames(frames);

                for (int i = 0; i < frames.length; ++i) {
                    frames[i].onTick(this.alpha);
                }
            }

            // Bit 1 centres and bit 8 right-aligns, matching the Graphics anchor constants, so x
            // moves by half or all of maxWidth.
            if ((anchor & 1) == 1) {
                x += this.maxWidth >> 1;
            } else if ((anchor & 8) == 8) {
                x += this.maxWidth;
            }

            int startY = g.getClipY();
            int endY = startY + g.getClipHeight();
            int lh = this.lineHeight;
            int firstLine;

            // skip the lines above the clip area
            if (y < startY) {
                // Example: y 10, clip top 50 and 12-pixel lines give firstLine 3 and y 46, so
                // drawing starts with the first line that reaches into the clip.
                firstLine = (startY - y) / lh;
                y += firstLine * lh;
            } else {
                firstLine = 0;
            }

            // Drawing stops once y passes the clip bottom; empty lines still advance y.
            for (int i = firstLine << 1; i < this.lineRanges.length && y <= endY; i += 2) {
                short offset = this.lineRanges[i];
                short length = this.lineRanges[i + 1];
                if (length > 0) {
                    GlyphFont.copyToCharBuffer(this.text, offset, length);
                    this.font.drawText(g, GlyphFont.sharedChars, 0, length, x, y, anchor);
                }

                y += lh;
            }

        }
    }

    public final int wrap(String text, int maxWidth) {
        // A new GlyphFont is built from the canvas's current font data on each call.
        GlyphFont font = new GlyphFont(this.fontSource.getFontData());
        int wrapWidth = maxWidth;
        this.text = text;
        this.maxWidth = wrapWidth;
        int textLength = text.length();
        this.font = font;
        this.lineHeight = this.font.getHeight();
        short[] ranges = null;
        short passCount = 2;

        // the first pass counts the lines, the second fills in their ranges
        int rangeIndex;
        for (int i = 0; i < passCount; ++i) {
            rangeIndex = 0;

            for (int start = 0; start < textLength; rangeIndex += 2) {
                int end = start;
                int width = 0;
                boolean breakFound = false;
                int skip = 1;

                // Adds character widths until the line overflows, leaving end on the character
                // that did not fit. A single leading space is dropped from each line.
                for (; width <= wrapWidth && end < textLength; ++end) {
                    char current = text.charAt(end);
                    if (start == end && current == ' ') {
                        ++start;
                        ++end;
                        if (end >= textLength) {
                            break;
                        }

                        current = text.charAt(end);
                    }

                    // A line break ends the line without being drawn, and CR LF is skipped as one
                    // break.
                    if (current == '\n' || current == '\r') {
                        breakFound = true;
                        skip = 1;
                        if (current == '\r' && end + 1 < textLength && text.charAt(end + 1) == '\n') {
                            skip = 2;
                        }
                        break;
                    }

                    GlyphFont.ensureCharBuffer(1);
                    GlyphFont.sharedChars[0] = current;
                    int chWidth = font.measureWidth(GlyphFont.sharedChars, 0, 1);
                    width += chWidth;
                    if (width > wrapWidth) {
                        break;
                    }
                }

                // The line overflowed before the text ended, so the search runs backwards from the
                // overflowing character for each break character. A hyphen followed by a digit is
                // not a break, so "-5" stays together.
                if (!breakFound && end < textLength) {
                    int breakPos = -1;

                    for (int bi = 0; bi < this.breakChars.length; ++bi) {
                        char breakCh = this.breakChars[bi];
                        int minStart = start + 1;
                        int found = -1;

                        for (int idx = end; idx >= minStart; --idx) {
                            if (text.charAt(idx) == breakCh) {
                                found = idx;
                                break;
                            }
                        }

                        if (breakPos < found && (breakCh != '-' || found + 1 >= textLength || !Character.isDigit(text.charAt(found + 1)))) {
                            breakPos = found;
                        }
                    }

                    // A space break ends the line before the space and skips it, while '@' or '-'
                    // stays at the end of this line. With no break point the word is split at the
                    // overflowing character.
                    if (breakPos != -1 && breakPos > start && breakPos < end) {
                        end = breakPos;
                        if (text.charAt(breakPos) == ' ') {
                            breakFound = true;
                        } else {
                            ++end;
                            breakFound = false;
                        }
                    }
                }

                if (ranges != null) {
                    ranges[rangeIndex] = (short) start;
                    ranges[rangeIndex + 1] = (short) (end - start);
                }

                // The next line begins after the break character or line break, or right at end
                // when the line was cut mid-word.
                start = end + (breakFound ? skip : 0);
            }

            if (ranges == null) {
                // After the counting pass, rangeIndex is twice the line count; for example, 3
                // lines give 6 shorts.
                ranges = new short[rangeIndex];
            }
        }

        this.lineRanges = ranges;
        rangeIndex = this.lineRanges.length >> 1;
        return rangeIndex;
    }

    public final int getLineCount() {
        return this.lineRanges.length >> 1;
    }

    public final int getMaxWidth() {
        return this.maxWidth;
    }

    public final void reset() {
        this.text = null;
        this.lineHeight = 0;
        this.maxWidth = 0;
        this.font = null;
        this.lineRanges = new short[0];
        this.breakChars = BREAK_CHARS;
    }
}
