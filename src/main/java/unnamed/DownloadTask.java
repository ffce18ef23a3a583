/*
 * Runs HTTP downloads one at a time. enqueue starts a task on its own worker thread when nothing
 * is running and nothing is waiting; otherwise it appends the task to the shared queue. run
 * performs a GET, or a multipart POST when postData is set, then clears busy, dispatches the
 * response by kind, and calls startNext to launch the oldest waiting task. The static queue and
 * busy flag are shared by all tasks and are only changed while holding the queue's monitor.
 * Successful responses are added to the static byte and load counters.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class DownloadTask extends Thread {
    /**
     * Tasks waiting their turn, oldest first; its monitor also guards busy.
     */
    public static Vector queue = new Vector();
    /**
     * True while a worker thread is running a task; reset in run whether or not the download
     * succeeded.
     */
    public static boolean busy = false;

    private Thread worker;
    /**
     * Selects the base URL (4 uses defaultUrl, all others baseUrl) and the branch taken in handle:
     * 1 packet, 2 message text, 3 image, 4 server message.
     */
    public int kind;
    public String path;
    public String url;
    public String imageKey;
    public byte[] postData;
    /**
     * Response body of the last run; set back to null at the end of run.
     */
    public byte[] data;
    public String boundary;

    // Download statistics
    public static int totalBytes = 0;
    /**
     * Incremented only for non-null responses, alongside totalBytes.
     */
    public static int loadCount = 0;

    // Base URLs
    public static String baseUrl = "http://downloads.example/app/";
    public static String defaultUrl = "http://downloads.example/app/";

    // Constructor 1: GET Request
    public DownloadTask(int kind, String path) {
        this.kind = kind;
        this.path = path;
        // If kind is image (3), store path as key
        if (this.kind == 3) {
            // For images, the path doubles as the cache key looked up in handle.
            this.imageKey = this.path;
        }
        
        // Set URL base based on kind
        if (this.kind == 4) {
            this.url = defaultUrl;
        } else {
            this.url = baseUrl;
        }
    }

    // Constructor 2: POST Request
    public DownloadTask(int kind, String path, byte[] postData, String boundary) {
        this.kind = kind;
        this.path = path;
        this.postData = postData;
        this.boundary = boundary;

        if (this.kind == 4) {
            this.url = defaultUrl;
        } else {
            this.url = baseUrl;
        }
    }

    /**
     * Does nothing while a task is running or when the queue is empty; otherwise it removes the
     * head and marks busy before starting it, all under the lock so two callers cannot start two
     * tasks.
     */
    public static void startNext() {
        synchronized (queue) {
            if (!busy && queue.size() > 0) {
                DownloadTask task = (DownloadTask) queue.elementAt(0);
                queue.removeElementAt(0);
                busy = true;
                
                task.worker = new Thread(task);
                task.worker.start();
            }
        }
    }

    public final void enqueue() {
        synchronized (queue) {
            // Starting directly only when the queue is empty keeps first-in, first-out order; any
            // waiting task runs before this one.
            if (!busy && queue.size() == 0) {
                busy = true;
                this.worker = new Thread(this);
                this.worker.start();
            } else {
                queue.addElement(this);
            }
        }
    }

    public void run() {
        // A non-null postData selects POST; the path is URL-encoded and appended to the chosen
        // base URL in both branches.
        if (this.postData != null) {
            try {
                // Construct full URL and encode path
                String fullUrl = this.url + AssetManager.urlEncode(this.path);
                this.data = post(fullUrl, this.postData);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                String fullUrl = this.url + AssetManager.urlEncode(this.path);
                this.data = fetch(fullUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // busy is cleared before handle runs, so an enqueue made during handling starts
        // immediately; startNext afterwards only acts if nothing was started meanwhile.
        if (this.data != null) {
            totalBytes += this.data.length;
            loadCount++;
            
            synchronized (queue) {
                busy = false;
            }
            
            handle(this.data);
            startNext();
        } else {
            System.out.println("Error on loading!");
            
            synchronized (queue) {
                busy = false;
            }
            startNext();
        }
        this.data = null;
    }

    /**
     * Returns the response body only for status 200; any other status, a short read or any
     * exception inside the try yields null.
     */
    private byte[] post(String urlStr, byte[] payload) throws IOException {
        HttpConnection conn = null;
        InputStream in = null;
        OutputStream out = null;

        try {
            conn = (HttpConnection) Connector.open(urlStr);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + this.boundary);
            conn.setRequestProperty("Content-Length", String.valueOf(payload.length));
            conn.setRequestProperty("Connection", "close");

            out = conn.openOutputStream();
            out.write(payload);
            // out is closed and set to null here, so the finally block does not close it a second
            // time.
            out.close();
            out = null;

            if (conn.getResponseCode() != 200) {
                return null;
            }

            // A length of zero or less, such as -1 when the server sends no length, takes the
            // byte-by-byte branch below.
            int length = (int) conn.getLength();
            in = conn.openInputStream();

            byte[] resultBuffer;
            
            // If content-length is known
            if (length > 0) {
                resultBuffer = new byte[length];
                int offset = 0;
                int read = 0;
                
                // Reads at most 1024 bytes per call; a read may return fewer, and the loop simply
                // continues. For a length of 2500, full reads take 1024, 1024 and then 452 bytes.
                while (offset != length && read != -1) {
                    int remaining = length - offset;
                    int chunk = remaining > 1024 ? 1024 : remaining;
                    read = in.read(resultBuffer, offset, chunk);
                    offset += read;
                }
                // The stream ended before length bytes arrived, so the partial body is discarded.
                if (read == -1) {
                    return null;
                }
            } else {
                // Content-length unknown - read stream manually
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                int byteRead;
                // Without a known length, bytes are read one at a time until end of stream.
                while ((byteRead = in.read()) != -1) {
                    byteStream.write((byte) byteRead);
                }
                byteStream.flush();
                resultBuffer = byteStream.toByteArray();
            }
            return resultBuffer;
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) in.close();
            if (out != null) out.close();
            if (conn != null) conn.close();
        }
    }

    /**
     * GET counterpart of post with the same status and length handling, but it prints exceptions
     * before returning null.
     */
    private byte[] fetch(String urlStr) throws IOException {
        HttpConnection conn = null;
        InputStream in = null;
        
        try {
            conn = (HttpConnection) Connector.open(urlStr);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Connection", "keep-alive");
            
            if (conn.getResponseCode() != 200) {
                return null;
            }

            int length = (int) conn.getLength();
            in = conn.openInputStream();

            byte[] resultBuffer;

            if (length > 0) {
                resultBuffer = new byte[length];
                int offset = 0;
                int read = 0;

                while (offset != length && read != -1) {
                    int remaining = length - offset;
                    // Same bounded read loop as in post, with chunks of up to 5120 bytes.
                    int chunk = remaining > 5120 ? 5120 : remaining;
                    read = in.read(resultBuffer, offset, chunk);
                    offset += read;
                }
                if (read == -1) {
                    return null;
                }
            } else {
                // Variable buffer growth logic
                int bufferStartSize = 10240;
                byte[] tempBuffer = new byte[bufferStartSize];
                int count = 0;
                int byteRead;
                
                while ((byteRead = in.read()) != -1) {
                    if (count == tempBuffer.length) {
                        byte[] newBuffer = new byte[tempBuffer.length + bufferStartSize];
                        for (int i = 0; i < count; i++) {
                            newBuffer[i] = tempBuffer[i];
                        }
                        tempBuffer = newBuffer;
                    }
                    tempBuffer[count++] = (byte) byteRead;
                }
                // Trim buffer
                resultBuffer = new byte[count];
                for (int i = 0; i < count; i++) {
                    resultBuffer[i] = tempBuffer[i];
                }
            }
            return resultBuffer;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) in.close();
            if (conn != null) conn.close();
        }
    }

    /**
     * Kinds other than 1 to 4 are downloaded and counted but otherwise ignored.
     */
    private void handle(byte[] data) {
        if (this.kind == 1) { // Packet for the asset manager
            PackedBuffer pb = new PackedBuffer();
            pb.setBuffer(data);
            AssetManager.handlePacket(pb);
            pb.clear();
        } else if (this.kind == 2) { // Text shown in a message box
            PackedBuffer pb = new PackedBuffer();
            pb.setBuffer(data);
            String message = pb.readString(data.length);
            MessageBox.show(message);
        } else if (this.kind == 3) { // Image
            Image img = null;
            try {
                // A decode failure or OutOfMemoryError leaves img null, so the cache entry is left
                // untouched.
                img = Image.createImage(data, 0, data.length);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError ome) {
                // Ignore memory errors
            }
            
            if (img != null) {
                // If no cache entry is returned for imageKey, the decoded image is dropped.
                CachedImage cached = AssetManager.getImage(this.imageKey, true);
                if (cached != null) {
                    cached.image = img;
                }
            }
        } else if (this.kind == 4) { // Server message
            PackedBuffer pb = new PackedBuffer();
            pb.setBuffer(data);
            AssetManager.handleServerMessage(pb.readString(data.length));
        }
    }
}
