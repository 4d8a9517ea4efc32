import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator with no window, as org.microemu.app.Headless does (records in
 * memory), on the system class loader so the tests see the game's own classes, and drives it by
 * key events.
 */
final class Emu {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    interface Check {
        boolean ok() throws Exception;
    }

    private static GameCanvas last;

    /**
     * Starts QSHMIDlet and answers its music prompt with the given soft key. The previous game's
     * loop is stopped and its screen state cleared first, as a fresh VM would have it.
     */
    static GameCanvas start(int musicKey) throws Exception {
        if (last != null) {
            last.running = false;
            frames(2);
            Field f = GameCanvas.class.getDeclaredField("screenState");
            f.setAccessible(true);
            f.set(null, (byte) 0);
            Keys.inputEnabled = true;
        }
        Headless.main(new String[]{"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "QSHMIDlet"});
        waitFor(new Check() {
            public boolean ok() {
                return current() instanceof MenuCanvas;
            }
        });
        key(musicKey);
        waitFor(new Check() {
            public boolean ok() {
                return current() instanceof GameCanvas;
            }
        });
        last = (GameCanvas) current();
        return last;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess() == null ? null : display().getCurrent();
    }

    /** One press and release; the game latches it at its next frame. */
    static void key(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        frames(2);
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) key(code);
    }

    static void frames(int n) throws InterruptedException {
        Thread.sleep(110L * n);
    }

    static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (check.ok()) return;
            Thread.sleep(50);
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
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    static MenuScreen title(GameCanvas canvas) throws Exception {
        return (MenuScreen) get(canvas, "menuScene");
    }
}
