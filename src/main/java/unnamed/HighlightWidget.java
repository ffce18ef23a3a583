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
    public String href;

    public HighlightWidget(Component parent, Browser browser) {
        super(browser);
    }

    /** {@inheritDoc} */
    public final void paint(Graphics g) {
        // The fill comes before super.paint so the content is drawn over the highlight.
        if (highlighted == true) {
            g.setColor(browser.highlightColor);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
        super.paint(g);
    }

    /**
     * Sets the link.  A null link is ignored and the current one is
     * kept.
     *
     * @param href  The link to be set
     */
    public final void setHref(String href) {
        if (href != null) {
            this.href = href;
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
        // href stays null until setHref receives a non-null value.
        browser.pendingUrl = href;
    }
}
