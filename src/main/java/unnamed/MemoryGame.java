/*
 * Level-select board of rows by cols cells: the first unlockedLevels cells are numbered and the
 * rest are drawn locked. A separate small box sits beside the single cell of the last row.
 * handleKey moves a cursor over the cells and the box, and advanceCursor performs the forward step
 * that reset replays to place the cursor. updateBlink toggles the flag that paint uses to flash
 * the cursor. Confirming on an unlocked cell switches the GameScreen mode and starts that level
 * through GameData, while confirming on the box toggles marked.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MemoryGame {
    /**
     * Frames loaded from resource 4097. Frames 0 and 1 are the alternating cell shades, frame 2 is
     * drawn on locked cells, and frame 3 is the button drawn by paintExitButton.
     */
    private TileFrame[] cards;
    private TileFrame cardBack;
    private int originX;
    private int originY;
    private byte gap = 1;
    private int rows = 8;
    private int cols = 7;
    private GameScreen game;
    private long lastFlipTime;
    private boolean blinkOn = false;
    private int blinkInterval = 200;
    private int cursorCol = 0;
    private int cursorRow = 0;
    /**
     * Number of cells that can be started; it is shared by all instances and read by reset, paint
     * and handleKey.
     */
    public static int unlockedLevels = 1;
    /**
     * True while the cursor is on the box rather than on a cell.
     */
    public boolean selectionDone = false;
    public boolean marked = false;

    public MemoryGame(GameScreen game) {
        this.game = game;
        this.cards = Resources.loadSprites(4097);
        this.cardBack = this.cards[2];
        // Centres the board. For example, 20-pixel cells, 7 columns and a 1-pixel gap span 146
        // pixels, so on a 176-pixel-wide screen originX is 15.
        this.originX = (GameScreen.screenWidth - (this.cards[0].getWidthFor(0) * cols + this.gap * (cols - 1))) >> 1;
        this.originY = (GameScreen.screenHeight - (this.cards[0].getHeightFor(0) * rows + this.gap * (rows - 1))) >> 1;
        Resources.clearCache();
        this.lastFlipTime = System.currentTimeMillis();
        this.blinkOn = true;
        this.reset();
    }

    final void reset() {
        this.cursorCol = 0;
        this.cursorRow = 0;

        // The cursor starts on the last unlocked cell, unlockedLevels-1 steps from the top left.
        for (int step = 0; step < unlockedLevels - 1; ++step) {
            this.advanceCursor();
        }

    }

    /**
     * Moves one cell forward in reading order. The last row holds only column 0, so stepping past
     * it lands on the box instead; once on the box, further calls keep the cursor there.
     */
    public final void advanceCursor() {
        ++this.cursorCol;
        if (this.cursorCol > cols - 1) {
            if (this.cursorRow < rows - 1) {
                ++this.cursorRow;
                this.cursorCol = 0;
            } else {
                this.cursorCol = cols - 1;
            }
        }

        if (this.cursorRow == rows - 1 && this.cursorCol > 0) {
            this.cursorCol = 0;
            this.selectionDone = true;
        }

    }

    public final void updateBlink() {
        long now;
        // The flag flips only after more than blinkInterval milliseconds have passed, so the
        // cursor flashes at that rate as long as the caller keeps calling this.
        if (((now = System.currentTimeMillis()) - this.lastFlipTime) > this.blinkInterval) {
            if (this.blinkOn) {
                this.blinkOn = false;
            } else {
                this.blinkOn = true;
            }

            this.lastFlipTime = now;
        }

    }

    public final void paint(Graphics g) {
        GameFlow.drawTiledBackground(g, GameFlow.background);
        this.game.flow.drawLabel(g, 34, GameScreen.centerX);
        int cellSize = this.cards[0].getWidthFor(0);
        int x = this.originX;
        int y = this.originY;
        int shown = 0;
        // The shade flag keeps toggling across rows. With an odd column count each row starts on
        // the other shade, which gives a checkerboard.
        boolean light = true;
        this.game.setFont(GameFlow.fontFrames);
        byte row;
        for (row = 0; row < this.rows; ++row) {
            for (byte col = 0; col < cols; ++col) {
                if (light) {
                    this.cards[0].paint(g, x, y, 0);
                } else {
                    this.cards[1].paint(g, x, y, 0);
                }

                // Cells past the first unlockedLevels are drawn as locked; unlocked ones show their
                // 1-based number.
                if (shown > unlockedLevels - 1) {
                    this.cardBack.paint(g, x, y, 0);
                    this.cards[2].paint(g, x, y, 0);
                } else {
                    BaseCanvas screen = this.game;
                    ++shown;
                    // The number is centred on the cell, with the cell height taken as equal to
                    // cellSize, the frame width.
                    screen.drawNumber(g, shown, x + (cellSize >> 1), y + (cellSize >> 1) - (this.game.getFontHeight() >> 1), GameScreen.topAnchor);
                }

                // The last row stops after column 0, leaving the space to its right for the box.
                if (row == this.rows - 1) {
                    break;
                }

                x = this.originX + (cellSize + this.gap) * (col + 1);
                light = !light;
            }

            y = this.originY + (cellSize + this.gap) * (row + 1);
            x = this.originX;
        }

        // After the loop, row equals rows, so this targets the last row. The box sits in the last
        // column, inset by a quarter cell, and is two thirds of a cell wide.
        y = this.originY + (cellSize + this.gap) * (row - 1) + (cellSize >> 2);
        x = this.originX + (cellSize + this.gap) * (cols - 1) + (cellSize >> 2);
        g.setColor(13421772);
        g.fillRect(x, y, (cellSize << 1) / 3, (cellSize << 1) / 3);
        g.setColor(0);
        g.drawRect(x - 1, y - 1, (cellSize << 1) / 3 + 1, (cellSize << 1) / 3 + 1);
        this.game.setFont(GameFlow.fontFrames);
        // The two strings are right-aligned against the box's left edge, one font height apart.
        this.game.drawText(g, this.game.getString(49), x - this.game.getStringWidth(this.game.getString(49)), y, GameScreen.leftAnchor);
        this.game.drawText(g, this.game.getString(50), x - this.game.getStringWidth(this.game.getString(50)), y + this.game.getFontHeight(), GameScreen.leftAnchor);
        if (this.blinkOn) {
            if (this.selectionDone) {
                g.setColor(16776960);
                g.drawRect(x - 1, y - 1, (cellSize << 1) / 3 + 1, (cellSize << 1) / 3 + 1);
                // Two nested outlines one pixel apart make a two-pixel frame; the cell cursor
                // below uses the same pattern.
                g.drawRect(x, y, (cellSize << 1) / 3 - 1, (cellSize << 1) / 3 - 1);
            } else {
                x = this.originX + (cellSize + this.gap) * this.cursorCol;
                y = this.originY + (cellSize + this.gap) * this.cursorRow;
                g.setColor(16776960);
                g.drawRect(x - 1, y - 1, cellSize + 1, cellSize + 1);
                g.drawRect(x, y, cellSize - 1, cellSize - 1);
            }
        }

        if (this.marked) {
            // Same box position as above, recomputed because x and y may have been moved to the
            // cursor cell.
            y = this.originY + (cellSize + this.gap) * (row - 1) + (cellSize >> 2);
            x = this.originX + (cellSize + this.gap) * (cols - 1) + (cellSize >> 2);
            ((GameFlow.iconFrames)[3]).paint(g, x + ((cellSize << 1) / 3 >> 2), y, 0);
        }

        this.game.flow.drawBottomHints(g, 4, 6);
    }

    public static void paintBackground(Graphics g) {
        g.setColor(16373462);
        // Fills a 16-pixel strip along the bottom of the screen.
        g.fillRect(0, GameScreen.screenHeight - 16, GameScreen.screenWidth, 16);
    }

    public final int paintExitButton(Graphics g, int x) {
        // Moves right by two widths of frame 3 plus 4 pixels and draws the frame flush with the
        // bottom edge. It returns the frame's right edge so the caller can place the next item.
        x += (cards[3].getWidthFor(0) << 1) + 4;
        cards[3].paint(g, x, GameScreen.screenHeight - cards[3].getHeightFor(0), 0);
        int right = x + cards[3].getWidthFor(0);
        return right;
    }

    public final void handleKey(int key) {
        switch (key) {
            // Moves up. The box links to the cell above it (row rows-2, last column), and that
            // link also runs from row 0's last column into the box. Other row-0 cells jump to row
            // rows-2 because the last row has only column 0. Column 0 wraps from the top to the
            // last row.
            case 1:
            case 18:
                if (this.selectionDone) {
                    this.cursorRow = rows - 2;
                    this.cursorCol = cols - 1;
                    this.selectionDone = false;
                    return;
                }

                if (this.cursorRow == 0 && this.cursorCol == cols - 1) {
                    this.selectionDone = true;
                    return;
                }

                if (this.cursorRow == 0 && this.cursorCol > 0 && this.cursorCol < cols - 1) {
                    this.cursorRow = rows - 2;
                    return;
                }

                --this.cursorRow;
                if (this.cursorRow < 0) {
                    this.cursorRow = rows - 1;
                }
                break;
            // Moves left, wrapping to the end of the previous row and stopping at the top-left
            // cell. From the box it returns to the single last-row cell.
            case 2:
            case 20:
                if (this.selectionDone) {
                    this.cursorCol = 0;
                    this.cursorRow = rows - 1;
                    this.selectionDone = false;
                    return;
                }

                --this.cursorCol;
                if (this.cursorCol < 0) {
                    if (this.cursorRow > 0) {
                        this.cursorCol = cols - 1;
                        --this.cursorRow;
                    } else {
                        this.cursorCol = 0;
                    }
                }
                break;
            case 5:
            case 22:
                this.advanceCursor();
                break;
            // Moves down. The box is entered from the cell above it and left towards row 0's last
            // column. Landing on the last row from any column but 0 snaps to column 0, and moving
            // down from the last row wraps to row 0.
            case 6:
            case 24:
                if (this.selectionDone) {
                    this.cursorRow = 0;
                    this.cursorCol = cols - 1;
                    this.selectionDone = false;
                    return;
                }

                if (this.cursorRow == rows - 2 && this.cursorCol == cols - 1) {
                    this.selectionDone = true;
                    return;
                }

                ++this.cursorRow;
                if (this.cursorRow > rows - 1) {
                    this.cursorRow = 0;
                }

                if (this.cursorRow == rows - 1 && this.cursorCol > 0) {
                    this.cursorCol = 0;
                }
                break;
            case 8:
                if (this.selectionDone) {
                    this.marked = !this.marked;
                    return;
                }

                int cellId;
                // Cell ids start at 5126, row by row; only cells below unlockedLevels can be
                // started.
                if ((cellId = 5126 + (this.cursorCol + cols * this.cursorRow)) < 5126 + unlockedLevels) {
                    // Example: column 2, row 1 is cell 9, id 5135, which starts only when
                    // unlockedLevels is at least 10. The renderer's sprites are released before
                    // the level data is created or restarted, and the level's resources are loaded
                    // afterwards.
                    GameScreen.screenMode = 1;
                    // The first start builds GameData for the id; later starts reuse the same
                    // object through startLevel.
                    if (this.game.player == null) {
                        RowRenderer.releaseSprites();
                        this.game.player = new GameData(this.game, cellId);
                        this.game.player.loadResources();
                    } else {
                        RowRenderer.releaseSprites();
                        this.game.player.startLevel(cellId);
                        this.game.player.loadResources();
                    }
                }
        }

    }
}
