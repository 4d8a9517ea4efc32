/**
 * Text scroll/list helper widget.
 * <p/>
 * Manages vertical scrolling text lists. Scrolling modes:
 * <ul>
 *   <li><b>mode 0:</b> Scrolls each paint while active and loops back
 *       to the beginning when the end is reached.</li>
 *   <li><b>mode 1:</b> Scrolls only on key press.</li>
 *   <li><b>mode 3:</b> Scrolls each paint and stops at the top of the view.</li>
 * </ul>
 * Rendering is clipped to the configured view rect.
 * <p/>
 * Usage pattern:
 * <ol>
 *   <li>Call setup() with text, position, size, and mode</li>
 *   <li>Call handleKeys() each tick to process user input</li>
 *   <li>Call paintList() or paintSelected() to render</li>
 * </ol>
 */
final class ScrollList {

    /** Reference to parent game screen (for font, rendering, key state) */
    private final GameConfig owner;

    /** Wrapped text lines */
    private String[] items;

    /** Left x of the text */
    private short itemX;

    /** Top pixel row of the view area */
    private short top;

    /** Scroll position restored when mode 0 loops */
    private short initialY;

    /** Current y of the first line */
    private short drawY;

    /** Largest allowed value of drawY */
    private short bottomY;

    /** Height of the view area in pixels */
    private short viewHeight;

    /**
     * Number of lines drawn at once.
     * viewHeight / 22 + 2
     */
    private short visibleCount;

    byte scrollState;

    /** Scroll mode (see class description) */
    private byte mode;

    /** Scroll in progress */
    boolean scrolling;

    /**
     * First visible line index.
     * Computed from drawY and top.
     */
    private byte firstIndex;
    private byte scrollStep;

    /** Base scroll speed (pixels per step). */
    private byte speed;

    /** Lines kept on screen at the end of the list. */
    private byte pageSlack;

    /**
     * Construct a scroll list with reference to its parent game screen.
     * The constructor does NOT initialize list state -- setup() must be called.
     *
     * @param gameScreen the parent game screen
     */
    ScrollList(GameConfig gameScreen) {

        this.owner = gameScreen;
    }

    /**
     * Set up a new scrolling text list.
     * Text is wrapped via wrapText(), item metrics are computed
     * and scroll state is reset.
     *
     * @param text      raw text to wrap
     * @param x         left margin x-coordinate
     * @param top       top clip y-coordinate
     * @param startY    starting scroll y-offset (where first line begins)
     * @param width     wrap width in pixels
     * @param height    view height in pixels
     * @param speed     scroll speed (pixels/step)
     * @param mode      scroll mode
     * @param pageSlack lines kept on screen at the end of the list
     */
    final void setup(String text, int x, int top, int startY,
                     int width, int height, int speed, int mode, int pageSlack) {
        // The line height is a fixed 22 pixels throughout; index and count math depend on it.
        this.items = owner.gameView.wrapText(text, width);
        this.itemX = (short) x;
        this.top = (short) top;
        this.viewHeight = (short) height;
        this.drawY = (short) startY;
        // bottomY equals the start position, so drawY can only go down from startY, never above
        // it.
        this.bottomY = (short) startY;
        this.initialY = (short) startY;
        this.scrollStep = (byte) speed;
        this.speed = (byte) speed;
        this.pageSlack = (byte) pageSlack;

        // First visible line index derived from current scroll position
        this.firstIndex = (byte) ((this.top - this.drawY) / 22);

        // Visible line count: floor(viewHeight / 22) + 2
        this.visibleCount = (short) (this.viewHeight / 22 + 2);
        this.mode = (byte) mode;

        // Mode 3 with too many items falls back to mode 0
        if (this.mode == 3 && this.items.length > height / 22) {
            this.mode = 0;
        }

        updateState();
    }

    /**
     * Activate scrolling on the list.
     */
    final void startScroll() {
        scrolling = true;
    }

    /**
     * Reset the scroll list state.
     */
    final void reset() {
        items = null;
        scrolling = false;
        mode = 0;
    }

    /**
     * Handle key input for the two scroll keys.
     *
     * @return true if a scroll key was processed (caller should suppress button input)
     */
    final boolean handleKeys() {
        updateState();

        // The negative key moves the text up toward the end of the list. In modes other than 1 it
        // only sets the step, and paint applies it.
        if (Keys.isPressed(4100)) {

            // Negative step
            if (mode == 1) {
                scrolling = true;
                scrollStep = (byte) -speed;
                updateScroll();
            } else {
                scrollStep = (byte) -speed;
                scrolling = true;
            }
        } else if (Keys.isPressed(8448)) {

            // Positive step, doubled outside mode 1
            if (mode == 1) {
                scrolling = true;
                scrollStep = speed;
                updateScroll();
            } else {
                // Outside mode 1, the positive key scrolls at twice the base speed.
                scrollStep = (byte) (2 * speed);
                scrolling = true;
            }
        } else {

            // No key held: back to base speed
            scrollStep = speed;
            return false;
        }
        return true;
    }

    /**
     * Paint the scroll list.
     *
     * @param textColor text color
     */
    final void paintList(int textColor) {
        if (items == null || items.length <= 0) {
            return;
        }

        // Set clip to the scrollable area
        owner.gameView.graphics.setClip(0, top, 240, viewHeight);
        if (mode != 1) {
            // In modes other than 1 each paint call advances the scroll, so the scroll rate
            // follows the paint rate.
            updateScroll();
        }
        owner.gameView.graphics.setColor(textColor);
        for (int i = 0; i < visibleCount; i++) {
            if (firstIndex + i < 0 || firstIndex + i >= items.length) {
                continue;
            }
            owner.gameView.drawShadowTextColor(
              items[firstIndex + i], itemX,
              drawY + (firstIndex + i) * 22,
              20, textColor
            );
        }

        // Restore clip to full screen
        owner.gameView.graphics.setClip(0, 0, 240, 320);
    }

    final void paintSelected(int textColor) {
        if (items == null || items.length <= 0) {
            return;
        }

        // Set clip to the scrollable area
        owner.gameView.graphics.setClip(0, top, 240, viewHeight);
        if (mode != 1) {
            updateScroll();
        }
        owner.gameView.graphics.setColor(0);

        if (items.length == 1) {
            // A single line is drawn centred at x 120, one line height below drawY, with anchor 17
            // (top|hcenter).
            owner.gameView.drawShadowTextColor(
              items[0], 120,
              drawY + 22, 17, 0
            );
        } else {

            for (int i = 0; i < visibleCount; i++) {
                if (firstIndex + i < 0 || firstIndex + i >= items.length) {
                    continue;
                }
                owner.gameView.drawShadowTextColor(
                  items[firstIndex + i], itemX,
                  drawY + (firstIndex + i) * 22,
                  20, 0
                );
            }
        }

        // Restore clip to full screen
        owner.gameView.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Advance scroll position by one step while scrolling is active
     * and the canvas is in load phase 3.
     * <p/>
     * Boundary behavior:
     * <ul>
     *   <li>mode=0: loops to initialY when the end is reached</li>
     *   <li>other modes: stop at the end</li>
     *   <li>mode=3: also stops and clamps at the top</li>
     * </ul>
     */
    private void updateScroll() {
        if (!scrolling || owner.gameView.loadPhase != 3) {
            return;
        }
        // Ends when the first visible line passes items.length - 1 - pageSlack; mode 0 then jumps
        // back to initialY.
        if (scrollStep < 0 && firstIndex > items.length - 1 - pageSlack) {
            if (mode == 0) {
                // Loop back to the beginning
                this.drawY = initialY;
                this.firstIndex = 0;
            } else {
                scrolling = false;
            }
            return;
        }
        this.drawY += scrollStep;
        // Clamped so a positive step can never move drawY above its starting position.
        this.drawY = (drawY > bottomY ? bottomY : this.drawY);

        // Mode 3 (clamp): stop and clamp when reaching top
        if (mode == 3 && drawY <= top) {
            drawY = top;
            scrolling = false;
        }
        this.firstIndex = (byte) ((top - drawY) / 22);
    }

    /**
     * Update scroll state flags based on position boundaries.
     * <p/>
     * Bit 0 (state &amp; 1): cleared at the end of the list
     * Bit 1 (state &amp; 2): cleared at the start position
     */
    private void updateState() {

        // Both bits are set first and then cleared by the end and start tests; items must not be
        // null here.
        scrollState = 3;
        if (firstIndex > items.length - 1 - pageSlack && (scrollState & 1) > 0) {
            scrollState = (byte) (scrollState ^ 1);
        }
        if (drawY == bottomY && (scrollState & 2) > 0) {
            scrollState = (byte) (scrollState ^ 2);
        }
    }
}
