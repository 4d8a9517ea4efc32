/*
 * Checks the title flow in the emulator: the music prompt, the intro, the main menu and the
 * screens its entries open, help text wrapping, ending the MIDlet and pausing when hidden.
 * openMenu starts a game, skips the intro with 7 (state 1, introStep 79) and opens the menu with 5
 * (state 2); choose moves RIGHT index times and presses FIRE. Title states are read as plain
 * numbers: 3 is the New game question, 4 settings, 5 help, 6 about and 8 the difficulty choice.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class TitleTest {
    private GameCanvas canvas;
    private MenuScreen title;

    /** Starts with music on, skips the intro with a key and opens the main menu with 5. */
    private void openMenu() throws Exception {
        canvas = Emu.start(Emu.LEFT_SOFT);
        title = Emu.title(canvas);
        Emu.key('7');
        assertEquals(1, title.state);
        assertEquals(79, title.introStep);
        Emu.key('5');
        assertEquals(2, title.state);
    }

    private void choose(int index) throws Exception {
        Emu.keys(Emu.RIGHT, index);
        assertEquals(index, title.menuIndex);
        Emu.key(Emu.FIRE);
    }

    @Test
    public void musicPromptSetsTheVolumeAndTheIntroEndsByItself() throws Exception {
        canvas = Emu.start(Emu.LEFT_SOFT);
        // Yes on the prompt gives volume 2, and the intro reaches state 1 by itself with track 6
        // playing.
        assertEquals(2, canvas.music.volume);
        final MenuScreen menu = Emu.title(canvas);
        Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return menu.state == 1;
            }
        });
        assertEquals("/data/6.mid", canvas.music.currentTrack);
    }

    @Test
    public void noMusicWhenTheAnswerIsNo() throws Exception {
        canvas = Emu.start(Emu.RIGHT_SOFT);
        // No gives volume 0, and after FIRE still no player exists.
        assertEquals(0, canvas.music.volume);
        Emu.key(Emu.FIRE);
        assertNull(canvas.music.player);
    }

    @Test
    public void menuEntriesWrapBothWays() throws Exception {
        openMenu();
        // Seven entries, 0 to 6, wrapping: LEFT from 0 gives 6, key 6 from 6 gives 0, key 4 back
        // to 6, so 4 and 6 act as LEFT and RIGHT.
        Emu.key(Emu.LEFT);
        assertEquals(6, title.menuIndex);
        Emu.key('6');
        assertEquals(0, title.menuIndex);
        Emu.key('4');
        assertEquals(6, title.menuIndex);
    }

    /** A press held over two frames, as a person presses, acts once. */
    @Test
    public void aKeyHeldOverTwoFramesActsOnce() throws Exception {
        openMenu();
        Emu.key(Emu.LEFT);
        // FIRE held two frames moves the state one step only, to 7 and no further.
        Emu.hold(Emu.FIRE, 2);
        assertEquals(7, title.state);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.key(Emu.RIGHT);
        // as when a save exists: Start game asks the difficulty
        title.startFlag = 0;
        Emu.hold(Emu.FIRE, 2);
        assertEquals(8, title.state);
        // DOWN held two frames takes difficulty from 1 to 0 once.
        Emu.hold(Emu.DOWN, 2);
        assertEquals(0, title.difficulty);
    }

    @Test
    public void settingsChangeTheVolumeWithinZeroToFour() throws Exception {
        openMenu();
        choose(3);
        assertEquals(4, title.state);
        // Volume starts at 2: three LEFT stop at 0, five RIGHT stop at 4.
        Emu.keys(Emu.LEFT, 3);
        assertEquals(0, canvas.music.volume);
        Emu.keys(Emu.RIGHT, 5);
        assertEquals(4, canvas.music.volume);
        Emu.key(Emu.RIGHT_SOFT);
        assertEquals(2, title.state);
    }

    @Test
    public void helpPagesTurnWrapAndScroll() throws Exception {
        openMenu();
        choose(4);
        assertEquals(5, title.state);
        // Five help pages; LEFT wraps from 0 to 4, whose lines exceed linesPerPage, so DOWN and UP
        // scroll one line each; RIGHT wraps to 0 and resets the scroll, and leaving drops
        // pageLines.
        assertEquals(5, canvas.pageLines.length);
        Emu.key(Emu.LEFT);
        assertEquals(4, canvas.pageIndex);
        assertTrue(canvas.pageLines[4].length > canvas.linesPerPage);
        Emu.keys(Emu.DOWN, 2);
        assertEquals(2, canvas.scrollOffset);
        Emu.key(Emu.UP);
        assertEquals(1, canvas.scrollOffset);
        Emu.key(Emu.RIGHT);
        assertEquals(0, canvas.pageIndex);
        assertEquals(0, canvas.scrollOffset);
        Emu.key(Emu.RIGHT_SOFT);
        assertEquals(2, title.state);
        assertNull(canvas.pageLines);
        // a word before '|' ends its line; a word moved to the next line is measured once there
        assertArrayEquals(new String[]{"Go", "on"}, canvas.wrapText("Go|on", 200));
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int ab = font.charWidth('a') + font.charWidth('b');
        assertArrayEquals(new String[]{"ab ", "ab."}, canvas.wrapText("ab ab.", 2 * ab));
        // a word wider than the line stands on a line of its own
        assertArrayEquals(new String[]{"ab"}, canvas.wrapText("ab", ab - 1));
        // The '.' after a word too wide for the line goes on a line of its own.
        assertArrayEquals(new String[]{"ab", "."}, canvas.wrapText("ab.", ab - 1));
    }

    @Test
    public void aboutShowsTheCreditsAndGoesBack() throws Exception {
        openMenu();
        choose(5);
        assertEquals(6, title.state);
        assertEquals("开发商：", canvas.pageLines[0][0]);
        Emu.key(Emu.RIGHT_SOFT);
        assertEquals(2, title.state);
    }

    /** Presses a key that ends the MIDlet and waits until it has ended. */
    private void endWith(int key) throws Exception {
        canvas.keyPressed(key);
        Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                // Done once the emulator's current MIDlet is no longer this canvas's.
                return MIDletBridge.getCurrentMIDlet() != canvas.midlet;
            }
        });
    }

    @Test
    public void exitAndMoreGamesEndTheMidletOpeningTheUrlOnFire() throws Exception {
        // Collects the emulator's messages, where an opened address shows up.
        final StringBuffer shown = new StringBuffer();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                shown.append(text);
            }
        });
        openMenu();
        Emu.key(Emu.LEFT);
        Emu.key(Emu.FIRE);
        assertEquals(7, title.state);
        Emu.key(Emu.FIRE);
        assertEquals(9, title.state);
        endWith(Emu.FIRE);
        Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return shown.indexOf("http://wap.games.example") >= 0;
            }
        });

        // From state 9 right soft ends the MIDlet without opening the address: nothing is shown
        // after half a second.
        shown.setLength(0);
        openMenu();
        Emu.key(Emu.LEFT);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        endWith(Emu.RIGHT_SOFT);
        Thread.sleep(500);
        assertEquals("", shown.toString());

        openMenu();
        // Entry 2 ends the MIDlet on FIRE and opens the address as well.
        Emu.keys(Emu.RIGHT, 2);
        endWith(Emu.FIRE);
        Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return shown.indexOf("http://wap.games.example") >= 0;
            }
        });
    }

    @Test
    public void startGameWithoutSaveLoadsTheGameScene() throws Exception {
        openMenu();
        Emu.key(Emu.FIRE);
        // Right after FIRE loadPhase is 0; when loading ends, the town is up with savedMenuIndex 0
        // and track 5.
        assertEquals(0, canvas.loadPhase);
        Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return canvas.gameScene != null && canvas.loadPhase == 3;
            }
        });
        assertNotNull(canvas.storyScene);
        assertEquals(0, canvas.savedMenuIndex);
        assertEquals("/data/5.mid", canvas.music.currentTrack);
    }

    @Test
    public void newGameAsksFirstAndCanBackOut() throws Exception {
        openMenu();
        choose(1);
        // New game asks first (state 3); right soft backs out, then FIRE twice confirms, giving
        // savedMenuIndex 1 and not hard.
        assertEquals(3, title.state);
        Emu.key(Emu.RIGHT_SOFT);
        assertEquals(2, title.state);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return canvas.gameScene != null;
            }
        });
        assertEquals(1, canvas.savedMenuIndex);
        assertFalse(canvas.hardMode);
    }

    @Test
    public void hidingTheCanvasPausesUntilRightSoft() throws Exception {
        openMenu();
        // Hiding pauses: screenState 3 on the next frame and no music player; right soft resumes
        // to state 1 with the menu still at state 2.
        canvas.hideNotify();
        Emu.frames(1);
        assertEquals((byte) 3, Emu.get(GameCanvas.class, "screenState"));
        assertNull(canvas.music.player);
        Emu.key(Emu.RIGHT_SOFT);
        assertEquals((byte) 1, Emu.get(GameCanvas.class, "screenState"));
        assertEquals(2, title.state);
    }
}
