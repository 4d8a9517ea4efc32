/**
 * The game scene: town, battle screen, shop, in-game menu and windows.
 */
final class GameScene extends GameConfig {
    static byte sceneType;
    static boolean dialogOpen;
    static boolean frozen;
    byte tipMode;
    int deltaX;
    int deltaY;
    byte bossItem;

    GameScene(GameCanvas canvas) {
        gameView = canvas;
        canvas.phase = 0;
    }

    final int random(int n) { return 0; }
    final int randomRange(int n) { return 0; }
    final void tick() { }
    final void updateTimers() { }
    final void drawTown() { gameView.drawBackground(16703425); }
    final void handleTownInput() { }
    final void updateTown() { }
    final void updateBattle() { }
    final void updateEffects() { }
    final void drawMap() { }
    final void drawHud() { }
    final void drawStatusBar() { }
    final void drawMessages() { }
    final void drawShop() { }
    final void handleShopInput() { }
    final void openMenu() { }
    final void drawMenu() { }
    final void handleMenuInput() { }
    final void openWindow(byte type, byte id) { }
    final void drawDialog() { }
    final void handleDialogInput() { }
    final void drawOverlay() { }
    final boolean canOperate() { return true; }
    final void showMessage(String text, int x, int y, int ticks, int width) { }
}
