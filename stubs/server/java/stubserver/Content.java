// Stand-in for the app's config service (url.json, texts, upgrade notices), its CDN and image
// proxy, its web pages (legal texts, public web profiles) and the Yunpian SMS gateway: the parts of
// the stub server that hold files and texts.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

final class Content {
    static final String CDN = StubServer.BASE + "/cdn/";
    private final StubServer server;
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, String> fileTypes = new LinkedHashMap<>();
    private final Map<String, Map<String, String[]>> texts = new TreeMap<>(); // lang -> key -> {value, time}
    private final List<JsonObject> notices = new ArrayList<>();
    private final List<Map<String, String>> outbox = new ArrayList<>();
    private int fileSeq;
    private int noticeSeq;

    Content(StubServer server) {
        this.server = server;
    }

    void install(StubServer s) {
        s.route("/message/ws/rest/messages/url", this::appConfig);
        s.route("/message/ws/rest/messages/i18n", this::texts);
        s.route("/message/ws/rest/messages/upgrade", this::upgrade);
        s.route("/v2/sms/single_send", this::sendSms);
        s.route("/v2/sms/outbox", this::outboxPage);
        s.route("/proxy/image", (StubServer.Unlocked) this::proxy);
    }

    StubServer.Handler prefixHandler(String path) {
        if (path.startsWith("/cdn/")) {
            return this::cdn;
        }
        if (path.startsWith("/legal/") || path.startsWith("/u/")) {
            return this::webPage;
        }
        return null;
    }

    // ---- app config ----

    /** The URLs the app keeps (DataManager's keys), all on this server and the local broker. */
    static JsonObject urlMessage() {
        JsonObject m = new JsonObject();
        m.addProperty("commonURL", StubServer.BASE);
        m.addProperty("cdnURL", CDN);
        m.addProperty("cdnURL_cn", CDN);
        m.addProperty("rmq_download_url", StubServer.BASE + "/chat/files/");
        m.addProperty("rmq_download_url_cn", StubServer.BASE + "/chat/files/");
        m.addProperty("rmq_request_url", StubServer.BASE + "/chat/");
        m.addProperty("rmq_url", "amqp://###:***@" + StubServer.MQ_HOST + ":5672/minni");
        m.addProperty("sourceManagerURL", StubServer.BASE);
        m.addProperty("publicNoURL", StubServer.BASE + "/chat/publicNo.do");
        m.addProperty("billingURL", StubServer.BASE);
        m.addProperty("aliPayURL", StubServer.BASE + "/alipay/notify");
        m.addProperty("wechatURL", StubServer.BASE + "/wechat/notify");
        return m;
    }

    private Object appConfig(StubServer.Req r) {
        JsonObject info = r.json().has("info") && r.json().get("info").isJsonObject()
                ? r.json().getAsJsonObject("info") : new JsonObject();
        String appId = str(info, "appId");
        JsonObject data = new JsonObject();
        if (!"minni".equals(appId) && !"minnicn".equals(appId)) {
            data.addProperty("errorCode", "GB0205102");
            data.addProperty("errorMessage", "unknown appId " + appId);
        } else {
            data.addProperty("errorCode", "success");
            data.addProperty("urlMessage", StubServer.GSON.toJson(urlMessage()));
            data.addProperty("errorMessage", "");
        }
        data.addProperty("time", StubServer.now());
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return StubServer.Reply.json(200, reply);
    }

    // ---- texts ----

    void putText(String lang, String key, String value) {
        texts.computeIfAbsent(lang, k -> new TreeMap<>()).put(key, new String[]{value, String.valueOf(StubServer.now())});
    }

    private Object texts(StubServer.Req r) {
        JsonObject q = r.json();
        String lang = str(q, "lang");
        long since = q.has("timestamp") ? q.get("timestamp").getAsLong() : 0;
        JsonObject data = new JsonObject();
        Map<String, String[]> table = texts.get(lang);
        if (table != null) {
            for (Map.Entry<String, String[]> e : table.entrySet()) {
                if (Long.parseLong(e.getValue()[1]) > since) {
                    data.addProperty(e.getKey(), e.getValue()[0]);
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", 1);
        reply.addProperty("timestamp", StubServer.now());
        reply.add("data", data);
        return StubServer.Reply.json(200, reply);
    }

    // ---- upgrade notices ----

    void clearNotices() {
        notices.clear();
    }

    int addNotice(int type, String message, String newPackageName) {
        if (type < 0 || type > 2) {
            throw new IllegalArgumentException("notice type is 0, 1 or 2");
        }
        JsonObject n = new JsonObject();
        n.addProperty("id", ++noticeSeq);
        n.addProperty("type", type);
        n.addProperty("message", message == null ? "" : message);
        if (newPackageName != null) {
            n.addProperty("content", newPackageName);
        }
        notices.add(n);
        return noticeSeq;
    }

    private Object upgrade(StubServer.Req r) {
        JsonObject q = r.json();
        JsonObject info = q.has("info") && q.get("info").isJsonObject() ? q.getAsJsonObject("info") : q;
        long last = info.has("lastNofitificationId") && !info.get("lastNofitificationId").isJsonNull()
                ? info.get("lastNofitificationId").getAsLong() : 0;
        JsonArray newer = new JsonArray();
        for (JsonObject n : notices) {
            if (n.get("id").getAsLong() > last) {
                newer.add(n);
            }
        }
        JsonObject data = new JsonObject();
        if (newer.size() == 0) {
            data.addProperty("errorCode", "GB0205101");
            data.addProperty("errorMessage", "no new message");
        } else {
            data.add("messages", newer);
        }
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return StubServer.Reply.json(200, reply);
    }

    // ---- SMS gateway ----

    private Object sendSms(StubServer.Req r) {
        Map<String, String> f = r.form();
        String apikey = f.get("apikey");
        String mobile = f.get("mobile");
        String text = f.get("text");
        JsonObject reply = new JsonObject();
        if (apikey == null || apikey.isEmpty() || mobile == null || mobile.isEmpty() || text == null || text.isEmpty()) {
            reply.addProperty("code", 2);
            reply.addProperty("msg", "请求参数格式错误");
            reply.addProperty("detail", "apikey, mobile and text are required");
            return StubServer.Reply.json(400, reply);
        }
        // Unlike a real SMS gateway, nothing is sent here: any non-empty apikey is accepted, and
        // the message is only appended to the in-memory outbox that outbox() and the outbox page
        // read back, with a success reply.
        Map<String, String> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(outbox.size() + 1));
        m.put("mobile", mobile);
        m.put("text", text);
        m.put("apikey", apikey);
        m.put("time", String.valueOf(StubServer.now()));
        outbox.add(m);
        reply.addProperty("code", 0);
        reply.addProperty("msg", "发送成功");
        reply.addProperty("count", 1);
        reply.addProperty("fee", 0.05);
        reply.addProperty("unit", "RMB");
        reply.addProperty("mobile", mobile);
        reply.addProperty("sid", outbox.size());
        return StubServer.Reply.json(200, reply);
    }

    List<Map<String, String>> outbox() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> m : outbox) {
            copy.add(new LinkedHashMap<>(m));
        }
        return copy;
    }

    private Object outboxPage(StubServer.Req r) {
        if ("json".equals(r.query.get("format"))) {
            return StubServer.Reply.json(200, StubServer.GSON.toJsonTree(outbox()));
        }
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>SMS outbox</title></head><body>");
        b.append("<h1>SMS outbox</h1><table border=\"1\"><tr><th>#</th><th>time</th><th>mobile</th><th>text</th></tr>");
        for (int i = outbox.size() - 1; i >= 0; i--) {
            Map<String, String> m = outbox.get(i);
            b.append("<tr><td>").append(m.get("id")).append("</td><td>")
                    .append(new java.util.Date(Long.parseLong(m.get("time")))).append("</td><td>")
                    .append(html(m.get("mobile"))).append("</td><td>").append(html(m.get("text"))).append("</td></tr>");
        }
        b.append("</table></body></html>");
        return StubServer.Reply.text(200, "text/html; charset=utf-8", b.toString());
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- CDN ----

    /** Stores a file under the CDN and returns its path relative to the CDN root. */
    String store(String dir, String filename, byte[] data, String type) {
        String ext = "jpg";
        if (filename != null && filename.lastIndexOf('.') > 0) {
            ext = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        }
        String path = dir + "/" + (++fileSeq) + "_" + Long.toString(StubServer.now(), 36) + "." + (ext.isEmpty() ? "jpg" : ext);
        put(path, data, type);
        return path;
    }

    void put(String path, byte[] data, String type) {
        files.put(path, data);
        fileTypes.put(path, type != null && type.contains("/") ? type : guessType(path));
    }

    boolean has(String path) {
        return files.containsKey(path);
    }

    byte[] file(String path) {
        return files.get(path);
    }

    private static String guessType(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.endsWith(".png")) {
            return "image/png";
        }
        if (p.endsWith(".gif")) {
            return "image/gif";
        }
        if (p.endsWith(".mp4")) {
            return "video/mp4";
        }
        if (p.endsWith(".amr") || p.endsWith(".aac") || p.endsWith(".m4a")) {
            return "audio/" + p.substring(p.lastIndexOf('.') + 1);
        }
        return "image/jpeg";
    }

    private Object cdn(StubServer.Req r) {
        String path = r.path.substring("/cdn/".length());
        byte[] data = files.get(path);
        if (data == null) {
            return StubServer.Reply.text(404, "text/plain; charset=utf-8", "not on the CDN: " + path + "\n");
        }
        return new StubServer.Reply(200, fileTypes.get(path), data);
    }

    /** The service's web pages: the legal texts, and the public web profile of a claimed user name (/u/<name>). */
    private Object webPage(StubServer.Req r) {
        int code = 200;
        String title;
        String body;
        if (r.path.equals("/legal/privacy.html")) {
            title = "Minni Privacy Policy";
            body = "What Minni keeps about you and why.";
        } else if (r.path.equals("/legal/terms.html")) {
            title = "Minni Terms of Service";
            body = "The terms of using Minni.";
        } else {
            String name = java.net.URLDecoder.decode(r.path.substring("/u/".length()), java.nio.charset.StandardCharsets.UTF_8);
            Backend.User u = null;
            for (Backend.User x : server.backend.users.values()) {
                if (!x.userName.isEmpty() && x.userName.equals(name)) {
                    u = x;
                }
            }
            if (u == null) {
                code = 404;
                title = "Not found";
                body = "No profile @" + html(name);
            } else {
                JsonObject v = server.backend.publicView(u, null);
                title = "@" + u.userName + " on Minni";
                body = html(java.util.Objects.toString(str(v, "showName"), "")) + "<p>"
                        + html(java.util.Objects.toString(str(v, "description"), "")) + "</p>";
            }
        }
        return StubServer.Reply.text(code, "text/html; charset=utf-8",
                "<!DOCTYPE html><html><head><title>" + html(title) + "</title></head><body><h1>" + html(title) + "</h1>" + body + "</body></html>");
    }

    /** The width and height of stored image bytes, or null. */
    static int[] size(byte[] data) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            return img == null ? null : new int[]{img.getWidth(), img.getHeight()};
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    // ---- image proxy ----

    private Object proxy(StubServer.Req r) throws IOException {
        String url = str(r.json(), "url");
        byte[] data = null;
        if (url != null) {
            data = fetch(url);
        }
        if (data == null) {
            return new StubServer.Reply(404, "text/plain", new byte[0]);
        }
        return StubServer.Reply.text(200, "text/plain; charset=utf-8", Base64.getEncoder().encodeToString(data));
    }

    /** The bytes behind a URL this server answers for: its own CDN directly, else over loopback. */
    private byte[] fetch(String url) {
        try {
            URL u = new URL(url.replaceFirst("^(https?):/([^/])", "$1://$2"));
            String host = u.getHost().toLowerCase(Locale.ROOT);
            if (StubServer.HTTP_HOSTS.contains(host) && u.getPath().startsWith("/cdn/")) {
                synchronized (server.lock) {
                    return files.get(u.getPath().substring(5));
                }
            }
            if (StubServer.HTTP_HOSTS.contains(host)) {
                u = new URL("http", "127.0.0.1", StubServer.PORT, u.getFile());
            } else if (!InetAddress.getByName(host).isLoopbackAddress()) {
                return null;
            }
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            if (c.getResponseCode() / 100 != 2) {
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                return StubServer.readAll(in);
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    // ---- placeholder art ----

    /** A PNG of one solid shape on white, its colour taken from the seed. */
    static byte[] png(String seed, int w, int h) {
        return image(seed, w, h, "png");
    }

    static byte[] gif(String seed, int w, int h) {
        return image(seed, w, h, "gif");
    }

    static Color colour(String seed) {
        int hash = seed.hashCode();
        return Color.getHSBColor(((hash >>> 8) & 0xff) / 255f, 0.55f, 0.9f);
    }

    private static byte[] image(String seed, int w, int h, String format) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(colour(seed));
        int d = Math.min(w, h) * 3 / 4;
        g.fillOval((w - d) / 2, (h - d) / 2, d, d);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return null;
        }
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
