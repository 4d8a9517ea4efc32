import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The first screen: asks whether to play music. Left soft is yes, right soft is no; the answer
 * is kept in menuState, which becomes the music volume of the game canvas.
 */
public final class MenuCanvas extends Canvas {
    /** Music volume chosen here: 2 for yes, 0 for no. */
    static byte menuState;
    private final QSHMIDlet midlet;

    public MenuCanvas(QSHMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    protected final void paint(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.WIDTH, 320);
        g.setColor(16775648);
        g.drawString("是否开启音乐？", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString("是", 10, 310, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("否", 230, 310, Graphics.RIGHT | Graphics.BOTTOM);
    }

    protected final void keyPressed(int keyCode) {
        // -6 and -7 are the left and right soft key codes, sent by the tests as LEFT_SOFT and
        // RIGHT_SOFT. Any other key returns and leaves the prompt up.
        if (keyCode == -6) {
            menuState = 2;
        } else if (keyCode == -7) {
            menuState = 0;
        } else {
            return;
        }
        // This is reached only after a yes or a no, so menuState is always set before the game
        // starts.
        midlet.startGame((byte) 1);
    }
}
