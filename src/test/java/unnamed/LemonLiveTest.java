/*
 * Runs lemonlive.LemonLiveServer as the handler of a local HttpServer on a free port, points the
 * game at it through the lemonlive.url property, and drives the online screen by keys while
 * reading LemonLiveScreen's private fields through GameScreen2.menu by reflection. The first four
 * tests run in name order and depend on each other: a registers adgjp, b logs out and back in, c
 * switches profile slots, and d points the game at a socket that never answers. The last three
 * check fonts, text loading, the form fields and the ranking list without the server.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameDriver.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Lemon Live against the stand-in server, keyed through GameScreen2 state 22; fonts and texts it draws. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LemonLiveTest {
    static String url;

    @BeforeClass
    public static void up() throws Exception {
        // The server class is reached by reflection and built with a null File.
        Constructor<?> c = Class.forName("lemonlive.LemonLiveServer").getDeclaredConstructor(java.io.File.class);
        c.setAccessible(true);
        // Port 0 lets the system choose a free port, read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpHandler) c.newInstance((Object) null));
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/status/feed.php";
        // The game reads this property for its requests; test d changes it later.
        System.setProperty("lemonlive.url", url);
        start();
        waitState(2, 60000);
        press(SOFT_RIGHT);
        waitState(3, 10000);
        // Fire is pressed until state 4 comes up, at most 50 times.
        for (int i = 0; i < 50 && GameScreen2.currentState != 4; i++) press(FIRE);
        waitState(4, 10000);
    }

    static String post(String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        // The \A delimiter makes next() return the whole reply.
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    static String field(String reply, String key) {
        // Replies hold one key=value per line; a missing key gives null.
        for (String l : reply.split("\n")) if (l.startsWith(key + "=")) return l.substring(key.length() + 1);
        return null;
    }

    static void account(String nick, int score) throws Exception {
        // Registers a nick and submits a score with the sid the register reply gives.
        post("op=submit&score=" + score + "&sid=" + field(post("op=register&pass=x&mail=r@x.y&nick=" + nick), "sid"));
    }

    static Object get(String name) throws Exception {
        // GameScreen2.menu holds the LemonLiveScreen whose field is read.
        Field m = GameScreen2.class.getDeclaredField("menu"), f = LemonLiveScreen.class.getDeclaredField(name);
        m.setAccessible(true);
        f.setAccessible(true);
        return f.get(m.get(game));
    }

    static int sta() throws Exception {
        return (Byte) get("sta");
    }

    /** The dialog on screen, or null. */
    static String dialog() throws Exception {
        return (Boolean) get("showRecord") ? (String) get("message") : null;
    }

    static void until(Callable<Boolean> ok, String what) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!ok.call()) {
            // Fails after 20 s, reporting screen, dialog and last client error.
            if (System.currentTimeMillis() > end) fail(what + ": screen " + sta() + ", dialog " + dialog() + ", error " + ServerClient.lastError);
            sleep(20);
        }
    }

    /** Waits for screen s, and if text is given for a dialog holding it. */
    static void waitSta(int s, String text) throws Exception {
        until(() -> sta() == s && (text == null || dialog() != null && dialog().contains(text)), s + " " + text);
    }

    /** Types on the keypad at once, so that a repeated digit cycles its letters ("1111" gives '@'). */
    static void type(String digits) {
        for (char c : digits.toCharArray()) {
            canvas.keyPressed(c);
            // No pause between keys, unlike press.
            canvas.keyReleased(c);
        }
        sleep(200);
    }

    static String[] store(String... keys) {
        return RecordStore2.read("Live", keys);
    }

    /** From a dialog over menu 8, opens the log in form (fields kept) and sends the password with its last letter replaced. */
    static void logIn(String last) throws Exception {
        press(FIRE, 3);
        waitSta(5, null);
        press(DOWN);
        press(LEFT);
        type(last);
        press(SOFT_LEFT);
    }

    @Test
    public void a_registerUploadRankTopAndProfile() throws Exception {
        // Two accounts so the new player ranks 2 of 3 with score 500.
        account("Adgjm", 900);
        account("Lowest", 100);
        Game.score = 500;
        press(DOWN, 3);
        press(FIRE);
        waitState(22, 10000);
        waitSta(8, null);
        press(FIRE);
        waitSta(1, null);
        press(DOWN);
        press(FIRE);
        waitSta(7, null);
        // Nick, password and mail are typed into three fields in turn.
        type("23456");
        press(DOWN);
        type("89");
        press(DOWN);
        type("211113");
        press(SOFT_LEFT);
        // A data charges notice comes first.
        waitSta(-1, "Data charges");
        press(FIRE);
        // adgjm counts as taken because of the Adgjm account, so the nick check ignores case.
        waitSta(7, "adgjm is already taken");
        press(FIRE);
        press(LEFT);
        // LEFT erases the last letter and "7" replaces it, giving adgjp.
        type("7");
        press(SOFT_LEFT);
        waitSta(9, "(adgjp) registered");
        press(FIRE);
        // The record store "Live" keeps the nick and the typed password.
        assertArrayEquals(new String[]{"adgjp", "tw"}, store("p1", "u1"));
        String me = post("op=player&nick=adgjp");
        // The server holds the uploaded 500 for the new player.
        assertEquals("500", field(me, "66"));
        assertEquals("1", field(me, "64"));

        press(DOWN);
        press(FIRE);
        waitSta(11, null);
        // pageTotal is 3 and row 0 is the player's own entry, rank 2 with 500.
        assertEquals(3, LemonLiveScreen.pageTotal);
        assertArrayEquals(new String[]{"2", "adgjp", "500"}, LemonLiveScreen.list.getSelectedRow(0));
        press(UP, 2);
        press(LEFT);
        press(FIRE);
        waitSta(11, null);
        // UP, LEFT and fire switch the ranking to focus 2, whose first row is the top player.
        assertEquals(2, LemonLiveScreen.focus);
        assertArrayEquals(new String[]{"1", "Adgjm", "900"}, LemonLiveScreen.list.getSelectedRow(0));
        press(DOWN, 3);
        press(FIRE);
        // Moving past the last row and pressing fire gives a "No player here" dialog.
        waitSta(11, "No player here");
        press(FIRE);
        press(UP, 3);
        press(FIRE);
        // Back on a player row, fire opens a popup with that player's profile.
        until(() -> (Boolean) get("promptVisible") && (Byte) get("indReg") == 1, "player popup");
        assertEquals("Adgjm", ((String[]) get("profileInfo"))[0]);
        press(FIRE);
        press(SOFT_RIGHT);
        waitSta(9, null);

        press(FIRE);
        waitSta(10, null);
        String[] info = (String[]) get("profileInfo");
        assertEquals("adgjp", info[0]);
        assertEquals("500", info[2]);
        // The own profile (screen 10) shows the rank among all players.
        assertEquals("You are 2 of 3 players.", info[7]);
        press(SOFT_RIGHT);
        waitSta(9, null);
    }

    @Test
    public void b_logOutRemindRefuseWrongPasswordLogInRestores() throws Exception {
        press(UP);
        press(FIRE);
        waitSta(9, "Log out?");
        press(SOFT_LEFT);
        waitSta(8, null);
        // Logging out clears score and sets the stored nick back to "Player-1".
        assertEquals(0, Game.score);
        assertArrayEquals(new String[]{"Player-1"}, store("p1"));
        press(FIRE);
        press(FIRE);
        waitSta(5, null);
        press(DOWN, 2);
        press(SOFT_LEFT);
        // The reminder masks the mail address.
        waitSta(8, "reminder for adgjp was sent to a***@d");
        logIn("8");
        // The password with a wrong last letter is refused and score stays 0; the right one
        // restores 500 and the stored login.
        waitSta(8, "Wrong password for adgjp");
        assertEquals(0, Game.score);
        logIn("9");
        waitSta(9, null);
        assertEquals(500, Game.score);
        assertArrayEquals(new String[]{"adgjp", "tw"}, store("p1", "u1"));
    }

    @Test
    public void c_profileSlotsKeepTheirOwnAccountAndProgress() throws Exception {
        press(DOWN, 2);
        press(FIRE);
        waitSta(0, null);
        press(DOWN);
        press(FIRE);
        // Slot 2 is a new profile with score 0; choosing slot 1 again brings back adgjp and its
        // 500.
        waitSta(0, "Welcome Player-2!");
        press(FIRE);
        waitState(4, 10000);
        assertEquals(0, Game.score);
        press(FIRE);
        waitState(22, 10000);
        waitSta(8, null);
        press(DOWN, 2);
        press(FIRE);
        waitSta(0, null);
        press(FIRE);
        waitSta(0, "Welcome adgjp!");
        press(FIRE);
        waitState(4, 10000);
        assertEquals(500, Game.score);
    }

    @Test
    public void d_silentServerCancelsAndDownServerGivesError() throws Exception {
        // A listening socket that never accepts or answers: connections wait in its backlog and
        // requests get no reply.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        System.setProperty("lemonlive.url", "http://127.0.0.1:" + silent.getLocalPort() + "/status/feed.php");
        press(FIRE);
        waitState(22, 10000);
        waitSta(9, null);
        press(FIRE);
        waitSta(-1, null);
        sleep(1500);
        // After 1.5 s the screen is still waiting (-1).
        assertEquals(-1, sta());
        press(SOFT_RIGHT);
        waitSta(9, null);
        // Soft right cancels the wait, and the request thread must end before the socket closes.
        until(() -> !(Boolean) get("threadStarted"), "request thread released");
        silent.close();
        sleep(500);
        assertEquals(9, sta());
        press(FIRE);
        waitSta(2, null);
        // With the socket closed the connection fails and lastError says so.
        assertTrue(ServerClient.lastError, ServerClient.lastError.startsWith("Could not connect to Lemon Live"));
        press(SOFT_RIGHT);
        waitSta(9, null);
        press(SOFT_RIGHT);
        waitState(4, 10000);
    }

    @Test
    public void e_shippedFontsMeasureAndDrawEveryPrintableChar() {
        for (String name : new String[]{"big", "blue", "small", "smallB"}) {
            BitmapFont f = new BitmapFont("/res/" + name + ".ssf");
            assertTrue(name, f.getHeight() > 4 && f.getLineHeight() >= f.getHeight());
            char[] all = new char[94];
            int sum = 0;
            for (int i = 0; i < 94; i++) {
                // Each printable ASCII char, codes 33 to 126, has a positive width.
                int w = f.textWidth(new char[]{all[i] = (char) (33 + i)});
                assertTrue(name + " " + all[i], w > 0);
                sum += w;
            }
            // Spacing is added only between chars: 94 widths plus 93 gaps.
            assertEquals(name, sum + 93 * f.getCharSpacing(), f.textWidth(all));
            Image img = Image.createImage(40, 30);
            Graphics g = img.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 40, 30);
            f.drawString(g, "W", 20, 0, Graphics.TOP | Graphics.HCENTER);
            int[] px = new int[1200];
            img.getRGB(px, 0, 40, 0, 0, 40, 30);
            int lit = 0;
            for (int p : px) lit += (p & 0xFFFFFF) != 0 ? 1 : 0;
            assertTrue(name + " draws nothing", lit > 5);
        }
    }

    @Test
    public void f_textFilesLoadOneIdPerLine() {
        // A leading byte order mark is dropped, "\r\n" and "\n" both end lines, an escaped
        // backslash-n becomes a newline and empty lines are kept.
        assertArrayEquals(new String[]{"a", "b\nc", "", "d"}, TextLoader.split("\uFEFFa\r\nb\\nc\n\nd"));
        // A missing file gives an empty array.
        assertEquals(0, TextLoader.load("/res/none.lang").length);
        String[] live = TextLoader.load("/res/TxtLemonLive.lang");
        assertEquals(105, live.length);
        assertEquals("Player-", live[2]);
        assertEquals("", live[3]);
        assertEquals("Log out", live[104]);
        assertTrue(TextLoader.load("/res/txt.lang")[37].startsWith("HOW TO PLAY\nHold 5"));
        // gk.lang has two lines per level.
        assertEquals(2 * Game.levelCount, TextLoader.load("/res/gk.lang").length);
    }

    /** The form fields and the ranking list as LemonLiveScreen keys and draws them, in its font. */
    @Test
    public void g_formFieldsAndRankingList() {
        BitmapFont f = new BitmapFont("/res/small.ssf");
        TextInput nick = new TextInput(f, 10, 12, false);
        nick.handleKey('2', '2');
        nick.handleKey('z', LEFT);
        nick.handleKey('2', '2');
        nick.handleKey('3', '3');
        // With the LEFT code between presses, the text ends as "ad".
        assertEquals("ad", nick.getText());

        // a password long enough to scroll draws as stars: two of equal-width letters draw alike
        String letters = "abcdefghijklmnopqrstuvwxyz", pair = "";
        // Finds two letters of equal width in this font.
        for (int i = 0; i < 26 && pair.length() < 2; i++) {
            for (int j = i + 1; j < 26 && pair.length() < 2; j++) {
                if (f.textWidth(new char[]{letters.charAt(i)}) == f.textWidth(new char[]{letters.charAt(j)})) pair = "" + letters.charAt(i) + letters.charAt(j);
            }
        }
        assertEquals(2, pair.length());
        TextInput[] pass = new TextInput[2];
        for (int n = 0; n < 2; n++) {
            String c = pair.substring(n, n + 1);
            pass[n] = new TextInput(f, 40, 12, true);
            pass[n].setKeyChars(c, c, c, c, c, c, c, c, c, c);
            // Every key maps to the same letter, and alternating keys 1 and 2 makes each press a
            // new char instead of cycling.
            for (int i = 0; i < 40; i++) pass[n].handleKey(i % 2 == 0 ? '1' : '2', 0);
        }
        // Waits over a second before painting so both fields are painted in the same state.
        sleep(1100);
        int[][] px = new int[2][pass[0].width * pass[0].height];
        for (int n = 0; n < 2; n++) {
            Image img = Image.createImage(pass[n].width, pass[n].height);
            pass[n].paint(img.getGraphics(), 0, 0);
            img.getRGB(px[n], 0, pass[n].width, 0, 0, pass[n].width, pass[n].height);
        }
        // Equal pixels: the letters don't show through.
        assertArrayEquals(px[0], px[1]);

        // a ranking of one player draws; in twenty rows the selected one is drawn where the list centres it
        Image img = Image.createImage(240, 268);
        Graphics g = img.getGraphics();
        ScrollList list = new ScrollList(0, 74, 240, 268, f);
        list.setSize(240, 100);
        list.setPosition(0, 50);
        // The last argument is the row height, 16, which the position check below relies on.
        list.setItems(new String[]{"1"}, new String[]{"Adgjm"}, new String[]{"900"}, new int[3], 16);
        list.paint(g);
        String[] ranks = new String[20], dashes = new String[20];
        for (int i = 0; i < 20; i++) {
            ranks[i] = "" + (i + 1);
            dashes[i] = "-";
        }
        list.setItems(ranks, dashes, dashes, new int[3], 16);
        list.focused = true;
        // Fifteen moves down select the 16th row of 20.
        for (int i = 0; i < 15; i++) list.moveDown();
        // Paints repeatedly so any gradual scrolling settles.
        for (int i = 0; i < 40; i++) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 268);
            list.paint(g);
        }
        int[] column = new int[268];
        img.getRGB(column, 0, 1, 2, 0, 1, 268);
        int top = 50;
        while ((column[top] & 0xFFFFFF) == 0 || (column[top] & 0xFFFFFF) == LemonLiveScreen.borderColors[3]) top++;
        // Expected 50 + (100 - 16) / 2 - 8 = 84.
        assertEquals(50 + (100 - 16) / 2 - 16 / 2, top);
    }
}
