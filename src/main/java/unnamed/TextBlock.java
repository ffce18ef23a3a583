/*
 * Lays out and draws a block of wrapped text inside a component tree. layout must run before
 * paint, because paint draws nothing until lines is set. When the block has a child, the first
 * lines are indented beside that child and any remainder is wrapped at full width. Without a
 * child, text at least as wide as the space is cut at the last break character that fits, and the
 * remainder moves into a new block handed to the parent through replaceChild. paint bottom-aligns
 * the lines inside bounds and uses bold for selected blocks.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TextBlock extends Component {

    private String text;
    /**
     * Result of the last layout; null until then.
     */
    private String[] lines;
    public int textColor;
    private int fontIndex;
    private boolean selected;
    /**
     * Number of leading lines drawn shifted right by textIndent; stays 0 for blocks without a
     * child.
     */
    private int indentedLineCount;
    private int textIndent;
    private int padding;
    /**
     * Padding on both sides, so 4 with the default padding of 2.
     */
    private int doublePadding;

    public TextBlock(String str, int fontIdx, Browser browser) {
        super(browser);
        this.selected = false;
        this.padding = 2;
        this.doublePadding = this.padding << 1;
        this.text = str;
        this.fontIndex = fontIdx;
        this.textColor = 0;
    }

    public final void select() {
        this.selected = true;
        // Switches to font index 2 as well as marking the block selected; paint then draws it
        // bold.
        this.fontIndex = 2;
    }

    public final void layout(int x, int y, int maxWidth) {
        TextMetrics font = Browser.getFont(this.fontIndex);
        this.bounds.setPosition(x, y);

        // Calculate effective width (subtracting padding)
        int effectiveWidth = maxWidth - this.doublePadding;
        int calculatedTextWidth = 0;

        // Text flows beside the first child
        if (this.childCount > 0) {
            this.children[0].layout(x + this.padding, y + this.padding, effectiveWidth);
            this.textIndent = this.children[0].bounds.width + this.padding;
            // Number of lines beside the child: its height divided by the font height, plus one. A
            // 30-pixel child with a 12-pixel font gives 30/12 + 1 = 3.
            this.indentedLineCount = (this.children[0].bounds.height / font.getHeight()) + 1;

            Vector linesVector = new Vector();
            int remainingWidth = effectiveWidth - this.textIndent;
            
            // Wrap text
            String[] wrappedLines = font.wrapText(this.text, remainingWidth, this.indentedLineCount);
            // Capped so the copy loop never reads past the wrapped result.
            this.indentedLineCount = Math.min(this.indentedLineCount, wrappedLines.length);

            // Copy lines up to visible count
            for (int i = 0; i < this.indentedLineCount; i++) {
                linesVector.addElement(wrappedLines[i]);
            }

            // If there are more lines than visible, wrap the last line again for full width
            if (wrappedLines.length > this.indentedLineCount) {
                String lastLine = wrappedLines[wrappedLines.length - 1];
                String[] extraLines = font.wrapText(lastLine, effectiveWidth, -1);
                for (int i = 0; i < extraLines.length; i++) {
                    linesVector.addElement(extraLines[i]);
                }
            }

            this.lines = new String[linesVector.size()];
            linesVector.copyInto(this.lines);
            // A block with a child always claims the whole effective width.
            calculatedTextWidth = effectiveWidth;
        } else if (this.text != null) {
            // Text without children
            int maxLineWidth = 0;
            
            // The scan adds character widths until the next one would overflow, recording the
            // position just after the last space, CR, LF, colon, dot or comma. With 6-pixel
            // characters, a width of 60 and "hello world again", ten characters fit and the split
            // lands at 6, leaving "hello " here.
            if (font.stringWidth(this.text) >= effectiveWidth) {
                maxLineWidth = effectiveWidth;
                int splitIndex = 0;
                int currentWidth = 0;
                
                // Find a place to split line
                for (int i = 0; i < this.text.length(); i++) {
                    int charWidth = font.charWidth(this.text.charAt(i));
                    
                    if (currentWidth + charWidth > effectiveWidth) break;
                    
                    char ch = this.text.charAt(i);
                    currentWidth += font.charWidth(ch);
                    
                    // Break on space, comma, dot etc.
                    if (ch == ' ' || ch == '\r' || ch == '\n' || ch == ':' || ch == '.' || ch == ',') {
                        splitIndex = i + 1;
                    }
                }
                
                // If we found a split point inside the string
                if (splitIndex > 0 && splitIndex < this.text.length()) {
                    Component parent = this.parent;

                    // The remainder goes into a new block of the same kind
                    if (getClass() == TextBlock.class) {
                        TextBlock newBlock = new TextBlock(this.text.substring(splitIndex), this.fontIndex, this.browser);
                        if (this.selected) {
                            newBlock.select();
                        }
                        newBlock.textColor = this.textColor;
                        
                        parent.replaceChild(this, newBlock);
                    } else {
                        LinkBlock newLink = new LinkBlock(this.text.substring(splitIndex), "", this.browser);
                        parent.replaceChild(this, newLink);
                        if (this.selected) {
                            newLink.select();
                        }
                        newLink.textColor = this.textColor;
                        ((LinkBlock) this).setNext(newLink);
                    }
                    // This block keeps only the text before the split point.
                    this.text = this.text.substring(0, splitIndex);
                }
            }
            
            this.lines = font.wrapText(this.text, effectiveWidth, -1);

            // Calculate total width
            for (int i = 0; i < this.lines.length; i++) {
                maxLineWidth = Math.max(maxLineWidth, font.stringWidth(this.lines[i]));
            }
            // After a split this is at least effectiveWidth, because maxLineWidth started from
            // that value.
            calculatedTextWidth = maxLineWidth;
        }

        // Calculate height
        if (this.lines != null) {
            // Each line takes the font height plus 2 pixels; for example, 3 lines with a 12-pixel
            // font give 3*14 + 4 = 46.
            this.bounds.resize(calculatedTextWidth + this.doublePadding, 
                               this.lines.length * (font.getHeight() + 2) + this.doublePadding);
        }
    }

    public void paint(Graphics graphics) {
        if (this.lines == null) return;

        if (unnamed.StringUtils.debugBounds) {
            // Draws a green debug outline just inside the bounds.
            graphics.setColor(65280);
            graphics.drawRect(this.bounds.x + 1, this.bounds.y + 1, this.bounds.width - 2, this.bounds.height - 2);
        }
        
        if (this.childCount > 0) {
            this.children[0].paint(graphics);
        }
        
        TextMetrics font = Browser.getFont(this.fontIndex);
        font.setBold(this.selected);
        font.setColor(this.textColor);
        
        int lineHeight = font.getHeight() + 2;
        // Lines are bottom-aligned within bounds. With a height of 46 and 3 lines of 14, the first
        // line starts at y + 6 and is drawn 2 pixels higher.
        int startY = this.bounds.y + (this.bounds.height - (this.lines.length * lineHeight)) + this.padding;
        int startX = this.bounds.x + this.padding;
        
        for (int i = 0; i < this.lines.length; i++) {
            if (i < this.indentedLineCount) {
                // Lines beside the child are shifted right by the child's width plus padding.
                font.drawString(this.lines[i], startX + this.textIndent, startY - 2, 0, graphics);
            } else {
                font.drawString(this.lines[i], startX, startY - 2, 0, graphics);
            }
            startY += lineHeight;
        }
        
        // Bold is turned off again after drawing so the font is left non-bold.
        font.setBold(false);
    }
}
