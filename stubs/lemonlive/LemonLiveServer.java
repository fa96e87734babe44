// Stand-in for the game's online score service "Lemon Live" (not part of the game; not the original server).
// A plain JDK HTTP server on 127.0.0.1 that keeps accounts, scores, achievements and save data
// (in memory, or in a file when one is named) and answers the requests of unnamed.ServerClient.
// Start: java -cp target/classes lemonlive.LemonLiveServer <port> [data file]
// The game then needs -Dlemonlive.url=http://127.0.0.1:<port>/status/feed.php
package lemonlive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class LemonLiveServer implements HttpHandler {
    static final class User implements Serializable {
        private static final long serialVersionUID = 1L;
        int id;
        String nick, pass, mail, ach = "", data = "", a = "", b = "";
        long best, created, lastUpload;
        int uploads;
    }

    private final List<User> users = new ArrayList<User>();
    private final Map<Integer, User> sessions = new HashMap<Integer, User>();
    private final Random random = new Random();
    private final File file;

    LemonLiveServer(File file) throws IOException, ClassNotFoundException {
        this.file = file;
        if (file != null && file.exists()) {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                for (Object o : (List<?>) in.readObject()) {
                    users.add((User) o);
                }
            } finally {
                in.close();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java lemonlive.LemonLiveServer <port> [data file]");
            System.exit(2);
        }
        LemonLiveServer service = new LemonLiveServer(args.length > 1 ? new File(args[1]) : null);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0])), 0);
        server.createContext("/", service);
        server.start();
        System.out.println("Lemon Live stand-in: http://127.0.0.1:" + server.getAddress().getPort() + "/status/feed.php ("
                + service.users.size() + " accounts)");
    }

    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            body.write(chunk, 0, n);
        }
        parseForm(new String(body.toByteArray(), "UTF-8"), p);
        StringBuilder out = new StringBuilder();
        int status = 200;
        synchronized (this) {
            if (!answer(p.get("op"), p, out)) {
                status = 400;
                out.setLength(0);
                out.append("unknown request\n");
            }
        }
        System.out.println(p.get("op") + " " + (p.containsKey("nick") ? p.get("nick") : "") + " -> " + out.toString().replace('\n', ' '));
        byte[] reply = out.toString().getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, reply.length);
        OutputStream os = ex.getResponseBody();
        os.write(reply);
        os.close();
    }

    private static void parseForm(String text, Map<String, String> p) throws IOException {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static String line(String text) {
        return text == null ? "" : text.replace('\n', ' ').replace('\r', ' ');
    }

    private boolean answer(String op, Map<String, String> p, StringBuilder out) throws IOException {
        if (op == null) {
            return false;
        }
        String nick = p.containsKey("nick") ? p.get("nick") : "";
        String pass = p.containsKey("pass") ? p.get("pass") : "";
        User me = null;
        try {
            me = sessions.get(Integer.valueOf(p.get("sid")));
        } catch (NumberFormatException e) {
        }
        if (op.equals("register")) {
            out.append("code=3\n");
            String mail = p.containsKey("mail") ? p.get("mail") : "";
            String error = null;
            if (nick.length() < 4 || nick.length() > 10 || !nick.trim().equals(nick) || nick.matches(".*[|=\\p{Cntrl}].*")) {
                error = "A nickname has 4 to 10 characters, without | or =.";
            } else if (find(nick) != null) {
                error = "The nickname " + nick + " is already taken.";
            } else if (pass.length() == 0) {
                error = "Please enter a password.";
            } else if (mail.indexOf('@') < 1 || mail.indexOf('@') == mail.length() - 1) {
                error = "Please enter a valid e-mail address.";
            }
            if (error != null) {
                out.append("5=0\nmsg=").append(line(error)).append('\n');
                return true;
            }
            User u = new User();
            u.id = users.size() + 1;
            u.nick = nick;
            u.pass = pass;
            u.mail = line(mail);
            u.created = System.currentTimeMillis();
            users.add(u);
            save();
            open(u, out);
        } else if (op.equals("login")) {
            out.append("code=0\n");
            User u = find(nick);
            if (u == null) {
                out.append("5=0\nmsg=There is no player named ").append(line(nick)).append(".\n");
            } else if (!u.pass.equals(pass)) {
                out.append("5=0\nmsg=Wrong password for ").append(u.nick).append(".\n");
            } else {
                open(u, out);
            }
        } else if (op.equals("submit")) {
            out.append("code=4\n");
            if (me == null) {
                out.append("relogin=1\n");
                return true;
            }
            long score = number(p.get("score"), 0);
            String data = p.containsKey("data") ? line(p.get("data")) : "";
            if (score < me.best && me.data.length() >= 200) {
                // this phone holds less progress than the account: send the stored save data back
                out.append("5=2\n55=").append(me.data).append('\n');
                return true;
            }
            if (score >= me.best) {
                me.best = score;
                me.ach = p.containsKey("ach") ? line(p.get("ach")) : "";
            }
            me.data = data;
            me.a = line(p.get("a"));
            me.b = line(p.get("b"));
            me.uploads++;
            me.lastUpload = System.currentTimeMillis();
            save();
            out.append("5=1\n");
        } else if (op.equals("top") || op.equals("page")) {
            out.append(op.equals("top") ? "code=1\n" : "code=2\n");
            long from = Math.max(1, number(p.get("from"), 1));
            list((int) from, (int) Math.min(number(p.get("to"), from + 19), from + 19), me, out);
        } else if (op.equals("around")) {
            out.append("code=2\n");
            if (me == null) {
                out.append("relogin=1\n");
                return true;
            }
            int from = (rank(me) - 1) / 20 * 20 + 1;
            list(from, from + 19, me, out);
        } else if (op.equals("profile") || op.equals("player")) {
            boolean mine = op.equals("profile");
            out.append(mine ? "code=5\n" : "code=6\n");
            User u = mine ? me : find(nick);
            if (u == null) {
                out.append(mine ? "relogin=1\n" : "5=0\nmsg=There is no player named " + line(nick) + ".\n");
                return true;
            }
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            int got = 0;
            for (int i = 0; i < u.ach.length(); i++) {
                got += u.ach.charAt(i) == '1' ? 1 : 0;
            }
            int all = u.ach.length() > 30 ? u.ach.length() - 30 : u.ach.length();
            out.append("5=1\n56=").append(u.nick)
                    .append("\n62=Member since ").append(day.format(new Date(u.created)))
                    .append("\n66=").append(u.best)
                    .append("\n60=").append(got).append(" of ").append(all)
                    .append("\n61=").append(u.lastUpload == 0 ? "never" : day.format(new Date(u.lastUpload)))
                    .append("\n64=").append(u.uploads)
                    .append("\n63=").append(u.best / 100)
                    .append("\n67=").append(rank(u))
                    .append("\n69=").append(users.size()).append('\n');
        } else if (op.equals("remind")) {
            out.append("code=7\n");
            User u = find(nick);
            if (u == null) {
                out.append("5=0\nmsg=There is no player named ").append(line(nick)).append(".\n");
            } else {
                int at = u.mail.indexOf('@');
                System.out.println("password reminder for " + u.nick + " to " + u.mail + ": " + u.pass);
                out.append("5=1\nmsg=A password reminder for ").append(u.nick).append(" was sent to ")
                        .append(u.mail.charAt(0)).append("***").append(u.mail.substring(at)).append(".\n");
            }
        } else if (op.equals("coins")) {
            out.append("code=10\n");
            if (me == null) {
                out.append("relogin=1\n");
                return true;
            }
            out.append("5=1\n63=").append(me.best / 100).append("\n74=").append(me.uploads).append("\n52=").append(rank(me)).append('\n');
        } else {
            return false;
        }
        return true;
    }

    private void open(User u, StringBuilder out) {
        int sid;
        do {
            sid = 1 + random.nextInt(Integer.MAX_VALUE - 1);
        } while (sessions.containsKey(sid));
        sessions.put(sid, u);
        out.append("5=1\nsid=").append(sid).append("\nuid=").append(u.id).append('\n');
    }

    private User find(String nick) {
        for (User u : users) {
            if (u.nick.equalsIgnoreCase(nick)) {
                return u;
            }
        }
        return null;
    }

    private static long number(String text, long fallback) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    // best score first; equal scores: the earlier upload, then the older account
    private List<User> ranking() {
        List<User> sorted = new ArrayList<User>(users);
        java.util.Collections.sort(sorted, new java.util.Comparator<User>() {
            public int compare(User x, User y) {
                if (x.best != y.best) {
                    return x.best > y.best ? -1 : 1;
                }
                long tx = x.lastUpload == 0 ? Long.MAX_VALUE : x.lastUpload;
                long ty = y.lastUpload == 0 ? Long.MAX_VALUE : y.lastUpload;
                return tx != ty ? (tx < ty ? -1 : 1) : x.id - y.id;
            }
        });
        return sorted;
    }

    private int rank(User u) {
        return ranking().indexOf(u) + 1;
    }

    private void list(int from, int to, User me, StringBuilder out) {
        List<User> sorted = ranking();
        out.append("5=1\ntotal=").append(sorted.size()).append("\nfirst=").append(from)
                .append("\nme=").append(me == null ? 0 : sorted.indexOf(me) + 1).append('\n');
        for (int r = from; r <= to && r <= sorted.size(); r++) {
            User u = sorted.get(r - 1);
            out.append("row=").append(r).append('|').append(u.nick).append('|').append(u.best).append('\n');
        }
    }

    private void save() throws IOException {
        if (file == null) {
            return;
        }
        File tmp = new File(file.getPath() + ".tmp");
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp));
        try {
            out.writeObject(new ArrayList<User>(users));
        } finally {
            out.close();
        }
        if (!tmp.renameTo(file)) {
            file.delete();
            tmp.renameTo(file);
        }
    }
}
