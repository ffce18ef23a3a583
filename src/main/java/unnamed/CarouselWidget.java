/*
 * Shows RootPanel children as a row of tabs and FocusList children as the pages beneath them,
 * pairing the nth tab with the nth list in child order so that selectedIndex picks both. layout
 * runs once and fixes tab positions. paint draws end caps, then the tab row clipped to the margins
 * while easing the scroll toward the selected tab, then only the selected list below the row. move
 * steps the tab selection sideways and passes vertical steps to the selected list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CarouselWidget extends Component {

    /** Items managed by this panel (RootPanels) */
    public Vector items = new Vector(3);
    /** List views associated with each item (FocusLists) */
    public Vector panels = new Vector(3);
    /** Current selection */
    public int selectedIndex = -1;
    /** Scrolling offset to use for display */
    public int scrollX = 0;
    /**
     * At least 30, raised by layout to the tallest tab; both list positions and paint clipping
     * depend on it.
     */
    private int tabRowHeight = 0;
    /** Flag set once layout of the panel is complete */
    private boolean laidOut = false;

    /** Current initial offset applied to the carousel */
    public static int scrollOffset = 0;

    /**
     * Constructs a CarouselWidget
     *
     * @param w        Width of the carousel
     * @param h        Height of the carousel
     * @param browser  Browser the carousel is displayed in
     */
    public CarouselWidget(int w, int h, Browser browser) {
        super(browser);
        // Only an initial size; layout replaces it with the content width and browser height.
        bounds.resize(w, h);
    }

    /** {@inheritDoc} */
    public final void layout(int x, int y, int w) {

        // Later layout calls are ignored, even with a new position or width.
        if (laidOut) {
            return;
        }
        bounds.setPosition(x, y);

        tabRowHeight = 30;

        // The first tab starts 25 pixels in, matching the margin used in paint.
        int carouselX = 25;

        for (int i = 0; i < childCount; i++) {
            if (children[i].getClass() == RootPanel.class) {
                RootPanel rp = (RootPanel) children[i];
                // Tabs sit side by side, so tab widths 60 and 80 put them at x=25 and x=85.
                addItem(rp, carouselX, 0);
                carouselX += rp.bounds.width;
                tabRowHeight = Math.max(tabRowHeight, rp.bounds.height);
            }
        }

        // Now layout FocusList children

        for (int i = 0; i < childCount; i++) {
            if (children[i].getClass() == FocusList.class) {
                FocusList fl = (FocusList) children[i];
                panels.addElement(fl);
                // Each list fills the browser height below the tab row and a 3-pixel gap.
                fl.viewHeight = (browser.computeHeight() - tabRowHeight - 3);
                fl.layout(x, (3 + tabRowHeight), w);
            }
        }

        bounds.resize(Browser.getContentWidth(), browser.computeHeight());

        laidOut = true;
    }

    /** {@inheritDoc} */
    public final void paint(Graphics g) {
        // The clip is saved because paint narrows it twice and must restore it at the end.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cclipw = g.getClipWidth();
        int cclipy = g.getClipHeight();

        int margin = 25;
        int dx = 0;
        int targetdx = 0;
        int availablew = Browser.getContentWidth() - (margin * 2);

        g.setColor(browser.highlightColor);

        int roundingRadius = 18;
        // Each step draws a vertical line of length 2i centered on the row's midline, giving a
        // solid triangle cap at each end of the tab row.
        for (int i = 0; i < roundingRadius + 1; i++) {
            g.drawLine(3 + i, (tabRowHeight / 2) - i, 3 + i, (tabRowHeight / 2) + i);
            g.drawLine(Browser.getContentWidth() - 3 - i, (tabRowHeight / 2) - i, bounds.width - 3 - i, (tabRowHeight / 2) + i);
        }

        g.setClip(margin, 0, Browser.getContentWidth() - (margin * 2), tabRowHeight);

        RootPanel active = selectedIndex < 0 ? null : (RootPanel) items.elementAt(selectedIndex);

        // scrollX moves a third of the way toward the selected tab's offset from the margin on
        // each paint, so scrolling animates over several frames: from 0 toward 90 it goes 30, 50,
        // 63.
        if (active != null && active.bounds.x != scrollX) {
            targetdx = active.bounds.x - margin;
            scrollX = scrollX + (targetdx - scrollX) / 3;
            dx = active.bounds.width;
        }

        if (scrollX < -20) {
            scrollX = -20;
        }

        // Past half the visible width less half the selected tab's width, the excess becomes the
        // shift for all tabs. Example: content width 240 gives availablew 190, and a tab of width
        // 40 gives a threshold of 75, so scrollX 100 yields dx 25.
        if (scrollX > (availablew / 2) - (dx / 2)) {
            dx = scrollX - ((Browser.getContentWidth() - (margin * 2)) / 2 - (dx / 2));
        } else {
            dx = 0;
        }

        scrollOffset = dx;

        RootPanel rp;

        for (int i = 0; i < items.size(); i++) {
            rp = (RootPanel) items.elementAt(i);
            // Tabs are shifted only while painting and moved back, so their stored bounds keep the
            // layout positions.
            rp.moveBy(-dx, 0);
            if (i == selectedIndex) {
                g.setColor(browser.highlightColor);
                g.fillRect(rp.bounds.x, rp.bounds.y, rp.bounds.width, rp.bounds.height);
            }
            rp.paint(g);
            rp.moveBy(dx, 0);
        }

        g.setClip(0, tabRowHeight + 3, Browser.getContentWidth(), browser.computeHeight() - tabRowHeight - 3);

        if (selectedIndex >= 0) {
            FocusList fl = (FocusList) panels.elementAt(selectedIndex);
            fl.paint(g);
        }

        g.setClip(cx, cy, cclipw, cclipy);
    }

    /**
     * Does nothing while no tab is selected.
     */
    public final void activate() {
        if (selectedIndex >= 0) {
            FocusList fl = (FocusList) panels.elementAt(selectedIndex);
            fl.activateSelected();
        }
    }

    private void addItem(RootPanel item, int x, int y) {
        items.addElement(item);
        // The first tab added becomes the selection.
        if (selectedIndex == -1) {
            selectedIndex = 0;
        }
        item.layout(x, y, 0);
    }

    public final void move(int dx, int dy) {
        FocusList fl;
        if (dx != 0) {
            // Only the sign of dx counts: one tab per call, stopping at either end. A vertical
            // step in the same call also goes to the list.
            if (dx < 0) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                }
            } else if (selectedIndex < items.size() - 1) {
                selectedIndex++;
            }
        }
        if (dy != 0 && selectedIndex >= 0) {
            fl = (FocusList) panels.elementAt(selectedIndex);
            fl.moveSelection(dy);
        }
    }
}
