/**
 * The player's sprite.
 */
final class Actor extends AnimatedSprite {
    boolean locked;

    Actor(GameCanvas canvas) { super(canvas); }

    final void setState(byte state, byte subState) { }
    final void handleInput() { }
    final void doAction(int action, int direction, byte depth) { }
    final void showText(String text, byte ticks, byte style) { }
}
