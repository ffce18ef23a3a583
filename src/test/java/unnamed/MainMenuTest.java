package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Startup report, resource download and RMS cache, main menu input (one MIDlet, jobs in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    static Button byAction(World world, String action) {
        for (Enumeration e = world.objects.elements(); e.hasMoreElements();) {
            Button b = (Button) e.nextElement();
            if (action.equals(b.getAction())) {
                return b;
            }
        }
        return null;
    }

    @Test
    public void t1_reportReplyCreatesWorlds() throws Exception {
        Harness.toMainMenu();
        String log = Harness.serverLog();
        assertTrue(log.contains("report?ProjectName=world fields={par=, ref=, lng=en, ver=1.0.0, ScreenW="
                + GameCanvas.width + ", ScreenH=" + GameCanvas.height + ", Device="));
        assertEquals(1, GameManager.getWorld("mainmenu").worldDataId);
        assertEquals(5, GameManager.getWorld("menuselect").worldDataId);
        assertEquals(7, GameManager.loadingAnimation.typeId);
        assertEquals(GameManager.getWorld("loading_bar"), GameManager.loadingAnimation.world);
        assertEquals(500, World.parallax[0][1]);
        assertEquals(200, World.parallax[1][1]);
    }

    @Test
    public void t2_packCreatesResourcesAndObjects() throws Exception {
        Harness.toMainMenu();
        // the report's five worlds go out in one batched request, the pack creates the world's objects
        assertTrue(Harness.serverLog().contains("res?a0=world_1&lng=en&ver=1.0.0&&a1=world_2&a4=world_3&a7=world_4"));
        World menu = GameManager.getWorld("mainmenu");
        assertEquals(5, menu.objects.size());
        Button play = byAction(menu, "Play");
        assertTrue(play.isReady());
        assertEquals("Play", play.labelText);
        assertEquals(120, play.config.width);
    }

    @Test
    public void t3_rmsRoundTripAndVersionCheck() throws Exception {
        Harness.toMainMenu();
        // saveCaches at the main menu saved what the packs brought
        assertNotNull(RecordStoreManager.getEntry("obj_2"));
        assertNotNull(RecordStoreManager.getEntry("view_2"));
        assertNotNull(RecordStoreManager.getEntry("img_2"));
        // an image kept by CachedImage is read back from RMS with no request
        CachedImage kept = new CachedImage("img_977");
        assertTrue(kept.decode(RecordStoreManager.getEntry("img_2").data, true));
        kept.applyPending();
        assertEquals(120, AssetManager.getImage("img_977", true).width);
        // stored version 3: wanted 3 comes from RMS, wanted 4 is fetched again
        RecordStoreManager.addEntry("obj_978", 3, new byte[] {1});
        RecordStoreManager.addEntry("obj_979", 3, new byte[] {1});
        assertEquals(1, AssetManager.getObject("obj_978", true, 3).getData().length);
        int records = RecordStoreManager.listStores[8].getNumRecords();
        RecordStoreManager.addEntry("obj_978", 4, new byte[] {2});   // replaced: its old record goes
        assertEquals(records, RecordStoreManager.listStores[8].getNumRecords());
        assertNull(AssetManager.getObject("obj_979", true, 4).getData());
        Harness.waitFor("refetch", () -> Harness.serverLog().contains("obj_979"), 10000);
        String log = Harness.serverLog();
        assertFalse(log.contains("obj_978") || log.contains("img_977"));
    }

    @Test
    public void t4_tapShowWorldAndClose() throws Exception {
        Harness.toMainMenu();
        Button options = byAction(GameManager.getWorld("mainmenu"), "ShowWorld options");
        Harness.tap(options.getX(), options.getY());
        Harness.waitFor("options", () -> "options".equals(Harness.sceneName()), 5000);
        Button back = null;
        for (Enumeration e = GameManager.getWorld("options").objects.elements(); e.hasMoreElements();) {
            Button b = (Button) e.nextElement();
            if ("Close".equals(b.getCloseAction())) {
                back = b;
            }
        }
        Harness.waitFor("back ready", back::isReady, 5000);
        Harness.tap(back.getX(), back.getY());
        Harness.waitFor("main menu back", () -> "mainmenu".equals(Harness.sceneName()), 5000);
    }

    @Test
    public void t5_keysMovePickAndFireOpensPage() throws Exception {
        Harness.toMainMenu();
        World menu = GameManager.getWorld("mainmenu");
        assertEquals(byAction(menu, "Play"), menu.pickTarget);
        Harness.key(main.CMidlet.Canvas.getKeyCode(Canvas.DOWN));
        Button pages = byAction(menu, "a=welcome");
        Harness.waitFor("pick moved", () -> menu.pickTarget == pages, 5000);
        assertEquals(2, pages.getState());
        assertEquals(0, byAction(menu, "Play").getState());
        int fire = main.CMidlet.Canvas.getKeyCode(Canvas.FIRE);
        main.CMidlet.Canvas.keyPressed(fire);
        Harness.waitFor("page", () -> Harness.serverLog().contains("-> page welcome"), 10000);
        main.CMidlet.Canvas.keyReleased(fire);
        Harness.waitFor("browser", () -> GameManager.activeScene == MessageBox.primary, 5000);
        Browser.closeBrowser(MessageBox.primary);
        assertEquals("mainmenu", Harness.sceneName());
    }

    @Test
    public void t6_runCommandsTimerAndTrans() throws Exception {
        Harness.toMainMenu();
        World menu = GameManager.getWorld("mainmenu");
        menu.runCommand("|add 900 5 10 20|status 900 3");
        Button added = menu.getById(900);
        assertEquals(3, added.getState());
        menu.handleCommand("trans 900 1 x 30 300");
        Harness.waitFor("moved", () -> added.getX() == 40, 5000);
        assertEquals(20, added.getY());
        menu.runCommand("showworld menuselect");
        assertEquals("menuselect", Harness.sceneName());
        GameManager.getWorld("menuselect").runCommand("timer back 100 50 closeworld");
        Harness.waitFor("timer closed world", () -> "mainmenu".equals(Harness.sceneName()), 5000);
        GameManager.getWorld("menuselect").runCommand("killtimer back");
        menu.removeById(900);
    }
}
