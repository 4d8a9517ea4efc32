/**
 * The pool of live enemies and shots, with the tables they run on.
 */
class EffectPool {
    GameCanvas canvas;
    byte[][][] triggerTable;
    short[] values;

    final EnemySprite spawn(int type, int x, int y, int z, int direction, int animSet) { return null; }
}
