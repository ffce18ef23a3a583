/*
 * Holds a title and caption that arrive base64-encoded, with the title also XOR-decoded against a
 * repeating key, plus a fixed number of image frames with per-frame offsets and transforms. Frames
 * are filled in order by addFrame from space-separated specs, drawn at a given offset by
 * drawFrames, and freed by release. drawTitle centers the title in white over a black outline.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A ChatUser holds a decoded title and caption together with a set of
 * positioned images.
 */
public final class ChatUser {

    /** Title. */
    public String title;
    /** Caption. */
    public String caption;
    /** Frame images. */
    public CachedImage[] frames;
    /** X offsets of frames. */
    public byte[] xOffsets;
    /** Y offsets of frames. */
    public byte[] yOffsets;
    /** Transforms applied when drawing frames. */
    public byte[] transforms;
    /** Number of frames */
    public byte frameCount = 0;
    public int x;
    public int y;
    private static String xorKey =
            "PWxOrKeYpwXoRkEy"
    ;

    /**
     * Constructs a new instance.
     *
     * @param title       The title
     * @param caption     The caption
     * @param frameCount  The number of frames
     */
    public ChatUser(String title, String caption, int frameCount) {
        // The title is base64-decoded first and then XOR-decoded; the caption is only
        // base64-decoded.
        this.title = xorDecode(base64Decode(title));
        this.caption = base64Decode(caption);

        // The arrays are sized to the given capacity; frameCount counts the slots addFrame has
        // filled.
        frames = new CachedImage[frameCount];
        xOffsets = new byte[frameCount];
        yOffsets = new byte[frameCount];
        transforms = new byte[frameCount];
    }

    /**
     * Adds a frame.
     * 
     * @param spec  Specification in the form <tt>xOffset yOffset transform imageName</tt>
     */
    public final void addFrame(String spec) {
        // A spec needs four space-separated parts. The offsets and transform are cast to byte, so
        // values outside -128..127 wrap around.
        String[] parts = StringUtils.split(spec, " ");
        // Specs beyond the capacity are dropped without notice.
        if (frameCount < frames.length) {
            xOffsets[frameCount] = (byte) StringUtils.parseInt(parts[0]);
            yOffsets[frameCount] = (byte) StringUtils.parseInt(parts[1]);
            transforms[frameCount] = (byte) StringUtils.parseInt(parts[2]);
            // A missing image leaves a null slot that still counts as filled; drawFrames skips it.
            frames[frameCount] = AssetManager.getImage("img_" + parts[3], true);
            if (frames[frameCount] != null) {
                frames[frameCount].prepare();
            }
            frameCount++;
        }
    }

    private static String xorDecode(String input) {
        if ((xorKey == null)  || (xorKey.length() == 0)) {
            return input;
        }

        int keyLen = xorKey.length();
        int inputLen = input.length();

        String output = "";
        int keyPos = 0;

        // Each character is XORed with the key character at the same position modulo the key
        // length; with a key of length 4, input index 5 uses key index 1.
        for (int inputPos = 0; inputPos < inputLen; inputPos++) {
            int inC = input.charAt(inputPos);
            int keyC = xorKey.charAt(keyPos);
            inC = inC ^ keyC;
            output += (char) inC;
            keyPos = (keyPos + 1) % keyLen;
        }

        return output;
    }

    public final void drawTitle(Graphics g, Font font, int centerX, int y) {
        g.setColor(0x000000);
        // The title is centered on centerX: a width of 50 at centerX 100 gives x=75.
        int x = centerX - font.stringWidth(title) / 2;
        g.setColor(0x000000);
        // The black copies at each offset pair from ViewEvent's tables come first, so the white
        // text lands on top.
        for (int i = 0; i < ViewEvent.outlineXOffsets.length; i++) {
            g.drawString(title, x + ViewEvent.outlineXOffsets[i], y + ViewEvent.outlineYOffsets[i], Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(0xffffff);
        g.drawString(title, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the frames.
     *
     * @param g    Graphics
     * @param dx   X offset
     * @param dy   Y offset
     */
    public final void drawFrames(Graphics g, int dx, int dy) {
        // Scans every slot, not just frameCount, so empty or unloaded slots are skipped.
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] == null) {
                continue;
            }
            if (frames[i].image == null) {
                continue;
            }
            // Transform 0 draws the image directly; any other value is passed to drawRegion over
            // the whole image.
            if (transforms[i] == 0) {
                g.drawImage(frames[i].image, dx + xOffsets[i], dy + yOffsets[i], Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawRegion(frames[i].image, 0, 0, frames[i].width, frames[i].height, transforms[i], dx + xOffsets[i], dy + yOffsets[i], Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Releases the frames.
     */
    public final void release() {
        // After release the offsets and transforms are gone and every frame slot is null.
        xOffsets = null;
        yOffsets = null;
        transforms = null;
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] != null) {
                frames[i].release();
            }
            frames[i] = null;
        }
    }

    private static String base64Decode(String input) {
        if (input == null || input.length() <= 0) return "";
        // Counts the trailing '=' padding characters.
        int pad = 0;
        for (int i = input.length() - 1;
                (input.charAt(i) == '=');
                    i--) {
            pad++;
        }
        // Four characters give three bytes, less the padding: "TWE=" gives 4*6/8 - 1 = 2. The
        // input length is taken to be a multiple of 4.
        int length = input.length() * 6 / 8 - pad;
        StringBuffer sb = new StringBuffer(length);
        for (int i = 0, index = 0;
                i < input.length();
                    i = i + 4, index = index + 3) {
            // Packs four 6-bit values into one 24-bit group. Up to three bytes are then taken from
            // the high end, and appending stops once the buffer reaches the capacity set from the
            // computed length, which drops the bytes that padding made.
            int n = (base64Value(input.charAt(i)) << 18)
                    + (base64Value(input.charAt(i + 1)) << 12)
                    + (base64Value(input.charAt(i + 2)) << 6)
                    + base64Value(input.charAt(i + 3));
            for (int j = 0; j < 3 && index + j < sb.capacity(); j++) {
                sb.append((char)((n >> (8 * (2 - j))) & 0xff));
            }
        }
        // The chars are narrowed to bytes and decoded as UTF-8; if decoding throws, the result is
        // an empty string.
        byte[] b = new byte[sb.length()];
        for (int k = 0; k < sb.length(); k++) {
            b[k] = (byte)sb.charAt(k);
        }
        String result = "";
        try {
            result = SocketStream.decodeUtf8(b, 0, b.length, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Maps the standard base64 alphabet; any character outside A-Z, a-z, 0-9 and '+' gives 63,
     * including '/' and '='.
     */
    private static int base64Value(int c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        } else {
            if (c >= 'a' && c <= 'z') {
                return c - 'a' + 26;
            } else {
                if (c >= '0' && c <= '9') {
                    return c - '0' + 52;
                } else {
                    if (c == '+') {
                        return 62;
                    } else {
                        return 63;
                    }
                }
            }
        }
    }
}
