/*
 * Packs and unpacks length-prefixed messages in a byte array, using a variable-length integer
 * format for both the frame length and the values inside. To build a message, allocate leaves
 * bytes 0 to 3 free and body writes start at index 4. writeHeader then puts the body length into
 * those free bytes just before the body and pulls offset back to the header's first byte. To read
 * a message, parseHeader decodes the length prefix, points offset at the body and resets position,
 * and the read methods then advance position through it. The xor methods apply a repeating key
 * chosen by channel, either to the whole parsed body or to the bytes written since markPosition.
 */
package unnamed;

public final class PackedBuffer {

    /**
     * Per-group multipliers for readVarInt and writeVarInt. Index 0 is the weight of the first
     * group. Index 1 makes the first group 6 bits wide, because bit 0x40 of the first byte is the
     * sign. Later entries make each further group 7 bits wide.
     */
    public static int[] groupBases = {1, 0x40, 0x80, 0x80, 0x80, 0x80, 0x80};
    /**
     * Absolute weights of each length-header byte: the first byte counts as is, the second is
     * scaled by 0x40, and the third by 0x2000 (0x40 times 0x80).
     */
    public static int[] groupBasesWide = {1, 0x40, 0x2000, 0x100000};

    public byte[] buffer;
    /**
     * Byte count that hasMore, xorBuffer and dumpBytes treat as the payload size; it is set by
     * setBuffer or parseHeader.
     */
    private int length;
    public byte channel;
    /**
     * Index of the first byte of the message: 4 while a body is being built, 1 to 3 after
     * writeHeader, and just past the header after parseHeader.
     */
    public int offset;
    /**
     * Cursor relative to offset; while building, it equals the body length written so far.
     */
    public int position;
    /**
     * Body position saved by markPosition, where xorBody starts.
     */
    private int mark;

    public final void stamp() {
        System.currentTimeMillis();
    }

    public final void markPosition() {
        mark = position;
    }

    public final int getEndOffset() {
        // Header plus body length counted from offset, since the body always ends at index 4 plus
        // position. For example, a 200-byte body gets a 2-byte header at offset 2, which gives
        // 202.
        return position + (4 - offset);
    }

    public final void setBuffer(byte[] b) {
        buffer = b;
        length = b.length;
    }

    public final void clear() {
        buffer = null;
    }

    public final void xorBuffer() {
        // With no key for this channel the bytes stay unchanged. With a key, its bytes repeat from
        // its start, so applying the method twice restores the data.
        byte[] key = ConnectionThread.getCipherKey(channel);
        int ki = 0;
        if (key != null) {
            int kl = key.length;
            for (int i = 0; i < length; i++) {
                buffer[offset + i] = (byte) (buffer[offset + i] ^ key[ki]);
                ki = (ki + 1) % kl;
            }
        }
    }

    public final void dumpBytes() {
        for (int i = 0; i < length; i++) {
            System.out.print("" + buffer[offset + i] + " ");
        }
    }

    public final void xorBody() {
        byte[] key = ConnectionThread.getCipherKey(channel);
        int ki = 0;
        if (key != null) {
            int kl = key.length;
            // Covers body bytes from the mark up to the current write position. It uses the
            // offset-4 layout from allocate rather than offset, and restarts the key at its first
            // byte.
            for (int i = mark; i < position; i++) {
                buffer[4 + i] = (byte) (buffer[4 + i] ^ key[ki]);
                ki = (ki + 1) % kl;
            }
        }
    }

    /**
     * Reads a length header the same way as parseHeader but changes no state. Bit 0x80 on a byte
     * means another byte follows, and each byte's low 7 bits are weighted by groupBasesWide.
     */
    public static int decodeLength(byte[] buf, int pos) {
        byte b = (byte) (buf[pos] & 0x7F);
        int lenLen = 0;
        int s;
        for (s = b * groupBases[0]; (buf[pos + lenLen] & 0x80) != 0; s += b * groupBasesWide[lenLen]) {
            lenLen++;
            b = (byte) (buf[pos + lenLen] & 0x7F);
        }
        return s;
    }

    /**
     * Adopts the array as buffer and returns the whole frame size, header bytes plus body, so the
     * caller can step to the next frame. For example, bytes 0x88 0x03 give 8 + 3*64 = 200, set
     * offset to pos+2 and return 202.
     */
    public final int parseHeader(byte[] b, int pos) {
        int lenLen;
        buffer = b;
        int s = buffer[pos] & 0x7F;
        lenLen = 0;
        int len = s * groupBasesWide[0];
        while ((buffer[pos + lenLen] & 0x80) != 0) {
            lenLen++;
            len += (buffer[pos + lenLen] & 0x7F) * groupBasesWide[lenLen];
        }
        position = 0;
        length = len;
        offset = pos + lenLen + 1;
        if (len < 0) {
            System.out.println("!!!!");
        }
        return len + lenLen + 1;
    }

    public final void initDefault() {
        allocate(1024);
    }

    public final void allocate(int len) {
        buffer = new byte[len];
        offset = 4;
        position = 0;
    }

    public final byte[] copyBody() {
        // Copies from offset up to the end of the body at index 4 plus position, so after
        // writeHeader the copy includes the header.
        byte[] b = new byte[(position + 4) - offset];
        for (int i = offset; i < position + 4; i++) {
            b[i - offset] = buffer[i];
        }
        return b;
    }

    /**
     * Must follow all body writes, because later writes go to offset plus position and would land
     * in the wrong place once offset moves. Up to 63 bytes fit in one header byte, up to 0x1fff in
     * two, and larger lengths in three. For example, 200 becomes 0x88 (200 % 64 with the
     * continuation bit) then 3 (200 / 64), stored at indexes 2 and 3.
     */
    public final void writeHeader() {
        int len = position;
        if (len <= 0x3f) {
            buffer[3] = (byte) len;
            offset = 3;
        } else if (len <= 0x1fff) {
            buffer[2] = (byte) (len % groupBases[1] ^ 0x80);
            buffer[3] = (byte) ((len / groupBases[1]) % groupBases[2]);
            offset = 2;
        } else {
            buffer[1] = (byte) (len % groupBases[1] ^ 0x80);
            buffer[2] = (byte) ((len / groupBases[1]) % groupBases[2] ^ 0x80);
            buffer[3] = (byte) (((len / groupBases[1]) / groupBases[2]) % groupBases[3]);
            offset = 1;
        }
    }

    public final void readBytes(byte[] b, int pos, int len) {
        for (int i = 0; i < len; i++) {
            b[pos + i] = buffer[offset + position++];
        }
    }

    public final boolean hasMore() {
        if (position < length) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scans for the zero terminator, decodes the bytes before it and skips the terminator as well.
     * If the scan runs off the array or decoding throws, the error is printed, position stays put
     * and an empty string is returned.
     */
    public final String readCString() {
        String s = "";
        try {
            int len = 0;
            while (buffer[offset + position + len] != 0) {
                len++;
            }
            s = SocketStream.decodeUtf8(buffer, offset + position, len, true);
            position += len + 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    public final String readString(int len) {
        String s = "";
        try {
            s = SocketStream.decodeUtf8(buffer, offset + position, len, true);
            position += len;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    public final int readScaledInt() {
        int v = readVarInt();
        // 16777215 is what readVarInt returns for a lone sign byte, and it passes through
        // unscaled.
        if (v == 16777215) {
            return v;
        } else {
            return (int) (v * StringUtils.scale);
        }
    }

    /**
     * Bit 0x40 of the first byte is the sign, and bit 0x80 on any byte means another follows. The
     * first byte adds its value times 1, the second times 64, and each further byte 128 times more
     * than the one before. For example, 0x88 0x03 reads 8 + 3*64 = 200, and 0x45 reads -5.
     */
    public final int readVarInt() {
        boolean negative = false;
        int result = 0;
        byte group = 0;
        int base = 1;
        byte lastByte = buffer[offset + position++];
        if ((lastByte & 0x40) != 0) {
            negative = true;
            lastByte = (byte) (lastByte & 0xbf);
            // A sign bit with no digits, 0x40 alone, stands for 16777215 and ends the read after
            // one byte.
            if (lastByte == 0) {
                return 16777215;
            }
        }
        while ((lastByte & 0x80) != 0) {
            base *= groupBases[group++];
            result += (lastByte & 0x7f) * base;
            lastByte = buffer[offset + position++];
        }
        result += (lastByte & 0x7f) * (base * groupBases[group]);
        if (negative) {
            result *= -1;
        }
        return result;
    }

    public final void writeString(String v) {
        for (int i = 0; i < v.length(); i++) {
            // Stops storing characters one byte before the array end so the terminator still fits;
            // each char keeps only its low 8 bits.
            if (offset + position < buffer.length - 1) {
                byte bv = (byte) v.charAt(i);
                buffer[offset + position++] = bv;
            }
        }
        buffer[offset + position++] = 0;
    }

    /**
     * Writes the UTF-8 bytes and then a zero terminator, the form readCString reads back.
     */
    public final void writeUtf8(String v) {
        byte[] b = SocketStream.encodeUtf8(v);
        for (int i = 0; i < b.length; i++) {
            buffer[offset + position++] = b[i];
        }
        buffer[offset + position++] = 0;
    }

    public final void writeScaledInt(int v) {
        if (StringUtils.scaled) {
            writeVarInt((int) (v / StringUtils.scale));
        } else {
            writeVarInt(v);
        }
    }

    /**
     * Inverse of readVarInt. Bytes are ORed into the buffer, so the target bytes must start at
     * zero, as in an array fresh from allocate. A negative value first sets 0x40 and then stores
     * its magnitude.
     */
    public final void writeVarInt(int v) {
        int group = 1;
        if (v < 0) {
            v *= -1;
            buffer[offset + position] = 64;
        }
        // Divides first by 64, then by 128 for each further byte, setting 0x80 on every byte but
        // the last. For example, 200 writes 0x88 then 0x03.
        while (v >= groupBases[group]) {
            byte b = (byte) (v % groupBases[group] ^ 0x80);
            buffer[offset + position] |= b;
            position++;
            v /= groupBases[group++];
        }
        byte b = (byte) (v % groupBases[group]);
        buffer[offset + position] |= b;
        position++;
    }
}
