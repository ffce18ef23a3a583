package unnamed;

/**
 * A downloaded resource (world, object, view or sound) kept in one of the
 * AssetManager caches under its key ("obj_12"), with its version value and
 * bytes; dirty entries are written to the RecordStore by save().
 */
public final class CachedResource {

    public boolean dirty;
    public long lastAccess;
    private String name;
    private int value;
    private byte[] data;

    public CachedResource(String key) {
        name = key;
        lastAccess = System.currentTimeMillis();
    }

    /**
     * Type code of a key, the same codes the resource pack uses:
     * img 1, obj 2, view 3, snd 4, world 7; 0 for any other key.
     */
    public static byte typeFromPrefix(String key) {
        if (key.startsWith("img_")) {
            return 1;
        } else if (key.startsWith("obj_")) {
            return 2;
        } else if (key.startsWith("view_")) {
            return 3;
        } else if (key.startsWith("snd_")) {
            return 4;
        } else if (key.startsWith("world_")) {
            return 7;
        }
        return 0;
    }

    /**
     * The number after the '_' of a key ("view_15" gives 15); 0 when it
     * has none.
     */
    public static int indexFromName(String key) {
        int index = 0;
        for (int i = key.indexOf('_') + 1; i > 0 && i < key.length(); i++) {
            char c = key.charAt(i);
            if (c < '0' || c > '9') {
                return 0;
            }
            index = index * 10 + (c - '0');
        }
        return index;
    }

    public final String getName() {
        return name;
    }

    public final void setValue(int v) {
        value = v;
    }

    public final int getValue() {
        return value;
    }

    public final void setData(byte[] b) {
        data = b;
        lastAccess = System.currentTimeMillis();
    }

    public final byte[] getData() {
        lastAccess = System.currentTimeMillis();
        return data;
    }

    public final void save() {
        RecordStoreManager.addEntry(name, value, data);
        dirty = false;
    }
}
