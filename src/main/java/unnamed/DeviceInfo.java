package unnamed;

import main.CMidlet;

/**
 * The game loop thread and the global device state: starts the game and the
 * connection thread, then runs the frames (worlds, input of the active scene,
 * repaint) and measures the frame rate.
 */
public final class DeviceInfo extends Thread {

    public static String version;
    public static String language;
    public static String deviceIdPrimary;
    public static String deviceIdSecondary;
    public static long startTime;
    public static int fps;
    public static int removable;
    public static ConnectionThread connection;

    private static int frameMs = 40;

    public DeviceInfo() {
        language = System.getProperty("microedition.locale");
        if (language == null || language.length() < 2) {
            language = "en";
        }
        language = language.substring(0, 2);
        deviceIdPrimary = System.getProperty("microedition.platform");
        deviceIdSecondary = deviceIdPrimary;
        if (deviceIdSecondary.indexOf("/") > 0) {
            deviceIdSecondary = deviceIdSecondary.substring(0, deviceIdSecondary.indexOf("/"));
        }
        start();
    }

    public final void run() {
        GameManager manager = new GameManager();
        manager.init();
        startTime = System.currentTimeMillis();
        connection = new ConnectionThread();
        connection.start();
        long secondStart = System.currentTimeMillis();
        int frames = 0;
        while (true) {
            long frameStart = System.currentTimeMillis();
            try {
                manager.updateWorlds();
                GameManager.sendStats();
                GameCanvas.syncKeys();
                Node scene = GameManager.activeScene;
                // a browser handles its keys in its own update()
                if (scene != null && scene.getSceneKind() != 1) {
                    scene.processKeys();
                }
                // a page asked for while the browser is not in front ("show", "a=" actions)
                if (scene != MessageBox.primary && MessageBox.primary.pendingUrl != null) {
                    MessageBox.primary.refresh();
                }
                CMidlet.Canvas.refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
            frames++;
            long now = System.currentTimeMillis();
            if (now - secondStart >= 1000L) {
                fps = (int) (frames * 1000L / (now - secondStart));
                frames = 0;
                secondStart = now;
            }
            long left = frameStart + frameMs - now;
            if (left > 0L) {
                sleep((int) left);
            } else {
                Thread.yield();
            }
        }
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static void refresh() {
        CMidlet.Canvas.requestRepaint();
    }

    public static void releaseMemory() {
        System.gc();
    }
}
