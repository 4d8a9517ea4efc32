/*
 * Exercises the town shop, the in-game menu, the controls window and saving in the emulator.
 * toTown and waitForTown set tutorialDone each time the town is reached, so later battles open
 * without the tutorial. menu opens the in-game menu with key 0 (phase 3) and picks an entry by
 * pressing DOWN index times: save picks entry 1, backToTitle entry 2, after which it skips the
 * intro with 7 and opens the title menu with 5. The save test chains these, so each step depends
 * on the save left by the ones before.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest {
    private GameCanvas canvas;

    private void waitFor(Emu.Check check) throws Exception {
        Emu.waitFor(check);
    }

    private void toTown() throws Exception {
        canvas = Emu.start(Emu.LEFT_SOFT);
        Emu.toTown(canvas);
        canvas.storyScene.tutorialDone = true;
    }

    /** Key 0 in battle, then the menu entry chosen by index. */
    private void menu(int index) throws Exception {
        Emu.key('0');
        assertEquals(3, canvas.phase);
        Emu.keys(Emu.DOWN, index);
        Emu.key(Emu.FIRE);
    }

    /** Saves from the in-game menu and goes back to the battle. */
    private void save() throws Exception {
        menu(1);
        assertEquals("保存成功", ((String[]) Emu.get(canvas.gameScene, "messageLines"))[0]);
        Emu.key(Emu.RIGHT_SOFT);
    }

    private void backToTitle() throws Exception {
        menu(2);
        waitFor(new Emu.Check() {
            public boolean ok() throws Exception {
                return Emu.title(canvas) != null && canvas.loadPhase == 3;
            }
        });
        assertNull(canvas.gameScene);
        Emu.key('7');
        Emu.key('5');
    }

    private void waitForTown() throws Exception {
        waitFor(new Emu.Check() {
            public boolean ok() {
                return canvas.gameScene != null && canvas.loadPhase == 3;
            }
        });
        canvas.storyScene.tutorialDone = true;
    }

    private int enemyHealth() {
        // Spawns a type 0 enemy only to read its starting health, which the save test compares
        // across difficulties.
        return canvas.storyScene.spawn(0, 200, 0, 240, -1, 0).health;
    }

    @Test
    public void shopSellsForMoneyAndRefusesWhenShort() throws Exception {
        toTown();
        GameScene scene = canvas.gameScene;
        SpecialItem[] items = canvas.storyScene.specialItems;
        // 250 buys item 1 at 200 and leaves 50, too little for a second; the first DOWN and FIRE
        // open the shop (phase 2), the second DOWN selects item 1.
        scene.money = 250;
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        assertEquals(2, canvas.phase);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        assertEquals(50, scene.money);
        assertEquals(1, items[1].count);
        // A second buy with 50 keeps money and count and shows the error line; right soft goes
        // back to the town.
        Emu.key(Emu.FIRE);
        assertEquals(50, scene.money);
        assertEquals(1, items[1].count);
        assertEquals("操作错误！", ((String[]) Emu.get(scene, "messageLines"))[0]);
        Emu.key(Emu.RIGHT_SOFT);
        assertEquals(0, canvas.phase);
    }

    @Test
    public void inGameMenuGoesBackToBattleOrToTheTitle() throws Exception {
        toTown();
        Emu.toBattle(canvas);
        Emu.key('0');
        assertEquals(3, canvas.phase);
        // Right soft closes the in-game menu back to the battle, and so does entry 0.
        Emu.key(Emu.RIGHT_SOFT);
        assertEquals(1, canvas.phase);
        menu(0);
        assertEquals(1, canvas.phase);
        backToTitle();
        // After backToTitle the title is in state 2, its main menu.
        assertEquals(2, Emu.title(canvas).state);
    }

    @Test
    public void theControlsWindowHoldsTheBattleUntilClosed() throws Exception {
        toTown();
        Emu.toBattle(canvas);
        Actor player = canvas.storyScene.actors[0];
        // Left soft opens the controls dialog; RIGHT held 5 frames does not move the player until
        // right soft closes it.
        Emu.key(Emu.LEFT_SOFT);
        assertTrue(GameScene.dialogOpen);
        int x = player.posX;
        Emu.hold(Emu.RIGHT, 5);
        assertEquals(x, player.posX);
        Emu.key(Emu.RIGHT_SOFT);
        assertFalse(GameScene.dialogOpen);
        Emu.hold(Emu.RIGHT, 5);
        assertTrue(player.posX > x);
    }

    @Test
    public void aSaveContinuesOnNormalOrHardAndNewGameStartsAfresh() throws Exception {
        toTown();
        canvas.gameScene.money = 250;
        canvas.storyScene.specialItems[2].count = 3;
        Emu.toBattle(canvas);
        save();
        // A save leaves two records in the store.
        assertEquals(2, canvas.saveStore.recordCount());
        backToTitle();

        // with a save, Start game asks the difficulty first: normal here
        Emu.key(Emu.FIRE);
        MenuScreen title = Emu.title(canvas);
        assertEquals(8, title.state);
        // Difficulty 1 is preselected and FIRE on it gives hardMode; UP moves to 0, normal.
        assertEquals(1, title.difficulty);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        waitForTown();
        // savedMenuIndex 0 marks a continued game, with money and items taken from the save.
        assertEquals(0, canvas.savedMenuIndex);
        assertEquals(250, canvas.gameScene.money);
        assertEquals(3, canvas.storyScene.specialItems[2].count);
        Emu.toBattle(canvas);
        int normal = enemyHealth();

        // hard: the same save, stronger enemies
        backToTitle();
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        waitForTown();
        assertTrue(canvas.hardMode);
        Emu.toBattle(canvas);
        // On hard a type 0 enemy has more than 15 extra health.
        assertTrue(enemyHealth() > normal + 15);

        // New game clears the old save: with no save of its own, Start game continues the new game
        backToTitle();
        // RIGHT picks New game, the first FIRE opens its question and the second confirms;
        // savedMenuIndex 1 and nothing is carried over.
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        waitForTown();
        assertEquals(1, canvas.savedMenuIndex);
        assertEquals(0, canvas.gameScene.money);
        assertEquals(0, canvas.storyScene.specialItems[2].count);
        Emu.toBattle(canvas);
        backToTitle();
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        waitForTown();
        // Continuing now keeps the new game's empty money and items, and the store still holds two
        // records.
        assertEquals(0, canvas.savedMenuIndex);
        assertEquals(0, canvas.gameScene.money);
        assertEquals(0, canvas.storyScene.specialItems[2].count);
        assertEquals(2, canvas.saveStore.recordCount());
    }
}
