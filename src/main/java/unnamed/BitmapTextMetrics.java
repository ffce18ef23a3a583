/*
 * Measures and draws text with a MIDP Font, resolving alignment itself and then drawing anchored
 * at the top-left. Width and height queries go straight to the font. Color, bold and outline are
 * only stored by the setters and take effect in drawString, so they must be set before drawing.
 * Once setOutlineColor is called, every later draw is outlined, because nothing here clears the
 * flag.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A version of TextMetrics that uses the native MIDP Font object for text
 * rendering.
 */
public final class BitmapTextMetrics extends TextMetrics {

    /**
     * Used for all measuring; bold only swaps in a derived font while drawing, so widths come from
     * this font even with bold on.
     */
    private Font font;
    private int color;
    private int outlineColor;
    private boolean bold;
    private boolean outlined;

    public BitmapTextMetrics() {
        font = Font.getDefaultFont();
    }

    /** {@inheritDoc} */
    public final void setOutlineColor(int color) {
        // Setting an outline color also switches outlining on.
        outlined = true;
        outlineColor = color;
    }

    public BitmapTextMetrics(int face, int style, int size) {
        font = Font.getFont(face, style, size);
    }

    private final void applyFont(Graphics gfx) {
        gfx.setColor(color);
        if (bold == true) {
            // The bold font is derived again on each draw, with the same face and size.
            gfx.setFont(Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize()));
        } else {
            gfx.setFont(font);
        }
    }

    /** {@inheritDoc} */
    public final int getHeight() {
        return font.getHeight();
    }

    /** {@inheritDoc} */
    public final int charWidth(char c) {
        return font.charWidth(c);
    }

    /** {@inheritDoc} */
    public final int stringWidth(String text) {
        return font.stringWidth(text);
    }

    /** {@inheritDoc} */
    public final void setColor(int color) {
        this.color = color;
    }

    /**
     * Sets the font to use BOLD
     *
     * @param bold  If <tt>true</tt> sets font to BOLD;
     *              if <tt>false</tt> sets font to normal (non-bold)
     */
    public final void setBold(boolean bold) {
        this.bold = bold;
    }

    public final void drawString(String text, int x, int y, int align, Graphics gfx) {
        int width = font.stringWidth(text);
        int dx = x;
        // 1 = centered, 2 = right aligned, otherwise left aligned
        switch (align) {
            case 1:
                // Centering halves the width with a shift: x=100 and width 41 give dx = 100 - 20 =
                // 80.
                dx = x - (width >> 1);
                break;
            case 2:
                dx = x - width;
                break;
        }
        applyFont(gfx);
        if (outlined == true) {
            gfx.setColor(outlineColor);
            // The outline draws the text eight times, once at each neighbouring one-pixel offset
            // with the center skipped, so it forms a halo under the final draw.
            for (int i = -1; i <= 1; i++) {
                for (int j = -1; j <= 1; j++) {
                    if (i != 0 || j != 0) {
                        gfx.drawString(text, dx + i, y + j, Graphics.LEFT|Graphics.TOP);
                    }
                }
            }
        }
        // The outline pass changed the color that applyFont set, so it is restored before the main
        // draw.
        gfx.setColor(color);
        gfx.drawString(text, dx, y, Graphics.LEFT|Graphics.TOP);
    }
}
