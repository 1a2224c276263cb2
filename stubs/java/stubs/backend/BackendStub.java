// Stand-in for the app's own backend and the Vimeo, HubSpot, Fitbit and FoodData Central APIs it calls: a small HTTP server on 127.0.0.1 that answers from the Firestore stand-in's data.
package stubs.backend;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.format.DateTimeFormatter;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Start with {@link #start(int)} (or {@link #start()}, port from system property stub.backend.port, 8089 by default)
 * and point fitness.backend.url at http://127.0.0.1:PORT/. Vimeo, HubSpot, Fitbit and FoodData Central are served
 * under vimeo/, hubspot/, fitbit/ and fdc/ of the same server. Mailed links are kept in {@link #mailbox(String)}.
 */
public final class BackendStub {
    public static final String PORT_PROPERTY = "stub.backend.port";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static HttpServer server;
    private static final List<Route> routes = new ArrayList<>();
    private static final Map<String, List<String>> mails = new LinkedHashMap<>();

    private BackendStub() {
    }

    public static synchronized int start() throws IOException {
        return start(Integer.getInteger(PORT_PROPERTY, 8089));
    }

    /** Starts the server (port 0 picks a free one) and returns its port; a running server is kept. */
    public static synchronized int start(int port) throws IOException {
        if (server != null) return server.getAddress().getPort();
        if (routes.isEmpty()) {
            Accounts.register();
            Catalog.register();
            Services.register();
        }
        // A server left by another Robolectric sandbox (its own copy of this class) holds the port: stop it.
        Object other = System.getProperties().get(BackendStub.class.getName());
        if (other instanceof HttpServer) ((HttpServer) other).stop(0);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        System.getProperties().put(BackendStub.class.getName(), server);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", BackendStub::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Backend stand-in on http://127.0.0.1:" + start() + "/");
    }

    /** The links mailed to this address, oldest first. */
    public static synchronized List<String> mailbox(String email) {
        List<String> l = mails.get(email.trim().toLowerCase());
        return l == null ? new ArrayList<>() : new ArrayList<>(l);
    }

    static synchronized void mail(String email, String link) {
        // No mail is sent. Each link is appended to an in-memory list under the trimmed,
        // lower-cased address, and it is kept only while this class stays loaded.
        mails.computeIfAbsent(email.trim().toLowerCase(), k -> new ArrayList<>()).add(link);
    }

    // ---- routing

    interface Handler {
        Object handle(Req r, Matcher m) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile("(.*?/)" + path);
            this.handler = handler;
        }
    }

    /** path is a regex matched against the end of the request path; its groups reach the handler from 2 on. */
    static void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    /** An answer other than 200 with a JSON body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final String location;

        Reply(int status, String type, byte[] body, String location) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.location = location;
        }

        static Reply json(int status, Object body) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    /** A request the backend refuses: the status and the message the app shows. */
    static final class Fail extends Exception {
        final int status;
        final Map<String, Object> body = new LinkedHashMap<>();

        Fail(int status, String message) {
            super(message);
            this.status = status;
            body.put("message", message);
            body.put("success", false);
        }

        Fail with(String key, Object value) {
            body.put(key, value);
            return this;
        }
    }

    static final class Req {
        final HttpExchange ex;
        final String base;
        final Map<String, String> query;
        private final byte[] raw;

        Req(HttpExchange ex, String base, byte[] raw) {
            this.ex = ex;
            this.base = base;
            this.raw = raw;
            this.query = decodeForm(ex.getRequestURI().getRawQuery());
        }

        JsonObject json() throws Fail {
            try {
                JsonElement e = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                if (e.isJsonObject()) return e.getAsJsonObject();
            } catch (RuntimeException ignored) {
            }
            throw new Fail(400, "The request body is not a JSON object");
        }

        Map<String, String> form() {
            return decodeForm(new String(raw, StandardCharsets.UTF_8));
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        /** The Firebase uid of the ID token in the Authorization header. */
        String uid() throws Fail {
            // The uid is just the text after the fixed prefix stub-id-token: (after an optional
            // Bearer prefix), and it is taken without any signature check. A Firebase ID token is
            // a signed JWT, and the Firebase Admin SDK yields its uid only after verifying it.
            String token = header("Authorization");
            if (token != null && token.startsWith("Bearer ")) token = token.substring(7);
            if (token == null || !token.startsWith("stub-id-token:") || token.length() == 14)
                throw new Fail(401, "Your session has expired. Please sign in again.");
            return token.substring(14);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            byte[] raw = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            Object out = null;
            boolean found = false;
            try {
                for (Route route : routes) {
                    Matcher m = route.pattern.matcher(path);
                    if (!route.method.equals(ex.getRequestMethod()) || !m.matches()) continue;
                    String host = ex.getRequestHeaders().getFirst("Host");
                    String base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()) + m.group(1);
                    found = true;
                    out = route.handler.handle(new Req(ex, base, raw), m);
                    break;
                }
                if (!found) throw new Fail(404, "Not found: " + ex.getRequestMethod() + " " + path);
            } catch (Fail f) {
                out = Reply.json(f.status, f.body);
            } catch (Exception e) {
                e.printStackTrace();
                out = Reply.json(500, new Fail(500, "Something went wrong: " + e).body);
            }
            Reply reply = out instanceof Reply ? (Reply) out : Reply.json(200, out);
            if (reply.type != null) ex.getResponseHeaders().set("Content-Type", reply.type);
            if (reply.location != null) ex.getResponseHeaders().set("Location", reply.location);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply.body);
            }
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> decodeForm(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return out;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
                out.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return out;
    }

    static Reply file(Path dir, String name, String type) throws Fail {
        Path p = dir == null ? null : dir.resolve(name).normalize();
        if (p == null || !p.startsWith(dir) || !Files.isRegularFile(p)) throw new Fail(404, "No such file: " + name);
        try {
            return new Reply(200, type, Files.readAllBytes(p), null);
        } catch (IOException e) {
            throw new Fail(500, "Cannot read " + name);
        }
    }

    static Path mediaDir() {
        String d = System.getProperty("stub.media.dir");
        return d == null ? null : Paths.get(d).toAbsolutePath().normalize();
    }

    // ---- JSON request fields

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String need(JsonObject o, String key) throws Fail {
        String s = str(o, key);
        if (s == null || s.trim().isEmpty()) throw new Fail(400, "Missing " + key);
        return s.trim();
    }

    static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        JsonElement e = o.get(key);
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) if (!x.isJsonNull()) out.add(x.getAsString());
        return out;
    }

    // ---- the data set, through the Firestore stand-in

    static FirebaseFirestore db() {
        return FirebaseFirestore.getInstance();
    }

    static Map<String, Object> doc(String path) {
        DocumentSnapshot s = db().document(path).get().getResult();
        return s.exists() ? s.getData() : null;
    }

    static List<DocumentSnapshot> docs(String collectionPath) {
        return db().collection(collectionPath).get().getResult().getDocuments();
    }

    static void set(String path, Map<String, Object> data) {
        db().document(path).set(data);
    }

    static DocumentReference ref(String path) {
        return db().document(path);
    }

    /** The user's profile document in the company, found like the app finds it (by cid and uid). */
    static DocumentSnapshot profile(String cid, String uid) {
        List<DocumentSnapshot> l = db().collection("user_profiles").whereEqualTo("cid", cid).whereEqualTo("uid", uid)
                .get().getResult().getDocuments();
        return l.isEmpty() ? null : l.get(0);
    }

    static DocumentSnapshot needProfile(String cid, String uid) throws Fail {
        DocumentSnapshot p = profile(cid, uid);
        if (p == null) throw new Fail(404, "You are not a client of this coach");
        return p;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    static Map<String, Object> at(Map<String, Object> m, String... keys) {
        for (String k : keys) m = map(m.get(k));
        return m;
    }

    static String s(Object o) {
        return o == null ? null : o.toString();
    }

    static Double num(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : null;
    }

    static int intOf(Object o, int fallback) {
        return o instanceof Number ? ((Number) o).intValue() : fallback;
    }

    static boolean truth(Object o) {
        return Boolean.TRUE.equals(o);
    }

    static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Firestore values as JSON values: times as ISO-8601, references as their paths. */
    static Object plain(Object v) {
        if (v instanceof Timestamp) return DateTimeFormatter.ISO_INSTANT.format(((Timestamp) v).toDate().toInstant().atOffset(ZoneOffset.UTC));
        if (v instanceof DocumentReference) return ((DocumentReference) v).getPath();
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : map(v).entrySet()) out.put(e.getKey(), plain(e.getValue()));
            return out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object x : list(v)) out.add(plain(x));
            return out;
        }
        return v;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
