import javax.microedition.lcdui.Image;

/**
 * Animated sprite entity.
 * <p/>
 * Each frame is made of several parts (images with a transform and offsets)
 * that are drawn together.
 * <p/>
 * Drawing position of each part:
 * <pre>
 *   screenX = posX +/- anim.offsetX + part offset
 *   screenY = (posZ - posY - offsetY) + anim.offsetY + part offset
 * </pre>
 * Direction: 1 = moving right (drawn mirrored via GameCanvas.computeRect()),
 * -1 = moving left (drawn as is).
 * <p/>
 * Data arrays (populated from load()):
 * <ul>
 *   <li>spriteData -- [spriteId][part][n]: parts from index 2 hold {imageIndex, transform, offsetX, offsetY};
 *       getFrameBox() reads a part as {left, top, right, bottom}</li>
 *   <li>animData   -- [row][col][4]: {spriteId, offsetX, offsetY, duration}</li>
 *   <li>behaviourData -- [set][variant][n]: per-animation behaviour data</li>
 *   <li>triggerData -- [layer][zone][n]</li>
 * </ul>
 */
public class AnimatedSprite {

    Image frames[];

    /**
     * Sprite part data: spriteData[spriteIndex][part][field].
     * Parts from index 2 are drawn:
     *   [0]: Image index in frames[]
     *   [1]: Transform (negative values are drawn as 0)
     *   [2]: Offset X
     *   [3]: Offset Y
     */
    short[][][] spriteData;

    byte[][][] animData;

    /**
     * Behaviour data [set][variant][n].
     * Fields used by EnemySprite:
     *   [0]:   Trigger table index (-1 = none)
     *   [2]:   Horizontal speed
     *   [3]:   Vertical velocity
     *   [4]:   Depth velocity
     *   [5]:   Horizontal acceleration
     *   [6]:   Vertical acceleration
     *   [8]:   Hit parameter
     *   [9]:   Attack power
     *   [11]:  Cycle length
     *   [12]:  Frame rate
     *   [13]:  Health percentage
     *   [14+]: Optional effect data
     */
    byte[][][] behaviourData;

    /** Animation trigger data [layer][zone][params] */
    byte[][][] triggerData;

    byte[][] extraBytes;

    short[][] extraShorts;

    short[][][][] spriteDataSets;
    byte[][][][] animDataSets;
    byte[][][][] behaviourDataSets;

    // ---- 3D position ----
    /** X position */
    short posX;
    /** Y position: height above ground */
    short posY;
    /** Vertical drawing offset */
    short offsetY;
    /** Z position: depth */
    short posZ;

    /** Half width, used as margin for off-screen checks */
    byte halfWidth;
    byte mirror;

    byte state;
    byte subState;

    // ---- Direction ----
    byte direction = 1;

    byte count;
    byte stepIndex;
    byte spriteType;
    byte hitMask = -127;
    byte mode = 0;
    byte chainIndex;
    int velocityDefault[] = {100, 100, 0};
    int counters[] = {0, 0};
    byte endType;
    byte frameRate = 8;

    // ---- Animation control ----
    byte cycleLength;
    byte animType;
    byte group;
    byte animSet;
    byte variant;
    byte hitTimer;

    byte alive = 1;
    byte kind;

    byte layerId;

    /**
     * Current sprite ID (row in spriteData) for rendering.
     * Read from animData[animRow][animCol][0] each frame.
     */
    short spriteIndex;

    /**
     * Current component image index for frames[] lookup.
     * Read from spriteData[spriteIndex][part][0].
     */
    private short imageIndex;

    byte frameTimer;

    boolean finished;

    byte animRow;
    byte animCol;

    GameCanvas gameView;

    private int transform;
    private int drawX;
    private int drawY;
    private int finalX;
    private int finalY;
    private int[] computed;
    private int[] bounds;

    private byte[] frameKey;

    boolean visible = true;

    static final byte DIR_NORMAL = 1;
    static final byte DIR_FLIPPED = -1;

    public AnimatedSprite(GameCanvas canvas) {
        this.frameKey = new byte[2];
        this.gameView = canvas;
    }

    /**
     * Set up sprite data tables for an entity type.
     *
     * @param imgs     component images array
     * @param zLayer   layer id
     * @param kind     sprite kind code
     * @param sprData  sprite parts table
     * @param aniData  animation frames table
     * @param behaviours behaviour table
     * @param trigData trigger data table
     * @param hw       half-width
     * @param mir      mirror parameter
     */
    final void load(Image[] imgs, byte zLayer, byte kind,
                    short[][][] sprData, byte[][][] aniData,
                    byte[][][] behaviours, byte[][][] trigData,
                    byte hw, byte mir) {
        this.frames = imgs;
        this.spriteData = sprData;
        this.animData = aniData;
        this.behaviourData = behaviours;
        this.triggerData = trigData;
        this.kind = kind;
        this.layerId = zLayer;
        this.halfWidth = hw;
        this.mirror = mir;
        this.spriteIndex = 0;
        this.imageIndex = 0;
        this.frameTimer = 0;
        this.finished = false;
        this.animRow = 0;
        this.animCol = 0;
        this.animSet = 0;
        this.variant = 0;
        this.hitTimer = 0;
    }

    final void update() {

        // Parts are drawn only while posX is within 50 pixels of the span from cameraX to cameraX
        // + screenWidth; the frame timer below still advances off screen.
        if (visible && posX > GameConfig.cameraX - 50 && posX < GameConfig.cameraX + GameConfig.screenWidth + 50) {

            spriteIndex = animData[animRow][animCol][0];

            // Drawn parts start at index 2
            for (int j = 2; j < spriteData[spriteIndex].length; j++) {

                imageIndex = spriteData[spriteIndex][j][0];
                transform = spriteData[spriteIndex][j][1];
                // Negative transforms are drawn as 0, but the raw sign is still read again below
                // to pick the mirrored transform column.
                transform = transform < 0 ? 0 : transform;

                this.drawX = posX;
                this.drawY = (posZ - posY - offsetY);

                GameCanvas canvas = this.gameView;
                short offsetX = spriteData[spriteIndex][j][2];
                short offsetY = spriteData[spriteIndex][j][3];
                int width = frames[imageIndex].getWidth();
                int height = frames[imageIndex].getHeight();
                canvas.scratchInts[0] = offsetX;
                canvas.scratchInts[1] = offsetY;
                canvas.scratchInts[2] = width;
                canvas.scratchInts[3] = height;

                // Transforms 4-7 swap width and height
                switch (transform) {
                    case 4:
                        canvas.scratchInts[2] = height;
                        canvas.scratchInts[3] = width;
                        break;
                    case 5:
                        canvas.scratchInts[0] = offsetX - height;

                        canvas.scratchInts[2] = height;
                        canvas.scratchInts[3] = width;
                        break;
                    case 6:
                        canvas.scratchInts[1] = offsetY - width;

                        canvas.scratchInts[2] = height;
                        canvas.scratchInts[3] = width;
                        break;
                    case 7:
                        canvas.scratchInts[0] = offsetX - height;
                        canvas.scratchInts[1] = offsetY - width;

                        canvas.scratchInts[2] = height;
                        canvas.scratchInts[3] = width;
                        break;
                    default:
                        break;
                }
                this.bounds = canvas.scratchInts;
                // Facing left draws the part as stored and adds the animation X offset; facing
                // right mirrors it and subtracts that offset.
                if (direction == -1) {
                    this.finalX = (this.drawX + animData[animRow][animCol][1] + this.bounds[0]);
                    this.finalY = (this.drawY + animData[animRow][animCol][2] + this.bounds[1]);
                    this.gameView.drawImageTransformed(this.frames[this.imageIndex], this.finalX, this.finalY, 20, this.transform);

                } else if (this.direction == 1) {

                    this.frameKey[0] = (byte) this.transform;
                    this.frameKey[1] = 0;

                    // Column 2 of directionTable is used for non-negative transforms and column 0
                    // for negative ones, so a negative transform keeps a separate mirrored entry.
                    if (spriteData[spriteIndex][j][1] >= 0) {
                        this.frameKey[1] = 2;
                    }

                    this.transform = this.gameView.directionTable[frameKey[0]][frameKey[1]];
                    this.computed = this.gameView.computeRect(2, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], this.mirror);
                    this.finalX = (this.drawX - animData[animRow][animCol][1] + this.computed[0]);
                    this.finalY = (this.drawY + animData[animRow][animCol][2] + this.computed[1]);
                    this.gameView.drawImageTransformed(this.frames[this.imageIndex], finalX, finalY, 20, this.transform);

                }
            }
        }

        // Frames advance only while the game is not paused and the canvas is in load phase 3.
        if (!GameConfig.paused && gameView.loadPhase == 3) {
            // A frame stays up for duration + 1 ticks, because the timer must go above the
            // duration before the column moves on.
            if (++frameTimer > animData[animRow][animCol][3]) {
                frameTimer = 0;
                animCol++;
                if (animCol > animData[animRow].length - 1) {
                    // At the end of a row, sprites with counters[0] above 0 or a kind of 13 or
                    // more loop to column 0; all others hold on the last column.
                    if ((counters[0] > 0) || (kind >= 13))
                        animCol = 0;
                    else
                        animCol = (byte) (animData[animRow].length - 1);
                    if ((animType == 5) && (endType == 2))
                        animCol = (byte) (animData[animRow].length - 1);
                    // finished is set on every wrap or hold and is never cleared here; load()
                    // resets it.
                    finished = true;
                }
            }
            spriteIndex = animData[animRow][animCol][0];
        }

    }

    /**
     * Extract the box of a part of the current sprite frame.
     * Returns {left, top, width, height, z} in screen space.
     *
     * @param partIndex which part of the spriteData to use
     * @param rotate    1 to apply the mirror transform
     */
    final int[] getFrameBox(byte partIndex, byte rotate) {
        int[] bounds = new int[]{
                this.spriteData[this.spriteIndex][partIndex][0],
                this.spriteData[this.spriteIndex][partIndex][1],
                this.spriteData[this.spriteIndex][partIndex][2],
                this.spriteData[this.spriteIndex][partIndex][3],
                this.posZ
        };
        // Converts right/bottom into width/height. For example, {2, 3, 12, 9} becomes width 10 and
        // height 6.
        bounds[2] -= bounds[0];
        bounds[3] -= bounds[1];
        if (rotate == 1) {
            int[] rect = this.gameView.computeRect(2, bounds[0], bounds[1], bounds[2], bounds[3], this.mirror);
            bounds[0] = rect[0];
            bounds[1] = rect[1];
        }
        // The box moves into screen space the same way drawing does: x by posX, y by posZ - posY.
        bounds[0] += this.posX;
        bounds[1] += this.posZ - this.posY;
        return bounds;
    }

    /**
     * Set position of this sprite (direct assignment).
     */
    final void setPosition(int x, int y, int z) {
        // Values are cast to short, so anything outside the short range wraps around.
        this.posX = (short) x;
        this.posY = (short) y;
        this.posZ = (short) z;
    }
}
