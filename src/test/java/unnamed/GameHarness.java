package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in the headless emulator and drives it with keys, as a
 * player would.
 */
final class GameHarness
{
    static GameScreen screen;

    /**
     * jad is honoured only on the first call; later calls return the same screen.
     */
    static synchronized GameScreen start(String jad)
    {
        if (screen == null) {
            // Fixed 128x160 screen.
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "160", "game.BloonsMIDlet", "--propertiesjad", jad});
            waitFor("the game canvas", () -> {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return m != null && Display.getDisplay(m).getCurrent() instanceof GameScreen;
            }, 20000);
            screen = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        return screen;
    }

    interface Check
    {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Check condition, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked at least once. It fails with "waited for" after ms; polls every
        // 20 ms.
        while (!holds(condition)) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static boolean holds(Check condition)
    {
        try {
            return condition.holds();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void sleep(long ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Presses and releases a key, a few frames apart.
     */
    static void press(int keyCode)
    {
        screen.keyPressed(keyCode);
        // 150 ms is about three 50 ms frames, so beginFrame sees the press and the release in
        // separate frames.
        sleep(150);
        screen.keyReleased(keyCode);
        sleep(150);
    }

    static void press(int... keyCodes)
    {
        for (int k : keyCodes) {
            press(k);
        }
    }

    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    /**
     * -6 and -7 are the codes keyNumber maps to soft keys; the others go through getGameAction.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int STAR = Canvas.KEY_STAR;
    static final int POUND = Canvas.KEY_POUND;

    /**
     * Holds fire until the launcher's guide has grown to the given length, then lets go, and
     * waits for the dart to come down.
     */
    static void throwDart(int guide)
    {
        waitFor("the dart in hand", () -> Config.ballReady && !Config.isPaused(), 10000);
        screen.keyPressed(FIRE);
        waitFor("the charge", () -> screen.player.round.charging && screen.player.round.guideLength >= guide, 3000);
        screen.keyReleased(FIRE);
        waitFor("the throw", () -> !Config.ballReady, 2000);
        waitFor("the landing", () -> Config.ballReady || Config.isLevelDone() || Config.isLevelFailed(), 10000);
    }

    /**
     * Turns the launcher, a press per 5 degrees, until it points the given degrees right of
     * straight up.
     */
    static void aim(int degrees) throws Exception
    {
        java.lang.reflect.Field angle = Config.class.getDeclaredField("angle");
        angle.setAccessible(true);
        int now;
        // angle is 16.16 fixed point. There is no time limit, so a target the launcher cannot
        // reach keeps this pressing forever.
        while ((now = angle.getInt(screen.player.round) >> 16) != degrees) {
            press(now > degrees ? LEFT : RIGHT);
        }
    }

    /**
     * Back on the main menu, wherever the last test left the game.
     */
    static GameScreen mainMenu()
    {
        if (screen == null) {
            return toMainMenu("game.jad");
        }
        // Jumps into the menu by setting fields, not keys. Step 11 is the entry above Sound (12).
        GameScreen.screenMode = 0;
        screen.flow.state = 7;
        screen.flow.step = 11;
        return screen;
    }

    /**
     * From a fresh start through loading, splash, logo, the sound prompt (answered yes) and the
     * intro to the main menu.
     */
    static GameScreen toMainMenu(String jad)
    {
        start(jad);
        waitFor("the sound prompt", () -> screen.flow != null && screen.flow.state == 5 && screen.flow.slideOffset == 0, 30000);
        press(SOFT_LEFT);
        // The intro has to be playing before '5' is pressed to leave it.
        waitFor("the intro playing", () -> screen.flow.state == 6
                && ((AnimatedSprite) GameJobsTest.field(screen.flow, "animator")).frameOffset > 0, 2000);
        press('5');
        waitFor("the main menu", () -> screen.flow.state == 7, 2000);
        return screen;
    }
}
