/*
 * Plays the game's jobs through one shared MIDlet, with tests run in name order because each
 * builds on where the last left off. The first test opens each menu screen in turn; the second and
 * third fail and then clear the first level; the fourth and fifth use the level still running
 * after the third to open the in-game menu and to quit with a score entered by name. The last
 * clears the third level and expects the demo's end instead of an unlock.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs the game offers, each tried with keys as a player would, in one running MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest
{
    /**
     * getDeclaredField looks only at the object's own class, so a field inherited from a
     * superclass throws NoSuchFieldException.
     */
    static Object field(Object owner, String name) throws Exception
    {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Play, then level 1 through its tutorial, to the first dart in hand. */
    static void startFirstLevel()
    {
        mainMenu();
        press(FIRE);
        waitFor("the level grid", () -> screen.flow.state == 8, 2000);
        press(FIRE);
        waitFor("the level", () -> GameScreen.screenMode == 1 && screen.player != null, 3000);
        // '5' steps past each tutorial or demo page until both have finished.
        while (Config.demoMode || Config.tutorialStep != 0) {
            press('5');
        }
        waitFor("the first dart", () -> Config.ballReady && !Config.isPaused(), 15000);
    }

    @Test
    public void a_menuEntriesOpenTheirScreens() throws Exception
    {
        mainMenu();
        press(FIRE);
        assertEquals("level select", 8, screen.flow.state);
        press(SOFT_RIGHT);
        assertEquals(7, screen.flow.state);

        boolean sound = GameScreen.soundEnabled;
        press(DOWN);
        waitFor("Sound", () -> screen.flow.step == 12, 2000);
        // Gives the menu time after the step change before fire is pressed.
        sleep(600);
        press(FIRE);
        assertEquals(!sound, GameScreen.soundEnabled);

        press(DOWN);
        waitFor("High scores", () -> screen.flow.step == 13, 2000);
        sleep(600);
        press(FIRE);
        assertEquals("score list", 10, screen.flow.state);
        press(SOFT_RIGHT);

        // Steps are set directly instead of moving with the keys.
        screen.flow.step = 14;
        press(FIRE);
        assertEquals("help", 11, screen.flow.state);
        assertTrue(screen.flow.dialog.textBlock.getLineCount() > 8);
        press(DOWN);
        assertNotEquals("help scrolls", 0, field(screen.flow.dialog, "scrollOffset"));
        press(SOFT_RIGHT);

        screen.flow.step = 15;
        press(FIRE);
        assertEquals("about", 14, screen.flow.state);
        String about = (String) field(screen.flow.dialog.textBlock, "text");
        assertTrue(about, about.startsWith("Darts version 1.0.0") && about.contains("Acme Studio"));
        press(SOFT_RIGHT);

        screen.flow.step = 16;
        press(FIRE);
        assertEquals("more games", 12, screen.flow.state);
        String more = (String) field(screen.flow.dialog.textBlock, "text");
        assertTrue(more, more.endsWith("http://localhost:8000/games"));
        waitFor("the dialog in place", () -> screen.flow.slideOffset == 0, 2000);
        press(SOFT_RIGHT);
        assertEquals(7, screen.flow.state);
    }

    @Test
    public void b_outOfDartsTheLevelIsTriedAgain()
    {
        startFirstLevel();
        // A guide of 2 is short enough that all three darts miss, leaving no hits.
        for (int i = 0; i < 3; i++) {
            throwDart(2);
        }
        assertTrue(Config.isLevelFailed());
        assertEquals(0, Config.getHitCount());
        waitFor("the restart", () -> !Config.isLevelFailed(), 15000);
        // levelNumber holds the map's resource id, and 5126 is the first map, so the same level
        // restarts with nothing unlocked.
        assertEquals(5126, GameData.levelNumber);
        assertEquals(1, MemoryGame.unlockedLevels);
    }

    @Test
    public void c_aClearedLevelUnlocksTheNextForGood() throws Exception
    {
        startFirstLevel();
        // Aiming 35 degrees right with a guide of 25 is expected to hit; running out of darts
        // first fails the test.
        while (!Config.isLevelDone()) {
            assertFalse("out of darts", Config.isLevelFailed());
            aim(35);
            throwDart(25);
        }
        assertEquals(2, MemoryGame.unlockedLevels);
        // '5' moves on from the cleared level to the next one, 5127.
        press('5');
        waitFor("level 2", () -> GameData.levelNumber == 5127, 2000);
        assertTrue(GameData.tileSprites != null && GameData.tipSprites != null);

        // Clearing the count in memory proves the new HighScoreScreen reloads it from the record
        // store.
        MemoryGame.unlockedLevels = 1;
        new HighScoreScreen(screen);
        assertEquals("read back from the record store", 2, MemoryGame.unlockedLevels);
    }

    @Test
    public void d_theLeftSoftKeyOpensTheInGameMenu()
    {
        // Relies on the previous test leaving level 2 in play.
        waitFor("a dart in hand", () -> GameScreen.screenMode == 1 && Config.ballReady && !Config.isPaused(), 15000);
        press(SOFT_LEFT);
        assertTrue(GameData.menuOpen);
        assertEquals("Continue", 39, screen.flow.step);
        // The menu counts as open once it slides two thirds across: on a 128-pixel screen, 256 / 3
        // = 85.
        waitFor("the menu open", () -> screen.player.slideOffset >= (GameScreen.screenWidth << 1) / 3, 2000);
        press(FIRE);
        assertFalse(GameData.menuOpen);
        assertEquals(1, GameScreen.screenMode);
    }

    @Test
    public void e_aScoreIsEnteredByNameAndListedAfterARestart() throws Exception
    {
        waitFor("a dart in hand", () -> GameScreen.screenMode == 1 && Config.ballReady && !Config.isPaused(), 15000);
        int score = GameData.score;
        assertTrue(score > 0);
        press(SOFT_LEFT);
        waitFor("the menu open", () -> screen.player.slideOffset >= (GameScreen.screenWidth << 1) / 3, 2000);
        // Three downs move from Continue (step 39) to Quit (step 42).
        press(DOWN, DOWN, DOWN);
        assertEquals("Quit", 42, screen.flow.step);
        press(FIRE);
        waitFor("the quit dialog", () -> screen.flow.slideOffset == 0, 2000);
        // The first left soft key confirms quitting and the second agrees to save the score.
        press(SOFT_LEFT);
        waitFor("the save dialog", () -> screen.flow.slideOffset == 0, 2000);
        press(SOFT_LEFT);
        assertEquals("name entry", 9, screen.flow.state);

        // Multi-tap entry: '2' once is A, '3' twice is E, and '5' once is J; the 900 ms pauses let
        // each letter settle before the next key.
        press('2');
        sleep(900);
        press('3', '3');
        sleep(900);
        press('5');
        press(FIRE);
        assertEquals("score list", 10, screen.flow.state);

        // A new HighScoreScreen reads the list back, and the new score is expected at the top.
        ScoreEntry[] listed = (ScoreEntry[]) field(new HighScoreScreen(screen), "entries");
        assertEquals("AEJ", listed[0].name);
        assertEquals(score, listed[0].score);
        press(SOFT_RIGHT);
        assertEquals(7, screen.flow.state);
    }

    @Test
    public void f_theDemoEndsAfterTheThirdLevel() throws Exception
    {
        mainMenu();
        // Three levels are unlocked so that the level grid offers level 3 (map 5128).
        MemoryGame.unlockedLevels = 3;
        press(FIRE);
        waitFor("the level grid", () -> screen.flow.state == 8, 2000);
        press(FIRE);
        waitFor("level 3", () -> GameScreen.screenMode == 1 && GameData.levelNumber == 5128, 3000);
        while (!Config.isLevelDone()) {
            assertFalse("out of darts", Config.isLevelFailed());
            aim(35);
            throwDart(25);
        }
        // Clearing the last demo level unlocks nothing more, and '5' leaves the level for the
        // demo's closing dialog in state 18.
        assertEquals("no unlock past the demo", 3, MemoryGame.unlockedLevels);
        press('5');
        assertEquals(0, GameScreen.screenMode);
        assertEquals("the demo's end", 18, screen.flow.state);
        assertTrue(((String) field(screen.flow.dialog.textBlock, "text")).startsWith("The demo is over."));
    }
}
