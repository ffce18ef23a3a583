package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** Photo upload, video, SMS payment and client update, each to this host's answer (one MIDlet). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceJobsTest {

    static Document anchor(java.util.function.Predicate<Component> test) throws Exception {
        return (Document) PagesTest.find(Document.class, test);
    }

    @Test
    public void t1_photoTakenAndUploaded() throws Exception {
        PagesTest.menu();
        PagesTest.open("a=device");
        PagesTest.tap(anchor(c -> "photo".equals(((Document) c).fieldName)));
        Harness.waitFor("capture screen", () -> GameManager.activeScene instanceof VideoCaptureScreen, 5000);
        Harness.tap(5, GameCanvas.height - 5);
        Harness.waitFor("upload", () -> Harness.serverLog().contains("POST page?sid=&a=formresult&")
                && Harness.serverLog().matches("(?s).*fields=\\{photo=<[1-9][0-9]* bytes, file>} -> page formresult.*"),
                10000);
        assertNull(VideoCaptureScreen.player);
        Harness.waitFor("reply shown", () -> GameManager.activeScene == MessageBox.primary
                && MessageBox.primary.busy == 0 && MessageBox.primary.pendingUrl == null, 5000);
        Harness.key(-7);
    }

    @Test
    public void t2_smsSentReplyUnpaid() throws Exception {
        PagesTest.menu();
        PagesTest.open("a=device");
        PrintStream out = System.out;
        ByteArrayOutputStream said = new ByteArrayOutputStream();
        System.setOut(new PrintStream(said, true));
        try {
            PagesTest.tap(anchor(c -> "5555".equals(((Document) c).smsNumber)));
            Harness.waitFor("reply shown", () -> said.toString().contains("No payment was received."), 10000);
        } finally {
            System.setOut(out);
        }
        assertTrue(said.toString().contains("SMS to 5555: PAY 1"));
        assertTrue(Harness.serverLog().contains("POST page?sid=&a=paid&"));
        Harness.key(-7);
    }

    @Test
    public void t3_videoFetchedPlayedGameGoesOn() throws Exception {
        PagesTest.menu();
        Button video = MainMenuTest.byAction(GameManager.getWorld("options"), "ShowVideo intro.3gp");
        GameManager.onSpriteAction(video);
        video.video.join(10000);
        assertFalse(video.video.isAlive());
        assertTrue(Harness.serverLog().contains("HTTP GET video /online3/video_data/intro.3gp"));
        assertEquals(javax.microedition.media.Player.CLOSED, video.video.player.getState());
        assertSame(GameManager.getWorld("mainmenu"), GameManager.activeScene);
        // an audio file has no video control; a video whose player stops before its end: both end closed
        VideoPlayerThread audio = new VideoPlayerThread("theme.amr");
        VideoPlayerThread stopped = new VideoPlayerThread("intro.3gp");
        Harness.waitFor("playing", () -> stopped.player != null
                && stopped.player.getState() == javax.microedition.media.Player.STARTED, 5000);
        stopped.player.stop();
        for (VideoPlayerThread played : new VideoPlayerThread[] {audio, stopped}) {
            played.join(5000);
            assertEquals(javax.microedition.media.Player.CLOSED, played.player.getState());
        }
    }

    @Test
    public void t4_updateHandsUrlToDevice() throws Exception {
        PagesTest.menu();
        Vector said = new Vector();
        Message.addListener((level, title, text, e) -> said.addElement(text));
        PagesTest.open("a=device");
        PagesTest.tap(anchor(c -> ((Document) c).version != null));
        Harness.waitFor("platformRequest", () -> said.toString().contains(
                "device handle the following URL: http://downloads.example/app/update.jad"), 5000);
        Harness.key(-7);
    }
}
