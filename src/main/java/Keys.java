/**
 * Key state shared by the canvas and the scenes. Each key is one bit: digit n is 1 << n, then up,
 * down, left, right, left soft, right soft and fire from 4096 upwards. A key counts as pressed
 * from its key event until it is released, and a press shorter than a frame is kept for the next
 * poll.
 */
final class Keys {
    /** Key codes of up, down, left, right, left soft, right soft and fire, bits 12 to 18. */
    private static final int[] CODES = {-1, -2, -3, -4, -6, -7, -5};

    static boolean inputEnabled = true;
    /** Bits of the keys pressed since the previous frame. */
    static int lastKey;
    /** Bits seen by isPressed this frame. */
    private static int state;
    private static int held;
    private static int pressed;

    private static int bit(int keyCode) {
        // Key codes 48..57 are '0'..'9', so '5' (53) gives 1 << 5 = 32.
        if (keyCode >= 48 && keyCode <= 57) return 1 << (keyCode - 48);
        for (int i = 0; i < CODES.length; i++) {
            // Up (-1) gives 4096; fire (-5), the seventh entry, gives 4096 << 6 = 262144.
            if (CODES[i] == keyCode) return 4096 << i;
        }
        // Any other key has no bit, so pressing it changes nothing.
        return 0;
    }

    static synchronized void onKeyPressed(int keyCode) {
        held |= bit(keyCode);
        pressed |= bit(keyCode);
    }

    static synchronized void onKeyReleased(int keyCode) {
        held &= ~bit(keyCode);
    }

    /** Latches the keys for this frame: those held and those pressed since the last poll. */
    static synchronized void poll() {
        // pressed keeps a key that was released before this poll for one frame.
        state = held | pressed;
        lastKey = pressed;
        pressed = 0;
    }

    /** Input is locked: no key acts this frame, and presses made meanwhile are dropped. */
    static synchronized void pollLocked() {
        state = 0;
        lastKey = 0;
        pressed = 0;
    }

    /** Forgets every key, so a key still held acts again only after a new press. */
    static synchronized void releaseAll() {
        state = 0;
        lastKey = 0;
        held = 0;
        pressed = 0;
    }

    static boolean isPressed(int mask) {
        // Any one of the keys in mask is enough.
        return (state & mask) != 0;
    }
}
