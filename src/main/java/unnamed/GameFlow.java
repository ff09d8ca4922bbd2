/*
 * Runs the game's front end as a state machine: state picks the screen and step a sub-state,
 * covering staged loading behind a progress bar, timed splash images, a logo, an intro animation,
 * a sound prompt, the title menu and the pages and dialogs it opens. render, updateState and
 * handleInput all branch on state, and render also performs one loadStep per frame while state is
 * 0. handleInput hands key 29 to advanceAfterWait and the direction keys to onAction, while
 * updateState runs timers and steps the sprite through tickAnimation. Images and frame sets sit in
 * shared fields that clearCaches and unloadLoader null out.
 */
package unnamed;

import game.BloonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameFlow {
    /**
     * Host screen used for strings, fonts, sound, text drawing and the links to the player and
     * back to this flow.
     */
    private GameScreen game;
    /**
     * Current screen: 0 loading, 1 and 3 timed splash images, 2 logo, 5 sound prompt, 6 intro
     * animation, 7 title menu, 8 level grid, 9 score entry, 10 score list, 11 text page, 12 link
     * dialog, 14 about page, 16 leave prompt, 19 timed image before skipToLaunch, 18 two-step demo
     * dialog; case 4 of handleInput applies a locale id from step.
     */
    public int state = 0;
    /**
     * Sub-state: in state 7 it is the highlighted menu entry, 11 to 15, or up to 16 when
     * moreGamesEnabled; during locale changes it briefly holds a locale resource id from 8196 to
     * 8200, which applyLocale reads.
     */
    public int step = 0;
    /**
     * Intro animation frames loaded with id 2052 and passed to dataLoader; unloadLoader drops
     * both.
     */
    private static TileFrame[] frameData;
    public static TileFrame[] iconFrames;
    public static TileFrame[] hudFrames;
    public static TileFrame[] fontFrames;
    /**
     * Images drawn by render: index 0 in state 3, 1 in states 1 and 19, and 2 and 3 above and
     * below it in state 19; clearCaches nulls the array.
     */
    private TileFrame[] spriteFrames;
    /**
     * A column one sixteenth of the screen wide, built by createBackground and stamped sixteen
     * times across by drawTiledBackground.
     */
    public static Image background;
    /**
     * Centred over the background in state 2 and dropped once the intro starts.
     */
    private static Image logo;
    static Image banner;
    /**
     * Application state from Resources.getAppState that receives frameData and feeds the intro
     * sprite.
     */
    private FontLoader dataLoader;
    /**
     * Replaced with a sprite over dataLoader when the intro starts and nulled by clearCaches.
     */
    private AnimatedSprite animator;
    private String[] languageNames;
    private String[] menuLabels;
    /**
     * Pixel width of the loading bar's fill: each loadStep resets it to 10 and raises it to the
     * stage's value, up to 80, after which render adds 2 per frame.
     */
    private int progress = 0;
    /**
     * Loading stage counter: render bumps it from 0 to 1 on the first frame, loadStep runs the
     * case equal to it and increments it, and any value above 9 means loading is done.
     */
    private int tick = 0;
    /**
     * Single timestamp shared by the splash timers, the state-19 wait, the state-6 text bob and
     * blink, so restarting it for one restarts the others.
     */
    public long stateTime = 0L;
    /**
     * Milliseconds state 3 stays on screen.
     */
    private static int stateDelayB = 3500;
    /**
     * Milliseconds state 1 stays on screen; state 19 waits half of it, 2250 ms.
     */
    private static int stateDelayA = 4500;
    /**
     * Milliseconds blinkOn stays false before blink sets it; it stays true for a tenth of this.
     */
    private static int blinkDelay = 2000;
    private boolean blinkOn = false;
    /**
     * Four times this, 120 ms, is the time between one-pixel moves of the state-6 text.
     */
    private static int scrollDelay = 30;
    public boolean menuFlag = false;
    public int rowGap = 2;
    /**
     * Read once at construction, so GameScreen.centerY must already be set by then.
     */
    public int menuTop = GameScreen.centerY >> 1;
    public int rowInset = 25;
    private RowRenderer titleMenu;
    public MemoryGame levelSelect;
    public HighScoreScreen highScores;
    /**
     * Non-zero makes menu entry 13 open score entry instead of the score list; cleared when score
     * entry is left with key 29.
     */
    public static int selection = 0;
    public DialogBox dialog;
    /**
     * Style passed to dialog.show for the text pages of states 11 and 14; loadStep sets it to 8.
     */
    public int textStyle = 0;
    public int messageY = 3;
    public int padding = 4;
    /**
     * Keys typed on the about screen, stored as 0 to 9 for digit keys and 35 for key 35; its
     * length fixes how many entries are compared, so both codes must be at least this long.
     */
    private short[] inputBuffer = new short[7];
    private short inputCount = 0;
    public static boolean cheatActive = false;
    // key sequences typed on the about screen that switch the cheat on and off
    private short[] cheatCodeA = {1, 4, 7, 4, 7, 6, 35};
    private short[] cheatCodeB = {3, 4, 7, 4, 7, 6, 35};
    /**
     * Time the last key was stored; 0 means no sequence is under way and lets the next key start
     * one.
     */
    private long lastInputTime = 0L;
    /**
     * While set, render draws cheatMessage in a box and handleInput ignores every key except 53
     * and 8, which clear it.
     */
    private boolean cheatMessagePending;
    private String cheatMessage = "";
    /**
     * Counts updateState calls in state 2; tickAnimation runs on every 71st.
     */
    private int fadeTicks = 0;
    /**
     * Marks the second step of the state-18 dialog, so the next select starts the exit thread and
     * the next key 29 shows message 58.
     */
    private boolean confirmPending = false;
    /**
     * Direction of the state-6 text bob, flipped by tickAnimation at each end of its range.
     */
    private boolean scrollDown = false;
    private int textY = 0;
    /**
     * Pixels added to the state-6 text position, swinging between about -fontHeight/2 and 0.
     */
    private int scrollOffset = 0;
    /**
     * Horizontal offset of the sliding dialog box: prepareDialog sets it to screenWidth and each
     * dialog render subtracts 20 until 0; dialog actions and soft-key labels wait for 0.
     */
    public int slideOffset = 0;

    public GameFlow(GameScreen gameScreen) {
        this.progress = 0;
        this.game = gameScreen;
        this.state = 0;
    }

    /**
     * Runs one loading stage, chosen by tick, then advances tick. render calls it once per frame
     * while state is 0 and tick is 1 to 9, so the progress bar is repainted between stages.
     * progress is reset to 10 first and each stage raises it, so the bar shows the stage just
     * finished; every stage ends with Resources.clearCache. Null checks let stages that build
     * objects keep existing ones if loading runs again.
     */
    public final void loadStep() {
        progress = 10;
        switch (tick) {
            case 1:
                if (fontFrames == null) {
                    fontFrames = Resources.loadSprites(4096);
                }
                Resources.clearCache();
                game.drawBackground = false;
                break;
            case 2:
                // Stage 5 builds the background again without this check, so the image after
                // loading does not depend on screenMode.
                if (GameScreen.screenMode == 1) {
                    createBackground();
                }
                progress = 30;
                Resources.clearCache();
                break;
            case 3:
                // Both arrays follow the locale id order of applyLocale, 8196 to 8200, so index i
                // matches id 8196 + i.
                if (this.languageNames == null) {
                    this.languageNames = new String[]{"ENGLISH", "FRANÇAIS", "ITALIANO", "DEUTSCH", "ESPAÑOL"};
                }
                if (this.menuLabels == null) {
                    this.menuLabels = new String[]{"Select", "Sélectionnez", "Seleziona", "Wählen Sie", "Seleccione"};
                }
                progress = 40;
                game.initSound();
                Resources.clearCache();
                break;
            case 4:
                game.setFont(fontFrames);
                if (this.spriteFrames == null) {
                    this.spriteFrames = Resources.loadSprites(7168);
                }
                progress = 50;
                Resources.clearCache();
                break;
            case 5:
                game.setFont(fontFrames);
                createBackground();
                progress = 55;
                Resources.clearCache();
                break;
            case 6:
                if (this.animator == null) {
                    this.animator = new AnimatedSprite();
                }
                selection = 0;
                progress = 60;
                Resources.clearCache();
                break;
            case 7:
                logo = Resources.loadImage(19456);
                banner = Resources.loadImage(10240);
                progress = 65;
                Resources.clearCache();
                break;
            case 8:
                if (highScores == null) {
                    highScores = new HighScoreScreen(game);
                }
                progress = 70;
                Resources.clearCache();
                break;
            case 9:
                // hudFrames is loaded once, while iconFrames is reloaded on every pass through
                // this stage.
                if (hudFrames == null) {
                    hudFrames = Resources.loadSprites(2051);
                }
                GameFlow.iconFrames = Resources.loadSprites(7169);
                initAnimator();
                if (dialog == null) {
                    dialog = new DialogBox(game);
                }
                Resources.clearCache();
                progress = 80;
                textStyle = 8;
                break;
        }
        ++tick;
    }

    /**
     * Creates the level grid and the title menu only if missing, so repeated calls keep their
     * current state.
     */
    public final void initScreens() {
        if (levelSelect == null) {
            levelSelect = new MemoryGame(game);
        }
        if (titleMenu == null) {
            titleMenu = new RowRenderer(game);
        }
    }

    /**
     * Builds the one-column background: an image screenWidth >> 4 wide and full height, filled by
     * BaseCanvas.drawTiledBackground; on a 176-pixel screen the column is 11 pixels and sixteen
     * copies span 176.
     */
    private static void createBackground() {
        Image image = Image.createImage(GameScreen.screenWidth >> 4, GameScreen.screenHeight);
        background = image;
        Graphics graphics = image.getGraphics();
        BaseCanvas.drawTiledBackground(graphics, GameScreen.screenWidth >> 4, GameScreen.screenHeight);
        Resources.clearCache();
    }

    /**
     * Restarts the animator at the first sequence of its sheet and clears its frame timing; it
     * does nothing while state is below 5 or when no animator exists, which includes every call
     * made during loading.
     */
    private void initAnimator() {
        if (state < 5 || animator == null) {
            return;
        }
        AnimatedSprite anim = animator;
        // first table entry packs frame count, first frame and loop count
        int entry = anim.sheet.glyphIndex[0];
        anim.frameCount = (char) (entry & 0x3ff);
        anim.frameBase = (char) (entry >>> 16);
        // Bits 10 to 15 read as a signed 6-bit number: a positive value counts loops down in
        // tickAnimation, 0 stops the sprite, and a negative value keeps it looping.
        anim.animationMode = (byte) (entry << 16 >> 26);
        int offset = anim.sheet.glyphOffsets[anim.frameBase];
        // Bits 12 to 21 and bits 2 to 11 are each read as signed 10-bit numbers; an offset of
        // 0x3004 gives width 3 and height 1.
        int width = offset << 10 >> 22;
        int height = offset << 20 >> 22;
        anim.frameOffset = '\0';
        anim.frameWidth = (short) width;
        anim.frameHeight = (short) height;
        anim.x = 0;
        anim.y = anim.x;
        // Bits 6 and 7 of the frame's advance entry give its draw mode, 0 to 3.
        anim.drawMode = (byte) (anim.sheet.advances[anim.frameBase + anim.y] >> 6 & 3);
        anim.frameWidth = 0;
        anim.frameHeight = 0;
    }

    /**
     * Reads the pressed keys into one code and dispatches it by state. Special input comes first:
     * in state 14 digits feed the cheat sequence, a pending cheat message blocks everything else,
     * and in state 9 every key but 29 goes to score entry. After that, direction keys go to
     * onAction or the level grid, key 29 goes to advanceAfterWait, and select keys run the
     * per-state action switch at the end.
     */
    public final void handleInput() {
        int key = 0;
        // At most one movement or digit key is taken, in this priority order; digit keys 16 to 25
        // become 48 to 57.
        if (game.isKeyDown((byte) 2)) {
            key = 2;
        } else if (game.isKeyDown((byte) 5)) {
            key = 5;
        } else if (game.isKeyDown((byte) 6)) {
            key = 6;
        } else if (game.isKeyDown((byte) 1)) {
            key = 1;
        } else if (game.isKeyDown((byte) 8)) {
            key = 8;
        } else if (game.isKeyDown((byte) 16)) {
            key = 48;
        } else if (game.isKeyDown((byte) 17)) {
            key = 49;
        } else if (game.isKeyDown((byte) 18)) {
            key = 50;
        } else if (game.isKeyDown((byte) 19)) {
            key = 51;
        } else if (game.isKeyDown((byte) 20)) {
            key = 52;
        } else if (game.isKeyDown((byte) 21)) {
            key = 53;
        } else if (game.isKeyDown((byte) 22)) {
            key = 54;
        } else if (game.isKeyDown((byte) 23)) {
            key = 55;
        } else if (game.isKeyDown((byte) 24)) {
            key = 56;
        } else if (game.isKeyDown((byte) 25)) {
            key = 57;
        }
        // A key 27, 29, 10 or 3 press overrides that choice, with 10 reported as 42 and 3 as 35.
        if (game.isKeyDown((byte) 27)) {
            key = 27;
        } else if (game.isKeyDown((byte) 29)) {
            key = 29;
        } else if (game.isKeyDown((byte) 10)) {
            key = 42;
        } else if (game.isKeyDown((byte) 3)) {
            key = 35;
        }
        if (state == 14) {
            // A pending message is dismissed by 53 or 8; key 53 still goes on to be stored below
            // as digit 5.
            if ((key == 53 || key == 8) && cheatMessagePending) {
                cheatMessagePending = false;
            }
            short num = 100;
            // Digit codes 48 to 57 are stored as 0 to 9 and 35 as itself; 100 marks a key that is
            // not stored.
            if (key >= 48 && key <= 57) {
                num = (short)(key - 48);
            } else if (key == 35) {
                num = (short) key;
            }
            // A key is stored only when it starts a sequence or follows the last stored key within
            // 1000 ms, and the buffer has room; slower keys are dropped, and updateState clears
            // the buffer after a second without input.
            if (num != 100 && (System.currentTimeMillis() - lastInputTime <= 1000L || lastInputTime == 0L) && inputCount < inputBuffer.length) {
                int i;
                inputBuffer[inputCount] = num;
                lastInputTime = System.currentTimeMillis();
                ++inputCount;
                // Only a full buffer is compared, against code A while off and code B while on:
                // typing 1, 4, 7, 4, 7, 6 and key 35 with less than a second between keys switches
                // on, and the same with a leading 3 switches off. A match leaves inputCount at 7,
                // so a new sequence starts only after updateState clears it.
                if (inputCount == inputBuffer.length) {
                    if (!cheatActive) {
                        i = 0;
                        while (i < inputBuffer.length && inputBuffer[i] == cheatCodeA[i]) {
                            ++i;
                        }
                        if (i == inputBuffer.length) {
                            cheatActive = true;
                            cheatMessagePending = true;
                            cheatMessage = game.getString(66);
                            return;
                        }
                    }
                    if (cheatActive) {
                        i = 0;
                        while (i < inputBuffer.length && inputBuffer[i] == cheatCodeB[i]) {
                            ++i;
                        }
                        if (i == inputBuffer.length) {
                            cheatActive = false;
                            cheatMessagePending = true;
                            cheatMessage = game.getString(62);
                            return;
                        }
                    }
                }
            }
        }
        if (cheatMessagePending) {
            return;
        }
        if (state == 9) {
            // Key 29 leaves score entry for the menu on entry 11 with the score and selection
            // reset.
            if (key == 29) {
                selection = 0;
                GameData.score = 0;
                state = 7;
                step = 11;
                GameScreen.playSound(0);
                menuFlag = false;
                return;
            }
            highScores.advance(key);
            return;
        }
        switch (key) {
            case 1:
            case 50:
                onAction(true);
                return;
            case 2:
            case 52:
                switch (state) {
                    case 8:
                        levelSelect.handleKey(2);
                    // Cases 2 and 5 are only used by the level grid; other states ignore them.
                    default:
                        return;
                }
            case 5:
            case 54:
                switch (state) {
                    case 8:
                        levelSelect.handleKey(5);
                    default:
                        return;
                }
            case 6:
            case 56:
                onAction(false);
                return;
            case 8:
            case 53:
                // Keys 8 and 53 act in every state except 5, 12, 16 and 18, where only key 27
                // reaches the action switch below.
                if (state != 5 && state != 16 && state != 12 && state != 18) break;
                return;
            case 27:
                break;
            case 29:
                advanceAfterWait();
                return;
            default:
                return;
        }
        if (state == 6) {
            if (key == 27) return;
        }
        switch (state) {
            // Loads the locale whose id is in step, records its tag, then opens the sliding sound
            // prompt with message 1.
            case 4:
                game.loadLocale(step);
                applyLocale();
                Resources.clearCache();
                state = 5;
                prepareDialog();
                dialog.show(1, (GameScreen.screenWidth << 1) / 3, messageY);
                return;
            case 5:
                // This branch turns sound on; the state-5 branch of advanceAfterWait is the
                // sound-off path into the same intro.
                if (slideOffset != 0) break;
                GameScreen.soundEnabled = true;
                GameScreen.playSound(0);
                state = 6;
                // The intro sprite is rebuilt over fresh frames from id 2052, and stateTime
                // restarts the text bob timer.
                frameData = Resources.loadSprites(2052);
                dataLoader = Resources.getAppState();
                animator = null;
                dataLoader.setFrames(frameData);
                animator = new AnimatedSprite(dataLoader);
                stateTime = System.currentTimeMillis();
                Resources.clearCache();
                return;
            case 6: {
                // Picks the locale id from the language code, loads it and enters the title menu
                // on entry 11; unloadLoader then frees the intro data.
                if (BloonsMIDlet.language.equals("en")) {
                    step = 8196;
                } else if (BloonsMIDlet.language.equals("fr")) {
                    step = 8197;
                } else if (BloonsMIDlet.language.equals("de")) {
                    step = 8199;
                } else if (BloonsMIDlet.language.equals("es")) {
                    step = 8200;
                } else if (BloonsMIDlet.language.equals("it")) {
                    step = 8198;
                }
                game.loadLocale(step);
                applyLocale();
                if (titleMenu == null) {
                    titleMenu = new RowRenderer(game);
                }
                state = 7;
                step = 11;
                unloadLoader();
                return;
            }
            case 7: {
                String text;
                switch (step) {
                    // Entry 11 opens the level grid, reusing and resetting an existing one.
                    case 11: {
                        game.setFont(fontFrames);
                        if (levelSelect == null) {
                            levelSelect = new MemoryGame(game);
                        } else {
                            levelSelect.reset();
                        }
                        state = 8;
                        GameScreen.stopSound();
                        levelSelect.marked = false;
                        levelSelect.selectionDone = false;
                        return;
                    }
                    case 13: {
                        if (selection != 0) {
                            game.setFont(fontFrames);
                            highScores.startEntry(selection);
                            state = 9;
                        } else {
                            state = 10;
                        }
                        GameScreen.stopSound();
                        return;
                    }
                    case 12: {
                        // The assignment inside the condition flips soundEnabled and tests the new
                        // value: on plays sound 0, off stops sound.
                        if (GameScreen.soundEnabled = !GameScreen.soundEnabled) {
                            GameScreen.playSound(0);
                            return;
                        }
                        GameScreen.stopSound();
                        return;
                    }
                    case 14: {
                        state = 11;
                        GameScreen.stopSound();
                        prepareDialog();
                        // The page text is read from a resource named after forcedLocale, for
                        // example "/fr-FR.txt" for "fr-FR".
                        text = loadText(BloonsMIDlet.forcedLocale);
                        dialog.show(text, textStyle);
                        return;
                    }
                    case 15: {
                        state = 14;
                        GameScreen.stopSound();
                        prepareDialog();
                        // The about text joins the application name, version and brand name with
                        // strings 35, 36 and 37 between them.
                        String string = new StringBuffer(String.valueOf(BloonsMIDlet.appName)).append(" ").append(game.getString(35)).append(BloonsMIDlet.version).append(game.getString(36)).append(BloonsMIDlet.brandName).append(game.getString(37)).toString();
                        dialog.show(string, textStyle);
                        return;
                    }
                    case 16: {
                        // Entry 16 does nothing unless moreGamesEnabled; otherwise it opens a
                        // dialog showing string 68 followed by the link.
                        if (!BloonsMIDlet.moreGamesEnabled) return;
                        state = 12;
                        GameScreen.stopSound();
                        prepareDialog();
                        String string = new StringBuffer(String.valueOf(game.getString(68))).append(BloonsMIDlet.moreGamesUrl).toString();
                        dialog.show(string, GameScreen.screenWidth - (padding << 2), messageY);
                        return;
                    }
                }
                return;
            }
            case 8:
                GameScreen.stopSound();
                levelSelect.handleKey(8);
                // Leaving the level grid also clears any partly typed cheat sequence.
                for (int i = 0; i < inputBuffer.length; ++i) {
                    inputBuffer[i] = 0;
                }
                cheatMessagePending = false;
                return;
            case 16:
                // spriteFrames is reloaded here because render in state 19 paints indices 1 to 3
                // and clearCaches may have dropped them.
                if (slideOffset != 0) return;
                state = 19;
                stateTime = System.currentTimeMillis();
                if (spriteFrames == null) {
                    spriteFrames = Resources.loadSprites(7168);
                }
                return;
            case 18:
                if (slideOffset != 0) return;
                // Without a demo URL the dialog ignores select; the first select shows
                // confirmation message 19, the second starts ExitTask on a new thread and calls
                // skipToLaunch.
                if (!BloonsMIDlet.demoUrlSet) return;
                if (!confirmPending) {
                    confirmPending = true;
                    state = 18;
                    GameScreen.stopSound();
                    prepareDialog();
                    dialog.show(19, (GameScreen.screenWidth << 1) / 3, messageY);
                    return;
                }
                confirmPending = false;
                if (!BloonsMIDlet.demoUrlSet) return;
                new Thread(new ExitTask(this)).start();
                game.skipToLaunch();
                return;
            case 12:
                // Select opens the more-games link and puts the menu back on entry 11.
                if (slideOffset != 0) return;
                if (!BloonsMIDlet.moreGamesEnabled) return;
                state = 7;
                step = 11;
                game.openUrl(BloonsMIDlet.moreGamesUrl);
                return;
        }
    }

    /**
     * Advances timers and animations once per call according to state. The boot chain runs 0 to 1
     * once loading is done, 1 to 3 after 4500 ms, 3 to 2 after 3500 ms, and state 2 hands over to
     * tickAnimation, which moves to state 5 once the animator reports mode 0. Menu, grid and score
     * states delegate to their helpers, and states 5, 10, 11, 12 and 16 need no updates.
     */
    public final void updateState() {
        switch (this.state) {
            case 1: {
                if (System.currentTimeMillis() - this.stateTime <= stateDelayA) return;
                this.state = 3;
                this.stateTime = System.currentTimeMillis();
                return;
            }
            case 0: {
                // Loading ends when the bar has grown past screenWidth - 65 and all nine stages
                // have run; on a 176-pixel screen progress must exceed 111, where the fill covers
                // x 32 to 143, just inside the frame whose right edge is x 146.
                if (this.progress <= GameScreen.screenWidth - 65 || this.tick <= 9) return;
                this.state = 1;
                this.stateTime = System.currentTimeMillis();
                System.out.println(this.stateTime);
                return;
            }
            case 3: {
                if (System.currentTimeMillis() - this.stateTime <= stateDelayB) return;
                this.state = 2;
                this.stateTime = System.currentTimeMillis();
                return;
            }
            case 2: {
                // The first 70 calls only count; the 71st steps the animation and restarts the
                // count.
                if (fadeTicks < 70) {
                    ++fadeTicks;
                    return;
                }
                this.tickAnimation(this.state);
                fadeTicks = 0;
                return;
            }
            case 7: {
                RowRenderer renderer = titleMenu;
                // While blinkOn the cursor rises by 8 per update until it reaches rowCount; while
                // dirty it falls by 8 per update, and only when it passes 0 does the entry change
                // and blinkOn restart the rise.
                if (renderer.blinkOn) {
                    renderer.cursor += 8;
                    if (renderer.cursor <= renderer.rowCount) return;
                    renderer.cursor = renderer.rowCount;
                    renderer.blinkOn = false;
                    return;
                }
                if (!renderer.dirty) return;
                renderer.cursor -= 8;
                if (renderer.cursor >= 0) return;
                renderer.cursor = 0;
                renderer.blinkOn = true;
                renderer.dirty = false;
                // move through the menu entries, wrapping at either end
                if (renderer.hasFocus) {
                    --renderer.game.flow.step;
                    if (BloonsMIDlet.moreGamesEnabled) {
                        if (renderer.game.flow.step >= 11) return;
                        renderer.game.flow.step = 16;
                        return;
                    } else {
                        if (renderer.game.flow.step >= 11) return;
                        renderer.game.flow.step = 15;
                    }
                    return;
                }
                // Moving down wraps past the last entry back to 11; for example with
                // moreGamesEnabled step 16 becomes 17 and then 11.
                ++renderer.game.flow.step;
                if (BloonsMIDlet.moreGamesEnabled) {
                    if (renderer.game.flow.step <= 16) return;
                    renderer.game.flow.step = 11;
                    return;
                } else {
                    if (renderer.game.flow.step <= 15) return;
                    renderer.game.flow.step = 11;
                }
                return;
            }
            case 8: {
                levelSelect.updateBlink();
                return;
            }
            case 6: 
            case 18: {
                // State 18 shares this case but holds the animation still.
                if (state == 18) return;
                tickAnimation(state);
                return;
            }
            case 19: {
                if (System.currentTimeMillis() - stateTime <= (stateDelayA >> 1)) return;
                game.skipToLaunch();
                return;
            }
            case 14: {
                // After a second without digits the typed sequence is discarded, so every cheat
                // key must follow the previous one within 1000 ms.
                if (System.currentTimeMillis() - lastInputTime <= 1000L || lastInputTime == 0L) return;
                lastInputTime = 0L;
                inputCount = 0;
                for (int i = 0; i < inputBuffer.length; ++i) {
                    inputBuffer[i] = 0;
                }
                return;
            }
            case 5: 
            case 10: 
            case 11: 
            case 12: 
            case 16: {
                return;
            }
            case 9: {
                highScores.update();
                return;
            }
        }
    }

    /**
     * Steps the sprite by one 30 ms tick and, in state 6, bobs the text. A sprite with mode 0 has
     * finished: in states 6 and 18 initAnimator restarts it, and in any other state, which here is
     * state 2, the language's locale is loaded, the sound prompt opens as state 5 and the splash
     * images and animator are freed. Otherwise frames whose duration has passed are skipped, the
     * current offset may be interpolated towards the next frame, and the change is added to
     * offsetX and offsetY through transformFlags.
     */
    private void tickAnimation(int state) {
        if ((animator.animationMode < 0 ? (byte) -1 : animator.animationMode) == 0) {
            if (state == 6 || state == 18) {
                initAnimator();
            } else {
                if (BloonsMIDlet.language.equals("en")) {
                    step = 8196;
                } else if (BloonsMIDlet.language.equals("fr")) {
                    step = 8197;
                } else if (BloonsMIDlet.language.equals("de")) {
                    step = 8199;
                } else if (BloonsMIDlet.language.equals("es")) {
                    step = 8200;
                } else if (BloonsMIDlet.language.equals("it")) {
                    step = 8198;
                }
                if (BloonsMIDlet.language.equals("en")) {
                    game.loadLocale(8196);
                } else if (BloonsMIDlet.language.equals("fr")) {
                    game.loadLocale(8197);
                } else if (BloonsMIDlet.language.equals("de")) {
                    game.loadLocale(8199);
                } else if (BloonsMIDlet.language.equals("es")) {
                    game.loadLocale(8200);
                } else if (BloonsMIDlet.language.equals("it")) {
                    game.loadLocale(8198);
                }
                this.state = 5;
                prepareDialog();
                dialog.show(1, (GameScreen.screenWidth << 1) / 3, messageY);
                clearCaches();
            }
        } else {
            AnimatedSprite anim;
            // The sprite never advances if it has no frames.
            if (animator != null && (anim = animator).animationMode != 0 && anim.frameCount != '\0') {
                // Elapsed time is the leftover from the previous call plus 30 ms.
                int elapsed = 30 + anim.frameOffset;
                short keyFrame = anim.x;
                while (true) {
                    char duration;
                    advance: {
                        // skip every frame whose duration has fully elapsed
                        if (elapsed >= (duration = anim.sheet.durations[anim.sheet.advances[anim.frameBase + anim.x] & 0x3F])) {
                            elapsed -= duration;
                            if (++anim.x == anim.frameCount) {
                                // A positive mode counts remaining loops: with mode 2 the first
                                // wrap leaves 1 and loops again, the second leaves 0 and holds the
                                // last frame with its full duration elapsed.
                                if (anim.animationMode > 0 && --anim.animationMode == 0) {
                                    anim.x--;
                                    elapsed = duration;
                                    break advance;
                                }
                                // On a wrap the last frame's offset is taken off the stored size,
                                // so the next loop's offsets continue from where the previous loop
                                // ended instead of jumping back.
                                anim.x = 0;
                                int lastOffset = anim.sheet.glyphOffsets[anim.frameBase + (anim.frameCount - 1)];
                                anim.frameWidth -= lastOffset << 10 >> 22;
                                anim.frameHeight -= lastOffset << 20 >> 22;
                            }
                            // A frame whose mode is below the current drawMode is passed over
                            // without becoming the key frame; mode 3 stops the skipping at that
                            // frame even if time is left.
                            int mode = anim.sheet.advances[anim.frameBase + anim.x] >> 6 & 3;
                            if (anim.drawMode > mode) {
                                continue;
                            }
                            anim.drawMode = (byte) mode;
                            keyFrame = anim.x;
                            if (mode != 3) {
                                continue;
                            }
                        }
                    }
                    // offsets are packed as two signed 10-bit values
                    int offset = anim.sheet.glyphOffsets[anim.frameBase + anim.x];
                    int newWidth = offset << 10 >> 22;
                    int newHeight = offset << 20 >> 22;
                    // Interpolation runs when the offset's low two bits are set, the sprite is
                    // still animating and this is not the last frame of the final loop.
                    if ((offset & 3) > 0 && anim.animationMode != 0 && (anim.x + 1 != anim.frameCount || anim.animationMode != 1)) {
                        int baseWidth;
                        int baseHeight;
                        int nextFrame;
                        // On the last frame the next frame is frame 0, measured from this frame's
                        // offset to match the re-basing done on a wrap.
                        if (anim.x + 1 == anim.frameCount) {
                            baseWidth = newWidth;
                            baseHeight = newHeight;
                            nextFrame = 0;
                        } else {
                            baseWidth = 0;
                            baseHeight = 0;
                            nextFrame = anim.x + 1;
                        }
                        int nextOffset = anim.sheet.glyphOffsets[anim.frameBase + nextFrame];
                        int targetWidth = baseWidth + (nextOffset << 10 >> 22);
                        int targetHeight = baseHeight + (nextOffset << 20 >> 22);
                        // interpolate towards the next frame in 12-bit fixed point
                        int ratio = (elapsed << 12) / duration;
                        // For example elapsed 50 of duration 100 gives ratio 2048, half of 4096,
                        // so a width going from 0 to 8 becomes 4.
                        newWidth += (targetWidth - newWidth) * ratio >> 12;
                        newHeight += (targetHeight - newHeight) * ratio >> 12;
                    }
                    // Only the change since the last call moves the sprite, so offsetX and offsetY
                    // accumulate the motion.
                    int deltaX = newWidth - anim.frameWidth;
                    int deltaY = newHeight - anim.frameHeight;
                    anim.frameOffset = (char) elapsed;
                    anim.frameWidth = (short) newWidth;
                    anim.frameHeight = (short) newHeight;
                    anim.y = keyFrame;
                    // Flag 4 swaps the axes, and flags 2 and 1 reverse the x and y changes; with
                    // swapped axes, flag 1 reverses the value added to x and flag 2 the one added
                    // to y.
                    if (anim.transformFlags == 0) {
                        anim.offsetX += deltaX;
                        anim.offsetY = (short) (anim.offsetY + deltaY);
                    } else if ((anim.transformFlags & 4) == 0) {
                        anim.offsetX += (anim.transformFlags & 2) == 0 ? deltaX : -deltaX;
                        anim.offsetY += (anim.transformFlags & 1) == 0 ? deltaY : -deltaY;
                    } else {
                        anim.offsetX += (anim.transformFlags & 1) == 0 ? deltaY : -deltaY;
                        anim.offsetY = (short) (anim.offsetY + ((anim.transformFlags & 2) == 0 ? deltaX : -deltaX));
                    }
                    break;
                }
            }
        }
        if (state == 6) {
            // The offset falls until below -fontHeight/2 and then rises until above 0, one pixel
            // at most per 120 ms, so the text bobs up and back down.
            if (scrollDown) {
                if (scrollOffset < -(game.getFontHeight() >> 1)) {
                    scrollDown = false;
                }
                if (System.currentTimeMillis() - stateTime > (scrollDelay << 2)) {
                    --scrollOffset;
                    stateTime = System.currentTimeMillis();
                }
            } else {
                if (scrollOffset > 0) {
                    scrollDown = true;
                }
                if (System.currentTimeMillis() - stateTime > (scrollDelay << 2)) {
                    ++scrollOffset;
                    stateTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Paints the screen for the current state. State 0 also drives loading: its first frame only
     * clears the screen, later frames draw the progress bar and run one loadStep. States that
     * leave the switch with break finish with game.paintOverlay below; states 6 and 14 call it
     * themselves, and the boot screens 0 to 3 and 19 return without it.
     */
    public final void render(Graphics graphics) {
        switch (this.state) {
            case 0: {
                if (this.tick == 0) {
                    GameFlow.clearScreen(graphics);
                    ++this.tick;
                    return;
                }
                GameFlow.clearScreen(graphics);
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(30, GameScreen.centerY - 5, GameScreen.screenWidth - 60, 10);
                graphics.setColor(0xFF0000);
                graphics.fillRect(32, GameScreen.centerY - 5 + 1, this.progress, 8);
                // Once loading passes 80 the bar grows 2 pixels per frame until updateState sees
                // it full.
                if (this.progress >= 80) {
                    this.progress += 2;
                }
                if (this.tick > 9) return;
                this.loadStep();
                return;
            }
            case 19: 
            case 1: {
                GameFlow.clearScreen(graphics);
                // State 19 adds image 2 above and image 3 below the centred image 1, each spaced
                // from it by its own height.
                if (this.state == 19) {
                    this.spriteFrames[2].paint(graphics, GameScreen.centerX - (this.spriteFrames[2].getWidthFor(0) >> 1), GameScreen.centerY - (this.spriteFrames[1].getHeightFor(0) >> 1) - (this.spriteFrames[2].getHeightFor(0) << 1), 0);
                    this.spriteFrames[3].paint(graphics, GameScreen.centerX - (this.spriteFrames[3].getWidthFor(0) >> 1), GameScreen.centerY + (this.spriteFrames[1].getHeightFor(0) >> 1) + this.spriteFrames[3].getHeightFor(0), 0);
                }
                this.spriteFrames[1].paint(graphics, GameScreen.centerX - (this.spriteFrames[1].getWidthFor(0) >> 1), GameScreen.centerY - (this.spriteFrames[1].getHeightFor(0) >> 1), 0);
                return;
            }
            case 3: {
                GameFlow.clearScreen(graphics);
                this.spriteFrames[0].paint(graphics, GameScreen.centerX - (this.spriteFrames[0].getWidthFor(0) >> 1), GameScreen.centerY - (this.spriteFrames[0].getHeightFor(0) >> 1), 0);
                return;
            }
            case 2: {
                GameFlow.drawTiledBackground(graphics, background);
                BaseCanvas.drawImage(graphics, logo, GameScreen.screenWidth / 2 - logo.getWidth() / 2, GameScreen.screenHeight / 2 - logo.getHeight() / 2, GameScreen.leftAnchor);
                return;
            }
            case 5: {
                // States 5, 12 and 16 share the sliding dialog with strings 2 and 3 as left and
                // right labels and no centre label.
                this.drawSlideDialog(graphics, 2, 3, 73, 5);
                break;
            }
            case 6: {
                GameFlow.drawTiledBackground(graphics, background);
                this.animator.paint(graphics);
                if (this.state == 6) {
                    game.setFont(fontFrames);
                    this.textY = GameScreen.screenHeight - (GameScreen.centerY >> 2);
                    this.textY += this.scrollOffset;
                    game.drawText(graphics, game.getString(56), GameScreen.centerX, this.textY, GameScreen.topAnchor);
                }
                game.paintOverlay(graphics);
                return;
            }
            case 7: {
                RowRenderer renderer = titleMenu;
                GameFlow.drawTiledBackground(graphics, background);
                if (BloonsMIDlet.moreGamesEnabled) {
                    // The last menu entry passed matches the step wrap in updateState: 16 with the
                    // more-games entry, 15 without.
                    renderer.drawRows(graphics, 16);
                } else {
                    renderer.drawRows(graphics, 15);
                }
                renderer.game.flow.drawBottomHints(graphics, 4, 8);
                BaseCanvas.drawImage(graphics, banner, GameScreen.screenWidth / 2 - banner.getWidth() / 2, 0, GameScreen.leftAnchor);
                break;
            }
            case 8: {
                levelSelect.paint(graphics);
                break;
            }
            case 9: {
                GameFlow.drawTiledBackground(graphics, background);
                highScores.paint(graphics);
                break;
            }
            case 10: {
                GameFlow.drawTiledBackground(graphics, background);
                highScores.paintList(graphics);
                break;
            }
            case 11: {
                GameFlow.drawTiledBackground(graphics, background);
                // String 14 heads the text page; the clip is reset to the full screen before the
                // bottom labels are drawn.
                this.drawLabel(graphics, 14, GameScreen.centerX);
                dialog.paint(graphics);
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                this.drawBottomHints(graphics, 73, 6);
                break;
            }
            case 12: {
                this.drawSlideDialog(graphics, 2, 3, 73, 5);
                break;
            }
            case 16: {
                this.drawSlideDialog(graphics, 2, 3, 73, 5);
                break;
            }
            case 14: {
                GameFlow.drawTiledBackground(graphics, background);
                this.drawLabel(graphics, 15, GameScreen.centerX);
                dialog.paint(graphics);
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                this.drawBottomHints(graphics, 73, 6);
                // The message box is three nested rectangles, each 3 pixels inside the last,
                // centred on the screen around the text with 3 pixels of padding.
                if (cheatMessagePending) {
                    game.setFont(fontFrames);
                    int textWidth = game.getStringWidth(cheatMessage);
                    int boxWidth = textWidth + 6;
                    int boxHeight = game.getFontHeight() + 6;
                    int boxX = (GameScreen.screenWidth - textWidth) / 2 - 3;
                    int boxY = (GameScreen.screenHeight - game.getFontHeight()) / 2 - 3;
                    graphics.setColor(79, 79, 79);
                    graphics.fillRoundRect(boxX - 6, boxY - 6, boxWidth + 12, boxHeight + 12, 0, 0);
                    graphics.setColor(33, 33, 33);
                    graphics.fillRoundRect(boxX - 3, boxY - 3, boxWidth + 6, boxHeight + 6, 0, 0);
                    graphics.setColor(200, 200, 200);
                    graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 0, 0);
                    game.drawText(graphics, cheatMessage, boxX + 3, boxY + 3, GameScreen.leftAnchor);
                    game.drawText(graphics, game.getString(56), GameScreen.centerX, GameScreen.screenHeight, GameScreen.bottomCenterAnchor);
                }
                game.paintOverlay(graphics);
                return;
            }
            case 18: {
                GameFlow.drawTiledBackground(graphics, background);
                // Same sliding box as drawSlideDialog but placed above the bottom label row: its
                // top is screenHeight - boxHeight - fontHeight - 2.
                this.slideOffset -= 20;
                if (this.slideOffset < 0) {
                    this.slideOffset = 0;
                }
                game.setFont(fontFrames);
                int fontH = game.getFontHeight();
                int boxHeight = (fontH + 2 << 1) + fontH * 3;
                if (boxHeight % 2 != 0) {
                    ++boxHeight;
                }
                int boxY = GameScreen.screenHeight - (boxHeight + (fontH + 4));
                boxY += 2;
                graphics.setColor(0);
                graphics.fillRoundRect(this.slideOffset + 1, boxY, GameScreen.screenWidth - 2, boxHeight, 10, 10);
                graphics.setColor(0xFFFFFF);
                graphics.fillRoundRect(this.slideOffset + 2 + 1, boxY + 2, GameScreen.screenWidth - 2 - padding, boxHeight - padding, 5, 5);
                int dialogX = this.slideOffset + (GameScreen.centerX - (dialog.textBlock.getMaxWidth() >> 1));
                int dialogY = GameScreen.screenHeight - ((boxHeight >> 1) + (fontH + 2));
                dialog.drawDialog(graphics, dialogX, dialogY, GameScreen.screenWidth, fontH * 3, 5);
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                game.setFont(fontFrames);
                int keyFontH = game.getFontHeight();
                int keyY = GameScreen.screenHeight - (keyFontH + 4);
                // Labels appear only after the slide ends: strings 2 and 3 while confirming,
                // otherwise string 60 on the left when a demo URL exists and string 5 on the
                // right.
                if (this.slideOffset == 0) {
                    if (BloonsMIDlet.demoUrlSet) {
                        if (confirmPending) {
                            game.drawText(graphics, game.getString(2), 2, keyY + keyFontH + 2, GameScreen.bottomAnchor);
                            game.drawText(graphics, game.getString(3), GameScreen.screenWidth - 2, keyY + keyFontH + 2, GameScreen.rightBottomAnchor);
                            break;
                        }
                        game.drawText(graphics, game.getString(60), 2, keyY + keyFontH + 2, GameScreen.bottomAnchor);
                    }
                    game.drawText(graphics, game.getString(5), GameScreen.screenWidth - 2, keyY + keyFontH + 2, GameScreen.rightBottomAnchor);
                }
                break;
            }
            default: {
                return;
            }
        }
        game.paintOverlay(graphics);
    }

    /**
     * Stamps the column image sixteen times, each screenWidth >> 4 pixels to the right of the
     * last.
     */
    public static void drawTiledBackground(Graphics graphics, Image image) {
        for (int i = 0; i < 16; ++i) {
            BaseCanvas.drawImage(graphics, image, (GameScreen.screenWidth >> 4) * i, 0, GameScreen.leftAnchor);
        }
    }

    private static void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Draws the sliding three-line dialog centred vertically and, once it has stopped, its
     * soft-key labels. Each call moves the box 20 pixels left, so on a 176-pixel screen it settles
     * after nine frames. Label id 73 means no label: a centreKey of 73 shows leftKey and rightKey
     * at the bottom corners instead of a centred label.
     */
    public final void drawSlideDialog(Graphics graphics, int leftKey, int rightKey, int centerKey, int textAlignMode) {
        // The background is redrawn only when GameScreen.screenMode is 0; otherwise the previous frame stays
        // behind the dialog.
        if (GameScreen.screenMode == 0) {
            GameFlow.drawTiledBackground(graphics, background);
        }
        slideOffset -= 20;
        if (slideOffset < 0) {
            slideOffset = 0;
        }
        game.setFont(fontFrames);
        int fontH = game.getFontHeight();
        // Two lines of fontHeight + 2 plus three text lines, rounded up to even: a 13-pixel font
        // gives 30 + 39 = 69, made 70.
        int boxHeight = (fontH + 2 << 1) + fontH * 3;
        if (boxHeight % 2 != 0) {
            ++boxHeight;
        }
        // boxHeight is even, so halving it centres the box exactly on centerY.
        int dialogY = GameScreen.centerY - (boxHeight >> 1);
        graphics.setColor(0);
        graphics.fillRoundRect(slideOffset + 1, dialogY, GameScreen.screenWidth - 2, boxHeight, 10, 10);
        graphics.setColor(0xFFFFFF);
        graphics.fillRoundRect(slideOffset + 2 + 1, dialogY + 2, GameScreen.screenWidth - 2 - padding, boxHeight - padding, 5, 5);
        int dialogX = slideOffset + (GameScreen.centerX - (dialog.textBlock.getMaxWidth() >> 1));
        dialog.drawDialog(graphics, dialogX + 2, GameScreen.centerY, GameScreen.screenWidth - (padding << 2), fontH * 3, textAlignMode);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        game.setFont(fontFrames);
        game.getFontHeight();
        int keyY = GameScreen.screenHeight;
        if (slideOffset != 0) return;
        if (centerKey == 73) {
            if (leftKey != 73) {
                game.drawText(graphics, game.getString(leftKey), 2, keyY, GameScreen.bottomAnchor);
            }
            if (rightKey == 73) return;
            game.drawText(graphics, game.getString(rightKey), GameScreen.screenWidth - 2, keyY, GameScreen.rightBottomAnchor);
            return;
        } else {
            game.drawText(graphics, game.getString(centerKey), GameScreen.centerX, keyY, GameScreen.bottomCenterAnchor);
        }
    }

    /**
     * Toggles blinkOn on stateTime: it turns on once 2000 ms have passed with it off and back off
     * 200 ms later, giving a short flash roughly every two seconds.
     */
    public final void blink() {
        if (System.currentTimeMillis() - stateTime > blinkDelay && !blinkOn) {
            stateTime = System.currentTimeMillis();
            blinkOn = true;
            return;
        } else {
            if (System.currentTimeMillis() - stateTime <= (blinkDelay / 10) || !blinkOn) return;
            stateTime = System.currentTimeMillis();
            blinkOn = false;
        }
    }

    /**
     * Empties the dialog and puts it off-screen right so the next renders slide it in; when a
     * player exists, its slide and GameData.textX are reset as well.
     */
    public final void prepareDialog() {
        dialog.reset();
        slideOffset = GameScreen.screenWidth;
        if (game.player != null) {
            GameData.textX = GameScreen.screenWidth;
        }
        if (game.player == null) return;
        game.player.slideOffset = 0;
    }

    /**
     * Draws iconId at the bottom left and icon 2 at the bottom right.
     */
    public static void drawIcons(Graphics graphics, int iconId) {
        GameFlow.drawIcon(graphics, iconId, true);
        GameFlow.drawIcon(graphics, 2, false);
    }

    /**
     * Id 0 draws nothing; ids 3 and 4 select frames 0 and 1, and other ids index iconFrames
     * directly. Icons keep a 2-pixel margin from the screen edges.
     */
    private static void drawIcon(Graphics graphics, int iconId, boolean isLeft) {
        if (iconId == 0) {
            return;
        }
        switch (iconId) {
            case 2: {
                iconId = 2;
                break;
            }
            case 3: {
                iconId = 0;
                break;
            }
            case 4: {
                iconId = 1;
                break;
            }
        }
        if (isLeft) {
            int iconY = GameScreen.screenHeight - (GameFlow.iconFrames[iconId].getHeightFor(0) + 2);
            GameFlow.iconFrames[iconId].paint(graphics, 2, iconY, 0);
            return;
        } else {
            int iconX = GameScreen.screenWidth - (GameFlow.iconFrames[iconId].getWidthFor(0) + 2);
            GameFlow.iconFrames[iconId].paint(graphics, iconX, GameScreen.screenHeight - (GameFlow.iconFrames[iconId].getHeightFor(0) + 2), 0);
        }
    }

    /**
     * Draws the soft-key labels in the bottom corners, 2 pixels in; id 73 leaves a corner empty.
     */
    public final void drawBottomHints(Graphics graphics, int leftKey, int rightKey) {
        String leftString = null;
        String rightString = null;
        if (leftKey != 73) {
            leftString = game.getString(leftKey);
        }
        if (rightKey != 73) {
            rightString = game.getString(rightKey);
        }
        game.setFont(fontFrames);
        if (leftString != null) {
            game.drawText(graphics, leftString, 2, GameScreen.screenHeight - 2, GameScreen.bottomAnchor);
        }
        if (rightString == null) return;
        game.drawText(graphics, rightString, GameScreen.screenWidth - 2, GameScreen.screenHeight - 2, GameScreen.rightBottomAnchor);
    }

    /**
     * Reads the resource "/" + name + ".txt" and decodes it with the platform's default character
     * encoding, as new String(byte[]) does.
     */
    public static String loadText(String string) {
        String assetPath = new StringBuffer(String.valueOf(string)).append(".txt").toString();
        byte[] byArray = Resources.readBytes(new StringBuffer("/").append(assetPath).toString());
        return new String(byArray);
    }

    /**
     * Handles key 29 per state, mostly returning to the title menu with sound 0 and the menu on
     * the entry that opened the screen being left. Dialog states wait until slideOffset reaches 0.
     */
    private void advanceAfterWait() {
        switch (state) {
            // The sound-off path of the prompt: it mirrors the sound-on branch in handleInput but
            // also drops the splash images and logo and, since state is already 6, lets
            // initAnimator restart the new sprite.
            case 5: {
                if (slideOffset != 0) return;
                GameScreen.soundEnabled = false;
                spriteFrames = null;
                state = 6;
                stateTime = System.currentTimeMillis();
                frameData = Resources.loadSprites(2052);
                dataLoader = Resources.getAppState();
                logo = null;
                dataLoader.setFrames(frameData);
                animator = null;
                animator = new AnimatedSprite(dataLoader);
                Resources.clearCache();
                initAnimator();
                return;
            }
            case 10: {
                state = 7;
                GameScreen.playSound(0);
                // menuFlag picks whether leaving the score list lands on entry 11 or on the scores
                // entry 13; it is cleared either way.
                step = menuFlag ? 11 : 13;
                menuFlag = false;
                return;
            }
            case 8: {
                state = 7;
                GameScreen.playSound(0);
                step = 11;
                return;
            }
            case 12: {
                if (slideOffset != 0) return;
                state = 7;
                GameScreen.playSound(0);
                step = 16;
                return;
            }
            case 16: {
                if (slideOffset != 0) return;
                state = 7;
                GameScreen.playSound(0);
                return;
            }
            case 7: {
                // Key 29 on the menu opens the leave prompt with message 17.
                state = 16;
                GameScreen.stopSound();
                prepareDialog();
                dialog.show(17, (GameScreen.screenWidth << 1) / 3, messageY);
                return;
            }
            case 14: {
                state = 7;
                GameScreen.playSound(0);
                step = 15;
                return;
            }
            case 11: {
                // With GameData.menuOpen set the page stays as state 11 and only screenMode and
                // step change, to 1 and 41.
                if (GameData.menuOpen) {
                    GameScreen.screenMode = 1;
                    step = 41;
                    return;
                } else {
                    state = 7;
                    GameScreen.playSound(0);
                    step = 14;
                }
                return;
            }
            case 18: {
                // Key 29 during confirmation replaces it with message 58 and ends the
                // confirmation; otherwise it frees the intro data and returns to the menu on entry
                // 11.
                if (confirmPending) {
                    if (slideOffset != 0) return;
                    confirmPending = false;
                    state = 18;
                    prepareDialog();
                    dialog.show(58, GameScreen.screenWidth - (game.flow.padding << 2), messageY);
                    return;
                } else {
                    if (slideOffset != 0) return;
                    unloadLoader();
                    GameScreen.playSound(0);
                    state = 7;
                    step = 11;
                }
                return;
            }
        }
    }

    /**
     * Passes a direction to the current screen: true for keys 1 and 50, false for 6 and 56. The
     * menu records it in hasFocus and ticks, leaving updateState to move the entry; the grid
     * receives key 1 or 6, and dialog states 11, 12, 14 and 18 move their selection.
     */
    private void onAction(boolean bl) {
        if (bl) {
            switch (state) {
                case 7: {
                    titleMenu.hasFocus = bl;
                    titleMenu.tick();
                    return;
                }
                case 8: {
                    levelSelect.handleKey(1);
                    return;
                }
                case 18: {
                    dialog.moveSelection(bl);
                    return;
                }
                case 14: {
                    dialog.moveSelection(bl);
                    return;
                }
                case 12: {
                    dialog.moveSelection(bl);
                    return;
                }
                case 11: {
                    dialog.moveSelection(bl);
                    return;
                }
            }
            return;
        }
        switch (state) {
            case 7: {
                titleMenu.hasFocus = bl;
                titleMenu.tick();
                return;
            }
            case 8: {
                levelSelect.handleKey(6);
                return;
            }
            case 18: {
                dialog.moveSelection(bl);
                return;
            }
            case 14: {
                dialog.moveSelection(bl);
                return;
            }
            case 12: {
                dialog.moveSelection(bl);
                return;
            }
            case 11: {
                dialog.moveSelection(bl);
                return;
            }
        }
    }

    /**
     * Draws a white, black-outlined bar one font height tall across the top of the screen and
     * writes the string at xPos on it.
     */
    public final void drawLabel(Graphics graphics, int stringId, int xPos) {
        game.setFont(fontFrames);
        String string = game.getString(stringId);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(2, 1, GameScreen.screenWidth - 4, game.getFontHeight() - 1);
        graphics.setColor(0);
        graphics.drawRect(2, 1, GameScreen.screenWidth - 4, game.getFontHeight() - 1);
        game.drawText(graphics, string, xPos, 1, GameScreen.topAnchor);
    }

    /**
     * Maps a locale id in step to its tag; any other step value leaves forcedLocale unchanged.
     */
    private void applyLocale() {
        switch (step) {
            case 8196: {
                BloonsMIDlet.forcedLocale = "en-US";
                return;
            }
            case 8197: {
                BloonsMIDlet.forcedLocale = "fr-FR";
                return;
            }
            case 8198: {
                BloonsMIDlet.forcedLocale = "it-IT";
                return;
            }
            case 8199: {
                BloonsMIDlet.forcedLocale = "de-DE";
                return;
            }
            case 8200: {
                BloonsMIDlet.forcedLocale = "es-ES";
                return;
            }
        }
    }

    /**
     * Frees the intro frame data and loader as well as everything clearCaches drops.
     */
    private void unloadLoader() {
        clearCaches();
        frameData = null;
        dataLoader = null;
    }

    /**
     * Drops the splash images, logo and animator; a state that paints one of them must load it
     * again first, as state 19 does for spriteFrames.
     */
    private void clearCaches() {
        spriteFrames = null;
        logo = null;
        animator = null;
    }

    /**
     * Static accessor for the host screen of a given flow.
     */
    static GameScreen getGame(GameFlow gameFlow) {
        return gameFlow.game;
    }

}
