package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A page element of the browser: a box that flows its children in lines
 * (a new line where a child asks for one or where the width is used up),
 * with alignment, an optional background and border.
 */
public class Component {

    public Browser browser;
    public Rect bounds = new Rect();
    public Component parent;
    public Component[] children;
    public int childCount = 0;
    /** preferred width; 0 = the width given by the parent */
    public int width = 0;
    public int align = 0;
    public int valign = 0;
    public boolean hasBorder = false;
    public int borderColor;
    private boolean hasBackground = false;
    private int bgColor;
    /** starts a new line in its parent's layout */
    private boolean newLine = false;

    public Component(Browser browser) {
        this.browser = browser;
    }

    /** Starts this component on a new line. */
    public final void startNewLine() {
        newLine = true;
    }

    public void layout(int x, int y, int maxWidth) {
        bounds.setPosition(x, y);
        if (childCount == 0) {
            return;
        }
        int w = width > 0 ? width : maxWidth;
        int lineStart = 0;
        int lineX = 0;
        int lineY = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        for (int i = 0; i < childCount; i++) {
            Component child = children[i];
            if (lineX > 0 && (child.newLine || lineX >= w)) {
                alignLine(lineStart, i, w - lineX, lineHeight);
                usedWidth = Math.max(usedWidth, lineX);
                lineY += lineHeight;
                lineX = 0;
                lineHeight = 0;
                lineStart = i;
            }
            child.layout(x + lineX, y + lineY, w - lineX);
            // a child without a width of its own that took all the rest of the line was squeezed: a new line
            if (lineX > 0 && (lineX + child.bounds.width > w || child.width == 0 && lineX + child.bounds.width == w)) {
                alignLine(lineStart, i, w - lineX, lineHeight);
                usedWidth = Math.max(usedWidth, lineX);
                lineY += lineHeight;
                lineX = 0;
                lineHeight = 0;
                lineStart = i;
                child.layout(x, y + lineY, w);
            }
            lineX += child.bounds.width;
            lineHeight = Math.max(lineHeight, child.bounds.height);
        }
        alignLine(lineStart, childCount, w - lineX, lineHeight);
        usedWidth = Math.max(usedWidth, lineX);
        bounds.resize(width > 0 ? w : usedWidth, lineY + lineHeight);
    }

    private void alignLine(int from, int to, int free, int lineHeight) {
        int dx = 0;
        if (align == 1) {
            dx = free / 2;
        } else if (align == 2) {
            dx = free;
        }
        for (int i = from; i < to; i++) {
            int dy = 0;
            if (valign == 1) {
                dy = (lineHeight - children[i].bounds.height) / 2;
            } else if (valign == 2) {
                dy = lineHeight - children[i].bounds.height;
            }
            if (dx > 0 || dy > 0) {
                children[i].moveBy(dx, dy);
            }
        }
    }

    public void paint(Graphics g) {
        if (hasBackground) {
            g.setColor(bgColor);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
        for (int i = 0; i < childCount; i++) {
            children[i].paint(g);
        }
        if (hasBorder) {
            g.setColor(borderColor);
            g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
        }
    }

    /** Moves this component and its children by dx, dy. */
    public final void moveBy(int dx, int dy) {
        bounds.shift(dx, dy);
        for (int i = 0; i < childCount; i++) {
            children[i].moveBy(dx, dy);
        }
    }

    /** Lets the images that arrived since the last layout in; true if the page must be laid out again. */
    public boolean isDirty() {
        boolean dirty = false;
        for (int i = 0; i < childCount; i++) {
            dirty |= children[i].isDirty();
        }
        return dirty;
    }

    public final int getHeight() {
        return bounds.height;
    }

    public final int getY() {
        return bounds.y;
    }

    public final int getChildX() {
        return bounds.x;
    }

    public final int getChildY() {
        return bounds.y;
    }

    public final void addChild(Component child) {
        if (children == null) {
            children = new Component[4];
        } else if (childCount == children.length) {
            Component[] grown = new Component[childCount * 2];
            System.arraycopy(children, 0, grown, 0, childCount);
            children = grown;
        }
        child.parent = this;
        children[childCount++] = child;
    }

    /** Inserts child right after the given one (the rest of a split text block). */
    public final void replaceChild(Component after, Component child) {
        addChild(child);
        int i = childCount - 1;
        while (i > 0 && children[i - 1] != after) {
            children[i] = children[i - 1];
            i--;
        }
        children[i] = child;
    }

    /** The highlightable component (or else the innermost one) under point p. */
    public final Component findAt(Rect p) {
        if (this instanceof Highlightable) {
            return this;
        }
        for (int i = 0; i < childCount; i++) {
            if (children[i].bounds.contains(p.x, p.y)) {
                return children[i].findAt(p);
            }
        }
        return this;
    }

    /** Adds every component of this subtree, children before their parent. */
    public final void collectItems(Vector items) {
        for (int i = 0; i < childCount; i++) {
            children[i].collectItems(items);
        }
        items.addElement(this);
    }

    public final void setBorderColor(int color) {
        hasBorder = true;
        borderColor = color;
    }

    public final void setBgColor(int color) {
        hasBackground = true;
        bgColor = color;
    }
}
