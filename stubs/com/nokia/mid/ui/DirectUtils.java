/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Only the members the
 * game calls, written on MIDP 2.0: Graphics.drawRegion does the flips and rotations.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {
    /** Manipulation values in the order of MIDP's Sprite.TRANS_* codes 0 to 7. */
    private static final int[] MANIPULATIONS = {0, DirectGraphics.FLIP_VERTICAL, DirectGraphics.FLIP_HORIZONTAL, 180,
        DirectGraphics.FLIP_HORIZONTAL + 270, 270, 90, DirectGraphics.FLIP_HORIZONTAL + 90};

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                // Unlisted values, such as FLIP_VERTICAL + 90, draw untransformed here, though the
                // Nokia UI API accepts any flip-rotation pair.
                int transform = 0;
                for (int i = 0; i < MANIPULATIONS.length; i++) {
                    if (MANIPULATIONS[i] == manipulation) transform = i;
                }
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }
        };
    }

    /**
     * A new mutable image filled with the colour argb. MIDP mutable images are opaque, so the
     * alpha byte is not kept.
     */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }
}
