/*
 * Checks the exit path from the main menu: a descriptor without the language list gives English
 * strings, the right soft key opens the exit question (state 16), and the left soft key confirms
 * it (state 19), after which the MIDlet must end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameHarness.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void exitAsksThenQuits()
    {
        // A descriptor without HO-LangList starts in English.
        toMainMenu("src/test/resources/nolang.jad");
        assertEquals("Play", screen.getString(11));
        press(SOFT_RIGHT);
        assertEquals("the exit question", 16, screen.flow.state);
        // The left soft key is pressed only after the dialog has finished sliding in.
        waitFor("the dialog in place", () -> screen.flow.slideOffset == 0, 2000);
        press(SOFT_LEFT);
        assertEquals("goodbye", 19, screen.flow.state);
        waitFor("the MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof game.BloonsMIDlet), 5000);
    }
}
