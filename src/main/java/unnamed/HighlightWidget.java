package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A HighlightWidget fills its entire bounds with the browser's highlight
 * color while it is highlighted.
 */
public class HighlightWidget extends Component implements Highlightable {

    /** Is the widget highlighted */
    private boolean highlighted;
    /** Tooltip to use when displayed */
    public String tooltip;

    public HighlightWidget(Component parent, Browser browser) {
        super(browser);
    }

    /** {@inheritDoc} */
    public final void paint(Graphics g) {
        if (highlighted == true) {
            g.setColor(browser.highlightColor);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
        super.paint(g);
    }

    /**
     * Sets the tooltip.  A null tooltip is ignored and the current one is
     * kept.
     *
     * @param tooltip  The tooltip to be set
     */
    public final void setTooltip(String tooltip) {
        if (tooltip != null) {
            this.tooltip = tooltip;
        }
    }

    /** {@inheritDoc} */
    public final void highlight() {
        highlighted = true;
    }

    /** {@inheritDoc} */
    public final void unhighlight() {
        highlighted = false;
    }

    /** {@inheritDoc} */
    public final void applyLink() {
        browser.pendingUrl = tooltip;
    }
}
