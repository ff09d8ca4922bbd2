/*
 * Starts the game from its descriptor through the splash and the sound prompt to the main menu. It
 * then checks that sound is on, the flow step is 11 and string 11 reads "Play".
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startsThroughSplashAndSoundPromptToTheMainMenu()
    {
        GameScreen screen = GameHarness.toMainMenu("game.jad");
        assertTrue(GameScreen.soundEnabled);
        assertEquals(11, screen.flow.step);
        assertEquals("Play", screen.getString(11));
    }
}
