package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A rectangle (a point when its size is 0): the bounds of page components,
 * the page cursor and the visible part of a page.
 */
public class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Moves by dx, dy (PairWidget keeps its cursor and view together). */
    public void shift(int dx, int dy) {
        x += dx;
        y += dy;
    }

    /**
     * Keeps this rectangle inside r (follow false), or moves this rectangle
     * so that r lies inside it (follow true).
     */
    public final void attach(Rect r, boolean follow) {
        if (follow) {
            if (r.x < x) {
                x = r.x;
            } else if (r.x + r.width > x + width) {
                x = r.x + r.width - width;
            }
            if (r.y < y) {
                y = r.y;
            } else if (r.y + r.height > y + height) {
                y = r.y + r.height - height;
            }
        } else {
            x = Math.max(r.x, Math.min(x, r.x + r.width - width));
            y = Math.max(r.y, Math.min(y, r.y + r.height - height));
        }
    }

    public final boolean contains(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    public void paint(Graphics g) {
        g.fillRect(x, y, width, height);
    }
}
