package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class SocketStream {

    private DataOutputStream output;
    private DataInputStream input;
    public boolean connected;
    public int bytesRead;
    public int bytesWritten;

    public SocketStream() {
    }

    public final int available(boolean flag) {
        int bytes = 0;
        try {
            if (flag) {
                ConnectionThread.markWaitStart();
            }
            bytes = this.input.available();
            if (flag) {
                ConnectionThread.addWaitTime();
            }
        } catch (Exception ex) {
            this.connected = false;
        }
        return bytes;
    }

    public final int read(byte[] b, int pos,int capability, int len) {
        int bytes = 0; 
        try { 
            bytes = read(this.input, b, pos,capability, len);
            this.bytesRead += bytes;
        } catch (Exception ex) {
            connected = false;
        }
        return bytes;
    }

    private static int read(InputStream in,byte[] data, int offset,int capability, int len) throws IOException {
        return in.read(data, offset, len);
    }
    
    public final String write(Object obj) {
        PackedBuffer buffer = (PackedBuffer) obj;
        String error = null;
        try {
            if (this.connected) {
                buffer.xorBody();
                int offset = buffer.offset;
                int bufferLen = buffer.getEndOffset();
                output.write(buffer.buffer, offset, bufferLen);
                this.output.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = null;
            this.closeStreams();
            GameManager.ensureMainMenu();
        }
        return error;
    }

    public final String connect(String ip, String port) {
        String error;
        try {
            try {
                System.out.println("connect " + ip + ":" + port);
                StreamConnection streamConnection = (StreamConnection) Connector.open("socket://" + ip + ":" + port, 3);
                this.input = streamConnection.openDataInputStream(); 
                this.output = streamConnection.openDataOutputStream();
                this.connected = true;
                
                error = null;
            } catch (SecurityException e) {
                error = "Security Exception ";
                e.printStackTrace();
                this.connected = false;
            }
        } catch (Exception e) {
            error = "Error trying to connect to server, aborting... ";
            e.printStackTrace();
            this.connected = false;
        }
        return error;
    }

    private void closeStreams() {
        if (this.connected) {
            try {
                if (output != null) {
                    this.output.flush();
                    this.output.close();
                }
                if (input != null) {
                    this.input.close();
                }
                this.connected = false;
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
    }

    /**
     * @param lenient 为 true 时非法字节以 "?" 代替, 否则抛出异常
     */
    public static String decodeUtf8(final byte[] b, int offset, final int length, final boolean lenient) throws UTFDataFormatException {
        final StringBuffer sb = new StringBuffer();
        try {
            for (int i = offset; i < offset + length; ++i) {
                byte mark;
                if (((mark = b[i]) & 0x80) == 0x0) { // 单字节
                    sb.append((char) mark);
                } else if ((mark & 0xE0) == 0xC0) { // 双字节
                    ++i;
                    byte byte2;
                    if (((byte2 = b[i]) & 0xC0) == 0x80) {
                        sb.append((char) ((mark & 0x1F) << 6 | (byte2 & 0x3F)));
                    } else if (!lenient) {
                        throw new UTFDataFormatException("Illegal 2-byte group");
                    } else {
                        sb.append("?");
                        --i;
                    }
                } else if ((mark & 0xF0) == 0xE0) { // 三字节
                    final byte byte2 = b[++i];
                    final byte byte3 = b[++i];
                    if ((byte2 & 0xC0) != 0x80 || (byte3 & 0xC0) != 0x80) {
                        if (!lenient) {
                            throw new UTFDataFormatException("Illegal 3-byte group");
                        }
                        sb.append("?");
                        i -= 2;
                    } else {
                        sb.append((char) ((mark & 0xF) << 12 | (byte2 & 0x3F) << 6 | (byte3 & 0x3F)));
                    }
                } else if ((mark & 0xF0) == 0xF0 || (mark & 0xC0) == 0x80) {
                    if (!lenient) {
                        throw new UTFDataFormatException("Illegal first byte of a group");
                    }
                    sb.append("?");
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            if (!lenient) {
                throw new UTFDataFormatException("Unexpected EOF");
            }
            sb.append("?");
        }
        return sb.toString();
    }

    public static byte[] encodeUtf8(final String s) {
        return encodeUtf8Bytes(s);
    }

    private static byte[] encodeUtf8Bytes(final String s) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        for (int j = 0; j < s.length(); ++j) {
            final char c;
            if ((c = s.charAt(j)) != '\u0000' && c < '\u0080') {
                byteArrayOutputStream.write((byte) c);
            } else if (c == '\u0000' || (c >= '\u0080' && c < '\u0800')) {
                byteArrayOutputStream.write((byte) (0xC0 | (0x1F & (c >> 6))));
                byteArrayOutputStream.write((byte) (0x80 | (0x3F & c)));
            } else {
                byteArrayOutputStream.write((byte) (0xE0 | (0xF & (c >> 12))));
                byteArrayOutputStream.write((byte) (0x80 | (0x3F & (c >> 6))));
                byteArrayOutputStream.write((byte) (0x80 | (0x3F & c)));
            }
        }
        return byteArrayOutputStream.toByteArray();
    }
}
