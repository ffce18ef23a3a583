/*
 * Page element showing a named image, loaded lazily through AssetManager. It keeps the
 * constructor's size and paints a grey box until the image arrives; isDirty reports once when the
 * loaded image is larger than the box, so layout can resize to it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 静态图片
 */
public final class StaticImage extends Component {

    private Image image;
    private String imageName;

    public StaticImage(final int width, final int height, final String imageName, final Browser browser) {
        super(browser);
        this.imageName  = imageName;
        this.bounds.resize(width, height);
    }

    public final void layout(final int xOff, final int yOff, final int sizeHint) {
        this.bounds.setPosition(xOff, yOff);
        if (this.image != null) {
            this.bounds.resize(this.image.getWidth(), this.image.getHeight());
        }
    }

    /**
     * Returns true only on the call that first loads an image larger than the bounds. It returns
     * false while the image is still unavailable, and false again once the image is held.
     */
    public final boolean isDirty() {
        if (this.image == null && this.imageName != null) {
            CachedImage img;
            if ((img = AssetManager.getImage(this.imageName, true)) != null && img.image != null) {
                this.image = img.image;
            } else {
                return false;
            }
            if (this.bounds.width < this.image.getWidth() || this.bounds.height < this.image.getHeight()) {
                return true;
            }
        }
        return false;
    }

    public final void paint(final Graphics gc) {
        if (this.image != null) {
            gc.drawImage(this.image, this.bounds.x, this.bounds.y, 0);
        } else {
            // 0xC0C0C0 grey placeholder filling the reserved bounds.
            gc.setColor(12632256);
            this.bounds.paint(gc);
        }
    }
}
