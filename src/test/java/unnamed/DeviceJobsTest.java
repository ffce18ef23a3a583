package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** Issue: photo upload, video, SMS payment and client update, each to this host's answer (one MIDlet). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceJobsTest {

    static Document anchor(java.util.function.Predicate<Component> test) throws Exception {
        return (Document) PagesTest.find(Document.class, test);
    }

    @Test
    public void t1_photoRefusedThenUploadOfBytes() throws Exception {
        PagesTest.menu();
        PagesTest.open("a=device");
        Node pageScene = GameManager.activeScene;
        PagesTest.tap(anchor(c -> "photo".equals(((Document) c).fieldName)));
        // no video capture here: VideoCaptureScreen refuses, handleEvent drops it, the page stays
        assertSame(pageScene, GameManager.activeScene);
        assertNull(VideoCaptureScreen.player);
        assertSame(MessageBox.primary, MessageBox.image);
        MessageBox.image.submitMultipart(new byte[] {1, 2, 3, 4, 5});
        Harness.waitFor("upload", () -> Harness.serverLog().contains(
                "POST page?sid=&a=formresult&") && Harness.serverLog().contains(
                "fields={photo=<5 bytes, file>} -> page formresult"), 10000);
        Harness.waitFor("reply shown", () -> MessageBox.primary.busy == 0 && MessageBox.primary.pendingUrl == null, 5000);
        assertSame(MessageBox.primary, GameManager.activeScene);
        Harness.key(-7);
    }

    @Test
    public void t2_smsNotSentNoPaidPath() throws Exception {
        PagesTest.menu();
        PagesTest.open("a=device");
        Document sms = anchor(c -> "5555".equals(((Document) c).smsNumber));
        PagesTest.tap(sms);
        assertSame(sms, MessageBox.document);
        Harness.waitFor("worker ended", () -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t instanceof QueueWorker) {
                    return false;
                }
            }
            return true;
        }, 10000);
        Thread.sleep(500);
        assertFalse(Harness.serverLog().contains("a=paid"));
        assertNull(MessageBox.primary.pendingUrl);
        Harness.key(-7);
    }

    @Test
    public void t3_videoThreadEndsGameGoesOn() throws Exception {
        PagesTest.menu();
        Button video = MainMenuTest.byAction(GameManager.getWorld("options"), "ShowVideo intro.3gp");
        GameManager.onSpriteAction(video);
        assertEquals("intro.3gp", video.video.fileName);
        video.video.join(5000);
        assertFalse(video.video.isAlive());
        assertSame(GameManager.getWorld("mainmenu"), GameManager.activeScene);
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
