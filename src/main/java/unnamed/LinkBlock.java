package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A text link ("a"): a text block that opens its href. The pieces of a
 * link split over several lines are chained and highlight together.
 */
public final class LinkBlock extends TextBlock implements Highlightable {

    private String href;
    private LinkBlock previous;
    private LinkBlock next;
    private boolean highlighted;

    public LinkBlock(String text, String href, Browser browser) {
        super(text, 1, browser);
        this.href = href;
        this.textColor = 0x0000CC;
    }

    public final void setColor(String color) {
        textColor = StringUtils.parseColor(color);
    }

    /** Chains the piece holding the rest of this link's text. */
    public final void setNext(LinkBlock piece) {
        piece.next = next;
        if (next != null) {
            next.previous = piece;
        }
        next = piece;
        piece.previous = this;
        piece.href = href;
    }

    public final void paint(Graphics g) {
        if (highlighted) {
            g.setColor(browser.highlightColor);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
        super.paint(g);
    }

    private void setHighlighted(boolean on) {
        LinkBlock piece = this;
        while (piece.previous != null) {
            piece = piece.previous;
        }
        for (; piece != null; piece = piece.next) {
            piece.highlighted = on;
        }
    }

    public final void highlight() {
        setHighlighted(true);
    }

    public final void unhighlight() {
        setHighlighted(false);
    }

    public final void applyLink() {
        browser.pendingUrl = href;
    }
}
