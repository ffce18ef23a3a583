/*
 * Draws text from bitmap glyph strips. Each addGlyph call registers one strip image, the
 * characters it holds and their widths, precomputes each character's x offset in the strip, and
 * caches the strip's pixels. setColor keeps two image sets keyed by packed ARGB color: it reuses a
 * set whose key matches, or rebuilds the set named by backupSet by swapping pixels equal to
 * defaultColor. findGlyph leaves its answer in foundRow/foundCol, which charWidth, stringWidth and
 * drawString read right after calling it, so those calls share that state and must not overlap
 * across threads. Characters with no glyph advance by spaceWidth.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 位图字体的具体实现<br>
 * 可重新着色的字形在换色时替换像素生成新图片
 */
public final class BitmapFont extends TextMetrics {
    
    private String[] glyphChars;
    private byte[][] glyphWidths;
    /**
     * glyphOffsets[i][j] is the x position of character j inside strip i, the running sum of the
     * widths before it.
     */
    private int[][]  glyphOffsets;
    /**
     * Counts glyphs added so far, starting at 0. The arrays are sized by the constructor argument,
     * so adding more strips than that overflows them.
     */
    private int glyphCount;
    private boolean[] recolorable;
    private int spaceWidth;
    private int lineHeight;
    
    /**
     * Compared against ARGB values from Image.getRGB, so it has to carry the alpha byte for any
     * pixel to match.
     */
    private int defaultColor; // 字形图片里的颜色
    private int currentSet; // 第几套
    private int backupSet; // 备用
    /**
     * Both keys start as defaultColor, so asking for that color finds set 0 first, which holds the
     * unmodified strip images.
     */
    private int[] paletteKeys; // 颜色集合
    private int[][] glyphPixels; 
    private int[] glyphPixelWidths;
    private int[] glyphPixelHeights;
    private Image[][] glyphImages;
    /**
     * Output of findGlyph: strip index and character index, or -1 for both when the character is
     * in no strip.
     */
    private int foundRow; 
    private int foundCol;
    
    public BitmapFont(int lineHeight, int spaceWidth, int glyphCount, int defaultColor) {
        this.lineHeight = lineHeight;
        this.spaceWidth = spaceWidth;
        glyphChars = new String[glyphCount];
        glyphWidths = new byte[glyphCount][];
        glyphOffsets = new int[glyphCount][];
        recolorable = new boolean[glyphCount];
        this.defaultColor = defaultColor;
        paletteKeys = new int[2]; 
        glyphImages = new Image[2][glyphCount];
        for (int i = 0; i < paletteKeys.length; ++i) {
            paletteKeys[i] = defaultColor;
        }
        currentSet = 0;
        backupSet = 1; 
        glyphPixels = new int[glyphCount][];
        glyphPixelWidths = new int[glyphCount];
        glyphPixelHeights = new int[glyphCount];
    }

    /**
     * rawWidths must line up with the characters in chars. For example, widths {3,5,4} give
     * offsets {0,3,8}. The image becomes the set 0 entry; the other set gets this glyph only when
     * setColor rebuilds it.
     */
    public final void addGlyph(String chars, byte[] rawWidths, boolean recolor, Image img) {
        final int strLen = rawWidths.length;
        int[] offsets = new int[strLen];
        int offset = 0;
        for (int i = 0; i < strLen; ++i) {
            offsets[i] = offset;
            offset += rawWidths[i];
        }
        glyphChars[glyphCount] = chars;
        glyphWidths[glyphCount] = rawWidths;
        glyphOffsets[glyphCount] = offsets;
        recolorable[glyphCount] = recolor;
        int w = img.getWidth();
        int h = img.getHeight();
        final int[] rgbData = new int[w * h];
        img.getRGB(rgbData, 0, w, 0, 0, w, h);
        glyphPixels[glyphCount] = rgbData;
        glyphPixelWidths[glyphCount] = w;
        glyphPixelHeights[glyphCount] = h;
        glyphImages[0][glyphCount] = img;
        ++glyphCount;
    }

    public final int getHeight() {
        return lineHeight;
    }

    public final void setColor(int color) {
        // Drops any alpha and forces it opaque, e.g. 0x12FF0000 becomes 0xFFFF0000, so keys
        // compare equal regardless of the caller's alpha.
        color = (color & 0xffffff);
        int newRGB = color | 0xff000000; // 加上不透明的 alpha
        for (int set = 0; set < paletteKeys.length; ++set) {
            if (paletteKeys[set] == newRGB) {
                // If the match is the backup set, backupSet moves to the other set so the next
                // rebuild does not overwrite the set now in use.
                if (set == backupSet) {
                    backupSet = (backupSet + 1) % 2;
                }
                currentSet = set;
                return;
            }
        }
        // No cached set has this color, so the backup set is rebuilt and becomes current. For
        // example, current 0 and backup 1 become current 1 and backup 0.
        currentSet = backupSet;
        backupSet = (backupSet + 1) % 2;
        for (int i = 0; i < glyphCount; ++i) {
            if (!recolorable[i]) {
                // Non-recolorable glyphs share the set 0 image. Set 0 never replaces these
                // entries, because a rebuild of set 0 copies them onto themselves.
                glyphImages[currentSet][i] = glyphImages[0][i];
            } else {
                // Recoloring always reads the original pixels cached by addGlyph, so the result
                // does not depend on which set was overwritten earlier.
                int[] pixels = glyphPixels[i];
                int pixelCount = pixels.length;
                int[] recolored = new int[pixelCount];
                for (int idx = 0; idx < pixelCount; ++idx) {
                    // 原图里字形颜色的像素换成新颜色, 原图不变
                    recolored[idx] = pixels[idx] == defaultColor ? newRGB : pixels[idx];
                }
                glyphImages[currentSet][i] = Image.createRGBImage(recolored, glyphPixelWidths[i], glyphPixelHeights[i], true);
            }
        }
        // The key is written only after every glyph of the set has been rebuilt.
        paletteKeys[currentSet] = newRGB;
    }

    private void findGlyph(char ch) {
        foundRow = -1;
        foundCol = -1;
        int offset = 0;
        // The scan does not stop at the first hit, so when several strips contain the character,
        // the last one wins.
        for (int i = 0; i < glyphCount; ++i) {
            offset = glyphChars[i].indexOf(ch);
            if (offset >= 0) {
                foundRow = i;
                foundCol = offset;
            }
        }
    }

    public final int charWidth(char ch) {
        this.findGlyph(ch);
        if (foundRow < 0) {
            return spaceWidth;
        }
        // The extra 1 is the one-pixel gap drawString leaves after each glyph.
        return 1 + glyphWidths[foundRow][foundCol];
    }

    public final int stringWidth(final String str) {
        // Starts at -1 so the trailing gap is not counted. For glyphs of widths 3 and 4: -1+4+5 =
        // 8 = 3+1+4. An empty string returns -1.
        int width = -1;
        final int strLen = str.length();
        for (int i = 0; i < strLen; ++i) {
            this.findGlyph(str.charAt(i));
            if (foundRow < 0) {
                width += spaceWidth;
            } else {
                width += 1 + glyphWidths[foundRow][foundCol];
            }
        }
        return width;
    }

    public final void setOutlineColor(int outlineColor) {
    }

    public final void drawString(final String text, int anchorX, final int anchorY, final int anchorType, final Graphics gc) {
        final int totalWidth = stringWidth(text);
        // Anchor 1 centres the text and anchor 2 right-aligns it; any other value draws from
        // anchorX. For example, width 40 centred at x 100 starts at 80.
        switch (anchorType) {
            case 1:
                anchorX -= totalWidth >> 1;
                break;
            case 2:
                anchorX -= totalWidth;
                break;
            default:break;
        }
        final int strLen = text.length();
        int drawX = anchorX;
        for (int i = 0; i < strLen; ++i) {
            this.findGlyph(text.charAt(i));
            if (foundRow < 0) {
                drawX += spaceWidth;
            } else {
                int charWidth = glyphWidths[foundRow][foundCol];
                // Copies a charWidth by lineHeight region from the current set's strip, starting
                // at the character's offset, untransformed, with anchorY as the top edge.
                gc.drawRegion(glyphImages[currentSet][foundRow], glyphOffsets[foundRow][foundCol], 0, charWidth, lineHeight, 0, drawX, anchorY, 0);
                drawX += charWidth + 1;
            }
        }
    }
    
    public final void setBold(boolean bold) {
    }
}
