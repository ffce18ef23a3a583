package unnamed;

/**
 * An action slot of a world (a "cmd_action_menu" entry or the action of an object near the aim). Spec:
 * "slot actionId label iconTypeId command [animState delayMs aim value]".
 */
public final class MenuItem {
    public String spec;
    public String command;
    public String text;
    public int itemId = -1;
    public int objectId;
    public int value;
    public int actionId;
    public int animState = -1;
    public int fireDelay;
    public int aim;
    public int iconTypeId;
    public long holdUntil;
    public boolean enabled = true;
    public boolean hasValue;
    public boolean iconShown;
    public Button headerSprite;
    public Button menuSprite;
    private boolean shifted;
    private boolean placed;

    public MenuItem(String spec, World world, int base) {
        this.spec = spec;
        String[] parts = StringUtils.split(spec, " ");
        int slot = StringUtils.parseInt(parts[0]);
        if (slot >= 0) itemId = base + slot;
        if (parts.length > 1) actionId = StringUtils.parseInt(parts[1]);
        if (parts.length > 2) text = parts[2];
        if (parts.length > 3) iconTypeId = StringUtils.parseInt(parts[3]);
        command = parts.length > 4 ? parts[4] : "";
        if (parts.length > 5) animState = StringUtils.parseInt(parts[5]);
        if (parts.length > 6) fireDelay = StringUtils.parseInt(parts[6]);
        if (parts.length > 7) aim = StringUtils.parseInt(parts[7]);
        if (parts.length > 8) {
            value = StringUtils.parseInt(parts[8]);
            hasValue = value >= 0;
        }
    }

    // The slot of an object near the aim; it lasts while the object stays near.
    public MenuItem(String info, World world) {
        this(info, world, 0);
        itemId = -1;
        holdUntil = System.currentTimeMillis() + 1500L;
    }

    // Shows the slot's icon (an object of the given type) at the bottom left of the screen.
    public final void showIcon(World world, int typeId) {
        Button icon = new Button();
        icon.id = --StringUtils.nextTempId;
        icon.typeId = typeId;
        icon.world = world;
        icon.setPosition(5, GameCanvas.height - 5);
        if (shifted) icon.moveBy(LayoutConfig.shiftX, LayoutConfig.shiftY);
        menuSprite = icon;
        iconShown = true;
    }

    public final String getCommand() {
        return command;
    }

    public final void shift(int dx, int dy) {
        if (shifted) return;
        shifted = true;
        moveSprites(dx, dy);
    }

    public final void unshift(int dx, int dy) {
        if (!shifted) return;
        shifted = false;
        moveSprites(-dx, -dy);
    }

    private void moveSprites(int dx, int dy) {
        if (headerSprite != null) headerSprite.moveBy(dx, dy);
        if (menuSprite != null) menuSprite.moveBy(dx, dy);
    }

    public final boolean hitTest(int x, int y) {
        return menuSprite != null && menuSprite.displayed && menuSprite.contains(x, y)
            || headerSprite != null && headerSprite.displayed && headerSprite.contains(x, y);
    }

    // True once, when the icon has just been loaded (the slots are then laid out again).
    public final boolean takeIconLoaded() {
        if (!placed && menuSprite != null && menuSprite.initialized) {
            placed = true;
            return true;
        }
        return false;
    }

    public final void close() {
        if (headerSprite != null) headerSprite.destroy();
        if (menuSprite != null) menuSprite.destroy();
        headerSprite = null;
        menuSprite = null;
    }
}
