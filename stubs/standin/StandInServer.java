/*
 * Stand-in for the app's own backend, which cannot be had: a small HTTP server on
 * the JDK's com.sun.net.httpserver, listening on 127.0.0.1. The app reaches it through
 * app.account.ServerConfig.baseUrl() (setting "api_base_url"). It answers the server config,
 * keeps the reader's mistake reports (in memory), serves the files under stubs/standin/files
 * (HTTP Range, ETag, If-Match) and writes every error as {message,type,stack,exceptionMessage}.
 * Endpoints are added in ROUTES (one line each).
 * Start: mvn -q compile exec:exec@server [-Dstandin.port=8080]; tests: StandInServer.startOnFreePort().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StandInServer {

    /** One endpoint: reads the request from ex and answers through ex.json / ex.error / ex.send. */
    public interface Endpoint {
        void handle(Exchange ex) throws Exception;
    }

    /** Paths in lower case (the app mixes the case of its paths); a path ending in "/" is a prefix. */
    private final Map<String, Endpoint> routes = new LinkedHashMap<>();
    private final HttpServer server;
    private final File files;
    /** The corrected-text reports received (/api/report_text), in order. */
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();

    private void routes() {
        route("/api/config", this::config);
        route("/api/report_text", this::report);
        Catalogue.register(this);
        route("/files/", this::file);
        PublishedNotes.addTo(this, files);
        route("/downloads/", this::file);
        AccountEndpoints.register(this);
    }

    public void route(String path, Endpoint endpoint) {
        routes.put(path.toLowerCase(Locale.ROOT), endpoint);
    }

    public StandInServer(int port, File files) throws IOException {
        this.files = files;
        routes();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::dispatch);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts a server on a free port, serving the shipped files. */
    public static StandInServer startOnFreePort() throws IOException {
        return new StandInServer(0, new File(System.getProperty("standin.files", "stubs/standin/files")));
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("standin.port", "8080"));
        StandInServer s = new StandInServer(port, new File(System.getProperty("standin.files", "stubs/standin/files")));
        System.out.println("Stand-in server on " + s.baseUrl() + " (set the app's api_base_url to it)");
        Thread.currentThread().join();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A corrected-text report from the reader: kept, and answered with its number. */
    private void report(Exchange ex) throws Exception {
        reports.add(ex.bodyJson());
        ex.json(200, new JSONObject().put("id", reports.size()));
    }

    private void dispatch(HttpExchange http) throws IOException {
        Exchange ex = new Exchange(http);
        try {
            String path = ex.path.toLowerCase(Locale.ROOT);
            Endpoint endpoint = routes.get(path);
            if (endpoint == null) {
                for (Map.Entry<String, Endpoint> e : routes.entrySet()) {
                    if (e.getKey().endsWith("/") && path.startsWith(e.getKey())) {
                        endpoint = e.getValue();
                        break;
                    }
                }
            }
            if (endpoint == null) {
                ex.error(404, "Not found: " + ex.path, 0);
            } else {
                endpoint.handle(ex);
            }
        } catch (Exception e) {
            StringWriter stack = new StringWriter();
            e.printStackTrace(new PrintWriter(stack));
            ex.error(500, "Server error", 0, stack.toString(), String.valueOf(e));
        } finally {
            http.close();
        }
    }

    /** The server config the app fetches once (DataManager.fetchBookList); every address points back here. */
    private void config(Exchange ex) throws Exception {
        String base = ex.base();
        ex.json(200, new JSONObject()
                .put("BookList_Zip", base + "/files/booklist.zip")
                .put("Topics_Url", base + "/topics")
                .put("Download_Url", base + "/files")
                .put("version", 1)
                .put("FlatImage_1", base + "/files/pages")
                .put("FlatImage_2", base + "/files/pages_small")
                .put("getDigitalUrl", base + "/api/getDigitalUrl"));
    }

    /** A file under the files folder, whole or one byte range; /downloads/... (book content: audio) is files/downloads/... */
    private void file(Exchange ex) throws IOException {
        File root = files.getCanonicalFile();
        File f = new File(root, ex.path.substring(ex.path.startsWith("/files/") ? "/files/".length() : 1)).getCanonicalFile();
        if (!f.isFile() || !f.getPath().startsWith(root.getPath() + File.separator)) {
            ex.error(404, "No such file: " + ex.path, 0);
            return;
        }
        long length = f.length();
        String etag = "\"" + Long.toHexString(length) + "-" + Long.toHexString(f.lastModified()) + "\"";
        String ifMatch = ex.http.getRequestHeaders().getFirst("If-Match");
        if (ifMatch != null && !ifMatch.equals("*") && !ifMatch.equals(etag)) {
            ex.error(412, "File changed", 0);
            return;
        }
        long start = 0, end = length - 1;
        int status = 200;
        String range = ex.http.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] r = range.substring(6).trim().split("-", -1);
            if (r[0].isEmpty()) {
                start = Math.max(0, length - Long.parseLong(r[1]));
            } else {
                start = Long.parseLong(r[0]);
                if (!r[1].isEmpty()) {
                    end = Math.min(end, Long.parseLong(r[1]));
                }
            }
            if (start >= length || start > end) {
                ex.http.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.error(416, "Range not satisfiable", 0);
                return;
            }
            status = 206;
            ex.http.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        ex.http.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.http.getResponseHeaders().set("ETag", etag);
        ex.http.getResponseHeaders().set("Content-Type", contentType(f.getName()));
        long count = end - start + 1;
        boolean head = ex.method.equals("HEAD");
        ex.http.sendResponseHeaders(status, head ? -1 : count);
        if (head) {
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.http.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[8192];
            while (count > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                count -= n;
            }
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".zip")) return "application/zip";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }

    /** One request: method, path, query and body, and the ways to answer it. */
    public static class Exchange {
        public final HttpExchange http;
        public final String method;
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        private String body;

        Exchange(HttpExchange http) {
            this.http = http;
            this.method = http.getRequestMethod().toUpperCase(Locale.ROOT);
            this.path = http.getRequestURI().getPath();
            String q = http.getRequestURI().getRawQuery();
            if (q != null) {
                for (String pair : q.split("&")) {
                    int i = pair.indexOf('=');
                    String key = i < 0 ? pair : pair.substring(0, i);
                    query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }

        /** http://host:port as the client addressed this server. */
        public String base() {
            String host = http.getRequestHeaders().getFirst("Host");
            return "http://" + (host != null ? host : "127.0.0.1:" + http.getLocalAddress().getPort());
        }

        public String body() throws IOException {
            if (body == null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = http.getRequestBody()) {
                    in.transferTo(bytes);
                }
                body = bytes.toString(StandardCharsets.UTF_8);
            }
            return body;
        }

        /** The body as a JSON object ({} when empty). */
        public JSONObject bodyJson() throws IOException, JSONException {
            String b = body().trim();
            return new JSONObject(b.isEmpty() ? "{}" : b);
        }

        public void send(int status, String contentType, byte[] data) throws IOException {
            http.getResponseHeaders().set("Content-Type", contentType);
            http.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            try (OutputStream out = http.getResponseBody()) {
                out.write(data);
            }
        }

        public void json(int status, Object json) throws IOException {
            send(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** An error answer; type 1 tells the app its session is no longer valid. */
        public void error(int status, String message, int type) throws IOException {
            error(status, message, type, "", message);
        }

        public void error(int status, String message, int type, String stack, String exceptionMessage) throws IOException {
            try {
                json(status, new JSONObject().put("message", message).put("type", type).put("stack", stack).put("exceptionMessage", exceptionMessage));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
