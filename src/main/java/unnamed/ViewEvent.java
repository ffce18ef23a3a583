package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One entry of a world layer (WidgetList): a view ("view_" resource: an image or an animation) and/or a text sprite
 * of an object, drawn at an offset from the object's anchor.
 */
public final class ViewEvent {
    public static int[] outlineXOffsets = {-1, 1, 0, 0};
    public static int[] outlineYOffsets = {0, 0, -1, 1};

    public Button owner;
    public int slot = -1;
    public int order;
    public int viewIndex;
    public boolean needsSort = true;
    public boolean hidden;
    public int dx;
    public int dy;
    public int state = -1;
    public Sprite sprite;
    public boolean chat;
    private CachedResource view;
    private int frameDelay;
    private int[] frameX;
    private int[] frameY;
    private CachedImage[] images;

    public ViewEvent(Button owner, int viewId, int dx, int dy) {
        this.owner = owner;
        this.dx = dx;
        this.dy = dy;
        if (viewId > 0) view = AssetManager.getView("view_" + viewId, true);
    }

    // Parses the view once its data is there; true when all its images are loaded.
    public final boolean isLoaded() {
        if (view == null) return true;
        if (images == null) {
            byte[] data = view.getData();
            if (data == null) return false;
            PackedBuffer buffer = new PackedBuffer();
            buffer.setBuffer(data);
            frameDelay = buffer.readVarInt();
            int count = buffer.readVarInt();
            CachedImage[] frames = new CachedImage[count];
            frameX = new int[count];
            frameY = new int[count];
            for (int i = 0; i < count; i++) {
                frames[i] = AssetManager.getImage("img_" + buffer.readVarInt(), true);
                frameX[i] = buffer.readScaledInt();
                frameY[i] = buffer.readScaledInt();
            }
            images = frames;
        }
        for (int i = 0; i < images.length; i++) {
            if (images[i].image == null) return false;
        }
        return true;
    }

    public final int getX() {
        return owner.x + dx;
    }

    public final int getY() {
        return owner.y + dy;
    }

    public final void draw(Graphics g, int screenDx, int screenDy, int parallaxDx, int parallaxDy) {
        if (sprite != null && sprite.isExpired()) {
            hidden = true;
            return;
        }
        if (!owner.visible || !owner.displayed || !owner.showsState(state)) return;
        int x = getX() + parallaxDx;
        int y = getY() + parallaxDy;
        if (owner.isFixed()) {
            x += screenDx;
            y += screenDy;
        }
        paintAt(g, x, y);
        if (slot == 0 && owner.video != null) owner.video.setDisplayPosition(x - screenDx, y - screenDy);
        if (chat && owner.world != null && owner.world.overlay != null) {
            g.translate(screenDx, screenDy);
            owner.world.overlay.paint(g);
            g.translate(-screenDx, -screenDy);
        }
    }

    // Draws the current frame and the text with their reference point at (x, y).
    public final void paintAt(Graphics g, int x, int y) {
        if (isLoaded() && images != null && images.length > 0) {
            int frame = 0;
            if (frameDelay > 0) frame = (int) (System.currentTimeMillis() / frameDelay % images.length);
            g.drawImage(images[frame].image, x + frameX[frame], y + frameY[frame], Graphics.TOP | Graphics.LEFT);
        }
        if (sprite != null && sprite.text != null) {
            String text = owner.expand(sprite.text);
            g.setColor(0);
            for (int i = 0; i < outlineXOffsets.length; i++) {
                g.drawString(text, x + outlineXOffsets[i], y + outlineYOffsets[i], sprite.anchor);
            }
            g.setColor(sprite.color);
            g.drawString(text, x, y, sprite.anchor);
        }
    }

    // Takes over what the other entry draws (an object shown in this entry's slot).
    public final void takeOver(ViewEvent other) {
        view = other.view;
        images = other.images;
        frameDelay = other.frameDelay;
        frameX = other.frameX;
        frameY = other.frameY;
        if (other.sprite != null) sprite = other.sprite;
        other.release();
    }

    public final void release() {
        view = null;
        images = null;
        sprite = null;
        hidden = true;
    }
}
