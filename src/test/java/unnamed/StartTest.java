package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Build and start. The MIDlet's own start shows the logo, then raises the startup report. */
public class StartTest {
    @Test
    public void logoThenStartupReport() throws Exception {
        Harness.startClient();
        Harness.waitFor("logo", () -> "logo".equals(Harness.sceneName()), 10000);
        long shown = System.currentTimeMillis();
        Harness.waitFor("canvas shown", () -> main.CMidlet.display.getCurrent() == main.CMidlet.Canvas, 10000);
        Harness.waitFor("report", () -> GameManager.hasFlag(GameManager.stateReportDone) != 0, 20000);
        Harness.waitFor("report received", () -> Harness.serverLog().contains("POST report?ProjectName=world"), 10000);
        Harness.waitFor("logo gone", () -> !"logo".equals(Harness.sceneName()), 20000);
        assertTrue(System.currentTimeMillis() - shown >= 1300);
    }
}
