package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A drop-down choice of a form ("select"): shows the chosen option and
 * opens the browser's pop-up list to choose another; posts the chosen
 * option's value under its name.
 */
public final class Menu extends Component implements Highlightable, Labeled {

    private String name;
    public String[] labels;
    public String[] values;
    public int selectedIndex = 0;
    private boolean highlighted;

    public Menu(String name, String[] labels, String[] values, Browser browser) {
        super(browser);
        this.name = name;
        this.labels = labels;
        this.values = values;
    }

    public final void select(int index) {
        selectedIndex = index;
        Browser.repaintNeeded = true;
    }

    public final void layout(int x, int y, int maxWidth) {
        bounds.setPosition(x, y);
        TextMetrics font = Browser.getFont(2);
        bounds.resize(width > 0 ? width : maxWidth, 3 + font.getHeight() + 5);
    }

    public final void paint(Graphics g) {
        MessageBox.saveClip(g);
        MessageBox.drawFrame(g, bounds.x + 3, bounds.y + 2, bounds.width - 6, bounds.height - 2, highlighted);
        int arrowX = bounds.x + bounds.width - 14;
        int arrowY = bounds.y + bounds.height / 2 - 1;
        g.setColor(0);
        for (int i = 0; i < 4; i++) {
            g.drawLine(arrowX + i, arrowY + i, arrowX + 6 - i, arrowY + i);
        }
        if (labels.length > 0 && labels[selectedIndex] != null) {
            TextMetrics font = Browser.getFont(2);
            font.setColor(0);
            font.drawWrapped(labels[selectedIndex], bounds.x + 9, bounds.y + 4, bounds.width - 30, 0, g);
        }
        MessageBox.restoreClip(g);
    }

    public final void highlight() {
        highlighted = true;
    }

    public final void unhighlight() {
        highlighted = false;
    }

    public final void applyLink() {
        if (labels.length > 0) {
            browser.showMenu(this);
        }
    }

    public final String getName() {
        return name;
    }

    public final String getValue() {
        if (values.length == 0 || values[selectedIndex] == null) {
            return "";
        }
        return values[selectedIndex];
    }
}
