package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.Test;

/**
 * Startup report and resources. The rules the downloads and the game socket rest on: request batching, varint
 * coding, failed downloads, reading a burst.
 */
public class ProtocolRulesTest {

    @Test
    public void batchingExpiresOnParameterLimitAndTime() throws Exception {
        UrlBuilder b = new UrlBuilder().startRequest("obj_1");
        b.addParam("view_2");
        b.addParam("img_3");
        b.addParam("obj_1");
        assertEquals("res?a0=obj_1&lng=" + DeviceInfo.language + "&ver=" + DeviceInfo.version
                + "&&a1=view_2&a4=img_3", b.url);
        assertFalse(b.isExpired());
        while (b.url.length() < 400) {
            b.addParam("img_" + b.url.length());
        }
        assertTrue(b.isExpired());   // past StringUtils.maxParams (an image counts 5)

        StringUtils.batchWindowMs = 4000;   // a margin of 2 s that no slow machine eats
        UrlBuilder world = new UrlBuilder().startRequest("world_1");
        UrlBuilder obj = new UrlBuilder().startRequest("obj_1");
        Harness.waitFor("world keys wait half as long", world::isExpired, 3000);
        assertFalse(obj.isExpired());
        Harness.waitFor("the rest wait the whole time", obj::isExpired, 3000);
        assertFalse(new UrlBuilder().setUrl("img_1").isExpired());
    }

    @Test
    public void varintsAndHeadersBothWays() {
        int[] values = {0, 63, 64, 8191, 8192, 1000000, -1, -64, -70000};
        PackedBuffer out = new PackedBuffer();
        out.allocate(100);
        for (int i = 0; i < values.length; i++) {
            out.writeVarInt(values[i]);
        }
        PackedBuffer in = new PackedBuffer();
        in.setBuffer(out.copyBody());
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], in.readVarInt());
        }
        in.setBuffer(new byte[] {0x40});
        in.offset = 0;
        in.position = 0;
        assertEquals(16777215, in.readVarInt());   // "no value"

        int[] lengths = {10, 64, 8191, 8192, 20000};
        for (int i = 0; i < lengths.length; i++) {
            PackedBuffer frame = new PackedBuffer();
            frame.allocate(lengths[i] + 4);
            frame.position = lengths[i];
            frame.writeHeader();
            byte[] bytes = new byte[frame.getEndOffset()];
            System.arraycopy(frame.buffer, frame.offset, bytes, 0, bytes.length);
            assertEquals(bytes.length, new PackedBuffer().parseHeader(bytes, 0));
            assertEquals(lengths[i], PackedBuffer.decodeLength(bytes, 0));
        }
    }

    @Test
    public void aFailedOrShortDownloadIsNotTakenAndTheQueueGoesOn() throws Exception {
        // an HTTP proxy on this machine: "missing" is not found, "short" ends before its Content-Length
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Vector asked = new Vector();
        Thread serve = new Thread(() -> {
            while (true) {
                try (Socket s = proxy.accept()) {
                    InputStream in = s.getInputStream();
                    String head = "";
                    while (!head.endsWith("\r\n\r\n")) {
                        head += (char) in.read();
                    }
                    int length = head.toLowerCase().indexOf("content-length: ");
                    if (length >= 0) {
                        in.readNBytes(Integer.parseInt(head.substring(length + 16, head.indexOf('\r', length))));
                    }
                    String path = head.substring(head.indexOf("/app/") + 5, head.indexOf(" HTTP"));
                    OutputStream out = s.getOutputStream();
                    out.write((path.equals("missing") ? "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n"
                        : "HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: " + (path.equals("short") ? 100 : 2)
                        + "\r\n\r\nok").getBytes());
                    asked.addElement(path);
                } catch (Exception e) {
                    return;
                }
            }
        });
        serve.setDaemon(true);
        serve.start();
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
        try {
            int loaded = DownloadTask.loadCount;
            new DownloadTask(3, "short").enqueue();
            new DownloadTask(3, "short", new byte[] {1}, "b").enqueue();
            new DownloadTask(3, "missing").enqueue();
            new DownloadTask(3, "img_1").enqueue();
            Harness.waitFor("the last one", () -> asked.contains("img_1") && !DownloadTask.busy, 10000);
            assertEquals("short, short, missing, img_1", String.join(", ", asked));
            assertEquals(loaded + 1, DownloadTask.loadCount);
        } finally {
            System.setProperty("http.proxyPort", port);
            proxy.close();
        }
    }

    @Test
    public void aBurstLargerThanTheReceiveBufferIsReadAsItFits() throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        NetworkConnection connection = new NetworkConnection(9, InetAddress.getLoopbackAddress().getHostAddress(),
                String.valueOf(server.getLocalPort()), 15000);
        Socket peer = server.accept();
        byte[] burst = new byte[500 * 40];   // 500 frames of 39 bytes
        for (int i = 0; i < burst.length; i += 40) {
            burst[i] = 39;
        }
        peer.getOutputStream().write(burst);
        Thread.sleep(300);   // all of it waits on the socket
        int frames = 0;
        for (long end = System.currentTimeMillis() + 10000; frames < 500 && System.currentTimeMillis() < end;) {
            if (connection.receive() != null) {
                frames++;
            } else {
                Thread.sleep(5);
            }
        }
        assertEquals(500, frames);
        server.close();
        peer.close();
    }
}
