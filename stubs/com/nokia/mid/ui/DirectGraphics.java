/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Only the member the
 * game calls; the drawing is done by MIDP 2.0 Graphics (see DirectUtils).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;

    /**
     * Draws image at x, y with a Graphics anchor; manipulation is a flip (FLIP_HORIZONTAL,
     * FLIP_VERTICAL), a counter-clockwise rotation of 90, 180 or 270 degrees, or a flip plus a
     * rotation.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
