package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A text label (with an optional view under it) that an object shows at an offset from its anchor.
 */
public final class Sprite {
    public int animId;
    public int layer = -1;
    public int order;
    public String text;
    public int x;
    public int y;
    public int anchor;
    public int color = 0xFFFFFF;
    public long expiresAt;

    public Sprite(int animId) {
        this.animId = animId;
    }

    public final void init(String text, int x, int y, int anchor) {
        this.text = text;
        this.x = x;
        this.y = y;
        if (anchor == 0) anchor = Graphics.TOP | Graphics.HCENTER;
        if ((anchor & Graphics.VCENTER) != 0) anchor = anchor & ~Graphics.VCENTER | Graphics.BASELINE;
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) anchor |= Graphics.TOP;
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) anchor |= Graphics.LEFT;
        this.anchor = anchor;
    }

    // Shows the sprite for the given time in ms.
    public final void setTimer(int ms) {
        expiresAt = System.currentTimeMillis() + ms;
    }

    public final void setColor(int red, int green, int blue) {
        color = (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    public final boolean isExpired() {
        return expiresAt != 0L && System.currentTimeMillis() > expiresAt;
    }
}
