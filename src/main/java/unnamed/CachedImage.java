package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A decoded image in the AssetManager image cache. Images that came in a
 * resource pack keep their bytes until applyPending() writes them to the
 * RecordStore; prepare()/release() count the users of the image, and one
 * nobody uses any more is unloaded by AssetManager.releaseUnusedImages().
 */
public final class CachedImage {

    public Image image;
    public int width;
    public int height;
    public boolean unused;
    public boolean pending;
    public int version;
    private String key;
    private byte[] data;
    private int users;

    public CachedImage(String key) {
        this.key = key;
    }

    public CachedImage(int id, Image image) {
        this("img_" + id);
        this.image = image;
        width = image.getWidth();
        height = image.getHeight();
    }

    /**
     * Creates the image from PNG bytes; keep holds the bytes for
     * applyPending() to save.
     *
     * @return false if the bytes are no image
     */
    public final boolean decode(byte[] bytes, boolean keep) {
        try {
            image = Image.createImage(bytes, 0, bytes.length);
        } catch (Exception e) {
            return false;
        }
        width = image.getWidth();
        height = image.getHeight();
        if (keep) {
            data = bytes;
        }
        return true;
    }

    /**
     * Writes the kept bytes to the RecordStore, with extra as the version.
     */
    public final void applyPending() {
        pending = false;
        if (data != null) {
            RecordStoreManager.addEntry(key, version, data);
            data = null;
        }
    }

    public final void prepare() {
        users++;
        unused = false;
    }

    public final void release() {
        users--;
        if (users <= 0) {
            unused = true;
        }
    }

    public final void unload() {
        image = null;
        data = null;
        pending = false;
    }

    public final String getKey() {
        return key;
    }
}
