package unnamed;

import java.util.Vector;

public final class AnalyticsTracker {
    public static int state = 0;
    public static int index = 0;
    public static int totalLength = 0;
    public static int lastSentIndex = 0;
    public static int fireId = 0;
    public static int delayOk = 0;
    public static int delayErr = 0;
    public static int animOk = 0;
    public static int sendInterval = 0;
    public static int timeout = 0;
    public static long stepStartTime = 0L;
    public static long sendStartTime = 0L;
    public static long lastSendTime = 0L;
    public static long waitStartTime = 0L;
    public static long animStartTime = 0L;
    public static int phase = 0;
    public static int latency = 0;
    public static String sequence = "";
    public static String results = "";
    public static String pendingToken = "";
    public static Vector listeners = new Vector(5);

    /**
     * Handles "gastart", "gastop" and "ga" settings commands.
     */
    public static void handleCommand(String cmd) {
        if (cmd.startsWith("gastart")) {
            sequence = cmd.substring(8);
            totalLength = sequence.length();
            results = "";
            lastSentIndex = 0;
            state = 1;
            index = -1;
            advance();

        } else if (cmd.startsWith("gastop")) {
            notifyListeners(null, 41);
            state = 0;

        } else if (cmd.startsWith("ga")) {
            String[] parts = StringUtils.split(cmd.substring(3),
                                               "\n");

            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("delayok")) {
                    delayOk = StringUtils.parseInt(
                        parts[i].substring(8));

                } else if (parts[i].startsWith("delayerr")) {
                    delayErr = StringUtils.parseInt(
                        parts[i].substring(9));

                } else if (parts[i].startsWith("interval")) {
                    sendInterval = StringUtils.parseInt(
                        parts[i].substring(9));

                } else if (parts[i].startsWith("animok")) {
                    animOk = StringUtils.parseInt(parts[i].substring(7));

                } else if (parts[i].startsWith("timeout")) {
                    timeout = StringUtils.parseInt(parts[i].substring(8));

                } else if (parts[i].startsWith("fireid")) {
                    fireId = StringUtils.parseInt(parts[i].substring(7));
                }
            }
        }
    }

    private static void onTokenReceived(String token) {
        if (phase == 2) {
            if (token.equals(pendingToken)) {
                animStartTime = System.currentTimeMillis();
                latency = (int) (System.currentTimeMillis()
                                 - sendStartTime);
                phase = 4;
                notifyListeners(null, 44);

            } else {
                phase = 3;
                latency = -1;
                waitStartTime = System.currentTimeMillis();
                notifyListeners(null, 45);
            }
        }
    }

    public static void onObjectTapped(Button object) {
        if (phase == 2) {
            if (object.config != null
                && object.config.kind != null
                && object.config.kind.equals(pendingToken)) {
                animStartTime = System.currentTimeMillis();
                latency = (int) (System.currentTimeMillis()
                                 - sendStartTime);
                phase = 4;
                notifyListeners(null, 44);

            } else {
                phase = 3;
                latency = -1;
                waitStartTime = System.currentTimeMillis();
                notifyListeners(null, 45);
            }
        }
    }

    private static void advance() {
        index++;

        if (index > 0) {
            if (results.length() == 0) {
                results = "" + latency;

            } else {
                results = results + " " + latency;
            }
        }

        if (index >= totalLength) {
            flushResults(true);
            state = 2;
            notifyListeners(null, 41);

        } else {
            notifyListeners(null, 41);
            stepStartTime = System.currentTimeMillis();
            phase = 1;
            latency = -100;
        }
    }

    /**
     * Steps through the phases: 1 waits to send a token, 2 waits for the
     * answer, 3 follows a wrong answer or timeout, 4 follows a right one.
     */
    public static void tick() {
        if (state == 1) {
            if (phase == 1) {
                if (System.currentTimeMillis() > stepStartTime + delayOk) {
                    pendingToken = "ga" + sequence.charAt(index);
                    notifyListeners(pendingToken, 42);
                    phase = 2;
                    sendStartTime = System.currentTimeMillis();
                }
                return;
            }

            if (phase == 2) {
                if (System.currentTimeMillis() > stepStartTime + delayOk + timeout) {
                    phase = 3;
                    latency = 0;
                    waitStartTime = System.currentTimeMillis();
                    notifyListeners(null, 45);
                }
                return;
            }

            if (phase == 3 && System.currentTimeMillis() > waitStartTime + delayErr) {
                advance();
                flushResults(false);
            }

            if (phase == 4 && System.currentTimeMillis() > animStartTime + animOk) {
                advance();
                flushResults(false);
            }
        }
    }

    private static void notifyListeners(String token, int event) {
        for (int i = 0; i < listeners.size(); i++) {
            Button listener = (Button) listeners.elementAt(i);

            if (token == null) {
                listener.eventId = event;

            } else if (listener.config != null
                       && listener.config.kind != null
                       && listener.config.kind.equals(token)) {
                listener.eventId = event;
                return;
            }
        }
    }

    public static void removeListener(Button object) {
        if (listeners.contains(object)) {
            listeners.removeElement(object);
        }

        if (listeners.size() == 0) {
            state = 2;
        }
    }

    public static boolean pollKeyAction() {
        if (state == 1) {
            if ((GameCanvas.keyFlags & GameCanvas.upMask) != 0
                || (GameCanvas.keyFlags & 0x8000) != 0) {
                onTokenReceived("ga2");
                GameCanvas.keyFlags = 0;
                return true;

            } else if ((GameCanvas.keyFlags & GameCanvas.downMask) != 0
                       || (GameCanvas.keyFlags & 0x200000) != 0) {
                onTokenReceived("ga8");
                GameCanvas.keyFlags = 0;
                return true;

            } else if ((GameCanvas.keyFlags & GameCanvas.leftMask) != 0
                       || (GameCanvas.keyFlags & 0x20000) != 0) {
                onTokenReceived("ga4");
                GameCanvas.keyFlags = 0;
                return true;

            } else if ((GameCanvas.keyFlags & GameCanvas.rightMask) != 0
                       || (GameCanvas.keyFlags & 0x80000) != 0) {
                onTokenReceived("ga6");
                GameCanvas.keyFlags = 0;
                return true;
            }
        }

        return false;
    }

    private static void flushResults(boolean force) {
        if ((force || System.currentTimeMillis()
                > lastSendTime + sendInterval) && results.length() > 0) {
            results = lastSentIndex + " " + results;
            System.out.println("Send = " + results);
            GameManager.sendPacket((byte) 1, 7, fireId,
                                   results);
            results = "";
            lastSentIndex = index;
            lastSendTime = System.currentTimeMillis();
        }
    }
}
