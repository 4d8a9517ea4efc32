import javax.microedition.lcdui.Image;

/**
 * Main menu screen: cuts the menu atlases into images and paints the
 * animated title background.
 * <p/>
 * Atlas images are cut into individual frames via
 * GameCanvas.createSprite().
 *
 * @see GameCanvas#createSprite(Image[], short[])
 */
public final class MenuScreen {

    GameCanvas gameView;

    /** Individual menu images cut from the m0 atlas. */
    Image menuImages[];

    /** Button images cut from the m1 atlas. */
    Image buttonImages[];

    /** Logo image drawn over menuImages[4] */
    Image logoImage;

    short introStep;
    short menuIndex;
    byte lastMenuIndex;
    byte startFlag;
    int backdropScroll;

    /**
     * Image compositions painted by paintSprites().
     * <p/>
     * Columns: {menu image index, transform, x offset from the right edge, y}
     */
    private short[][][] spriteLayouts = {
            {{13, 0, -90, -19}, {12, 0, -140, 83}},
            {{15, 0, -102, 0}, {14, 0, -103, 117}, {13, 0, -193, 119}, {12, 0, -244, 221}},};

    boolean soundOn;
    byte pendingAction;

    /** Title screen state: 0 intro, 1 prompt, 2 main menu, 3-9 the menu's pages. */
    byte state;
    /** Difficulty chosen before continuing: 0 normal, 1 hard. */
    byte difficulty;

    /** Image loaded from /logo/exit.png */
    Image exitLogo;

    /**
     * Construct the menu screen and load its images.
     *
     * @param canvas main game canvas (provides image loading)
     */
    public MenuScreen(GameCanvas canvas) {
        this.gameView = canvas;

        // Atlas regions of the menu images
        short parts[][] = {{0, 0, 335, 240, 151}, {0, 240, 335, 240, 151}, {0, 0, 0, 216, 159}, {0, 0, 158, 214, 163}, {0, 333, 205, 141, 89}, {0, 333, 294, 97, 37}, {0, 217, 219, 117, 116}, {0, 437, 311, 23, 24}, {0, 455, 294, 15, 16}, {0, 437, 298, 8, 8}, {0, 468, 325, 6, 6}, {0, 468, 312, 5, 4}, {0, 308, 117, 159, 88}, {0, 217, 117, 90, 102}, {0, 333, 4, 103, 101}, {0, 217, 0, 102, 117}};

        int x;
        Image list[] = new Image[1];
        list[0] = GameCanvas.loadImage("/UI/m0.thumb");
        menuImages = new Image[parts.length];
        for (x = 0; x < parts.length; x++) {
            menuImages[x] = GameCanvas.createSprite(list, parts[x]);
        }

        logoImage = GameCanvas.loadImage("/UI/m0cwa.thumb");

        // Cut the m1 atlas into buttonImages
        short wordTiles[][] = {{0, 0, 0, 100, 25}, {0, 0, 77, 100, 24}, {0, 0, 181, 102, 26}, {0, 0, 51, 102, 26}, {0, 0, 25, 102, 26}, {0, 0, 126, 102, 25}, {0, 0, 101, 102, 25}, {0, 0, 151, 125, 30}};
        buttonImages = new Image[wordTiles.length];

        list[0] = GameCanvas.loadImage("/UI/m1.thumb");
        for (x = 0; x < wordTiles.length; x++) {
            buttonImages[x] = GameCanvas.createSprite(list, wordTiles[x]);
        }

        menuIndex = 0;
        // Points at the second-to-last button image; with 8 buttons this is index 6.
        lastMenuIndex = (byte) (buttonImages.length - 2);

        // No saved records: start fresh; otherwise read the sound setting
        if (canvas.saveStore.recordCount() == 0) {
            startFlag = 1;
            soundOn = false;
        } else {
            byte settings[] = canvas.loadRecord(1);
            soundOn = (settings[0] == 1);
        }

        try {
            // If the image fails to load, exitLogo stays null.
            this.exitLogo = Image.createImage("/logo/exit.png");
        } catch (Exception e) {
        }
    }

    /**
     * Paint the menu background to the canvas graphics.
     */
    final void paint() {
        gameView.graphics.setColor(0xfbf7e5);
        gameView.graphics.fillRect(0, 0, 240, 320);

        // Two opposite corners
        gameView.drawImageTransformed(menuImages[6], 0, 0, 20, 3);
        // Anchor 40 is bottom|right, so this copy sits flush in the bottom-right corner, while the
        // transformed copy sits at the top-left.
        gameView.drawImageTransformed(menuImages[6], 240, 320, 40, 0);

        if (introStep < 55) {
            paintSprites((byte) 0);
        } else {
            paintSprites((byte) 1);
        }

        // Small images shrinking in over the intro steps
        if (introStep > 59) {
            if (introStep < 66) {
                // Steps 60-65 step down through images 9, 8 and 7, changing every two steps.
                gameView.drawImageTransformed(menuImages[9 - (introStep - 60) / 2], 35, 79, 3, 0);
            } else {
                gameView.drawImageTransformed(menuImages[7], 35, 79, 3, 0);
            }
        }

        if (introStep > 61) {
            if (introStep < 68) {
                // Steps 62-67 step down through images 11, 10 and 9.
                gameView.drawImageTransformed(menuImages[11 - (introStep - 62) / 2], 25, 96, 3, 0);
            } else {
                gameView.drawImageTransformed(menuImages[9], 25, 96, 3, 0);
            }
        }

        if (introStep > 68) {
            if (introStep < 74) {
                // Steps 69-73 step down through images 11 and 10, then jump to image 9 from step
                // 74.
                gameView.drawImageTransformed(menuImages[11 - (introStep - 69) / 2], 65, 141, 3, 0);
            } else {
                gameView.drawImageTransformed(menuImages[9], 65, 141, 3, 0);
            }
        }

        if (introStep > 73) {
            if (introStep < 79) {
                // Steps 74-78 step down through images 9 and 8, then jump to image 7 from step 79.
                gameView.drawImageTransformed(menuImages[9 - (introStep - 74) / 2], 79, 138, 3, 0);
            } else {
                gameView.drawImageTransformed(menuImages[7], 79, 138, 3, 0);
            }
        }

        // Logo sliding in from the left
        if (introStep > 54) {
            if (introStep < 58) {
                // Slides 40 pixels per step, giving x = -50, -10 and 30 at steps 55-57; at step 58
                // it rests at 30.
                gameView.drawImageTransformed(menuImages[4], -50 + (introStep - 55) * 40, 53, 20, 0);
                // While sliding, the logo uses anchor 0 at the moving point; once at rest it uses
                // the fixed point 130,160.
                gameView.drawImageTransformed(logoImage, -50 + (introStep - 55) * 40, 53, 0, 0);
            } else {
                gameView.drawImageTransformed(menuImages[4], 30, 53, 20, 0);
                gameView.drawImageTransformed(logoImage, 130, 160, 0, 0);
            }
        }

        // Image sliding in from the right
        if (introStep > 56) {
            if (introStep < 60) {
                // Slides 58 pixels per step, giving x = 210, 152 and 94 at steps 57-59, then rests
                // at 95.
                gameView.drawImageTransformed(menuImages[5], 210 - (introStep - 57) * 58, 124, 20, 0);
            } else {
                gameView.drawImageTransformed(menuImages[5], 95, 124, 20, 0);
            }
        }
    }

    /**
     * Paint one composition from spriteLayouts, positioned from the right edge.
     */
    private void paintSprites(byte step) {
        for (int i = 0; i < spriteLayouts[step].length; i++) {
            // Column 2 is added to the screen width 240, so its negative values measure inward
            // from the right edge.
            gameView.drawImageTransformed(menuImages[spriteLayouts[step][i][0]], 240 + spriteLayouts[step][i][2], spriteLayouts[step][i][3], 20, spriteLayouts[step][i][1]);
        }
    }

    /**
     * Open a URL through the platform.
     */
    public final void openUrl(String url) {
        try {
            // Any exception from the platform request is ignored.
            gameView.midlet.platformRequest(url);
        } catch (Exception ignored) {
        }
    }
}
