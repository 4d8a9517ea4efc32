import javax.microedition.lcdui.Image;

/**
 * The splash logos shown before the music prompt (screen state 0); the canvas paints them by
 * ticks.
 */
final class SplashScreen {
    GameCanvas canvas;
    short ticks;
    Image[] images;

    SplashScreen(GameCanvas canvas) {
        this.canvas = canvas;
        images = new Image[4];
        // This loads /logo/0.png to /logo/3.png. The array length sets how many logos there are.
        for (int i = 0; i < images.length; i++) {
            images[i] = GameCanvas.loadImage("/logo/" + i + ".png");
        }
    }
}
