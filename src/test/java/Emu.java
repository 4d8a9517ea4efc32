import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator with no window, as org.microemu.app.Headless does (records in
 * memory), on the system class loader so the tests see the game's own classes, and drives it by
 * the canvas's key events, counted in the game's own frames.
 */
final class Emu {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    interface Check {
        boolean ok() throws Exception;
    }

    private static GameCanvas canvas;

    /**
     * Starts QSHMIDlet and answers its music prompt with the given soft key. The previous game's
     * loop is ended and its screen state cleared first, as a fresh VM would have it.
     */
    static GameCanvas start(int musicKey) throws Exception {
        if (canvas != null) {
            // Statics outlive a test in one VM. So the old loop is stopped and joined for up to 5
            // s, the static screenState is reset to 0, and input is reopened.
            canvas.running = false;
            ((Thread) get(canvas, "gameThread")).join(5000);
            Field f = GameCanvas.class.getDeclaredField("screenState");
            f.setAccessible(true);
            f.set(null, (byte) 0);
            Keys.inputEnabled = true;
        }
        // The system class loader makes the MIDlet's classes the same ones the tests use, so the
        // casts to GameCanvas and MenuCanvas hold.
        Headless.main(new String[]{"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "QSHMIDlet"});
        // The prompt must be current before its key is sent. current() is null until the MIDlet
        // has a display.
        waitFor(new Check() {
            public boolean ok() {
                return current() instanceof MenuCanvas;
            }
        });
        ((MenuCanvas) current()).keyPressed(musicKey);
        waitFor(new Check() {
            public boolean ok() {
                return current() instanceof GameCanvas;
            }
        });
        canvas = (GameCanvas) current();
        // This returns only after the game loop has run a frame on the new canvas.
        frames(1);
        return canvas;
    }

    static Displayable current() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getCurrent();
    }

    /** One press and release, then waits until a frame has taken it. */
    static void key(int code) throws Exception {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        waitFor(new Check() {
            public boolean ok() throws Exception {
                // pressed back at 0 means the loop has taken the press. One more frame then lets
                // it act.
                return (Integer) get(Keys.class, "pressed") == 0;
            }
        });
        frames(1);
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) key(code);
    }

    /** Holds a key down for n frames. */
    static void hold(int code, int n) throws Exception {
        canvas.keyPressed(code);
        frames(n);
        canvas.keyReleased(code);
        frames(1);
    }

    /** Waits until the game loop has counted n more frames. */
    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            final int count = GameCanvas.frameCounter;
            waitFor(new Check() {
                public boolean ok() {
                    // This checks for any change, not a larger count, so a wrapped counter still
                    // counts.
                    return GameCanvas.frameCounter != count;
                }
            });
        }
    }

    static void waitFor(Check check) throws Exception {
        // 2000 tries 20 ms apart gives about 40 s before timing out.
        for (int i = 0; i < 2000; i++) {
            if (check.ok()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** A field of the game, private ones included; target is an object or a class. */
    static Object get(Object target, String name) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (; ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // This walks up the superclasses. When none is left, the field does not exist and
                // the exception goes out.
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /** From the title's intro through Start game to the town, input open. */
    static void toTown(final GameCanvas canvas) throws Exception {
        // '7' skips the intro, '5' opens the main menu, and FIRE takes entry 0, Start game.
        key('7');
        key('5');
        key(FIRE);
        waitFor(new Check() {
            public boolean ok() {
                return canvas.gameScene != null && canvas.loadPhase == 3;
            }
        });
    }

    /** From the town out to a battle, bars open and input back. */
    static void toBattle(final GameCanvas canvas) throws Exception {
        key(FIRE);
        waitFor(new Check() {
            public boolean ok() {
                return canvas.phase == 1 && canvas.loadPhase == 3;
            }
        });
    }

    static MenuScreen title(GameCanvas canvas) throws Exception {
        return (MenuScreen) get(canvas, "menuScene");
    }
}
