/*
 * Shows text in a frame a fixed number of lines tall. layout sets the height from lineCount and
 * font 2's line height. paint draws the frame, then either one line cut to fit or up to lineCount
 * wrapped lines. Highlighting only changes the frame's selected look. applyLink hands the text to
 * the browser's smile box, and accept stores new text, clears the wrap cache and asks for a
 * repaint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The LabelWidget is used to provide an object for rendering text volumes
 * such as captions or descriptions.
 */
public final class LabelWidget extends Component implements Highlightable, Labeled, StringListener {

    /** Label */
    private String label;
    /** Text */
    private String text;
    /** Number of lines to wrap text to */
    public int lineCount = 1;
    /** Wrapped lines */
    private String[] wrappedLines;
    /** Selected status */
    private boolean selected;
    /** Text color index */
    public int textColor;

    public LabelWidget(String label, String text, Browser browser) {
        super(browser);
        this.label = label;
        this.text = text;
    }

    /** {@inheritDoc} */
    public final void layout(int x, int y, int w) {
        // The width passed in is replaced by the component's own width field.
        w = width;
        bounds.setPosition(x, y);
        TextMetrics font = Browser.getFont(2);
        // Each line takes the font height plus 3, with 5 more for the frame: a height of 12 and 2
        // lines give 35.
        int h = ((3 + font.getHeight()) * lineCount) + 5;
        bounds.resize(w, h);
    }

    /** {@inheritDoc} */
    public final void paint(Graphics g) {

        MessageBox.saveClip(g);
        MessageBox.drawFrame(g, bounds.x + 3, bounds.y + 2, bounds.width - 6, bounds.height - 2, selected);
        TextMetrics font = Browser.getFont(2);
        font.setColor(textColor);
        // Text is inset 9 pixels from the left and wraps 15 pixels short of the bounds width.
        int wrapWidth = -15 + bounds.width;
        int textY = 4 + bounds.y;
        int textX = 9 + bounds.x;
        if (lineCount == 1) {
            // A single line is cut off at wrapWidth rather than wrapped.
            font.drawWrapped(text, textX, textY, wrapWidth, 0, g);
        } else {
            if (wrappedLines == null) {
                // The wrapped lines are cached until accept clears them, so a change of width
                // alone does not rewrap.
                wrappedLines = font.wrapText(text, wrapWidth, lineCount);
            }
            for (int i = 0; i < lineCount; i++) {
                // wrapText can return fewer lines than lineCount.
                if (wrappedLines.length <= i) {
                    break;
                }
                if (wrappedLines[i] == null) {
                    continue;
                }
                font.drawString(wrappedLines[i], textX, textY, 0, g);
                textY = textY + 3 + font.getHeight();
            }
        }
        MessageBox.restoreClip(g);
    }

    /** {@inheritDoc} */
    public final void highlight() {
        selected = true;
    }

    /** {@inheritDoc} */
    public final void unhighlight() {
        selected = false;
    }

    /** {@inheritDoc} */
    public final String getName() {
        return label;
    }

    /** {@inheritDoc} */
    public final String getValue() {
        // Null text is reported as an empty string.
        if (text == null) {
            return "";
        }
        return text;
    }

    /** {@inheritDoc} */
    public final void applyLink() {
        browser.showSmileBox(this, text);
    }

    /** {@inheritDoc} */
    public final void accept(String text) {
        this.text = text;
        wrappedLines = null;
        Browser.repaintNeeded = true;
    }
}
