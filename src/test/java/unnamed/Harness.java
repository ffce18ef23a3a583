package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts, once per test JVM, the stand-in server and the MIDlet as MicroEmulator's Headless runs it (system class
 * loader, so the tests see the MIDlet's statics), with RMS in memory.
 */
final class Harness {
    static final File SERVER_LOG = new File(System.getProperty("java.io.tmpdir"), "standin-test.log");
    private static Process server;

    static synchronized void startServer() throws Exception {
        if (server != null) {
            return;
        }
        server = new ProcessBuilder("java", "stubs/server/StandInServer.java",
                System.getProperty("http.proxyPort", "18090"), "7770", "7771")
                .redirectErrorStream(true).redirectOutput(SERVER_LOG).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        waitFor("stand-in server up", () -> serverLog().contains("stand-in server:"), 30000);
    }

    static synchronized void startClient() throws Exception {
        startServer();
        if (GameManager.worlds != null) {
            return;
        }
        Thread t = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "main.CMidlet", "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF"}));
        t.setDaemon(true);
        t.start();
        waitFor("game loop", () -> GameManager.activeScene != null, 20000);
    }

    /** Starts everything and waits for the main menu. */
    static void toMainMenu() throws Exception {
        startClient();
        waitFor("main menu", () -> GameManager.activeScene == GameManager.getWorld("mainmenu"), 30000);
    }

    /** Starts everything and, unless in the game world already, taps Play on the main menu; waits for the game world. */
    static void toGame() throws Exception {
        startClient();
        if (GameManager.activeScene != GameManager.getWorld("game")) {
            toMainMenu();
            for (java.util.Enumeration e = GameManager.getWorld("mainmenu").objects.elements(); e.hasMoreElements();) {
                Button b = (Button) e.nextElement();
                if ("Play".equals(b.getAction())) {
                    tap(b.x, b.y);
                }
            }
        }
        waitFor("game world", () -> GameManager.activeScene == GameManager.getWorld("game"), 30000);
    }

    static String serverLog() {
        try {
            return new String(Files.readAllBytes(SERVER_LOG.toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** A pointer tap as the canvas gets it. */
    static void tap(int x, int y) throws InterruptedException {
        tap(x, y, 120);
    }

    /** A pointer tap held for ms, then as long a pause. */
    static void tap(int x, int y, long ms) throws InterruptedException {
        main.CMidlet.Canvas.pointerPressed(x, y);
        Thread.sleep(ms);
        main.CMidlet.Canvas.pointerReleased(x, y);
        Thread.sleep(ms);
    }

    /** A key press and release as the canvas gets them. */
    static void key(int code) throws InterruptedException {
        main.CMidlet.Canvas.keyPressed(code);
        Thread.sleep(100);
        main.CMidlet.Canvas.keyReleased(code);
        Thread.sleep(100);
    }

    /** A field of o (of a class: a static one) as the code holds it, private or not. */
    static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String sceneName() {
        Node scene = GameManager.activeScene;
        return scene == null ? null : scene.name;
    }
}
