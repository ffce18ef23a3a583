package unnamed;

/**
 * The hero's aim: a point at an offset from the hero that follows the direction keys (unless locked) or a tap, shown
 * by the cursor object <tt>cursor</tt>. cameraX/cameraY are its screen position.
 */
public final class Camera {
    public static Button cursor;
    public static int cameraX;
    public static int cameraY;
    private static int aimX;
    private static int aimY;
    private static boolean locked;
    private static final int DISTANCE = 40;

    // Points the aim in the direction of the pressed keys; moving: only while the hero is moving.
    public static void steer(int keys, boolean moving) {
        if (locked) return;
        int dx = 0;
        int dy = 0;
        if ((keys & (GameCanvas.upMask | 0x4000 | 0x10000)) != 0) dy = -1;
        if ((keys & (GameCanvas.downMask | 0x100000 | 0x400000)) != 0) dy = 1;
        if ((keys & (GameCanvas.leftMask | 0x4000 | 0x100000)) != 0) dx = -1;
        if ((keys & (GameCanvas.rightMask | 0x10000 | 0x400000)) != 0) dx = 1;
        if (dx == 0 && dy == 0) {
            if (!moving) snapTo(0, 0);
            return;
        }
        aimX = dx * DISTANCE;
        aimY = dy * DISTANCE;
    }

    // Screen position of the aim from the hero of the cursor's world.
    public static void update() {
        if (cursor == null || cursor.world == null || cursor.world.hero == null) return;
        if (!cursor.initialized) cursor.init();
        World world = cursor.world;
        cameraX = world.hero.getAnchorX() + aimX - world.viewX;
        cameraY = world.hero.getAnchorY() + aimY - world.viewY;
    }

    public static void snapTo(int dx, int dy) {
        aimX = dx;
        aimY = dy;
    }

    public static int getTargetX() {
        Button hero = GameManager.getWorld("game").hero;
        return hero != null ? hero.getAnchorX() + aimX : aimX;
    }

    public static int getTargetY() {
        Button hero = GameManager.getWorld("game").hero;
        return hero != null ? hero.getAnchorY() + aimY : aimY;
    }

    public static void lock() {
        locked = true;
    }

    public static void unlock() {
        locked = false;
    }
}
