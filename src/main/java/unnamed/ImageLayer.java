/*
 * Draws a fixed-size box built from several stacked images, each placed at its own offset with its
 * own drawRegion transform, and it can carry a link target. The constructor parses the layer spec
 * and asks AssetManager for each image. isDirty then polls AssetManager until every slot holds an
 * image. paint draws whatever has arrived so far in spec order, so later layers cover earlier
 * ones. The highlight flag adds a blue outline, and applyLink hands linkTarget to the browser.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLayer extends Component implements Highlightable {

    public ImageLayer(int width, int height, String layers, Browser browser) {
        super(browser);
        loaded = false;
        boxWidth = width;
        boxHeight = height;
        bounds.resize(width, height);
        // Layers are separated by ';' and each holds four space-separated fields: x offset, y
        // offset, transform, and resource key. For example, "0 0 0 bg;4 2 0 icon" gives two
        // layers, the second drawn 4 right and 2 down.
        String as[] = StringUtils.split(layers, ";");
        images = new Image[as.length];
        offsetsX = new int[as.length];
        offsetsY = new int[as.length];
        regionTransforms = new int[as.length];
        resourceKeys = new String[as.length];
        loaded = false;
        for (int k = 0; k < as.length; k++) {
            String as1[] = StringUtils.split(as[k], " ");
            offsetsX[k] = StringUtils.parseInt(as1[0]);
            offsetsY[k] = StringUtils.parseInt(as1[1]);
            regionTransforms[k] = StringUtils.parseInt(as1[2]);
            resourceKeys[k] = as1[3];
            if (resourceKeys[k] != null) {
                AssetManager.getOrCreateImage(resourceKeys[k], true);
            }
        }

    }

    /**
     * Only moves the box; the size stays at the constructor's width and height whatever maxWidth
     * is.
     */
    public final void layout(int x, int y, int maxWidth) {
        bounds.setPosition(x, y);
        bounds.resize(boxWidth, boxHeight);
    }

    // Returns true while some images are still missing, false once all are loaded.
    public final boolean isDirty() {
        if (loaded) {
            return false;
        }
        for (int i = 0; i < resourceKeys.length; i++) {
            CachedImage cachedimage;
            if ((cachedimage = AssetManager.getImage(resourceKeys[i], true)) != null && cachedimage.image != null) {
                images[i] = cachedimage.image;
            }
        }

        for (int j = 0; j < images.length; j++) {
            if (images[j] == null) {
                return true;
            }
        }

        // The call that first finds every slot filled returns true; every later call returns false
        // through the early exit.
        loaded = true;
        return loaded;
    }

    public final void paint(Graphics g) {
        if (images == null) {
            g.setColor(0xc0c0c0);
            bounds.paint(g);
            return;
        }
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null) {
                Image image = images[i];
                // Anchor 0 means top-left in MIDP, so each offset is measured from the box's
                // top-left corner.
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), regionTransforms[i], bounds.x + offsetsX[i], bounds.y + offsetsY[i], 0);
            }
        }

        if (highlighted) {
            g.setColor(0xff);
            g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }

    public final void applyLink() {
        browser.pendingUrl = linkTarget;
    }

    public final void highlight() {
        highlighted = true;
    }

    public final void unhighlight() {
        highlighted = false;
    }

    private boolean loaded;
    public String linkTarget;
    private int boxWidth;
    private int boxHeight;
    private String resourceKeys[];
    private int offsetsX[];
    private int offsetsY[];
    private int regionTransforms[];
    private Image images[];
    private boolean highlighted;
}
