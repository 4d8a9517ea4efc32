/*
 * Runs the whole game on one canvas: the constructor loads the interface sprites, builds the main
 * menu and starts a thread whose run loop does one frame about every 100 ms. Each frame polls
 * keys, sends input to the current screen state, steps the stripe curtain and any pending
 * transition, updates the active scene, then calls repaint and serviceRepaints so that paint draws
 * that same state. Screen states live in static fields. changeState starts a switch, the curtain
 * closes over the old screen, advanceTransition builds the new scenes over several frames behind a
 * black loading screen, and the curtain opens again. The class also holds shared helpers: text
 * wrapping and shadowed text, the framed background, readers for count-prefixed resource arrays,
 * palette-patched PNG loading, and record-store saving.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Incremented once per frame in run and wrapped to 0 after 10000. paint uses it for blinking
     * (frameCounter / 5 % 2) and for the one-pixel wobble of arrow images (frameCounter % 2).
     */
    static int frameCounter;
    boolean running;
    boolean hardMode;
    /**
     * Sub-state within GAME_STATE_GAME that picks which gameScene methods draw and take input: 0
     * calls drawTown and handleTownInput, 1 draws the scrolled map with storyScene and the HUD, 2
     * calls drawShop and handleShopInput, and 3 calls drawMenu and handleMenuInput.
     */
    byte phase;
    MidiPlayer music;
    /**
     * Index of the playing track. The file played is "/data/" + currentTrack + ".mid", and run
     * restarts it whenever the player has stopped and the volume is above 0.
     */
    private int currentTrack;
    RecordStorage saveStore;
    GameScene gameScene;
    Level storyScene;
    private MenuScreen menuScene;
    private SplashScreen splashScene;
    /**
     * The screen state that paint and run dispatch on. It holds one of the GAME_STATE_* values.
     */
    private static byte screenState;
    /**
     * The state that was current when changeState was last called. advanceTransition reads it to
     * tell a return from the game apart from the first entry into the menu.
     */
    private static byte prevScreenState;
    /**
     * Target of the pending transition. advanceTransition copies it into screenState once the
     * curtain is fully black.
     */
    private static byte nextScreenState;
    /**
     * The state to return to when the player leaves GAME_STATE_PAUSE. It is set only when run
     * applies a pause request.
     */
    private static byte savedScreenState;
    QSHMIDlet midlet;
    private Thread gameThread;
    /**
     * Set to 320 in the constructor. The drawing code uses the literal 320 as the screen height.
     */
    short screenHeight;
    private long frameStartTime;
    private long frameElapsed;
    Graphics graphics;
    private DirectGraphics directGraphics;
    /**
     * Two-int buffer that computeRect reuses on every call.
     */
    private int[] rectBuffer;
    /**
     * An 8 by 8 table in which each row is a permutation of 0 to 7. Row 0 is the identity, and
     * column 0 equals the row index, so entry [a][0] is always a.
     */
    final byte[][] directionTable;
    int[] scratchInts;
    /**
     * Wrapped lines of one random tip, shown on the black loading screen. updateBars picks them
     * when the curtain finishes closing and gameScene.tipMode is 1, and clears them when the
     * curtain has opened.
     */
    private String[] tipLines;
    /**
     * Sprites cut from one sheet by loadSprites. drawBackground uses them through layoutTable, the
     * soft-key helpers use them by index, and index 9 is drawn as the paired arrows in the menus.
     */
    Image[] uiImages;
    Image arrowImage;
    /**
     * Two sprites cut from the loading sheet. Index 0 is drawn twice, once mirrored, as the frame,
     * and index 1 is the fill that is clipped to show progress.
     */
    private Image[] loadingImages;
    /**
     * Curtain state. 0 is closing, 1 is opening, 2 is fully black with the loading bar, and 3 is
     * no curtain with normal play. Menu and game input are handled only in state 3, and paint
     * draws the stripes or the black screen for any value below 3.
     */
    byte loadPhase;
    /**
     * True from changeState until advanceTransition has built the target screen. advanceTransition
     * does nothing while it is false.
     */
    private boolean transitionPending;
    /**
     * While true, the battle view is replaced by an alternating full-screen fill and each frame is
     * lengthened by 200 ms. flashTicks counts the flashed frames, and paint clears the flag when
     * they reach 10.
     */
    boolean flashing;
    byte flashTicks;
    /**
     * Extra sleep added to the current frame's 100 ms budget. It is 200 while flashing and 0
     * otherwise.
     */
    private short extraDelay;

    /**
     * Begins a switch to newState. The splash and confirm states take effect at once. The main
     * menu is either built at once (first entry) or reached by closing the curtain and tearing
     * down the game scenes (return from the game). The game is always entered by closing the
     * curtain and letting advanceTransition build it frame by frame. Any other value only records
     * prev and next and sets transitionPending.
     */
    final void changeState(byte newState) {
        transitionPending = true;
        prevScreenState = screenState;
        nextScreenState = newState;
        switch (newState) {
            // There is no break here, so after the splash screen is created control falls into the
            // confirm case and screenState switches at once, with no curtain.
            case GAME_STATE_SPLASH:
                splashScene = new SplashScreen(this);
            case GAME_STATE_CONFIRM:
                screenState = nextScreenState;
                break;
            case GAME_STATE_MAIN:
                // When leaving the game, the curtain first closes over the battle.
                // advanceTransition then frees the scenes and builds the menu once updateBars has
                // reached loadPhase 2.
                if (prevScreenState == GAME_STATE_GAME) {
                    idle();
                    return;
                } else {
                    // Entering from the splash, the confirm prompt or startup: setting loadPhase
                    // to 2 meets advanceTransition's precondition, and since prevScreenState is
                    // not the game it builds the menu in this same call and sets loadPhase to 3.
                    // The curtain is never shown.
                    loadPhase = 2;
                    fadeTimer = 10;
                    advanceTransition();
                    return;
                }
            case GAME_STATE_GAME:
                idle();
                return;
        }
    }

    /**
     * Runs each frame that the scene is updated, but acts only while a transition is pending and
     * the screen is fully black (loadPhase 2). fadeTimer serves as a step counter. updateBars sets
     * it to 0 when the curtain closes, each call pre-increments it, and the cases jump it ahead,
     * so each heavy step (freeing the menu, creating the level, initialising it, creating
     * GameScene) happens on a separate frame. Each step is followed by System.gc and a yield so
     * memory freed by one step is reclaimed before the next allocation.
     */
    private void advanceTransition() {
        if (transitionPending && loadPhase == 2)  {
            screenState = nextScreenState;
            switch (nextScreenState) {
                case GAME_STATE_GAME:
                    // Worked sequence: 0 becomes 1, then the jump to 3; 3 becomes 4, then 6; 6
                    // becomes 7, then 10; 10 becomes 11 and the game starts. That is four frames
                    // in all, and the loading bar grows to 18, 36 and then 60 pixels wide.
                    switch (++fadeTimer) {
                        case 1:
                            // The menu's selection is copied before the menu is dropped, because
                            // the menu is rebuilt from scratch later.
                            savedMenuIndex = (byte) menuScene.menuIndex;
                            menuScene = null;
                            fadeTimer = 3;
                            break;
                        case 4:
                            storyScene = new Level(this);
                            fadeTimer = 6;
                            break;
                        case 7:
                            storyScene.init();
                            fadeTimer = 10;
                            break;
                        case 11:
                            gameScene = new GameScene(this);
                            // startFadeOut resets the stripes and sets loadPhase to 1. The curtain
                            // then opens, and updateBars re-enables input once it has finished.
                            startFadeOut();
                            setTrack(5);
                            // setTrack only starts the file, so loop is called here to keep the
                            // battle music repeating.
                            music.loop();
                            transitionPending = false;
                            break;
                    }
                    break;
                case GAME_STATE_MAIN:
                    if (prevScreenState == GAME_STATE_GAME) {
                        // Returning to the menu takes two frames: step 1 drops both game scenes,
                        // and step 11 builds the menu. The curtain is removed at once (loadPhase
                        // 3) rather than animated open, and input is re-enabled here because idle
                        // disabled it.
                        switch (++fadeTimer) {
                            case 1:
                                gameScene = null;
                                storyScene = null;
                                fadeTimer = 10;
                                break;
                            case 11:
                                menuScene = new MenuScreen(this);
                                transitionPending = false;
                                setTrack(6);
                                loadPhase = 3;
                                Keys.inputEnabled = true;
                                break;
                        }
                        System.gc();
                        Thread.yield();
                        return;
                    }
                    // First entry into the menu: the splash scene is dropped and the menu, its
                    // music and normal input are set up in one call.
                    splashScene = null;
                    menuScene = new MenuScreen(this);
                    setTrack(6);
                    loadPhase = 3;
                    transitionPending = false;
                    break;
                // Other targets have no staged build. screenState has already been set, but
                // transitionPending stays true.
                default:
                    return;
            }
            System.gc();
            Thread.yield();
        }
    }

    /**
     * Half-widths, in pixels, of the ten curtain stripes. Each stripe covers one 24-pixel column,
     * and resetBars sets them all back to 12.
     */
    private byte[] barChunkSizes = new byte[10];
    /**
     * Set by hideNotify. run turns it into GAME_STATE_PAUSE only once no curtain is active.
     */
    private boolean pauseRequested;
    /**
     * Menu selection saved by advanceTransition before the menu is freed on entering the game.
     */
    byte savedMenuIndex;
    /**
     * Step counter for advanceTransition and the width of the loading bar: paint clips the fill to
     * 6 × min(fadeTimer, 10) pixels.
     */
    byte fadeTimer;
    /**
     * Cycles 1 to 9 and then 0, advancing one per updateBars call. Stripes with an index below it
     * shrink on that frame, and wrapping to 0 ends a closing or opening phase.
     */
    private byte chunkPhase;
    private String[] tips;

    /**
     * Starts the curtain opening. resetBars restores full stripes, then loadPhase 1 lets
     * updateBars shrink them, and the curtain reaches loadPhase 3 ten frames later.
     */
    final void startFadeOut() {
        resetBars();
        loadPhase = 1;
    }

    /**
     * Starts the curtain closing over the current screen. Held keys are released and input is
     * turned off until the curtain reopens (updateBars phase 1) or the menu is rebuilt
     * (advanceTransition).
     */
    final void idle() {
        resetBars();
        loadPhase = 0;
        Keys.releaseAll();
        Keys.inputEnabled = false;
    }

    /**
     * Sets loadPhase to 3 as well, so callers that want another phase must assign it after calling
     * this.
     */
    private void resetBars() {
        loadPhase = 3;
        chunkPhase = 0;
        for (int i = 0; i < barChunkSizes.length; i++) {
            barChunkSizes[i] = 12;
        }
    }

    /**
     * Called by run only while loadPhase is 0 or 1. chunkPhase counts 1 to 9 and then 0, so each
     * phase lasts ten frames. Stripe i shrinks by 2 on every frame where chunkPhase exceeds i,
     * which is 9 − i times. Stripe 0 drops from 12 to 0, stripe 5 to 4 and stripe 8 to 10, while
     * stripe 9 keeps 12. This gives a wipe that is staggered from the left.
     */
    private void updateBars() {
        chunkPhase = ++chunkPhase > barChunkSizes.length - 1 ? (byte) 0 : chunkPhase;
        switch (loadPhase) {
            case 0:
                // Closing finished: the screen goes fully black, and fadeTimer restarts at 0 so
                // advanceTransition's first step is 1. A tip is chosen only when a GameScene
                // exists and its tipMode is 1.
                if (chunkPhase == 0) {
                    loadPhase = 2;
                    fadeTimer = 0;
                    if (gameScene != null && gameScene.tipMode == 1) {
                        tipLines = wrapText(tips[gameScene.random(tips.length)], 200);
                    }
                }
                // Each size is clamped at 0 after subtracting, so the width later drawn as (12 −
                // size) × 2 never exceeds the 24-pixel column.
                for (int i = 0; i < chunkPhase; i++) {
                    barChunkSizes[i] -= 2;
                    barChunkSizes[i] = barChunkSizes[i] < 0 ? (byte) 0 : barChunkSizes[i];
                }
                return;
            case 1:
                // Opening finished: the tip is discarded, the curtain is gone, and input resumes.
                if (chunkPhase == 0) {
                    tipLines = null;
                    loadPhase = 3;
                    Keys.inputEnabled = true;
                }
                for (int i = 0; i < chunkPhase; i++) {
                    barChunkSizes[i] -= 2;
                    barChunkSizes[i] = barChunkSizes[i] < 0 ? (byte) 0 : barChunkSizes[i];
                }
                break;
        }
    }

    public static final int GAME_STATE_SPLASH = 0;
    public static final int GAME_STATE_MAIN = 1;
    public static final int GAME_STATE_GAME = 2;
    public static final int GAME_STATE_PAUSE = 3;
    public static final int GAME_STATE_CONFIRM = 4;

    /**
     * Writes its result into the shared rectBuffer, so a caller must copy the values before the
     * next call. transform, h and anchor are not used.
     */
    public final int[] computeRect(int transform, int x, int y, int w, int h, int anchor) {
        // The x is mirrored: for x = 10 and w = 30 the result is −40. y passes through unchanged.
        rectBuffer[0] = -x - w;
        rectBuffer[1] = y;
        return rectBuffer;
    }

    /**
     * Splits text into lines no wider than maxWidth in pixels, measured with the small system
     * font. Runs of ASCII letters are measured as one unbreakable word, and every other character,
     * including digits and CJK characters, is measured alone. '|' forces a break. Example with
     * 12-pixel characters and maxWidth 20: three CJK characters give three one-character lines,
     * because the second and third each overflow and are measured again on a new line. Empty text
     * returns null, and text ending in '|' adds no empty last line.
     */
    public final String[] wrapText(String text, int maxWidth) {
        String[] lines = null;
        int lineStart = 0;
        int cursor = -1;
        int wordEnd = -1;
        int lineWidth = 0;
        int wordWidth = 0;
        while (lineStart < text.length()) {
            int charIdx;
            // cursor equal to wordEnd means no word scan is in progress, so the next character
            // becomes the item under consideration. Once cursor passes the end, the rest of the
            // text becomes the last line.
            if (cursor == wordEnd) {
                cursor++;
                charIdx = cursor;
                wordEnd = cursor;
                if (cursor > text.length() - 1) {
                    return appendLine(lines, text.substring(lineStart));
                }
            } else {
                // A word scan is in progress, and its next character is at wordEnd while cursor
                // stays on the word's first letter.
                charIdx = wordEnd;
            }

            boolean inWord;
            // Only A–Z and a–z join words, so accented letters and digits can break anywhere.
            if (text.charAt(charIdx) >= 'A' && text.charAt(charIdx) <= 'Z' ||
                text.charAt(charIdx) >= 'a' && text.charAt(charIdx) <= 'z') {
                inWord = true;
            } else {
                inWord = false;
            }
            if (inWord) {
                // Latin letters are measured as whole words so they are not split across lines
                wordEnd++;
                wordWidth += Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth(text.charAt(charIdx));
                if (wordEnd <= text.length() - 1) continue;
                // The text ended inside a word. If the word overflows a line that already holds
                // text it goes on a line of its own, otherwise it joins the current line.
                lines = lineWidth + wordWidth > maxWidth && cursor > lineStart ? appendLine(appendLine(lines, text.substring(lineStart, cursor)), text.substring(cursor)) : appendLine(lines, text.substring(lineStart));
                break;
            }

            if (text.charAt(charIdx) == '|' && wordEnd == cursor) {
                // '|' forces a line break; a word measured before it is added to the line first
                lines = appendLine(lines, text.substring(lineStart, cursor));
                cursor++;
                lineStart = cursor;
                lineWidth = 0;
                cursor--;
                wordEnd = cursor;
            } else {
                // The word just finished is added whole. wordEnd is moved back onto its last
                // letter so that cursor = wordEnd below steps past the whole word.
                if (wordEnd > cursor) {
                    lineWidth += wordWidth;
                    wordEnd--;
                } else {
                    lineWidth += Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth(text.charAt(charIdx));
                }
                // On overflow the current line is emitted without the item that overflowed. cursor
                // is stepped back so that item is measured again at the start of the next line. An
                // item wider than a whole line stays alone on its line.
                if (lineWidth > maxWidth && cursor > lineStart) {
                    lines = appendLine(lines, text.substring(lineStart, cursor));
                    lineStart = cursor;
                    lineWidth = 0;
                    cursor--;
                    wordEnd = cursor;
                    wordWidth = 0;
                } else {
                    cursor = wordEnd;
                    wordWidth = 0;
                }
            }
        }

        return lines;
    }

    /**
     * Returns a new array one longer than lines, with text last. A null lines acts as an empty
     * array, so a caller can start from null.
     */
    private static String[] appendLine(String[] lines, String text) {
        if (lines == null) {
            String[] singleLine = new String[1];
            singleLine[0] = text;
            return singleLine;
        }
        String[] newLines = new String[lines.length + 1];
        System.arraycopy(lines, 0, newLines, 0, lines.length);
        newLines[newLines.length - 1] = text;
        return newLines;
    }

    /**
     * Rows of {uiImages index, transform code, x, y}. drawBackground draws each row with a
     * top-left anchor. Negative y and y values near 320 place pieces partly outside the 240×320
     * screen as a frame.
     */
    private short[][] layoutTable;
    private static final byte TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    private static final byte TOP_HCENTER = Graphics.TOP | Graphics.HCENTER;
    /**
     * Counter shown over the battle for numberTimer paints. paint draws its digits only when the
     * value is above 1, counts the timer down once per paint and resets the value to 0 when the
     * timer reaches 0.
     */
    short numberValue;
    byte numberTimer;
    /**
     * Wrapped text pages for the help and credits screens. pageIndex selects a page, scrollOffset
     * is its first visible line, and linesPerPage is 10 or the page's line count if that is
     * smaller. navigatePages keeps scrollOffset within 0 to length − linesPerPage.
     */
    String[][] pageLines;
    byte pageIndex;
    byte scrollOffset;
    byte linesPerPage;

    /**
     * The order matters. music must exist before changeState because the menu build calls
     * setTrack. Sprites and curtain state are set up before the menu is built synchronously. The
     * thread starts last, so run sees every field initialised.
     */
    public GameCanvas(QSHMIDlet midlet) {
        // The returned font is discarded. Every place that needs the font calls getFont again.
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        screenHeight = 320;
        barChunkSizes = new byte[10];
        directionTable = new byte[][]{
            {0, 1, 2, 3, 4, 5, 6, 7},
            {1, 0, 3, 2, 5, 4, 7, 6},
            {2, 3, 0, 1, 6, 7, 4, 5},
            {3, 2, 1, 0, 7, 6, 5, 4},
            {4, 6, 5, 7, 0, 2, 1, 3},
            {5, 7, 4, 6, 1, 3, 0, 2},
            {6, 4, 7, 5, 2, 0, 3, 1},
            {7, 5, 6, 4, 3, 1, 2, 0}
        };
        scratchInts = new int[4];
        rectBuffer = new int[2];
        layoutTable = new short[][]{
            {4, 0, 1,   -13},
            {4, 0, 51,  -13},
            {4, 0, 101, -13},
            {4, 0, 151, -13},
            {0, 0, 0,   0},
            {1, 0, 26,  0},
            {1, 0, 48,  0},
            {4, 1, 0,   290},
            {4, 1, 50,  290},
            {4, 1, 200, 290},
            {4, 1, 100, 290},
            {4, 1, 150, 290},
            {1, 0, 70,  0},
            {1, 0, 92,  0},
            {1, 0, 114, 0},
            {1, 0, 136, 0},
            {1, 1, 26,  314},
            {3, 2, 230, 33},
            {3, 0, 0,   33},
            {3, 0, 0,   71},
            {3, 0, 0,   109},
            {3, 0, 0,   147},
            {3, 0, 0,   261},
            {0, 1, 0,   287},
            {1, 1, 48,  314},
            {1, 1, 70,  314},
            {1, 1, 92,  314},
            {1, 1, 114, 314},
            {1, 1, 136, 314},
            {3, 2, 230, 71},
            {4, 0, 201, -13},
            {3, 2, 230, 109},
            {1, 0, 202, 0},
            {3, 2, 230, 146},
            {1, 1, 201, 314},
            {3, 2, 230, 259},
            {0, 2, 214, 0},
            {0, 3, 214, 287},
            {1, 0, 158, 0},
            {1, 0, 180, 0},
            {1, 1, 158, 314},
            {1, 1, 179, 314},
            {3, 2, 230, 184},
            {3, 2, 230, 222},
            {3, 0, 0,   185},
            {3, 0, 0,   223}
        };
        // One of these strings is chosen at random by updateBars for the loading screen and
        // wrapped at 200 pixels.
        tips = new String[]{
            "把技能和物品装备到快捷栏，可以使战斗更加轻松。",
            "钱用光了，就去做些不需要委托金的任务吧。",
            "交任务所需要的物品必须要放到背包里带过去哟。",
            "杂货店卖的回复品永远没有你自己合成的东西好。",
            "和头目战斗时，千万不要吝惜自己身上的补给品。",
            "如果有任务打不过，可以先做别的任务。等打造出更好的武器再去挑战。",
            "随时整理背包和储物箱，是一个很好的习惯。",
            "真正的最强武器大大超越了神器大夏龙雀，只有二周目才会得到的。",
            "即使任务失败，执行任务时获得的物品也不会消失。",
            "合理的使用技能，可以取消收招动作，形成更华丽的连击。",
            "按住攻击或技能快捷键可以连续出招。",
            "赌博要适度。它能让你一夜暴富，也能让你一贫如洗。",
            "经常查看小地图，小心别迷路。",
            "你会连击，敌人也会。永远不要低估你所面对的敌人。",
            "听说西门庆身上有个青龙玉佩，据说是传世之宝。",
            "蒋门神由于得到了极品的宝物雷光结晶，才变得非常嚣张。",
            "杨志手里有一颗凤凰胆，那东西如果用来锻造武器的话……",
            "杂货店出售的技能书会比你学会的更高级，而更高级的技能会产生更大的杀伤力。",
            "快去买书升级技能！升级后，无论从招式还是攻击力都会有显著的提高。",
            "５星的头目非常厉害，不过战胜他们也更容易得到好东西。",
            "麻辣龙虾、脑白银、天山雪莲，对付头目有奇效，谁用谁知道。",
            "千年老参和华佗仙丹必须要买，它可以让你的战斗更加安逸。",
            "有些时候，人品真的很重要……",
            "月光斩可以攻击远距离的敌人。级别越高威力越大，所发出的刀光也越多。",
            "飞天闪可以把敌人挑起来继续连击。级别越高连击数和攻击力越高。",
            "旋风破可以击倒身边的所有敌人。级别越高持续时间越长，攻击力越高。",
            "如果能力不够，战斗中就不要以一挡百，逐个击破是最安全的办法。",
            "想合成更多的道具，就去杂货店购买合成书吧。",
            "敌人有视野范围，一个一个引过来杀要比一起杀简单得多。"
        };
        setFullScreenMode(true);
        this.midlet = midlet;
        music = new MidiPlayer();
        loadLoadingImages();
        loadSprites();
        resetBars();
        saveStore = new RecordStorage("qsh0");
        // screenState still has its static default of 0, so prevScreenState becomes
        // GAME_STATE_SPLASH and the menu is built immediately without a curtain.
        changeState((byte) GAME_STATE_MAIN);
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Called when the canvas is hidden. Keys are released so none stays stuck down, and a pause is
     * requested unless already paused. run applies the request only when loadPhase is 3, which
     * stops music and saves the current state for resuming.
     */
    protected final void hideNotify() {
        Keys.releaseAll();
        if (screenState != GAME_STATE_PAUSE) pauseRequested = true;
    }

    protected final void keyPressed(int keyCode) {
        Keys.onKeyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        Keys.onKeyReleased(keyCode);
    }

    /**
     * Draws one frame for screenState on a black cleared screen, then draws the curtain (loadPhase
     * below 3) on top of everything. Several animations advance here rather than in run, so they
     * move once per painted frame: the menu intro's introStep and backdropScroll, the battle flash
     * counter and the counter timer.
     */
    protected final void paint(Graphics gc) {
        if (gc == null) return;
        this.graphics = gc;
        // The DirectGraphics wrapper is taken from the Graphics of this paint, and
        // drawImageTransformed and the other draw helpers use both fields. They are meant for
        // calls made during paint.
        directGraphics = DirectUtils.getDirectGraphics(this.graphics);
        this.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        gc.setColor(0);
        gc.setClip(0, 0, WIDTH, 320);
        gc.fillRect(0, 0, WIDTH, 320);

        if (running) {
            switch (screenState) {
                case GAME_STATE_SPLASH:
                    // Splash timeline in ticks, counted by run: ticks 0–19 show a fill, with image
                    // 1 from tick 11 and image 2 revealed by a clip growing 12 pixels per tick
                    // from x = 60 (60 pixels at tick 5). Ticks 20–29 show image 3, and ticks 30–49
                    // show image 0 on a black fill. At tick 50 run switches to the confirm prompt.
                    if (splashScene.ticks < 20) {
                        splashScene.canvas.graphics.setColor(16777215);
                        splashScene.canvas.graphics.fillRect(0, 0, WIDTH, 320);
                        if (splashScene.ticks > 10) {
                            splashScene.canvas.drawImageTransformed(splashScene.images[1], 120, 160, 1 | 32, 0);
                        }
                        splashScene.canvas.graphics.setClip(60, 160, splashScene.ticks * 12, 20);
                        splashScene.canvas.drawImageTransformed(splashScene.images[2], 120, 160, 1 | 16, 0);
                    } else if (splashScene.ticks < 30) {
                        splashScene.canvas.graphics.setColor(16777215);
                        splashScene.canvas.graphics.fillRect(0, 0, WIDTH, 320);
                        splashScene.canvas.drawImageTransformed(splashScene.images[3], 120, 160, 3, 0);
                    } else if (splashScene.ticks < 50) {
                        splashScene.canvas.graphics.setColor(0);
                        splashScene.canvas.graphics.fillRect(0, 0, WIDTH, 320);
                        splashScene.canvas.drawImageTransformed(splashScene.images[0], 120, 160, 3, 0);
                    }
                    break;
                case GAME_STATE_MAIN:
                    if (menuScene != null) {
                        MenuScreen menu = menuScene;
                        switch (menu.state) {
                            // Intro animation, keyed by introStep: under 20, backdrop 0 with image
                            // 2 at two positions; under 40, backdrop 1 with image 3; 40–44 and
                            // 45–49, images 2 and 3 slide 100 pixels per step; 50–51, both slide
                            // together; 52, a flat fill; from 53 on, the normal menu. When it
                            // reaches 79, state 1 begins and the music loops. A key press in run
                            // jumps straight to 79.
                            case 0:
                                // The backdrop scrolls 30 pixels per frame and wraps at 240. Two
                                // copies of the image side by side keep the scroll seamless.
                                menu.backdropScroll += 30;
                                menu.backdropScroll = menu.backdropScroll >= 240 ? 0 : menu.backdropScroll;
                                if (menu.introStep < 20) {
                                    menu.gameView.drawImageTransformed(menu.menuImages[0], -menu.backdropScroll, 85, TOP_LEFT, 0);
                                    menu.gameView.drawImageTransformed(menu.menuImages[0], 240 - menu.backdropScroll, 85, TOP_LEFT, 0);
                                    if (menu.introStep > 2) {
                                        menu.gameView.graphics.setClip(0, 85, WIDTH, 150);
                                        if (menu.introStep < 4) {
                                            // (introStep / 2 % 2) << 2 adds 0 or 4 pixels every
                                            // two ticks, a small bob.
                                            menu.gameView.drawImageTransformed(menu.menuImages[2], -180, 81 + (menu.introStep / 2 % 2 << 2), TOP_LEFT, 0);
                                        } else {
                                            menu.gameView.drawImageTransformed(menu.menuImages[2], -80, 81 + (menu.introStep / 2 % 2 << 2), TOP_LEFT, 0);
                                        }
                                        menu.gameView.graphics.setClip(0, 0, WIDTH, 320);
                                    }
                                } else if (menu.introStep < 40) {
                                    menu.gameView.drawImageTransformed(menu.menuImages[1], -menu.backdropScroll, 85, TOP_LEFT, 0);
                                    menu.gameView.drawImageTransformed(menu.menuImages[1], 240 - menu.backdropScroll, 85, TOP_LEFT, 0);
                                    if (menu.introStep > 22) {
                                        menu.gameView.graphics.setClip(0, 85, WIDTH, 150);
                                        if (menu.introStep < 24) {
                                            menu.gameView.drawImageTransformed(menu.menuImages[3], 420, 81 + (menu.introStep / 2 % 2 << 2), 16 | 8, 0);
                                        } else {
                                            menu.gameView.drawImageTransformed(menu.menuImages[3], 320, 81 + (menu.introStep / 2 % 2 << 2), 16 | 8, 0);
                                        }
                                        menu.gameView.graphics.setClip(0, 0, WIDTH, 320);
                                    }
                                } else if (menu.introStep < 45) {
                                    if (menu.introStep < 44) {
                                        menu.gameView.drawImageTransformed(menu.menuImages[0], -menu.backdropScroll, 85, TOP_LEFT, 0);
                                        menu.gameView.drawImageTransformed(menu.menuImages[0], 240 - menu.backdropScroll, 85, TOP_LEFT, 0);
                                        if (menu.introStep < 43) {
                                            menu.gameView.graphics.setClip(0, 85, WIDTH, 150);
                                            // Slides 100 pixels per step: introStep 40 draws at
                                            // −80, 41 at 20, 42 at 120.
                                            menu.gameView.drawImageTransformed(menu.menuImages[2], -80 + (menu.introStep - 40) * 100, 81, TOP_LEFT, 0);
                                            menu.gameView.graphics.setClip(0, 0, WIDTH, 320);
                                        }
                                    }
                                } else if (menu.introStep < 50) {
                                    if (menu.introStep < 49) {
                                        menu.gameView.drawImageTransformed(menu.menuImages[1], -menu.backdropScroll, 85, TOP_LEFT, 0);
                                        menu.gameView.drawImageTransformed(menu.menuImages[1], 240 - menu.backdropScroll, 85, TOP_LEFT, 0);
                                        if (menu.introStep < 48) {
                                            menu.gameView.graphics.setClip(0, 85, WIDTH, 150);
                                            // Slides left from x = 320 with a top-right anchor:
                                            // introStep 46 draws at 220, 47 at 120.
                                            menu.gameView.drawImageTransformed(menu.menuImages[3], 320 - (menu.introStep - 45) * 100, 81, 16 | 8, 0);
                                            menu.gameView.graphics.setClip(0, 0, WIDTH, 320);
                                        }
                                    }
                                } else if (menu.introStep < 53) {
                                    if (menu.introStep < 52) {
                                        menu.gameView.drawImageTransformed(menu.menuImages[0], 120, 85, 16 | 8, 0);
                                        menu.gameView.drawImageTransformed(menu.menuImages[1], 120, 85, TOP_LEFT, 0);
                                        menu.gameView.graphics.setClip(0, 85, WIDTH, 150);
                                        // Both images move in from opposite sides: at introStep 50
                                        // they are at −180 and 420, at 51 at −80 and 320.
                                        menu.gameView.drawImageTransformed(menu.menuImages[2], -180 + (menu.introStep - 50) * 100, 81, TOP_LEFT, 0);
                                        menu.gameView.drawImageTransformed(menu.menuImages[3], 420 - (menu.introStep - 50) * 100, 81, 16 | 8, 0);
                                        menu.gameView.graphics.setClip(0, 0, WIDTH, 320);
                                    } else {
                                        menu.gameView.graphics.setColor(16777215);
                                        menu.gameView.graphics.fillRect(0, 0, WIDTH, 320);
                                    }
                                } else {
                                    menu.paint();
                                }
                                menu.introStep++;
                                if (menu.introStep == 79) {
                                    menu.state = 1;
                                    menu.gameView.music.loop();
                                }
                                break;
                            case 1:
                                menu.paint();
                                // Blinks on and off every five frames, about half a second each at
                                // the 100 ms frame time.
                                if ((frameCounter / 5 ) % 2 == 0) {
                                    menu.gameView.drawImageTransformed(menu.buttonImages[7], 120, 250, 3, 0);
                                }
                                break;
                            case 2:
                                menu.paint();
                                menu.gameView.drawImageTransformed(menu.logoImage, 130, 160, 0, 0);
                                menu.gameView.drawImageTransformed(menu.buttonImages[menu.menuIndex], 120, 250, 3, 0);
                                // The two arrows move apart and together by one pixel on alternate
                                // frames, and transform 2 mirrors the left one.
                                menu.gameView.drawImageTransformed(menu.gameView.uiImages[9], 65 - frameCounter % 2, 250, 10, 2);
                                menu.gameView.drawImageTransformed(menu.gameView.uiImages[9], 175 + frameCounter % 2, 250, 6, 0);
                                break;
                            case 3: {
                                // The prompt is wrapped again on every paint of this state.
                                String[] lines = menu.gameView.wrapText("重新开始游戏将会清除旧存档，确定重新开始吗？", 200);
                                menu.gameView.drawMessage(lines);
                                break;
                            }
                            case 4:
                                menu.gameView.drawSettings();
                                break;
                            case 5:
                                menu.gameView.drawHelp();
                                break;
                            case 6: {
                                GameCanvas canvas = menu.gameView;
                                canvas.drawBackground(16703425);
                                canvas.drawTextLines(canvas.pageLines[canvas.pageIndex], 20, 45, TOP_LEFT, canvas.scrollOffset, canvas.linesPerPage);
                                if (canvas.scrollOffset != 0) {
                                    canvas.drawImageTransformed(canvas.uiImages[9], 120, 15 - frameCounter % 2, TOP_HCENTER, 6);
                                }
                                // The down arrow is hidden only when the last lines are in view,
                                // which navigatePages keeps as the maximum scrollOffset.
                                if (canvas.scrollOffset != canvas.pageLines[canvas.pageIndex].length - canvas.linesPerPage) {
                                    canvas.drawImageTransformed(canvas.uiImages[9], 120, 305 + frameCounter % 2, 33, 5);
                                }
                                canvas.drawSoftKeyRight(6);
                                break;
                            }
                            case 7:
                                menu.gameView.graphics.drawImage(menu.exitLogo, 0, 0, TOP_LEFT);
                                menu.gameView.graphics.setColor(16776089);
                                menu.gameView.graphics.drawString("确认退出", 120, 160, 1 | 32);
                                // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, which puts
                                // the two answers in the bottom corners above the soft keys.
                                menu.gameView.graphics.drawString("是", 2, 318, 36);
                                menu.gameView.graphics.drawString("否", 238, 318, 40);
                                break;
                            case 8: {
                                GameCanvas canvas = menu.gameView;
                                // The highlight y is 225 + difficulty × 22, giving 225 or 247.
                                // drawTextLines places the two names 22 pixels apart from 225, so
                                // the highlight sits behind the chosen name.
                                byte difficulty = menu.difficulty;
                                canvas.drawBackground(16703425);
                                canvas.drawBar(200);
                                String[] names = {"普通难度", "超强难度"};
                                String[] descriptions = {
                                    "普通难度的敌人对您来说已经是小菜一碟了。赶快进入此难度继续和敌人爽快的战斗吧！",
                                    "超强难度敌人更加厉害，也有更大几率掉落稀有材料。赶快进入此难度用更高的技巧和敌人战斗吧！"
                                };
                                String[] descLines = canvas.wrapText(descriptions[difficulty], 190);
                                canvas.drawImageTransformed(canvas.uiImages[26], 120, 225 + difficulty * 22, 24, 0);
                                canvas.drawImageTransformed(canvas.uiImages[27], 120, 225 + difficulty * 22, TOP_LEFT, 0);
                                canvas.drawTextLines(names, 120, 225, TOP_HCENTER, 0, names.length);
                                canvas.drawTextLines(descLines, 120, 40, TOP_HCENTER, 0, descLines.length);
                                canvas.drawSoftKeyLeft(5);
                                canvas.drawSoftKeyRight(6);
                                break;
                            }
                            case 9:
                                menu.gameView.graphics.drawImage(menu.exitLogo, 0, 0, TOP_LEFT);
                                menu.gameView.graphics.setColor(16776089);
                                menu.gameView.graphics.drawString("更多精彩游戏", 120, 150, 1 | 32);
                                menu.gameView.graphics.drawString("尽在游戏频道", 120, 170, 1 | 32);
                                menu.gameView.graphics.drawString("wap.games.example", 120, 190, 1 | 32);
                                menu.gameView.graphics.drawString("确认", 2, 318, 36);
                                menu.gameView.graphics.drawString("退出", 238, 318, 40);
                                break;
                        }
                    }
                    break;
                case GAME_STATE_GAME:
                    // Nothing game-related is drawn while the screen is fully black, because the
                    // scenes may still be under construction.
                    if (loadPhase != 2) {
                        switch (phase) {
                            case 0:
                                gameScene.drawTown();
                                break;
                            case 1:
                                if (GameScene.sceneType == 1) {
                                    graphics.setColor(10526880);
                                    graphics.fillRect(0, 0, WIDTH, 320);
                                }
                                // The map and level are drawn in world coordinates by shifting the
                                // origin by the camera. The flash fill at (cameraX, cameraY)
                                // therefore covers exactly the visible 240×320 area. The origin is
                                // restored before the HUD, which uses screen coordinates.
                                graphics.translate(-GameScene.cameraX, -GameScene.cameraY);
                                if (flashing) {
                                    // Ten flashed frames in all, alternating between two fill
                                    // colours by the parity of flashTicks.
                                    if (++flashTicks == 10) flashing = false;
                                    if (flashTicks % 2 == 1) graphics.setColor(16711680);
                                    else graphics.setColor(255, 255, 255);
                                    graphics.fillRect(GameScene.cameraX, GameScene.cameraY, 240, 320);
                                } else {
                                    gameScene.drawMap();
                                }
                                storyScene.draw();
                                graphics.translate(GameScene.cameraX, GameScene.cameraY);
                                if (numberTimer > 0) {
                                    if (numberValue > 1) {
                                        // combo counter digits
                                        Level level = storyScene;
                                        short count = numberValue;
                                        byte timer = numberTimer;
                                        // Digits are right-aligned, ending at x = 195 with
                                        // 23-pixel spacing. For a count of 345, 3 is drawn at 149,
                                        // 4 at 172 and 5 at 195. A single-digit count draws only
                                        // at 195, and counts of 10000 and above show only their
                                        // last digit.
                                        if (count >= 10) {
                                            if (count < 100) {
                                                level.canvas.drawImageTransformed(level.digitImages[count / 10], 172, 50, 24, 0);
                                            } else if (count < 1000) {
                                                level.canvas.drawImageTransformed(level.digitImages[count / 100], 149, 50, 24, 0);
                                                level.canvas.drawImageTransformed(level.digitImages[count % 100 / 10], 172, 50, 24, 0);
                                            } else if (count < 10000) {
                                                level.canvas.drawImageTransformed(level.digitImages[count / 1000], 126, 50, 24, 0);
                                                level.canvas.drawImageTransformed(level.digitImages[count % 1000 / 100], 149, 50, 24, 0);
                                                level.canvas.drawImageTransformed(level.digitImages[count % 1000 % 100 / 10], 172, 50, 24, 0);
                                            }
                                        }
                                        level.canvas.drawImageTransformed(level.digitImages[count % 10], 195, 50, 24, 0);
                                        // The suffix image is digitImages[10] while more than 14
                                        // frames remain, then digitImages[11].
                                        int suffix = timer > 14 ? 0 : 1;
                                        level.canvas.drawImageTransformed(level.digitImages[suffix + 10], 214, 60, 3, 0);
                                    }
                                    if (--numberTimer == 0) numberValue = 0;
                                }
                                gameScene.drawHud();
                                gameScene.drawStatusBar();
                                gameScene.drawMessages();
                                break;
                            case 2:
                                gameScene.drawShop();
                                break;
                            case 3:
                                gameScene.drawMenu();
                                gameScene.drawStatusBar();
                                break;
                        }
                        // Dialogs and the overlay are drawn after whichever phase was painted, so
                        // they appear on top in town, battle, shop and menu.
                        if (gameScene != null) {
                            if (GameScene.dialogOpen) gameScene.drawDialog();
                            gameScene.drawOverlay();
                        }
                    }
                    break;
                case GAME_STATE_PAUSE:
                    drawBackground(16703425);
                    drawShadowText("游戏暂停", 120, 120, TOP_HCENTER);
                    drawSoftKeyRight(6);
                    break;
                case GAME_STATE_CONFIRM:
                    graphics.setColor(16777215);
                    drawOutlinedTextColor("是否开启音乐？", 120, 160, 1 | 32, 16775648, 13657856);
                    drawOutlinedTextColor("是", 10, 310, 4 | 32, 16775648, 13657856);
                    drawOutlinedTextColor("否", 230, 310, 8 | 32, 16775648, 13657856);
                    break;
            }
            if (loadPhase < 3) {
                graphics.setColor(0);
                switch (loadPhase) {
                    case 0:
                        for (int i = 0; i < barChunkSizes.length; i++) {
                            // Closing stripes are centred in 24-pixel columns: stripe i starts at
                            // 24i + size and is 2 × (12 − size) wide. Size 12 draws nothing, size
                            // 8 draws 8 pixels from 24i + 8, and size 0 fills the column.
                            graphics.fillRect(0 + (i * 12 << 1) + 12 - (12 - barChunkSizes[i]), 0, (12 - barChunkSizes[i]) << 1, 320);
                        }
                        break;
                    case 1:
                        for (int i = 0; i < barChunkSizes.length; i++) {
                            // Opening stripes use the size directly: 2 × size wide from 24i + 12 −
                            // size. The black shrinks toward each column's centre as the sizes
                            // fall to 0.
                            graphics.fillRect(0 + (i * 12 << 1) + 12 - barChunkSizes[i], 0, barChunkSizes[i] << 1, 320);
                        }
                        break;
                    case 2:
                        graphics.fillRect(0, 0, WIDTH, 320);
                        if (tipLines != null) {
                            graphics.setColor(16777215);
                            for (int i = 0; i < tipLines.length; i++) {
                                graphics.drawString(tipLines[i], 20, 50 + i * 22, TOP_LEFT);
                            }
                        }
                        // The frame is drawn twice around x = 120, once plainly with a top-right
                        // anchor and once mirrored with a top-left anchor, forming a symmetric
                        // pair. The fill is then clipped from x = 90 to 6 × min(fadeTimer, 10)
                        // pixels.
                        drawImageTransformed(loadingImages[0], 120, 240, 16 | 8, 0);
                        drawImageTransformed(loadingImages[0], 120, 240, TOP_LEFT, 2);
                        graphics.setClip(90, 248, 6 * (fadeTimer > 10 ? (byte) 10 : fadeTimer), 10);
                        drawImageTransformed(loadingImages[1], 92, 248, TOP_LEFT, 2);
                        graphics.setClip(0, 0, WIDTH, 320);
                        break;
                }
            }
        }
    }

    /**
     * The frame loop, run on the thread started by the constructor. serviceRepaints blocks until
     * paint has finished, so updating and drawing never overlap. Any exception leaves the loop and
     * the game exits through exitGame, as it also does when running becomes false.
     */
    public final void run() {
        try {
            while (running) {
                frameStartTime = System.currentTimeMillis();
                if (screenState != GAME_STATE_PAUSE) {
                    // restart the track once it has stopped playing
                    if (music.player != null && music.player.getState() != Player.STARTED && music.volume > 0) {
                        music.play("/data/" + currentTrack + ".mid");
                        music.applyVolume();
                        music.loop();
                    }
                }
                if (Keys.inputEnabled) Keys.poll();
                else Keys.pollLocked();

                // An open dialog takes every key under mask 458784 before any other handling.
                if (gameScene != null && screenState != GAME_STATE_PAUSE && GameScene.dialogOpen && Keys.isPressed(458784)) {
                    Keys.releaseAll();
                    gameScene.handleDialogInput();
                } else if (gameScene != null && screenState != GAME_STATE_PAUSE && phase != 0 && !gameScene.canOperate()) {
                    Keys.releaseAll();
                    gameScene.showMessage("操作错误！", 10, 100, 30, 120);
                } else {
                    switch (screenState) {
                        case GAME_STATE_MAIN:
                            // Menu input is ignored until the curtain is gone (loadPhase 3).
                            if (loadPhase == 3) {
                                // Any key during the intro skips to its end state, with the same
                                // effect as introStep reaching 79 in paint.
                                if (menuScene.state == 0 && Keys.lastKey != 0) {
                                    menuScene.introStep = 79;
                                    menuScene.state = 1;
                                    menuScene.gameView.music.loop();
                                } else if (menuScene.state == 1 && Keys.lastKey == 32) {
                                    menuScene.state = 2;
                                } else if (Keys.isPressed(327712)) {
                                    switch (menuScene.state) {
                                        case 2:
                                            switch (menuScene.menuIndex) {
                                                case 0:
                                                    // When startFlag is 0, the difficulty chooser opens
                                                    // with difficulty 1 preselected. Otherwise the game
                                                    // starts directly with the current hardMode.
                                                    if (menuScene.startFlag == 0) {
                                                        menuScene.state = 8;
                                                        menuScene.difficulty = 1;
                                                    } else menuScene.gameView.changeState((byte) GAME_STATE_GAME);
                                                    break;
                                                case 1:
                                                    menuScene.state = 3;
                                                    break;
                                                // openUrl is called, the loop is told to stop, and
                                                // the game exits.
                                                case 2:
                                                    menuScene.openUrl("http://wap.games.example");
                                                    menuScene.gameView.running = false;
                                                    menuScene.gameView.exitGame();
                                                    break;
                                                case 3:
                                                    menuScene.state = 4;
                                                    break;
                                                case 4:
                                                    menuScene.state = 5;
                                                    menuScene.gameView.loadHelp();
                                                    break;
                                                case 5:
                                                    menuScene.state = 6;
                                                    GameCanvas canvas = menuScene.gameView;
                                                    String[] creditLines = {"开发商：", "示例互动", "客服电话：", "000-00000000", "客服邮箱：", "support@studio.example", "示例互动科技有限公司", "公司为水浒物语(示例)", "游戏的软件著作权人"};
                                                    canvas.pageLines = new String[1][];
                                                    canvas.pageLines[0] = creditLines;
                                                    canvas.pageIndex = 0;
                                                    canvas.scrollOffset = 0;
                                                    canvas.linesPerPage = 10;
                                                    // The page has nine lines, so linesPerPage is capped
                                                    // at 9 and the only scrollOffset allowed is 0.
                                                    canvas.linesPerPage = canvas.linesPerPage > canvas.pageLines[canvas.pageIndex].length ? (byte) canvas.pageLines[canvas.pageIndex].length : canvas.linesPerPage;
                                                    break;
                                                case 6:
                                                    menuScene.state = 7;
                                                    break;
                                            }
                                            break;
                                        case 3:
                                            // Confirming the restart prompt always starts in
                                            // normal mode.
                                            menuScene.gameView.hardMode = false;
                                            menuScene.gameView.changeState((byte) GAME_STATE_GAME);
                                            break;
                                        case 7:
                                            menuScene.state = 9;
                                            break;
                                        case 8:
                                            // Difficulty 1 is the hard mode.
                                            menuScene.gameView.hardMode = menuScene.difficulty == 1;
                                            menuScene.gameView.changeState((byte) GAME_STATE_GAME);
                                            break;
                                        case 9:
                                            menuScene.openUrl("http://wap.games.example");
                                            menuScene.gameView.exitGame();
                                            break;
                                    }
                                } else if (Keys.isPressed(49232)) {
                                    switch (menuScene.state) {
                                        case 2:
                                            if (Keys.isPressed(16400)) {
                                                // The selection wraps from 0 to lastMenuIndex and
                                                // back.
                                                menuScene.menuIndex = --menuScene.menuIndex < 0 ? menuScene.lastMenuIndex : menuScene.menuIndex;
                                            } else if (Keys.isPressed(32832)) {
                                                menuScene.menuIndex = ++menuScene.menuIndex > menuScene.lastMenuIndex ? (byte) 0 : menuScene.menuIndex;
                                            }
                                            break;
                                        case 4:
                                            menuScene.gameView.adjustVolume();
                                            break;
                                        case 5:
                                            menuScene.gameView.navigatePages();
                                            break;
                                    }
                                } else if (Keys.isPressed(12548)) {
                                    if (menuScene.state == 5) {
                                        menuScene.gameView.navigatePages();
                                    } else if (menuScene.state == 6) {
                                        menuScene.gameView.navigatePages();
                                    } else if (menuScene.state == 8) {
                                        menuScene.difficulty = menuScene.difficulty == 0 ? (byte) 1 : (byte) 0;
                                    }
                                } else if (Keys.isPressed(131072)) {
                                    // Mask 131072 backs out of each sub-screen to the main list.
                                    // Leaving help or credits also drops their pages. In state 9
                                    // the game exits.
                                    switch (menuScene.state) {
                                        case 3:
                                            menuScene.state = 2;
                                            break;
                                        case 4:
                                            menuScene.state = 2;
                                            break;
                                        case 5:
                                        case 6:
                                            menuScene.state = 2;
                                            menuScene.gameView.pageLines = null;
                                            break;
                                        case 7:
                                        case 8:
                                            menuScene.state = 2;
                                            break;
                                        case 9:
                                            menuScene.gameView.running = false;
                                            menuScene.gameView.exitGame();
                                            break;
                                    }
                                }
                            }
                            break;
                        case GAME_STATE_GAME:
                            // Game input is ignored while a dialog is open or while the curtain is
                            // active.
                            if (loadPhase == 3 && !GameScene.dialogOpen) {
                                switch (phase) {
                                    case 0:
                                        gameScene.handleTownInput();
                                        break;
                                    case 1:
                                        // Mask 65536 opens window (2, 14). Mask 1 switches to
                                        // phase 3 and opens the menu. Other battle input goes to
                                        // the controller only when the tutorial is not running.
                                        if (Keys.isPressed(65536)) gameScene.openWindow((byte) 2, (byte) 14);
                                        else if (Keys.isPressed(1)) {
                                            phase = 3;
                                            gameScene.openMenu();
                                        } else if (!storyScene.tutorialActive) {
                                            storyScene.controller.handleInput();
                                        }
                                        break;
                                    case 2:
                                        gameScene.handleShopInput();
                                        break;
                                    case 3:
                                        gameScene.handleMenuInput();
                                        break;
                                }
                            }
                            break;
                        case GAME_STATE_PAUSE:
                            // Resuming restores the state saved when the pause was applied.
                            // setTrack replays only if the player has no current track, and volume
                            // and looping are then applied again.
                            if (Keys.isPressed(131072)) {
                                screenState = savedScreenState;
                                setTrack(currentTrack);
                                music.applyVolume();
                                music.loop();
                            }
                            break;
                        case GAME_STATE_CONFIRM:
                            // Choosing music sets volume 2 and declining sets 0. Either way the
                            // menu is built at once, since prevScreenState is not the game.
                            if (Keys.isPressed(65536)) {
                                music.volume = 2;
                                changeState((byte) GAME_STATE_MAIN);
                            } else if (Keys.isPressed(131072)) {
                                music.volume = 0;
                                changeState((byte) GAME_STATE_MAIN);
                            }
                            break;
                    }
                    // Outside the battle a key still held acts again only after a new press (-1:
                    // any key).
                    if ((screenState != GAME_STATE_GAME || phase != 1) && Keys.isPressed(-1)) Keys.releaseAll();
                }

                // The scene is frozen while the curtain closes (loadPhase 0) and keeps running
                // while it opens (1), while the screen is black (2) and in normal play (3).
                boolean updateScene = true;
                if (loadPhase < 2) {
                    updateBars();
                    updateScene = loadPhase == 1;
                }
                if (updateScene) {
                    advanceTransition();
                    if (gameScene != null) gameScene.updateTimers();
                    switch (screenState) {
                        case GAME_STATE_SPLASH:
                            // At tick 50 the confirm prompt replaces the splash immediately,
                            // because changeState sets screenState for that state.
                            if (++splashScene.ticks == 50) splashScene.canvas.changeState((byte) GAME_STATE_CONFIRM);
                            break;
                        case GAME_STATE_GAME:
                            if (gameScene != null) {
                                // Movement deltas are cleared before each tick, so only this
                                // frame's movement is accumulated.
                                gameScene.deltaX = 0;
                                gameScene.deltaY = 0;
                                switch (phase) {
                                    case 0:
                                        gameScene.tick();
                                        gameScene.updateTown();
                                        break;
                                    case 1:
                                        // The level itself is not advanced while frozen or while
                                        // the screen is black. gameScene's tick, battle and effect
                                        // updates run regardless.
                                        if (!GameScene.frozen && loadPhase != 2) {
                                            // The scripted tutorial runs only after the curtain
                                            // has opened. Each row is {kind, a, b, duration}. On
                                            // the step's first frame, kind 0 calls
                                            // controller.doAction(a, b, 0) and kind 1 resets actor
                                            // 0's state and animation and unlocks it. Steps whose
                                            // a is 16 also select an item and show its name.
                                            if (storyScene.tutorialActive && loadPhase == 3) {
                                                Level level = storyScene;
                                                byte step = level.tutorialStep;
                                                byte[] action = new byte[][]{
                                                    {0, 1, 1, 48},
                                                    {0, 0, 1, 0},
                                                    {1, 6, -1, 50},
                                                    {0, 1, -1, 5},
                                                    {0, 16, -1, 8},
                                                    {0, 1, -1, 5},
                                                    {0, 16, -1, 8},
                                                    {0, 1, -1, 5},
                                                    {0, 16, -1, 8},
                                                    {0, 0, 1, 0}
                                                }[step];
                                                if (level.tutorialTicks == 0) {
                                                    if (action[0] == 0) {
                                                        level.controller.doAction(action[1], action[2], (byte) 0);
                                                        if (action[1] == 16) {
                                                            // Steps with key 16 are at indices 4, 6 and 8,
                                                            // giving items 0, 1 and 2 for the three item
                                                            // names.
                                                            int item = (level.tutorialStep - 3) / 2;
                                                            level.controller.showText(SpecialItem.NAMES[item], (byte) 10, (byte) 0);
                                                            level.canvas.gameScene.selectedItem = (byte) item;
                                                            level.specialItems[item].cooldown = 0;
                                                        }
                                                    } else if (action[0] == 1) {
                                                        level.actors[0].setState((byte) 1, (byte) 0);
                                                        level.actors[0].animRow = 6;
                                                        level.actors[0].animCol = 0;
                                                        level.actors[0].frameTimer = 0;
                                                        level.actors[0].locked = false;
                                                    }
                                                }
                                                // A step lasts duration + 1 frames: with duration
                                                // 48, tutorialTicks goes 1 to 48 and then exceeds 48
                                                // on the 49th frame. A duration of 0 lasts one
                                                // frame. After the tenth step the tutorial ends.
                                                if (++level.tutorialTicks > action[3]) {
                                                    level.tutorialTicks = 0;
                                                    if (action[1] == 16) {
                                                        level.canvas.gameScene.openWindow((byte) 2, (byte) 20);
                                                    }
                                                    if (++level.tutorialStep == 10) level.tutorialActive = false;
                                                }
                                            }
                                            storyScene.update();
                                        }
                                        gameScene.tick();
                                        gameScene.updateBattle();
                                        gameScene.updateEffects();
                                        break;
                                    case 2:
                                        gameScene.tick();
                                        break;
                                }
                            }
                            break;
                    }
                }
                // A pause requested during a transition waits until the curtain is gone, so the
                // saved state is never a half-built one.
                if (pauseRequested && loadPhase == 3) {
                    pauseRequested = false;
                    savedScreenState = screenState;
                    screenState = GAME_STATE_PAUSE;
                    music.stop();
                }
                frameCounter = ++frameCounter > 10000 ? 0 : frameCounter;
                repaint();
                serviceRepaints();
                extraDelay = 0;
                if (flashing) extraDelay = 200;
                frameElapsed = System.currentTimeMillis() - frameStartTime;
                // Keeps a 100 ms frame: if the work took 30 ms the thread sleeps 70, or 270 while
                // flashing. A frame slower than the budget is not made up.
                if (frameElapsed < 100 + extraDelay) {
                    Thread.sleep(100 + extraDelay - frameElapsed);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        exitGame();
    }

    /**
     * Transform 0 uses the plain Graphics call. Codes 1 to 7 map to DirectGraphics flips and
     * rotations: 1 vertical flip, 2 horizontal flip, 3, 5 and 6 rotations of 180, 270 and 90, and
     * 4 and 7 a horizontal flip combined with 270 or 90. Any other code draws through
     * DirectGraphics with no manipulation.
     */
    public final void drawImageTransformed(Image image, int x, int y, int anchor, int transform) {
        if (transform == 0) {
            graphics.drawImage(image, x, y, anchor);
            return;
        }
        int rotation;
        switch (transform) {
            case 0: rotation = 0; break;
            case 1: rotation = DirectGraphics.FLIP_VERTICAL; break;
            case 2: rotation = DirectGraphics.FLIP_HORIZONTAL; break;
            case 3: rotation = 180; break;
            case 4: rotation = DirectGraphics.FLIP_HORIZONTAL + 270; break;
            case 5: rotation = 270; break;
            case 6: rotation = 90; break;
            case 7: rotation = DirectGraphics.FLIP_HORIZONTAL + 90; break;
            default: rotation = 0; break;
        }
        directGraphics.drawImage(image, x, y, anchor, rotation);
    }

    /**
     * The shadow is the same text one pixel lower in 13799758, drawn first so the main text lies
     * on top.
     */
    final void drawShadowText(String text, int x, int y, int anchor) {
        graphics.setColor(13799758);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(0);
        graphics.drawString(text, x, y, anchor);
    }

    final void drawShadowTextColor(String text, int x, int y, int anchor, int frontColor) {
        graphics.setColor(13799758);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(frontColor);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Drawing the text at the four one-pixel offsets in outlineColor before the centre copy gives
     * a one-pixel outline.
     */
    final void drawOutlinedTextColor(String text, int x, int y, int anchor, int fillColor, int outlineColor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(fillColor);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Draws lines[startLine] onward, 22 pixels apart, with shadows, at most maxLines of them.
     * startLine + min(maxLines, lines.length) must not exceed lines.length, which the scroll
     * limits in navigatePages keep.
     */
    final void drawTextLines(String[] lines, int x, int y, int anchor, int startLine, int maxLines) {
        for (int i = 0; i < maxLines && i < lines.length; i++) {
            drawShadowTextColor(lines[startLine + i], x, y + i * 22, anchor, 0);
        }
    }

    /**
     * spec is {source index, x, y, width, height}. The result is a width × height image filled
     * with ARGB 0, onto which the source is drawn offset by (−x, −y), so the region at (x, y)
     * lands at the origin. For {0, 0, 25, 56, 10}, a 56×10 slice starts at y = 25. Specs shorter
     * than five entries return null.
     */
    public static Image createSprite(Image[] sources, short[] spec) {
        if (spec.length < 5) return null;
        Image dest = DirectUtils.createImage(spec[3], spec[4], 0);
        DirectGraphics tg = DirectUtils.getDirectGraphics(dest.getGraphics());
        tg.drawImage(sources[spec[0]], -spec[1], -spec[2], TOP_LEFT, 0);
        return dest;
    }

    /**
     * Returns null if the image cannot be created, after printing the stack trace and the path.
     */
    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(path);
            return null;
        }
    }

    /**
     * The resource is a sequence of big-endian shorts in which every level begins with its own
     * count: outer count, then per entry a count, and so on down to the values. The path is
     * resolved through java.lang.Object's class, so it must be absolute. On failure the result is
     * null if nothing was allocated, or a partly filled array otherwise.
     */
    public static short[][][][] readShort4D(String path) {
        short[][][][] result = null;
        try {
            InputStream is = new Object().getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            result = new short[dis.readShort()][][][];
            for (int i = 0; i < result.length; i++) {
                result[i] = new short[dis.readShort()][][];
                for (int j = 0; j < result[i].length; j++) {
                    result[i][j] = new short[dis.readShort()][];
                    for (int k = 0; k < result[i][j].length; k++) {
                        result[i][j][k] = new short[dis.readShort()];
                        for (int l = 0; l < result[i][j][k].length; l++) {
                            result[i][j][k][l] = dis.readShort();
                        }
                    }
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("readShortData4 error " + path);
        }
        return result;
    }

    /**
     * skipBytes bytes are skipped first, so one file can hold several blocks. After that come a
     * short row count, then per row a short length and its values. A failure returns null or a
     * partly filled array.
     */
    final short[][] readShort2D(String path, short skipBytes) {
        short[][] result = null;
        try {
            InputStream is = getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            dis.skip(skipBytes);
            result = new short[dis.readShort()][];
            for (int i = 0; i < result.length; i++) {
                result[i] = new short[dis.readShort()];
                for (int j = 0; j < result[i].length; j++) {
                    result[i][j] = dis.readShort();
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("read 2维 intdata error filename = " + path);
        }
        return result;
    }
    /**
     * Same count-prefixed layout as readShort4D, but with three levels and a leading skip.
     */
    public static short[][][] readShort3D(String path, int skipBytes) {
        short[][][] result = null;
        try {
            InputStream is = new Object().getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            dis.skip(skipBytes);
            result = new short[dis.readShort()][][];
            for (int i = 0; i < result.length; i++) {
                result[i] = new short[dis.readShort()][];
                for (int j = 0; j < result[i].length; j++) {
                    result[i][j] = new short[dis.readShort()];
                    for (int k = 0; k < result[i][j].length; k++) {
                        result[i][j][k] = dis.readShort();
                    }
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("readShortData4_3 error " + path);
        }
        return result;
    }

    /**
     * outerCount is given by the caller rather than read. Each inner count is a signed byte, so
     * each inner array has at most 127 entries. The result always has outerCount slots, and slots
     * after a read failure stay null.
     */
    public static byte[][][][] readByte4D(String path, int skipBytes, int outerCount) {
        byte[][][][] result = new byte[outerCount][][][];
        try {
            InputStream is = new Object().getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            dis.skip(skipBytes);
            for (int i = 0; i < result.length; i++) {
                byte[][][] level2 = new byte[dis.readByte()][][];
                for (int j = 0; j < level2.length; j++) {
                    level2[j] = new byte[dis.readByte()][];
                    for (int k = 0; k < level2[j].length; k++) {
                        level2[j][k] = new byte[dis.readByte()];
                        for (int l = 0; l < level2[j][k].length; l++) {
                            level2[j][k][l] = dis.readByte();
                        }
                    }
                }
                result[i] = level2;
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("readByteData4_3 error filename =" + path);
        }
        return result;
    }

    /**
     * Reads a length-prefixed chunk and returns its body, the length minus the 4 prefix bytes.
     */
    private byte[] readColorData(String path) {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
            byte[] tmp = new byte[4];
            for (int i = 0; i < 4; i++) {
                tmp[i] = dis.readByte();
            }
            // big-endian chunk length, including the 4 length bytes
            byte[] result = new byte[((tmp[0] & 0xFF) << 24 | (tmp[1] & 0xFF) << 16 | (tmp[2] & 0xFF) << 8 | tmp[3] & 0xFF) - 4];
            dis.readFully(result);
            dis.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("getColorData err!");
            return null;
        }
    }

    /**
     * Reads exactly length bytes. A shorter stream makes readFully throw, and the method then
     * returns null.
     */
    private byte[] readPngBytes(String path, int length) {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
            byte[] result = new byte[length];
            dis.readFully(result);
            dis.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("getPngStream err!");
            return null;
        }
    }

    /**
     * Reads 25375 bytes from pngPath, then overwrites them with the palette body starting at byte
     * 94. The palette length plus 94 must fit within those bytes.
     */
    public final Image loadCombinedImage(String pngPath, String colorPath, int pngLength) {
        byte[] origin = readPngBytes(pngPath, 25375);
        byte[] color = readColorData(colorPath);
        // palette data is patched in at a fixed offset of the PNG
        for (int i = 0; i < color.length; i++) {
            origin[i + 94] = color[i];
        }
        return Image.createImage(origin, 0, origin.length);
    }

    /**
     * Plays trackIndex when it differs from the current one or when the player has no current
     * track. Calling it again for the playing track does nothing. It does not loop, so callers
     * call music.loop themselves.
     */
    final void setTrack(int trackIndex) {
        if (trackIndex != currentTrack || (trackIndex == currentTrack && music.currentTrack == null)) {
            currentTrack = trackIndex;
            music.play("/data/" + trackIndex + ".mid");
        }
    }

    /**
     * Fills the screen with bgColor, draws every layoutTable piece (row {4, 1, 0, 290} puts
     * uiImages[4] at (0, 290) flipped vertically), then adds the two side borders and a one-pixel
     * line above the soft keys.
     */
    public final void drawBackground(int bgColor) {
        graphics.setColor(bgColor);
        graphics.fillRect(0, 0, WIDTH, 320);
        for (int i = 0; i < layoutTable.length; i++) {
            drawImageTransformed(uiImages[layoutTable[i][0]], layoutTable[i][2], layoutTable[i][3], TOP_LEFT, layoutTable[i][1]);
        }
        graphics.setColor(13799758);
        graphics.fillRect(10, 30, 5, 260);
        graphics.setColor(16773052);
        graphics.fillRect(225, 30, 5, 260);
        graphics.fillRect(19, 291, 202, 1);
        graphics.setColor(15316326);
        graphics.fillRect(10, 30, 3, 260);
        graphics.fillRect(225, 30, 3, 260);
    }

    public final void drawMessage(String[] lines) {
        drawBackground(16703425);
        // Anchor 1|32 is HCENTER|BOTTOM, so the first line's baseline is at y = 120 and later
        // lines continue 22 pixels apart below it.
        drawTextLines(lines, 120, 120, 1 | 32, 0, lines.length);
        drawSoftKeyLeft(5);
        drawSoftKeyRight(6);
    }

    public final void drawSettings() {
        drawBackground(16703425);
        drawShadowText("游戏设置", 120, 100, TOP_HCENTER);
        drawShadowText("音量", 80, 150, 24);
        // Shows volume as four bars, with bar i lit when i < volume: volume 2 lights bars 0 and 1.
        // adjustVolume keeps volume in 0 to 4.
        for (int i = 0; i < 4; i++) {
            if (i > music.volume - 1) {
                graphics.setColor(5855577);
            } else {
                graphics.setColor(10707203);
            }
            graphics.fillRect(110 + i * 15, 151, 10, 20);
        }
        drawImageTransformed(uiImages[9], 120 - frameCounter % 2 - 25, 155, TOP_LEFT, 2);
        drawImageTransformed(uiImages[9], 180 + frameCounter % 2, 155, 24, 0);
        drawSoftKeyRight(6);
    }

    /**
     * Left and right change volume by one within 0 to 4. The track is then restarted if needed and
     * the new volume applied with looping, so the change is heard at once.
     */
    public final void adjustVolume() {
        if (Keys.isPressed(16400)) {
            if (music.volume > 0) {
                music.volume--;
            }
            setTrack(currentTrack);
            music.applyVolume();
            music.loop();
            return;
        }
        if (Keys.isPressed(32832)) {
            if (music.volume < 4) {
                music.volume++;
            }
            setTrack(currentTrack);
            music.applyVolume();
            music.loop();
        }
    }

    final void loadHelp() {
        String[] pages = {
            "故事介绍：|这是一个少年的成长故事。主角无双从小便对梁山好汉行侠仗义、自由自在的行为感到景仰。于是，他以成为梁山好汉为目标而努力，慢慢的他将从一个菜鸟成长为一个顶天立地的大英雄。而最后他得的是……这其中的酸甜苦辣请各位玩家亲自体验。",
            "地点功能：|自家：可以查看任务历史、装备武器以及将身上多余道具进行存放。|酒馆：可以接受任务和完成任务领取奖励。|铁匠铺：如果你有足够的材料，就去锻造更好的武器吧。|杂货铺：可以买卖各种道具和材料。|赌坊：可以进行赌博游戏，切莫上瘾。",
            "属性介绍：|生命：主角承受攻击的次数，生命到０则任务失败。|内力：主角可以使用必杀技的次数。|攻击：主角对敌人的攻击力。|防御：主角承受敌人攻击所抵消的伤害。|敏捷：决定主角攻击的爆击几率。",
            "状态介绍：|中毒：１０秒内生命慢慢减少２０％。|眩晕：３秒内主角无法行动。|减速：１０秒内主角移动速度减慢。|慌乱：１０秒内主角操作与实际移动相反。|封技：１０秒内主角不能使用技能。|热血：一定时间内攻击大幅度提升。|灵敏：一定时间内敏捷大幅度提升。",
            "战斗操作：|２４６８键：主角移动。|５键：普通攻击|１、３键：发动必杀技（需提前装备）。|７键：快捷使用回复体力道具（需提前装备）。|９键：快捷使用回复内力道具（需提前装备）。|左软键：进入系统菜单。|右软键：进入人物属性面板。|快捷键装备：|人物属性面板中选择技能，然后可以对技能进行装备。|人物属性面板中选择道具，可以对道具进行操作。|选择装备道具，就可以选择道具装备到对应的快捷键上。|选择查看道具，就可以使用道具合成道具和丢弃道具。|选择合成道具，再另选一样道具可以进行合成，合成结果请购买合成书做参考。"
        };
        pageLines = new String[pages.length][];
        for (int i = 0; i < pages.length; i++) {
            pageLines[i] = wrapText(pages[i], 200);
        }
        pageIndex = 0;
        scrollOffset = 0;
        linesPerPage = 10;
        linesPerPage = linesPerPage > pageLines[pageIndex].length ? (byte) pageLines[pageIndex].length : linesPerPage;
    }

    public final void drawHelp() {
        drawBackground(16703425);
        drawTextLines(pageLines[pageIndex], 20, 45, TOP_LEFT, scrollOffset, linesPerPage);
        // The page indicator reads "current/total", with pages counted from 1.
        drawShadowText((pageIndex + 1) + "/" + pageLines.length, 120, 290, 1 | 32);
        drawImageTransformed(uiImages[9], 80 - frameCounter % 2, 280, 6, 2);
        drawImageTransformed(uiImages[9], 160 + frameCounter % 2, 280, 10, 0);
        if (scrollOffset != 0) {
            drawImageTransformed(uiImages[9], 120, 15 - frameCounter % 2, TOP_HCENTER, 6);
        }
        if (scrollOffset != pageLines[pageIndex].length - linesPerPage) {
            drawImageTransformed(uiImages[9], 120, 305 + frameCounter % 2, 33, 5);
        }
        drawSoftKeyRight(6);
    }

    /**
     * Masks 4100 and 8448 scroll by one line within 0 to length − linesPerPage. For a 14-line
     * page, scrollOffset stays in 0 to 4. Masks 16400 and 32832 change pages with wrap-around,
     * reset the scroll and recap linesPerPage for the new page.
     */
    public final void navigatePages() {
        if (Keys.isPressed(4100)) {
            scrollOffset = --scrollOffset < 0 ? (byte) 0 : scrollOffset;
            return;
        }
        if (Keys.isPressed(8448)) {
            scrollOffset = ++scrollOffset > pageLines[pageIndex].length - linesPerPage ? (byte) (pageLines[pageIndex].length - linesPerPage) : scrollOffset;
            return;
        }
        if (Keys.isPressed(16400)) {
            pageIndex = --pageIndex < 0 ? (byte) (pageLines.length - 1) : pageIndex;
            scrollOffset = 0;
            linesPerPage = 10;
            linesPerPage = linesPerPage > pageLines[pageIndex].length ? (byte) pageLines[pageIndex].length : linesPerPage;
            return;
        }
        if (Keys.isPressed(32832)) {
            pageIndex = ++pageIndex > pageLines.length - 1 ? (byte) 0 : pageIndex;
            scrollOffset = 0;
            linesPerPage = 10;
            linesPerPage = linesPerPage > pageLines[pageIndex].length ? (byte) pageLines[pageIndex].length : linesPerPage;
        }
    }

    public final void clearPages() {
        pageLines = null;
    }

    /**
     * The left soft-key image is anchored top-left at (36, 293), and the right one is anchored
     * top-right (24) at (204, 293), so both sit just above the bottom edge.
     */
    public final void drawSoftKeyLeft(int imageIndex) {
        drawImageTransformed(uiImages[imageIndex], 36, 293, TOP_LEFT, 0);
    }

    public final void drawSoftKeyRight(int imageIndex) {
        drawImageTransformed(uiImages[imageIndex], 204, 293, 24, 0);
    }

    /**
     * Music is stopped before the MIDlet is destroyed.
     */
    public final void exitGame() {
        music.stop();
        midlet.destroyApp(true);
    }

    /**
     * Records up to recordCount are overwritten in place. Higher ids go through addRecord, which
     * lets the store choose the new id, so that id can differ from recordId. The store is opened,
     * created if missing, and closed around each write. A failure is printed and the storage
     * wrapper is closed.
     */
    public final void saveRecord(int recordId, byte[] data) {
        if (recordId <= saveStore.recordCount()) {
            RecordStorage storage = saveStore;
            try {
                storage.store = RecordStore.openRecordStore(storage.storeName, true);
                storage.store.setRecord(recordId, data, 0, data.length);
                storage.store.closeRecordStore();
                return;
            } catch (Exception e) {
                System.out.println("setRMS ERROR");
                e.printStackTrace();
                storage.close();
                return;
            }
        }
        RecordStorage storage = saveStore;
        try {
            storage.store = RecordStore.openRecordStore(storage.storeName, true);
            storage.store.addRecord(data, 0, data.length);
            storage.store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("addRMS ERROR");
            e.printStackTrace();
            storage.close();
        }
    }

    public final byte[] loadRecord(int recordId) {
        return saveStore.read(recordId);
    }

    /**
     * Uses readFileBytes' little-endian length-prefixed format, so it depends on that read
     * succeeding.
     */
    final Image loadImageFile(String path) {
        byte[] data = readFileBytes(path);
        return Image.createImage(data, 0, data.length);
    }

    private void loadLoadingImages() {
        // Cuts a 56×25 frame from the top of the loading sheet and a 56×10 fill from y = 25.
        short[][] spriteSpec = {{0, 0, 0, 56, 25}, {0, 0, 25, 56, 10}};
        loadingImages = new Image[spriteSpec.length];
        Image[] src = new Image[]{loadImage("/UI/loading.thumb")};
        for (int i = 0; i < spriteSpec.length; i++) {
            loadingImages[i] = createSprite(src, spriteSpec[i]);
        }
    }

    /**
     * Every spec takes a region of the single interface sheet, and the uiImages indices follow the
     * order of this table. The arrow image is loaded whole from its own file.
     */
    private void loadSprites() {
        short[][] spriteSpec = {
            {0, 0, 1, 26, 33},
            {0, 27, 1, 22, 6},
            {0, 27, 9, 22, 19},
            {0, 39, 29, 10, 38},
            {0, 0, 83, 50, 43},
            {0, 51, 1, 38, 20},
            {0, 51, 24, 38, 20},
            {0, 51, 47, 38, 20},
            {0, 51, 70, 38, 20},
            {0, 52, 93, 10, 12},
            {0, 64, 93, 13, 12},
            {0, 60, 112, 34, 34},
            {0, 88, 106, 4, 5},
            {0, 84, 106, 4, 5},
            {0, 80, 106, 4, 5},
            {0, 76, 106, 4, 5},
            {0, 72, 106, 4, 5},
            {0, 68, 106, 4, 5},
            {0, 64, 106, 4, 5},
            {0, 60, 106, 4, 5},
            {0, 56, 106, 4, 5},
            {0, 52, 106, 4, 5},
            {0, 4, 147, 67, 22},
            {0, 2, 171, 42, 22},
            {0, 45, 172, 44, 21},
            {0, 38, 68, 12, 13},
            {0, 0, 35, 33, 22},
            {0, 0, 58, 36, 22},
            {0, 1, 127, 38, 20},
            {0, 1, 194, 38, 20},
            {0, 39, 193, 20, 21},
            {0, 60, 193, 20, 21}
        };
        uiImages = new Image[spriteSpec.length];
        Image[] src = new Image[]{loadImage("/UI/jiemian.thumb")};
        for (int i = 0; i < spriteSpec.length; i++) {
            uiImages[i] = createSprite(src, spriteSpec[i]);
        }
        arrowImage = loadImage("/UI/jiantou.thumb");
    }

    /**
     * Works like loadCombinedImage, but the PNG is read with its four-byte little-endian length
     * prefix, so its size is not fixed. The palette is patched in from byte 94 as well.
     */
    public final Image createImageWithPalette(String pngPath, String colorPath) {
        byte[] origin = readFileBytes(pngPath);
        byte[] color = readColorData(colorPath);
        for (int i = 0; i < color.length; i++) {
            origin[i + 94] = color[i];
        }
        return Image.createImage(origin, 0, origin.length);
    }

    /**
     * The first four bytes give the body length in little-endian order: bytes 10 27 00 00 give
     * 10000. Any failure returns null without a stack trace.
     */
    private byte[] readFileBytes(String path) {
        byte[] data = null;
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
            byte[] tmp = new byte[4];
            for (int i = 0; i < 4; i++) {
                tmp[i] = dis.readByte();
            }
            // little-endian length prefix
            data = new byte[(tmp[3] & 0xFF) << 24 | (tmp[2] & 0xFF) << 16 | (tmp[1] & 0xFF) << 8 | tmp[0] & 0xFF];
            dis.readFully(data);
            dis.close();
        } catch (Exception e) {
            System.out.println("getStream err!");
            data = null;
        }
        return data;
    }

    /**
     * Three overlapping fills at x = 13, 214 pixels wide: a 14-pixel base, a 12-pixel face over
     * it, and a one-pixel line one pixel below the top.
     */
    final void drawBar(int y) {
        graphics.setColor(13799758);
        graphics.fillRect(13, y, 214, 14);
        graphics.setColor(15316326);
        graphics.fillRect(13, y, 214, 12);
        graphics.setColor(16773052);
        graphics.fillRect(13, y + 1, 214, 1);
    }

    /**
     * Screen width used throughout. The height is written as the literal 320.
     */
    public static final int WIDTH = 240;
}
