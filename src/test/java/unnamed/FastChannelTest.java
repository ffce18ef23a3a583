package unnamed;

import org.junit.Test;

/** Play - the fast channel, when its setting is on: positions, fire and the announce go as datagrams. */
public class FastChannelTest {
    @Test
    public void positionsFireAndAnnounceGoAsDatagrams() throws Exception {
        Harness.toMainMenu();
        ConnectionThread.thirdEnabled = true;
        Harness.toGame();
        GameTest.waitLog("FAST <- datagram");
        GameTest.waitLog(" command 18");   // GameManager.connectThird
        GameTest.hold('6', 600);
        GameTest.waitLog(" command 6");
        Harness.waitFor("action slots", () -> GameManager.getWorld("game").currentSlotId() != 0, 5000);
        GameTest.hold(main.CMidlet.Canvas.getKeyCode(javax.microedition.lcdui.Canvas.FIRE), 150);
        GameTest.waitLog(" command 7");
    }
}
