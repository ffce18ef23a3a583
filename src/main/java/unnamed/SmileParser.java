package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One run of a chat message as MessageItem lays it into lines: a piece of
 * text in a font and style (time, author or body), or one smiley icon.
 * The statics hold the smiley set that the chat command ":setsmiles" gives.
 */
public final class SmileParser {

    public static int minLineHeight = 0;
    public static int titleStyle = 1;
    public static int authorStyle = 2;
    public static int bodyStyle = 0;
    public static int smileWidth = 16;
    public static String[] smileCodes;
    public static CachedImage[] smileIcons;

    public boolean endsLine;
    private String text;
    private Font font;
    private int style;
    private int smileIndex = -1;

    public SmileParser(String text, Font font, int style) {
        this.text = text;
        this.font = font;
        this.style = style;
    }

    public SmileParser(int smileIndex) {
        this.smileIndex = smileIndex;
    }

    /**
     * Reads the smiley set: pairs "code imageId" separated by spaces,
     * e.g. ":) 101 ;) 102"; icons are the images img_[imageId].
     */
    public static void parse(String spec) {
        String[] parts = StringUtils.split(spec, " ");
        int count = parts.length / 2;
        String[] codes = new String[count];
        CachedImage[] icons = new CachedImage[count];
        for (int i = 0; i < count; i++) {
            codes[i] = parts[2 * i];
            icons[i] = AssetManager.getImage("img_" + parts[2 * i + 1], true);
        }
        smileIcons = icons;
        smileCodes = codes;
        minLineHeight = smileWidth + 2;
    }

    public final void markLineEnd() {
        endsLine = true;
    }

    /**
     * Draws the run at x, y in a line lineH high; the body is drawn in
     * color, the time in ChatView.greenColor and the author in
     * ChatView.blueColor.
     *
     * @return the width of the run
     */
    public final int draw(Graphics g, int x, int y, int lineH, int color) {
        if (smileIndex >= 0) {
            CachedImage icon = smileIcons[smileIndex];
            if (icon != null && icon.image != null) {
                g.drawImage(icon.image, x + smileWidth / 2, y + lineH / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            return smileWidth;
        }
        if (style == titleStyle) {
            color = ChatView.greenColor;
        } else if (style == authorStyle) {
            color = ChatView.blueColor;
        }
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y + (lineH - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        return font.stringWidth(text);
    }
}
