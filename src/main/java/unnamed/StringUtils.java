package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.CMidlet;

/**
 * Static helpers (string splitting, number and colour parsing, alignment) and
 * the client settings: server addresses, URLs, input and id thresholds.
 * Alignment codes from the server: horizontal code % 3 (0 left, 1 centre,
 * 2 right), vertical code / 3 (0 top, 1 middle, 2 bottom).
 */
public final class StringUtils {

    public static boolean debug = false;
    public static boolean debugBounds = false;
    public static boolean logEnabled = false;

    public static boolean scaled = false;
    public static float scale = 1.0F;

    public static String baseUrl = "res";
    public static String apiUrl = "page";
    public static String scriptUrl = "script";
    public static String reportUrl = "report";
    public static String projectName = "world";
    public static String ipAddress = "";
    public static int batchWindowMs = 500;
    public static int maxParams = 30;
    public static int overlayTimeout = 5000;

    public static String backLabel = "Back";
    public static String closeLabel = "Close";

    // ids below idBase are screen objects made by the client, ids above are world objects
    public static int playerIdLimit = 1000;
    public static int idBase = -100000;
    public static int nextTempId = idBase;
    public static int nextId = 2 * idBase;

    public static int maxViews = 10;
    public static int maxPriority = 10;
    public static int searchSteps = 3;
    public static int stepX = 8;
    public static int stepY = 8;
    public static int tapRadiusX = 20;
    public static int tapRadiusY = 20;
    public static int tapTimeout = 0;
    public static int dragThresholdX = 10;
    public static int dragThresholdY = 10;
    public static int holdDelay = 500;
    public static int longPressDelay = 600;

    private static String partnerId = "";
    private static String referrer = "";
    private static Random random = new Random();

    public static void init() {
        String value;
        if ((value = CMidlet.Instance.getAppProperty("par")) != null) {
            partnerId = value;
        }
        if ((value = CMidlet.Instance.getAppProperty("ref")) != null) {
            referrer = value;
        }
    }

    /** Sets the browser fonts; the system font stands in for the bitmap font. */
    public static void preload(String name) {
        for (int i = 0; i < Browser.fonts.length; i++) {
            if (Browser.fonts[i] == null) {
                Browser.fonts[i] = new BitmapTextMetrics(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            }
        }
    }

    public static String primaryHost() {
        return "game.example";
    }

    public static String primaryPort() {
        return "7770";
    }

    public static String thirdHost() {
        return "game.example";
    }

    public static String thirdPort() {
        return "7771";
    }

    public static String getPartnerId() {
        return partnerId;
    }

    public static String getReferrer() {
        return referrer;
    }

    /** Asks the connection thread to connect. */
    public static void requestConnect() {
        GameManager.setFlag(GameManager.stateConnect);
    }

    public static void updateClient(String url) {
        try {
            CMidlet.Instance.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String[] split(String text, String separator) {
        return split3(text, separator, Integer.MAX_VALUE);
    }

    /** Splits at the first count separators only; the rest stays in the last part. */
    public static String[] split3(String text, String separator, int count) {
        Vector parts = new Vector();
        int start = 0;
        int index;
        while (parts.size() < count && (index = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, index));
            start = index + separator.length();
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static void releaseArray(String[] array) {
        for (int i = 0; i < array.length; i++) {
            array[i] = null;
        }
    }

    public static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isNumeric(String text) {
        int start = text.startsWith("-") ? 1 : 0;
        if (text.length() <= start) {
            return false;
        }
        for (int i = start; i < text.length(); i++) {
            if (text.charAt(i) < '0' || text.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    public static int parseColor(String color) {
        return PageBuilder.parseColor(color);
    }

    public static int parseHex(String hex) {
        return PageBuilder.parseHex(hex);
    }

    /** A random non-negative int. */
    public static int random() {
        return random.nextInt() >>> 1;
    }

    /** The Graphics anchor for an alignment code (text anchors: the middle row is BASELINE). */
    public static int toAlignment(int code) {
        int anchor;
        switch (code % 3) {
        case 1:
            anchor = Graphics.HCENTER;
            break;
        case 2:
            anchor = Graphics.RIGHT;
            break;
        default:
            anchor = Graphics.LEFT;
        }
        switch (code / 3) {
        case 1:
            return anchor | Graphics.BASELINE;
        case 2:
            return anchor | Graphics.BOTTOM;
        default:
            return anchor | Graphics.TOP;
        }
    }

    public static int toRed(int value) {
        return value & 0xFF;
    }

    public static int toGreen(int value) {
        return value & 0xFF;
    }

    public static int toBlue(int value) {
        return value & 0xFF;
    }

    /** The x of an offset from the left edge, centre or right edge of a width, by alignment code. */
    public static int computeX(int align, int width, int x) {
        return width * (align % 3) / 2 + x;
    }

    /** The y of an offset from the top, middle or bottom of a height, by alignment code. */
    public static int computeY(int align, int height, int y) {
        return height * (align / 3 % 3) / 2 + y;
    }
}
