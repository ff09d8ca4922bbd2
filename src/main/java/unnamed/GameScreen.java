/*
 * Drives the game canvas: lifecycle state changes, per-frame input and update, painting, sound
 * control and an optional subscription check over HTTP. update() reads keys and advances either
 * the GameFlow (screenMode 0) or the GameData player (screenMode 1), and paint() draws the
 * matching view. A continue prompt and the subscription screens take precedence over both in
 * update() and paint(). Static fields for screen size, anchors, sound and subscription progress
 * are shared across calls, and onResponse records the HTTP result for update() to act on.
 */
package unnamed;

import game.BloonsMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas
{
    public static int screenWidth = 128;
    public static int screenHeight = 160;
    /**
     * Computed once at class load from the initial size, so later changes to screenWidth or
     * screenHeight do not move the centre.
     */
    public static int centerX = screenWidth >> 1;
    public static int centerY = screenHeight >> 1;
    public static int topAnchor = Graphics.HCENTER | Graphics.TOP;
    public static int leftAnchor = Graphics.LEFT | Graphics.TOP;
    public static int rightAnchor = Graphics.RIGHT | Graphics.TOP;
    public static int bottomAnchor = Graphics.LEFT | Graphics.BOTTOM;
    public static int rightBottomAnchor = Graphics.RIGHT | Graphics.BOTTOM;
    public static int bottomCenterAnchor = Graphics.HCENTER | Graphics.BOTTOM;
    /**
     * Picks what update() and paint() drive: 0 the GameFlow, 1 the GameData player; any other
     * value drives neither.
     */
    public static byte screenMode = 0;
    private static SoundPlayer soundPlayer;
    public GameFlow flow;
    /**
     * Last sound given to playSound other than 3, replayed on state 5 or when the prompt closes.
     */
    private static int pendingSound;
    /**
     * Set by playSound and cleared by stopSound; the resume paths replay pendingSound only while
     * it is true.
     */
    private static boolean musicPlaying = false;
    public GameData player;
    public boolean drawBackground = true;
    public BloonsMIDlet midlet;
    public static boolean soundEnabled = false;
    public String subscriptionUrl;
    /**
     * While true, update() only waits for the dismiss key and paint() draws only the prompt.
     */
    private boolean showingPrompt;
    private boolean firstShow;
    /**
     * Subscription screen: 1 while validating, 2 for an invalid subscription, 3 when launching.
     */
    private static int subscriptionState = 1;
    private static boolean subscriptionValid = false;
    /**
     * 0 before the request is sent, 1 while waiting, 2 once onResponse has run.
     */
    private int responseState = 0;

    /**
     * Guards the one-time locale load that paint() performs for the prompt.
     */
    private boolean resourcesLoaded = false;
    /**
     * Kept within 0..100 by raiseMusicVolume and lowerMusicVolume.
     */
    private static int musicVolume;
    
    public GameScreen(BloonsMIDlet m)
    {
        super(m);
        midlet = m;
        responseState = 0;
    }

	
    /**
     * Handles a lifecycle state code, then always passes it to BaseCanvas: 0 builds the flow and,
     * outside screenMode 0, the player; 1 stops play and sound; 3 saves scores; 5 resumes timing
     * and music. State 2 and unhandled codes only reach the superclass.
     */
    public final void onStateChange(final int state)
    {
        if(state==0){
            showingPrompt= false;
        this.firstShow= true;
        this.clearInput();
        this.loadAssets();
        
		if (GameScreen.screenMode != 0){
                    // Outside screenMode 0 the flow runs ten load steps and sets up its screens
                    // before the locale strings load and the player is created.
                    this.flow = new GameFlow(this);
                    for (int n = 0; n < 10; ++n) {
                    this.flow.loadStep();
                    }
                    this.flow.initScreens();
                    // A language other than these five loads no locale here.
                    if (BloonsMIDlet.language.equals("en")) {
                        this.loadLocale(8196);
                    }
                    else if (BloonsMIDlet.language.equals("fr")) {
                        this.loadLocale(8197);
                    }
                    else if (BloonsMIDlet.language.equals("de")) {
                        this.loadLocale(8199);
                    }
                    else if (BloonsMIDlet.language.equals("es")) {
                        this.loadLocale(8200);
                    }
                    else if (BloonsMIDlet.language.equals("it")) {
                        this.loadLocale(8198);
                    }
                    this.player = new GameData(this, 5126);
		}
		else{
                    flow = new GameFlow(this);
                }
        }
        else if(state==1){
            if (GameScreen.screenMode == 1) {
                // A charge in progress is dropped and the guide reset to its minimum length, so no
                // shot stays half-charged.
                Config.keyHeld = false;
                if (this.player != null && this.player.round != null && this.player.round.charging) {
                    this.player.round.charging = false;
                    this.player.round.guideLength = this.player.round.guideMinLength;
                }
                // The menu opens only in normal play: not failed, paused, in a tutorial step,
                // finished, already in the menu or in demo mode.
                if (!Config.isLevelFailed() && !Config.isPaused() && Config.tutorialStep == 0 && !Config.isLevelDone() && !GameData.menuOpen && !Config.demoMode) {
                    stopSound();
                    GameData.menuOpen = true;
                    this.player.slideOffset = 0;
                    this.flow.step = 39;
            	}
			}  
            if (soundPlayer != null) {
                soundPlayer.stop();
                soundPlayer.setLooped(false);
            }
            // Nothing in this class clears firstShow, so after state 0 every state 1 raises the
            // continue prompt.
            if (this.firstShow) {
                this.showingPrompt= true;
            }
        }
        else if(state==2){
        }
        else{
            if (state==5){
                // Restarts the flow's state timer at the moment of resuming while the flow is in
                // state 1 or 3.
                if (GameScreen.screenMode == 0 && (this.flow.state == 1 || this.flow.state == 3)) {
                    this.flow.stateTime = System.currentTimeMillis();
                }
                // Sounds 1 and 2 are not resumed, and nothing resumes while the prompt is up;
                // closing the prompt resumes it instead.
                if (musicPlaying && pendingSound != 1 && pendingSound != 2 && !this.showingPrompt) {
                    playSound(pendingSound);
                }
            }
            else{
                if (state==3) {
                    // Outside the subscription check the player is stopped and high scores saved.
                    if (!BloonsMIDlet.subscriptionActive) {
                        soundPlayer.stop();
                    }
                    if (this.flow != null && this.flow.highScores != null && !BloonsMIDlet.subscriptionActive) {
                        this.flow.highScores.save();
                    }
                }
            }
        }
	super.onStateChange(state);
    }
	
	/**
	 * Runs once per frame in two phases, input then state update, and ends by stepping
	 * frameCounter through 0..5.
	 */
	public final void update() {
            this.beginFrame();
            Config.fireLocked = false;
        int key = 0;
        if (!this.showingPrompt && BloonsMIDlet.subscriptionActive) {
            // while validating, keys only matter on the invalid subscription screen
            if (subscriptionState == 2 && (this.isHeld((byte) 29) || this.isHeld((byte) 3))) {
                this.skipToLaunch();
            }
        }
        else {
            if (!this.showingPrompt) {
                if (GameScreen.screenMode == 0) {
                    this.flow.handleInput();
                }
                else if (GameScreen.screenMode == 1) {
                    // Only the first match in this chain is taken, so a key earlier in the list
                    // masks later ones pressed the same frame; holding 16 with the cheat on and no
                    // demo runs an extra player update instead.
                    if (this.isHeld((byte) 16) && !Config.demoMode && GameFlow.cheatActive) {
                        this.player.update();
                    }
                    else if (this.isHeld((byte) 8)) {
                        key = 8;
                    }
                    else if (this.isHeld((byte) 21)) {
                        key = 21;
                    }
                    else if (this.isHeld((byte) 27)) {
                        key = 27;
                    }
                    else if (this.isHeld((byte) 29)) {
                        key = 29;
                    }
                    else if (this.isHeld((byte) 10)) {
                        key = 10;
                    }
                    else if (this.isHeld((byte) 3)) {
                        key = 3;
                    }
                    else if (this.isKeyDown((byte) 2)) {
                        key = 2;
                    }
                    else if (this.isKeyDown((byte) 20)) {
                        key = 20;
                    }
                    else if (this.isKeyDown((byte) 1)) {
                        key = 1;
                    }
                    else if (this.isHeld((byte) 18)) {
                        key = 18;
                    }
                    else if (this.isKeyDown((byte) 6)) {
                        key = 6;
                    }
                    else if (this.isHeld((byte) 24)) {
                        key = 24;
                    }
                    else if (this.isKeyDown((byte) 5)) {
                        key = 5;
                    }
                    else if (this.isKeyDown((byte) 22)) {
                        key = 22;
                    }
                    else if (this.isKeyDown((byte) 8)) {
                        // A fresh press of 8 or 21 that is not yet held sets fireLocked, which the
                        // top of the next update() clears.
                        key = 8;
                        Config.fireLocked = true;
                    }
                    else if (this.isKeyDown((byte) 21)) {
                        key = 21;
                        Config.fireLocked = true;
                    }
                    // Releases win: the first released key in this list goes to onKey, and only
                    // when nothing was released is the chosen key, or 0 if none, passed to
                    // keyPressed.
                    if (this.isReleased((byte) 1)) {
                        this.player.onKey((byte) 1);
                    }
                    else if (this.isReleased((byte) 18)) {
                        this.player.onKey((byte) 18);
                    }
                    else if (this.isReleased((byte) 6)) {
                        this.player.onKey((byte) 6);
                    }
                    else if (this.isReleased((byte) 24)) {
                        this.player.onKey((byte) 24);
                    }
                    else if (this.isReleased((byte) 2)) {
                        this.player.onKey((byte) 2);
                    }
                    else if (this.isReleased((byte) 20)) {
                        this.player.onKey((byte) 20);
                    }
                    else if (this.isReleased((byte) 5)) {
                        this.player.onKey((byte) 5);
                    }
                    else if (this.isReleased((byte) 22)) {
                        this.player.onKey((byte) 22);
                    }
                    else if (this.isReleased((byte) 29)) {
                        this.player.onKey((byte) 29);
                    }
                    else if (this.isReleased((byte) 27)) {
                        System.out.println("in key released of canvas");
                        this.player.onKey((byte) 27);
                    }
                    else if (this.isReleased((byte) 16)) {
                        this.player.onKey((byte) 16);
                    }
                    else if (this.isReleased((byte) 8)) {
                        this.player.onKey((byte) 8);
                    }
                    else if (this.isReleased((byte) 21)) {
                        this.player.onKey((byte) 21);
                    }
                    else {
                        this.player.keyPressed((byte) key);
                    }
                }
            }
            // The prompt closes only on release of 21 or 8, and music resumes here unless the menu
            // is open.
            if (this.showingPrompt && (this.isReleased((byte) 21) || this.isReleased((byte) 8))) {
                this.clearInput();
                this.showingPrompt= false;
                if (musicPlaying && pendingSound != 1 && pendingSound != 2 && !GameData.menuOpen) {
                    playSound(pendingSound);
                }
            }
        }
		
        if (!this.showingPrompt) {
            if (BloonsMIDlet.subscriptionActive) {
                // State 1 sends the request once, waits while responseState is 1, then moves to 3
                // or 2 by subscriptionValid; state 3 hands over to resetSubscription; state 2
                // waits for the exit keys handled above.
                switch (subscriptionState) {                    
                    case 1: {
                        if (this.responseState != 1) {
                            if (this.responseState == 0) {
                                this.responseState = 1;
                                this.postRequest(this.subscriptionUrl, "Content-Type: application/x-www-form-urlencoded\r\nConnection: close\r\n");
                            }
                            if (this.responseState == 2) {
                                if (subscriptionValid) {
                                    subscriptionState = 3;
                                    break;
                                }
                               subscriptionState= 2;
                            }
                        }
                        break;
                    }
                    case 3: {
                        BloonsMIDlet.resetSubscription();
                        break;
                    }
                }
            }
            else if (GameScreen.screenMode == 0) {
                this.flow.updateState();
            }
            else if (GameScreen.screenMode == 1) {
                this.player.update();
            }
        }
        // With six steps, frameCounter drives the validating dots and the banner blink.
        if (++Config.frameCounter >= 6) {
            Config.frameCounter = 0;
        }
    }
    
    
    /**
     * The player is created once and shared statically; channels and looping are reapplied on
     * every call.
     */
    public final void initSound(){
        if (soundPlayer == null) {
            soundPlayer = new SoundPlayer2(this);
        }
        soundPlayer.setChannel(0, 8194, -1);
        soundPlayer.setChannel(2, 8193, 1);
        soundPlayer.setChannel(1, 8195, 1);
        soundPlayer.setChannel(3, 8195, 1);
        soundPlayer.setChannel(4, 8192, 1);
        soundPlayer.setLooped(true);
		
    }
	
   
	
    /**
     * Draws one view in priority order: the prompt, then the subscription screens, then the flow
     * or player by screenMode.
     */
    public final void paint(final Graphics g) {
	
        String firstLine;
        String secondLine;
        if (this.drawBackground) 
        { g.setColor(0); g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight); }
		
        if (this.showingPrompt) {
            g.setColor(0);
            BaseCanvas.fillRect(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            g.setColor(16777215);
            if (GameFlow.banner != null) {
                // The locale loads here once, guarded by resourcesLoaded, and the resource cache
                // is cleared after it.
                if (!this.resourcesLoaded) {
                    if (BloonsMIDlet.language.equals("en")) {
                        this.loadLocale(8196);
                    }
                    else if (BloonsMIDlet.language.equals("fr")) {
                        this.loadLocale(8197);
                    }
                    else if (BloonsMIDlet.language.equals("de")) {
                        this.loadLocale(8199);
                    }
                    else if (BloonsMIDlet.language.equals("es")) {
                        this.loadLocale(8200);
                    }
                    else if (BloonsMIDlet.language.equals("it")) {
                        this.loadLocale(8198);
                    }
                    Resources.clearCache();
                    this.resourcesLoaded = true;
                }
                firstLine = this.getString(54);
                secondLine = this.getString(55);
            }
            else {
                // Fixed English text is used when GameFlow.banner is null.
                firstLine = "Press 5";
                secondLine = "to continue";
            }
            this.setFont(GameFlow.fontFrames);
            // The first line sits one font height above the centre and the second starts at it, so
            // the pair straddles the middle.
            this.drawText(g, firstLine, GameScreen.centerX, GameScreen.centerY - this.getFontHeight(), GameScreen.topAnchor);
            this.drawText(g, secondLine, GameScreen.centerX, GameScreen.centerY, GameScreen.topAnchor);
            return;
        }
		
        if (BloonsMIDlet.subscriptionActive) {
            final int n;
            g.setFont(Font.getFont(0, 0, 8));
            g.setColor(0);
            g.fillRect(0, 0,GameScreen.screenWidth, GameScreen.screenHeight);
            g.setColor(16777215);
            n = g.getFont().getHeight();
            // The one-dot width fixes the left edge, so added dots grow the line rightward without
            // shifting it.
            final int stringWidth = g.getFont().stringWidth("Validating subscription .");
            switch (subscriptionState) {
                case 1: {
                    // frameCounter 0-1 shows one dot, 2-3 two and 4-5 three, cycling every six
                    // frames.
                    if (Config.frameCounter == 0 || Config.frameCounter == 1) {
                        g.drawString("Validating subscription .", GameScreen.centerX - (stringWidth >> 1), GameScreen.centerY - n, GameScreen.leftAnchor);
                        break;
                    }
                    if (Config.frameCounter == 2 || Config.frameCounter == 3) {
                        g.drawString("Validating subscription ..", GameScreen.centerX - (stringWidth >> 1), GameScreen.centerY - n, GameScreen.leftAnchor);
                        break;
                    }
                    g.drawString("Validating subscription ...", GameScreen.centerX - (stringWidth >> 1), GameScreen.centerY - n, GameScreen.leftAnchor);
                    break;
                }
                case 2: {
                    g.drawString("Invalid subscription", GameScreen.centerX, GameScreen.centerY - n, GameScreen.topAnchor);
                    g.drawString("Please go to your", GameScreen.centerX, GameScreen.centerY, GameScreen.topAnchor);
                    g.drawString("account to renew", GameScreen.centerX, GameScreen.centerY + n, GameScreen.topAnchor);
                    // Anchored to the bottom-right corner of the screen.
                    g.drawString("(#)Exit", GameScreen.screenWidth, GameScreen.screenHeight, GameScreen.rightBottomAnchor);
                    break;
                }
                case 3: {
                    g.drawString("Launching application", GameScreen.centerX, GameScreen.centerY - n, GameScreen.topAnchor);
                    break;
                }
            }
        }
        else if (GameScreen.screenMode == 0) {
            this.flow.render(g);
        }
        else if (GameScreen.screenMode == 1) {
            this.player.paint(g);
        }
	
	}
	
    /**
     * Saves high scores when the subscription check is off, then runs the state 3 handling of
     * onStateChange.
     */
    public final void skipToLaunch() {
        if (this.flow != null && this.flow.highScores != null && !BloonsMIDlet.subscriptionActive) {
            this.flow.highScores.save();
            
        }
        this.onStateChange(3);
    }
    
    /**
     * Sound 1 is ignored outside screenMode 1, and sound 3 is never stored as pendingSound, so it
     * is not replayed; with sound disabled only pendingSound changes. Any exception is caught and
     * printed, so a failing call only skips playback.
     */
    public static void playSound(int sound) {
                
        try {
            if (GameScreen.screenMode != 1 && sound == 1) {
                return;
            }
            if (sound != 3) {
                GameScreen.pendingSound = sound;
            }
            System.out.println("vol is " + soundPlayer.getVolume());
            if (!GameScreen.soundEnabled) {
                return;
            }
            // The current sound stops first so only one plays; stopSound clears musicPlaying,
            // which is set again right after.
            GameScreen.stopSound();
            GameScreen.musicPlaying = true;
            soundPlayer.setLooped(true);
            if (sound == 0) {
                soundPlayer.play(sound);
                return;
            }
            soundPlayer.play(sound);
            return;
        }
        catch (Exception ex) {
            System.out.println("error while playing the sound " + ex);
            return;
        }
    }
    
    /**
     * Clearing musicPlaying keeps the resume paths from replaying pendingSound until playSound
     * runs again.
     */
    public static void stopSound() {
        try {
            GameScreen.musicPlaying = false;
            soundPlayer.stop();
            soundPlayer.setLooped(false);
            
        }
        catch (Exception ex) {
            System.out.println("error while stopping the sound " + ex);
        }
    }
	
    public static void raiseMusicVolume() {
        // Steps of 30 capped at 100: 90 becomes 100, not 120.
        if ((GameScreen.musicVolume += 30) > 100) {
            GameScreen.musicVolume = 100;
        }
        GameScreen.soundPlayer.applyVolume();
    }
    
    public static void lowerMusicVolume() {
        // Steps of 30 floored at 0: 20 becomes 0, not -10.
        if ((GameScreen.musicVolume -= 30) < 0) {
            GameScreen.musicVolume = 0;
        }
        GameScreen.soundPlayer.applyVolume();
    }
     
    /**
     * Draws only in BloonsMIDlet demo mode: a box three pixels wider than string 64 with the text
     * at (2, 1), its border red for frames 0-2 of each six-frame cycle and black for 3-5.
     */
    public final void paintSubscriptionBanner(final Graphics graphics) {
        int stringWidth = 0;
        int lineHeight = 0;
        if (!BloonsMIDlet.demoMode) {
            return;
        }
        final String string = this.getString(64);
        this.setFont(GameFlow.fontFrames);
        stringWidth = this.getStringWidth(string) + 3;
        lineHeight = this.getFontHeight();
        
        graphics.setColor(16574182);
		
        BaseCanvas.fillPanel(graphics, 0, 0, stringWidth, lineHeight, 0, 0);
        // the border blinks red for the first frames of each cycle
        if (Config.frameCounter == 0 || Config.frameCounter == 1 || Config.frameCounter == 2) {
            graphics.setColor(16711680);
        }
        else {
            graphics.setColor(0);
        }
        BaseCanvas.drawRoundRect(graphics, 0, 0, stringWidth - 1, lineHeight, 0, 0);
        this.drawText(graphics, string, 2, 1, GameScreen.leftAnchor);
    }
    
	
    public final void paintOverlay(Graphics g) {
        paintSubscriptionBanner(g);
    }

    /**
     * A negative code or a body of X marks the subscription invalid, only the one exact accepted
     * body marks it valid, and any other body leaves subscriptionValid as it was; responseState 2
     * then lets update() choose the next screen.
     */
    public final void onResponse(int responseCode, byte[] body) {
        if (responseCode < 0) {
            subscriptionValid = false;
        } else {
            // new String(byte[]) decodes with the platform default encoding.
            String response = new String(body);
            if ("X".equals(response)) {
                subscriptionValid = false;
            } else if ("S20500101".equals(response)) {
                subscriptionValid = true;
            }
        }

        this.responseState = 2;
   		
    }

}
