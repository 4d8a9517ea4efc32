/*
 * Switches the display between a menu canvas and a game canvas: the constructor shows the menu,
 * screen 1 replaces it with a new game canvas, and any other screen value does nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class QSHMIDlet extends MIDlet {
    private GameCanvas gameCanvas;
    private MenuCanvas menuCanvas;

    public QSHMIDlet() {
        startGame((byte) 0);
    }

    public void startGame(byte screen) {
        switch (screen) {
            default:
                break;

            case 0:
                menuCanvas = new MenuCanvas(this);
                Display.getDisplay(this).setCurrent(menuCanvas);
                break;

            case 1:
                menuCanvas = null;
                gameCanvas = new GameCanvas(this);
                Display.getDisplay(this).setCurrent(gameCanvas);
                // The menu's static menuState becomes the game's music volume.
                gameCanvas.music.volume = MenuCanvas.menuState;
                break;
        }
    }

    public void destroyApp(boolean unconditional) {
        // Exits whatever the unconditional flag says.
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void startApp() {
    }
}
