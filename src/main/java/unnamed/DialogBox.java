/*
 * Shows a scrollable block of wrapped text, optionally inside a rounded frame. Each show overload
 * turns "<br>" markers into newlines, has the shared TextLayout wrap the text, and uses the line
 * count to decide whether scrolling and the down arrow are on. moveSelection then shifts
 * scrollOffset one line at a time within the text's range. paint and drawDialog draw the text
 * shifted by that offset under a clip, with arrow sprites showing which way more text lies. The
 * host GameScreen supplies the font, its height and indexed strings.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DialogBox
{
    private int width;
    private int visibleLines;
    public TextLayout textBlock;
    private int lineHeight;
    private int scrollOffset;
    private GameScreen host;
    private TileFrame[] arrowSprites;
    private boolean showUpArrow;
    private boolean showDownArrow;
    private boolean scrollable;

    /**
     * Replaces every occurrence in place; scanning resumes after the inserted text, so a
     * replacement that itself contains oldText is not replaced again. For "a<br>b" the match is at
     * 1, four chars are removed, "\n" is inserted, and the next search starts at 2, giving "a\nb".
     */
    private static void replaceAll(StringBuffer buffer, String oldText, String newText)
    {
        int oldLen;

        if ((oldLen = oldText.length()) == 0) {
            return;
        }

        int newLen = newText.length();
        int searchFrom = 0;
        int pos = indexOf(buffer, oldText, searchFrom);

        while (pos != -1) {
            buffer.delete(pos, pos + oldLen);
            buffer.insert(pos, newText);
            searchFrom = pos + newLen;
            pos = indexOf(buffer, oldText, searchFrom);
        }
    }

    /**
     * Works like String.indexOf: a negative start counts as 0, an empty pattern matches at start
     * (or at the length when start is past the end), and -1 means no match. It jumps to the next
     * position holding the first character, then compares the rest; j reaches k = i + length only
     * if every character matched.
     */
    private static int indexOf(StringBuffer buffer, String searchStr, int start)
    {
        int totalLen = buffer.length();
        int searchLen = searchStr.length();

        if (start >= totalLen) {
            if (searchLen == 0) {
                return totalLen;
            }
            return -1;
        }

        if (start < 0) {
            start = 0;
        }
        if (searchLen == 0) {
            return start;
        }

        char firstChar = searchStr.charAt(0);
        int end = totalLen - searchLen;

        for (int i = start; i <= end; i++) {
            if (buffer.charAt(i) != firstChar) {
                while (++i <= end && buffer.charAt(i) != firstChar) { }
            }

            if (i <= end) {
                int j = i + 1;
                int k = j + searchLen - 1;

                for (int m = 1; j < k && buffer.charAt(j) == searchStr.charAt(m); m++) {
                    j++;
                }

                if (j == k) {
                    return i;
                }
            }
        }
        return -1;
    }

    private DialogBox() {}

    /**
     * The 85-pixel width set here is what paint uses to size and center the frame; no show
     * overload changes it.
     */
    public DialogBox(GameScreen host)
    {
        width = 85;
        visibleLines = 10;
        lineHeight = 0;
        scrollOffset = 0;
        scrollable = false;
        reset();

        if (arrowSprites == null) {
            arrowSprites = Resources.loadSprites(2049);
        }

        this.host = host;
    }

    public final void reset()
    {
        scrollOffset = 0;
        scrollable = false;
    }

    /**
     * Needs a prior show, which creates textBlock and sets lineHeight. The text area is centered
     * on GameScreen's center, so width 85 puts its left edge 42 pixels left of centerX. A black
     * rounded rectangle reaching 10 pixels outside the area is drawn first, then a white one
     * reaching 7, leaving a black rim. The text is clipped to the area and drawn scrollOffset
     * pixels lower, so a negative offset moves it up.
     */
    public final void paint(Graphics g)
    {
        int totalHeight = lineHeight * visibleLines;
        int centerX = GameScreen.centerX - (width >> 1);
        int centerY = GameScreen.centerY - (totalHeight >> 1);

        g.setColor(0);
        BaseCanvas.drawRoundRect(g, centerX - 10, centerY - 10, width + 17, totalHeight + 23, 6, 6);

        g.setColor(0xFFFFFF);
        BaseCanvas.drawRoundRect(g, centerX - 7, centerY - 7, width + 11, totalHeight + 17, 3, 3);

        g.setClip(centerX, centerY, width, lineHeight * visibleLines);
        textBlock.paint(g, GameScreen.centerX - (width >> 1), centerY + scrollOffset, 4);

        if (showUpArrow) {
            paintArrow(g, 0, GameScreen.centerX, centerY + 2, true);
        }
        if (showDownArrow) {
            paintArrow(g, 1, GameScreen.centerX, centerY + totalHeight, false);
        }
    }

    /**
     * Wraps to the width field. Like the other overloads it leaves scrollOffset unchanged; only
     * reset clears it.
     */
    public final void show(String text, int lines)
    {
        visibleLines = lines;

        if (textBlock == null) {
            textBlock = new TextLayout(host);
        } else {
            textBlock.reset();
        }

        host.setFont(GameFlow.fontFrames);
        lineHeight = host.getFontHeight();

        StringBuffer sb = new StringBuffer(text);
        replaceAll(sb, "<br>", "\n");
        text = sb.toString();

        textBlock.wrap(text, width);

        // Scrolling is on only when the wrapped text has more lines than fit: with lineHeight 12,
        // 14 lines and 10 visible, 168 > 120, so it starts at the top with just the down arrow.
        if (lineHeight * textBlock.getLineCount() > lineHeight * visibleLines) {
            scrollable = true;
            showUpArrow = false;
            showDownArrow = true;
        } else {
            scrollable = false;
            showUpArrow = false;
            showDownArrow = false;
        }
    }

    /**
     * Takes the text from host.getString(stringIndex) and wraps it to the given width, which is
     * not stored in the width field.
     */
    public final void show(int stringIndex, int width, int lines)
    {
        visibleLines = lines;

        if (textBlock == null) {
            textBlock = new TextLayout(host);
        } else {
            textBlock.reset();
        }

        host.setFont(GameFlow.fontFrames);
        lineHeight = host.getFontHeight();

        String text = host.getString(stringIndex);
        StringBuffer sb = new StringBuffer(text);
        replaceAll(sb, "<br>", "\n");
        text = sb.toString();

        textBlock.wrap(text, width);

        if (lineHeight * textBlock.getLineCount() > lineHeight * visibleLines) {
            scrollable = true;
            showUpArrow = false;
            showDownArrow = true;
        } else {
            scrollable = false;
            showUpArrow = false;
            showDownArrow = false;
        }
    }

    /**
     * Wraps to the given width rather than the width field used by paint.
     */
    public final void show(String text, int width, int lines)
    {
        visibleLines = lines;

        if (textBlock == null) {
            textBlock = new TextLayout(host);
        } else {
            textBlock.reset();
        }

        host.setFont(GameFlow.fontFrames);
        lineHeight = host.getFontHeight();

        StringBuffer sb = new StringBuffer(text);
        replaceAll(sb, "<br>", "\n");
        text = sb.toString();

        textBlock.wrap(text, width);

        if (lineHeight * textBlock.getLineCount() > lineHeight * visibleLines) {
            scrollable = true;
            showUpArrow = false;
            showDownArrow = true;
        } else {
            scrollable = false;
            showUpArrow = false;
            showDownArrow = false;
        }
    }

    /**
     * Does nothing unless show found the text taller than the view. true raises scrollOffset
     * toward 0, the top, and clamps there with only the down arrow. false lowers it toward
     * -(lineHeight × (lines − visibleLines)) and clamps there with only the up arrow. With
     * lineHeight 12, 14 lines and 10 visible, the offset runs from 0 to -48 in steps of 12.
     */
    public final void moveSelection(boolean scrollDown)
    {
        if (!scrollable) {
            return;
        }

        if (scrollDown) {
            scrollOffset += lineHeight;

            if (scrollOffset >= 0) {
                scrollOffset = 0;
                showDownArrow = true;
                showUpArrow = false;
            } else {
                showUpArrow = true;
                showDownArrow = true;
            }
        } else {
            scrollOffset -= lineHeight;

            if (scrollOffset <= -(lineHeight * (textBlock.getLineCount() - visibleLines))) {
                showDownArrow = false;
                showUpArrow = true;
                scrollOffset = -(lineHeight * (textBlock.getLineCount() - visibleLines));
            } else {
                showUpArrow = true;
                showDownArrow = true;
            }
        }
    }

    public final void drawDialog(Graphics g, int x, int centerY, int width, int height, int align)
    {
        int midY;
        if (textBlock.getLineCount() < 3) {
            midY = centerY - (host.getFontHeight() * textBlock.getLineCount() >> 1);
            g.setClip(x, midY, width, height);
            textBlock.paint(g, x, midY + scrollOffset, align);
        } else {
            midY = centerY - (3 * host.getFontHeight() >> 1);
            g.setClip(x, midY, width, height);
            textBlock.paint(g, x, midY + scrollOffset, align);
        }

        if (scrollable) {
            if (showUpArrow) {
                paintArrow(g, 0, GameScreen.centerX + 3, midY, true);
            }
            if (showDownArrow) {
                paintArrow(g, 1, GameScreen.centerX + 3, midY + height, false);
            }
        }
    }

    /**
     * Draws frame 0 with its right edge at x. With sprite height h, the up arrow spans from 2h to
     * h above y and the down arrow from h to 2h below. The clip is narrowed to the sprite's box
     * and left that way.
     */
    private void paintArrow(Graphics g, int spriteIndex, int x, int y, boolean isUp)
    {
        if (isUp) {
            g.setClip(x - arrowSprites[spriteIndex].getWidthFor(0), y - (arrowSprites[spriteIndex].getHeightFor(0) << 1), arrowSprites[spriteIndex].getWidthFor(0), arrowSprites[spriteIndex].getHeightFor(0));
            arrowSprites[spriteIndex].paint(g, x - arrowSprites[spriteIndex].getWidthFor(0), y - (arrowSprites[spriteIndex].getHeightFor(0) << 1), 0);
        } else {
            g.setClip(x - arrowSprites[spriteIndex].getWidthFor(0), y + arrowSprites[spriteIndex].getHeightFor(0), arrowSprites[spriteIndex].getWidthFor(0), arrowSprites[spriteIndex].getHeightFor(0));
            arrowSprites[spriteIndex].paint(g, x - arrowSprites[spriteIndex].getWidthFor(0), y + arrowSprites[spriteIndex].getHeightFor(0), 0);
        }
    }
}
