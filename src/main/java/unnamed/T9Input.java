/*
 * Turns phone keypad presses into characters by multi-tap. handleKey stores the chosen character
 * as pending. Once per frame, tick moves it to the committed fields, which the getters return, and
 * counts down the cycle timeout. Digit keys cycle through their letters while the same key is
 * pressed again within the timeout. '#' gives a space and '*' resets the cycle. Nothing happens
 * until reset(true) sets active.
 */
package unnamed;

public final class T9Input {
    /**
     * Indexed by digit. Each string lists, in press order, the characters that key cycles through.
     */
    private static final String[] KEY_LETTERS = new String[]{"0", "111", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    private volatile boolean active = false;
    private int lastKey;
    private int cycleIndex;
    private int lastPressedKey;
    public int timeout;
    private int capsMode;
    private char pendingChar;
    private boolean pendingFlag;
    private char committedChar;
    private boolean committedFlag;
    public boolean multiTapPending = false;

    public final void reset(boolean enabled) {
        this.active = enabled;
        this.multiTapPending = false;
        this.lastKey = 0;
        this.cycleIndex = 0;
        this.lastPressedKey = 0;
        this.capsMode = 1;
        this.pendingChar = (char)0;
        this.pendingFlag = false;
        this.committedChar = (char)0;
        this.committedFlag = false;
    }

    public final char getCommittedChar() {
        return this.committedChar;
    }

    public final boolean isCommittedFlag() {
        return this.committedFlag;
    }

    public final void tick(int step) {
        if (this.active) {
            if (this.timeout > 0) {
                this.timeout -= step;
            }

            // A character handed over here is readable for exactly one tick, since pending is
            // cleared and the next tick overwrites the committed fields.
            this.committedChar = this.pendingChar;
            this.pendingChar = (char)0;
            this.committedFlag = this.pendingFlag;
            this.pendingFlag = false;
            this.multiTapPending = false;
            this.lastPressedKey = this.lastKey;
        }
    }

    public final int handleKey(int key) {
        if (key != 0 && this.active) {
            int code = key;
            if (key == 42) {
                ++this.capsMode;
                // The clamp holds capsMode at 1 after a star press, as reset sets it, so letters
                // come out in upper case. The star itself yields code 0, which is not stored.
                if (this.capsMode > 0) {
                    this.capsMode = 1;
                }

                code = 0;
                this.cycleIndex = 0;
                this.timeout = 0;
            } else if (code == 35) {
                code = 32;
                this.cycleIndex = 0;
                this.timeout = 0;
            } else if (code >= 48 && code <= 57) {
                String letters = KEY_LETTERS[code - 48];
                // The same digit pressed again before the timeout runs out advances through its
                // letters and wraps. Pressing 2 five times quickly gives a, b, c, 2, then a again.
                if (code == this.lastKey && this.timeout > 0) {
                    ++this.cycleIndex;
                    if (this.cycleIndex >= letters.length()) {
                        this.cycleIndex = 0;
                    }

                    // The flag is set when this press repeats the key that was current at the last
                    // tick, and it reaches readers as committedFlag.
                    if (this.lastPressedKey == code) {
                        this.pendingFlag = true;
                    }
                } else {
                    // A different digit, or one pressed after the timeout, starts again at the
                    // first letter and sets multiTapPending until the next tick.
                    this.lastKey = code;
                    this.cycleIndex = 0;
                    this.multiTapPending = true;
                }

                code = letters.charAt(this.cycleIndex);
                this.timeout = 750;
            } else {
                this.cycleIndex = 0;
                this.timeout = 0;
            }

            key = code;
            // Printable ASCII (32 to 127), backspace (8) and newline (10) become the pending
            // character, and 0 is returned to show the key was used. Any other code, such as a
            // negative game key, is returned unchanged.
            if (code >= 32 && key <= 127 || key == 8 || key == 10) {
                this.pendingChar = (char)key;
                if (this.pendingChar >= 'a' && this.pendingChar <= 'z' && this.capsMode == 1) {
                    this.pendingChar = (char)(this.pendingChar - 32);
                }

                key = 0;
            }
        }

        return key;
    }
}
