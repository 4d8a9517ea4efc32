import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The game scene: the town (phase 0), the battle screen around the level (phase 1), the shop
 * (phase 2), the in-game menu (phase 3), the text windows and messages, and the saved progress.
 */
final class GameScene extends GameConfig {
    /** Keys 1, 3 and 7 use special items 0, 1 and 2. */
    static final int[] ITEM_KEYS = {2, 8, 128};
    /**
     * Digit i labels item i and matches ITEM_KEYS[i]: 2 is 1 << 1 (key 1), 8 is 1 << 3 and 128 is
     * 1 << 7.
     */
    private static final String ITEM_DIGITS = "137";
    private static final String[] TOWN = {"出城战斗", "杂货铺"};
    private static final String[] MENU = {"返回游戏", "保存游戏", "返回标题"};
    private static final int PAPER = 16703425;

    /** 1: grey ground under the battle map. */
    static byte sceneType;
    static boolean dialogOpen;
    /** The battle does not update while set. */
    static boolean frozen;
    /** 1: a tip shows on the next loading screen. */
    byte tipMode;
    /** The screen shake of this frame, cleared before each update. */
    int deltaX;
    int deltaY;
    /** The special item the next item use takes. */
    byte selectedItem;
    int money;
    private byte townIndex;
    private byte shopIndex;
    private byte menuIndex;
    private final Random random = new Random();
    private final ScrollList dialog;
    private String[] messageLines;
    private int messageX;
    private int messageY;
    private int messageWidth;
    private int messageTicks;

    GameScene(GameCanvas canvas) {
        gameView = canvas;
        canvas.phase = 0;
        dialogOpen = false;
        frozen = false;
        paused = false;
        cameraX = 0;
        cameraY = 0;
        dialog = new ScrollList(this);
        // Start game with a save continues it; New game starts afresh, and its progress replaces
        // the old save
        if (canvas.savedMenuIndex == 0 && canvas.saveStore.recordCount() > 1) {
            try {
                // Fields are read in the order save() writes them: money as an int, stage as a
                // short, then one byte per item.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(canvas.loadRecord(2)));
                money = in.readInt();
                canvas.storyScene.stage = in.readShort();
                for (int i = 0; i < canvas.storyScene.specialItems.length; i++) {
                    canvas.storyScene.specialItems[i].count = in.readByte();
                }
                // A continued game never plays the tutorial.
                canvas.storyScene.tutorialDone = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (canvas.saveStore.recordCount() > 1) {
            // The new game's fresh progress overwrites the old save at once.
            save();
        }
    }

    /** A random number from 0 to n - 1. */
    final int random(int n) {
        // n must be positive, or Random.nextInt throws.
        return random.nextInt(n);
    }

    /** A random number from -n to n. */
    final int randomRange(int n) {
        // For n = 3, nextInt(7) gives 0..6, and subtracting 3 gives -3..3.
        return random.nextInt(2 * n + 1) - n;
    }

    /** The special items cool down while the battle runs. */
    final void tick() {
        // Cooldowns stop while a text window is open.
        if (frozen) return;
        SpecialItem[] items = gameView.storyScene.specialItems;
        for (int i = 0; i < items.length; i++) {
            if (items[i].cooldown > 0) items[i].cooldown--;
        }
    }

    final void updateTimers() {
        if (messageTicks > 0) messageTicks--;
    }

    final void drawTown() {
        gameView.drawBackground(PAPER);
        gameView.drawShadowText("城镇", 120, 50, 17);
        drawList(TOWN, townIndex);
        gameView.drawShadowText("金钱 " + money + "两  已完成任务 " + gameView.storyScene.stage, 120, 220, 17);
        drawMessages();
    }

    private void drawList(String[] entries, int selected) {
        for (int i = 0; i < entries.length; i++) {
            if (i == selected) gameView.drawBar(102 + i * 30);
            gameView.drawShadowText(entries[i], 120, 100 + i * 30, 17);
        }
    }

    /** Up/down (2/8) move through entries; the new index. */
    private static byte choose(int index, int count) {
        // Adding count - 1 instead of subtracting 1 keeps the index from going negative: 0 of 3
        // goes to 2. 4100 is digit 2 (4) plus up (4096); 8448 is digit 8 (256) plus down (8192).
        if (Keys.isPressed(4100)) return (byte) ((index + count - 1) % count);
        if (Keys.isPressed(8448)) return (byte) ((index + 1) % count);
        return (byte) index;
    }

    /** Fire, 5 or left soft enters the chosen place: out to battle or the shop. */
    final void handleTownInput() {
        townIndex = choose(townIndex, TOWN.length);
        // 327712 is digit 5 (32), left soft (65536) and fire (262144).
        if (Keys.isPressed(327712)) {
            if (townIndex == 0) {
                tipMode = 1;
                gameView.idle();
            } else {
                // Without this, the key still held would buy an item on the shop's first frame,
                // which tests the same keys.
                Keys.releaseAll();
                gameView.phase = 2;
            }
        }
    }

    /** Going out: once the bars have closed, the tip shows a while, then the stage opens. */
    final void updateTown() {
        // Short-circuiting means fadeTimer counts only once the bars have closed; the tip shows
        // until it passes 20.
        if (tipMode == 1 && gameView.loadPhase == 2 && ++gameView.fadeTimer > 20) {
            gameView.storyScene.init();
            tipMode = 0;
            gameView.phase = 1;
            gameView.startFadeOut();
        }
    }

    /** The camera follows the player; after a stage ends and the bars close, back to the town. */
    final void updateBattle() {
        if (gameView.loadPhase == 2) {
            gameView.phase = 0;
            gameView.startFadeOut();
            return;
        }
        // Centres the player on the 240-wide screen, held to 0..480: a player at 700 gives 580,
        // which is held to 480.
        int x = gameView.storyScene.actors[0].posX - 120;
        cameraX = Math.max(0, Math.min(Level.STAGE_WIDTH - 240, x));
    }

    /** Poison takes health every 5 frames; a stun only has to run out. */
    final void updateEffects() {
        Actor player = gameView.storyScene.actors[0];
        if (frozen || player.effectTicks == 0) return;
        // The decrement comes first, so 100 poison ticks take health at 95, 90 ... 0, which is 20
        // points in all.
        if (--player.effectTicks % 5 == 0 && player.effect == 0 && player.health > 0) player.health--;
    }

    /** The backdrop in world coordinates, repeated along the stage and shaken by deltaX/Y. */
    final void drawMap() {
        // Drawing starts at the 240-wide tile holding cameraX: cameraX 300 draws the tiles at 240
        // and 480.
        for (int x = cameraX / 240 * 240; x < cameraX + 240; x += 240) {
            // 20 is Graphics.TOP | Graphics.LEFT.
            gameView.graphics.drawImage(gameView.storyScene.mapImage, x + deltaX, cameraY + deltaY, 20);
        }
    }

    final void drawHud() {
        Actor player = gameView.storyScene.actors[0];
        Graphics g = gameView.graphics;
        g.setColor(0);
        g.fillRect(4, 4, 102, 8);
        g.setColor(13639728);
        // One pixel per health point at MAX_HEALTH 100, inside the 102-wide black frame.
        g.fillRect(5, 5, player.health * 100 / Actor.MAX_HEALTH, 6);
        gameView.drawOutlinedTextColor("生命 " + player.health, 110, 0, 20, 16777215, 0);
        if (player.effectTicks > 0) {
            gameView.drawOutlinedTextColor(player.effect == 0 ? "中毒" : "眩晕", 4, 16, 20, 11206570, 0);
        }
    }

    /** Money and the special items at the bottom: key, name, count; grey while cooling down. */
    final void drawStatusBar() {
        Graphics g = gameView.graphics;
        g.setColor(4198400);
        g.fillRect(0, 298, 240, 22);
        g.setColor(16777215);
        g.drawString(money + "两", 4, 302, 20);
        SpecialItem[] items = gameView.storyScene.specialItems;
        for (int i = 0; i < items.length; i++) {
            g.setColor(items[i].cooldown > 0 ? 8421504 : 16777088);
            // For example "1", then the first character of the item's name, then its count.
            g.drawString(ITEM_DIGITS.charAt(i) + SpecialItem.NAMES[i].substring(0, 1) + items[i].count, 70 + i * 56, 302, 20);
        }
    }

    final void drawMessages() {
        if (messageTicks <= 0) return;
        gameView.graphics.setColor(16777215);
        gameView.graphics.fillRect(messageX - 4, messageY - 4, messageWidth + 8, messageLines.length * 22 + 8);
        gameView.drawTextLines(messageLines, messageX, messageY, 20, 0, messageLines.length);
    }

    /** A message wrapped to width, shown at x, y for ticks frames. */
    final void showMessage(String text, int x, int y, int ticks, int width) {
        messageLines = gameView.wrapText(text, width);
        messageX = x;
        messageY = y;
        messageWidth = width;
        messageTicks = ticks;
    }

    final void drawShop() {
        gameView.drawBackground(PAPER);
        gameView.drawShadowText("杂货铺", 120, 50, 17);
        SpecialItem[] items = gameView.storyScene.specialItems;
        String[] entries = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            entries[i] = SpecialItem.NAMES[i] + " " + SpecialItem.PRICES[i] + "两 持有" + items[i].count;
        }
        drawList(entries, shopIndex);
        gameView.drawShadowText("金钱 " + money + "两", 120, 220, 17);
        drawMessages();
    }

    /** Up/down choose, fire, 5 or left soft buys, right soft goes back to the town. */
    final void handleShopInput() {
        shopIndex = choose(shopIndex, SpecialItem.NAMES.length);
        if (Keys.isPressed(327712)) {
            Keys.releaseAll();
            // canOperate reports false for this press when money is below the price.
            money -= SpecialItem.PRICES[shopIndex];
            gameView.storyScene.specialItems[shopIndex].count++;
            showMessage("购买了" + SpecialItem.NAMES[shopIndex], 60, 250, 20, 120);
        } else if (Keys.isPressed(131072)) {
            Keys.releaseAll();
            gameView.phase = 0;
        }
    }

    final void openMenu() {
        menuIndex = 0;
        Keys.releaseAll();
    }

    final void drawMenu() {
        gameView.drawBackground(PAPER);
        gameView.drawShadowText("游戏菜单", 120, 50, 17);
        drawList(MENU, menuIndex);
        drawMessages();
    }

    /** Back to the battle, save, or return to the title; right soft goes back to the battle. */
    final void handleMenuInput() {
        menuIndex = choose(menuIndex, MENU.length);
        if (Keys.isPressed(327712)) {
            Keys.releaseAll();
            if (menuIndex == 0) {
                gameView.phase = 1;
            } else if (menuIndex == 1) {
                save();
                showMessage("保存成功", 80, 200, 20, 80);
            } else {
                gameView.changeState((byte) GameCanvas.GAME_STATE_MAIN);
            }
        } else if (Keys.isPressed(131072)) {
            Keys.releaseAll();
            gameView.phase = 1;
        }
    }

    /** Record 1 holds the sound setting the title reads; record 2 the progress. */
    private void save() {
        // One byte: 1 when the music volume is above 0, else 0.
        gameView.saveRecord(1, new byte[]{(byte) (gameView.music.volume > 0 ? 1 : 0)});
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The order must match what the constructor reads back.
            out.writeInt(money);
            out.writeShort(gameView.storyScene.stage);
            for (int i = 0; i < gameView.storyScene.specialItems.length; i++) {
                out.writeByte(gameView.storyScene.specialItems[i].count);
            }
            gameView.saveRecord(2, bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens text window id; type is the way its text scrolls (ScrollList's mode: 2 scrolls up by
     * itself and stops at the end). The battle stands still while it is open.
     */
    final void openWindow(byte type, byte id) {
        dialog.setup(id == 14
          ? "战斗操作：|2、4、6、8键或方向键：移动。|5键或确定键：攻击，按住连续出招。|1、3、7键：使用特殊道具。|0键：游戏菜单。|左软键：本说明。"
          : "特殊道具：|麻辣龙虾、脑白银、天山雪莲可以打击屏幕内所有敌人，用后需要等待一会儿才能再用。道具在城里的杂货铺购买。",
          30, 90, 90, 180, 132, -2, type, 6);
        dialog.startScroll();
        dialogOpen = true;
        // frozen stops the battle and item cooldowns; paused stops sprite frames.
        frozen = true;
        paused = true;
        // Releasing the keys keeps the key that opened the window from acting inside it.
        Keys.releaseAll();
    }

    final void drawDialog() {
        Graphics g = gameView.graphics;
        g.setColor(4198400);
        g.fillRect(18, 78, 204, 158);
        g.setColor(PAPER);
        g.fillRect(20, 80, 200, 154);
        dialog.handleKeys();
        dialog.paintList(0);
    }

    /** Fire, 5 or a soft key closes the window and the game goes on. */
    final void handleDialogInput() {
        dialog.reset();
        dialogOpen = false;
        frozen = false;
        paused = false;
    }

    /** Soft key labels of the screen, and the tutorial's banner, over everything. */
    final void drawOverlay() {
        // The left soft label shows whenever a window is open, or outside the battle.
        if (dialogOpen || gameView.phase != 1) gameView.drawSoftKeyLeft(5);
        // The right soft label shows only in the shop and menu (phase 2 and up), with no window
        // open.
        if (!dialogOpen && gameView.phase >= 2) gameView.drawSoftKeyRight(6);
        if (gameView.phase == 1 && gameView.storyScene.tutorialActive) {
            gameView.drawOutlinedTextColor("新手教学", 120, 24, 17, 16777088, 0);
        }
    }

    /**
     * False when the key pressed asks for what cannot be done: an item key in battle for an item
     * still cooling down or used up, or buying in the shop with too little money.
     */
    final boolean canOperate() {
        if (gameView.phase == 1) {
            SpecialItem[] items = gameView.storyScene.specialItems;
            for (int i = 0; i < items.length; i++) {
                // There must be no more items than ITEM_KEYS has entries; item i pairs with
                // ITEM_KEYS[i].
                if (Keys.isPressed(ITEM_KEYS[i]) && (items[i].cooldown > 0 || items[i].count == 0)) return false;
            }
        } else if (gameView.phase == 2) {
            // Only a buying press is refused, and only when money is below the selected item's
            // price.
            return !Keys.isPressed(327712) || money >= SpecialItem.PRICES[shopIndex];
        }
        return true;
    }
}
