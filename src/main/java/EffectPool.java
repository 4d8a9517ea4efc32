import javax.microedition.lcdui.Image;

/**
 * The pool of live enemies and shots, with the tables they run on. Enemies reach it through their
 * level field for their health base (values), their triggers (triggerTable) and their spawns.
 */
class EffectPool {
    GameCanvas canvas;
    /**
     * Trigger rows, picked by field 0 of a behaviour row: {13 shot, 14 spawn or 16 spawn on death;
     * what; animSet; column; dx; dy; dz; direction; speed}.
     */
    byte[][][] triggerTable;
    /** {enemy health base, money for each enemy beaten, health added on hard}. */
    short[] values;
    /**
     * The pool has a fixed 24 places; spawns beyond that are lost.
     */
    EnemySprite[] pool = new EnemySprite[24];

    /** Images, parts and animations of enemies, and each enemy type's behaviour rows by set. */
    Image[][] enemyImages;
    short[][][] sprites;
    byte[][][] anims;
    byte[][][][] behaviours;

    /** Brings an enemy of the given type in at x, y, z, running behaviour set animSet. */
    final EnemySprite spawn(int type, int x, int y, int z, int direction, int animSet) {
        EnemySprite e = new EnemySprite(canvas);
        e.level = this;
        e.loadEnemy(enemyImages[type], (byte) 0, (byte) type, (byte) 14, sprites, anims, behaviours[type], null,
          (byte) 12, (byte) 0, (byte) animSet);
        // Behaviour sets double as animation rows, so the starting row is the starting set.
        e.animRow = (byte) animSet;
        e.direction = (byte) direction;
        e.setPosition(x, y, z);
        add(e);
        return e;
    }

    /** Puts a sprite in the first free place of the pool; with none free it is dropped. */
    final void add(EnemySprite e) {
        for (int i = 0; i < pool.length; i++) {
            // A dead sprite's place is reused and its sprite replaced.
            if (pool[i] == null || pool[i].alive == 0) {
                pool[i] = e;
                return;
            }
        }
    }
}
