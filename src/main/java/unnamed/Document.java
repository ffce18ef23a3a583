package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A page button ("anchor"): submits the page's form to its action, or,
 * when it has an href, passes that event (photo, sms, Close, Play,
 * update_client...) to GameManager.handleEvent. Drawn as a framed caption
 * or as its image.
 */
public class Document extends Component implements Highlightable {

    private String text;
    private String href;
    /** name of the button's own form field (the file field of a photo upload) */
    public String fieldName;
    public String version;
    public String action;
    public String smsNumber;
    public String smsText;
    private String imageKey;
    private Image image;
    private int imageWidth;
    private int imageHeight;
    /** the page fields this button posts, by field name, with the names to post them under */
    private Hashtable posts;
    private boolean highlighted;

    public Document(String text, String href, Browser browser) {
        super(browser);
        this.text = text;
        this.href = href;
    }

    public final void setImage(String key, String w, String h) {
        imageKey = key;
        imageWidth = StringUtils.parseInt(w);
        imageHeight = StringUtils.parseInt(h);
    }

    public final void addPost(String name, String value) {
        if (posts == null) {
            posts = new Hashtable();
        }
        posts.put(name, value);
    }

    public final boolean usesNameMap() {
        return posts != null;
    }

    public final String mapName(String name) {
        return (String) posts.get(name);
    }

    public final void layout(int x, int y, int maxWidth) {
        bounds.setPosition(x, y);
        if (imageKey != null) {
            if (image != null) {
                bounds.resize(image.getWidth(), image.getHeight());
            } else {
                bounds.resize(imageWidth, imageHeight);
            }
        } else {
            MessageBox.sizeButton(bounds, text, maxWidth);
        }
    }

    public final boolean isDirty() {
        if (image == null && imageKey != null) {
            CachedImage img;
            if ((img = AssetManager.getImage(imageKey, true)) != null && img.image != null) {
                image = img.image;
                return bounds.width != image.getWidth() || bounds.height != image.getHeight();
            }
        }
        return false;
    }

    public final void paint(Graphics g) {
        if (image != null) {
            g.drawImage(image, bounds.x, bounds.y, 0);
            if (highlighted) {
                g.setColor(browser.highlightColor);
                g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
            }
            return;
        }
        MessageBox.drawButton(g, bounds, text, highlighted);
    }

    public final void highlight() {
        highlighted = true;
    }

    public final void unhighlight() {
        highlighted = false;
    }

    public final void applyLink() {
        Browser.currentDocument = this;
        MessageBox.photoBrowser = browser;
        if (href != null) {
            GameManager.handleEvent(href, version, browser, this);
        } else {
            browser.submit(this);
        }
    }
}
