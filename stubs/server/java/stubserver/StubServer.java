// Stand-in for every server the app talks to (its backend on api.minni.example, the config hosts,
// the CDN and image proxy, the SMS gateway, and the outside APIs of WeChat, Weibo, Instagram,
// Facebook and Giphy). In-memory state; each reply is computed from the requests received.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    public static final int PORT = 9090;
    public static final int HTTPS_PORT = 443;
    /** Plain http on the default port, for the AMap hosts (AMapSide.HOSTS). */
    public static final int WEB_PORT = 80;
    public static final String API_HOST = "api.minni.example";
    public static final String MQ_HOST = "mq.minni.example";
    public static final String SMS_HOST = "sms.minni.example";
    public static final String BASE = "http://" + API_HOST + ":" + PORT;
    /** Hosts served on PORT (plain http). */
    public static final List<String> HTTP_HOSTS = Arrays.asList(API_HOST, MQ_HOST, SMS_HOST,
            "config-a.example", "config-b.example", "message-prod.config-cn.example", "message.config.example");
    /** Hosts served on HTTPS_PORT. */
    public static final List<String> HTTPS_HOSTS = Arrays.asList("api.weixin.qq.com", "api.weibo.com",
            "api.instagram.com", "graph.facebook.com", "www.facebook.com", "m.facebook.com", "api.giphy.com");

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String REGISTRY_KEY = "stubserver.instance";
    private static StubServer instance;

    final Object lock = new Object();
    final Content content = new Content(this);
    final Backend backend = new Backend(this);
    final MinniApi minni = new MinniApi(this);
    final Outside outside = new Outside(this);
    final AMapSide amap = new AMapSide();
    final JPushSide jpush = new JPushSide();

    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Handler> httpsHosts = new HashMap<>();
    private HttpServer http;
    private HttpsServer https;
    private HttpServer web;
    private ExecutorService pool;
    private Object foreign;
    private boolean running;

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** A refusal in the backend's own terms: becomes the envelope with success 0. */
    static final class Fail extends RuntimeException {
        final String code;
        final JsonElement data;

        Fail(String code, String message) {
            this(code, message, null);
        }

        Fail(String code, String message, JsonElement data) {
            super(message);
            this.code = code;
            this.data = data;
        }
    }

    static final class Reply {
        int status = 200;
        String type;
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply text(int status, String type, String body) {
            return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(int status, JsonElement e) {
            return text(status, "application/json; charset=utf-8", GSON.toJson(e));
        }
    }

    static final class Part {
        String name;
        String filename;
        String contentType;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    static final class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final String host;
        final Map<String, String> query;
        final byte[] body;
        private Map<String, Part> parts;
        private JsonObject json;

        Req(HttpExchange ex, String path, byte[] body) {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.path = path;
            String h = ex.getRequestHeaders().getFirst("Host");
            if (h != null && h.contains(":")) {
                h = h.substring(0, h.indexOf(':'));
            }
            this.host = h == null ? "" : h.toLowerCase(Locale.ROOT);
            this.query = parseForm(ex.getRequestURI().getRawQuery());
            this.body = body;
        }

        String contentType() {
            String t = ex.getRequestHeaders().getFirst("Content-Type");
            return t == null ? "" : t;
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        Map<String, Part> parts() {
            if (parts == null) {
                parts = contentType().toLowerCase(Locale.ROOT).startsWith("multipart/")
                        ? parseMultipart(body, contentType()) : new LinkedHashMap<>();
            }
            return parts;
        }

        Part part(String name) {
            return parts().get(name);
        }

        Map<String, String> form() {
            Map<String, String> m = new LinkedHashMap<>(query);
            if (contentType().toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                m.putAll(parseForm(bodyText()));
            } else if (contentType().toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                for (Part p : parts().values()) {
                    if (p.filename == null) {
                        m.put(p.name, p.text());
                    }
                }
            }
            return m;
        }

        /** The request's JSON: the body, the multipart part "data", or the form fields. */
        JsonObject json() {
            if (json != null) {
                return json;
            }
            String text = null;
            if (contentType().toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                Part data = part("data");
                text = data == null ? null : data.text();
            } else if (contentType().toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")
                    && !bodyText().trim().startsWith("{")) {
                json = new JsonObject();
                for (Map.Entry<String, String> e : form().entrySet()) {
                    json.addProperty(e.getKey(), e.getValue());
                }
                return json;
            } else {
                text = bodyText();
            }
            JsonElement e = null;
            if (text != null && !text.trim().isEmpty()) {
                try {
                    e = JsonParser.parseString(text);
                } catch (RuntimeException ignored) {
                    e = null;
                }
            }
            json = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            return json;
        }

        List<Part> files() {
            List<Part> r = new ArrayList<>();
            for (Part p : parts().values()) {
                if (p.filename != null && p.data.length > 0 && !"data".equals(p.name)) {
                    r.add(p);
                }
            }
            return r;
        }
    }

    StubServer() {
    }

    /** Starts the server once per JVM (binds 127.0.0.1:9090, and :443 when a keystore is there). */
    public static synchronized StubServer start() {
        if (instance != null) {
            return instance;
        }
        Object owner = System.getProperties().get(REGISTRY_KEY);
        StubServer s = new StubServer();
        if (owner != null && owner.getClass() != StubServer.class) {
            // started by a copy of this class in another class loader of the same JVM (another Robolectric sandbox)
            s.foreign = owner;
        } else {
            instance = s;
            try {
                s.bind();
            } catch (IOException | RuntimeException e) {
                instance = null;
                s.release();
                throw new IllegalStateException("stub server cannot bind its ports", e);
            }
            System.getProperties().put(REGISTRY_KEY, s);
        }
        instance = s;
        return s;
    }

    public static synchronized StubServer get() {
        return instance == null ? start() : instance;
    }

    public synchronized void stop() {
        if (foreign != null) {
            callForeign("stop");
        } else if (running) {
            running = false;
            release();
            System.getProperties().remove(REGISTRY_KEY);
        }
        synchronized (StubServer.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    private void release() {
        for (HttpServer server : new HttpServer[]{http, https, web}) {
            try {
                if (server != null) {
                    server.stop(0);
                }
            } catch (RuntimeException ignored) {
                // never started
            }
        }
        if (pool != null) {
            pool.shutdownNow();
        }
    }

    private Object callForeign(String name, Object... args) {
        try {
            for (Method m : foreign.getClass().getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length
                        && !java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
                    return m.invoke(foreign, args);
                }
            }
            throw new IllegalStateException("no method " + name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void bind() throws IOException {
        System.setProperty("java.awt.headless", "true");
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        content.install(this);
        backend.install(this);
        minni.install(this);
        outside.install(this);
        amap.install(this);
        jpush.install(this);
        http = create(loopback, PORT, false);
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        ChatSide.install(http);
        web = create(loopback, WEB_PORT, false);
        web.setExecutor(pool);
        web.createContext("/", this::serveHttps);
        SSLContext ssl = sslContext();
        if (ssl != null) {
            https = (HttpsServer) create(loopback, HTTPS_PORT, true);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.setExecutor(pool);
            https.createContext("/", this::serveHttps);
        }
        http.start();
        web.start();
        if (https != null) {
            https.start();
        }
        running = true;
    }

    /** Binds a port; while another JVM holds it, waits for it (stubserver.bindWait seconds, default 120). */
    private static HttpServer create(InetAddress address, int port, boolean tls) throws IOException {
        long end = System.currentTimeMillis() + Long.getLong("stubserver.bindWait", 120L) * 1000;
        while (true) {
            try {
                InetSocketAddress at = new InetSocketAddress(address, port);
                return tls ? HttpsServer.create(at, 64) : HttpServer.create(at, 64);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    /** The keystore made by stubs/make-certs.sh (made here with the same script when missing). */
    private SSLContext sslContext() {
        File store = new File(System.getProperty("stubserver.keystore",
                new File(System.getProperty("java.io.tmpdir"), "stubserver/stubserver.p12").getPath()));
        if (!store.isFile()) {
            File script = new File(System.getProperty("stubserver.certscript", "stubs/make-certs.sh"));
            if (script.isFile()) {
                try {
                    new ProcessBuilder("bash", script.getPath(), store.getAbsoluteFile().getParent())
                            .inheritIO().start().waitFor();
                } catch (IOException | InterruptedException e) {
                    System.err.println("stubserver: cannot run " + script + ": " + e);
                }
            }
        }
        if (!store.isFile()) {
            System.err.println("stubserver: no keystore at " + store + ", https hosts not served");
            return null;
        }
        try (InputStream in = new FileInputStream(store)) {
            char[] pass = System.getProperty("stubserver.keystorePassword", "stubserver").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception e) {
            System.err.println("stubserver: bad keystore " + store + ": " + e);
            return null;
        }
    }

    void route(String path, Handler h) {
        routes.put(normalize(path), h);
    }

    void httpsHost(String host, Handler h) {
        httpsHosts.put(host, h);
    }

    static String normalize(String path) {
        String p = path.replaceAll("/{2,}", "/");
        if (p.endsWith(".json")) {
            p = p.substring(0, p.length() - 5);
        }
        if (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private void serve(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getPath();
        Req r = new Req(ex, raw.replaceAll("/{2,}", "/"), readAll(ex.getRequestBody()));
        Handler h = routes.get(normalize(r.path));
        if (h == null) {
            h = content.prefixHandler(r.path);
        }
        if (h == null) {
            send(ex, Reply.text(404, "text/plain; charset=utf-8", "no such path: " + raw + "\n"));
            return;
        }
        dispatch(ex, r, h, r.path.startsWith("/ws/rest/"));
    }

    private void serveHttps(HttpExchange ex) throws IOException {
        Req r = new Req(ex, ex.getRequestURI().getPath().replaceAll("/{2,}", "/"), readAll(ex.getRequestBody()));
        Handler h = httpsHosts.get(r.host);
        if (h == null) {
            send(ex, Reply.text(404, "text/plain; charset=utf-8", "unknown host " + r.host + "\n"));
            return;
        }
        dispatch(ex, r, h, false);
    }

    private void dispatch(HttpExchange ex, Req r, Handler h, boolean envelope) throws IOException {
        Reply reply;
        try {
            Object result;
            if (h instanceof Unlocked) {
                result = h.handle(r);
            } else {
                synchronized (lock) {
                    result = h.handle(r);
                }
            }
            if (result instanceof Reply) {
                reply = (Reply) result;
            } else if (envelope) {
                reply = Reply.json(200, ok((JsonElement) result));
            } else {
                reply = Reply.json(200, result == null ? JsonNull.INSTANCE : (JsonElement) result);
            }
        } catch (Fail f) {
            // A refusal from a handler of a non-envelope host (the outside APIs) comes back as a
            // plain-text 400 reading "code message", whereas the real Facebook Graph API answers
            // its errors with a JSON body that carries an "error" object.
            reply = envelope ? Reply.json(200, fail(f.code, f.getMessage(), f.data))
                    : Reply.text(400, "text/plain; charset=utf-8", f.code + " " + f.getMessage() + "\n");
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, "text/plain; charset=utf-8", String.valueOf(e) + "\n");
        }
        if (Boolean.getBoolean("stubserver.log")) {
            System.err.println("stubserver: " + r.method + " " + r.host + r.path + " -> " + reply.status);
        }
        send(ex, reply);
    }

    /** A handler that runs outside the state lock (it calls this server over HTTP). */
    interface Unlocked extends Handler {
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        for (Map.Entry<String, String> e : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(e.getKey(), e.getValue());
        }
        if (reply.type != null) {
            ex.getResponseHeaders().set("Content-Type", reply.type);
        }
        byte[] body = reply.body == null ? new byte[0] : reply.body;
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(reply.status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    static long now() {
        return System.currentTimeMillis();
    }

    /** The app's reply envelope (com.minetia.core.http.BasicResponse). */
    static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("success", 1);
        o.addProperty("errorCode", "success");
        o.addProperty("errorMessage", "");
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        o.addProperty("timestamp", now());
        return o;
    }

    static JsonObject fail(String code, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("success", 0);
        o.addProperty("errorCode", code);
        o.addProperty("errorMessage", message == null ? "" : message);
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        o.addProperty("timestamp", now());
        return o;
    }

    static JsonPrimitive num(Number n) {
        return new JsonPrimitive(n);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static Map<String, Part> parseMultipart(byte[] body, String contentType) {
        Map<String, Part> parts = new LinkedHashMap<>();
        String boundary = null;
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                boundary = piece.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            return parts;
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int end = next - 2; // CRLF before the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd > 0 && headerEnd < end) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                Part p = new Part();
                for (String line : headers.split("\r\n")) {
                    String lower = line.toLowerCase(Locale.ROOT);
                    if (lower.startsWith("content-disposition:")) {
                        p.name = headerParam(line, "name");
                        p.filename = headerParam(line, "filename");
                    } else if (lower.startsWith("content-type:")) {
                        p.contentType = line.substring(13).trim();
                    }
                }
                p.data = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, end));
                if (p.name != null) {
                    parts.put(p.name, p);
                }
            }
            pos = next;
        }
        return parts;
    }

    private static String headerParam(String line, String name) {
        for (String piece : line.split(";")) {
            piece = piece.trim();
            if (piece.startsWith(name + "=")) {
                String v = piece.substring(name.length() + 1).trim();
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- the Java side that tests and the start command use ----

    /** Every SMS the gateway accepted, oldest first: id, mobile, text, apikey, time. */
    @SuppressWarnings("unchecked")
    public List<Map<String, String>> smsOutbox() {
        if (foreign != null) {
            return (List<Map<String, String>>) callForeign("smsOutbox");
        }
        synchronized (lock) {
            return content.outbox();
        }
    }

    /** The SMS outbox of the running server (see smsOutbox). */
    public static List<Map<String, String>> sentSms() {
        return get().smsOutbox();
    }

    /** Adds an upgrade notice (type 0 forced, 1 optional, 2 notice) and returns its id. */
    public int addUpgradeNotice(int type, String message, String newPackageName) {
        if (foreign != null) {
            return (Integer) callForeign("addUpgradeNotice", type, message, newPackageName);
        }
        synchronized (lock) {
            return content.addNotice(type, message, newPackageName);
        }
    }

    /** Withdraws every upgrade notice (a test's notices stay out of the tests after it). */
    public void clearUpgradeNotices() {
        if (foreign != null) {
            callForeign("clearUpgradeNotices");
            return;
        }
        synchronized (lock) {
            content.clearNotices();
        }
    }

    /** Adds or replaces a text of the text table (lang zh_CN, zh_TW or en_US), stamped now. */
    public void putText(String lang, String key, String value) {
        if (foreign != null) {
            callForeign("putText", lang, key, value);
            return;
        }
        synchronized (lock) {
            content.putText(lang, key, value);
        }
    }

    /** Test only: marks a stored order paid and credits what it bought. False if no such unpaid order. */
    public boolean payOrder(String tradeOutNo) {
        if (foreign != null) {
            return (Boolean) callForeign("payOrder", tradeOutNo);
        }
        synchronized (lock) {
            return minni.payOrder(tradeOutNo);
        }
    }

    /** The orders a user made (paid or not), as JSON, oldest first. */
    @SuppressWarnings("unchecked")
    public List<String> ordersOf(long userId) {
        if (foreign != null) {
            return (List<String>) callForeign("ordersOf", userId);
        }
        synchronized (lock) {
            return minni.ordersOf(userId);
        }
    }

    /** Makes two Facebook accounts (by their ids) friends on the Graph stand-in. */
    public void makeFacebookFriends(String fbId1, String fbId2) {
        if (foreign != null) {
            callForeign("makeFacebookFriends", fbId1, fbId2);
            return;
        }
        synchronized (lock) {
            outside.makeFacebookFriends(fbId1, fbId2);
        }
    }

    /** The user id holding a token, or 0. */
    public long userIdOfToken(String token) {
        if (foreign != null) {
            return (Long) callForeign("userIdOfToken", token);
        }
        synchronized (lock) {
            Backend.User u = backend.byToken(token);
            return u == null ? 0 : u.id;
        }
    }

    /** The push devices a user registered, as JSON (pushToken, pushServerType, sysType, time of registration). */
    @SuppressWarnings("unchecked")
    public List<String> pushDevices(long userId) {
        if (foreign != null) {
            return (List<String>) callForeign("pushDevices", userId);
        }
        synchronized (lock) {
            List<String> devices = new ArrayList<>();
            Backend.User u = backend.users.get(userId);
            if (u != null) {
                for (JsonObject d : u.pushDevices.values()) {
                    devices.add(GSON.toJson(d));
                }
            }
            return devices;
        }
    }

    /** The operator's console: a system message (push type 1) to every JPush device of a user. */
    public void systemMessage(long userId, String body) {
        if (foreign != null) {
            callForeign("systemMessage", userId, body);
            return;
        }
        synchronized (lock) {
            Backend.User u = backend.users.get(userId);
            if (u != null) {
                jpush.push(u, JPushSide.SYSTEM_MESSAGE, 0, null, body);
            }
        }
    }

    /** The public profile of a user as JSON (what other users see), or null. */
    public String userJson(long userId) {
        if (foreign != null) {
            return (String) callForeign("userJson", userId);
        }
        synchronized (lock) {
            Backend.User u = backend.users.get(userId);
            return u == null ? null : GSON.toJson(backend.publicView(u, null));
        }
    }

    /** Notes a public account that sent a message to a user (0: every user): it is listed in their chat sessions. */
    public void publicAccount(long sender, long userId, String nick) {
        if (foreign != null) {
            callForeign("publicAccount", sender, userId, nick);
            return;
        }
        synchronized (lock) {
            minni.publicAccount(sender, userId, nick);
        }
    }

    /** Notes a chat message between two users on their chat sessions (used by the chat side). */
    public void chatMessage(long fromUserId, long toUserId, long time) {
        if (foreign != null) {
            callForeign("chatMessage", fromUserId, toUserId, time);
            return;
        }
        synchronized (lock) {
            minni.chatMessage(fromUserId, toUserId, time);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start();
        System.out.println("stub server on 127.0.0.1:" + PORT + (s.https != null ? " and :" + HTTPS_PORT : "")
                + " (hosts: stubs/hosts). Commands: notice <type> <message> | text <lang> <key> <value> | sms | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+", 4);
            try {
                if (w[0].equals("notice") && w.length >= 3) {
                    String rest = line.trim().split("\\s+", 3)[2];
                    System.out.println("notice " + s.addUpgradeNotice(Integer.parseInt(w[1]), rest, null));
                } else if (w[0].equals("text") && w.length == 4) {
                    s.putText(w[1], w[2], w[3]);
                    System.out.println("ok");
                } else if (w[0].equals("sms")) {
                    for (Map<String, String> m : s.smsOutbox()) {
                        System.out.println(m.get("time") + " " + m.get("mobile") + " " + m.get("text"));
                    }
                } else if (w[0].equals("quit")) {
                    break;
                } else if (!w[0].isEmpty()) {
                    System.out.println("?");
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage());
            }
        }
        if (line == null) {
            Thread.currentThread().join();
        }
        s.stop();
    }
}
