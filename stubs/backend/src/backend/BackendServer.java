// Stand-in for the app's backend, for local runs and tests: HTTP server on 127.0.0.1 plus the WebSocket server.
package backend;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

/**
 * Start with {@link #start(int, int)} (port 0 picks a free port) or from the command line:
 * {@code java backend.BackendServer [httpPort wsPort [seed.json]]}. Point the app at it with the
 * system properties agsone.server.url and agsone.websocket.url (read by URLS_2.Init).
 */
public class BackendServer {
    public static final String DEFAULT_SEED = "stubs/backend/seed.json";
    /** 1x1 PNG served for news images. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    public final Store store;
    final Api api;
    private HttpServer http;
    private ExecutorService pool;
    private ChatSocket ws;

    BackendServer(Store store) {
        this.store = store;
        this.api = new Api(this);
    }

    public static BackendServer start(int httpPort, int wsPort) throws Exception {
        return start(httpPort, wsPort, DEFAULT_SEED);
    }

    public static BackendServer start(int httpPort, int wsPort, String seedPath) throws Exception {
        BackendServer b = new BackendServer(Store.load(seedPath));
        b.ws = new ChatSocket(b.store, wsPort);
        b.ws.startAndWait();
        b.http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
        b.http.createContext("/", b::exchange);
        b.pool = Executors.newFixedThreadPool(4);
        b.http.setExecutor(b.pool);
        b.http.start();
        b.store.webSocketUrl = b.getWebSocketUrl();
        return b;
    }

    public int getHttpPort() { return http.getAddress().getPort(); }

    public int getWsPort() { return ws.getPort(); }

    /** With a trailing slash, as URLS_2.SERVER_URL is written. */
    public String getServerUrl() { return "http://127.0.0.1:" + getHttpPort() + "/"; }

    public String getWebSocketUrl() { return "ws://127.0.0.1:" + getWsPort(); }

    public void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        try { if (ws != null) ws.stop(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** Sends a socket message to the user's registered sockets (task notifications). */
    public void notifyUser(int userId, JSONObject message) {
        try { synchronized (store) { ws.sendToUser(userId, message); } } catch (Exception e) { }
    }

    /** Handles one line typed on the console: "user: text" answers that user's support chat. */
    public String typed(String line) {
        try { synchronized (store) { return ws.answer(line); } } catch (Exception e) { return "Not sent: " + e; }
    }

    /** Whether a socket of the user has registered (the app's Register frame, or any frame with its JWT). */
    public boolean isRegistered(int userId) {
        synchronized (store) { return ws.userOf.containsValue(userId); }
    }

    /** JSON text with every char above 0x7E written as a \\uXXXX escape, so the reply is ASCII only. */
    public static String ascii(String json) {
        StringBuilder sb = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            if (c > 0x7E) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    static String normalise(String path) {
        path = path.replaceAll("/{2,}", "/");
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            // "//uploads/x" reaches here parsed as authority "uploads" and path "/x": put it back together
            URI uri = ex.getRequestURI();
            String path = normalise((uri.getScheme() == null && uri.getRawAuthority() != null ? "/" + uri.getRawAuthority() : "") + uri.getPath());
            byte[] body = readAll(ex.getRequestBody());
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null ? "127.0.0.1:" + getHttpPort() : host);
            if (ex.getRequestMethod().equalsIgnoreCase("GET")) {
                get(ex, path);
                return;
            }
            JSONObject reply;
            try {
                Multipart form = Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), body);
                synchronized (store) { reply = api.handle(path, form, base); }
            } catch (Exception e) {
                reply = Api.err(500, "Server error: " + e);
            }
            send(ex, 200, "application/json; charset=utf-8", ascii(reply.toString()).getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            send(ex, 500, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void get(HttpExchange ex, String path) throws Exception {
        synchronized (store) {
            Store.StoredFile file = store.files.get(path);
            if (file != null) {
                String name = file.fileName.toLowerCase();
                send(ex, 200, name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream", file.bytes);
                return;
            }
            Matcher news = Pattern.compile("/uploads/news/(\\d+)/(.+)").matcher(path);
            if (news.matches()) {
                JSONObject n = Store.find(store.news, "ID", Integer.parseInt(news.group(1)));
                if (n != null && n.optString("Image").equals(news.group(2))) { send(ex, 200, "image/png", PNG); return; }
            }
            Matcher report = Pattern.compile("/reports/audit-(\\d+)\\.html").matcher(path);
            if (report.matches() && store.audit(Integer.parseInt(report.group(1))) != null) {
                send(ex, 200, "text/html; charset=utf-8", auditHtml(store.audit(Integer.parseInt(report.group(1)))).getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private String auditHtml(JSONObject a) throws Exception {
        JSONObject obj = store.object(a.getInt("ObjectID"));
        StringBuilder sb = new StringBuilder("<html><body><h1>Audit #" + a.getInt("ID") + "</h1><p>" + esc(obj.getString("Name"))
                + ", " + esc(a.getString("Date")) + ", " + esc(a.optString("Username")) + ", score " + a.optDouble("Score") + "%</p><table>");
        for (JSONObject ans : Store.list(a.optJSONArray("Answers"))) {
            JSONObject q = store.question(ans.optInt("QuestionID"));
            if (q != null) sb.append("<tr><td>").append(esc(q.getString("Text"))).append("</td><td>")
                    .append(ans.has("QuestionTextResult") ? esc(ans.getString("QuestionTextResult")) : "" + ans.optInt("Code"))
                    .append("</td><td>").append(esc(ans.optString("Comment"))).append("</td></tr>");
        }
        return sb.append("</table></body></html>").toString();
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(data); }
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int wsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
        BackendServer b = start(httpPort, wsPort, args.length > 2 ? args[2] : DEFAULT_SEED);
        System.out.println("Backend stand-in serving " + b.getServerUrl() + " (HTTP) and " + b.getWebSocketUrl() + " (WebSocket)");
        System.out.println("Run the app with -Dagsone.server.url=" + b.getServerUrl() + " -Dagsone.websocket.url=" + b.getWebSocketUrl());
        System.out.println("Support chat: type \"user: text\" to answer a user (e.g. \"demo: Hello\"). Mails are printed here.");
        Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; )
            if (!line.isBlank()) System.out.println(b.typed(line));
        Thread.currentThread().join();  // no console (stdin closed): serve on
    }
}
