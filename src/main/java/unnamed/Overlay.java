package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The browser's pop-up list: the options of a Menu ("select"), chosen by
 * keys or by pointer; painted over the page in the browser's page
 * coordinates (origin at the margins).
 */
public final class Overlay {

    /** the list font (its height is reported to the server as fontH) */
    public static TextMetrics font = new BitmapTextMetrics(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public boolean visible = false;
    private final Browser browser;
    private Menu menu;
    private int spacing;
    private int selected;
    private int scrollY;

    public Overlay(Browser browser) {
        this.browser = browser;
    }

    public final void show(Menu menu, int spacing, TextMetrics listFont) {
        this.menu = menu;
        this.spacing = spacing;
        font = listFont;
        selected = menu.selectedIndex;
        scrollY = 0;
        keepSelectedVisible();
        visible = true;
        Browser.repaintNeeded = true;
    }

    private int rowHeight() {
        return font.getHeight() + 2 * spacing;
    }

    private int boxWidth() {
        return browser.width - 2 * (Browser.marginLeft + Browser.padding);
    }

    private int boxHeight() {
        return Math.min(menu.labels.length * rowHeight(), browser.computeHeight());
    }

    private int boxY() {
        return (browser.height - 2 * (Browser.marginTop + Browser.padding) - boxHeight()) / 2;
    }

    public final void paint(Graphics g) {
        int rowH = rowHeight();
        int boxW = boxWidth();
        int boxH = boxHeight();
        int boxY = boxY();
        g.setColor(0xFFFFFF);
        g.fillRect(0, boxY, boxW, boxH);
        g.clipRect(0, boxY, boxW, boxH);
        for (int i = 0; i < menu.labels.length; i++) {
            int rowY = boxY + i * rowH - scrollY;
            if (rowY + rowH < boxY || rowY > boxY + boxH) {
                continue;
            }
            if (i == selected) {
                g.setColor(browser.highlightColor);
                g.fillRect(0, rowY, boxW, rowH);
            }
            if (menu.labels[i] != null) {
                font.setColor(0);
                font.drawString(menu.labels[i], 6, rowY + spacing, 0, g);
            }
        }
        g.setColor(0);
        g.drawRect(0, boxY, boxW - 1, boxH - 1);
    }

    /** A pointer release at screen x, y: chooses the option there, or closes the list outside it. */
    public final void click(int x, int y) {
        int px = x - Browser.marginLeft - Browser.padding;
        int py = y - Browser.marginTop - Browser.padding;
        int boxY = boxY();
        if (px >= 0 && px < boxWidth() && py >= boxY && py < boxY + boxHeight()) {
            int row = (py - boxY + scrollY) / rowHeight();
            if (row < menu.labels.length) {
                selected = row;
                activate();
            }
        } else {
            visible = false;
            Browser.repaintNeeded = true;
        }
    }

    /** A pointer drag by dy pixels. */
    public final void scroll(int dy) {
        scrollY -= dy;
        int max = menu.labels.length * rowHeight() - boxHeight();
        if (scrollY > max) {
            scrollY = max;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
    }

    public final void selectPrevious() {
        if (selected > 0) {
            selected--;
            keepSelectedVisible();
        }
    }

    public final void selectNext() {
        if (selected < menu.labels.length - 1) {
            selected++;
            keepSelectedVisible();
        }
    }

    private void keepSelectedVisible() {
        int rowH = rowHeight();
        if (selected * rowH < scrollY) {
            scrollY = selected * rowH;
        } else if ((selected + 1) * rowH > scrollY + boxHeight()) {
            scrollY = (selected + 1) * rowH - boxHeight();
        }
    }

    /** Takes the selected option into the menu and closes the list. */
    public final void activate() {
        menu.select(selected);
        visible = false;
        Browser.repaintNeeded = true;
    }
}
