package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The reaction test (ga commands) in the game world, against the stand-in over the real socket. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReactionTest {
    static Button ga(String kind) {
        for (java.util.Enumeration e = GameManager.getWorld("game").objects.elements(); e.hasMoreElements();) {
            Button b = (Button) e.nextElement();
            if (b.config != null && kind.equals(b.config.kind)) {
                return b;
            }
        }
        return null;
    }

    static void waitEvent(String kind, int eventId) throws Exception {
        Harness.waitFor(kind + " " + eventId, () -> ga(kind).eventId == eventId, 10000);
        Thread.sleep(200);   // a person answers some time after the prompt shows
    }

    /** The prompts' times by index, from the results packets (first index, then times) logged since the mark. */
    static Map<Integer, Integer> results(int mark) {
        Map<Integer, Integer> times = new HashMap<>();
        Matcher m = Pattern.compile("results \\(fire id 77\\): \"([-\\d ]+)\"").matcher(Harness.serverLog().substring(mark));
        while (m.find()) {
            String[] p = m.group(1).split(" ");
            for (int i = 1; i < p.length; i++) {
                times.put(Integer.parseInt(p[0]) + i - 1, Integer.parseInt(p[i]));
            }
        }
        return times;
    }

    @Test
    public void a_promptsAnsweredRightWrongAndTooLateAreTimedAndSent() throws Exception {
        Harness.toGame();
        Harness.waitFor("ga objects", () -> AnalyticsTracker.listeners.size() == 4, 10000);
        Harness.waitFor("gastart", () -> Harness.serverLog().contains("8 say gastart 2468"), 30000);   // 15 s after login
        int mark = Harness.serverLog().indexOf("8 say gastart 2468");
        waitEvent("ga2", 42);
        Harness.key(Canvas.KEY_NUM2);            // right, by key
        waitEvent("ga2", 44);
        waitEvent("ga4", 42);
        Harness.key(Canvas.KEY_NUM6);            // wrong
        waitEvent("ga4", 45);
        waitEvent("ga6", 42);
        waitEvent("ga6", 45);                    // no answer: timed out
        waitEvent("ga8", 42);
        World game = GameManager.getWorld("game");
        Button ga8 = ga("ga8");
        Harness.tap(ga8.x - game.viewX + game.offsetX, ga8.y - game.viewY + game.offsetY);   // right, by tap
        waitEvent("ga8", 44);
        Harness.waitFor("all results", () -> results(mark).size() == 4, 10000);
        Map<Integer, Integer> times = results(mark);
        assertTrue(times.get(0) > 0);
        assertEquals(-1, (int) times.get(1));
        assertEquals(0, (int) times.get(2));
        assertTrue(times.get(3) > 0);
        Harness.waitFor("end", () -> AnalyticsTracker.state == 2, 5000);
    }

    @Test
    public void b_aNewTestCountsFromIndex0AndSendsItsLastTimeAtTheEnd() throws Exception {
        Harness.toGame();
        int mark = Harness.serverLog().length();
        AnalyticsTracker.handleCommand("ga delayok 10\ndelayerr 10\ninterval 60000\nanimok 10\ntimeout 50\nfireid 77");
        AnalyticsTracker.handleCommand("gastart 2");
        Harness.waitFor("results", () -> results(mark).size() == 1, 10000);
        assertEquals(0, (int) results(mark).get(0));
    }

    @Test
    public void c_gastopEndsItAndARemovedObjectLeavesTheList() throws Exception {
        Harness.toGame();
        AnalyticsTracker.handleCommand("ga delayok 10\ntimeout 60000");
        AnalyticsTracker.handleCommand("gastart 22");
        waitEvent("ga2", 42);
        AnalyticsTracker.handleCommand("gastop");
        assertEquals(0, AnalyticsTracker.state);
        assertEquals(41, ga("ga2").eventId);
        assertFalse(AnalyticsTracker.pollKeyAction());
        Button ga2 = ga("ga2");
        GameManager.getWorld("game").removeById(ga2.id);
        assertFalse(AnalyticsTracker.listeners.contains(ga2));
        assertEquals(3, AnalyticsTracker.listeners.size());
    }

    @Test
    public void d_afterExitAndPlayThePromptsShowOnTheNewPads() throws Exception {
        Harness.toGame();
        Harness.key(-7);                         // Exit
        Harness.toGame();                        // Play again
        int mark = Harness.serverLog().length();
        AnalyticsTracker.handleCommand("ga delayok 10\ndelayerr 10\ninterval 60000\nanimok 10\ntimeout 60000\nfireid 77");
        AnalyticsTracker.handleCommand("gastart 6");
        waitEvent("ga6", 42);
        Harness.key(Canvas.KEY_NUM6);
        Harness.waitFor("result", () -> results(mark).size() == 1, 10000);
        assertTrue(results(mark).get(0) > 0);
    }
}
