package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue: startup report and resources. The rules the downloads rest on: request batching and varint coding. */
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

        StringUtils.cacheTimeMs = 4000;   // a margin of 2 s that no slow machine eats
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
}
