package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import main.CMidlet;

/** The in-app pages (one MIDlet, jobs in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PagesTest {

    static PageBuilder page(Browser b) {
        return (PageBuilder) Harness.field(b, "page");
    }

    /** The first component of the kind on the current page for which test holds (null: any). */
    static Component find(Class kind, java.util.function.Predicate<Component> test) throws Exception {
        for (Enumeration e = page(MessageBox.primary).getComponents(); e.hasMoreElements();) {
            Component c = (Component) e.nextElement();
            if (kind.isInstance(c) && (test == null || test.test(c))) {
                return c;
            }
        }
        throw new AssertionError("no " + kind.getSimpleName());
    }

    /** Taps the middle of a component of the primary browser's page, as drawn, dragging the page up to it first. */
    static void tap(Component c) throws Exception {
        PageBuilder p = page(MessageBox.primary);
        for (int i = 0; i < 20 && c.bounds.y + c.bounds.height > p.viewHeight; i++) {
            CMidlet.Canvas.pointerPressed(80, 150);
            for (int y = 150; y >= 110; y -= 10) {
                Thread.sleep(50);
                CMidlet.Canvas.pointerDragged(80, y);
            }
            Thread.sleep(50);
            CMidlet.Canvas.pointerReleased(80, 110);
            Thread.sleep(100);
        }
        Harness.tap(Browser.marginLeft + Browser.padding + p.offsetX + c.bounds.x + c.bounds.width / 2,
                Browser.marginTop + 2 * Browser.padding + Browser.buttonBarHeight + p.offsetY + c.bounds.y
                        + c.bounds.height / 2);
    }

    static int count(String s) {
        return Harness.serverLog().split(java.util.regex.Pattern.quote(s), -1).length - 1;
    }

    /** Opens a page as the server's "show" command does and waits until it is shown. */
    static void open(String a) throws Exception {
        int n = count("-> page " + a.substring(2));
        PageBuilder before = page(MessageBox.primary);
        MessageBox.primary.pendingUrl = a;
        Harness.waitFor(a, () -> count("-> page " + a.substring(2)) > n, 10000);
        Harness.waitFor("shown", () -> GameManager.activeScene == MessageBox.primary && page(MessageBox.primary) != before, 10000);
        Harness.waitFor("images", () -> AssetManager.isQueueEmpty() && !DownloadTask.busy, 10000);
        Thread.sleep(200);
    }

    static void menu() throws Exception {
        Harness.startClient();
        if (GameManager.activeScene == MessageBox.primary) {
            Harness.key(-7);
        }
        Harness.toMainMenu();
    }

    @Test
    public void t1_openFollowBackClose() throws Exception {
        menu();
        Button pages = MainMenuTest.byAction(GameManager.getWorld("mainmenu"), "a=welcome");
        Harness.tap(pages.getX(), pages.getY());
        Harness.waitFor("welcome", () -> GameManager.activeScene == MessageBox.primary, 10000);
        PageBuilder welcome = page(MessageBox.primary);
        assertTrue(Harness.serverLog().contains("GET page?sid=&a=welcome&"));
        assertTrue(Harness.serverLog().contains("&Device=" + DeviceInfo.deviceIdSecondary + "&"));   // a guest's device
        tap(find(LinkBlock.class, null));
        Harness.waitFor("link followed", () -> page(MessageBox.primary) != welcome, 10000);
        Harness.key(-6);
        Harness.waitFor("back", () -> page(MessageBox.primary) == welcome, 5000);
        // the bar's right third closes
        Harness.tap(Browser.marginLeft + Browser.padding + welcome.offsetX + welcome.viewWidth * 5 / 6,
                Browser.marginTop + welcome.offsetY + 10);
        Harness.waitFor("closed", () -> GameManager.activeScene == GameManager.getWorld("mainmenu"), 5000);
        MessageBox.primary.pendingUrl = "a=item&n=\u0416";   // a letter above 0xFF goes as UTF-8
        Harness.waitFor("as it was", () -> Harness.serverLog().contains("a=item&n=\u0416&"), 10000);
        Harness.waitFor("shown", () -> GameManager.activeScene == MessageBox.primary, 10000);
    }

    @Test
    public void t2_formFieldListAndSubmit() throws Exception {
        menu();
        open("a=form");
        LabelWidget name = (LabelWidget) find(LabelWidget.class, c -> "name".equals(((LabelWidget) c).getName()));
        tap(name);
        Harness.waitFor("text box", () -> Display.getDisplay(CMidlet.Instance).getCurrent() instanceof SmileTextBox, 5000);
        SmileTextBox box = (SmileTextBox) Display.getDisplay(CMidlet.Instance).getCurrent();
        box.setString("Tester");
        box.commandAction((Command) Harness.field(box, "okCommand"), box);
        assertEquals("Tester", name.getValue());
        Menu colour = (Menu) find(Menu.class, null);
        tap(colour);
        Harness.key(-2);
        Object list = Harness.field(MessageBox.primary, "overlay");
        Harness.waitFor("next option", () -> (Integer) Harness.field(list, "selected") == 1, 5000);
        Harness.key(-5);
        Harness.waitFor("chosen", () -> "green".equals(colour.getValue()), 5000);
        PageBuilder form = page(MessageBox.primary);
        tap(find(Document.class, c -> "send".equals(((Document) c).fieldName)));
        Harness.waitFor("posted", () -> Harness.serverLog().contains(
                "fields={name=Tester, message=, colour=green, send=} -> page formresult"), 10000);
        // the renamed button posts only the fields of its name map, under their new names
        Harness.key(-6);
        Harness.waitFor("form again", () -> page(MessageBox.primary) == form, 5000);
        tap(find(Document.class, c -> "send2".equals(((Document) c).fieldName)));
        Harness.waitFor("renamed", () -> Harness.serverLog().contains(
                "fields={nick=Tester, favourite=green, send2=} -> page formresult"), 10000);
        Harness.key(-7);
    }

    @Test
    public void t3_dataPageStoresAccount() throws Exception {
        menu();
        open("a=account");
        assertEquals(1001, GameManager.account.userId);
        Account stored = new Account();
        assertEquals(1001, stored.userId);
        assertEquals("secret", stored.getPassword());
        assertTrue(stored.musicOn);
        assertFalse(stored.soundOn);
        Harness.key(-7);
    }

    @Test
    public void t4_layoutPercentAlignWrap() throws Exception {
        menu();
        Browser b = new Browser(176, 220, new KeyState(), new Pointer(), null);
        b.openPage("<body><table w=\"100%\"><tr><td w=\"40%\" align=\"center\"><font>ab</font></td>"
                + "<td w=\"60\" align=\"right\" valign=\"bottom\"><font>cd</font></td></tr></table></body>", true);
        Component[] cells = new Component[2];
        int i = 0;
        for (Enumeration e = page(b).getComponents(); e.hasMoreElements();) {
            Component c = (Component) e.nextElement();
            if (c.width > 0 && c.childCount == 1 && i < 2) {
                cells[i++] = c;
            }
        }
        int w = Browser.getContentWidth();
        assertEquals(w * 40 / 100, cells[0].bounds.width);
        Rect ab = cells[0].children[0].bounds;
        assertEquals((cells[0].bounds.width - ab.width) / 2, ab.x - cells[0].bounds.x);
        assertEquals(60, cells[1].bounds.width);
        Rect cd = cells[1].children[0].bounds;
        assertEquals(cells[1].bounds.x + 60, cd.x + cd.width);
        // a paragraph split into lines keeps its lines when the page is laid out again (images came in)
        Component root = new Component(b);
        root.addChild(new TextBlock("A long paragraph that is wrapped by syllables across several lines of the browser,"
                + " to show the wrapping of words.", 1, b));
        root.layout(0, 0, w);
        int height = root.bounds.height;
        root.layout(0, 0, w);
        assertEquals(height, root.bounds.height);
        // a moving image with a link is framed when highlighted
        b.openPage("<body><mimg src=\"0 0 0 img_33\" w=\"60\" h=\"40\" href=\"a=tags\"/></body>", true);
        ImageLayer layer = (ImageLayer) page(b).getComponents().nextElement();
        javax.microedition.lcdui.Image drawn = javax.microedition.lcdui.Image.createImage(176, 220);
        layer.highlight();
        layer.paint(drawn.getGraphics());
        int[] corner = new int[1];
        drawn.getRGB(corner, 0, 1, layer.bounds.x, layer.bounds.y, 1, 1);
        assertEquals(0xff, corner[0] & 0xffffff);
    }

    @Test
    public void t5_historyDepthNocacheAndClose() throws Exception {
        menu();
        Browser b = new Browser(176, 220, new KeyState(), new Pointer(), null);
        PageBuilder[] opened = new PageBuilder[10];
        for (int i = 0; i < 10; i++) {
            b.openPage("<body><b>P" + i + "</b></body>", true);
            opened[i] = page(b);
        }
        int back = 0;
        for (PageBuilder p = page(b); back < 10; back++) {
            b.keyPressed(-6);
            b.processKeys();
            b.keyReleased(-6);
            if (page(b) == p) {
                break;
            }
            p = page(b);
        }
        assertEquals(6, back);   // seven pages: the one shown and six behind it
        assertSame(opened[0], page(b));
        // neither a nocache page nor one that closed itself is kept
        b.openPage("<body><act val=\"nocache\"/><b>N</b></body>", true);
        b.openPage("<body><act val=\"close\"/><b>C</b></body>", true);
        b.openPage("<body><b>Q</b></body>", true);
        b.keyPressed(-6);
        b.processKeys();
        assertSame(opened[0], page(b));
        // a first page that cannot be built is not opened
        assertFalse(new Browser(176, 220, new KeyState(), new Pointer(), null).openPage("no markup", false));
    }

    @Test
    public void t6_carouselTabsAndLists() throws Exception {
        menu();
        open("a=carousel");
        CarouselWidget carousel = (CarouselWidget) find(CarouselWidget.class, null);
        int right = 0;
        for (int i = 0; i < carousel.items.size(); i++) {
            RootPanel label = (RootPanel) carousel.items.elementAt(i);
            Rect tab = label.bounds;
            Rect text = label.children[0].bounds;
            assertTrue("label " + i + " inside its tab", text.x >= tab.x && text.x + text.width <= tab.x + tab.width);
            assertTrue("tabs side by side", tab.x >= right && text.width > 0);
            right = tab.x + tab.width;
        }
        Harness.key(-4);
        Harness.waitFor("next tab", () -> carousel.selectedIndex == 1, 5000);
        Harness.key(-5);   // its first item with a link ("Pick one:" has none)
        Harness.waitFor("item page", () -> Harness.serverLog().contains("a=item&n=chess&"), 10000);
        Harness.key(-7);
        // a carousel with no tabs is drawn with nothing selected
        Browser empty = new Browser(176, 220, new KeyState(), new Pointer(), null);
        empty.openPage("<body><2dcontrol selcolor=\"#3366CC\" btncolor=\"#FFFFFF\" w=\"100%\"></2dcontrol></body>", true);
        empty.paint(javax.microedition.lcdui.Image.createImage(176, 220).getGraphics());
    }
}
