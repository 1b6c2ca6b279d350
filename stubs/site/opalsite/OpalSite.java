// Stand-in for the Opal website: a small working replacement of the pages that SyncWithWebTask
// reads (login form, login, dashboard of cards, transaction pages), served on 127.0.0.1 from a
// data file that is read again on each request. Run: java stubs/site/opalsite/OpalSite.java PORT DATAFILE
package opalsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpalSite {
    static final int PAGE_SIZE = 10;
    static final String COOKIE = "OPALSESSION";
    static final Pattern SESSION = Pattern.compile(COOKIE + "=([0-9a-f]+)");
    static final DateTimeFormatter DATA_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    static final DateTimeFormatter PAGE_DATE = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH);

    static class Session {
        final String token;
        volatile boolean loggedIn;

        Session(String token) {
            this.token = token;
        }
    }

    static class Card {
        final String name;
        final double balance;
        final List<String[]> transactions = new ArrayList<>();

        Card(String name, double balance) {
            this.name = name;
            this.balance = balance;
        }
    }

    static class Data {
        String username = "";
        String password = "";
        final List<Card> cards = new ArrayList<>();
    }

    private final Path dataFile;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    OpalSite(Path dataFile) {
        this.dataFile = dataFile;
    }

    public static HttpServer start(int port, Path dataFile) throws IOException {
        OpalSite site = new OpalSite(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", site::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Opal site on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Lines: account|username|password, card|name|balance, then that card's
     *  trans|number|dd/MM/yyyy HH:mm|mode|details|journey|fare applied|fare|discount|amount */
    Data load() throws IOException {
        Data data = new Data();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f[0].equals("account")) {
                data.username = f[1];
                data.password = f[2];
            } else if (f[0].equals("card")) {
                data.cards.add(new Card(f[1], Double.parseDouble(f[2])));
            } else if (f[0].equals("trans")) {
                data.cards.get(data.cards.size() - 1).transactions.add(f);
            }
        }
        for (Card card : data.cards) {
            card.transactions.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
        }
        return data;
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            Session session = null;
            List<String> cookies = ex.getRequestHeaders().get("Cookie");
            for (String cookie : cookies == null ? List.<String>of() : cookies) {
                Matcher m = SESSION.matcher(cookie);
                while (session == null && m.find()) {
                    session = sessions.get(m.group(1));
                }
            }
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            Data data = load();
            if (path.equals("/") && ex.getRequestMethod().equals("GET")) {
                if (session == null) {
                    String id = hex(16);
                    session = new Session(hex(16));
                    sessions.put(id, session);
                    ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
                }
                send(ex, 200, "text/html", page("<div id=\"login\"><form method=\"post\" action=\"/login/registeredUserUsernameAndPasswordLogin\">"
                        + "<input type=\"hidden\" name=\"CSRFToken\" value=\"" + session.token + "\">"
                        + "<input name=\"h_username\"><input type=\"password\" name=\"h_password\"></form></div>"));
            } else if (path.equals("/login/registeredUserUsernameAndPasswordLogin") && ex.getRequestMethod().equals("POST")) {
                Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String username = f.getOrDefault("h_username", "");
                String password = f.getOrDefault("h_password", "");
                boolean invalid = username.isEmpty() || password.isEmpty() || session == null
                        || !session.token.equals(f.get("CSRFToken"));
                boolean failed = !invalid && !(username.equals(data.username) && password.equals(data.password));
                if (!invalid && !failed) {
                    session.loggedIn = true;
                }
                send(ex, 200, "application/json", "{\"validationFailure\":" + invalid + ",\"failedLoginAttempt\":" + failed + "}");
            } else if (session == null || !session.loggedIn) {
                send(ex, 200, "text/html", page("<p>Please log in.</p>"));
            } else if (path.equals("/registered/index/")) {
                StringBuilder rows = new StringBuilder();
                for (int i = 0; i < data.cards.size(); i++) {
                    Card card = data.cards.get(i);
                    rows.append("<tr><td>").append(i + 1).append("</td><td>").append(escape(card.name))
                            .append("</td><td>Active</td><td>").append(money(card.balance)).append("</td></tr>");
                }
                send(ex, 200, "text/html", page("<div id=\"dashboard-active-cards\"><table><thead><tr><th>#</th><th>Card</th>"
                        + "<th>Status</th><th>Balance</th></tr></thead><tbody>" + rows + "</tbody></table></div>"));
            } else if (path.equals("/registered/opal-card-transactions/opal-card-activities-list")) {
                int cardIndex = Integer.parseInt(query.getOrDefault("cardIndex", "0"));
                int pageIndex = Integer.parseInt(query.getOrDefault("pageIndex", "1"));
                List<String[]> all = data.cards.get(cardIndex).transactions;
                int from = Math.min(all.size(), (pageIndex - 1) * PAGE_SIZE);
                int to = Math.min(all.size(), from + PAGE_SIZE);
                StringBuilder rows = new StringBuilder();
                for (String[] t : all.subList(from, to)) {
                    String mode = "<img src=\"/images/" + (t[3].isEmpty() ? "top-up" : t[3]) + ".png\" alt=\"" + escape(t[3]) + "\">";
                    rows.append("<tr><td>").append(t[1])
                            .append("</td><td>").append(LocalDateTime.parse(t[2], DATA_DATE).format(PAGE_DATE))
                            .append("</td><td>").append(mode)
                            .append("</td><td>").append(escape(t[4]))
                            .append("</td><td>").append(t[5])
                            .append("</td><td>").append(escape(t[6]))
                            .append("</td><td>").append(money(Double.parseDouble(t[7])))
                            .append("</td><td>").append(money(Double.parseDouble(t[8])))
                            .append("</td><td>").append(money(Double.parseDouble(t[9])))
                            .append("</td></tr>");
                }
                String next = to < all.size() ? "<a id=\"next\" href=\"?pageIndex=" + (pageIndex + 1) + "\">Next</a>" : "";
                send(ex, 200, "text/html", "<table id=\"transaction-data\"><tbody>" + rows + "</tbody></table>" + next);
            } else {
                send(ex, 404, "text/html", page("<p>Not found.</p>"));
            }
        } finally {
            ex.close();
        }
    }

    static Map<String, String> form(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    static String money(double amount) {
        return (amount < 0 ? "-$" : "$") + String.format(Locale.ROOT, "%.2f", Math.abs(amount));
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String page(String body) {
        return "<!DOCTYPE html><html><head><title>Opal</title></head><body>" + body + "</body></html>";
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
