/*
 * A full-screen canvas that runs its own frame loop on a thread started by the first showNotify.
 * Each pass calls the subclass's update, repaints, services the repaint, lets the sound player run
 * and then sleeps to hold about 50 ms a frame. Key events arrive on the UI thread and are latched
 * per frame by beginFrame under the same lock. Save data goes through static cursor fields into
 * record 1 of the "save" store, and HTTP requests are handed to a DownloadThread that reports back
 * through onResponse.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas with its own game loop: key state latched once per frame, text through a
 * GlyphFont and the string tables, drawing helpers, the save record, the HTTP hand-off and the
 * sound flags.
 */
public abstract class BaseCanvas extends Canvas implements Runnable
{
    /**
     * Used to end the MIDlet on state 3 and to pass URLs to the platform.
     */
    private MIDlet host;
    /**
     * Null until the first showNotify, so later shows only report state 5 instead of starting a
     * second loop.
     */
    private Thread loop;
    /**
     * Cleared from other threads by onStateChange(3) or shutdown; the loop sees it only after
     * finishing the frame in progress.
     */
    private volatile boolean running;
    /**
     * Milliseconds the last frame took; T9Input counts its multi-tap timeout down by it.
     */
    public int frameTime = 50;

    // keys as the events leave them, and as latched by beginFrame for the frame
    private boolean[] keyDown = new boolean[32];
    /**
     * These collect events between two beginFrame calls, so a press and release inside one frame
     * leave pressed and released both true for that frame while held is false.
     */
    private boolean[] downEvents = new boolean[32];
    private boolean[] upEvents = new boolean[32];
    private boolean[] held = new boolean[32];
    private boolean[] pressed = new boolean[32];
    private boolean[] released = new boolean[32];

    /**
     * Measuring and drawing both go through GlyphFont.sharedChars, a static buffer that each call
     * overwrites.
     */
    private GlyphFont font = new GlyphFont();
    /**
     * Stays empty until loadLocale succeeds, so getString before that throws
     * ArrayIndexOutOfBoundsException.
     */
    private String[] strings = new String[0];

    /**
     * Read cursor for readInt and readString; the caller sets the array and resets the index
     * before reading.
     */
    static byte[] recordStore;
    static int recordIndex;
    /**
     * Write cursor for writeInt and writeString; the caller must size the buffer for every write
     * and reset the offset first.
     */
    static byte[] writeBuffer;
    static int writeOffset;

    DownloadThread downloadThread;

    SoundPlayer2 soundPlayer;
    boolean soundOn;
    boolean deviceMode;
    boolean musicBlocked;
    boolean musicReady;

    public BaseCanvas(MIDlet m)
    {
        host = m;
        // Full-screen mode makes getWidth and getHeight, read later by loadAssets, cover the whole
        // display.
        setFullScreenMode(true);
    }

    public abstract void update();

    /**
     * 0 started, 1 hidden, 3 ended (the MIDlet is destroyed), 5 shown again.
     */
    public void onStateChange(int state)
    {
        // Only state 3 acts here; 0, 1 and 5 do nothing in this class.
        if (state == 3) {
            running = false;
            if (soundPlayer != null) {
                soundPlayer.close2();
            }
            host.notifyDestroyed();
        }
    }

    public final void run()
    {
        onStateChange(0);
        long last = System.currentTimeMillis();
        while (running) {
            update();
            repaint();
            serviceRepaints();
            if (soundPlayer != null) {
                soundPlayer.run();
            }
            // The sleep fills the rest of a 50 ms frame: work taking 12 ms sleeps 38 ms, and work
            // taking 70 ms still sleeps 1 ms so other threads get a turn.
            pauseFrame(Math.max(1, 50 - (int) (System.currentTimeMillis() - last)));
            long now = System.currentTimeMillis();
            // Measured from the end of the last frame, so frameTime includes the sleep and is
            // usually 50 or more.
            frameTime = (int) (now - last);
            last = now;
        }
    }

    public void showNotify()
    {
        if (loop == null) {
            running = true;
            loop = new Thread(this);
            loop.start();
        } else {
            onStateChange(5);
        }
    }

    public void hideNotify()
    {
        onStateChange(1);
    }

    public final void shutdown(int state)
    {
        // Cleared before the state callback so the loop stops whatever state is passed.
        running = false;
        onStateChange(state);
    }

    final void loadAssets()
    {
        GameScreen.screenWidth = getWidth();
        GameScreen.screenHeight = getHeight();
        GameScreen.centerX = GameScreen.screenWidth >> 1;
        GameScreen.centerY = GameScreen.screenHeight >> 1;
    }

    /**
     * Digits 0-9 are keys 16-25, '*' 10, '#' 3, the soft keys 27 and 29; the rest go by game
     * action: up 1, left 2, right 5, down 6, fire 8.
     */
    private int keyNumber(int keyCode)
    {
        // Relies on KEY_NUM0 to KEY_NUM9 being consecutive codes: '5' becomes 16 + 5 = 21.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 16 + keyCode - KEY_NUM0;
        }
        switch (keyCode) {
            case KEY_STAR:
                return 10;
            case KEY_POUND:
                return 3;
            // Raw codes -6 and -7 are taken as the soft keys before game actions are consulted.
            case -6:
                return 27;
            case -7:
                return 29;
        }
        int action;
        try {
            // getGameAction can throw for codes the device does not know; those keys become 0.
            action = getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
        switch (action) {
            case UP:
                return 1;
            case LEFT:
                return 2;
            case RIGHT:
                return 5;
            case DOWN:
                return 6;
            case FIRE:
                return 8;
        }
        // Slot 0 collects every unmapped key, and beginFrame never latches slot 0, so such keys
        // never read as held, pressed or released.
        return 0;
    }

    /**
     * Synchronized with beginFrame so an event cannot land between the copy and the clear and be
     * lost.
     */
    protected synchronized void keyPressed(int keyCode)
    {
        int k = keyNumber(keyCode);
        keyDown[k] = true;
        downEvents[k] = true;
    }

    protected synchronized void keyReleased(int keyCode)
    {
        int k = keyNumber(keyCode);
        keyDown[k] = false;
        upEvents[k] = true;
    }

    /**
     * Latches the key events since the last frame.
     */
    final synchronized void beginFrame()
    {
        // Starts at 1 to skip the unmapped-key slot.
        for (int k = 1; k < keyDown.length; k++) {
            held[k] = keyDown[k];
            pressed[k] = downEvents[k];
            released[k] = upEvents[k];
            downEvents[k] = false;
            upEvents[k] = false;
        }
    }

    final boolean isHeld(byte k)
    {
        // k must be 0 to 31; no bounds check is made.
        return held[k];
    }

    /**
     * The key went down since the last frame.
     */
    final boolean isKeyDown(byte k)
    {
        return pressed[k];
    }

    final boolean isReleased(byte k)
    {
        return released[k];
    }

    final synchronized void clearInput()
    {
        // Also drops any events not yet latched, so a key held through this call must be pressed
        // again to register.
        for (int k = 0; k < keyDown.length; k++) {
            keyDown[k] = downEvents[k] = upEvents[k] = held[k] = pressed[k] = released[k] = false;
        }
    }

    /**
     * Null frames leave the system font.
     */
    final void setFont(TileFrame[] frames)
    {
        font.setGlyphs(frames);
    }

    final GlyphFont getFontData()
    {
        return font;
    }

    final int getFontHeight()
    {
        return font.getHeight();
    }

    final int getStringWidth(String s)
    {
        GlyphFont.copyToCharBuffer(s, 0, s.length());
        return font.measureWidth(GlyphFont.sharedChars, 0, s.length());
    }

    final void drawText(Graphics g, String s, int x, int y, int anchor)
    {
        GlyphFont.copyToCharBuffer(s, 0, s.length());
        font.drawText(g, GlyphFont.sharedChars, 0, s.length(), x, y, anchor);
    }

    final void drawNumber(Graphics g, int n, int x, int y, int anchor)
    {
        drawText(g, String.valueOf(n), x, y, anchor);
    }

    /**
     * A string table is a count (unsigned short) and that many UTF strings.
     */
    final void loadLocale(int id)
    {
        try {
            // Any failure keeps the previous table, since strings is replaced only after every
            // entry has been read.
            DataInputStream in = Resources.openStream(id);
            String[] table = new String[in.readUnsignedShort()];
            for (int i = 0; i < table.length; i++) {
                table[i] = in.readUTF();
            }
            strings = table;
        } catch (Exception e) {
        }
    }

    final String getString(int n)
    {
        return strings[n];
    }

    static void fillRect(Graphics g, int x, int y, int w, int h)
    {
        g.fillRect(x, y, w, h);
    }

    static void fillPanel(Graphics g, int x, int y, int w, int h, int arcW, int arcH)
    {
        g.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    static void drawRoundRect(Graphics g, int x, int y, int w, int h, int arcW, int arcH)
    {
        g.drawRoundRect(x, y, w, h, arcW, arcH);
    }

    /**
     * A white box with a black frame; its dark shadow is offset by (dx, dy).
     */
    static void drawShadowPanel(Graphics g, int x, int y, int w, int h, int dx, int dy)
    {
        // The caller's colour is restored at the end.
        int color = g.getColor();
        g.setColor(0x404040);
        g.fillRect(x + dx, y + dy, w, h);
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        // drawRect covers w + 1 by h + 1 pixels, so the frame reaches one pixel past the white
        // fill on the right and bottom.
        g.drawRect(x, y, w, h);
        g.setColor(color);
    }

    static void drawCursor(Graphics g, int x, int y, int w, int h)
    {
        g.fillRect(x, y, w, h);
    }

    static void drawHLine(Graphics g, int y, int x2, int y2)
    {
        // The line always starts at x = 3.
        g.drawLine(3, y, x2, y2);
    }

    static void drawImage(Graphics g, Image img, int x, int y, int anchor)
    {
        g.drawImage(img, x, y, anchor);
    }

    static void drawPixels(Graphics g, int[] argb, int offset, int scan, int x, int y, int w, int h)
    {
        // Alpha is processed, so transparent pixels leave the background showing.
        g.drawRGB(argb, offset, scan, x, y, w, h, true);
    }

    static void copyRegion(Image img, int[] argb, int scan, int x, int y, int w, int h)
    {
        img.getRGB(argb, 0, scan, x, y, w, h);
    }

    static void drawTiledBackground(Graphics g, int w, int h)
    {
        g.setColor(0x3A7BD5);
        g.fillRect(0, 0, w, h);
    }

    static void appendNumber(StringBuffer sb, int n)
    {
        sb.append(n);
    }

    /**
     * The saved bytes, or null when nothing was saved.
     */
    static byte[] openRecordStore()
    {
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            // Only record 1 is read; in a fresh store the first addRecord gets id 1, which
            // saveBuffer relies on.
            byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    static int readInt()
    {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            // Big-endian: bytes 00 00 01 2C read as 300.
            v = v << 8 | recordStore[recordIndex++] & 0xFF;
        }
        return v;
    }

    /**
     * A length (two bytes) and that many chars of two bytes; zeros read as "".
     */
    static String readString()
    {
        // Same layout as writeString writes: length high byte first, then each char as two bytes
        // high first.
        int len = (recordStore[recordIndex++] & 0xFF) << 8 | recordStore[recordIndex++] & 0xFF;
        StringBuffer sb = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            sb.append((char) ((recordStore[recordIndex++] & 0xFF) << 8 | recordStore[recordIndex++] & 0xFF));
        }
        return sb.toString();
    }

    static void writeInt(int v)
    {
        for (int shift = 24; shift >= 0; shift -= 8) {
            // Writes big-endian, the order readInt reads back.
            writeBuffer[writeOffset++] = (byte) (v >> shift);
        }
    }

    static void writeString(String s)
    {
        // The length must fit in 16 bits for readString to read it back.
        writeBuffer[writeOffset++] = (byte) (s.length() >> 8);
        writeBuffer[writeOffset++] = (byte) s.length();
        for (int i = 0; i < s.length(); i++) {
            writeBuffer[writeOffset++] = (byte) (s.charAt(i) >> 8);
            writeBuffer[writeOffset++] = (byte) s.charAt(i);
        }
    }

    static void saveBuffer(byte[] data)
    {
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            // Overwrites record 1 when present, otherwise adds the first record, which becomes id
            // 1.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    final void postRequest(String url, String headers)
    {
        // The fields are set before start so the new thread sees them.
        DownloadThread thread = new DownloadThread();
        thread.owner = this;
        thread.url = url;
        thread.headers = headers;
        // Only the newest request is kept here; an earlier thread keeps running.
        downloadThread = thread;
        thread.start();
    }

    static void deliverResponse(BaseCanvas owner, int code, byte[] body)
    {
        // Runs onResponse on whichever thread calls this, not on the loop thread.
        owner.onResponse(code, body);
    }

    public abstract void onResponse(int code, byte[] body);

    static void pauseFrame(int ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    final void openUrl(String url)
    {
        try {
            // Failures of the platform request are dropped silently.
            host.platformRequest(url);
        } catch (Exception e) {
        }
    }

    /**
     * A device handed back to the player ends its block.
     */
    final void syncSound()
    {
        // Cleared once here, so the block is lifted only once per musicReady.
        if (musicReady && soundPlayer != null) {
            musicReady = false;
            soundPlayer.deviceBlocked = false;
        }
    }
}
