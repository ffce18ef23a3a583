package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Represents the totality of text layout operations supported by this 
 * platform.
 */
public abstract class TextMetrics {

    /**
     * Draws a string of text to the screen
     *  
     * @param text   String of text to draw
     * @param x      X location to draw string
     * @param y      Y location to draw string
     * @param align  LEFT, RIGHT, CENTER
     * @param gfx    Graphics object to draw to
     */
    public abstract void drawString(String text, int x, int y, int align, Graphics gfx);

    /**
     * Gets the character width in pixels for the character
     *
     * @param c  The character
     * @return   The width in pixels
     */
    public abstract int charWidth(char c);

    /**
     * Gets the with in pixels of a string of text
     *
     * @param text  The text
     * @return      The width
     */
    public abstract int stringWidth(String text);

    /**
     * Gets the height in pixels of the text object (typically the line height)
     *
     * @return  The height in pixels
     */
    public abstract int getHeight();

    /**
     * Sets the text color.
     *
     * @param color   The font color to use
     */
    public abstract void setColor(int color);

    /**
     * Sets the outline color (if applicable)
     *
     * @param color  The color in 24-bit RGB color
     */
    public abstract void setOutlineColor(int color);

    /**
     * Sets the font bold or normal
     *
     * @param bold  If <tt>true</tt> font will be set to bold; 
     *              if <tt>false</tt> font will be set to normal
     */
    public abstract void setBold(boolean bold);

    // 1 = vowel, 2 = consonant, 3 = anything else
    private final static int charClass(char c) {
        if ("АаЕеЁёИиОоУуЫыЭэЮюЯяAaEeIiOoUuYy".indexOf(c) >= 0) {
            return 1;
        }
        if ("\u0411\u0431\u0412\u0432\u0413\u0433\u0414\u0434\u0416\u0436\u0417\u0437\u0419\u0439\u041a\u043a\u041b\u043b\u041c\u043c\u041d\u043d\u041f\u043f\u0420\u0440\u0421\u0441\u0422\u0442\u0424\u0444\u0425\u0445\u0426\u0446\u0427\u0447\u0428\u0448\u0429\u0449\u042a\u044a\u042c\u044cBbCcDdFfGgHhJjKkLlMmNnPpQqRrSsTtVvWwXxZz".indexOf(c) >= 0) {
            return 2;
        }
        // Anything not listed, such as spaces and punctuation, is class 3.
        return 3;
    }

    /**
     * Draws as much of the text as fits within <tt>wrapWidth</tt>
     *
     * @param text       Text to draw
     * @param x          X starting position
     * @param y          Y starting position
     * @param wrapWidth  The width in pixels the text must stay below
     * @param align      Alignment (LEFT, CENTER, RIGHT)
     * @param gfx        The graphics object to draw to
     */
    public final void drawWrapped(String text, int x, int y, int wrapWidth, int align, Graphics gfx) {
        int i = 0;
        int width = 0;
        // The strict < keeps the drawn width below wrapWidth. With characters 10 wide and
        // wrapWidth 50, 4 characters are drawn.
        while ((i < text.length()) && (width + charWidth(text.charAt(i)) < wrapWidth)) {
            width += charWidth(text.charAt(i));
            i++;
        }
        drawString(text.substring(0, i), x, y, align, gfx);
    }

    /**
     * Returns the positions at which a line may be broken, based on a simple
     * syllable rule for Latin and Cyrillic letters.
     */
    private final static int[] breakPoints(String s) {
        // Each entry is the index at which a new line may start. Entries rise strictly. Each loop
        // step advances i by at least one and adds at most one entry, so length slots are enough.
        // The end of the string is listed only if a rule places a break there.
        int length = s.length();
        int points = 0;
        int i = 0;
        int lastChar;
        int[] breaks = new int[length];
        while (i < length) {
            lastChar = charClass(s.charAt(i));
            // A break always follows a class-3 character.
            if (lastChar == 3) {
                i++;
                breaks[points++] = i;
                continue;
            }
            if (i + 1 < length) {
                lastChar = charClass(s.charAt(i+1));
                // A letter followed by a class-3 character breaks after the pair.
                if (lastChar == 3) {
                    i = i + 2;
                    breaks[points++] = i;
                    continue;
                }
                if (charClass(s.charAt(i)) == 1) {
                    // Two vowels break between them.
                    if (lastChar == 1) {
                        i++;
                        breaks[points++] = i;
                        continue;
                    }
                    // A vowel and consonant at the very start of the string break after the pair.
                    // For "after" this gives a break at 2.
                    if (lastChar == 2 && i == 0) {
                        i = i + 2;
                        breaks[points++] = i;
                        continue;
                    }
                }
                if (i + 2 < length) {
                    lastChar = charClass(s.charAt(i+2));
                    // Two letters followed by a class-3 character break after the three.
                    if (lastChar == 3) {
                        i = i + 3;
                        breaks[points++] = i;
                        continue;
                    }
                    // Before a vowel at i+2, a vowel at i breaks after i, and two consonants break
                    // between them.
                    if (lastChar == 1) {
                        lastChar = charClass(s.charAt(i));
                        if (lastChar == 1) {
                            i++;
                            breaks[points++] = i;
                            continue;
                        }
                        if (lastChar == 2) {
                            lastChar = charClass(s.charAt(i+1));
                            if (lastChar == 2) {
                                i++;
                                breaks[points++] = i;
                                continue;
                            }
                        }
                    }
                }
            }
            // No rule matched, so the loop advances one character without a break.
            i++;
        }
        int[] trimmed = new int[points];
        System.arraycopy(breaks, 0, trimmed, 0, points);
        return trimmed;
    }

    /**
     * Returns array of strings created by word-splitting the supplied 
     * <tt>text</tt> into lines no wider than <tt>linebreak</tt>
     * 
     * @param text      The text
     * @param linebreak The line width in pixels (at least twice the height)
     * @param numlines  The number of lines to split off
     * @return          The lines; any remaining text is the last element
     */
    public final String[] wrapText(String text, int linebreak, int numlines) {
        // The line width is at least twice the font height. A height of 12 means lines of at least
        // 24 pixels.
        int linebreak_actual = Math.max(linebreak, getHeight() << 1);
        Vector lines = new Vector();
        int[] allowedBreaks = breakPoints(text);
        int breakIdx = 0;
        int length = text.length();
        int wrap_to = 0;
        int width = 0;
        int walk = 0;
        int last_cp;

        while (walk < length) {

            // Once numlines is used up, the rest of the text is added whole as the last element.
            // Empty text returns an empty array.
            if (numlines == 0) {
                break;
            }

            // 1. walk string until we hit the line break
            do {
                width += charWidth(text.charAt(walk));
                walk++;
            } while ((width <= linebreak_actual) && (walk < length));
            // The do-while always takes at least one character and stops just past the one that
            // overflowed. walk now points at that character.
            walk--;
            // The rest fits, and it is added untrimmed after the loop.
            if (width <= linebreak_actual) {
                // The rest of the string fits on one line
                break;
            }

            // 2. find the last allowed break point at or before the walk position
            last_cp = -1;
            // breakIdx is kept across lines. Break points are increasing, so points before the
            // current line start are never revisited.
            while (breakIdx < allowedBreaks.length) {
                // A break equal to walk ends the line just before the overflowing character.
                if (allowedBreaks[breakIdx] > walk) {
                    break;
                }
                last_cp = allowedBreaks[breakIdx];
                breakIdx++;
            }

            // 3. There are no allowed break points; just break at the
            //    character where we went over
            if (last_cp < 0) {
                last_cp = walk;
            }

            // Split-off lines are trimmed. The final remainder is not.
            lines.addElement(text.substring(wrap_to, last_cp).trim());
            wrap_to = last_cp;
            numlines--;
            width = 0;
            walk = wrap_to;
        }

        if (wrap_to < length) {
            lines.addElement(text.substring(wrap_to));
        }

        String[] linesa = new String[lines.size()];
        lines.copyInto(linesa);
        return linesa;
    }
}
