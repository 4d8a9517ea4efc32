/**
 * The player's sprite, moved by the keys (handleInput) or by the tutorial (doAction).
 */
final class Actor extends AnimatedSprite {
    /** States; each is also the animation row it plays. Row 6 is the tutorial's pose. */
    static final byte STAND = 0, WALK = 1, ATTACK = 2, HURT = 3, ITEM = 4, DOWN = 5;
    /** doAction's action for using the special item gameScene.selectedItem. */
    static final byte USE_ITEM = 16;
    static final short MAX_HEALTH = 100;

    /** Input is ignored while set. */
    boolean locked;
    short health;
    byte moveX;
    byte moveZ;
    /** Status effect from an enemy hit: 0 poison, 1 stun; effectTicks counts it down. */
    byte effect;
    short effectTicks;
    String text;
    byte textTicks;
    byte textStyle;

    Actor(GameCanvas canvas) {
        super(canvas);
    }

    /** Enters a state and starts its animation; standing and walking loop, the rest play once. */
    final void setState(byte state, byte subState) {
        this.state = state;
        this.subState = subState;
        animRow = state;
        animCol = 0;
        frameTimer = 0;
        finished = false;
        // Only STAND and WALK, states 0 and 1, loop, so this test depends on that numbering.
        counters[0] = state <= WALK ? 1 : 0;
        // Any state change stops movement, so doAction sets moveX and moveZ only after calling
        // this.
        moveX = 0;
        moveZ = 0;
    }

    /**
     * action 0 stands, 1 walks (direction in x, depth in z), 2 attacks, USE_ITEM uses an item. A
     * direction of 0 keeps the way the actor faces.
     */
    final void doAction(int action, int direction, byte depth) {
        if (direction != 0) this.direction = (byte) direction;
        switch (action) {
            case STAND:
                setState(STAND, (byte) 0);
                break;
            case WALK:
                // An actor already walking keeps its animation running instead of restarting it
                // every frame.
                if (state != WALK) setState(WALK, (byte) 0);
                // A direction of 0 walks in depth only, and the actor keeps facing the old way.
                moveX = (byte) direction;
                moveZ = depth;
                break;
            case ATTACK:
                setState(ATTACK, (byte) 0);
                // Input stays ignored until act sees the attack animation finished.
                locked = true;
                break;
            case USE_ITEM:
                // subState 1: the level applies the item on its next update
                setState(ITEM, (byte) 1);
                locked = true;
                break;
        }
    }

    /** Keys in battle: 1/3/7 items, 5 or fire attacks, 2/4/6/8 and the arrows walk. */
    final void handleInput() {
        // A stun (effect 1) blocks input until its ticks run out; poison does not.
        if (locked || effect == 1 && effectTicks > 0) return;
        // Item keys are checked first, so they win over attacking and walking in the same frame.
        for (int i = 0; i < GameScene.ITEM_KEYS.length; i++) {
            if (Keys.isPressed(GameScene.ITEM_KEYS[i])) {
                gameView.gameScene.selectedItem = (byte) i;
                doAction(USE_ITEM, direction, (byte) 0);
                return;
            }
        }
        if (Keys.isPressed(262176)) {
            doAction(ATTACK, direction, (byte) 0);
            return;
        }
        int dx = Keys.isPressed(16400) ? -1 : Keys.isPressed(32832) ? 1 : 0;
        int dz = Keys.isPressed(4100) ? -1 : Keys.isPressed(8448) ? 1 : 0;
        if (dx != 0 || dz != 0) {
            doAction(WALK, dx, (byte) dz);
        } else if (state == WALK) {
            doAction(STAND, direction, (byte) 0);
        }
    }

    /** Shows text over the actor for ticks frames; style 1 is red (damage), 0 yellow. */
    final void showText(String text, byte ticks, byte style) {
        this.text = text;
        textTicks = ticks;
        textStyle = style;
    }

    /** One battle frame: walking moves, and a finished attack, hit or item ends in standing. */
    final void act() {
        if (hitTimer > 0) hitTimer--;
        if (textTicks > 0) textTicks--;
        if (state == WALK) {
            // Moves 4 per frame in x and stays 10 from either end: 10 to 710 on the 720 stage.
            posX = (short) Math.max(10, Math.min(Level.STAGE_WIDTH - 10, posX + moveX * 4));
            // Moves 2 per frame in depth and stays within 190 to 290.
            posZ = (short) Math.max(190, Math.min(290, posZ + moveZ * 2));
        } else if (state != STAND && state != DOWN && finished) {
            setState(STAND, (byte) 0);
            locked = false;
        }
    }
}
