/*
 * Turns canvas key events into bit masks. The keypad digits 2, 4, 5, 6 and 8 also set the arrow
 * and FIRE bits. pressKey and releaseKey update the held bits and latch presses, and update moves
 * the latched presses into one frame's pressed set. A short history of presses lets matchSequence
 * detect key combinations.
 */
package unnamed;

/**
 * Key state of the canvas. Bits: 0 UP, 1 DOWN, 2 LEFT, 3 RIGHT, 4..13 digits 0..9,
 * 14 '*', 15 '#', 16 left soft key, 17 right soft key, 18 FIRE.
 */
public final class Input {

    public static final int UP = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int STAR = 1 << 14;
    public static final int POUND = 1 << 15;
    public static final int SOFT_LEFT = 1 << 16;
    public static final int SOFT_RIGHT = 1 << 17;
    public static final int FIRE = 1 << 18;
    private static final int HISTORY = 8;

    public static int pendingKey;
    private static int held;
    private static int latched;
    private static int pressed;
    private static int[] history = new int[HISTORY];
    private static int historyCount;

    public static int maskOf(int keyCode) {
        // Digits arrive as ASCII codes 48..57, so '2' sets bit 6 and UP together.
        if (keyCode >= 48 && keyCode <= 57) {
            int digit = keyCode - 48;
            int mask = 1 << (4 + digit);
            switch (digit) {
                case 2: return mask | UP;
                case 4: return mask | LEFT;
                case 5: return mask | FIRE;
                case 6: return mask | RIGHT;
                case 8: return mask | DOWN;
                default: return mask;
            }
        }
        switch (keyCode) {
            case -1: return UP;
            case -2: return DOWN;
            case -3: return LEFT;
            case -4: return RIGHT;
            case -5: return FIRE;
            case -6: return SOFT_LEFT;
            case -7: return SOFT_RIGHT;
            case 42: return STAR;
            case 35: return POUND;
            default: return 0;
        }
    }

    public static synchronized void pressKey(int keyCode) {
        int mask = maskOf(keyCode);
        // pendingKey records every key, even one with no mask.
        pendingKey = keyCode;
        if (mask == 0) {
            return;
        }
        held |= mask;
        latched |= mask;
        // Only the last 8 presses are kept; the oldest is shifted out.
        if (historyCount == HISTORY) {
            System.arraycopy(history, 1, history, 0, HISTORY - 1);
            historyCount--;
        }
        history[historyCount++] = mask;
    }

    public static synchronized void releaseKey(int keyCode) {
        // Only held is cleared; a press latched before its release still shows up on the next
        // update.
        held &= ~maskOf(keyCode);
        if (pendingKey == keyCode) {
            pendingKey = 0;
        }
    }

    public static synchronized void update() {
        // Called once per frame: presses since the last call become wasPressed for exactly one
        // frame.
        pressed = latched;
        latched = 0;
    }

    public static synchronized void clear() {
        pressed = 0;
        latched = 0;
    }

    public static synchronized void reset() {
        held = 0;
        pressed = 0;
        latched = 0;
        pendingKey = 0;
        historyCount = 0;
    }

    public static boolean wasPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    public static synchronized boolean matchSequence(int[] masks) {
        int n = masks.length;
        if (n == 0 || n > historyCount) {
            return false;
        }
        int start = historyCount - n;
        for (int i = 0; i < n; i++) {
            // An entry matches when the recorded press holds all its bits, so {UP, UP} matches two
            // presses of '2'. A match empties the history so it fires only once.
            if ((history[start + i] & masks[i]) != masks[i]) {
                return false;
            }
        }
        historyCount = 0;
        return true;
    }
}
