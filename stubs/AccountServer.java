/*
 * Stand-in for the account server (Prefs.CLOUD), which can't be had here: it serves only what
 * PollJob calls. GET /api/poll?since=N answers the highest event id and the events above N; GET
 * /api/me answers the account's prefs; a request without a sid= cookie gets 401. Each answer is
 * computed from a data file, re-read on every request, that holds one JSON object per line: the
 * {"prefs": {...}} line, and one event per line (with "id"). Listens on 127.0.0.1.
 * Run: java stubs/AccountServer.java <port> <data file>
 */
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountServer {
    static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\\d+)"), SINCE = Pattern.compile("since=(\\d+)");

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/api/", x -> {
            String cookie = x.getRequestHeaders().getFirst("Cookie"), path = x.getRequestURI().getPath();
            int code = 200; String body;
            if (cookie == null || !cookie.contains("sid=")) { code = 401; body = "{\"error\": \"neautentificat\"}"; }
            else if (path.equals("/api/me")) body = Files.readAllLines(data).stream()
                    .filter(l -> l.trim().startsWith("{\"prefs\"")).findFirst().orElse("{\"prefs\": {}}");
            else if (path.equals("/api/poll")) {
                Matcher s = SINCE.matcher(String.valueOf(x.getRequestURI().getQuery()));
                long since = s.find() ? Long.parseLong(s.group(1)) : 0, last = 0;
                StringJoiner events = new StringJoiner(",\n");
                for (String line : Files.readAllLines(data)) {
                    Matcher m = ID.matcher(line);
                    if (!m.find()) continue;
                    long id = Long.parseLong(m.group(1));
                    last = Math.max(last, id);
                    if (id > since) events.add(line.trim());
                }
                body = "{\"lastEventId\": " + last + ", \"events\": [" + events + "]}";
            } else { code = 404; body = "{}"; }
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            x.sendResponseHeaders(code, out.length);
            try (OutputStream o = x.getResponseBody()) { o.write(out); }
            System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " -> " + code);
        });
        server.start();
        System.out.println("Server de cont (inlocuitor) pe http://127.0.0.1:" + args[0] + ", date din " + data);
    }
}
