package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play, log in, and the multiplayer game world, against the stand-in over the real socket. In job order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    static final int PET = 700001;

    static World game() {
        return GameManager.getWorld("game");
    }

    static void play() throws Exception {
        Harness.toMainMenu();
        World menu = GameManager.getWorld("mainmenu");
        Button play = null;
        for (java.util.Enumeration e = menu.objects.elements(); e.hasMoreElements();) {
            Button b = (Button) e.nextElement();
            if ("Play".equals(b.getAction())) {
                play = b;
            }
        }
        Harness.tap(play.x, play.y);
    }

    static void hold(int key, long ms) throws Exception {
        main.CMidlet.Canvas.keyPressed(key);
        Thread.sleep(ms);
        main.CMidlet.Canvas.keyReleased(key);
    }

    /** Puts the hero at x, y once a frame has taken the last key release (it wants no speed and has none) and a new
     *  position is sent at once, until the server's answer to it is in (its move of the pet beside the hero comes
     *  last): an older answer can't follow. */
    static void putHero(int x, int y) throws Exception {
        Button hero = game().hero, pet = game().getById(PET);
        Harness.waitFor("still, sent at once", () -> (Double) Harness.field(hero, "wantX") == 0
                && (Double) Harness.field(hero, "wantY") == 0 && hero.speedX == 0 && hero.speedY == 0
                && System.currentTimeMillis() > (Long) Harness.field(GameManager.class, "nextPosTime"), 2000);
        Harness.waitFor("echo", () -> {
            if (hero.x != x || hero.y != y) {
                hero.setPosition(x, y);
            }
            return (Integer) Harness.field(pet, "destX") == x - 30 && (Integer) Harness.field(pet, "destY") == y;
        }, 5000);
    }

    static void waitLog(String text) throws Exception {
        Harness.waitFor(text, () -> Harness.serverLog().contains(text), 10000);
    }

    @Test
    public void a_refusedLoginShowsItsErrorOverTheMainMenu() throws Exception {
        Harness.toMainMenu();
        System.setProperty("IMEI", "490154203237518");
        GameManager.applySetting("userid", "1001");
        GameManager.applySetting("pass", "wrong");
        play();
        Harness.waitFor("message box", () -> GameManager.activeScene == MessageBox.secondary, 15000);
        assertTrue(Harness.serverLog().contains("login user=1001 pass=wrong"));
        assertSame(GameManager.getWorld("mainmenu"), GameManager.activeScene.next);
        Harness.key(main.CMidlet.Canvas.getKeyCode(Canvas.FIRE));
        Harness.waitFor("main menu again", () -> GameManager.activeScene == GameManager.getWorld("mainmenu"), 5000);
    }

    @Test
    public void b_loginEndsInTheGameWorld() throws Exception {
        GameManager.applySetting("pass", "secret");
        play();
        Harness.waitFor("game world", () -> GameManager.activeScene == game() && game().hero != null, 20000);
        assertEquals(World.getCurrentId(), game().hero.id);
        assertTrue(GameManager.account.session.startsWith("sid"));
        assertEquals(GameManager.account.session, AssetManager.sessionId);
        assertNotNull(game().getById(PET));
        assertEquals(1.5, (Double) Harness.field(game().getById(999), "scaleX"), 0.001);   // created at 150 %
        waitLog("GAME <- 14 status 1");
        assertEquals(2, Harness.serverLog().split("imei=490154203237518 ").length - 1);   // both logins send it
    }

    @Test
    public void c_keysSetTheHeroSpeedAndIdleObjectsBlockIt() throws Exception {
        Button hero = game().hero;
        int x = hero.x;
        int y = hero.y;
        main.CMidlet.Canvas.keyPressed('3');   // diagonal up-right
        Harness.waitFor("speed up", () -> hero.speedX >= hero.maxSpeedX, 2000);
        assertEquals(-hero.maxSpeedX, hero.speedY, 0.01);
        assertEquals(6.0F, hero.maxSpeedX, 0.01);
        main.CMidlet.Canvas.keyReleased('3');
        Harness.waitFor("braked by friction", () -> hero.speedX == 0 && hero.speedY == 0, 2000);
        assertTrue(hero.x > x && hero.y < y);
        waitLog("GAME <- 6 position " + hero.x + " " + hero.y + " speed 0 0");

        Button pad = game().getById(700011);   // idle 32x32 box centred at (150, 195): top edge 179
        putHero(150, 150);
        hold(main.CMidlet.Canvas.getKeyCode(Canvas.DOWN), 1200);
        assertEquals(150, hero.x);
        assertTrue("hero at " + hero.y, hero.y >= 170 && hero.y < 179);
        assertTrue(pad.isIdle());
    }

    @Test
    public void d_fireSendsTheSelectedSlotsActionAndTheAnswerShows() throws Exception {
        Harness.waitFor("action slots", () -> game().currentSlotId() != 0, 5000);
        hold(main.CMidlet.Canvas.getKeyCode(Canvas.FIRE), 150);
        waitLog("GAME <- 7 action ");
        GameManager.sendAnim(2, game().currentSlotId());   // as a short press of 0 does with two slots and no Exit
        waitLog("GAME <- 15 animation 2 ");
        Harness.waitFor("pet state from 22", () -> game().getById(PET).getState() == 1, 5000);

        // a double tap on empty ground places the target there and the hero walks to it
        putHero(300, 100);
        Harness.tap(100, 150, 40);   // well inside the 300 ms double-tap window
        Harness.tap(100, 150, 40);
        assertTrue(game().targetObject.displayed);
        Harness.waitFor("hero walks", () -> game().hero.y < 100, 3000);
    }

    @Test
    public void e_dragObjectMovesByKeysAndIsSentWhenLetGo() throws Exception {
        new GameManager().accept("drag");
        Harness.waitFor("drag object", () -> game().dragTarget != null, 5000);
        Button drag = game().dragTarget;
        int x = drag.x;
        hold(main.CMidlet.Canvas.getKeyCode(Canvas.RIGHT), 300);
        assertTrue(drag.x > x);
        Harness.waitFor("the pet rides on it", () -> game().getById(PET).x == drag.x, 2000);
        waitLog("GAME <- 7 action 88");
        // the server removes the drag object: the drag ends and the keys move the hero again
        Harness.waitFor("drag ended", () -> game().dragTarget == null, 5000);
    }

    @Test
    public void d2_tapOnSeveralObjectsOpensTheChooser() throws Exception {
        World game = game();
        Button crate = game.getById(StringUtils.idBase + 10);   // Info objects at (50, 155) and (58, 163), 32x32,
                                                                // and a sign without Info at (54, 159)
        Button board = game.getById(StringUtils.idBase + 11);
        putHero(120, 160);
        Harness.tap(54 - game.viewX + game.offsetX, 159 - game.viewY + game.offsetY);
        World menu = GameManager.getWorld("menuselect");
        assertSame(menu, GameManager.activeScene);
        assertEquals(4, menu.objects.size());   // per object an entry of the "actionselect" type and its icon
        Button entry = null;
        for (java.util.Enumeration e = menu.objects.elements(); e.hasMoreElements();) {
            Button b = (Button) e.nextElement();
            assertTrue(b.linkedObject == crate || b.linkedObject == board);
            if (b.linkedObject == board && b.typeId == game.actionSelect.typeId) {
                entry = b;
            }
        }
        Harness.waitFor("entry", entry::isReady, 5000);
        Harness.tap(entry.x + 20, entry.y + 20);
        Harness.waitFor("the board's page", () -> GameManager.activeScene == MessageBox.primary, 10000);
        Browser.closeBrowser(MessageBox.primary);
        assertSame(game, GameManager.activeScene);
        // a press on the chat that moves onto an object lets the chat go
        Button other = game.getById(999);
        main.CMidlet.Canvas.pointerPressed(80, 30);
        main.CMidlet.Canvas.pointerDragged(other.x - game.viewX + game.offsetX, other.y - game.viewY + game.offsetY);
        assertNull(game.selectedObject);
        main.CMidlet.Canvas.pointerReleased(other.x - game.viewX + game.offsetX, other.y - game.viewY + game.offsetY);
    }

    @Test
    public void f_serverCommandsChangeTheWorld() throws Exception {
        GameManager manager = new GameManager();
        Button pet = game().getById(PET);
        manager.accept("hide");
        Harness.waitFor("28 hides", () -> !pet.visible, 5000);
        manager.accept("link");
        Harness.waitFor("20 links", () -> pet.parent == game().hero, 5000);
        manager.accept("shake");
        Harness.waitFor("23 shakes", () -> GameManager.animMode == 1, 5000);
        manager.accept("say set " + PET + " Label Rex");
        Harness.waitFor("8 set", () -> "Rex".equals(pet.labelText), 5000);
        manager.accept("say stat on");   // then sent every 15 s
        waitLog("GAME <- 8 text \"stat\\nfps=");
        manager.accept("say stat off");
        manager.accept("stat");   // "stat get": once, now
        Harness.waitFor("stats on request", () -> Harness.serverLog().split("8 text \"stat").length == 3, 5000);
        // a sprite command (21) that names an object not in the world is dropped
        java.lang.reflect.Method spawn = GameManager.class.getDeclaredMethod("handleSprite", PackedBuffer.class);
        spawn.setAccessible(true);
        for (int kind : new int[] {10, 20}) {
            PackedBuffer out = new PackedBuffer();
            out.allocate(40);
            out.writeVarInt(424242);
            out.writeVarInt(0);
            out.writeString("1 2 3 4");
            for (int value : new int[] {0, 0, 0, kind}) {
                out.writeVarInt(value);
            }
            PackedBuffer in = new PackedBuffer();
            in.setBuffer(out.copyBody());
            spawn.invoke(null, in);
        }
        manager.accept("bye");
        Harness.waitFor("5 removes", () -> game().getById(PET) == null, 5000);
        waitLog("GAME <- 18 ping answer");
    }

    @Test
    public void g_exitReturnsToTheMainMenu() throws Exception {
        Harness.key(-7);   // right soft key: the game world's Exit
        Harness.waitFor("main menu", () -> GameManager.activeScene == GameManager.getWorld("mainmenu"), 5000);
        Harness.waitFor("main menu reloaded", () -> GameManager.getWorld("mainmenu").getObjectCount() > 0, 5000);
        assertEquals(null, game().hero);
        // the menu's pick is back: fire plays again, into the game world with its own world data
        Harness.key(main.CMidlet.Canvas.getKeyCode(Canvas.FIRE));
        Harness.waitFor("game again", () -> GameManager.activeScene == game() && game().hero != null, 20000);
        assertNotNull(game().getById(StringUtils.idBase + 1));
    }
}
