// Stand-in for the app's backend: the servers behind app.example, api.example, service.example,
// app.audioscore.example and the other hosts the app posts to (/v2/...) and downloads media from.
// The app rewrites https://<host>/<path> to http://127.0.0.1:<port>/<path>, so only the path counts.
// Reply: [errno, errstr, funcid, nonce, payload], as ScoreRequest.onResult and BaseActivity parse it.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {
    private static final String[] COMMON = {"appid", "userid", "appversion", "api", "time", "nonce", "funcid", "signal"};

    public final Path dataDir;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> kept = new ConcurrentHashMap<>();
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private HttpServer server;
    private ExecutorService pool;

    public BackendServer(Path dataDir) {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        // One line per area; each area registers its own paths.
        ServeArea.register(this);
        BookArea.register(this);
        ScoreArea.register(this);
        PayArea.register(this);
        HuibenArea.register(this);
        ExerArea.register(this);
        GameArea.register(this);
        NotesArea.register(this);
        DrawerArea.register(this);
        BuyArea.register(this);
        DianduArea.register(this);
        TextbookArea.register(this);
        LessonArea.register(this);
        ListeningArea.register(this);
        VideoArea.register(this);
        SpokenArea.register(this);
    }

    /** Registers the handler of one /v2 path, e.g. "/v2/bookdata/allunit". */
    public void on(String path, Handler h) {
        handlers.put(path, h);
    }

    public int start() throws IOException {
        return start(0);
    }

    /** Binds 127.0.0.1 on the given port (0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The only way a trade becomes paid (for tests). */
    public void markPaid(String tradeNo) {
        paid.add(tradeNo);
    }

    public boolean isPaid(String tradeNo) {
        return paid.contains(tradeNo);
    }

    /** What the app submitted under a kind (e.g. "audioscore"), kept for the life of the server. */
    public List<JsonObject> kept(String kind) {
        return kept.computeIfAbsent(kind, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    /** Reads a JSON data file relative to dataDir; a missing file is an error reply. */
    public JsonElement data(String relPath) throws ApiError {
        Path p = dataDir.resolve(relPath).normalize();
        if (!p.startsWith(dataDir) || !Files.isRegularFile(p)) throw new ApiError(ApiError.NOT_FOUND, "no data: " + relPath);
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        } catch (IOException e) {
            throw new ApiError(ApiError.NOT_FOUND, "unreadable data: " + relPath);
        }
    }

    /** data/books/<bookid>/book.json. */
    public JsonObject book(String bookid) throws ApiError {
        if (!bookid.matches("\\d+")) throw new ApiError(ApiError.NOT_FOUND, "no such book: " + bookid);
        return data("books/" + bookid + "/book.json").getAsJsonObject();
    }

    /** The app's signature: all params but "signal", sorted by key, "k=v" joined by "&", MD5 of the UTF-8 bytes, lowercase hex. */
    public static String sign(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (e.getKey().equals("signal")) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Handler h = handlers.get(path);
            Path media = dataDir.resolve(path.replaceFirst("^/+", "")).normalize();
            if (h == null && media.startsWith(dataDir.resolve("media")) && Files.isRegularFile(media)) {
                String type = URLConnection.guessContentTypeFromName(media.toString());
                send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(media));
            } else if (h == null && !path.startsWith("/v2/")) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", reply(h, path, ex.getRequestHeaders().getFirst("Content-Type"), body).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String reply(Handler h, String path, String contentType, byte[] body) {
        JsonArray out = new JsonArray();
        int funcid = 0;
        String nonce = "";
        JsonArray payload = new JsonArray();
        int errno = 0;
        String errstr = "OK";
        try {
            Request r = new Request(path, contentType, body);
            try {
                funcid = Integer.parseInt(r.params.getOrDefault("funcid", "0").trim());
            } catch (NumberFormatException e) {
                funcid = 0;
            }
            nonce = r.params.getOrDefault("nonce", "");
            for (String k : COMMON) r.param(k);
            if (!sign(r.params).equals(r.params.get("signal"))) throw new ApiError(ApiError.BAD_SIGNAL, "bad signal");
            if (h == null) throw new ApiError(ApiError.UNKNOWN_API, "unknown api: " + path);
            payload = h.handle(r);
        } catch (ApiError e) {
            errno = e.errno;
            errstr = e.getMessage();
        }
        out.add(errno);
        out.add(errstr);
        out.add(funcid);
        out.add(nonce);
        out.add(payload);
        return out.toString();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Args: [port]. Data: -Dbackend.data=<dir>, default stubs/backend/data. Serves until killed. */
    public static void main(String[] args) throws IOException {
        BackendServer s = new BackendServer(Paths.get(System.getProperty("backend.data", "stubs/backend/data")));
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
    }
}
