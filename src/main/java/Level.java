import javax.microedition.lcdui.Image;

/**
 * The battle stage.
 */
final class Level extends EffectPool {
    Actor[] actors;
    Actor controller;
    SpecialItem[] specialItems;
    Image[] digitImages;
    boolean tutorialActive;
    byte tutorialStep;
    byte tutorialTicks;

    Level(GameCanvas canvas) {
        this.canvas = canvas;
        actors = new Actor[]{new Actor(canvas)};
        controller = actors[0];
        specialItems = new SpecialItem[]{new SpecialItem(), new SpecialItem(), new SpecialItem()};
    }

    final void init() { }
    final void update() { }
    final void draw() { }
    final boolean checkHit(EnemySprite attacker, int hitParam, int power, boolean once, byte effectId) { return false; }
    final void fireShot(int type, int x, int y, int z, byte points, byte speed, int animSet) { }
    final byte lookupEffect(byte[] row) { return -127; }
}
