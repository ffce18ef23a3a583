/*
 * Static hub for the game's network links, plus a polling thread. run ticks at most
 * 1000/intervalMs times a second (20 at 50 ms). Each tick connects if GameManager's connect flag
 * is set, moves up to 20 incoming messages from the primary connection into GameManager's queue,
 * and recomputes the byte counters. Channel 1 is primaryConn and channel 2 is secondaryConn.
 * Channel 3 is a ChannelSender drained by its own ChannelWorker thread and exists only when
 * thirdEnabled. The connections and counters are public statics, so other threads read them
 * directly.
 */
package unnamed;

/**
 * TCP Thread<br>
 * 消息的收发线程
 */
public final class ConnectionThread extends Thread {

    private boolean stopped = false;
    /**
     * Each openConnection call uses ids from this counter. Starting at 1, a type 1 open gives
     * primaryConn id 1, returns 2 and leaves 3. A type 3 open gives thirdConn the current id,
     * returns that same id, then advances.
     */
    private static int connectionIds = 1;
    public static NetworkConnection primaryConn;
    public static NetworkConnection secondaryConn;
    public static ChannelSender thirdConn;
    public static boolean thirdEnabled = false;
    public static ChannelWorker thirdThread;

    public static int bytesReceived = 0;
    public static int bytesSent = 0;

    /**
     * Sums the spans between markWaitStart and addWaitTime calls.
     */
    public static long totalWaitMs = 0L;
    public static long waitStartMs = 0L;

    /**
     * Spacing of ticks inside each one-second window.
     */
    public static int intervalMs = 50;
    public static long now = 0L;
    public static int tickCount = 0;
    private static long lastSecondMs = 0L;

    /**
     * 
     * @param host
     * @param port
     * @param connectionType : 1 或 3
     * @return
     */
    private static int openConnection(String host, String port, byte connectionType) {
        // The receive buffer grows with the screen: 15000, plus 5000 if both sides are at least
        // 320, plus 5000 more if both are at least 360. So 360x640 gives 25000 and 320x240 gives
        // 15000.
        if (connectionType == 1) {
            int bufferSize = 15000;
            if (GameCanvas.width >= 320 && GameCanvas.height >= 320) {
                bufferSize += 5000;
            }
            if (GameCanvas.width >= 360 && GameCanvas.height >= 360) {
                bufferSize += 5000;
            }
            primaryConn = new NetworkConnection(connectionIds++, host, port, bufferSize);
        }
        if (ConnectionThread.thirdEnabled && connectionType == 3) {
            ConnectionThread.thirdConn = new ChannelSender(connectionIds, host, port);
            ConnectionThread.thirdThread = new ChannelWorker(ConnectionThread.thirdConn);
            ConnectionThread.thirdThread.start(); // 类型3的连接有自己的线程
        }
        return connectionIds++;
    }

    public static NetworkConnection getConnection(int type) {
        if (type == 1) {
            return primaryConn;
        } else if (type == 2) {
            return secondaryConn;
        } else {
            return null;
        }
    }

    /**
     * Channels 1 and 2 process the buffer and then flush anything queued. Channel 3 XORs the body
     * first. A missing connection drops the buffer silently.
     */
    public static void send(byte type, PackedBuffer pb) {
        pb.channel = type;
        if (type == 1) {
            if (primaryConn != null) {
                primaryConn.handle(pb);
                primaryConn.flush();
            }
        } else if (type == 2) {
            if (secondaryConn != null) {
                secondaryConn.handle(pb);
                secondaryConn.flush();
            }
        } else if (type == 3) {
            if (ConnectionThread.thirdConn != null) {
                pb.xorBody();
                ConnectionThread.thirdConn.handle(pb);
            }
        }
    }

    /**
     * Types 1 and 3 both use the primary key, so this requires primaryConn to be set. Type 2
     * requires secondaryConn.
     */
    public static byte[] getCipherKey(int connType) {
        if (connType == 1 || connType == 3) {
            return primaryConn.cipherKey;
        } else if (connType == 2) {
            return secondaryConn.cipherKey;
        } else {
            return null;
        }
    }

    /**
     * Unlike send, nothing queued is flushed here. On channel 3 the buffer is only enqueued for
     * the worker thread, and nothing is sent unless thirdEnabled.
     */
    public static void sendNow(byte type, PackedBuffer buffer) {
        buffer.channel = type;
        if (type == 1) {
            // as in send(): nothing to send on before Play connects (a size change at start sends the screen size)
            if (primaryConn != null)
                primaryConn.handle(buffer);
        } else if (type == 2) {
            secondaryConn.handle(buffer);
        } else {
            if (!ConnectionThread.thirdEnabled || type != 3) {
                return;
            }

            if (ConnectionThread.thirdConn != null) {
                ConnectionThread.thirdConn.enqueue(buffer);
                return;
            }

        }
    }

    private static PackedBuffer pollMessage(byte flag) {
        if (flag == 1) {
            if (primaryConn == null) {
                return null;
            }
            return (PackedBuffer) primaryConn.receive();
        } else if (flag == 2) {
            if (secondaryConn == null) {
                return null;
            }
            return (PackedBuffer) secondaryConn.receive();
        }
        
        return null;
    }

    private void connectIfRequested() {
        // The flag is cleared only after connect returns.
        if (GameManager.hasFlag(GameManager.stateConnect) != 0) {
            this.connect();
            GameManager.clearFlag(GameManager.stateConnect);
        }
    }

    /**
     * Totals are rebuilt from the connections' own counters on each call rather than accumulated.
     */
    private static void updateCounts() {
        ConnectionThread.bytesReceived = 0;
        if (primaryConn != null) {
            ConnectionThread.bytesReceived += primaryConn.getBytesRead();
        }
        if (secondaryConn != null) {
            ConnectionThread.bytesReceived += secondaryConn.getBytesRead();
        }
        ConnectionThread.bytesSent = 0;
        if (primaryConn != null) {
            ConnectionThread.bytesSent += primaryConn.getBytesWritten();
        }
        if (secondaryConn != null) {
            ConnectionThread.bytesSent += secondaryConn.getBytesWritten();
        }
    }

    public static void markWaitStart() {
        ConnectionThread.waitStartMs = System.currentTimeMillis();
    }

    public static void addWaitTime() {
        final long diff = System.currentTimeMillis() - ConnectionThread.waitStartMs;
        ConnectionThread.totalWaitMs = ConnectionThread.totalWaitMs + diff;
    }

    private void tick() {
        ++ConnectionThread.tickCount;
        this.connectIfRequested();
        this.drainQueue(20);
        updateCounts();
    }

    /**
     * Takes at most budget messages per call. With budget 20, the 21st message stays in the
     * connection until the next tick.
     */
    private void drainQueue(final int budget) {
        int remaining = budget;
        PackedBuffer msg = pollMessage((byte) 1);
        while (msg != null) {
            --remaining;
            // Tags the message as channel 1 before GameManager sees it.
            msg.channel = 1;
            GameManager.enqueue(msg);
            msg = null;
            if (remaining > 0) {
                msg = pollMessage((byte) 1);
            }
        }
    }

    public final boolean connect() {
        System.out.println("Connect!!!");

        // Reopens the primary link only when it is absent or disconnected. The awaiting-key flag
        // is set before opening, and the init message goes out on the new connection.
        if (primaryConn == null || !primaryConn.isConnected()) {
            GameManager.setFlag(GameManager.stateAwaitingKey);
            openConnection(StringUtils.primaryHost(), StringUtils.primaryPort(), (byte) 1);
            AssetManager.sendInit(primaryConn);
        }

        // The third connection is opened at most once while thirdConn stays set.
        if (ConnectionThread.thirdEnabled && ConnectionThread.thirdConn == null) { // 开一个类型为3的连接
            openConnection(StringUtils.thirdHost(), StringUtils.thirdPort(), (byte) 3);
            GameManager.connectThird();
        }
        System.out.println("End connect!!!");
        return true;
    }

    public final void run() {
        // This local counts ticks within the current second and hides the static tickCount, which
        // tick() increments as a running total.
        int tickCount = 0;
        while (true) {
            if (stopped) {
                return;
            }
            now = System.currentTimeMillis();
            if (now - lastSecondMs >= 1000) {
                tickCount = 0;
                lastSecondMs = now;
            }

            // Pacing: tick n of a window runs once n*intervalMs ms have passed. With 50 ms, ticks
            // fall at about 0, 50, 100 ms, and so on, until the window resets after 1000 ms.
            if (tickCount * intervalMs <= now - lastSecondMs) {
                ++tickCount;
                try {
                    // Exceptions are caught so one failing tick does not end the thread.
                    this.tick();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The 5 ms sleep sets how finely ticks can be timed.
            DeviceInfo.sleep(5);
            this.yield();

            if (stopped) {
                return;
            }
        }
    }
}
