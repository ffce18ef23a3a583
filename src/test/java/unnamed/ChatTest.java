package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Base64;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chat in the game world, against the stand-in over the real socket. Jobs in order, then the rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    static ChatView chat() {
        return GameManager.getWorld("game").overlay;
    }

    static MessageItem find(String author, String start) throws Exception {
        Harness.waitFor(author + ": " + start, () -> indexOf(author, start) >= 0, 10000);
        return chat().messages[indexOf(author, start)];
    }

    static int indexOf(String author, String start) {
        for (int i = ChatView.messageCount - 1; i >= 0; i--) {
            MessageItem m = chat().messages[i];
            if (m.author.equals(author) && m.body.startsWith(start)) {
                return i;
            }
        }
        return -1;
    }

    static SmileTextBox box() throws Exception {
        Display display = Display.getDisplay(main.CMidlet.Instance);
        Harness.waitFor("text box", () -> display.getCurrent() instanceof SmileTextBox, 5000);
        return (SmileTextBox) display.getCurrent();
    }

    /** The box's command with that label, as the user picks it from the soft-key menu. */
    static void command(SmileTextBox box, String label) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector) m.invoke(box)) {
            if (((Command) c).getLabel().equals(label)) {
                box.commandAction((Command) c, box);
            }
        }
    }

    /** Taps Write in the chat's menu strip, types the text and presses ok. */
    static void write(String text) throws Exception {
        Harness.tap(ChatView.topMenu.x, ChatView.topMenu.y);
        SmileTextBox box = box();
        box.setString(text);
        command(box, "ok");
    }

    static void drag(int x, int y, int dx, int dy) throws Exception {
        main.CMidlet.Canvas.pointerPressed(x, y);
        main.CMidlet.Canvas.pointerDragged(x + dx / 2, y + dy / 2);   // past the drag threshold
        Thread.sleep(250);
        main.CMidlet.Canvas.pointerDragged(x + dx, y + dy);
        main.CMidlet.Canvas.pointerReleased(x + dx, y + dy);
    }

    static int key(int gameAction) {
        return main.CMidlet.Canvas.getKeyCode(gameAction);
    }

    static String entry(String nick) {
        String k = "PWxOrKeYpwXoRkEy", t = "";
        for (int i = 0; i < nick.length(); i++) {
            t += (char) (nick.charAt(i) ^ k.charAt(i));
        }
        return Base64.getEncoder().encodeToString(t.getBytes()) + ";" + Base64.getEncoder().encodeToString(nick.getBytes())
            + ";2 2 0 14";
    }

    @Test
    public void a_settingsFromTheChatObjectShowTheChatOverTheWorld() throws Exception {
        Harness.toGame();
        ChatView chat = chat();
        assertEquals("chat", ChatView.screen.config.kind);
        assertSame(GameManager.getWorld("game"), ChatView.screen.world);
        assertEquals(Node.getScreenWidth(), chat.width);   // 42 "100%"
        assertEquals(77, chat.height);                      // 43 "77"
        assertEquals(22, chat.bottomMenuH);                 // 81 c_bottomMenuH
        assertEquals(60, ChatView.entryWidth);              // 80 c_u_w
        assertEquals(16, ChatView.topMenu.typeId);          // 72
        assertEquals(66, ChatView.topMenu.y);               // 73, in the chat's menu strip
        Harness.waitFor("chat painted by the world", () -> ChatView.viewHeight > 0, 10000);
    }

    @Test
    public void b_receivedMessageHasItsTimeMentionColourAndSmileyImage() throws Exception {
        Harness.toGame();
        MessageItem m = find("Bob", "Hello ");
        assertTrue(Harness.serverLog().contains(":setnick " + ChatView.myNick));
        assertTrue(m.time.matches("\\d\\d:\\d\\d  "));
        assertTrue(m.matched);   // it names the user: drawn in the mention colour
        assertEquals(3, ChatView.users.size());
        assertEquals(":)", SmileParser.smileCodes[0]);
        Harness.waitFor("smiley image", () -> SmileParser.smileIcons[0].image != null, 10000);
        Image icon = SmileParser.smileIcons[0].image;
        int[] colour = new int[1];
        icon.getRGB(colour, 0, 1, icon.getWidth() / 2, icon.getHeight() / 2, 1, 1);
        int w = ChatView.textLeft + ChatView.textWidth + ChatView.indentWidth, h = m.getHeight();
        Image img = Image.createImage(w, h);
        m.paint(img.getGraphics(), h, h, false);
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        boolean found = false;
        for (int p : px) {
            found |= p == colour[0];
        }
        assertTrue("smiley drawn", found);
    }

    @Test
    public void c_writtenMessageWithASmileyGoesOutAndComesBackAndAPromptIsAnswered() throws Exception {
        Harness.toGame();
        Harness.tap(ChatView.topMenu.x, ChatView.topMenu.y);   // Write
        SmileTextBox box = box();
        box.setString("hi ");
        command(box, "smile");
        box.smileList.setSelectedIndex(1, true);
        box.commandAction(SmileTextBox.OK_COMMAND, box.smileList);
        assertEquals("hi :(", box.getString());
        command(box, "ok");
        Harness.waitFor("chat sent", () -> Harness.serverLog().contains("GAME <- 10 chat \"hi :(\""), 10000);
        assertTrue(find(ChatView.myNick, "hi :(").highlighted);
        chat().filterMode = 1;   // own messages shown at once, their echo dropped
        write("now");
        assertEquals(ChatView.myNick, chat().messages[ChatView.messageCount - 1].author);
        find("Bob", "Bob heard: now");
        assertEquals(indexOf(ChatView.myNick, "now"), ChatView.messageCount - 2);
        chat().filterMode = 0;
        write("prompt");
        Harness.waitFor("prompt", () -> "Your name?".equals(Display.getDisplay(main.CMidlet.Instance).getCurrent().getTitle()), 10000);
        box().setString("Zed");
        command(box(), "ok");
        Harness.waitFor("answer", () -> Harness.serverLog().contains("13 prompt answer channel 0 \"Zed\""), 10000);
        write("after");
        Harness.waitFor("chat again", () -> Harness.serverLog().contains("GAME <- 10 chat \"after\""), 10000);
    }

    @Test
    public void d_userListAndMessagesRespondToKeysTapsAndDrags() throws Exception {
        Harness.toGame();
        ChatView chat = chat();
        Harness.tap(ChatView.leftMenu.x, ChatView.leftMenu.y);   // Users
        assertTrue(ChatView.userListOpen);
        chat.selectUser(ChatView.myNick);
        int me = chat.currentIndex;
        Harness.key(key(Canvas.RIGHT));
        Harness.waitFor("next user", () -> chat.currentIndex == me + 1, 5000);
        Harness.key(key(Canvas.LEFT));
        Harness.waitFor("back", () -> chat.currentIndex == me, 5000);
        int y = chat.height - ChatView.entryHeight / 2 - chat.bottomMenuH;
        drag(130, y, -80, 0);   // swipe to the next user
        assertEquals(me + 1, chat.currentIndex);
        MessageItem m = find("Bob", "");   // the newest of Bob's
        Harness.waitFor("message on screen", () -> m.bottom > m.top, 5000);
        chat.selectUser(ChatView.myNick);
        Harness.tap(50, m.top + 2);   // its author is selected
        assertEquals("Bob", chat.getSelectedId());
        Harness.tap(ChatView.leftMenu.x, ChatView.leftMenu.y);
        assertFalse(ChatView.userListOpen);
        Harness.waitFor("taller than the view", () -> ChatView.contentHeight > ChatView.viewHeight, 5000);
        drag(80, 50, 0, -40);   // up past the newest message
        assertTrue(ChatView.scrollY > 0);
        Harness.waitFor("spring-back", () -> ChatView.scrollY < 7, 5000);   // its integer steps stop within 3..6 px
    }

    @Test
    public void e_longMessagesWrapToTheWidthKeepingTextAndSmileys() throws Exception {
        Harness.toGame();
        Harness.waitFor("smileys", () -> SmileParser.smileCodes != null, 10000);
        String body = "one two :) three four five six :( seven eight nine ten eleven twelve thirteen ;) fourteen";
        MessageItem m = new MessageItem("12:00  ", "Bob", body, (byte) 2);
        m.wrap(ChatView.textWidth, ChatView.indentWidth);
        String text = "";
        int line = 0, lines = 1;
        for (int i = 0; i < m.runs.size(); i++) {
            SmileParser r = (SmileParser) m.runs.elementAt(i);
            int smile = (Integer) Harness.field(r, "smileIndex");
            String s = smile >= 0 ? SmileParser.smileCodes[smile] : (String) Harness.field(r, "text");
            line += smile >= 0 ? SmileParser.smileWidth : ((javax.microedition.lcdui.Font) Harness.field(r, "font")).stringWidth(s);
            text += s;
            if (r.endsLine) {
                assertTrue("breaks after a word", s.endsWith(" ") && line <= ChatView.textWidth + ChatView.indentWidth);
                line = 0;
                lines++;
            }
        }
        assertEquals("12:00  Bob: " + body, text);
        assertTrue(lines > 2);
        assertEquals(lines * m.lineHeight, m.getHeight());
        // a word longer than a line is split at the line's end
        MessageItem word = new MessageItem("12:00  ", "Bob", "x".repeat(100), (byte) 2);
        word.wrap(ChatView.textWidth, ChatView.indentWidth);
        line = 0;
        for (int i = 0; i < word.runs.size(); i++) {
            SmileParser r = (SmileParser) word.runs.elementAt(i);
            line += ((javax.microedition.lcdui.Font) Harness.field(r, "font")).stringWidth((String) Harness.field(r, "text"));
            assertTrue("line " + i + " within the width", line <= ChatView.textWidth + ChatView.indentWidth);
            line = r.endsLine ? 0 : line;
        }
    }

    @Test
    public void f_uinfoListKeepsTheSelectedUserAndItsAvatar() throws Exception {
        Harness.toGame();
        ChatView chat = chat();
        chat.selectUser("Bob");
        chat.handleIncoming(":", ":UINFO " + entry("Ann") + "&" + entry("Cid") + "&" + entry("Bob"));
        assertEquals(3, ChatView.users.size());
        assertEquals("Bob", chat.getSelectedId());
        ChatUser bob = (ChatUser) ChatView.users.elementAt(chat.currentIndex);
        assertEquals("Bob", bob.title);
        assertSame(AssetManager.getImage("img_14", true), bob.frames[0]);
        chat.handleIncoming(":", ":UINFO " + entry("Ann") + "&" + entry("Cid"));   // Bob left: kept first, still selected
        assertEquals(3, ChatView.users.size());
        assertSame(bob, ChatView.users.elementAt(0));
        assertEquals("Bob", chat.getSelectedId());
    }

    @Test
    public void g_scrollPastTheOldestStopsAtItsLimitAndSpringsBack() throws Exception {
        Harness.toGame();
        Harness.waitFor("taller than the view", () -> ChatView.contentHeight > ChatView.viewHeight, 5000);
        ChatView.scrollY = -1000;   // past the oldest one
        ChatView.updateScroll();
        assertTrue(ChatView.scrollY >= ChatView.maxOverscroll - ChatView.contentHeight);
        Harness.waitFor("back to the oldest", () -> ChatView.scrollY > ChatView.viewHeight - ChatView.contentHeight - 7, 5000);
    }

    @Test
    public void h_addMessageIgnoresEmptyTextAndKeepsTheNewest30() throws Exception {
        Harness.toGame();
        ChatView chat = chat();
        int count = ChatView.messageCount;
        chat.addMessage("Bob", "");
        assertEquals(count, ChatView.messageCount);
        for (int i = 0; i < 31; i++) {
            chat.addMessage("Bob", "n" + i);
        }
        assertEquals(30, ChatView.messageCount);
        assertEquals("n1", chat.messages[0].body);
        assertEquals("n30", chat.messages[29].body);
    }

    @Test
    public void i_fireInTheUserListWithNoMessageToSelectDoesNothing() throws Exception {
        Harness.toGame();
        ChatView chat = chat();
        Harness.waitFor("the message after login", () -> ChatView.messageCount > 0, 10000);
        Harness.tap(ChatView.leftMenu.x, ChatView.leftMenu.y);   // Users
        assertTrue(ChatView.userListOpen);
        String selected = chat.getSelectedId();
        int count = ChatView.messageCount;
        ChatView.messageCount = 0;   // no messages yet
        try {
            chat.handleKey(GameCanvas.upMask);
            chat.handleKey(0x800);
            assertEquals(selected, chat.getSelectedId());
        } finally {
            ChatView.messageCount = count;
        }
    }
}
