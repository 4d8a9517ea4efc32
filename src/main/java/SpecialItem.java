/**
 * One of the three special items: how many the player carries and how long until it can be used
 * again. Item i is used with key 1, 3 or 7 in battle and hits every enemy on screen.
 */
final class SpecialItem {
    /**
     * These arrays are indexed by item, 0 to 2. That index matches the battle keys 1, 3 and 7.
     */
    static final String[] NAMES = {"麻辣龙虾", "脑白银", "天山雪莲"};
    static final short[] PRICES = {100, 200, 300};
    static final byte[] POWERS = {30, 60, 100};
    /** Frames before the item can be used again. */
    static final short[] COOLDOWNS = {50, 100, 150};

    byte count;
    short cooldown;
}
