/*
 * Checks localisation through GameHarness. The first test starts from a French descriptor, reads
 * French menu and help text, then loads five locale ids in turn. Each must supply its own word for
 * string 11, a non-empty string 68, and a help text over 100 characters. The second test checks
 * that GlyphFont treats the start index as an offset both when measuring and when drawing.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LanguageTest
{
    @Test
    public void frenchFromTheJadAndEveryTableAndHelpText() throws Exception
    {
        toMainMenu("src/test/resources/fr.jad");
        assertEquals("Jouer", screen.getString(11));
        // Forcing the menu step to 14 before FIRE lands the flow in state 11; the help text is
        // then read from the dialog's private text field by reflection.
        screen.flow.step = 14;
        press(FIRE);
        assertEquals("help", 11, screen.flow.state);
        String help = (String) GameJobsTest.field(screen.flow.dialog.textBlock, "text");
        assertTrue(help, help.startsWith("Crevez tous les ballons"));

        String[] play = {"Play", "Jouer", "Gioca", "Spielen", "Jugar"};
        String[] locale = {"en-US", "fr-FR", "it-IT", "de-DE", "es-ES"};
        for (int i = 0; i < play.length; i++) {
            // Ids 8196 through 8200 line up, by index, with the play and locale arrays.
            screen.loadLocale(8196 + i);
            assertEquals(play[i], screen.getString(11));
            assertTrue("every id the code reads", screen.getString(68).length() > 0);
            assertTrue(GameFlow.loadText(locale[i]).length() > 100);
        }
    }

    @Test
    public void theSystemFontDrawsAndMeasuresFromTheStartIndex()
    {
        start("src/test/resources/fr.jad");
        GlyphFont font = new GlyphFont();
        char[] text = "WWab".toCharArray();
        // Measuring "WWab" from index 2 must equal measuring "ab" alone, so the wide W's before
        // the start add nothing.
        assertEquals(font.measureWidth("ab".toCharArray(), 0, 2), font.measureWidth(text, 2, 4));
        Image fromStart = Image.createImage(40, 20);
        Image plain = Image.createImage(40, 20);
        font.drawText(fromStart.getGraphics(), text, 2, 4, 0, 0, 20);
        font.drawText(plain.getGraphics(), "ab".toCharArray(), 0, 2, 0, 0, 20);
        int[] drawn = new int[800];
        int[] expected = new int[800];
        // Both 40 by 20 images are read as 800 pixels each and compared, so any shift caused by
        // the skipped characters would show.
        fromStart.getRGB(drawn, 0, 40, 0, 0, 40, 20);
        plain.getRGB(expected, 0, 40, 0, 0, 40, 20);
        assertArrayEquals(expected, drawn);
    }
}
