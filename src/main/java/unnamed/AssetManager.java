package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import main.CMidlet;

public final class AssetManager extends Thread {
    private static Hashtable objectCache;

    /** View resource cache. */
    private static Hashtable viewCache;

    /** Sound resource cache. */
    private static Hashtable soundCache;

    /** World definition cache. */
    private static Hashtable worldCache;

    private static final Hashtable extraCache = new Hashtable(10);

    /** Pre-decoded image cache. */
    private static Hashtable imageCache;

    /** Minimum milliseconds between download ticks. */
    public static int tickIntervalMs = 100;

    /** Current system time — updated each loop iteration. */
    public static long currentTime = 0;

    /** Number of download ticks run. */
    public static int loadCount = 0;

    /** Start time (ms) of the current 1-second throttle window. */
    private static long windowStart = 0;

    /** Active session ID. */
    public static String sessionId = "";

    /** Timestamp of last memory cleanup operation. */
    public static long lastCleanupTime = 0;

    /**
     * Linked list of queued download requests. Head is the next to send;
     * URL parameters are appended to the last entry while it has not
     * expired, to reduce the number of outgoing requests.
     */
    public static UrlBuilder requestQueue;
    public static UrlBuilder requestQueueTail;

    /** Guards the request queue. */
    public static Object queueLock = new Object();

    /** Digits used for percent-escaping. */
    public static String hexDigits = "0123456789ABCDEF";

    /** Non-zero holds back sending of queued requests. */
    public static int queueBlocked = 0;

    /** Last time caches were saved to the RecordStore (ms since epoch). */
    public static long lastSaveTime = 0;

    /** True until first world data arrives from the server. */
    public static boolean firstLoad = true;

    public AssetManager() {
        objectCache = new Hashtable(100);
        viewCache = new Hashtable(100);
        soundCache = new Hashtable(5);
        worldCache = new Hashtable(5);
        imageCache = new Hashtable();
    }

    /**
     * Inserts a pre-decoded image into the cache.
     */
    public static void putImage(String url, Object image) {
        Hashtable cache = imageCache;

        synchronized (cache) {
            cache.put(url, image);
        }
    }

    /**
     * Looks up or creates a binary object resource by key.
     * Loads from RecordStore if available, otherwise queues a download.
     */
    public static CachedResource getObject(String url, boolean load, int expectedVersion) {
        Hashtable cache = objectCache;

        synchronized (cache) {
            CachedResource resource = (CachedResource) cache.get(url);

            if (resource == null) {
                resource = new CachedResource(url);
                cache.put(url, resource);

                CacheEntry entry =
                    RecordStoreManager.getEntry(url);

                if (entry != null) {
                    resource.setValue(RecordStoreManager.currentEntry.value);

                    if (RecordStoreManager.currentEntry.value >= expectedVersion) {
                        resource.setData(
                            RecordStoreManager.currentEntry.data);

                    } else {
                        queueLoad(url);
                    }
                } else if (load) {
                    queueLoad(url);
                }
            }

            return resource;
        }
    }

    /**
     * Looks up or creates a text view resource by key.
     * Loads from RecordStore if available, otherwise queues a download.
     */
    public static CachedResource getView(String url, boolean load) {
        Hashtable cache = viewCache;

        synchronized (cache) {
            CachedResource resource = (CachedResource) cache.get(url);

            if (resource == null) {
                resource = new CachedResource(url);
                cache.put(url, resource);

                CacheEntry entry =
                    RecordStoreManager.getEntry(url);

                if (entry != null) {
                    resource.setData(RecordStoreManager.currentEntry.data);
                } else if (load) {
                    queueLoad(url);
                }
            }

            return resource;
        }
    }

    /**
     * Looks up or creates a sound resource by key.
     * Queues a download if not cached.
     */
    private static CachedResource getSound(String url, boolean load) {
        Hashtable cache = soundCache;

        synchronized (cache) {
            CachedResource resource = (CachedResource) cache.get(url);

            if (resource == null) {
                resource = new CachedResource(url);
                cache.put(url, resource);

                if (load) {
                    queueLoad(url);
                }
            }

            return resource;
        }
    }

    /**
     * Looks up or creates a world definition resource by key.
     * Re-downloads if the requested version doesn't match the cached version.
     * Passing -1 as version skips the version check.
     */
    public static CachedResource getWorld(String url, int expectedVersion, boolean load) {
        Hashtable cache = worldCache;

        synchronized (cache) {
            CachedResource resource = (CachedResource) cache.get(url);

            if (resource == null) {
                resource = new CachedResource(url);
                cache.put(url, resource);

                if (load) {
                    queueLoad(url);
                }
            } else if (expectedVersion != -1 && expectedVersion != resource.getValue()) {
                queueLoad(url);
            }

            return resource;
        }
    }

    /**
     * Looks up or creates a decoded image by key.
     * Loads from RecordStore if available, otherwise queues a download.
     */
    public static CachedImage getImage(String url, boolean load) {
        Hashtable cache = imageCache;

        synchronized (cache) {
            CachedImage image = (CachedImage) cache.get(url);

            if (image == null) {
                image = new CachedImage(url);
                cache.put(url, image);

                CacheEntry entry =
                    RecordStoreManager.getEntry(url);

                if (entry != null) {
                    image.decode(RecordStoreManager.currentEntry.data, false);
                } else if (load) {
                    queueLoad(url);
                }
            }

            return image;
        }
    }

    /**
     * Looks up or creates a decoded image by key, sending a request
     * directly if not already cached.
     */
    public static CachedImage getOrCreateImage(String url, boolean load) {
        Hashtable cache = imageCache;

        synchronized (cache) {
            CachedImage image = (CachedImage) cache.get(url);

            if (image == null) {
                image = new CachedImage(url);
                cache.put(url, image);

                if (load) {
                    sendDirect(url);
                }
            }

            return image;
        }
    }

    /**
     * Main download scheduling loop. Throttles processing to one tick
     * per tickIntervalMs milliseconds.
     */
    public final void run() {
        int tickCount = 0;

        while (true) {
            AssetManager.currentTime = System.currentTimeMillis();

            if (AssetManager.currentTime - windowStart >= 1000L) {
                tickCount = 0;
                windowStart = AssetManager.currentTime;
            }

            if (tickCount * tickIntervalMs
                <= AssetManager.currentTime - windowStart) {
                try {
                    tick();
                    tickCount++;

                } catch (Exception err) {
                    err.printStackTrace();
                }
            }

            DeviceInfo.sleep(25);
            yield();
        }
    }

    /**
     * Sets the session ID. Ignores empty session IDs.
     *
     * @param sid the new session ID
     */
    public static void setSessionId(String sid) {
        if (sid.length() != 0) {
            sessionId = sid;
        }
    }

    /**
     * Releases unused cached images from memory.
     * Does nothing if called again within 10 seconds.
     *
     * @return number of images removed, or -1 if skipped by timeout
     */
    public static int releaseUnusedImages() {
        if (System.currentTimeMillis() - lastCleanupTime < 10000L) {
            return -1;
        }

        lastCleanupTime = System.currentTimeMillis();
        int released = 0;
        Enumeration imageCacheValues = imageCache.elements();
        Vector unusedImages = new Vector();

        while (imageCacheValues.hasMoreElements()) {
            Object entry;

            if ((entry = imageCacheValues.nextElement())
                instanceof CachedImage
                && ((CachedImage) entry).unused) {
                unusedImages.addElement(entry);
                released++;
            }
        }

        int idx = 0;

        while (idx < unusedImages.size()) {
            ((CachedImage) unusedImages.elementAt(idx)).unload();
            imageCache.remove(
                ((CachedImage) unusedImages.elementAt(idx)).getKey());
            idx++;
        }

        unusedImages.removeAllElements();
        return released;
    }

    /**
     * Adds a download request to the queue, batching with the last
     * entry if possible.
     */
    private static void queueLoad(String url) {
        synchronized (queueLock) {
            if (requestQueue == null) {
                requestQueue = new UrlBuilder();
                requestQueue.startRequest(url);
                requestQueueTail = requestQueue;

            } else {
                enqueue(url, 1);
            }
        }

        drainQueue();
    }

    /**
     * Enqueues a request of the given mode. If the mode is 1 and the
     * last entry has not expired, the URL is added to that entry's
     * parameters instead of creating a new one.
     */
    private static void enqueue(String url, int mode) {
        UrlBuilder node = requestQueue;

        while (node.nextBuilder != null) {
            node = node.nextBuilder;
        }

        if (mode == 1 && !node.isExpired()) {
            node.addParam(url);
            return;
        }

        UrlBuilder fresh = new UrlBuilder();

        if (mode == 2) {
            fresh.setUrl(url);

        } else {
            fresh.startRequest(url);
        }

        requestQueueTail.nextBuilder = fresh;
        requestQueueTail = fresh;
    }

    /**
     * Builds a full API URL from a raw parameter string and mode.
     * Mode 2 constructs a complete API URL with session, device, and
     * client-info parameters; mode 1 prepends the plain script URL.
     */
    public static String buildUrl(String params, int mode) {
        String url = params;

        if (mode == 2) {
            url = StringUtils.apiUrl + "?sid=" + sessionId + "&" + params
                + "&d=1&client=java&bv=3&lng=" + DeviceInfo.language
                + "&w=" + Browser.contentWidth;

            if (GameManager.account.userId <= 0) {
                if (GameCanvas.alternateDevice) {
                    url += "&Device=" + DeviceInfo.deviceIdPrimary;

                } else {
                    url += "&Device=" + DeviceInfo.deviceIdSecondary;
                }

                url += "&ProjectName=" + StringUtils.projectName + "&w="
                    + CMidlet.Canvas.getWidth() + "&h="
                    + CMidlet.Canvas.getHeight();
                url += "&ref=" + StringUtils.getReferrer() + "&par="
                    + StringUtils.getPartnerId();
                url += "&fontH=" + Overlay.font.getHeight();
            }

            System.out.println("url = " + url);
        }

        if (mode == 1) {
            url = StringUtils.scriptUrl + "?" + params
                + "&lng=" + DeviceInfo.language
                + "&ver=" + DeviceInfo.version;
        }

        return url;
    }

    /**
     * Wraps a URL, optional POST data, and multipart boundary into a
     * download task and submits it for processing.
     *
     * @param params   request parameters string
     * @param postData optional POST body
     * @param boundary multipart boundary
     * @param mode     request mode
     */
    public static void sendRequest(String params, byte[] postData,
                                   String boundary, int mode) {
        DownloadTask task = new DownloadTask(mode, params, postData,
                                             boundary);
        task.enqueue();
    }

    /**
     * Sends an initialization packet containing device info if
     * the connection is not yet established.
     */
    public static void sendInit(NetworkConnection connection) {
        if (connection.cipherKey == null) {
            PackedBuffer buf = new PackedBuffer();
            buf.allocate(300);
            buf.writeVarInt(11);

            if (GameCanvas.alternateDevice) {
                buf.writeString(DeviceInfo.deviceIdPrimary);

            } else {
                buf.writeString(DeviceInfo.deviceIdSecondary);
            }

            buf.writeString(DeviceInfo.version);
            buf.writeString(DeviceInfo.language);
            buf.writeString(
                System.getProperty("microedition.platform"));
            buf.writeString(StringUtils.projectName);
            buf.writeHeader();
            connection.handle(buf);
        }
    }

    /**
     * URL-encodes a string by percent-escaping any characters
     * not in the allowed set.
     */
    public static String urlEncode(String raw) {
        String encoded = "";

        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);

            if ((ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z')
                && (ch < '0' || ch > '9') && ch != '='
                && ch != '_' && ch != '&' && ch != '?'
                && ch != '/' && ch != ':' && ch != ';'
                && ch != '.' && ch != '-' && ch != '+'
                && ch != '!' && ch != '*') {
                // each byte of the character's UTF-8 form as %XX
                byte[] bytes = SocketStream.encodeUtf8(String.valueOf(ch));

                for (int b = 0; b < bytes.length; b++) {
                    String hex = "";
                    encoded += "%";
                    ch = (char) (bytes[b] & 0xFF);

                    while (ch > 0) {
                        hex = hexDigits.charAt(ch % 16) + hex;
                        ch /= 16;
                    }

                    while (hex.length() < 2) {
                        hex = "0" + hex;
                    }

                    encoded += hex;
                }

            } else {
                encoded += ch;
            }
        }

        return encoded;
    }

    /**
     * URL-encodes and sends a URL in mode 2.
     *
     * @param url the request URL
     */
    public static void sendUrl(String url) {
        url = urlEncode(url);
        submitRequest(url, 2);
    }

    /**
     * Sends a URL in mode 3.
     *
     * @param url the request URL
     */
    private static void sendDirect(String url) {
        submitRequest(url, 3);
    }

    /**
     * Creates a download task for the given URL and mode
     * and submits it for processing.
     */
    private static void submitRequest(String url, int kind) {
        DownloadTask task = new DownloadTask(kind, url);
        task.enqueue();
    }

    /**
     * Executes one download scheduling iteration.
     */
    private static void tick() {
        loadCount++;
        drainQueue();
    }

    /**
     * Pulls the front entry from the request queue and sends it
     * if it is past its batching window.
     */
    private static void drainQueue() {
        synchronized (queueLock) {
            if (requestQueue != null && queueBlocked == 0
                && requestQueue.isExpired()) {
                submitRequest(requestQueue.url, requestQueue.mode);
                requestQueue = requestQueue.nextBuilder;
            }
        }
    }

    /**
     * Returns true if the request queue is empty.
     *
     * @return true if no pending requests
     */
    public static boolean isQueueEmpty() {
        return requestQueue == null;
    }

    /**
     * Handles a server message response.
     * Processes "world:", "objectLoadingAnimation:", and "LayerMove:" lines.
     *
     * @param msg the raw server message text
     */
    public static void handleServerMessage(String msg) {
        GameManager.advanceLoadingBar();
        String[] lines = StringUtils.split(msg, "\n");
        String key;
        String value;

        for (int i = 0; i < lines.length; i++) {
            int colon;

            if ((colon = lines[i].indexOf(":")) <= 0) {
                continue;
            }

            key = lines[i].substring(0, colon);
            value = lines[i].substring(
                lines[i].indexOf(":") + 1);

            if (key.equals("world")) {
                String[] parts = StringUtils.split(value, ",");
                World world = GameManager.getOrCreateWorld(parts[0], true);
                world.parseExtras(parts);
                world.worldDataId = StringUtils.parseInt(parts[1]);
                CachedResource worldEntry = getWorld(
                    "world_" + world.worldDataId, 0, true);

                if (worldEntry != null) {
                    world.loadState(worldEntry.getData());
                }

            } else if (key.equals("objectLoadingAnimation")) {
                GameManager.loadingAnimType = StringUtils.parseInt(
                    value);
                GameManager.loadingAnimation = GameManager.createObject(
                                                GameManager.getWorld("loading_bar"), 1,
                                                GameManager.loadingAnimType, 0, 0, 0);

            } else if (key.equals("LayerMove")) {
                String[] parts = StringUtils.split(value, ",");
                GameManager.getOrCreateWorld(parts[0], true);

                if (parts.length > 3) {
                    World.setParallax(
                        StringUtils.parseInt(parts[1]),
                        StringUtils.parseInt(parts[2]),
                        StringUtils.parseInt(parts[3]));
                }
            }
        }

        StringUtils.releaseArray(lines);
        CMidlet.Canvas.refresh();
        GameManager.setFlag(GameManager.stateMainMenu);
        GameManager.getWorld("mainmenu").awaitingObjects = true;
    }

    /**
     * Purges stale objects from the cache.
     * Removes non-dirty objects accessed more than 20 seconds ago.
     */
    public static void purgeStaleObjects() {
        Vector stalePurgeKeys = new Vector();
        Enumeration objectCacheValues =
            objectCache.elements();

        while (objectCacheValues.hasMoreElements()) {
            CachedResource entry =
                (CachedResource) objectCacheValues
                .nextElement();

            if (!entry.dirty && entry.lastAccess + 20000L
                < System.currentTimeMillis()) {
                stalePurgeKeys.addElement(entry.getName());
            }
        }

        int idx = 0;

        while (idx < stalePurgeKeys.size()) {
            objectCache.remove(stalePurgeKeys.elementAt(idx));
            idx++;
        }

        stalePurgeKeys.removeAllElements();
    }

    /**
     * Saves dirty cache entries (images, objects, views) to RecordStore.
     * Throttled to at most once per 10 seconds.
     *
     * @param fullSave if true, releases memory periodically while saving
     */
    public static void saveCaches(boolean fullSave) {
        if (System.currentTimeMillis() - lastSaveTime < 10000L) {
            return;
        }

        long startTime = System.currentTimeMillis();
        int budget = 500;
        int checkpoint = 0;
        Enumeration imageElements =
            AssetManager.imageCache.elements();

        while (imageElements.hasMoreElements() && budget > 0) {
            try {
                Object entry;

                if ((entry = imageElements.nextElement()).getClass()
                    == CachedImage.class) {
                    CachedImage cachedImage = (CachedImage) entry;

                    if (cachedImage.pending) {
                        cachedImage.applyPending();
                        budget--;
                        checkpoint++;
                    }

                    if (checkpoint > 50 && fullSave) {
                        DeviceInfo.releaseMemory();
                        checkpoint = 0;
                    }
                }

            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        budget += 500;
        Enumeration objectElements =
            objectCache.elements();

        while (objectElements.hasMoreElements() && budget > 0) {
            try {
                CachedResource objectEntry =
                    (CachedResource) objectElements.nextElement();

                if (objectEntry.dirty) {
                    objectEntry.save();
                    budget--;
                    checkpoint++;
                }

                if (checkpoint > 50 && fullSave) {
                    DeviceInfo.releaseMemory();
                    checkpoint = 0;
                }

            } catch (Exception err) {
            }
        }

        budget += 500;
        Enumeration viewElements =
            viewCache.elements();

        while (viewElements.hasMoreElements() && budget > 0) {
            try {
                CachedResource viewEntry =
                    (CachedResource) viewElements.nextElement();

                if (viewEntry.dirty) {
                    viewEntry.save();
                    budget--;
                    checkpoint++;
                }

                if (checkpoint > 50 && fullSave) {
                    DeviceInfo.releaseMemory();
                    checkpoint = 0;
                }

            } catch (Exception err) {
            }
        }

        if (budget > 0) {
            RecordStoreManager.save();
        }

        lastSaveTime = System.currentTimeMillis();
        System.out.println(
            "total time save = " + (lastSaveTime - startTime));
    }

    /**
     * Parses and dispatches a binary response buffer from the server.
     * Each entry contains a type code and ID, which dispatches to the
     * appropriate cache creation.
     *
     * @param buf the incoming packet buffer
     */
    public static void handlePacket(PackedBuffer buf) {
        int itemCount = buf.readVarInt();

        try {
            int i = 0;

            while (i < itemCount) {
                yield();

                int type = buf.readVarInt();
                int id = buf.readVarInt();
                byte[] payload = new byte[buf.readVarInt()];
                buf.readBytes(payload, 0, payload.length);

                switch (type) {
                case 1: {
                    int version = buf.readVarInt();
                    CachedImage image = getImage("img_" + id, false);
                    image.version = version;

                    if (image.image != null) {
                        System.out.println("DUPLICATE LOAD IMAGE " + id);
                    }

                    if (!image.decode(payload, true)) {
                        System.out.println("ERROR load img = " + id);

                    } else if (GameManager.hasFlag(GameManager.stateWait)
                               == 0) {
                        image.pending = true;

                    } else {
                        image.applyPending();
                    }

                    if (payload.length > 10000) {
                        System.gc();
                    }
                }
                break;

                case 2: {
                    int version = buf.readVarInt();
                    CachedResource objectEntry = getObject(
                                                     "obj_" + id, false, 0);

                    objectEntry.setData(payload);
                    objectEntry.setValue(version);

                    if (GameManager.hasFlag(GameManager.stateWait) == 0) {
                        objectEntry.dirty = true;

                    } else {
                        objectEntry.save();
                    }
                }
                break;

                case 3: {
                    int version = buf.readVarInt();
                    CachedResource viewEntry = getView("view_" + id, false);
                    viewEntry.setValue(version);
                    viewEntry.setData(payload);

                    if (GameManager.hasFlag(GameManager.stateWait) == 0) {
                        viewEntry.dirty = true;

                    } else {
                        viewEntry.save();
                    }
                }
                break;

                case 4: {
                    CachedResource soundEntry = getSound("snd_" + id, false);
                    soundEntry.setData(payload);

                    if (GameManager.hasFlag(GameManager.stateWait) == 0) {
                        soundEntry.dirty = true;

                    } else {
                        soundEntry.save();
                    }
                }
                break;

                case 7: {
                    World world = GameManager.findWorldByCode(id);

                    if (world != null) {
                        world.loadState(payload);
                    }

                    int version = buf.readVarInt();
                    CachedResource worldEntry = getWorld(
                                                    "world_" + id, -1, false);
                    worldEntry.setData(payload);
                    worldEntry.setValue(version);
                    worldEntry.save();

                    if (firstLoad) {
                        GameManager.advanceLoadingBar();
                        firstLoad = false;
                    }
                }
                break;
                }

                i++;
            }

        } catch (Exception err) {
            err.printStackTrace();
            return;
        }

        int imageFetchCount;

        if ((imageFetchCount = buf.readVarInt()) > 0) {
            for (int i = 0; i < imageFetchCount; i++) {
                int imgId = buf.readVarInt();
                buf.readVarInt();
                getImage("img_" + imgId, true);
            }
        }
    }

    /**
     * Returns the cached entry for the given key, creating one from a
     * bundled "/img/" resource if it is not cached; null if neither exists.
     */
    public static Image loadImage(String key) {
        Object imageObj = null;

        if (AssetManager.imageCache == null) {
            return null;
        }

        synchronized (AssetManager.imageCache) {
            imageObj = AssetManager.imageCache.get(key);
        }

        try {
            Image image;

            if (imageObj == null && (image = Image.createImage(
                                             "/img/" + key + ".png")) != null) {
                int id = StringUtils.parseInt(key.substring(4));
                imageObj = new CachedImage(id, image);
            }

        } catch (Exception noImageFile) {
        }

        if (imageObj instanceof CachedImage) {
            return ((CachedImage) imageObj).image;
        }

        return imageObj != null ? (Image) imageObj : null;
    }
}
