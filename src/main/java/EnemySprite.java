import javax.microedition.lcdui.Image;

/**
 * Enemy / projectile AnimatedSprite -- derived game entity.
 * <p/>
 * Extends AnimatedSprite with movement physics, hit checks
 * and animation trigger events.
 * <p/>
 * Kinds (from AnimatedSprite):
 *   kind=15: Projectile (bouncing shot, starts with velY=10, gravity=-6)
 *   kind=14: Enemy (has behaviour data, triggers, health)
 *   kind=13: Object with no motion data
 *
 * @see AnimatedSprite
 */
public final class EnemySprite extends AnimatedSprite {

    EffectPool level;

    /** Lifetime countdown; -1 ends on a hit, -2 ends when the animation finishes */
    short lifetime;

    byte zOffset;
    short timer;

    /** Behaviour data row for the current animation set */
    private byte[] behaviourRow;

    private byte attackPower;

    /**
     * Projectile rebound velocity; drops by 2 on each ground contact.
     */
    private short bounceVel;

    private short velY;
    private short gravity;

    /**
     * Horizontal speed, increased by accel each tick.
     */
    private short speed;

    private short accel;
    private short velZ;

    /** Trigger rows for the current behaviour data */
    private byte[][] triggers;

    short health;

    /** Effect id passed to checkHit (default -127) */
    private byte effectId = -127;

    /**
     * Construct with parent game screen reference.
     */
    public EnemySprite(GameCanvas gameScreen) {
        super(gameScreen);
    }

    /**
     * Set up this enemy/projectile entity.
     * Delegates to AnimatedSprite.load(), then configures entity-specific
     * parameters based on kind.
     *
     * @param frames        component images array
     * @param zBase         base for zOffset
     * @param layerId       layer id; for projectiles also selects the frame
     * @param kind          entity kind
     * @param spriteData    sprite parts table
     * @param animData      animation frames table
     * @param behaviourData behaviour table
     * @param animPos       not used
     * @param halfWidth     half-width
     * @param mirror        mirror parameter
     * @param animSet       initial animation set
     */
    final void loadEnemy(Image[] frames, byte zBase, byte layerId, byte kind,
                         short[][][] spriteData, byte[][][] animData, byte[][][] behaviourData, byte[][][] animPos,
                         byte halfWidth, byte mirror, byte animSet) {
        this.load(frames, layerId, kind, spriteData, animData, behaviourData, null, halfWidth, mirror);
        // zOffset is always the base plus 14; the cast to byte wraps if the base is above 113.
        this.zOffset = (byte) (zBase + 14);
        switch (kind) {

            // Enemy
            case 14:
                this.spriteType = 9;
                if (this.behaviourData != null) {
                    // Health is (values[0] + values[2]) times field 13 × 10 percent, plus
                    // randomRange(6). For example, with a sum of 50 and field 13 of 8, 50 × 80 /
                    // 100 = 40 before the random part.
                    this.health = (short) (this.level.values[0] + this.level.values[2]);
                    this.health = (short) (this.health * (this.behaviourData[this.group][this.variant][13] * 10) / 100);
                    this.health += gameView.gameScene.randomRange(6);
                    if (this.behaviourData[this.group][this.variant].length > 14) {
                        this.effectId = this.gameView.storyScene.lookupEffect(this.behaviourData[this.group][this.variant]);
                    } else {
                        this.effectId = -127;
                    }
                }
                break;

            // Projectile (bouncing shot)
            case 15:
                // Layer ids 60 and up map to id - 10, with 70 mapped to 55; negative ids select
                // row -id, where -18 is read as row 17.
                if (layerId == 74) {
                    this.animRow = 20;
                } else if (layerId >= 0) {
                    byte frame = layerId > 59 ? (byte) (layerId - 10) : layerId;
                    frame = frame == 70 ? (byte) 55 : frame;
                    // A new single-frame table with a duration of 0 replaces the shared animData
                    // for this sprite only.
                    this.animData = new byte[][][]{{{frame, 0, 0, 0}}};
                    this.animRow = 0;
                } else {
                    this.animRow = (byte) ((layerId == -18 ? (byte) -17 : layerId) * -1);
                }

                this.spriteType = 0;

                break;

            case 13:
                this.spriteType = 10;
                break;
        }

        // Runs last, so the health and effectId set above are not overwritten; setFrame also sets
        // alive back to 1.
        this.setFrame(animSet);
    }

    /**
     * Load the behaviour data of an animation set and reset alive to 1.
     * Without behaviour data, projectiles get fixed motion values and
     * objects of kind 13 are cleared.
     *
     * @param animSet the behaviour row to load
     */
    final void setFrame(byte animSet) {

        this.animSet = animSet;

        this.behaviourRow = null;

        if (this.behaviourData != null) {

            // The row is behaviourData[animSet][variant], while loadEnemy used [group][variant].
            this.behaviourRow = this.behaviourData[this.animSet][this.variant];
            // Only enemies take the speed
            if (this.kind == 14) {
                this.speed = this.behaviourRow[2];
            }

            this.velY = this.behaviourRow[3];
            this.velZ = this.behaviourRow[4];
            this.accel = this.behaviourRow[5];
            this.gravity = this.behaviourRow[6];
            this.attackPower = this.behaviourRow[9];
            this.frameRate = this.behaviourRow[12];
            this.cycleLength = this.behaviourRow[11];

        } else if (this.kind == 15) {
            this.velY = 10;
            this.gravity = -6;
            this.offsetY = 10;
            this.lifetime = 200;
        } else if (this.kind == 13) {
            this.speed = 0;
            this.velY = 0;
            this.velZ = 0;
            this.accel = 0;
            this.gravity = 0;
            this.attackPower = 0;
            this.frameRate = 0;
            this.cycleLength = 0;
        }

        this.alive = 1;
        // bounceVel starts at the starting vertical velocity, so a projectile's first rebound is 2
        // less than its launch.
        this.bounceVel = this.velY;
    }

    /**
     * Per-tick simulation for this entity.
     * Handles gravity, movement, spawning triggers, combat hit detection.
     */
    final void tick() {

        // Lifetime countdown
        if ((lifetime > 0) && (--lifetime == 0)) {
            alive = 0;
        } else {
            switch (lifetime) {
                case -2:
                    if (finished) {
                        alive = 0;
                    }
            }
        }

        // Off-screen check (except projectiles)
        if (kind != 15) {

            if (
                    (
                            direction == DIR_NORMAL && this.posX > GameConfig.cameraX + GameConfig.screenWidth + this.halfWidth + 20
                    )
                            ||

                            (
                                    direction == DIR_FLIPPED && this.posX < GameConfig.cameraX - (this.halfWidth) - 20
                            )
                            || this.posY < 0

            ) {
                this.alive = 0;
            }
        }

        // Z-axis: destroy if past range
        if ((this.posZ > GameConfig.worldLimit) || (this.posZ < GameConfig.minZ)) {
            this.alive = 0;
        }

        // Acceleration
        this.speed += this.accel;
        this.posX += this.direction * this.speed;

        // Gravity
        this.velY += this.gravity;
        this.posY += this.velY;

        // Clamp to just below the ground
        this.posY = (this.posY < -1 ? (short) -1 : this.posY);

        // Projectile bounce: on ground, rebound with reduced velocity
        if ((this.kind == 15) && (this.posY == -1)) {
            this.posY = 0;
            // A projectile with a starting velY of 10 rebounds at 8, 6, 4, 2 and then 0.
            this.bounceVel = this.bounceVel - 2 < 0 ? (short) 0 : (short) (this.bounceVel - 2);
            this.velY = this.bounceVel;
        }

        // Z-axis movement
        this.posZ += this.velZ;

        // Hit detection (enemy only, has behaviour data)
        if ((kind == 14) && (this.behaviourRow != null) && (this.attackPower > 0)) {

            if (gameView.storyScene.checkHit(this, this.behaviourRow[8], this.health, false, this.effectId)) {
                // With lifetime set to -1, the sprite dies after its first hit.
                if (this.lifetime == -1) {
                    this.alive = 0;
                }
            }
        }

        // Animation trigger events
        if ((this.kind == 14) && (this.behaviourRow != null)) {

            if (this.behaviourRow[0] != -1) {
                // Look up trigger data for current behaviour row
                this.triggers = this.level.triggerTable[this.behaviourRow[0]];

                // Fire triggers when frame timer just reached zero
                for (int i = 0; i < this.triggers.length; i++) {
                    // Each trigger fires once per matching column, on the tick when frameTimer is
                    // 0.
                    if ((this.frameTimer == 0) && (this.animCol == this.triggers[i][3])) {

                        // Trigger type dispatch
                        switch (this.triggers[i][0]) {
                            case 13:
                                this.gameView.storyScene.fireShot(this.triggers[i][1],
                                  this.posX + this.direction * this.triggers[i][4],
                                  this.posY + this.triggers[i][5],
                                  this.posZ + this.triggers[i][6],

                                  (byte) -2,
                                  (byte) (this.triggers[i][8] * this.direction),
                                  this.triggers[i][2]);

                                break;

                            case 14:
                                this.level.spawn(this.triggers[i][1],
                                  this.posX + this.direction * this.triggers[i][4],
                                  this.posY + this.triggers[i][5],
                                  this.posZ + this.triggers[i][6],
                                  this.triggers[i][7], this.triggers[i][2]);

                                break;

                            case 16:
                                // Type 16 spawns only if the sprite died earlier in this same
                                // tick.
                                if (this.alive == 0) {
                                    this.level.spawn(this.triggers[i][1],
                                      this.posX + this.direction * this.triggers[i][4],
                                      this.posY + this.triggers[i][5],
                                      this.posZ + this.triggers[i][6],
                                      this.triggers[i][7], this.triggers[i][2]);

                                }
                                break;

                            default:

                                break;
                        }
                    }
                }
            }
        }
    }
}
