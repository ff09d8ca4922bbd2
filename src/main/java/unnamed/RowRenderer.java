/*
 * Paints a menu of text rows for string ids from 11 up to lastItem. Each row is framed by a
 * left-cap sprite and a right-cap sprite, and the row whose id equals flow.step is stretched with
 * cursor+1 middle segments between the caps. The constructor has to run before drawRows: it loads
 * both sprite sets, sets the font, and derives rowCount and flow.menuTop, which drawRows and tick
 * then read. tick toggles blinkOn and sets dirty only while cursor equals rowCount.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a vertical list of labelled rows with a marker bar on the row matching flow.step.
 */
public final class RowRenderer {
   public static TileFrame[] rowSprites;

   private static TileFrame[] markerSprites;

   int rowCount = 0;

   GameScreen game;

   int cursor = 0;

   boolean blinkOn = true;

   boolean dirty = false;

   boolean hasFocus = false;

   public RowRenderer(GameScreen screen) {
      game = screen;
      rowSprites = Resources.loadSprites(3072);
      game.setFont(rowSprites);
      loadSprites();
      // Counts how many middle segments fit between the two caps inside the insets; with
      // screenWidth 176, rowInset 10, cap width 8 and segment width 4, this gives (176-20-16)/4 =
      // 35.
      rowCount = (GameScreen.screenWidth - (game.flow.rowInset << 1) - (markerSprites[0]
               .getWidthFor(0) << 1))
               / markerSprites[1].getWidthFor(0);
      // Puts the first row three and a half font heights above centerY; for example, a font height
      // of 12 gives centerY - (48 - 6) = centerY - 42.
      game.flow.menuTop = GameScreen.centerY
               - ((game.getFontHeight() << 2) - game
                        .getFontHeight() / 2);
      Resources.clearCache();
   }

   public static void loadSprites() {
      markerSprites = Resources.loadSprites(3073);
   }

   public static void releaseSprites() {
      if (markerSprites != null) {
         markerSprites = null;
      }
   }

   public final void tick() {
      if (cursor == rowCount) {
         blinkOn = !blinkOn;
         dirty = true;
      }
   }

   final void drawRows(Graphics g, int lastItem) {
      game.setFont(rowSprites);
      int rowLine = 0;
      // item ids start at 11; rowLine counts the drawn rows
      for (int item = 11; item <= lastItem; item++) {
         // Each row step is rowGap plus the cap height, so rowGap acts as the gap between
         // rows.
         int yOffset = (game.flow.rowGap + markerSprites[0]
                  .getHeightFor(0))
                  * rowLine;
         int xOffset = game.flow.rowInset
                  + markerSprites[0].getWidthFor(0);
         markerSprites[0].paint(g, game.flow.rowInset,
                  game.flow.menuTop + yOffset, 0);
         if (game.flow.step == item) {
            // Draws cursor+1 segments starting right after the left cap. With cursor 2 and segment
            // width 4 they sit at offsets 0, 4 and 8, and xOffset stays on the last one, so the
            // right cap lands at offset 12.
            for (int i = 0; i <= cursor; i++) {
               xOffset = game.flow.rowInset
                        + markerSprites[0].getWidthFor(0)
                        + markerSprites[1].getWidthFor(0) * i;
               markerSprites[1].paint(g, xOffset, game.flow.menuTop
                        + yOffset, 0);
            }
            markerSprites[2].paint(g, xOffset
                     + markerSprites[1].getWidthFor(0),
                     game.flow.menuTop + yOffset, 0);
         } else {
            markerSprites[2].paint(g, xOffset, game.flow.menuTop
                     + yOffset, 0);
         }
         // Parses as (fontHeight - 5) >> 1, so each label is pushed down by half of the font
         // height less 5 within its row.
         int textY = game.flow.menuTop
                  + ((game.getFontHeight() - 5 >> 1) + (game.flow.rowGap + markerSprites[0]
                           .getHeightFor(0))
                           * rowLine);
         // item 12 gets an on/off icon after its label
         if (item == 12) {
            String title = game.getString(item);
            int x = game.flow.rowInset
                     + markerSprites[0].getWidthFor(0);
            game.drawText(g, title, x, textY,
                     GameScreen.leftAnchor);
            // Icon 3 or icon 4 reflects soundEnabled and is placed 5 pixels past the label's
            // width, one pixel above the text baseline.
            if (GameScreen.soundEnabled) {
               markerSprites[3].paint(g, x
                        + (game.getStringWidth(title) + 5),
                        textY - 1, 0);
            } else {
               markerSprites[4].paint(g, x
                        + (game.getStringWidth(title) + 5),
                        textY - 1, 0);
            }
         } else {
            game.drawText(g, game
                     .getString(item), game.flow.rowInset
                     + markerSprites[0].getWidthFor(0), textY,
                     GameScreen.leftAnchor);
         }
         rowLine++;
      }
   }
}
