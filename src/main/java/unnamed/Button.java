package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An object of a world: its type (the "obj_" descriptor), its position and movement, the views and sprites it shows
 * in the world's layers, and its properties (action, sounds, attributes, label). Objects with an id below
 * StringUtils.idBase are fixed on the screen; the others live in world coordinates.
 */
public final class Button {
    public int id;
    public int typeId;
    public int param;
    public World world;
    public Button linkedObject;
    public int order;
    public boolean shown;
    public String command;
    public String template;
    public float posX;
    public float posY;
    public float dirX;
    public float dirY;
    public float offsetX;
    public float offsetY;
    public LayoutConfig config;
    public Button parent;
    public int level;
    public int status;
    public int touchCount;
    public double speedX;
    public double speedY;
    public float maxSpeedX;
    public float maxSpeedY;
    public float frictionX;
    public float frictionY;
    public PointBounds bounds;
    public boolean displayed = true;
    public boolean removed;
    public boolean initialized;
    public boolean frozen;
    public String info;
    public String labelText;
    public int x;
    public int y;
    public boolean visible = true;
    public int screenX;
    public boolean locked;
    public int eventId;
    public int attachMode;
    public Button attachedTo;
    public boolean viewsDropped;
    public int attachedCount;
    public VideoPlayerThread video;

    private int layer;
    private CachedResource resource;
    private Hashtable properties = new Hashtable();
    private ViewEvent[] views;
    private Vector sprites = new Vector();
    private Vector spriteViews = new Vector();
    private Sprite labelSprite;
    private double wantX;
    private double wantY;
    private boolean idle = true;
    private boolean wasMoving;
    private long lastTick;
    private int lastMoveTime = -1;
    private boolean hasDest;
    private int destX;
    private int destY;
    private double scaleX = 1.0D;
    private double scaleY = 1.0D;
    private int viewWidth;
    private int viewHeight;
    private int savedState = -1;
    private long flashUntil;

    // ---- type and views ----

    // Loads the type descriptor and places the views once it is there.
    public final void init() {
        if (initialized) return;
        if (config == null) {
            if (resource == null) resource = AssetManager.getObject("obj_" + typeId, true, 0);
            byte[] data = resource.getData();
            if (data == null) return;
            resource.lastAccess = System.currentTimeMillis();
            PackedBuffer buffer = new PackedBuffer();
            buffer.setBuffer(data);
            setType(new LayoutConfig(buffer), buffer);
        }
        placeViews();
        initialized = true;
    }

    private void setType(LayoutConfig type, PackedBuffer buffer) {
        config = type;
        layer = type.layer;
        order = type.priority;
        maxSpeedX = type.maxSpeedX;
        maxSpeedY = type.maxSpeedY;
        frictionX = type.frictionX;
        frictionY = type.frictionY;
        if (type.pointsX != null) {
            bounds = new PointBounds();
            bounds.owner = this;
            bounds.setPoints(type.pointsX, type.pointsY);
        }
        Enumeration keys = type.properties.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (properties.get(key) == null) setProperty(key, (String) type.properties.get(key));
        }
        if (type.kind != null && type.kind.startsWith("ga") && !AnalyticsTracker.listeners.contains(this)) {
            AnalyticsTracker.listeners.addElement(this);
        }
        if (type.kind != null && world != null) bindRole(type.kind);
        if ("chat".equals(type.kind) && world != null) {
            ChatView chat = world.getOverlay();
            while (buffer.hasMore()) chat.handleCommand(buffer.readVarInt(), buffer);
            screenX = x;
            chat.setScreen(this);
        }
    }

    // Objects of these kinds are the world's special objects.
    private void bindRole(String kind) {
        if (kind.equals("actionbg")) {
            world.actionBackground = this;
            displayed = false;
        } else if (kind.equals("actionselect")) {
            world.actionSelect = this;
        } else if (kind.equals("primary")) {
            world.primaryAction = this;
        } else if (kind.equals("alt")) {
            world.altAction = this;
        } else if (kind.equals("secondary")) {
            world.secondaryTarget = this;
        } else if (kind.equals("status")) {
            world.statusTarget = this;
        } else if (kind.equals("target")) {
            world.targetObject = this;
            displayed = false;
        } else if (kind.equals("progress")) {
            GameManager.progressObject = this;
        }
    }

    private void placeViews() {
        LayoutConfig type = config;
        views = new ViewEvent[type.viewIds.length];
        for (int i = 0; i < views.length; i++) {
            ViewEvent view = new ViewEvent(this, type.viewIds[i], type.viewX[i], type.viewY[i]);
            view.slot = i;
            view.state = type.viewStates[i];
            view.chat = i == 0 && "chat".equals(type.kind);
            addView(view, layer, order);
            views[i] = view;
        }
        if (labelSprite != null) labelSprite.y = type.boxY + type.height;
        for (int i = 0; i < sprites.size(); i++) placeSprite((Sprite) sprites.elementAt(i));
    }

    private void addView(ViewEvent view, int layer, int viewOrder) {
        view.viewIndex = layer;
        view.order = viewOrder;
        if (world != null) world.addView(view);
    }

    private void placeSprite(Sprite sprite) {
        ViewEvent view = new ViewEvent(this, sprite.animId, sprite.x, sprite.y);
        view.sprite = sprite;
        addView(view, sprite.layer >= 0 ? sprite.layer : layer, sprite.order);
        spriteViews.addElement(view);
    }

    public final void addSprite(Sprite sprite) {
        sprites.addElement(sprite);
        if (initialized) placeSprite(sprite);
    }

    public final void clearSprites() {
        for (int i = 0; i < spriteViews.size(); i++) ((ViewEvent) spriteViews.elementAt(i)).hidden = true;
        spriteViews.removeAllElements();
        sprites.removeAllElements();
        labelSprite = null;
    }

    private void showLabel() {
        if (labelSprite == null) {
            labelSprite = new Sprite(-1);
            labelSprite.init(labelText, 0, config != null ? config.boxY + config.height : 0, 0);
            labelSprite.order = order;
            addSprite(labelSprite);
        }
        labelSprite.text = labelText;
    }

    public final void setLabel(String text) {
        labelText = text;
        showLabel();
    }

    // A text at an offset from the anchor; style is a Graphics anchor.
    public final void setText(String text, int dx, int dy, int style) {
        Sprite sprite = new Sprite(-1);
        sprite.init(text, dx, dy, style);
        sprite.order = order;
        addSprite(sprite);
    }

    public final ViewEvent getSlot(int slot) {
        if (views != null && slot >= 0 && slot < views.length && !views[slot].hidden) return views[slot];
        return null;
    }

    public final void layoutAt(int x, int y, int dy) {
        setPosition(x, y + dy);
    }

    public final void setViewport(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public final boolean isFixed() {
        return id < StringUtils.idBase || parent != null && parent != this && parent.id < StringUtils.idBase;
    }

    // The state whose views are drawn: the analytics event of "ga" objects, else the object's state.
    private int visualState() {
        return eventId != 0 ? eventId : status;
    }

    public final boolean showsState(int state) {
        if (state < 0) return true;
        int current = visualState();
        if (state == current) return true;
        if (state != 0 || config == null) return false;
        for (int i = 0; i < config.viewStates.length; i++) {
            if (config.viewStates[i] == current) return false;
        }
        return true;
    }

    // Fills "%key%" from the object's properties.
    public final String expand(String text) {
        int start = text.indexOf('%');
        if (start < 0) return text;
        StringBuffer result = new StringBuffer();
        int pos = 0;
        while (start >= 0) {
            int end = text.indexOf('%', start + 1);
            if (end < 0) break;
            String value = (String) properties.get(text.substring(start + 1, end));
            if (value == null) {
                result.append(text.substring(pos, end));
                pos = end;
            } else {
                result.append(text.substring(pos, start)).append(value);
                pos = end + 1;
            }
            start = text.indexOf('%', pos);
        }
        result.append(text.substring(pos));
        return result.toString();
    }

    public final boolean isActive() {
        return initialized;
    }

    public final boolean isReady() {
        if (!initialized) return false;
        for (int i = 0; i < views.length; i++) {
            if (!views[i].isLoaded()) return false;
        }
        return true;
    }

    public final boolean isVisible() {
        return initialized && visible && displayed;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setSelected(boolean selected) {
        if (selected) {
            if (savedState < 0) savedState = status == 2 ? 0 : status;
            status = 2;
        } else if (savedState >= 0) {
            status = savedState;
            savedState = -1;
        }
    }

    public final int getState() {
        return status;
    }

    public final void setState(int state) {
        status = state;
        savedState = -1;
    }

    // Shows the given state for a moment (the fire animation of an action slot).
    public final void flashState(int state) {
        if (flashUntil == 0L) savedState = status;
        status = state;
        flashUntil = System.currentTimeMillis() + 500L;
    }

    // ---- properties ----

    public final void applyProperties(String[] parts, int from) {
        if (parts.length <= from) return;
        StringBuffer value = new StringBuffer();
        for (int i = from + 1; i < parts.length; i++) {
            if (i > from + 1) value.append(' ');
            value.append(parts[i]);
        }
        setProperty(parts[from], value.toString());
    }

    private void setProperty(String key, String value) {
        properties.put(key, value);
        if (key.equals("Info")) {
            info = value;
        } else if (key.equals("Label")) {
            setLabel(value);
        } else if (key.equals("state")) {
            setState(StringUtils.parseInt(value));
        } else if (key.equals("visible")) {
            setVisible(value.equals("1"));
        }
    }

    public final String getAction() {
        return (String) properties.get("Action");
    }

    public final String getCloseAction() {
        return (String) properties.get("CloseAction");
    }

    public final String getSoundCommand(int index) {
        if (index < 0 || index >= GameManager.actionNames.length) return null;
        return (String) properties.get(GameManager.actionNames[index]);
    }

    public final String getAttribute(int index) {
        return (String) properties.get("Attr" + index);
    }

    public final void playVideo(String name) {
        video = new VideoPlayerThread(name);
        video.setDisplayPosition(x, y);
    }

    // ---- position and movement ----

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getAnchorX() {
        return x;
    }

    public final int getAnchorY() {
        return y;
    }

    public final int getCenterX() {
        if (config == null) return x;
        return x + config.boxX + config.width / 2;
    }

    public final int getCenterY() {
        if (config == null) return y;
        return y + config.boxY + config.height / 2;
    }

    public final int getLayer() {
        return layer;
    }

    public final int getDepth() {
        return config != null ? config.priority : 0;
    }

    public final int getVelocityX() {
        return (int) speedX;
    }

    public final int getVelocityY() {
        return (int) speedY;
    }

    public final float getFrictionX() {
        return frictionX;
    }

    public final float getFrictionY() {
        return frictionY;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        posX = x;
        posY = y;
    }

    public final void moveBy(int dx, int dy) {
        setPosition(x + dx, y + dy);
    }

    // A move from the server: to (x, y), then on toward the target at the speed that follows.
    public final void moveTo(int x, int y, int targetX, int targetY) {
        setPosition(x, y);
        hasDest = targetX != 16777215 && targetY != 16777215 && (targetX != x || targetY != y);
        destX = targetX;
        destY = targetY;
    }

    // Moves from the server are taken in the order of their time stamps.
    public final boolean acceptsMove(int time) {
        if (time <= lastMoveTime) return false;
        lastMoveTime = time;
        return true;
    }

    public final void setScale(double scaleX, double scaleY) {
        if (scaleX > 0.0D) this.scaleX = scaleX;
        if (scaleY > 0.0D) this.scaleY = scaleY;
    }

    // direct: the speed is taken at once; otherwise the object speeds up or brakes toward it by its friction.
    public final void setSpeedX(float speed, boolean direct) {
        wantX = speed;
        if (direct || frictionX <= 0.0F) speedX = speed;
    }

    public final void setSpeedY(float speed, boolean direct) {
        wantY = speed;
        if (direct || frictionY <= 0.0F) speedY = speed;
    }

    public final void setSpeed(double speedX, double speedY) {
        setSpeedX((float) speedX, true);
        setSpeedY((float) speedY, true);
    }

    // A push that dies away by friction.
    public final void applyImpulse(double dx, double dy) {
        speedX = dx;
        speedY = dy;
        wantX = 0.0D;
        wantY = 0.0D;
    }

    public final void stop() {
        speedX = 0.0D;
        speedY = 0.0D;
        wantX = 0.0D;
        wantY = 0.0D;
        hasDest = false;
    }

    public final void attachTo(Button target, int offsetX, int offsetY, int mode) {
        if (parent != null) parent.attachedCount--;
        parent = target;
        attachedTo = target;
        attachMode = target != null ? mode : 0;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        if (target != null) target.attachedCount++;
    }

    public final void initPlayer(int cursorType, int x, int y) {
        setPosition(x, y);
        stop();
        lastTick = 0L;
        if (id == World.getCurrentId() && cursorType > 0) {
            if (Camera.cursor != null) Camera.cursor.destroy();
            Button cursor = new Button();
            cursor.id = id; // not registered: the id only makes it live in world coordinates like the hero
            cursor.typeId = cursorType;
            cursor.world = world;
            cursor.setPosition(x, y);
            Camera.cursor = cursor;
            Camera.snapTo(0, 0);
        }
    }

    // Moves by the speed (pixels per 50 ms tick), stopping at whatever idle object it bumps into.
    public final void tick(long now) {
        float ticks = lastTick == 0L ? 1.0F : Math.min(now - lastTick, 200L) / 50.0F;
        lastTick = now;
        if (parent != null) {
            if (parent.removed) {
                attachTo(null, 0, 0, 0);
            } else {
                posX = parent.x + offsetX;
                posY = parent.y + offsetY;
                x = (int) posX;
                y = (int) posY;
                return;
            }
        }
        speedX = approach(speedX, wantX, frictionX * ticks);
        speedY = approach(speedY, wantY, frictionY * ticks);
        if (speedX == 0.0D && speedY == 0.0D) return;
        if (world != null && config != null) world.propagateShift(this, speedX, speedY, 0);
        float stepX = (float) (speedX * ticks);
        float stepY = (float) (speedY * ticks);
        if (hasDest) {
            float restX = destX - posX;
            float restY = destY - posY;
            if (restX * restX + restY * restY <= stepX * stepX + stepY * stepY) {
                setPosition(destX, destY);
                stop();
                return;
            }
        }
        posX += stepX;
        posY += stepY;
        float length = (float) Math.sqrt(stepX * stepX + stepY * stepY);
        if (length > 0.0F) {
            dirX = stepX / length;
            dirY = stepY / length;
        }
        x = (int) posX;
        y = (int) posY;
        idle = false;
    }

    private static double approach(double speed, double wanted, float step) {
        if (step <= 0.0F || Math.abs(wanted - speed) <= step) return wanted;
        return speed < wanted ? speed + step : speed - step;
    }

    // An idle object stands in the way of moving ones; objects that can move themselves never do.
    public final boolean isIdle() {
        return idle && maxSpeedX == 0.0F && maxSpeedY == 0.0F;
    }

    public final void setIdle(boolean idle) {
        this.idle = idle;
    }

    // Per frame before the idle mark: timed state and the start of a move.
    public final void prepare() {
        if (flashUntil != 0L && System.currentTimeMillis() > flashUntil) {
            flashUntil = 0L;
            if (savedState >= 0) status = savedState;
            savedState = -1;
        }
        boolean moving = speedX != 0.0D || speedY != 0.0D;
        if (moving && !wasMoving) GameManager.playSound(getSoundCommand(2));
        if (!moving && wasMoving) GameManager.playSound(getSoundCommand(3));
        wasMoving = moving;
    }

    // Per frame after the idle mark: drops expired sprites.
    public final void finish() {
        for (int i = sprites.size() - 1; i >= 0; i--) {
            if (((Sprite) sprites.elementAt(i)).isExpired()) sprites.removeElementAt(i);
        }
    }

    // Stops the mover's speed on the axes that would take one of its points into this object's box.
    public final boolean bumpInto(Button mover, double dx, double dy) {
        if (mover == this || mover.parent == this || config == null || config.width <= 0 || !displayed || !visible)
            return false;
        boolean hit = false;
        int count = mover.bounds != null ? mover.bounds.count : 1;
        for (int i = 0; i < count; i++) {
            double px = mover.posX + (mover.bounds != null ? mover.bounds.xs[i] : 0);
            double py = mover.posY + (mover.bounds != null ? mover.bounds.ys[i] : 0);
            if (inBox(px, py) || !inBox(px + dx, py + dy)) continue;
            if (inBox(px + dx, py)) mover.speedX = 0.0D;
            if (inBox(px, py + dy)) mover.speedY = 0.0D;
            if (!inBox(px + dx, py) && !inBox(px, py + dy)) {
                mover.speedX = 0.0D;
                mover.speedY = 0.0D;
            }
            hit = true;
        }
        if (hit) {
            mover.touchCount++;
            touchCount++;
        }
        return hit;
    }

    private boolean inBox(double px, double py) {
        double left = x + config.boxX * scaleX;
        double top = y + config.boxY * scaleY;
        return px >= left && py >= top && px < left + config.width * scaleX && py < top + config.height * scaleY;
    }

    // ---- hit tests ----

    public final boolean hitTest(int px, int py, int padX, int padY) {
        if (config == null || !visible) return false;
        int left = x + (int) (config.boxX * scaleX) - padX;
        int top = y + (int) (config.boxY * scaleY) - padY;
        return px >= left && py >= top && px < left + (int) (config.width * scaleX) + 2 * padX
            && py < top + (int) (config.height * scaleY) + 2 * padY;
    }

    // This object when its box meets the rectangle grown by the margin (the anchor argument is not used), else null.
    public final Button hitTest(int anchor, int rx, int ry, int width, int height, int margin) {
        if (overlaps(rx - margin, ry - margin, width + 2 * margin, height + 2 * margin)) return this;
        return null;
    }

    public final boolean overlaps(int rx, int ry, int width, int height) {
        if (config == null) return rx <= x && ry <= y && x < rx + width && y < ry + height;
        int left = x + (int) (config.boxX * scaleX);
        int top = y + (int) (config.boxY * scaleY);
        return left < rx + width && rx < left + (int) (config.width * scaleX)
            && top < ry + height && ry < top + (int) (config.height * scaleY);
    }

    public final boolean contains(int px, int py) {
        return hitTest(px, py, 0, 0);
    }

    // ---- painting ----

    // Per frame for an object painted by itself (not in a world's layers).
    public final void update() {
        init();
        shown = isReady();
    }

    public final void paint(Graphics g) {
        if (!initialized || !visible) return;
        for (int i = 0; i < views.length; i++) {
            if (showsState(views[i].state)) views[i].paintAt(g, x + views[i].dx, y + views[i].dy);
        }
        for (int i = 0; i < spriteViews.size(); i++) {
            ViewEvent view = (ViewEvent) spriteViews.elementAt(i);
            view.paintAt(g, x + view.dx, y + view.dy);
        }
    }

    // Takes the object's views out of the layers.
    public final void destroy() {
        if (world != null && world.dragTarget == this) world.resetDrag();
        viewsDropped = true;
        views = new ViewEvent[0];
        spriteViews.removeAllElements();
        sprites.removeAllElements();
        if (parent != null) parent.attachedCount--;
        parent = null;
    }
}
