/*
 * Wraps one socket connection: outgoing objects are written through handle, and incoming bytes
 * collect in a fixed receive buffer. From that buffer, receive cuts one length-prefixed frame per
 * call into a PackedBuffer. receive is meant to be called repeatedly and returns null until a
 * whole frame is buffered. It polls the socket when the buffer is empty, when a frame was
 * incomplete, or once 200 ms have passed since the last poll.
 */
package unnamed;

public final class NetworkConnection extends OutputQueue {

    public NetworkConnection(int id, String host, String port, int bufferSize) {
        needsRetry = false;
        receiveBuffer = new byte[bufferSize];
        bufferEnd = 0;
        readOffset = 0;
        connectionId = id;
        connect(host, port);
    }

    public final boolean isConnected() {
        return socket.connected;
    }

    public final void handle(Object obj) {
        // Writes happen under this object's lock, so two handle calls never interleave their
        // connected check and write.
        synchronized (this) {
            if (!socket.connected) {
                if (StringUtils.debug) {
                    System.out.println((new StringBuffer()).append("Connect close ").append(connectionId).toString());
                }
            } else {
                socket.write(obj);
            }
        }
    }

    public final int getBytesRead() {
        return socket.bytesRead;
    }

    public final int getBytesWritten() {
        return socket.bytesWritten;
    }

    public final Object receive() {
        if (bufferEnd > readOffset) {
            int k = PackedBuffer.decodeLength(receiveBuffer, readOffset);
            // h counts the length-prefix bytes: every byte with the high bit set continues the
            // prefix, so 0x85 0x02 gives h = 2.
            int h = 1;
            while ((receiveBuffer[readOffset + h - 1] & 0x80) != 0) {
                h++;
            }
            // A frame is complete only when prefix plus body fit in the unread bytes; otherwise
            // needsRetry forces a socket read below.
            if (k + h <= bufferEnd - readOffset) {
                PackedBuffer packedbuffer = new PackedBuffer();
                int j = packedbuffer.parseHeader(receiveBuffer, readOffset);
                readOffset += j;
                // compact the buffer once more than half of it has been consumed
                if (readOffset > receiveBuffer.length / 2) {
                    if (readOffset == bufferEnd) {
                        bufferEnd = readOffset = 0;
                    } else {
                        // Example: with capacity 1000, readOffset 600 and bufferEnd 650, the 50
                        // unread bytes move to the front, bufferEnd becomes 50 and readOffset 0.
                        for (int k1 = readOffset; k1 < bufferEnd; k1++) {
                            receiveBuffer[k1 - readOffset] = receiveBuffer[k1];
                        }

                        bufferEnd -= readOffset;
                        readOffset = 0;
                    }
                }
                return packedbuffer;
            } else {
                needsRetry = true;
            }
        }
        if (bufferEnd == readOffset || needsRetry || System.currentTimeMillis() > nextPollTime) {
            int i = socket.available(this == ConnectionThread.primaryConn);
            nextPollTime = System.currentTimeMillis() + 200L;
            needsRetry = false;
            // read what fits; the rest waits for the next poll
            if (i > receiveBuffer.length - bufferEnd - 100) {
                i = receiveBuffer.length - bufferEnd - 100;
            }
            if (i > 0) {
                int l = 0;
                // the primary connection reads with mode 1, all others with mode 0
                if (this == ConnectionThread.primaryConn) {
                    l = socket.read(receiveBuffer, bufferEnd, 1, i);
                } else {
                    l = socket.read(receiveBuffer, bufferEnd, 0, i);
                }
                bufferEnd += l;
            }
        }
        return null;
    }

    /**
     * Returns the socket's error text, or null when the connection succeeded.
     */
    private String connect(String host, String port) {
        socket = new SocketStream();
        String error;
        if ((error = socket.connect(host, port)) != null) {
            if (StringUtils.debug) {
                System.out.println((new StringBuffer()).append("NETWORK ERROR:").append(error).toString());
            }
            return error;
        }
        return null;
    }

    private SocketStream socket;
    private byte receiveBuffer[];
    private int bufferEnd;
    private int readOffset;
    public boolean needsRetry;
    private long nextPollTime;
}
