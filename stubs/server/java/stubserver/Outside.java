// Stand-in for the outside services the app's jobs reach over https: WeChat's sns API, Weibo's
// users/show, Instagram's OAuth and v1 API, Facebook's Graph API, home page and login dialog, and
// Giphy's GIF search. Each keeps its own accounts; a credential seen for the first time opens a new account.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Outside {
    private static final String[] SURNAMES = {"Lee", "Wang", "Garcia", "Kim", "Novak", "Silva", "Chen", "Ito"};
    private static final String[] GIVEN = {"Alex", "Mei", "Sam", "Yuki", "Noor", "Lina", "Jon", "Rui"};

    static final class Account {
        final String id;
        final int n;
        String name;
        String gender;
        final List<String> photos = new ArrayList<>();
        final Set<String> friends = new LinkedHashSet<>();

        Account(String id, int n) {
            this.id = id;
            this.n = n;
        }
    }

    private final StubServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> wechat = new LinkedHashMap<>();      // openid
    private final Map<String, String> wechatCodes = new LinkedHashMap<>();  // code -> openid
    private final Map<String, String> wechatTokens = new LinkedHashMap<>(); // access token -> openid
    private final Map<String, Account> weibo = new LinkedHashMap<>();       // uid
    private final Map<String, String> weiboTokens = new LinkedHashMap<>();
    private final Map<String, Account> instagram = new LinkedHashMap<>();   // id
    private final Map<String, String> instagramCodes = new LinkedHashMap<>();
    private final Map<String, String> instagramTokens = new LinkedHashMap<>();
    private final Map<String, Account> facebook = new LinkedHashMap<>();    // id
    private final Map<String, String> facebookTokens = new LinkedHashMap<>();
    private final List<JsonObject> gifs = new ArrayList<>();
    private int accounts;

    Outside(StubServer server) {
        this.server = server;
    }

    void install(StubServer s) {
        s.httpsHost("api.weixin.qq.com", this::wechat);
        s.httpsHost("api.weibo.com", this::weibo);
        s.httpsHost("api.instagram.com", this::instagram);
        s.httpsHost("graph.facebook.com", this::graph);
        s.httpsHost("www.facebook.com", r -> StubServer.Reply.text(200, "text/html; charset=utf-8",
                "<!DOCTYPE html><html><head><title>Facebook</title></head><body>Facebook</body></html>"));
        s.httpsHost("m.facebook.com", this::facebookDialog);
        s.httpsHost("api.giphy.com", this::giphy);
        seedGifs();
    }

    private String secret(String prefix) {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder(prefix);
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private Account account(Map<String, Account> table, String id, String dir) {
        Account a = table.get(id);
        if (a == null) {
            a = new Account(id, ++accounts);
            a.name = GIVEN[a.n % GIVEN.length] + " " + SURNAMES[(a.n / GIVEN.length) % SURNAMES.length];
            a.gender = a.n % 2 == 0 ? "female" : "male";
            for (int i = 0; i < 4; i++) {
                String path = dir + "/" + id + "/" + i + ".png";
                server.content.put(path, Content.png(dir + id + i, 480, 640), "image/png");
                a.photos.add(Content.CDN + path);
            }
            table.put(id, a);
        }
        return a;
    }

    private static StubServer.Reply json(int status, JsonObject o) {
        return StubServer.Reply.json(status, o);
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Number) {
                o.addProperty((String) kv[i], (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty((String) kv[i], (Boolean) v);
            } else if (v instanceof com.google.gson.JsonElement) {
                o.add((String) kv[i], (com.google.gson.JsonElement) v);
            } else if (v != null) {
                o.addProperty((String) kv[i], String.valueOf(v));
            }
        }
        return o;
    }

    // ---- WeChat ----

    private Object wechat(StubServer.Req r) {
        Map<String, String> q = r.query;
        if (r.path.equals("/sns/oauth2/access_token")) {
            String code = q.get("code");
            // Only appid, code and grant_type are checked here; WeChat's real endpoint also
            // requires the app secret and refuses the request without it.
            if (empty(q.get("appid")) || empty(code) || !"authorization_code".equals(q.get("grant_type"))) {
                return json(200, obj("errcode", 40029, "errmsg", "invalid code"));
            }
            // WeChat refuses a code that was already exchanged. Here a repeated code maps again to
            // the same openid and gets a fresh token.
            String openid = wechatCodes.computeIfAbsent(code, c -> "o" + secret("").substring(0, 20));
            Account a = account(wechat, openid, "wx");
            String token = secret("wxat");
            wechatTokens.put(token, openid);
            String head = "wx/" + openid + "/132";
            if (!server.content.has(head)) {
                server.content.put(head, Content.png("wxhead" + openid, 132, 132), "image/png");
                server.content.put("wx/" + openid + "/0", Content.png("wxhead" + openid, 640, 640), "image/png");
            }
            return json(200, obj("access_token", token, "expires_in", 7200, "refresh_token", secret("wxrt"),
                    "openid", a.id, "scope", "snsapi_userinfo", "unionid", "u" + a.id));
        }
        if (r.path.equals("/sns/userinfo")) {
            String openid = wechatTokens.get(q.get("access_token"));
            if (openid == null || !openid.equals(q.get("openid"))) {
                return json(200, obj("errcode", 40001, "errmsg", "invalid credential, access_token is invalid or not latest"));
            }
            Account a = wechat.get(openid);
            return json(200, obj("openid", a.id, "nickname", a.name, "sex", "male".equals(a.gender) ? 1 : 2,
                    "province", "", "city", "", "country", "CN",
                    "headimgurl", Content.CDN + "wx/" + a.id + "/132", "privilege", new JsonArray(), "unionid", "u" + a.id));
        }
        return json(404, obj("errcode", 40066, "errmsg", "invalid url"));
    }

    // ---- Weibo ----

    private Object weibo(StubServer.Req r) {
        if (!r.path.equals("/2/users/show.json")) {
            return json(404, obj("error", "Request Api not found!", "error_code", 10014, "request", r.path));
        }
        String token = r.query.get("access_token");
        String uid = r.query.get("uid");
        if (empty(token) || empty(uid) || !uid.matches("\\d{1,18}")) {
            return json(400, obj("error", "invalid_access_token", "error_code", 21332, "request", r.path));
        }
        // Weibo checks the token against its own OAuth grants. Here any non-empty token is
        // accepted and bound to the first uid it arrives with, so it is refused only when it is
        // later sent with a different uid.
        String owner = weiboTokens.putIfAbsent(token, uid);
        if (owner != null && !owner.equals(uid)) {
            return json(400, obj("error", "invalid_access_token", "error_code", 21332, "request", r.path));
        }
        Account a = account(weibo, uid, "wb");
        String avatar = "wb/" + uid + "/avatar.png";
        if (!server.content.has(avatar)) {
            server.content.put(avatar, Content.png("wb" + uid, 180, 180), "image/png");
        }
        return json(200, obj("id", Long.parseLong(uid), "idstr", uid, "screen_name", a.name, "name", a.name,
                "gender", "male".equals(a.gender) ? "m" : "f", "avatar_large", Content.CDN + avatar,
                "profile_image_url", Content.CDN + avatar));
    }

    // ---- Instagram ----

    private JsonObject instagramUser(Account a) {
        return obj("id", a.id, "username", a.name.toLowerCase(Locale.ROOT).replace(' ', '.'), "full_name", a.name,
                "profile_picture", a.photos.get(0), "bio", "", "website", "");
    }

    private Object instagram(StubServer.Req r) {
        String path = r.path.endsWith("/") && r.path.length() > 1 ? r.path.substring(0, r.path.length() - 1) : r.path;
        // Instagram's authorize endpoint shows a login and consent page. This stub redirects at
        // once with a code, using the account matched by the optional username parameter or else a
        // new account.
        if (path.equals("/oauth/authorize")) {
            String redirect = r.query.get("redirect_uri");
            if (empty(r.query.get("client_id")) || empty(redirect) || !"code".equals(r.query.get("response_type"))) {
                return json(400, obj("error_type", "OAuthException", "code", 400, "error_message", "Invalid request"));
            }
            String id = null;
            String username = r.query.get("username");
            if (username != null) {
                for (Account a : instagram.values()) {
                    if (a.name.equalsIgnoreCase(username) || instagramUser(a).get("username").getAsString().equals(username)) {
                        id = a.id;
                    }
                }
            }
            if (id == null) {
                id = String.valueOf(1000000 + instagram.size() + 1);
                account(instagram, id, "ig");
            }
            String code = secret("");
            instagramCodes.put(code, id);
            StubServer.Reply reply = StubServer.Reply.text(302, "text/html; charset=utf-8", "");
            reply.headers.put("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
            return reply;
        }
        if (path.equals("/oauth/access_token")) {
            Map<String, String> f = r.form();
            String id = instagramCodes.remove(f.getOrDefault("code", ""));
            // Instagram's token exchange also requires client_secret and a redirect_uri that
            // matches the authorize request. This stub checks neither.
            if (id == null || empty(f.get("client_id")) || !"authorization_code".equals(f.get("grant_type"))) {
                return json(400, obj("error_type", "OAuthException", "code", 400,
                        "error_message", "Matching code was not found or was already used."));
            }
            String token = id + "." + secret("");
            instagramTokens.put(token, id);
            return json(200, obj("access_token", token, "user", instagramUser(instagram.get(id))));
        }
        if (path.startsWith("/v1/users/")) {
            String id = instagramTokens.get(r.query.get("access_token"));
            if (id == null) {
                return json(400, obj("meta", obj("code", 400, "error_type", "OAuthAccessTokenException",
                        "error_message", "The access_token provided is invalid.")));
            }
            String[] p = path.substring("/v1/users/".length()).split("/");
            Account a = instagram.get(p[0].equals("self") ? id : p[0]);
            if (a == null) {
                return json(400, obj("meta", obj("code", 400, "error_type", "APINotFoundError", "error_message", "this user does not exist")));
            }
            JsonObject meta = obj("code", 200);
            if (p.length == 1) {
                JsonObject u = instagramUser(a);
                u.add("counts", obj("media", a.photos.size(), "follows", 0, "followed_by", 0));
                return json(200, obj("data", u, "meta", meta));
            }
            // On this stub the follows and followed-by lists are always empty.
            if (p[1].equals("follows") || p[1].equals("followed-by")) {
                return json(200, obj("data", new JsonArray(), "meta", meta));
            }
            if (p[1].equals("media") && p.length > 2 && p[2].equals("recent")) {
                int count = parse(r.query.get("count"), 20);
                int start = parse(r.query.get("max_id"), 0);
                JsonArray data = new JsonArray();
                for (int i = start; i < a.photos.size() && i < start + count; i++) {
                    JsonObject std = obj("url", a.photos.get(i), "width", 480, "height", 640);
                    data.add(obj("id", a.id + "_" + i, "type", "image", "created_time", String.valueOf(StubServer.now() / 1000),
                            "images", obj("standard_resolution", std, "low_resolution", std, "thumbnail", std), "user", instagramUser(a)));
                }
                JsonObject pagination = new JsonObject();
                if (start + count < a.photos.size()) {
                    pagination.addProperty("next_max_id", String.valueOf(start + count));
                    pagination.addProperty("next_url", "https://api.instagram.com/v1/users/self/media/recent?access_token="
                            + URLEncoder.encode(r.query.get("access_token"), StandardCharsets.UTF_8) + "&count=" + count + "&max_id=" + (start + count));
                }
                return json(200, obj("pagination", pagination, "data", data, "meta", meta));
            }
        }
        return json(404, obj("meta", obj("code", 404, "error_type", "APINotFoundError", "error_message", "invalid path")));
    }

    // ---- Facebook ----

    List<String> partyFriends(int partyType, String partyUserId) {
        if (partyType == 1) {
            Account a = facebook.get(partyUserId);
            return a == null ? new ArrayList<>() : new ArrayList<>(a.friends);
        }
        return new ArrayList<>();
    }

    void makeFacebookFriends(String a, String b) {
        Account x = account(facebook, a, "fb");
        Account y = account(facebook, b, "fb");
        x.friends.add(y.id);
        y.friends.add(x.id);
    }

    private Account facebookByToken(String token) {
        if (empty(token) || token.contains("|")) {
            return null;
        }
        String id = facebookTokens.get(token);
        if (id == null) {
            id = String.valueOf(10000000000L + facebook.size() + 1);
            while (facebook.containsKey(id)) {
                id = String.valueOf(Long.parseLong(id) + 1);
            }
            facebookTokens.put(token, id);
        }
        return account(facebook, id, "fb");
    }

    private JsonObject facebookMe(Account a, String fields) {
        String first = a.name.split(" ")[0];
        JsonObject all = obj("id", a.id, "name", a.name, "first_name", first,
                "link", "https://www.facebook.com/" + a.id, "email", first.toLowerCase(Locale.ROOT) + a.n + "@facebook.example",
                "gender", a.gender, "birthday", String.format(Locale.US, "%02d/%02d/%d", 1 + a.n % 12, 1 + a.n % 28, 1967 + a.n % 8));
        JsonArray education = new JsonArray();
        education.add(obj("type", "College", "school", obj("id", "s" + a.n, "name", "University No. " + (1 + a.n % 9))));
        all.add("education", education);
        JsonArray work = new JsonArray();
        work.add(obj("position", obj("id", "p" + a.n, "name", new String[]{"Designer", "Engineer", "Teacher", "Nurse"}[a.n % 4]),
                "employer", obj("id", "e" + a.n, "name", "Company No. " + (1 + a.n % 7))));
        all.add("work", work);
        JsonObject out = obj("id", a.id);
        if (fields == null) {
            out.add("name", all.get("name"));
            return out;
        }
        for (String f : fields.split(",")) {
            if (all.has(f.trim())) {
                out.add(f.trim(), all.get(f.trim()));
            }
        }
        return out;
    }

    /**
     * The login dialog (dialog/oauth) a WebView or browser opens: the person signed in there (the owner of
     * the access_token the app passes, else the cookie c_user, else a new account) grants the app, and is
     * sent back to redirect_uri with a new token, as Facebook does for a granted app.
     */
    private Object facebookDialog(StubServer.Req r) {
        Map<String, String> q = r.query;
        String redirect = q.get("redirect_uri");
        // Facebook's dialog shows login and permission screens before redirecting. This stub
        // grants at once, and the denied_scopes it sends back is always empty.
        if (!r.path.matches("(/v\\d+\\.\\d+)?/dialog/oauth/?") || empty(q.get("client_id")) || empty(redirect)) {
            return json(400, obj("error", obj("message", "Invalid request", "type", "OAuthException", "code", 100)));
        }
        String signedIn = null;
        String cookies = r.ex.getRequestHeaders().getFirst("Cookie");
        for (String c : cookies == null ? new String[0] : cookies.split(";")) {
            if (c.trim().startsWith("c_user=")) {
                signedIn = c.trim().substring(7);
            }
        }
        if (facebookTokens.containsKey(q.getOrDefault("access_token", ""))) {
            signedIn = facebookTokens.get(q.get("access_token"));
        }
        String token = secret("EAA");
        Account a = signedIn != null && facebook.containsKey(signedIn) ? facebook.get(signedIn) : facebookByToken(token);
        facebookTokens.put(token, a.id);
        String payload = Base64.getEncoder().encodeToString(obj("algorithm", "HMAC-SHA256", "issued_at",
                StubServer.now() / 1000, "user_id", a.id).toString().getBytes(StandardCharsets.UTF_8));
        // Facebook signs signed_request with HMAC-SHA256 over the payload, keyed by the app
        // secret, and encodes both parts as unpadded base64url. Here the signature is random hex,
        // both parts use standard Base64, and nothing can verify the signature.
        String signature = Base64.getEncoder().encodeToString(secret("").getBytes(StandardCharsets.UTF_8));
        String fragment = "access_token=" + token + "&expires_in=5183999"
                + "&signed_request=" + URLEncoder.encode(signature + "." + payload, StandardCharsets.UTF_8)
                + "&granted_scopes=" + URLEncoder.encode(q.getOrDefault("scope", ""), StandardCharsets.UTF_8)
                + "&denied_scopes=" + (q.containsKey("state") ? "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8) : "");
        StubServer.Reply reply = StubServer.Reply.text(302, "text/html; charset=utf-8", "");
        reply.headers.put("Location", redirect + "#" + fragment);
        reply.headers.put("Set-Cookie", "c_user=" + a.id + "; Path=/; Secure");
        return reply;
    }

    private Object graph(StubServer.Req r) {
        String path = r.path.replaceFirst("^/v\\d+\\.\\d+", "");
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        Map<String, String> q = r.form();
        String[] p = path.split("/");
        // Facebook's picture edge answers with a redirect to the image unless redirect=false is
        // given. This stub returns the PNG bytes directly, or a plain-text 404 when the account or
        // its stored first photo is not found.
        if (p.length == 2 && p[1].equals("picture")) {
            Account a = facebook.get(p[0]);
            byte[] img = a != null ? server.content.file("fb/" + a.id + "/0.png") : null;
            return img == null ? StubServer.Reply.text(404, "text/plain", "no picture\n") : new StubServer.Reply(200, "image/png", img);
        }
        if (p.length == 1 && p[0].matches("\\d+") && !facebook.containsKey(p[0])) {
            return json(200, obj("id", p[0])); // the app's own settings, asked for by the SDK
        }
        if (p.length == 2 && p[0].matches("\\d+") && !facebook.containsKey(p[0]) && !p[0].contains("_")) {
            return json(200, obj("success", true, "data", new JsonArray()));
        }
        Account me = facebookByToken(q.get("access_token"));
        if (me == null) {
            return json(400, obj("error", obj("message", "An active access token must be used to query information about the current user.",
                    "type", "OAuthException", "code", 2500)));
        }
        if (p.length == 1) {
            Account who = p[0].equals("me") ? me : facebook.get(p[0]);
            return json(200, who == me ? facebookMe(me, q.get("fields")) : obj("id", who.id, "name", who.name));
        }
        if (p[0].equals("me") && p[1].equals("friends")) {
            JsonArray data = new JsonArray();
            for (String id : me.friends) {
                Account f = facebook.get(id);
                data.add(obj("id", f.id, "name", f.name,
                        "picture", obj("data", obj("is_silhouette", false, "url", f.photos.get(0)))));
            }
            return json(200, obj("data", data, "paging", obj("cursors", obj("before", "", "after", "")),
                    "summary", obj("total_count", me.friends.size())));
        }
        if (p[0].equals("me") && p[1].equals("albums")) {
            JsonArray data = new JsonArray();
            data.add(obj("id", me.id + "_profile", "name", "Profile Pictures"));
            data.add(obj("id", me.id + "_uploads", "name", "Mobile Uploads"));
            return json(200, obj("data", data, "paging", obj("cursors", obj("before", "", "after", ""))));
        }
        if (p[1].equals("photos") && (p[0].equals("me") || p[0].startsWith(me.id + "_"))) {
            boolean profile = p[0].endsWith("_profile");
            JsonArray data = new JsonArray();
            for (int i = 0; i < me.photos.size(); i++) {
                if (profile && i > 1) {
                    break;
                }
                data.add(obj("id", me.id + "_photo" + i, "source", me.photos.get(i), "name", "",
                        "created_time", "2019-01-0" + (i + 1) + "T10:00:00+0000"));
            }
            return json(200, obj("data", data, "paging", obj("cursors", obj("before", "", "after", ""))));
        }
        return json(400, obj("error", obj("message", "Unsupported get request.", "type", "GraphMethodException", "code", 100)));
    }

    // ---- Giphy ----

    private void seedGifs() {
        String[][] table = {
                {"hello", "hello hi wave greeting"}, {"love", "love heart kiss"}, {"happy", "happy smile joy"},
                {"laugh", "laugh lol funny"}, {"sad", "sad cry tears"}, {"cat", "cat kitten cute"},
                {"dog", "dog puppy cute"}, {"dance", "dance party happy"}, {"ok", "ok thumbs up yes"},
                {"bye", "bye goodbye wave"}, {"thanks", "thanks thank you"}, {"wow", "wow surprise omg"}};
        for (String[] g : table) {
            String id = "stub" + g[0];
            String path = "gif/" + id + ".gif";
            server.content.put(path, Content.gif(id, 200, 150), "image/gif");
            JsonObject image = obj("url", Content.CDN + path, "width", "200", "height", "150", "size", "0", "frames", "1");
            JsonObject images = obj("original", image, "fixed_width", image, "fixed_height", image, "downsized", image,
                    "fixed_width_still", image, "original_still", image);
            JsonObject media = obj("type", "gif", "id", id, "slug", g[0] + "-" + id, "url", "https://giphy.com/gifs/" + id,
                    "title", g[0], "rating", "g", "images", images);
            media.addProperty("tags", g[1]);
            gifs.add(media);
        }
    }

    private Object giphy(StubServer.Req r) {
        Map<String, String> q = r.query;
        // Giphy rejects an api_key it did not issue. Here any non-empty key is accepted.
        if (empty(q.get("api_key"))) {
            return json(401, obj("message", "No API key found in request"));
        }
        boolean search = r.path.equals("/v1/gifs/search");
        if (!search && !r.path.equals("/v1/gifs/trending")) {
            return json(404, obj("meta", obj("status", 404, "msg", "Not Found")));
        }
        Set<String> words = new HashSet<>();
        if (search) {
            if (empty(q.get("q"))) {
                return json(400, obj("meta", obj("status", 400, "msg", "Bad Request")));
            }
            words.addAll(Arrays.asList(q.get("q").toLowerCase(Locale.ROOT).trim().split("\\s+")));
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject g : gifs) {
            Set<String> tags = new HashSet<>(Arrays.asList(g.get("tags").getAsString().split(" ")));
            boolean hit = !search;
            for (String w : words) {
                for (String t : tags) {
                    // Giphy ranks search results by relevance. This stub keeps, in seeding order,
                    // every seeded GIF where a query word and a tag are prefixes of one another;
                    // trending returns all seeded GIFs.
                    if (t.startsWith(w) || w.startsWith(t)) {
                        hit = true;
                    }
                }
            }
            if (hit) {
                found.add(g);
            }
        }
        int limit = Math.max(1, parse(q.get("limit"), 25));
        int offset = Math.max(0, parse(q.get("offset"), 0));
        JsonArray data = new JsonArray();
        for (int i = offset; i < found.size() && i < offset + limit; i++) {
            JsonObject g = found.get(i).deepCopy();
            g.remove("tags");
            data.add(g);
        }
        return json(200, obj("data", data, "pagination", obj("total_count", found.size(), "count", data.size(), "offset", offset),
                "meta", obj("status", 200, "msg", "OK", "response_id", secret(""))));
    }

    private static int parse(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
