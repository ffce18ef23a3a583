/*
 * Base for outgoing connections: enqueue collects buffers under pending's lock, and flush hands
 * each one in order to the subclass's handle, then empties the queue. Null buffers are ignored.
 */
package unnamed;

import java.util.Vector;

/**
 * 待处理消息队列的基类
 */
public abstract class OutputQueue {

    public Vector pending;
    public byte[] cipherKey;
    public int connectionId;

    public OutputQueue() {
        pending = new Vector();
    }

    public abstract void handle(Object o);
    
    public final void enqueue(PackedBuffer pb) {
        if (pb == null) {
            return;
        }
        synchronized (pending) {
            pending.addElement(pb);
        }
    }

    public final void flush() {
        int size = 0;
        // The lock is held while handle runs, so enqueue calls from other threads wait until the
        // whole batch is done.
        synchronized (pending) {
            size = pending.size();
            for (int i = 0; i < size; ++i) {
                handle(pending.elementAt(i));
            }
            pending.removeAllElements();
        }
    }
}
