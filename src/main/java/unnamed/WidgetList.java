/*
 * Keeps a World's ViewEvents in an array that grows by the static capacity when it is full. add
 * appends a view and marks both the list and the world changed, so world must be set first. update
 * hands views over to a matching slot on an attached owner and then sorts the rest by order.
 * render draws the live views with an optional parallax shift, releases hidden or dropped ones,
 * then compacts the array and lowers the counts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A WidgetList is a growable array of views, kept sorted by their order.
 * It grows by <tt>capacity</tt> items when it is full.
 */
public final class WidgetList {

    /**
     * A static growth step shared by every list, also used as the initial size.
     */
    public static int capacity = 10;
    /** The root  */
    public World world;
    public ViewEvent[] items;
    public int itemCount;
    public boolean dirty = false;
    public long lastUpdate = 0;

    public WidgetList(int c) {
        items = new ViewEvent[capacity];
    }

    public final void add(ViewEvent object) {
        if (itemCount < items.length) {
            items[itemCount++] = object;
            dirty = true;
            world.viewsChanged = true;
            return;
        }

        // Growing adds capacity slots, e.g. from 10 to 20.
        ViewEvent[] expanded = new ViewEvent[items.length + capacity];

        try {
            int length = items.length;

            for (int i = 0; i < length; i++) {
                expanded[i] = items[i];
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        items = expanded;
        items[itemCount++] = object;
        dirty = true;
        world.viewsChanged = true;
    }

    public final void update() {
        Button wo;
        ViewEvent widget;

        for (int i = 0; i < itemCount; i++) {
            if (items[i] == null) {
                continue;
            }
            if (items[i].owner == null) {
                continue;
            }
            // Only views whose owner has attachMode 1, an attached object, and a view in the same
            // slot on it are handed over.
            if (items[i].owner.attachMode != 1) {
                continue;
            }
            if ((wo = items[i].owner.attachedTo) == null) {
                continue;
            }
            if ((widget = wo.getSlot(items[i].slot)) == null) {
                continue;
            }

            // The owning object's slot already has a view: hand this one
            // over to it and drop it from the list
            widget.takeOver(items[i]);
            // The last view fills the gap and index i is checked again; the order this breaks is
            // restored by the sort below.
            items[i] = items[--itemCount];
            i--;
        }

        // Now sort the views by their ordinality
        ViewEvent scan;
        // Insertion sort by ascending order; only a strictly smaller order moves back, so equal
        // orders keep their relative positions. A null entry stops the backward scan.
        for (int i = 1; i < itemCount; i++) {
            if ((scan = items[i]) == null) {
                continue;
            }
            int j = i - 1;
            int stop = 0;
            while ((j >= 0) && (items[j] != null) && (stop == 0)) {
                if (scan.order < items[j].order) {
                    items[j+1] = items[j];
                    j--;
                } else {
                    stop = 1;
                }
            }
            items[j+1] = scan;
            scan.needsSort = false;
        }

        dirty = false;
    }

    public final int render(Graphics g, int screenDx, int screenDy, int parallaxX, int parallaxY) {
        int removed = 0;
        int parallaxDx = 0;
        int parallaxDy = 0;
        for (int i = 0; i < itemCount; i++) {
            ViewEvent ve;
            if ((ve = items[i]) == null) {
                removed++;
                continue;
            }
            // Views are dropped when hidden or when their owner has dropped its views; each is
            // released, nulled and counted.
            if ((ve.owner.viewsDropped == true) || (ve.hidden == true)) {
                ve.release();
                items[i] = null;
                removed++;
                continue;
            }
            parallaxDx = 0;
            parallaxDy = 0;
            // Apply parallax on the "game" world; the factor is in
            // thousandths, so a parallax factor of 200 represents .2
            if ((parallaxX != 0) || ( parallaxY != 0)) {
                World view = GameManager.getWorld("game");
                if (world == view) {
                    // The shift is the view's distance from the screen center times the factor
                    // over 1000, negated. With width 240, screenDx 0, a view at x=320 and factor
                    // 200: -((120 - 320) * 200) / 1000 = 40.
                    parallaxDx = -((((GameCanvas.width / 2) + screenDx) - ve.getX()) * parallaxX) / 1000;
                    parallaxDy = -((((GameCanvas.height / 2) + screenDy) - ve.getY()) * parallaxY) / 1000;
                }
            }

            if (ve.owner.attachedCount != 0) {
                ve.draw(g, screenDx, screenDy, parallaxDx, parallaxDy);
            } else {
                ve.draw(g, screenDx, screenDy, parallaxDx, parallaxDy);
            }
        }
        if (removed > 0) {
            // Pack the remaining items together
            int j = 0;
            // Each live view after a gap slides down to just after the previous live one, so the
            // nulls end up at the tail; j counts the gaps seen so far.
            for (int i = 0;  i < itemCount; i++) {
                if (items[i] != null) {
                    if (j > 0) {
                        // Start at the new spot and slide that obj down
                        int ni = i - 1;
                        while ((ni >= 0) && (items[ni] == null)) {
                            ni--;
                        }
                        items[ni + 1] = items[i];
                        items[i] = null;
                    }
                    continue;
                }
                j++;
            }
            // The global view total drops by the same count as this list.
            GameManager.viewTotal -= removed;
            itemCount -= removed;
        }
        return removed;
    }
}
