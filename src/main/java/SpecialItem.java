/**
 * One of the three special items.
 */
final class SpecialItem {
    byte count;
    short cooldown;
}
