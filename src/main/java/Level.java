import javax.microedition.lcdui.Image;

/**
 * The battle stage: the player, the waves of enemies and their shots, hits, the special items,
 * the tutorial and the end of the stage.
 */
final class Level extends EffectPool {
    /**
     * The stage is three 240-wide screens, so the camera's x runs from 0 to 480.
     */
    static final short STAGE_WIDTH = 720;
    /** Enemy behaviour sets; each is also the animation row it plays. */
    private static final byte STAND = 0, WALK = 1, ATTACK = 2, HURT = 3, SUMMON = 4;
    /** How near in x each enemy type (soldier, archer, leader) must be to attack. */
    private static final byte[] REACH = {30, 120, 34};
    /** Frames each status effect lasts: poison, stun. */
    private static final byte[] EFFECT_TICKS = {100, 30};

    /**
     * Parts of each sprite: body box and attack box {left, top, right, bottom} from the feet, then
     * the drawn images {image, transform, x, y}. Image 0 is the body, 1 the blade.
     */
    private static final short[][][] SPRITES = {
        {{-12, -48, 12, 0}, {0, 0, 0, 0}, {0, 0, -12, -48}},
        {{-12, -50, 12, 0}, {0, 0, 0, 0}, {0, 0, -12, -50}},
        {{-12, -48, 12, 0}, {-42, -36, -12, -26}, {0, 0, -12, -48}, {1, 0, -40, -34}},
        {{-12, -44, 12, 0}, {0, 0, 0, 0}, {0, 0, -12, -44}},
        {{-12, -48, 12, 0}, {0, 0, 0, 0}, {0, 0, -12, -48}, {1, 5, -3, -78}}
    };
    /** Animation rows {sprite, x, y, duration}: stand, walk, attack, hurt, item, down, pose. */
    private static final byte[][][] ANIMS = {
        {{0, 0, 0, 3}},
        {{1, 0, 0, 1}, {0, 0, 0, 1}},
        {{0, 2, 0, 1}, {2, 0, 0, 2}, {0, 0, 0, 1}},
        {{3, 0, 0, 0}, {3, 0, 0, 0}, {3, 0, 0, 0}, {3, 0, 0, 0}},
        {{4, 0, 0, 7}},
        {{3, 0, 4, 9}},
        {{4, 0, 0, 4}, {0, 0, 0, 4}}
    };
    /**
     * Behaviour rows of soldier, archer and leader by set (stand, walk, attack, hurt, summon):
     * {trigger row, -, speed, velY, velZ, accel, gravity, -, hit depth, attack power, -, cycle,
     * frame rate, health in tenths, status effects...}, one variant each. Health and effects come
     * from set 0.
     */
    private static final byte[][][][] BEHAVIOURS = {
        {
            {{-1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 10}},
            {{-1, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 10}},
            {{-1, 0, 0, 0, 0, 0, 0, 0, 12, 1, 0, 0, 8, 10}},
            {{-1, 0, -3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 10}},
            {{-1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 10}}
        }, {
            {{-1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8}},
            {{-1, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8}},
            {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8}},
            {{-1, 0, -3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8}},
            {{-1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8}}
        }, {
            {{-1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 20, 0, 1}},
            {{-1, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 20}},
            {{-1, 0, 0, 0, 0, 0, 0, 0, 14, 1, 0, 0, 8, 20}},
            {{2, 0, -2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 20}},
            {{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 20}}
        }
    };
    /** Archer's shot at the strike; leader's call for a soldier; a soldier when the leader falls. */
    private static final byte[][][] TRIGGERS = {
        {{13, -1, 0, 1, 30, 30, 0, 0, 1}},
        {{14, 0, 1, 0, 40, 0, 0, -1, 0}},
        {{16, 0, 1, 1, 0, 0, 0, 1, 0}}
    };
    private static final short[][][] SHOT_SPRITES = {{{-5, -10, 5, 0}, {-5, -10, 5, 0}, {0, 0, -5, -10}}};
    private static final byte[][][] SHOT_ANIMS = {{{0, 0, 0, 0}}, {{0, 0, 0, 3}, {0, 0, 0, 3}, {0, 0, 0, 3}, {0, 0, 0, 3}, {0, 0, 0, 3}, {0, 0, 0, 3}}};
    /** A shot thrown up and forward, speeding up as it flies and bouncing lower each time. */
    private static final byte[][][] SHOT_BEHAVIOUR = {{{-1, 0, 0, 8, 0, 1, -2, 0, 10, 12, 0, 0, 0, 0}}};
    /** Waves of each stage: {player x that calls it, enemy type, count}; stages past the last repeat it. */
    private static final short[][][] STAGES = {
        {{100, 0, 2}, {300, 0, 2}, {460, 1, 1}},
        {{100, 0, 2}, {280, 1, 2}, {460, 0, 3}},
        {{100, 1, 2}, {280, 0, 3}, {460, 2, 1}}
    };

    Actor[] actors;
    Actor controller;
    SpecialItem[] specialItems;
    Image[] digitImages;
    Image mapImage;
    private Image[] heroImages;
    private Image[] shotImages;
    boolean tutorialActive;
    /** Set once the tutorial has played or a saved game was continued. */
    boolean tutorialDone;
    byte tutorialStep;
    byte tutorialTicks;
    /** Stages won so far; the next stage to play. */
    short stage;
    private short[][] waves;
    private byte nextWave;
    /** 0 while fighting, 1 won, 2 failed; resultTicks counts down to leaving for the town. */
    byte result;
    private byte resultTicks;

    Level(GameCanvas canvas) {
        this.canvas = canvas;
        // The blade is image 1 for the player and for every enemy type.
        Image blade = GameCanvas.loadImage("/role/blade.png");
        heroImages = new Image[]{GameCanvas.loadImage("/role/hero.png"), blade};
        enemyImages = new Image[BEHAVIOURS.length][];
        for (int i = 0; i < enemyImages.length; i++) {
            enemyImages[i] = new Image[]{GameCanvas.loadImage("/role/e" + i + ".png"), blade};
        }
        shotImages = new Image[]{GameCanvas.loadImage("/role/shot.png")};
        mapImage = GameCanvas.loadImage("/map/m0.png");
        // ten digits, then the two combo suffixes
        Image[] numbers = {GameCanvas.loadImage("/UI/num.png")};
        digitImages = new Image[12];
        for (int i = 0; i < digitImages.length; i++) {
            // Digit i is cut 16 wide from x i * 16, so 9 starts at 144; the suffixes are 40 wide,
            // at 160 and 200.
            digitImages[i] = GameCanvas.createSprite(numbers, i < 10 ? new short[]{0, (short) (i * 16), 0, 16, 20} : new short[]{0, (short) (160 + (i - 10) * 40), 0, 40, 20});
        }
        sprites = SPRITES;
        anims = ANIMS;
        behaviours = BEHAVIOURS;
        triggerTable = TRIGGERS;
        actors = new Actor[]{new Actor(canvas)};
        controller = actors[0];
        specialItems = new SpecialItem[SpecialItem.NAMES.length];
        for (int i = 0; i < specialItems.length; i++) {
            specialItems[i] = new SpecialItem();
        }
    }

    /** Sets up the next stage: its waves, the player at the left end, enemy strength, the tutorial. */
    final void init() {
        // Any stage past the last replays the last stage's waves.
        waves = STAGES[Math.min(stage, STAGES.length - 1)];
        nextWave = 0;
        result = 0;
        // A fresh pool of the same 24 places drops the previous stage's sprites.
        pool = new EnemySprite[pool.length];
        // At stage 2 this gives a health base of 50 and 30 money for each enemy; hard mode adds 30
        // health.
        values = new short[]{(short) (30 + 10 * stage), (short) (20 + 5 * stage), (short) (canvas.hardMode ? 30 : 0)};
        Actor player = actors[0];
        player.load(heroImages, (byte) 0, (byte) 0, SPRITES, ANIMS, null, null, (byte) 12, (byte) 0);
        // Depth 240 is inside the player's band of 190..290.
        player.setPosition(40, 0, 240);
        player.direction = AnimatedSprite.DIR_NORMAL;
        player.health = Actor.MAX_HEALTH;
        player.effectTicks = 0;
        player.textTicks = 0;
        player.locked = false;
        player.setState(Actor.STAND, (byte) 0);
        GameScene.cameraX = 0;
        // Even stages get grey ground.
        GameScene.sceneType = (byte) (stage % 2 == 0 ? 1 : 0);
        // The combo count starts again each stage.
        canvas.numberValue = 0;
        // the first battle of a new game; at the first loading there is no game scene yet
        tutorialActive = canvas.gameScene != null && !tutorialDone;
        // The tutorial is marked done as it starts, so it plays only once even if that battle is
        // lost.
        tutorialDone |= tutorialActive;
        tutorialStep = 0;
        tutorialTicks = 0;
    }

    /** One battle frame: the player, the waves, every enemy and shot, hits and the end. */
    final void update() {
        if (result != 0) {
            // end() sets resultTicks to 30, so the town is called once, 30 frames later.
            if (--resultTicks == 0) canvas.idle();
            return;
        }
        Actor player = actors[0];
        player.act();
        // At most one wave is called per frame, in table order, once the player reaches its x.
        if (nextWave < waves.length && player.posX >= waves[nextWave][0]) {
            short[] wave = waves[nextWave++];
            for (int i = 0; i < wave[2]; i++) {
                // alternately from the right and the left edge, spread in depth
                boolean right = i % 2 == 0;
                // i * 30 % 90 is (i * 30) % 90, so a wave of 3 comes in right at depth 200, left
                // at 230, right at 260, each facing inward.
                spawn(wave[1], GameScene.cameraX + (right ? 230 : 10), 0, 200 + i * 30 % 90, right ? -1 : 1, STAND);
            }
        }
        // The strike box is taken once for the whole frame; box 1 is the attack box.
        int[] strike = player.state == Actor.ATTACK ? player.getFrameBox((byte) 1, facing(player)) : null;
        for (int i = 0; i < pool.length; i++) {
            EnemySprite e = pool[i];
            if (e == null || e.alive == 0) continue;
            // kind 14 is an enemy, 15 a shot.
            if (e.kind == 14) think(e);
            e.tick();
            if (e.kind == 15) {
                // A shot lands within depth 10 for 12 / 8 + 1 = 2 damage, carries no status
                // effect, and vanishes when it hits.
                checkHit(e, 10, 12, true, (byte) -127);
            } else if (e.hitTimer > 0) {
                // An enemy cannot be struck again for 5 frames after a hit.
                e.hitTimer--;
            } else if (strike != null && e.lifetime == 0 && Math.abs(e.posZ - player.posZ) <= 12
              && overlap(strike, e.getFrameBox((byte) 0, facing(e)))) {
                hitEnemy(e, 10);
            }
        }
        // like a strike, an item's hits land after the enemies' ticks
        if (player.state == Actor.ITEM && player.subState == 1) {
            // Clearing subState first makes the item apply only once per use.
            player.subState = 0;
            useItem(canvas.gameScene.selectedItem);
        }
        // Defeat is checked before victory, so a last kill in the frame the player falls still
        // fails the stage.
        if (player.health <= 0) {
            player.setState(Actor.DOWN, (byte) 0);
            player.locked = true;
            end((byte) 2, "任务失败！");
        } else if (nextWave == waves.length && !enemiesLeft()) {
            // The reward is taken before stage++, so the first stage pays 100 and the third 300.
            int reward = 100 * (stage + 1);
            canvas.gameScene.money += reward;
            stage++;
            end((byte) 1, "任务完成！奖励" + reward + "两");
        }
    }

    private void end(byte result, String message) {
        this.result = result;
        // The message shows for the same 30 frames.
        resultTicks = 30;
        canvas.gameScene.showMessage(message, 50, 120, 30, 140);
    }

    private boolean enemiesLeft() {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != null && pool[i].alive == 1 && pool[i].kind == 14) return true;
        }
        return false;
    }

    /** An enemy's choice each frame, by the behaviour set it runs; they wait out the tutorial. */
    private void think(EnemySprite e) {
        if (tutorialActive) return;
        Actor player = actors[0];
        int dx = player.posX - e.posX;
        int dz = player.posZ - e.posZ;
        // In x the reach is 30 for a soldier, 120 for an archer and 34 for a leader; in depth it
        // is always under 8.
        boolean near = Math.abs(dx) < REACH[e.layerId] && Math.abs(dz) < 8;
        switch (e.animSet) {
            case STAND:
                // A standing enemy counts its timer down before choosing again.
                if (--e.timer > 0) return;
                e.direction = (byte) (dx < 0 ? -1 : 1);
                // Any enemy in reach attacks; a leader out of reach summons one time in three and
                // otherwise walks.
                setAction(e, near ? ATTACK : e.layerId == 2 && canvas.gameScene.random(3) == 0 ? SUMMON : WALK);
                // The enemy walks for up to 20 frames before choosing again.
                e.timer = 20;
                break;
            case WALK:
                e.direction = (byte) (dx < 0 ? -1 : 1);
                // The enemy steps one unit a frame in depth toward the player.
                e.posZ += dz > 0 ? 1 : dz < 0 ? -1 : 0;
                // near enough, or time to think again
                if (near || --e.timer <= 0) {
                    setAction(e, STAND);
                    // The enemy stands for a short 4 frames before its next choice.
                    e.timer = 4;
                }
                break;
            // Attack, hurt and summon play out in full, then 10 frames of standing follow.
            default:
                if (e.finished) {
                    setAction(e, STAND);
                    e.timer = 10;
                }
        }
    }

    private static void setAction(EnemySprite e, byte set) {
        // Sets double as animation rows, so the row and frame are reset along with the set.
        e.setFrame(set);
        e.animRow = set;
        e.animCol = 0;
        e.frameTimer = 0;
        e.finished = false;
    }

    /** Damage to an enemy: it counts in the combo, and at no health left it falls next frame. */
    private void hitEnemy(EnemySprite e, int damage) {
        e.health -= damage;
        e.hitTimer = 5;
        // Every hit adds to the combo and shows it for 20 frames.
        canvas.numberValue++;
        canvas.numberTimer = 20;
        setAction(e, HURT);
        if (e.health <= 0) {
            // it dies on its next tick, where a spawn-on-death trigger can fire
            e.lifetime = 1;
            canvas.gameScene.money += values[1];
        }
    }

    /** The special item i hits every enemy on screen, flashes the screen and starts its cooldown. */
    private void useItem(int i) {
        SpecialItem item = specialItems[i];
        // This reads as cooldown > 0 || (count == 0 && !tutorialActive): in the tutorial an empty
        // item still works, but the cooldown still holds.
        if (item.cooldown > 0 || item.count == 0 && !tutorialActive) return;
        if (!tutorialActive) item.count--;
        // The cooldown starts even in the tutorial.
        item.cooldown = SpecialItem.COOLDOWNS[i];
        canvas.flashing = true;
        canvas.flashTicks = 0;
        for (int j = 0; j < pool.length; j++) {
            EnemySprite e = pool[j];
            // Only live enemies between cameraX and cameraX + screenWidth are hit; shots are not.
            if (e != null && e.alive == 1 && e.kind == 14 && e.lifetime == 0
              && e.posX >= GameScene.cameraX && e.posX <= GameScene.cameraX + GameConfig.screenWidth) {
                hitEnemy(e, SpecialItem.POWERS[i]);
            }
        }
    }

    /** Draws every live sprite, the nearer over the farther, and the player's text. */
    final void draw() {
        // The list holds the player and up to 24 pool sprites.
        AnimatedSprite[] list = new AnimatedSprite[pool.length + 1];
        int n = 0;
        list[n++] = actors[0];
        for (int i = 0; i < pool.length; i++) {
            EnemySprite e = pool[i];
            if (e == null || e.alive == 0) continue;
            int j = n++;
            // Sprites are inserted by depth, lowest first; the strict test puts an enemy at the
            // player's depth after the player, so it is drawn over the player.
            for (; j > 0 && list[j - 1].posZ > e.posZ; j--) {
                list[j] = list[j - 1];
            }
            list[j] = e;
        }
        for (int i = 0; i < n; i++) {
            list[i].update();
        }
        Actor player = actors[0];
        if (player.textTicks > 0) {
            // The text sits 70 above the feet and rises further with posY; 17 is TOP | HCENTER.
            canvas.drawOutlinedTextColor(player.text, player.posX, player.posZ - player.posY - 70, 17,
              player.textStyle == 1 ? 16728128 : 16777088, 0);
        }
    }

    /**
     * An enemy's attack box against the player's body: when it lands, the player loses health
     * by power, is shaken and stunned briefly, and takes the enemy's status effect. A once-only
     * attacker (a shot) ends there.
     */
    final boolean checkHit(EnemySprite attacker, int hitParam, int power, boolean once, byte effectId) {
        Actor player = actors[0];
        // No hits land after the stage ends, nor within 10 frames after the player was hit.
        if (result != 0 || player.hitTimer > 0 || Math.abs(attacker.posZ - player.posZ) > hitParam
          || !overlap(attacker.getFrameBox((byte) 1, facing(attacker)), player.getFrameBox((byte) 0, facing(player)))) {
            return false;
        }
        // Damage is at least 1 for any power from 0: 12 gives 2, 7 gives 1.
        int damage = power / 8 + 1;
        // Health stops at 0, and update reads 0 as a loss.
        player.health = (short) Math.max(0, player.health - damage);
        player.hitTimer = 10;
        player.setState(Actor.HURT, (byte) 0);
        // act unlocks the player once the hurt animation ends.
        player.locked = true;
        player.showText("-" + damage, (byte) 10, (byte) 1);
        canvas.gameScene.deltaX = 3;
        canvas.gameScene.deltaY = 2;
        // -127 means no effect; otherwise the id indexes EFFECT_TICKS, giving poison 100 frames
        // and stun 30.
        if (effectId != -127) {
            player.effect = effectId;
            player.effectTicks = EFFECT_TICKS[effectId];
        }
        if (once) attacker.alive = 0;
        return true;
    }

    /** A shot from x, y, z that lives for lifetime frames (-2: until its animation ends). */
    final void fireShot(int type, int x, int y, int z, byte lifetime, byte speed, int animSet) {
        EnemySprite shot = new EnemySprite(canvas);
        shot.level = this;
        shot.loadEnemy(shotImages, (byte) 0, (byte) type, (byte) 15, SHOT_SPRITES, SHOT_ANIMS, SHOT_BEHAVIOUR, null,
          (byte) 5, (byte) 0, (byte) animSet);
        shot.lifetime = lifetime;
        // A negative speed turns the shot to face the other way.
        shot.direction = speed < 0 ? AnimatedSprite.DIR_FLIPPED : AnimatedSprite.DIR_NORMAL;
        shot.setPosition(x, y, z);
        add(shot);
    }

    /** One of the status effects listed from field 14 of a behaviour row, chosen at random. */
    final byte lookupEffect(byte[] row) {
        // The row needs at least one effect after field 13; the leader's set 0 row gives 0 or 1.
        return row[14 + canvas.gameScene.random(row.length - 14)];
    }

    private static byte facing(AnimatedSprite s) {
        // Returns 1 for DIR_NORMAL and 0 for any other direction.
        return (byte) (s.direction == AnimatedSprite.DIR_NORMAL ? 1 : 0);
    }

    private static boolean overlap(int[] a, int[] b) {
        // Boxes are {x, y, width, height}; a zero-width box never overlaps, and touching edges do
        // not count.
        return a[2] > 0 && b[2] > 0 && a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
    }
}
