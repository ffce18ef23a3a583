package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import main.CMidlet;

/**
 * Manages the browser pages and the text input boxes. primary shows the
 * server's pages (its downloads come back through show(String)); secondary
 * shows message boxes (create), which the fire key dismisses. The chat and
 * prompt input goes to GameManager.accept; the frame helpers draw the input
 * fields and buttons of a page.
 */
public final class MessageBox {

    public static Browser primary;
    public static Browser secondary;
    /** the browser whose page button asked for a photo: the snapshot is posted there */
    public static Browser photoBrowser;

    private static final StringListener listener = new GameManager();
    private static final Display display = Display.getDisplay(CMidlet.Instance);
    /** the chat and prompt input; with the smiley list once the server sent it */
    private static SmileTextBox inputBox = new SmileTextBox(display);

    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;

    static {
        SmileTextBox pageInput = new SmileTextBox(display);
        primary = new Browser(GameCanvas.width, GameCanvas.height, new KeyState(), new Pointer(), pageInput);
        primary.name = "browser";
        secondary = new Browser(GameCanvas.width, GameCanvas.height, new KeyState(), new Pointer(), pageInput);
        secondary.name = "message";
    }

    private MessageBox() {
    }

    /** A downloaded page: opens it in the browser that asked for it and shows that browser. */
    public static void show(String markup) {
        Browser target = secondary.busy != 0 ? secondary : primary;
        if (target.openPage(markup, true)) {
            GameManager.activeScene = GameManager.activeScene.push(target);
        }
    }

    /** A message box with the given page (plain text falls back to an empty page). */
    public static Node create(String markup, boolean fallback) {
        secondary.openPage(markup, fallback);
        return secondary;
    }

    /** Closes the browser in front (a page asked to close). */
    public static void close() {
        if (GameManager.activeScene == primary || GameManager.activeScene == secondary) {
            Browser.closeBrowser((Browser) GameManager.activeScene);
        }
    }

    /** Takes the primary browser, which is in front, away and keeps its pages. */
    public static void hide() {
        GameManager.activeScene = primary.unlink();
    }

    /** Opens the chat input with the text; OK sends it. */
    public static void show(String text, int mode) {
        inputBox.setTitle(null);
        inputBox.show(listener, mode, text);
    }

    /** The server's smiley list: the chat input offers it from now on. */
    public static void setSmileys(String[] smileCodes, CachedImage[] icons) {
        inputBox = new SmileTextBox(display, smileCodes, icons);
    }

    /** The server asks a question; OK sends the answer. */
    public static void showPrompt(String title, String text, int mode) {
        inputBox.setTitle(title);
        inputBox.show(listener, mode, text);
    }

    public static void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    /** A white field with a grey frame (doubled in the highlight colour when selected); clips to its inside. */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, boolean selected) {
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, w, h);
        if (selected) {
            g.setColor(0x3366CC);
            g.drawRect(x, y, w - 1, h - 1);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        } else {
            g.setColor(0x808080);
            g.drawRect(x, y, w - 1, h - 1);
        }
        g.clipRect(x + 2, y + 2, w - 4, h - 4);
    }

    public static void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // The size of a framed text button (page anchors and world buttons): its text, within maxWidth.
    static void sizeButton(Rect bounds, String text, int maxWidth) {
        TextMetrics font = Browser.getFont(2);
        int w = 18;
        if (text != null) {
            w += font.stringWidth(text);
        }
        bounds.resize(Math.min(w, Math.max(maxWidth, 18)), font.getHeight() + 10);
    }

    // A framed button with its text centred (page anchors and world buttons).
    static void drawButton(Graphics g, Rect bounds, String text, boolean selected) {
        saveClip(g);
        drawFrame(g, bounds.x + 2, bounds.y + 2, bounds.width - 4, bounds.height - 4, selected);
        if (text != null) {
            TextMetrics font = Browser.getFont(2);
            font.setColor(0);
            font.drawString(text, bounds.x + bounds.width / 2, bounds.y + 5, 1, g);
        }
        restoreClip(g);
    }
}
