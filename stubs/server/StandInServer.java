/*
 * StandInServer: a plain stand-in for the game's server and its web backend, on loopback only.
 * It is not the game's server and rebuilds none of it: it speaks the client's protocol and serves a small
 * world of its own, blank placeholder images and a few pages, so that the client can run and be tested here.
 * JDK only. Run from the repository root:
 *     java stubs/server/StandInServer.java [httpPort] [gamePort] [fastPort]      (defaults 8090 7770 7771)
 * The client reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<httpPort> (HTTP, absolute URLs) and a
 * hosts file mapping game.example to 127.0.0.1 (socket on gamePort, datagrams on fastPort). Every request, packet
 * and datagram it receives is logged to stdout in one line. Ctrl-C stops it.
 *
 * DATA FORMATS (as the client's PackedBuffer, AssetManager, World, GameManager and the object classes read them)
 *  varint  first byte: 6 value bits, 0x40 = negative, 0x80 = more follows; later bytes 7 bits, 0x80 = more.
 *          A lone 0x40 means "no value" (16777215). scaled = a varint in pixels (StringUtils.scale is 1).
 *  cstring UTF-8 bytes ended by 0.
 *  Frame (socket) = length header (1 byte if < 64; else low 6 bits | 0x80, then 7 bits each, 0x80 on all but last)
 *          then the body. After the key (command 9: count, then one varint per key byte) both directions XOR each
 *          body with the key, from key byte 0 for every frame. The client's init (11) and the key are not XORed.
 *  HTTP (paths under http://downloads.example/app/, percent-encoded as AssetManager.urlEncode does; page GETs twice):
 *   report?ProjectName=world   multipart POST -> text lines "world:<name>,<code>[,offX,offY,offZ]",
 *                              "objectLoadingAnimation:<obj type id>", "LayerMove:<world>,<layer>,<px>,<py>"
 *                              (parallax of a layer of the game world, in thousandths; 0 = none).
 *   res?a0=<key>&lng=..&ver=..&&a1=<key>...   -> pack: varint count; per item: varint type, varint id, varint length,
 *        bytes, then: type 1 image (PNG) varint extra | 2 obj_N varint version | 3 view_N varint value | 4 snd_N nothing |
 *        7 world_N varint version; then varint count of images to fetch (id, varint) - always 0 here.
 *   obj_N  cstring kind; varint layer; scaled w, h, shadowX, shadowY; varint camMode, anchor%X, anchor%Y;
 *        scaled anchorOffX, anchorOffY, rangeX, rangeY, dragSlop, longPressRange; varint priority, lockCount,
 *        maxSpeedX, maxSpeedY, frictionX, frictionY; varint nViews, per view varint viewId, scaled dx, dy,
 *        varint state (-1 always); varint nPoints, per point scaled x, y; varint nProps, cstrings "key=value"
 *        (Action, CloseAction, Label, state, AttrN, LinkN, OnShow...); kind "chat": chat settings: varint tag 42..81 + fields.
 *        Kinds used: "chat" (its first view paints the chat), "ga2".."ga8" (reaction test; views for states 42/44/45),
 *        "progress" (loading %), "target" (tap-to-move marker), "actionselect" (the type of the "menuselect" entries
 *        that a tap on several objects with an Info "<slot> <actionId> <label> <iconTypeId> <command>" shows). View id 0 = no image.
 *   view_N varint frameDelay ms; varint nFrames, per frame varint imageId, scaled dx, dy (top-left from the anchor).
 *   world_N cstring title; varint n, per object varint typeId, scaled x, y; varint nProps, cstrings "OnShow=Sound=1".
 *   img_N / any other name: PNG (plain colour, darker border).  snd_N: a short WAV.
 *   page?sid=..&a=<page>&...   GET or multipart POST -> page markup (<body ...> root, tags read by PageBuilder).
 *   script?...                 -> "ok".   http://video.example/online3/video_data/<name> -> a small file
 *                              (audio/amr for a .amr name, else video/3gpp).
 *  Socket, server -> client: 2 login answer (varint playerId, scaled x, y, cstring session | varint -1, 0, 0,
 *   cstring error), 3 create (id, type, x, y, scaleX%, scaleY%, 2 varints, varint, varint param), 4 move (id, time,
 *   x, y, tx, ty, speedX, speedY; "none" = 0x40), 5 remove, 8 text command, 9 key, 12 prompt (channel, title, text, 0, 0),
 *   14 status, 18 ping (id, time), 20 link, 21 sprite/label, 22 state, 23 shake, 24 world name, 25 show world,
 *   27 camera, 28 visibility, 29 chat (sender, text).
 *  Chat words that make the server act: ga, gastop, prompt, shake, page, hide, show, cam, uncam, link, unlink,
 *   sprite, menu, stat, bye, drag, smiles, help, "say <text command>". Right soft key in the game: Exit. A reaction
 *   test also starts 15 s after login; its results (7 with fire id 77) are logged.
 *   Login: users 1001/secret and 1002/letmein (a wrong password is refused); other ids play as guests.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.*;
import javax.imageio.ImageIO;

public class StandInServer {
    static final Charset L1 = StandardCharsets.ISO_8859_1, U8 = StandardCharsets.UTF_8;
    static volatile int screenW = 176, screenH = 220;   // from the latest report (ScreenW/ScreenH)
    static final Map<Integer, String> PASSWORDS = new HashMap<>(Map.of(1001, "secret", 1002, "letmein"));
    static final int HERO_BASE = 100, OTHER_PLAYER = 999, NPC_BASE = 700000;   // players below playerIdLimit (1000)
    static final int PET = NPC_BASE + 1, GA_FIRE_ID = 77;
    static volatile Conn lastConn;

    static void log(String s) { System.out.println(s); }

    // ---------------------------------------------------------------- binary helpers
    static final class Out {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        Out v(int x) {
            boolean neg = x < 0;
            long m = Math.abs((long) x);
            int first = (int) (m % 64);
            m /= 64;
            if (m > 0) first |= 0x80;
            b.write(first | (neg ? 0x40 : 0));
            while (m > 0) {
                int c = (int) (m % 128);
                m /= 128;
                b.write(m > 0 ? c | 0x80 : c);
            }
            return this;
        }
        Out none() { b.write(0x40); return this; }
        Out s(String t) { b.writeBytes(t.getBytes(U8)); b.write(0); return this; }
        Out raw(byte[] d) { b.writeBytes(d); return this; }
        byte[] bytes() { return b.toByteArray(); }
    }

    static final class In {
        final byte[] d; int p;
        In(byte[] d) { this.d = d; }
        boolean more() { return p < d.length; }
        int v() {
            int b = d[p++] & 0xff;
            boolean neg = (b & 0x40) != 0;
            if (neg) { b &= 0xbf; if (b == 0) return 16777215; }
            int result = b & 0x3f, mul = 64;
            for (int i = 0; (b & 0x80) != 0 && i < 5; i++) {
                b = d[p++] & 0xff;
                result += (b & 0x7f) * mul;
                mul *= 128;
            }
            return neg ? -result : result;
        }
        String s() {
            int e = p;
            while (e < d.length && d[e] != 0) e++;
            String r = new String(d, p, e - p, U8);
            p = Math.min(e + 1, d.length);
            return r;
        }
    }

    static byte[] header(int len) {
        if (len <= 63) return new byte[]{(byte) len};
        if (len <= 0x1fff) return new byte[]{(byte) (len % 64 | 0x80), (byte) (len / 64)};
        return new byte[]{(byte) (len % 64 | 0x80), (byte) ((len / 64) % 128 | 0x80), (byte) (len / 64 / 128)};
    }

    static String hex(byte[] d, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(n, d.length); i++) sb.append(String.format("%02x", d[i] & 0xff));
        return sb.toString() + (d.length > n ? "..." : "");
    }

    // ---------------------------------------------------------------- the world: images, views, object types
    static final Map<Integer, int[]> IMAGES = new TreeMap<>();   // id -> {w, h, rgb}
    static final Map<Integer, byte[]> VIEWS = new TreeMap<>();
    static final Map<Integer, Obj> TYPES = new TreeMap<>();

    static void img(int id, int w, int h, int rgb) { IMAGES.put(id, new int[]{w, h, rgb}); }

    /** A view of one image (or an animation of several), drawn centred on the anchor unless topLeft. */
    static void view(int id, boolean topLeft, int delay, int... imgs) {
        Out o = new Out().v(delay).v(imgs.length);
        for (int i : imgs) {
            int[] im = IMAGES.get(i);
            o.v(i).v(topLeft ? 0 : -im[0] / 2).v(topLeft ? 0 : -im[1] / 2);
        }
        VIEWS.put(id, o.bytes());
    }

    static final class Obj {
        String kind = "";
        int layer = 2, w, h, sx, sy, camMode, apx = 50, apy = 50, range = -1, prio = 1, lock = 1;
        int maxSpeed, friction;
        final List<int[]> views = new ArrayList<>();
        final List<String> props = new ArrayList<>();
        byte[] extra = new byte[0];
        Obj(int id, int w, int h, boolean topLeft) {
            this.w = w; this.h = h;
            sx = topLeft ? 0 : -w / 2; sy = topLeft ? 0 : -h / 2;
            TYPES.put(id, this);
        }
        Obj view(int viewId, int state) { views.add(new int[]{viewId, 0, 0, state}); return this; }
        Obj prop(String kv) { props.add(kv); return this; }
        Obj touch() { range = 0; return this; }
        Obj layer(int l, int priority) { layer = l; prio = priority; return this; }
        Obj kind(String k) { kind = k; return this; }
        Obj mover(int speed, int fr) { maxSpeed = speed; friction = fr; lock = 0; return this; }
        byte[] bytes() {
            Out o = new Out().s(kind).v(layer).v(w).v(h).v(sx).v(sy).v(camMode).v(apx).v(apy).v(0).v(0)
                .v(range).v(range).v(0).v(0).v(prio).v(lock).v(maxSpeed).v(maxSpeed).v(friction).v(friction);
            o.v(views.size());
            for (int[] v : views) o.v(v[0]).v(v[1]).v(v[2]).v(v[3]);
            o.v(0).v(props.size());
            for (String p : props) o.s(p);
            return o.raw(extra).bytes();
        }
    }

    static void defineWorld() {
        int w = screenW, h = screenH;
        img(1, w, h, 0x203060);                       // main menu background
        img(2, 120, 28, 0x2e8b57); img(3, 120, 28, 0x3070c0); img(4, 120, 28, 0x8040a0); img(5, 120, 28, 0xc03030);
        img(6, 120, 24, 0x808080);                    // loading box
        img(7, 40, 8, 0xffd700); img(8, 40, 8, 0xff8c00);   // loading animation frames
        img(9, Math.min(180, w - 10), 120, 0x505868); // menuselect panel
        img(10, 480, 480, 0x90c878);                  // game ground
        img(11, 24, 32, 0xffe040); img(12, 32, 40, 0x206020); img(13, 16, 16, 0xff9020); img(14, 24, 32, 0x40e0e0);
        img(16, 56, 18, 0x3060a0); img(17, 56, 18, 0x306040); img(18, 56, 18, 0x604030);   // chat menu buttons
        img(19, 32, 32, 0x4060ff); img(20, 32, 32, 0x40ff60); img(21, 32, 32, 0xff6040); img(22, 32, 32, 0xffff40);
        img(23, 32, 32, 0xffffff); img(24, 32, 32, 0x00c000); img(25, 32, 32, 0xe00000);    // ga prompt/right/wrong
        img(26, 28, 20, 0x607080); img(27, 28, 20, 0x806070); img(28, 28, 20, 0x708060);    // browser buttons
        img(29, 40, 30, 0x101010);                    // video object
        img(30, 12, 12, 0xffff00); img(31, 12, 12, 0x00c0ff); img(32, 12, 12, 0xff80c0);    // smileys
        img(33, 60, 40, 0xc08040);                    // page picture
        img(34, 32, 40, 0xd02020);                    // tree, state 1
        img(35, 480, 60, 0x7090b0);                   // far hills (parallax layer 1)
        img(36, 30, 24, 0xa0a0ff);                    // sign
        img(37, 24, 24, 0xe0e0e0);                    // action slot icon
        img(38, 16, 16, 0x2040ff);                    // pet, state 1
        img(39, 12, 12, 0xff0000);                    // tap-to-move marker
        img(40, 120, 28, 0xf0d000);                   // main menu button picked by keys (state 2)
        img(41, 100, 40, 0x404050);                   // menuselect entry (the "actionselect" type)
        img(42, 32, 32, 0x8b5a2b); img(43, 32, 32, 0x5a8bc0);   // crate and board, one on the other
        for (int id : IMAGES.keySet()) {
            boolean topLeft = id == 1 || id == 10 || id == 35;
            if (id == 7 || id == 8) continue;
            view(id, topLeft, 0, id);
        }
        view(7, false, 200, 7, 8);
        VIEWS.remove(8);

        new Obj(1, w, h, true).layer(0, 0).view(1, -1);
        new Obj(2, 120, 28, false).touch().view(2, 0).view(40, 2).prop("Action=Play").prop("Label=Play")
            .prop("state=2");   // picked when the menu is shown: keys move the pick (state 2) from here
        new Obj(3, 120, 28, false).touch().view(3, 0).view(40, 2).prop("Action=a=welcome").prop("Label=Pages");
        new Obj(4, 120, 28, false).touch().view(4, 0).view(40, 2).prop("Action=ShowWorld options")
            .prop("Label=Options");
        new Obj(5, 120, 28, false).touch().view(5, 0).view(40, 2).prop("Action=Exit").prop("Label=Exit");
        new Obj(6, 120, 24, false).view(6, -1).prop("Label=Loading...");
        new Obj(7, 40, 8, false).view(7, -1);
        new Obj(8, IMAGES.get(9)[0], 120, false).layer(1, 0).view(9, -1).prop("Label=Options");
        new Obj(9, 120, 28, false).touch().view(5, -1).prop("CloseAction=Close").prop("Label=Back");
        new Obj(10, 480, 480, true).layer(0, 0).view(10, -1);
        new Obj(11, 24, 32, false).mover(6, 2).view(11, -1).prop("Label=You");
        new Obj(12, 32, 40, false).touch().view(12, 0).view(34, 1).prop("Label=Tree");
        new Obj(13, 16, 16, false).touch().mover(4, 1).view(13, 0).view(38, 1).prop("Label=Pet");
        new Obj(14, 24, 32, false).touch().view(14, -1).prop("Label=Other").prop("Action=ChatTo2").prop("Attr2=Bob");
        Obj chat = new Obj(15, 0, 0, true).kind("chat").layer(3, 5).view(0, -1);   // first view paints the overlay
        chat.extra = chatSettings(new Out()).bytes();
        new Obj(16, 56, 18, false).touch().layer(3, 9).view(16, -1).prop("Action=ChatWrite").prop("Label=Write");
        new Obj(17, 56, 18, false).touch().layer(3, 9).view(17, -1).prop("Action=ChatToggle").prop("Label=Users");
        new Obj(18, 56, 18, false).touch().layer(3, 9).view(18, -1).prop("Action=ChatProfile").prop("Label=Profile");
        String[] ga = {"ga2", "ga4", "ga6", "ga8"};
        for (int i = 0; i < 4; i++)
            new Obj(19 + i, 32, 32, false).touch().kind(ga[i]).view(19 + i, 0).view(23, 42).view(24, 44).view(25, 45)
                .prop("Label=" + ga[i]);
        new Obj(23, 28, 20, true).layer(3, 9).view(26, -1);
        new Obj(24, 28, 20, true).layer(3, 9).view(27, -1);
        new Obj(25, 28, 20, true).layer(3, 9).view(28, -1);
        new Obj(26, 40, 30, false).touch().view(29, -1).prop("Action=ShowVideo intro.3gp").prop("Label=Video");
        new Obj(27, 30, 24, false).touch().view(36, -1).prop("Action=a=welcome").prop("Label=Pages");
        new Obj(28, 24, 24, false).layer(3, 9).view(37, -1);
        new Obj(30, 480, 60, true).layer(1, 0).view(35, -1);
        new Obj(31, 20, 12, false).kind("progress").layer(3, 0).view(0, -1);   // loading % drawn at its anchor
        new Obj(32, 12, 12, false).kind("target").layer(1, 0).view(39, -1);   // tap-to-move marker
        new Obj(33, 0, 0, true).kind("primary").view(0, -1).prop("Action=Exit");   // right soft key
        // the game world's topTarget: its type makes the entries World.showMenu puts in "menuselect"
        new Obj(34, 100, 40, true).touch().kind("actionselect").view(41, -1);
        // two objects under one tap, each with an action slot spec (Info): a tap opens "menuselect" to choose one
        // (a sign without Info lies under the same tap and is not offered)
        new Obj(35, 32, 32, false).touch().view(42, -1).prop("Label=Crate").prop("Action=ShowVideo intro.3gp")
            .prop("Info=-1 8 Crate 28 open");
        new Obj(36, 32, 32, false).touch().view(43, -1).prop("Label=Board").prop("Action=a=welcome")
            .prop("Info=-1 9 Board 28 read");
    }

    /** Chat settings (ChatView.handleCommand 42..81), in the "chat" object's data after its properties. */
    static Out chatSettings(Out o) {
        o.v(42).s("100%").v(43).s("77").v(44).s("1").v(46).s("203048").v(49).s("80C0FF").v(77).v(0).v(71).s("to ");
        o.v(72).v(16).v(73).v(30).v(66).v(0);     // top menu: Write, in the chat's bottom strip
        o.v(78).v(18).v(79).v(90).v(66).v(0);     // right menu: its label shows the addressee
        o.v(69).v(17).v(70).v(150).v(66).v(0);    // left menu: Users
        o.v(80).s("c_u_h").s("50").v(80).s("c_u_w").s("60").v(80).s("c_u_avaPos").s("4,4").v(80).s("c_u_textPos").s("30,36");
        o.v(81).s("c_bottomMenuH").s("22");
        return o;
    }

    /** World data (World.loadState) for a world code. */
    static byte[] worldData(int code) {
        int w = screenW, h = screenH;
        int[][] objs;   // {typeId, x, y}
        String title;
        switch (code) {
            case 1: title = "mainmenu";
                objs = new int[][]{{1, 0, 0}, {2, w / 2, h / 2 - 69}, {3, w / 2, h / 2 - 25}, {4, w / 2, h / 2 + 19},
                    {5, w / 2, h / 2 + 63}};
                break;
            case 2: title = "game";
                objs = new int[][]{{10, 0, 0}, {30, 0, 0}, {12, 40, 200}, {27, 60, 250}, {26, 230, 250}, {15, 0, 0}, {32, 0, 0}, {33, 0, 0},
                    {34, -1000, -1000}, {35, 50, 155}, {36, 58, 163}, {27, 54, 159}};
                break;
            case 3: title = "loading"; objs = new int[][]{{6, w / 2, h / 2}, {31, w / 2, h / 2 + 30}}; break;
            case 4: title = "loading_bar"; objs = new int[0][]; break;
            case 5: title = "menuselect"; objs = new int[0][]; break;   // filled by World.showMenu
            case 6: title = "options";
                objs = new int[][]{{8, w / 2, h / 2}, {26, w / 2, h / 2 - 20}, {9, w / 2, h / 2 + 40}};
                break;
            default: return null;
        }
        Out o = new Out().s(title).v(objs.length);
        for (int[] ob : objs) o.v(ob[0]).v(ob[1]).v(ob[2]);
        if (code == 1) o.v(1).s("OnShow=Sound=1");
        return o.bytes();
    }

    static final Map<String, byte[]> PNGS = new HashMap<>();

    static synchronized byte[] png(String key, int w, int h, int rgb) {
        String k = key + "/" + w + "x" + h;
        byte[] b = PNGS.get(k);
        if (b != null) return b;
        try {
            BufferedImage im = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = im.createGraphics();
            g.setColor(new Color(rgb));
            g.fillRect(0, 0, w, h);
            g.setColor(new Color(rgb).darker());
            g.drawRect(0, 0, w - 1, h - 1);
            g.dispose();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ImageIO.write(im, "png", bo);
            b = bo.toByteArray();
        } catch (IOException e) {
            b = new byte[0];
        }
        PNGS.put(k, b);
        return b;
    }

    static synchronized byte[] imageBytes(int id) {
        int[] im = IMAGES.get(id);
        return im == null ? null : png("img_" + id, im[0], im[1], im[2]);
    }

    static byte[] wav() {
        int n = 800;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try {
            d.writeBytes("RIFF"); d.writeInt(Integer.reverseBytes(36 + n)); d.writeBytes("WAVEfmt ");
            d.writeInt(Integer.reverseBytes(16)); d.writeShort(Short.reverseBytes((short) 1));
            d.writeShort(Short.reverseBytes((short) 1)); d.writeInt(Integer.reverseBytes(8000));
            d.writeInt(Integer.reverseBytes(8000)); d.writeShort(Short.reverseBytes((short) 1));
            d.writeShort(Short.reverseBytes((short) 8)); d.writeBytes("data"); d.writeInt(Integer.reverseBytes(n));
            for (int i = 0; i < n; i++) d.write(128 + (int) (40 * Math.sin(i * 2 * Math.PI * 440 / 8000)));
        } catch (IOException e) { }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- HTTP
    static void serveHttp(Socket s) {
        try (s) {
            s.setSoTimeout(20000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty()) return;
            String[] rl = line.split(" ");
            if (rl.length < 2) return;
            Map<String, String> hd = new HashMap<>();
            for (int i = 0; i < 100; i++) {
                String h = readLine(in);
                if (h == null || h.isEmpty()) break;
                int c = h.indexOf(':');
                if (c > 0) hd.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
            }
            byte[] body = readBody(in, hd);
            Object[] r = route(rl[0], rl[1], hd, body);
            byte[] data = (byte[]) r[2];
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + r[0] + "\r\nContent-Type: " + r[1] + "\r\nContent-Length: " + data.length
                + "\r\nConnection: close\r\n\r\n").getBytes(L1));
            out.write(data);
            out.flush();
        } catch (Exception e) {
            log("HTTP error: " + e);
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < 65536; i++) {
            int c = in.read();
            if (c < 0) return b.size() == 0 ? null : b.toString(L1);
            if (c == '\n') break;
            if (c != '\r') b.write(c);
        }
        return b.toString(L1);
    }

    static byte[] readBody(InputStream in, Map<String, String> hd) throws IOException {
        if (hd.containsKey("content-length")) {
            int n = Math.min(Integer.parseInt(hd.get("content-length")), 8 << 20);
            return in.readNBytes(n);
        }
        if ("chunked".equalsIgnoreCase(hd.get("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int i = 0; i < 10000; i++) {
                String l = readLine(in);
                if (l == null) break;
                int n = Integer.parseInt(l.split(";")[0].trim(), 16);
                if (n == 0) { readLine(in); break; }
                b.writeBytes(in.readNBytes(n));
                readLine(in);
            }
            return b.toByteArray();
        }
        return new byte[0];
    }

    /** Percent-decoding as the inverse of AssetManager.urlEncode (no '+' -> space; %XX bytes are UTF-8). */
    static String pct(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && isHex(s, i + 1) && isHex(s, i + 2)) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else b.writeBytes(String.valueOf(c).getBytes(U8));
        }
        return b.toString(U8);
    }

    static boolean isHex(String s, int i) { return i < s.length() && Character.digit(s.charAt(i), 16) >= 0; }

    static Map<String, String> query(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : q.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            m.put(e < 0 ? kv : kv.substring(0, e), e < 0 ? "" : kv.substring(e + 1));
        }
        return m;
    }

    /** Multipart body -> fields (files shown as "<n bytes, file>"); the delimiter is "--" and the boundary parameter
     *  of the Content-Type header ("multipart/form-data; boundary=..."). */
    static Map<String, String> multipart(byte[] body, String type) {
        Map<String, String> m = new LinkedHashMap<>();
        String t = new String(body, L1), delim = null;
        for (String param : type.split(";")) {
            if (param.trim().startsWith("boundary=")) delim = "--" + param.trim().substring(9);
        }
        if (delim == null) return m;
        for (String part : t.split(java.util.regex.Pattern.quote(delim))) {
            if (part.startsWith("--")) continue;
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String heads = part.substring(0, h), val = part.substring(h + 4);
            for (int k = 0; k < 2 && val.endsWith("\r\n"); k++) val = val.substring(0, val.length() - 2);
            String name = attr(heads, "name");
            if (name == null) continue;
            m.put(name, attr(heads, "filename") != null || heads.toLowerCase().contains("octet")
                ? "<" + val.length() + " bytes, file>" : new String(val.getBytes(L1), U8));
        }
        return m;
    }

    static String attr(String heads, String key) {
        int i = heads.toLowerCase().indexOf(key + "=\"");
        if (i < 0) return null;
        int s = i + key.length() + 2;
        return heads.substring(s, Math.max(s, heads.indexOf('"', s)));
    }

    static Object[] route(String method, String target, Map<String, String> hd, byte[] body) {
        String host = hd.getOrDefault("host", ""), path = target;
        if (target.startsWith("http://")) {
            int sl = target.indexOf('/', 7);
            host = sl < 0 ? target.substring(7) : target.substring(7, sl);
            path = sl < 0 ? "/" : target.substring(sl);
        }
        if (host.startsWith("video.example")) {
            log("HTTP " + method + " video " + path + " -> " + 2048 + " bytes");
            byte[] v = new byte[2048];
            System.arraycopy("\0\0\0\u0018ftyp3gp4".getBytes(L1), 0, v, 0, 12);
            return new Object[]{"200 OK", path.endsWith(".amr") ? "audio/amr" : "video/3gpp", v};
        }
        if (!path.startsWith("/app/")) {
            log("HTTP " + method + " " + target + " -> 404");
            return new Object[]{"404 Not Found", "text/plain", "not here".getBytes(L1)};
        }
        String p = pct(path.substring(5));
        if (p.startsWith("page") && p.matches(".*%[0-9A-Fa-f]{2}.*")) p = pct(p);   // page GETs are encoded twice
        int q = p.indexOf('?');
        String name = q < 0 ? p : p.substring(0, q);
        Map<String, String> params = query(q < 0 ? "" : p.substring(q + 1));
        Map<String, String> fields = body.length > 0 ? multipart(body, hd.getOrDefault("content-type", "")) : Map.of();
        String fieldText = fields.isEmpty() ? "" : " fields=" + fields;
        if (name.equals("report")) {
            try {
                if (fields.containsKey("ScreenW")) screenW = Integer.parseInt(fields.get("ScreenW").trim());
                if (fields.containsKey("ScreenH")) screenH = Integer.parseInt(fields.get("ScreenH").trim());
            } catch (NumberFormatException ex) { }
            synchronized (StandInServer.class) { IMAGES.clear(); VIEWS.clear(); TYPES.clear(); defineWorld(); }
            log("HTTP " + method + " " + p + fieldText + " -> worlds mainmenu game loading loading_bar menuselect options");
            String reply = "world:mainmenu,1,0,0\nworld:game,2\nworld:loading,3\nworld:loading_bar,4\n"
                + "world:menuselect,5\nworld:options,6\nobjectLoadingAnimation:7\nLayerMove:game,1,500,200\n";
            return new Object[]{"200 OK", "text/plain", reply.getBytes(U8)};
        }
        if (name.equals("res")) {
            List<String> keys = new ArrayList<>();
            for (Map.Entry<String, String> en : params.entrySet())
                if (en.getKey().matches("a\\d+")) keys.add(en.getValue());
            List<String> missing = new ArrayList<>();
            byte[] pack = pack(keys, missing);
            log("HTTP " + method + " " + p + " keys=" + keys + (missing.isEmpty() ? "" : " unknown=" + missing)
                + " -> " + pack.length + " bytes");
            return new Object[]{"200 OK", "application/octet-stream", pack};
        }
        if (name.equals("page")) {
            String page = page(params, fields);
            log("HTTP " + method + " " + p + fieldText + " -> page " + params.getOrDefault("a", "(form result)"));
            return new Object[]{"200 OK", "text/html; charset=utf-8", page.getBytes(U8)};
        }
        if (name.equals("script")) {
            log("HTTP " + method + " " + p + " -> ok");
            return new Object[]{"200 OK", "text/plain", "ok".getBytes(L1)};
        }
        if (name.startsWith("update")) {
            log("HTTP " + method + " " + p + " -> jad");
            String jad = "MIDlet-Name: World\nMIDlet-Version: 1.0.1\nMIDlet-Vendor: StandIn\nMIDlet-Jar-URL: world.jar\n";
            return new Object[]{"200 OK", "text/vnd.sun.j2me.app-descriptor", jad.getBytes(L1)};
        }
        byte[] png = null;
        if (name.matches("img_\\d+")) png = imageBytes(Integer.parseInt(name.substring(4)));
        if (png == null) png = png(name, 32, 32, 0xff00ff);
        log("HTTP " + method + " " + p + " -> image " + png.length + " bytes");
        return new Object[]{"200 OK", "image/png", png};
    }

    /** The resource pack AssetManager.handlePacket reads. */
    static synchronized byte[] pack(List<String> keys, List<String> missing) {
        Out o = new Out();
        int n = 0;
        Out items = new Out();
        for (String k : keys) {
            int u = k.indexOf('_');
            int id;
            try { id = Integer.parseInt(k.substring(u + 1)); } catch (Exception e) { missing.add(k); continue; }
            String pre = u < 0 ? k : k.substring(0, u);
            byte[] data = null;
            int type = 0, tail = 0;
            switch (pre) {
                case "img": data = imageBytes(id); type = 1; break;
                case "obj": data = TYPES.containsKey(id) ? TYPES.get(id).bytes() : null; type = 2; tail = 1; break;
                case "view": data = VIEWS.get(id); type = 3; break;
                case "snd": data = id == 1 ? wav() : null; type = 4; break;
                case "world": data = worldData(id); type = 7; break;
            }
            if (data == null) { missing.add(k); continue; }
            items.v(type).v(id).v(data.length).raw(data);
            if (type != 4) items.v(tail);
            n++;
        }
        return o.v(n).raw(items.bytes()).v(0).bytes();
    }

    // ---------------------------------------------------------------- pages
    static final String HEAD = "<body bgcolor=\"#F0F0E0\" fontcolor=\"#000000\" btn_back=\"23\" btn_close=\"24\" btn_loading=\"25\">";

    static String page(Map<String, String> q, Map<String, String> fields) {
        String a = q.getOrDefault("a", "");
        if (a.isEmpty() && !fields.isEmpty() || a.equals("formresult") || q.containsKey("photo")) {
            StringBuilder sb = new StringBuilder(HEAD + "<b>Form received</b><br/>");
            for (Map.Entry<String, String> f : fields.entrySet())
                sb.append("<p>").append(esc(f.getKey())).append(" = ").append(esc(f.getValue())).append("</p><br/>");
            if (fields.isEmpty()) sb.append("<p>(no fields)</p><br/>");
            return sb.append("<a href=\"a=welcome\">Back to start</a></body>").toString();
        }
        switch (a) {
            case "welcome": case "":
                return HEAD + "<b>Stand-in pages</b><br/><p color=\"#333366\">Pages served by the stand-in server.</p><br/>"
                    + "<a href=\"a=tags\">Text, images, tables</a><br/><a href=\"a=form\">A form</a><br/>"
                    + "<a href=\"a=carousel\">Carousel</a><br/><a href=\"a=device\">Photo, SMS, update</a><br/>"
                    + "<a href=\"a=account\">Log in as user 1001</a><br/><a href=\"a=badpass\">Wrong password</a><br/>"
                    + "<a href=\"a=nocache\">A page not kept</a><br/><a href=\"a=closeme\">Close by act</a><br/>"
                    + "<a href=\"a=playnow\">Play by act</a><br/><anchor text=\"Play\" href=\"Play\"/><br/>"
                    + "<anchor text=\"Close\" href=\"Close\"/></body>";
            case "tags":
                return HEAD + "<b>Bold title</b><br/><font color=\"#0000C0\">Blue font text.</font><br/>"
                    + "<p color=\"#206020\">A long paragraph that is wrapped by syllables across several lines of the "
                    + "browser, to show the wrapping of words.</p><br/><a href=\"a=welcome\" color=\"#C00000\">A red link "
                    + "that is long enough to wrap across two lines as one link</a><br/>"
                    + "<img src=\"33\" w=\"60\" h=\"40\"/><img src=\"pic_named\" w=\"32\" h=\"32\" href=\"a=welcome\"/><br/>"
                    + "<mimg src=\"0 0 0 img_33;10 10 0 img_30\" w=\"60\" h=\"40\" href=\"a=tags\"/><br/>"
                    + "<table w=\"100%\" bordercolor=\"#000000\" bgcolor=\"#FFFFFF\"><tr><td w=\"40%\" align=\"center\" "
                    + "valign=\"center\" bgcolor=\"#E0E0FF\"><font>Cell 1</font></td><td w=\"60\" align=\"right\" "
                    + "valign=\"bottom\"><font>Cell 2</font></td></tr></table><br/>"
                    + "<world name=\"options\">Options world</world><br/><a href=\"a=welcome\">Back</a></body>";
            case "form":
                return HEAD + "<b>A form</b><br/><font>Your name:</font><br/><input name=\"name\" val=\"Player\" w=\"90%\"/><br/>"
                    + "<font>Message:</font><br/><input name=\"message\" val=\"\" l=\"3\" w=\"90%\"/><br/>"
                    + "<font>Colour:</font><br/><select name=\"colour\" w=\"60%\"><option text=\"Red\" val=\"red\"/>"
                    + "<option text=\"Green\" val=\"green\"/><option text=\"Blue\" val=\"blue\"/></select><br/>"
                    + "<anchor text=\"Send\" action=\"a=formresult\" name=\"send\"/><br/>"
                    + "<anchor text=\"Send renamed\" action=\"a=formresult\" name=\"send2\"><post name=\"name\" val=\"nick\"/>"
                    + "<post name=\"colour\" val=\"favourite\"/></anchor></body>";
            case "carousel":
                return HEAD + "<2dcontrol selcolor=\"#3366CC\" btncolor=\"#FFFFFF\" w=\"100%\">"
                    + "<2dlabel align=\"center\"><font>Shop</font></2dlabel><2dlabel align=\"center\"><font>Games</font></2dlabel>"
                    + "<2ddir w=\"100%\"><2ditem w=\"100%\" href=\"a=item&amp;n=sword\"><font>Sword</font></2ditem>"
                    + "<2ditem w=\"100%\" href=\"a=item&amp;n=shield\"><font>Shield</font></2ditem></2ddir>"
                    + "<2ddir w=\"100%\"><2ditem w=\"100%\"><font>Pick one:</font></2ditem>"
                    + "<2ditem w=\"100%\" href=\"a=item&amp;n=chess\"><font>Chess</font></2ditem>"
                    + "<2ditem w=\"100%\" href=\"a=welcome\"><font>Back</font></2ditem></2ddir></2dcontrol></body>";
            case "item":
                return HEAD + "<b>Item</b><br/><p>You picked " + esc(q.getOrDefault("n", "?")) + ".</p><br/>"
                    + "<a href=\"a=carousel\">Back</a></body>";
            case "device":
                return HEAD + "<b>Device jobs</b><br/>"
                    + "<anchor text=\"Take a photo\" href=\"photo\" action=\"a=formresult\" name=\"photo\"/><br/>"
                    + "<anchor text=\"Pay by SMS\" href=\"sms\" sms_num=\"5555\" sms_text=\"PAY 1\" action=\"a=paid\"/><br/>"
                    + "<anchor text=\"Update the client\" href=\"update_client\" "
                    + "v=\"http://downloads.example/app/update.jad\"/><br/><a href=\"a=welcome\">Back</a></body>";
            case "paid":
                return HEAD + "<b>Not paid</b><br/><p>No payment was received.</p><br/><a href=\"a=welcome\">Back</a></body>";
            case "account":
                return HEAD + "<data name=\"userid\" val=\"1001\"/><data name=\"pass\" val=\"secret\"/>"
                    + "<data name=\"music\" val=\"on\"/><data name=\"sound\" val=\"off\"/><b>Account saved</b><br/>"
                    + "<p>User 1001 with its password is stored; the next login uses it.</p><br/>"
                    + "<anchor text=\"Play\" href=\"Play\"/><br/><a href=\"a=welcome\">Back</a></body>";
            case "badpass":
                return HEAD + "<data name=\"userid\" val=\"1001\"/><data name=\"pass\" val=\"wrong\"/><b>Wrong password stored</b>"
                    + "<br/><p>The next login is refused.</p><br/><a href=\"a=account\">Store the right one</a></body>";
            case "nocache":
                return HEAD + "<act val=\"nocache\"/><b>Not kept</b><br/><p>This page is not kept in the history.</p><br/>"
                    + "<a href=\"a=welcome\">Back</a></body>";
            case "closeme": return HEAD + "<act val=\"close\"/><p>Closing.</p></body>";
            case "playnow": return HEAD + "<act val=\"play\"/><p>Starting the game.</p></body>";
            case "profile":
                return HEAD + "<b>Profile</b><br/><p>Player " + esc(q.getOrDefault("objid", "?")) + ".</p><br/>"
                    + "<anchor text=\"Close\" href=\"Close\"/></body>";
            default:
                return HEAD + "<b>Unknown page</b><br/><p>" + esc(a) + "</p><br/><a href=\"a=welcome\">Back</a></body>";
        }
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    // ---------------------------------------------------------------- game socket
    static final class Conn extends Thread {
        final Socket sock;
        final int no;
        byte[] key;
        boolean keyOut, closed, loggedIn, promptOpen;
        int userId, heroId, time = 1, pingId, heroX = 120, heroY = 160, petX = 90, petY = 160, fires;
        String nick = "Guest";
        final Map<Integer, Long> pings = new HashMap<>();

        Conn(Socket s, int no) { sock = s; this.no = no; setDaemon(true); }

        synchronized void send(String what, Out body) {
            byte[] b = body.bytes();
            if (keyOut && key != null) for (int i = 0; i < b.length; i++) b[i] ^= key[i % key.length];
            try {
                OutputStream o = sock.getOutputStream();
                o.write(header(b.length));
                o.write(b);
                o.flush();
                log("GAME -> " + what);
            } catch (IOException e) {
                closed = true;
            }
        }

        void say(String text) { send("8 say " + text.replace("\n", "\\n"), new Out().v(8).s(text)); }
        void chat(String from, String text) { send("29 chat " + from + ": " + text, new Out().v(29).s(from).s(text)); }

        public void run() {
            log("GAME connection " + no + " from " + sock.getRemoteSocketAddress());
            Thread pinger = new Thread(() -> {
                for (int i = 0; i < 100000 && !closed; i++) {
                    try { Thread.sleep(5000); } catch (InterruptedException e) { return; }
                    if (heroId != 0 && !closed) {
                        int id = ++pingId;
                        pings.put(id, System.currentTimeMillis());
                        send("18 ping " + id, new Out().v(18).v(id).v((int) (System.currentTimeMillis() % 1000000)));
                    }
                }
            });
            pinger.setDaemon(true);
            pinger.start();
            try (sock) {
                InputStream in = new BufferedInputStream(sock.getInputStream());
                for (long n = 0; n < Long.MAX_VALUE && !closed; n++) {
                    int b0 = in.read();
                    if (b0 < 0) break;
                    int len = b0 & 0x7f, mul = 64, b = b0;
                    for (int i = 0; (b & 0x80) != 0 && i < 3; i++) {
                        b = in.read();
                        if (b < 0) throw new EOFException();
                        len += (b & 0x7f) * mul;
                        mul *= 128;
                    }
                    if (len > 1 << 20) throw new IOException("frame too long " + len);
                    byte[] body = in.readNBytes(len);
                    if (body.length < len) break;
                    if (keyOut)
                        for (int i = 0; i < body.length; i++) body[i] ^= key[i % key.length];
                    try {
                        handle(new In(body));
                    } catch (RuntimeException e) {
                        log("GAME <- bad packet " + hex(body, 40) + " (" + e + ")");
                    }
                }
            } catch (IOException e) {
                log("GAME connection " + no + ": " + e.getMessage());
            }
            closed = true;
            pinger.interrupt();
            log("GAME connection " + no + " closed");
        }

        void handle(In p) {
            int cmd = p.v();
            switch (cmd) {
                case 11: {
                    String dev = p.s(), ver = p.s(), lng = p.s(), plat = p.s(), proj = p.s();
                    log("GAME <- 11 init device=" + dev + " version=" + ver + " lang=" + lng + " platform=" + plat
                        + " project=" + proj);
                    key = new byte[8];
                    new Random().nextBytes(key);
                    Out o = new Out().v(9).v(key.length);
                    for (byte k : key) o.v(k & 0xff);
                    send("9 key " + hex(key, 8), o);
                    keyOut = true;
                    break;
                }
                case 1: {
                    userId = p.v();
                    String pass = p.s();
                    int w = p.v(), h = p.v(), depth = p.v();
                    String lng = p.s(), imei = p.s(), plat = p.s();
                    log("GAME <- 1 login user=" + userId + " pass=" + pass + " screen=" + w + "x" + h + "x" + depth
                        + " lang=" + lng + " imei=" + imei + " platform=" + plat);
                    String want = PASSWORDS.get(userId);
                    if (want != null && !want.equals(pass)) {
                        send("2 login refused", new Out().v(2).v(-1).v(0).v(0).s("Wrong password for user " + userId));
                        break;
                    }
                    loggedIn = true;
                    nick = want != null ? "User" + userId : "Guest" + no;
                    heroId = HERO_BASE + no % 800;
                    send("24 world game", new Out().v(24).s("game"));
                    send("2 login ok player=" + heroId, new Out().v(2).v(heroId).v(heroX).v(heroY).s("sid" + no + "x" + heroId));
                    send("14 status 0", new Out().v(14).v(0));   // the loading screen counts the objects in
                    create(heroId, 11, heroX, heroY, 100);
                    create(OTHER_PLAYER, 14, 190, 140, 150);   // drawn half as large again
                    create(PET, 13, petX, petY, 100);
                    int[][] ga = {{0, -30}, {-30, 0}, {30, 0}, {0, 30}};   // a pad below the hero: ga2 up, ga4, ga6, ga8
                    for (int i = 0; i < 4; i++) create(NPC_BASE + 11 + i, 19 + i, 150 + ga[i][0], 225 + ga[i][1], 100);
                    send("14 status 1", new Out().v(14).v(1));
                    break;
                }
                case 14: {
                    int st = p.v();
                    log("GAME <- 14 status " + st);
                    if (st == 1 && loggedIn) {
                        send("25 show world game", new Out().v(25).s("game"));
                        chat(":", ":setnick " + nick);
                        chat(":", ":UINFO " + uinfo(nick, "You") + "&" + uinfo("Bob", "Bob") + "&" + uinfo("Ann", "Ann"));
                        chat(":", ":setsmiles :) 30 :( 31 ;) 32");
                        chat("Bob", "Hello " + nick + " :) Type help in the chat.");
                        say("cmd_action_menu +-1 5 Wave 28 wave|+-1 6 Jump 28 jump");
                        daemon(() -> {   // a reaction test starts by itself a while after login
                            try { Thread.sleep(15000); } catch (InterruptedException e) { return; }
                            if (!closed) startGa();
                        });
                    }
                    break;
                }
                case 6: {
                    int x = p.v(), y = p.v(), vx = p.v(), vy = p.v();
                    p.v(); p.v();
                    int t = p.more() ? p.v() : 0;
                    log("GAME <- 6 position " + x + " " + y + " speed " + vx + " " + vy + " t=" + t);
                    heroX = x; heroY = y;
                    send("4 move hero " + x + " " + y, new Out().v(4).v(heroId).v(time++).v(x).v(y).v(x).v(y).none().none());
                    int tx = x - 30, ty = y;
                    send("4 move pet to " + tx + " " + ty, new Out().v(4).v(PET).v(time++).v(petX).v(petY).v(tx).v(ty).none().none());
                    petX = tx; petY = ty;
                    break;
                }
                case 7: {
                    int param = p.v(), x = p.v(), y = p.v(), tx = p.v(), ty = p.v();
                    String text = p.more() ? p.s() : "";
                    if (param == GA_FIRE_ID) {
                        log("GAME <- 7 reaction test results (fire id " + param + "): \"" + text + "\" (first index, then ms per "
                            + "prompt: -1 wrong, 0 timed out)");
                        break;
                    }
                    log("GAME <- 7 action " + param + " at " + x + " " + y + " target " + tx + " " + ty + " text=\"" + text + "\"");
                    if (param == 88) {   // the drag object let go: remove it (the client's drag object id is 18000)
                        send("5 remove drag object", new Out().v(5).v(18000));
                        break;
                    }
                    fires++;
                    send("21 label on hero", new Out().v(21).v(heroId).v(1).s("Action " + param + "!").v(0).v(-24).v(0).v(9)
                        .v(-1).v(255).v(255).v(255).v(1500));
                    send("22 state pet " + (fires % 2), new Out().v(22).v(PET).v(fires % 2));
                    say("set " + heroId + " Label You (" + fires + ")");
                    break;
                }
                case 8: log("GAME <- 8 text \"" + p.s().replace("\n", "\\n") + "\""); break;
                case 10: onChat(p.s()); break;
                case 13: {
                    int ch = p.v();
                    String t = p.s();
                    log("GAME <- 13 prompt answer channel " + ch + " \"" + t + "\"");
                    if (!promptOpen) onChat(t);
                    else chat("Bob", "You answered: " + t);
                    promptOpen = false;
                    break;
                }
                case 15: log("GAME <- 15 animation " + p.v() + " " + p.v()); break;
                case 16: log("GAME <- 16 object " + p.v() + " position " + p.v() + " " + p.v() + " world " + p.s()); break;
                case 17: log("GAME <- 17 screen size " + p.v() + "x" + p.v()); break;
                case 18: {
                    int id = p.v(), t = p.more() ? p.v() : 0;
                    Long sent = pings.remove(id);
                    log("GAME <- 18 ping answer " + id + " t=" + t + (sent == null ? "" : " rtt=" + (System.currentTimeMillis() - sent) + "ms"));
                    break;
                }
                default: log("GAME <- " + cmd + " (not known) " + hex(p.d, 40));
            }
        }

        /** The reaction test (AnalyticsTracker): settings, then the sequence of prompts; results come back as 7. */
        void startGa() {
            say("ga delayok 1500\ndelayerr 800\ninterval 4000\nanimok 600\ntimeout 2500\nfireid " + GA_FIRE_ID);
            say("gastart 2468");
            chat("Bob", "Reaction test: answer each prompt by key 2/4/6/8 or a tap on it.");
        }

        void create(int id, int type, int x, int y, int scale) {
            Out o = new Out().v(3).v(id).v(type).v(x).v(y).v(scale).v(scale).v(0).v(0).v(0).v(0);
            send("3 create " + id + " type " + type + " at " + x + " " + y, o);
        }

        void onChat(String t) {
            log("GAME <- 10 chat \"" + t + "\"");
            String w = t.trim().toLowerCase();
            if (w.startsWith("say ")) { say(t.trim().substring(4)); return; }   // any text command, e.g. "say stat on"
            switch (w) {
                case "ga": startGa(); return;
                case "gastop": say("gastop"); return;
                case "prompt":
                    promptOpen = true;
                    send("12 prompt", new Out().v(12).v(0).s("Your name?").s("").v(0).v(0));   // title, prefilled text
                    return;
                case "shake": send("23 shake", new Out().v(23).v(1).v(10).v(6).v(6).v(60).v(20)); return;
                case "page": say("show a=welcome"); return;
                case "hide": send("28 hide pet", new Out().v(28).v(PET).v(0)); return;
                case "show": send("28 show pet", new Out().v(28).v(PET).v(1)); return;
                case "cam": send("27 camera lock", new Out().v(27).v(1)); return;
                case "uncam": send("27 camera unlock", new Out().v(27).v(2)); return;
                case "link": send("20 link pet to hero", new Out().v(20).v(PET).v(heroId).v(-30).v(0)); return;
                case "unlink": send("20 unlink pet", new Out().v(20).v(PET).v(0).v(0).v(0)); return;
                case "sprite":
                    send("21 sprite on pet", new Out().v(21).v(PET).v(0).s("Pet").v(13).v(0).v(-20).v(0));
                    return;
                case "menu": say("cmd_action_menu +-1 7 Dance 28 dance"); return;
                case "stat": say("stat get"); return;
                case "bye": send("5 remove pet", new Out().v(5).v(PET)); return;
                case "drag":   // a drag object (type 28) carrying the pet; let go, it comes back as action 88
                    send("21 drag object", new Out().v(21).v(PET).v(0).s("28 0 0 88").v(0).v(0).v(0).v(20));
                    return;
                case "smiles": chat(":", ":setsmiles :) 30 :( 31 ;) 32"); return;
                case "help":
                    chat("Bob", "Words: ga gastop prompt shake page hide show cam uncam link unlink sprite menu stat bye smiles");
                    return;
            }
            chat(nick, t);
            chat("Bob", "Bob heard: " + t);
        }
    }

    /** A :UINFO entry "base64(xor(title));base64(nick);x y transform imageId" as TextBlock2 reads it. */
    static String uinfo(String nick, String title) {
        String k = "PWxOrKeYpwXoRkEy";
        StringBuilder x = new StringBuilder();
        for (int i = 0; i < title.length(); i++) x.append((char) (title.charAt(i) ^ k.charAt(i % k.length())));
        Base64.Encoder e = Base64.getEncoder();
        return e.encodeToString(x.toString().getBytes(U8)) + ";" + e.encodeToString(nick.getBytes(U8)) + ";2 2 0 14";
    }

    // ---------------------------------------------------------------- fast channel (datagrams)
    static void serveFast(DatagramSocket ds) {
        byte[] buf = new byte[4096];
        for (long n = 0; n < Long.MAX_VALUE; n++) {
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            try { ds.receive(dp); } catch (IOException e) { return; }
            byte[] d = Arrays.copyOf(dp.getData(), dp.getLength());
            String what = "";
            try {   // a frame: header, object id, then the command and its fields XORed with the socket's key
                In in = new In(d);
                while (in.p < 3 && (d[in.p] & 0x80) != 0) in.p++;
                in.p++;
                int obj = in.v();
                Conn c = lastConn;
                if (c != null && c.key != null && obj != 0)   // object 0: sent at connect, before the key
                    for (int i = in.p, k = 0; i < d.length; i++, k++) d[i] ^= c.key[k % c.key.length];
                int cmd = in.v();
                what = " object " + obj + " command " + cmd;
                for (int i = 0; i < 8 && in.more(); i++) what += " " + in.v();
            } catch (RuntimeException e) { }
            log("FAST <- datagram " + dp.getLength() + " bytes " + hex(Arrays.copyOf(dp.getData(), dp.getLength()), 24) + what);
        }
    }

    // ---------------------------------------------------------------- main
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, U8));   // the log is UTF-8
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        int gamePort = args.length > 1 ? Integer.parseInt(args[1]) : 7770;
        int fastPort = args.length > 2 ? Integer.parseInt(args[2]) : 7771;
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        defineWorld();
        ServerSocket http = new ServerSocket(httpPort, 50, lo);
        ServerSocket game = new ServerSocket(gamePort, 50, lo);
        DatagramSocket fast = new DatagramSocket(new InetSocketAddress(lo, fastPort));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> log("stand-in server stopped")));
        daemon(() -> {
            for (long n = 0; n < Long.MAX_VALUE; n++) {
                try {
                    Socket s = http.accept();
                    daemon(() -> serveHttp(s));
                } catch (IOException e) { return; }
            }
        });
        daemon(() -> {
            for (int n = 1; n < Integer.MAX_VALUE; n++) {
                try {
                    Conn c = new Conn(game.accept(), n);
                    lastConn = c;
                    c.start();
                } catch (IOException e) { return; }
            }
        });
        daemon(() -> serveFast(fast));
        log("stand-in server: HTTP proxy 127.0.0.1:" + httpPort + ", game socket 127.0.0.1:" + gamePort
            + ", fast channel udp 127.0.0.1:" + fastPort + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }
}
