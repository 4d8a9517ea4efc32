/*
 * Drives a whole game in the emulator through its battles and checks what each step leaves in the
 * game's fields: the tip and loading between town and battle, walking and the camera, hits both
 * ways, ranged shots, a leader calling soldiers, special items, winning, losing and the tutorial.
 * Most tests first call battle, which starts a fresh game, decides on the tutorial and keeps the
 * level and the player (actors[0]) in fields. Enemies are placed relative to the player with
 * spawnFacingPlayer. A Check is polled every 20 ms until it holds, so a key pressed inside ok() is
 * pressed again on every poll.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest {
    private GameCanvas canvas;
    private Level level;
    private Actor player;

    /** A new game in its first battle, the tutorial left out unless asked for. */
    private void battle(boolean tutorial) throws Exception {
        canvas = Emu.start(Emu.LEFT_SOFT);
        Emu.toTown(canvas);
        level = canvas.storyScene;
        // Set before toBattle, so the battle opens with the tutorial only when asked for;
        // battle(true) then finds tutorialActive set.
        level.tutorialDone = !tutorial;
        Emu.toBattle(canvas);
        player = level.actors[0];
    }

    private EnemySprite spawnFacingPlayer(int type, int dx) {
        // The enemy stands on the ground (y 0) at the player's depth; the fifth argument is -1
        // when it is placed to the right (dx > 0) and 1 when to the left, e.g. dx 30 gives x =
        // posX + 30 and -1.
        return level.spawn(type, player.posX + dx, 0, player.posZ, dx > 0 ? -1 : 1, 0);
    }

    private void waitFor(Emu.Check check) throws Exception {
        Emu.waitFor(check);
    }

    @Test
    public void goingOutShowsATipThenOpensTheBattle() throws Exception {
        canvas = Emu.start(Emu.LEFT_SOFT);
        Emu.toTown(canvas);
        // Phase 0 is the town; FIRE only sets tipMode 1 at first, and the phase stays 0 while the
        // tip is up.
        assertEquals(0, canvas.phase);
        Emu.key(Emu.FIRE);
        assertEquals(1, canvas.gameScene.tipMode);
        waitFor(new Emu.Check() {
            public boolean ok() throws Exception {
                return Emu.get(canvas, "tipLines") != null;
            }
        });
        // While the tip lines show, loadPhase is 2 and the phase is still 0; once loadPhase
        // reaches 3 the phase is 1, the battle, and the tip lines are gone.
        assertEquals(2, canvas.loadPhase);
        assertEquals(0, canvas.phase);
        waitFor(new Emu.Check() {
            public boolean ok() {
                return canvas.loadPhase == 3;
            }
        });
        assertEquals(1, canvas.phase);
        assertNull(Emu.get(canvas, "tipLines"));
    }

    @Test
    public void walkingMovesInXAndDepthAndTheCameraFollows() throws Exception {
        battle(false);
        int x = player.posX;
        // Fifty frames of RIGHT must carry the player more than 150; the camera then sits 120
        // behind, e.g. posX 400 gives cameraX 280.
        Emu.hold(Emu.RIGHT, 50);
        assertTrue(player.posX > x + 150);
        assertEquals(player.posX - 120, GameScene.cameraX);
        int z = player.posZ;
        // Key 8 moves in depth, and after the release frame the player is back in STAND.
        Emu.hold('8', 5);
        assertTrue(player.posZ > z);
        assertEquals(Actor.STAND, player.state);
    }

    @Test
    public void hitsBeatAnEnemyCountTheComboAndPay() throws Exception {
        battle(false);
        final EnemySprite enemy = spawnFacingPlayer(0, 30);
        // The spawned health must lie within 6 of values[0] + values[2] of the level.
        assertEquals(level.values[0] + level.values[2], enemy.health, 6);
        final int[] combo = {0};
        // Each poll presses 5 once and keeps the highest numberValue seen as the combo, until the
        // enemy's alive drops to 0.
        waitFor(new Emu.Check() {
            public boolean ok() throws Exception {
                Emu.key('5');
                combo[0] = Math.max(combo[0], canvas.numberValue);
                return enemy.alive == 0;
            }
        });
        assertTrue(combo[0] >= 2);
        // Money starts at 0 in this new game, so the kill must have paid exactly values[1].
        assertEquals(level.values[1], canvas.gameScene.money);
    }

    @Test
    public void enemyHitsLowerHealthCarryTheirEffectAndPauseBetween() throws Exception {
        battle(false);
        // One enemy in front and one behind, both 30 away, so hits can come from either side.
        spawnFacingPlayer(2, 30);
        spawnFacingPlayer(0, -30);
        waitFor(new Emu.Check() {
            public boolean ok() {
                return player.health < Actor.MAX_HEALTH;
            }
        });
        // Frame count at the first loss of health; the next loss of more than 3 must come at least
        // 9 frames later, the pause between hits.
        int first = GameCanvas.frameCounter;
        assertTrue(player.effectTicks > 0);
        final int health = player.health;
        waitFor(new Emu.Check() {
            public boolean ok() {
                return player.health < health - 3;
            }
        });
        assertTrue(GameCanvas.frameCounter - first >= 9);
    }

    @Test
    public void archersShootBouncingShotsThatEndOnAHit() throws Exception {
        battle(false);
        // An enemy of type 1 stands 100 away; its shot is found as a pool entry of kind 15, the
        // last such entry if several.
        spawnFacingPlayer(1, 100);
        final EnemySprite[] shot = new EnemySprite[1];
        waitFor(new Emu.Check() {
            public boolean ok() {
                for (int i = 0; i < level.pool.length; i++) {
                    if (level.pool[i] != null && level.pool[i].kind == 15) shot[0] = level.pool[i];
                }
                return shot[0] != null;
            }
        });
        int x = shot[0].posX;
        final int[] peak = {0};
        waitFor(new Emu.Check() {
            public boolean ok() {
                // The highest posY seen must be above 0, so the shot leaves the ground, and it
                // must end (alive 0) left of where it was first seen, toward the player.
                peak[0] = Math.max(peak[0], shot[0].posY);
                return shot[0].alive == 0;
            }
        });
        assertTrue(peak[0] > 0);
        assertTrue(shot[0].posX < x);
    }

    private int soldiers() {
        int n = 0;
        for (int i = 0; i < level.pool.length; i++) {
            if (level.pool[i] != null && level.pool[i].alive == 1 && level.pool[i].layerId == 0) n++;
        }
        return n;
    }

    @Test
    public void aLeaderCallsSoldiersAndLeavesOneWhenItFalls() throws Exception {
        battle(false);
        // The leader is held 100 away on every poll until exactly one soldier is alive.
        final EnemySprite leader = spawnFacingPlayer(2, 100);
        waitFor(new Emu.Check() {
            public boolean ok() {
                // kept out of reach, where it calls for help now and then
                leader.posX = (short) (player.posX + 100);
                return soldiers() == 1;
            }
        });
        // With health 1 and placed 30 in front, one hit of 5 fells it, and one more soldier then
        // stands, two in all.
        leader.health = 1;
        leader.setPosition(player.posX + 30, 0, player.posZ);
        waitFor(new Emu.Check() {
            public boolean ok() throws Exception {
                Emu.key('5');
                return leader.alive == 0;
            }
        });
        assertEquals(2, soldiers());
    }

    @Test
    public void specialItemsHitTheScreenFlashAndCoolDown() throws Exception {
        battle(false);
        EnemySprite near = spawnFacingPlayer(0, 80);
        // Item 1 (key 3) kills near, 80 away, but leaves far, 400 away, untouched, sets flashing,
        // takes the count to 0 and starts its cooldown.
        EnemySprite far = spawnFacingPlayer(0, 400);
        int health = far.health;
        level.specialItems[1].count = 1;
        Emu.key('3');
        assertTrue(canvas.flashing);
        assertEquals(0, near.alive);
        assertEquals(health, far.health);
        assertEquals(0, level.specialItems[1].count);
        assertTrue(level.specialItems[1].cooldown > 0);
        // A second press with none left keeps the count at 0 and shows the same error line as a
        // refused purchase.
        Emu.key('3');
        assertEquals(0, level.specialItems[1].count);
        assertEquals("操作错误！", ((String[]) Emu.get(canvas.gameScene, "messageLines"))[0]);
    }

    @Test
    public void winningReturnsToTownWithTheReward() throws Exception {
        battle(false);
        // Each poll steps right 3 frames, puts every pool entry at health 1 and uses item 2 (key
        // 7) whenever its cooldown is 0, until result 1, a win.
        level.specialItems[2].count = 9;
        waitFor(new Emu.Check() {
            public boolean ok() throws Exception {
                Emu.hold(Emu.RIGHT, 3);
                for (int i = 0; i < level.pool.length; i++) {
                    if (level.pool[i] != null) level.pool[i].health = 1;
                }
                if (level.specialItems[2].cooldown == 0) Emu.key('7');
                return level.result == 1;
            }
        });
        // A win raises stage to 1 and, back in town, pays at least 100.
        assertEquals(1, level.stage);
        waitFor(new Emu.Check() {
            public boolean ok() {
                return canvas.phase == 0 && canvas.loadPhase == 3;
            }
        });
        assertTrue(canvas.gameScene.money >= 100);
    }

    @Test
    public void losingAllHealthFailsTheMission() throws Exception {
        battle(false);
        // With health 1 one hit ends the mission: result 2 and the player DOWN.
        player.health = 1;
        spawnFacingPlayer(0, 30);
        waitFor(new Emu.Check() {
            public boolean ok() {
                return level.result == 2;
            }
        });
        assertEquals(Actor.DOWN, player.state);
        // the hit took more than the 1 left: health stops at 0
        assertEquals(0, player.health);
        waitFor(new Emu.Check() {
            public boolean ok() {
                return canvas.phase == 0 && canvas.loadPhase == 3;
            }
        });
        // After a loss the town shows stage 0 and no money.
        assertEquals(0, level.stage);
        assertEquals(0, canvas.gameScene.money);
    }

    @Test
    public void theTutorialPlaysThroughItsWindowsThenHandsOverControl() throws Exception {
        battle(true);
        assertTrue(level.tutorialActive);
        int windows = 0;
        // One frame at a time while the tutorial lasts; each open dialog must close on FIRE, and
        // exactly three open in all.
        while (level.tutorialActive) {
            Emu.frames(1);
            if (GameScene.dialogOpen) {
                windows++;
                Emu.key(Emu.FIRE);
                assertFalse(GameScene.dialogOpen);
            }
        }
        assertEquals(3, windows);
        int x = player.posX;
        // After the tutorial LEFT moves the player again.
        Emu.hold(Emu.LEFT, 5);
        assertTrue(player.posX < x);
    }
}
