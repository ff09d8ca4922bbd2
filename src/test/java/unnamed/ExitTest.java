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
        toMainMenu("game.jad");
        press(SOFT_RIGHT);
        assertEquals("the exit question", 16, screen.level.state);
        waitFor("the dialog in place", () -> screen.level.slideOffset == 0, 2000);
        press(SOFT_LEFT);
        assertEquals("goodbye", 19, screen.level.state);
        waitFor("the MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof game.BloonsMIDlet), 5000);
    }
}
