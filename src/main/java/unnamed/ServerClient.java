/*
 * Requests are built in two steps. An op method such as login or loadTop fills the static form
 * body through begin and add, then flush marks it pending, and the next run() takes it under LOCK
 * and sends it. run reports through NetworkState's status: 1 while sending, 2 once the reply is
 * parsed, -1 on failure with lastError set, and 0 when nothing was queued or the request was
 * cancelled. serial ties each reply to its request, so a cancel during the transfer makes run drop
 * the reply. Every field is static, so the constructor only records the game id that begin sends.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

// Lemon Live client: one prepared request at a time, sent by run() as an HTTP POST
// (form fields), answered with "key=value" lines that fill NetworkState.
public final class ServerClient {
    public static String lastError = "";
    public static String messageText = "";
    // session id (0: not logged in) and user id on the server
    public static int sessionId = 0;
    public static int userId = 0;
    private static final String HEX = "0123456789ABCDEF";
    private static final Object LOCK = new Object();
    private static String url;
    private static int gameId;
    private static StringBuffer body;
    private static String imageUrl;
    /**
     * Set by flush or fetchAvatar and cleared by run or cancel; run sends nothing unless it is
     * set.
     */
    private static boolean pending;
    /**
     * Incremented by cancel; run compares the value it started with against the current one to
     * drop results of cancelled requests.
     */
    private static int serial;
    /**
     * The connection run is using, kept so that cancel can close it from another thread.
     */
    private static HttpConnection connection;
    /**
     * Leaderboard lines from the latest reply's 'row' keys, each in the form 'rank|name|score'.
     */
    private static Vector rows = new Vector();
    private static String avatarUrl;
    private static Image avatar;
    private static String lastNick = "";
    private static String lastPass = "";

    public ServerClient(int gameId) {
        ServerClient.gameId = gameId;
    }

    // The URL given by the game is used unless the system property "lemonlive.url" is set
    public static void setUrl(String defaultUrl) {
        String value = null;
        try {
            // getProperty can throw a SecurityException; any failure just means the default URL is
            // used.
            value = System.getProperty("lemonlive.url");
        } catch (Throwable t) {
        }
        // An empty property counts as unset.
        url = value != null && value.length() > 0 ? value : defaultUrl;
    }

    private static void begin(String op) {
        // A form request clears any prepared image download, so run posts instead of fetching.
        imageUrl = null;
        // Every request carries game and op; sid is added only while logged in, since 0 means no
        // session.
        body = new StringBuffer("game=").append(gameId).append("&op=").append(op);
        if (sessionId != 0) {
            body.append("&sid=").append(sessionId);
        }
    }

    private static void add(String key, String value) {
        body.append('&').append(key).append('=');
        // A null value still sends the key, with an empty value.
        if (value == null) {
            return;
        }
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (IOException e) {
            bytes = value.getBytes();
        }
        // Percent-encodes the UTF-8 bytes and keeps only letters, digits and -_.* as they are; for
        // example, a space becomes %20 and the two bytes C3 A9 become %C3%A9.
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 255;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.' || c == '*') {
                body.append((char) c);
            } else {
                body.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
            }
        }
    }

    public static void login(String nick, String pass) {
        // an empty nick (automatic re-login after an expired session) reuses the last account
        if (nick == null || nick.length() == 0) {
            nick = lastNick;
            pass = lastPass;
        }
        // Stored so that a later empty-nick login can repeat this account.
        lastNick = nick;
        lastPass = pass;
        begin("login");
        add("nick", nick);
        add("pass", pass);
    }

    public static void register(String nick, String pass, String mail) {
        // Registering also remembers the account for automatic re-login.
        lastNick = nick;
        lastPass = pass;
        begin("register");
        add("nick", nick);
        add("pass", pass);
        add("mail", mail);
    }

    public static void submitScore(int score, int a, int b, String achievements, String data) {
        begin("submit");
        add("score", String.valueOf(score));
        add("a", String.valueOf(a));
        add("b", String.valueOf(b));
        add("ach", achievements);
        add("data", data);
    }

    public static void loadTop(int from, int to) {
        begin("top");
        add("from", String.valueOf(from));
        add("to", String.valueOf(to));
    }

    public static void loadPage(int from, int to) {
        begin("page");
        add("from", String.valueOf(from));
        add("to", String.valueOf(to));
    }

    public static void fetchRanks() {
        begin("around");
    }

    // my profile
    public static void fetchProfile() {
        avatar = null;
        avatarUrl = null;
        begin("profile");
    }

    // another player's profile
    public static void fetchPlayer(String nick) {
        avatar = null;
        avatarUrl = null;
        begin("player");
        add("nick", nick);
    }

    // downloads the avatar named by the last profile (sent without flush)
    public static void fetchAvatar() {
        // Clearing body sends run down the image branch, which opens avatarUrl for reading and
        // turns the bytes into an Image.
        body = null;
        imageUrl = avatarUrl;
        // pending is set here directly; nothing is queued when no avatar URL was received.
        pending = imageUrl != null;
    }

    // password reminder
    public static void remindPassword(String nick) {
        begin("remind");
        add("nick", nick);
    }

    public static void fetchCoins() {
        begin("coins");
    }

    public static void fetchLevels() {
        // Sends the same 'coins' request as fetchCoins.
        fetchCoins();
    }

    public static void flush() {
        // Nothing is queued when neither a form nor an image URL was prepared.
        pending = body != null || imageUrl != null;
    }

    public static void cancel() {
        HttpConnection c;
        synchronized (LOCK) {
            // Incrementing serial marks any request already running as stale, so its reply or
            // error resets status to 0 instead of being reported.
            ++serial;
            pending = false;
            c = connection;
        }
        // The connection is closed after leaving the lock.
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    public static boolean isConnected() {
        return sessionId != 0;
    }

    public static boolean isFieldSet(int id) {
        String value = getField(id);
        // A field counts as set unless it is absent, empty or exactly "0".
        return value.length() > 0 && !value.equals("0");
    }

    public static String getField(int id) {
        return NetworkState.getField(id);
    }

    public static boolean isAvatarPending() {
        // True after a profile reply named an avatar and before its image has arrived.
        return avatarUrl != null && avatar == null;
    }

    public static Image getAvatar() {
        return avatar;
    }

    public static boolean hasMessage() {
        return messageText != null && messageText.length() > 0;
    }

    public static void refreshList() {
        // The list always receives 20 entries. A missing or malformed row (fewer than two '|' or
        // an empty rank) shows '-' in all three columns. Because the split uses the first and last
        // bars, '3|x|y|1200' gives rank 3, name 'x|y' and score 1200.
        String[] ranks = new String[20];
        String[] names = new String[20];
        String[] scores = new String[20];
        for (int i = 0; i < 20; i++) {
            ranks[i] = "-";
            names[i] = "-";
            scores[i] = "-";
            if (i < rows.size()) {
                String row = (String) rows.elementAt(i);
                int first = row.indexOf('|');
                int last = row.lastIndexOf('|');
                if (first > 0 && last > first) {
                    ranks[i] = row.substring(0, first);
                    names[i] = row.substring(first + 1, last);
                    scores[i] = row.substring(last + 1);
                }
            }
        }
        LemonLiveScreen.list.setItems(ranks, names, scores, new int[3], 16);
        // Missing or non-numeric paging fields fall back to total 0, first 1 and own rank 0.
        LemonLiveScreen.pageTotal = toInt(NetworkState.getField("total"), 0);
        LemonLiveScreen.pageStart = toInt(NetworkState.getField("first"), 1);
        LemonLiveScreen.myRank = toInt(NetworkState.getField("me"), 0);
    }

    private static int toInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    public void run() {
        int id;
        String target;
        String form;
        synchronized (LOCK) {
            // With nothing queued, status is reset to 0 and the network is not touched.
            if (!pending) {
                NetworkState.reset((byte) 0);
                return;
            }
            pending = false;
            id = serial;
            target = imageUrl;
            // The request is copied under the lock, so a new request prepared during the transfer
            // does not change what this one sends.
            form = body == null ? null : body.toString();
        }
        messageText = "";
        // Status 1 marks the request as in progress; reset also drops the previous reply's fields.
        NetworkState.reset((byte) 1);
        HttpConnection c = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            if (target == null) {
                c = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
                // Published so that cancel can close it.
                connection = c;
                byte[] data = form.getBytes("UTF-8");
                c.setRequestMethod(HttpConnection.POST);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.setRequestProperty("Content-Length", String.valueOf(data.length));
                out = c.openOutputStream();
                out.write(data);
                out.close();
                // Set to null so the finally block does not close the stream again.
                out = null;
            } else {
                c = (HttpConnection) Connector.open(target, Connector.READ, true);
                connection = c;
            }
            int code = c.getResponseCode();
            // Any status other than 200 becomes an exception, ending in status -1 with the code
            // and message in lastError.
            if (code != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + c.getResponseMessage());
            }
            in = c.openInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            int n;
            // Reads until read returns -1 (or 0), buffering the whole reply before it is parsed.
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            byte[] reply = buffer.toByteArray();
            // A cancel during the transfer changed serial, so the reply is discarded and status
            // goes back to 0.
            if (id != serial) {
                NetworkState.reset((byte) 0);
                return;
            }
            if (target != null) {
                avatar = Image.createImage(reply, 0, reply.length);
                // Image replies carry no code line, so a response code is set here for callers
                // that check it.
                NetworkState.responseCode = "9";
            } else {
                parse(new String(reply, "UTF-8"));
            }
            // Status 2 is set only after the reply was handled without throwing.
            NetworkState.setStatus((byte) 2);
        } catch (Exception e) {
            if (id != serial) {
                NetworkState.reset((byte) 0);
            } else {
                String detail = e.getMessage();
                // Failures of the current request end here with status -1, including a reply
                // without a numeric code.
                lastError = "Could not connect to Lemon Live (" + url + "): " + (detail == null ? e.toString() : detail);
                NetworkState.reset((byte) -1);
            }
        } finally {
            connection = null;
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
            try {
                if (c != null) {
                    c.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private static void parse(String text) throws IOException {
        // Rows from an earlier reply are discarded even if this reply has none.
        rows.removeAllElements();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            start = end + 1;
            // Accepts CRLF as well as LF line ends.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            int eq = line.indexOf('=');
            // Lines without '=' or with an empty key are skipped.
            if (eq <= 0) {
                continue;
            }
            String key = line.substring(0, eq);
            String value = line.substring(eq + 1);
            if (key.equals("code")) {
                NetworkState.responseCode = value;
            } else if (key.equals("msg")) {
                messageText = value;
            } else if (key.equals("sid")) {
                sessionId = toInt(value, 0);
            } else if (key.equals("uid")) {
                userId = toInt(value, 0);
            } else if (key.equals("relogin")) {
                NetworkState.relogin = value.equals("1");
            } else if (key.equals("avatar")) {
                avatarUrl = value.length() > 0 ? value : null;
            } else if (key.equals("row")) {
                rows.addElement(value);
            } else {
                // Any other key is stored for getField; for example, 'total=57' is read by
                // refreshList's paging.
                NetworkState.fields.put(key, value);
            }
        }
        if (NetworkState.responseCode == null) {
            throw new IOException("the server's reply has no code");
        }
        // A reply is valid only with an integer code; parseInt throws otherwise and run reports an
        // error. Fields parsed before that point, such as sid, are already applied.
        Integer.parseInt(NetworkState.responseCode);
    }
}
