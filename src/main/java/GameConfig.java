/**
 * What the game scenes share with the sprites: the camera, the visible span, the pause of sprite
 * frames and the depth band that enemies live in.
 */
class GameConfig {
    GameCanvas gameView;

    /** The camera's top-left corner in world coordinates. */
    static int cameraX;
    static int cameraY;
    /** Width in world x that the screen shows from cameraX. */
    static short screenWidth = 240;
    /** Sprite frames stop while set. */
    static boolean paused;
    /** Enemies whose depth leaves minZ..worldLimit are removed. */
    static short worldLimit = 300;
    /**
     * The player's depth is held to 190..290 in Actor.act, inside this band.
     */
    static short minZ = 170;
}
