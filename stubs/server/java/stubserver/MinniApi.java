// Stand-in for the app's backend API (ws/rest/minni/* and the billing paths ws/rest/resource_v2/*):
// matching search, likes and pairs, chat sessions, gifts and coins, rankings, astrology scores,
// contacts, stars and order history. Purchases are never granted here (they stay unpaid).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class MinniApi {
    static final String LIKE_LIMIT = "GB3305126";
    static final String NO_COINS = "GB3306101";
    static final String NO_RESOURCE = "GB3306102";
    static final String NO_USER = "GB3305101";
    static final String NO_SESSION = "GB3305102";
    static final String ORDER_DONE = "GB0505124";
    static final String UNPAID = "GB0505125";
    // the WeChat Pay merchant the payment backend is set up with, for the app's WeChat app id
    static final String WECHAT_APPID = "WECHAT_APP_ID_PLACEHOLDER";
    static final String WECHAT_MERCHANT = "1900000109";
    static final String WECHAT_MERCHANT_KEY = "stub-merchant-key";
    /** Likes a free user may give in LIKE_WINDOW. */
    static final int FREE_LIKES = 50;
    static final long LIKE_WINDOW = 24L * 3600 * 1000;
    static final long TEMP_SESSION = 24L * 3600 * 1000;
    static final long BOOST_TIME = 30L * 60 * 1000;

    static final class Session {
        final long owner;
        final long target;
        int type;
        int isNew = 1;
        int needLike;
        long tempExp;
        int createType;
        long time;
        long lastMsgTime;
        int msgNums;

        Session(long owner, long target) {
            this.owner = owner;
            this.target = target;
        }
    }

    static final class Gift {
        long id;
        long from;
        long to;
        String resourceName;
        int value;
        long createTime;
        String note;
        String requestNo;
        boolean lucky;
        JsonObject score;
        int scoreExp;
    }

    private final StubServer server;
    private final Map<Long, Map<Long, Session>> sessions = new HashMap<>();
    private final Map<Long, Map<Long, Long>> likes = new HashMap<>();
    private final Map<Long, Map<Long, Long>> dislikes = new HashMap<>();
    private final Map<Long, Set<Long>> superlikes = new HashMap<>();
    private final Map<Long, LinkedHashMap<Long, Long>> viewers = new HashMap<>();
    private final Map<Long, Set<Long>> reported = new HashMap<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private final List<Gift> gifts = new ArrayList<>();
    private final List<JsonObject> spends = new ArrayList<>();
    private final List<JsonObject> orders = new ArrayList<>();
    private final Map<Long, JsonObject> publicAccounts = new LinkedHashMap<>();
    private final Map<Long, Set<Long>> publicAccountUsers = new HashMap<>();
    private final Map<Long, Map<String, Integer>> owned = new HashMap<>();
    private final Map<Long, Long> boosts = new HashMap<>();
    private final List<JsonObject> giftDefs = new ArrayList<>();
    private final List<JsonObject> wxGiftDefs = new ArrayList<>();
    private final List<JsonObject> starTypes = new ArrayList<>();
    private final Map<Long, List<JsonObject>> stars = new TreeMap<>();
    private long nextGiftId = 1;

    MinniApi(StubServer server) {
        this.server = server;
    }

    void install(StubServer s) {
        seedCatalogue();
        seedStars();
        String m = "/ws/rest/minni/";
        s.route(m + "getUserInfo", this::userInfo);
        s.route(m + "searchUsers", this::search);
        s.route(m + "like", this::like);
        s.route(m + "unlike", this::unlike);
        s.route(m + "superlike", this::superlike);
        s.route(m + "boost", this::boost);
        s.route(m + "dailyLogin", this::dailyLogin);
        s.route(m + "recommenduser", this::recommend);
        s.route(m + "statistics", r -> statistics(auth(r)));
        s.route(m + "getLikeMe", this::likedMe);
        s.route(m + "getViewMe", this::viewedMe);
        s.route(m + "viewed", this::viewed);
        s.route(m + "getChatSession", this::chatSessions);
        s.route(m + "deleteChatSession", this::deleteSession);
        s.route(m + "addFacebookChatSession", r -> addFriendSession(r, 3));
        s.route(m + "addMobileContactChatSession", r -> addFriendSession(r, 4));
        s.route(m + "deleteFacebookChatSession", this::deleteSession);
        s.route(m + "deleteMobileContactChatSession", this::deleteSession);
        s.route(m + "comfirmFacebookChatSession", r -> confirmSession(r, 3));
        s.route(m + "comfirmMobileContactChatSession", r -> confirmSession(r, 4));
        s.route(m + "firstMsg", this::firstMsg);
        s.route(m + "trygift", this::tryGift);
        s.route(m + "sendGift", this::sendGift);
        s.route(m + "giftRanking", this::ranking);
        s.route(m + "giftHistory", r -> history(r, false));
        s.route(m + "getLuckyGift", r -> history(r, true));
        s.route(m + "report", this::report);
        s.route(m + "bazi", this::bazi);
        s.route(m + "scores", this::scores);
        s.route(m + "mobileContact", this::mobileContacts);
        s.route(m + "offPublishNoMessage", this::offPublicNo);
        s.route(m + "pictureChange", this::pictureChange);
        s.route(m + "getStarTypes", this::starTypes);
        s.route(m + "getStars", this::stars);
        String b = "/ws/rest/resource_v2/";
        s.route(b + "rechargeVerifyOrder2", r -> verifyOrder(r, false));
        s.route(b + "subscription2", r -> verifyOrder(r, true));
        s.route(b + "allHistoryForResourceAndOperator", this::orderHistory);
        s.route("/wechat/notify", this::wechatOrder);
        s.route(b + "addResource", r -> {
            auth(r);
            throw new StubServer.Fail(UNPAID, "resources come only with a paid order");
        });
    }

    // ---- helpers ----

    private Backend.User auth(StubServer.Req r) {
        return server.backend.auth(r);
    }

    private Backend.User target(StubServer.Req r, Backend.User me, String key) {
        long id = Backend.longValue(r.json(), key, 0);
        Backend.User t = server.backend.users.get(id);
        if (t == null || t == me) {
            throw new StubServer.Fail(NO_USER, "no such user " + id);
        }
        return t;
    }

    private static int[] page(JsonObject q) {
        JsonObject s = q.has("subList") && q.get("subList").isJsonObject() ? q.getAsJsonObject("subList") : new JsonObject();
        int start = Math.max(0, Backend.integer(s, "startIndex", 0));
        int count = Backend.integer(s, "count", 20);
        if (count <= 0) {
            count = 20;
        }
        return new int[]{start, count};
    }

    private static long beginTime(JsonObject q) {
        JsonObject s = q.has("subList") && q.get("subList").isJsonObject() ? q.getAsJsonObject("subList") : new JsonObject();
        return Backend.longValue(s, "searchBeginTime", -1);
    }

    private static <T> List<T> slice(List<T> all, int start, int count) {
        if (start >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(start, (int) Math.min(all.size(), (long) start + count)));
    }

    private static boolean has(Map<Long, Map<Long, Long>> rel, long a, long b) {
        Map<Long, Long> m = rel.get(a);
        return m != null && m.containsKey(b);
    }

    private static Long when(Map<Long, Map<Long, Long>> rel, long a, long b) {
        Map<Long, Long> m = rel.get(a);
        return m == null ? null : m.get(b);
    }

    private Session session(long owner, long target) {
        Map<Long, Session> m = sessions.get(owner);
        return m == null ? null : m.get(target);
    }

    private Session newSession(long owner, long target, int type, int needLike, int createType) {
        Session s = new Session(owner, target);
        s.type = type;
        s.needLike = needLike;
        s.createType = createType;
        s.time = StubServer.now();
        s.lastMsgTime = s.time;
        sessions.computeIfAbsent(owner, k -> new HashMap<>()).put(target, s);
        return s;
    }

    private void removeSessions(long a, long b) {
        if (sessions.containsKey(a)) {
            sessions.get(a).remove(b);
        }
        if (sessions.containsKey(b)) {
            sessions.get(b).remove(a);
        }
    }

    /** `a` made the pair (answered the like of `b`), who is told by push. */
    private void pair(long a, long b) {
        for (long[] ab : new long[][]{{a, b}, {b, a}}) {
            Session s = session(ab[0], ab[1]);
            if (s == null) {
                s = newSession(ab[0], ab[1], 1, 0, 1);
            }
            s.type = 1;
            s.needLike = 0;
            s.tempExp = 0;
        }
        likes.computeIfAbsent(a, k -> new HashMap<>()).putIfAbsent(b, StubServer.now());
        likes.computeIfAbsent(b, k -> new HashMap<>()).putIfAbsent(a, StubServer.now());
        server.jpush.push(server.backend.users.get(b), JPushSide.OTHER_PAIR_YOU, a, null,
                Content.str(server.backend.users.get(a).p, "nick") + " matched with you");
    }

    private boolean paired(long a, long b) {
        Session s = session(a, b);
        return s != null && s.type == 1;
    }

    int owned(Backend.User u, String resource) {
        Map<String, Integer> m = owned.get(u.id);
        Integer n = m == null ? null : m.get(resource);
        return n == null ? 0 : n;
    }

    JsonArray yunchengs(Backend.User u) {
        JsonArray a = new JsonArray();
        Map<String, Integer> m = owned.get(u.id);
        if (m != null) {
            for (Map.Entry<String, Integer> e : m.entrySet()) {
                if (e.getKey().startsWith("yuncheng_") && e.getValue() > 0) {
                    a.add(e.getKey());
                }
            }
        }
        return a;
    }

    boolean sameDay(long a, long b) {
        if (a <= 0) {
            return false;
        }
        Calendar x = Calendar.getInstance(Bazi.ZONE);
        x.setTimeInMillis(a);
        Calendar y = Calendar.getInstance(Bazi.ZONE);
        y.setTimeInMillis(b);
        return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) && x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR);
    }

    static long distance(double lat1, double lng1, double lat2, double lng2) {
        if ((lat1 == 0 && lng1 == 0) || (lat2 == 0 && lng2 == 0)) {
            return -1;
        }
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return Math.round(2 * r * Math.asin(Math.sqrt(h)));
    }

    private boolean facebookFriends(Backend.User a, Backend.User b) {
        JsonObject fa = a.parties.get(1);
        JsonObject fb = b.parties.get(1);
        return fa != null && fb != null
                && server.outside.partyFriends(1, Content.str(fa, "authUserId")).contains(Content.str(fb, "authUserId"));
    }

    /** The fields that depend on who looks: score, distance, like status, friend flags. */
    void relate(Backend.User viewer, Backend.User u, JsonObject o) {
        relate(viewer, u, o, viewer.lat(), viewer.lng());
    }

    private void relate(Backend.User viewer, Backend.User u, JsonObject o, double lat, double lng) {
        o.addProperty("score", Bazi.match(Bazi.of(viewer.birthDate()), Bazi.of(u.birthDate())));
        o.addProperty("distance", distance(lat, lng, u.lat(), u.lng()));
        int status = 0;
        Set<Long> rep = reported.get(viewer.id);
        if (paired(viewer.id, u.id)) {
            status = 1;
        } else if (rep != null && rep.contains(u.id)) {
            status = 6;
        } else if (has(likes, viewer.id, u.id)) {
            status = 3;
        } else if (has(dislikes, viewer.id, u.id)) {
            status = 4;
        } else if (has(likes, u.id, viewer.id)) {
            status = 2;
        }
        o.addProperty("likeStatus", status);
        Long liked = when(likes, u.id, viewer.id);
        if (liked != null) {
            o.addProperty("likeTime", liked);
        }
        o.addProperty("isfbFriend", facebookFriends(viewer, u) ? 1 : 0);
        o.addProperty("ismobileContact", u.mobile != null && viewer.contacts.contains(u.mobile) ? 1 : 0);
        o.addProperty("source", 4);
    }

    private JsonArray views(List<Backend.User> list, Backend.User viewer) {
        JsonArray a = new JsonArray();
        for (Backend.User u : list) {
            a.add(server.backend.publicView(u, viewer));
        }
        return a;
    }

    // ---- users, search, likes ----

    private Object userInfo(StubServer.Req r) {
        Backend.User me = auth(r);
        long id = Backend.longValue(r.json(), "userId", me.id);
        if (id == me.id) {
            return server.backend.ownView(me);
        }
        Backend.User t = server.backend.users.get(id);
        if (t == null) {
            throw new StubServer.Fail(NO_USER, "no such user " + id);
        }
        return server.backend.publicView(t, me);
    }

    private int likesLeft(Backend.User me, long[] unlock) {
        if (me.memberLevel > 0) {
            return 9999;
        }
        long now = StubServer.now();
        long oldest = Long.MAX_VALUE;
        int used = 0;
        Map<Long, Long> mine = likes.get(me.id);
        if (mine != null) {
            for (long t : mine.values()) {
                if (now - t < LIKE_WINDOW) {
                    used++;
                    oldest = Math.min(oldest, t);
                }
            }
        }
        if (unlock != null) {
            unlock[0] = oldest == Long.MAX_VALUE ? now : oldest + LIKE_WINDOW;
        }
        return Math.max(0, FREE_LIKES - used);
    }

    private boolean searchable(Backend.User me, Backend.User u, long begin) {
        if (u == me || u.flag("showInSearch", 1) == 0 || (begin > 0 && u.registerTime > begin)) {
            return false;
        }
        Set<Long> rep = reported.get(me.id);
        if (rep != null && rep.contains(u.id)) {
            return false;
        }
        Long liked = when(likes, me.id, u.id);
        Long disliked = when(dislikes, me.id, u.id);
        if (liked != null && (begin <= 0 || liked <= begin) || disliked != null && (begin <= 0 || disliked <= begin)) {
            return false;
        }
        Session s = session(me.id, u.id);
        return s == null || (begin > 0 && s.time > begin);
    }

    private Object search(StubServer.Req r) {
        Backend.User me = auth(r);
        JsonObject q = r.json();
        int[] pg = page(q);
        long begin = beginTime(q);
        int type = Backend.integer(q, "searchType", 1);
        int maxDistance = Backend.integer(q, "maxDistance", 0);
        int minAge = Backend.integer(q, "minAge", 0);
        int maxAge = Backend.integer(q, "maxAge", 0);
        String gender = Content.str(q, "searchGender");
        double lat = q.has("latitude") ? q.get("latitude").getAsDouble() : me.lat();
        double lng = q.has("longitude") ? q.get("longitude").getAsDouble() : me.lng();
        long now = StubServer.now();
        Bazi mine = Bazi.of(me.birthDate());
        List<Backend.User> found = new ArrayList<>();
        Map<Long, Double> score = new HashMap<>();
        Map<Long, Long> dist = new HashMap<>();
        for (Backend.User u : server.backend.users.values()) {
            if (!searchable(me, u, begin)) {
                continue;
            }
            if (gender != null && !gender.isEmpty() && !gender.equals(u.gender())) {
                continue;
            }
            int age = Bazi.age(u.birthDate(), now);
            if (age >= 0 && (minAge > 0 && age < minAge || maxAge > 0 && maxAge < 55 && age > maxAge)) {
                continue;
            }
            long d = distance(lat, lng, u.lat(), u.lng());
            if (maxDistance > 0 && d > maxDistance) {
                continue;
            }
            found.add(u);
            score.put(u.id, Bazi.match(mine, Bazi.of(u.birthDate())));
            dist.put(u.id, d < 0 ? Long.MAX_VALUE : d);
        }
        Comparator<Backend.User> order = type == 2
                ? Comparator.comparing((Backend.User u) -> dist.get(u.id))
                : Comparator.comparing((Backend.User u) -> -score.get(u.id));
        Comparator<Backend.User> boostedFirst = Comparator.comparing((Backend.User u) -> {
            Long t = boosts.get(u.id);
            return t != null && (begin > 0 ? begin : now) - t < BOOST_TIME ? 0 : 1;
        });
        found.sort(boostedFirst.thenComparing(order).thenComparing(u -> u.id));
        JsonArray list = new JsonArray();
        for (Backend.User u : slice(found, pg[0], pg[1])) {
            JsonObject v = server.backend.publicView(u, null);
            relate(me, u, v, lat, lng);
            list.add(v);
        }
        JsonObject data = new JsonObject();
        data.add("users", list);
        data.addProperty("likeNum", likesLeft(me, null));
        return data;
    }

    private Object like(StubServer.Req r) {
        Backend.User me = auth(r);
        Backend.User t = target(r, me, "targetUser");
        return likeUser(me, t);
    }

    private JsonElement likeUser(Backend.User me, Backend.User t) {
        Session mine = session(me.id, t.id);
        boolean answering = mine != null && mine.needLike == 1;
        if (!has(likes, me.id, t.id) && !answering) {
            long[] unlock = new long[1];
            if (likesLeft(me, unlock) <= 0) {
                throw new StubServer.Fail(LIKE_LIMIT, "like limit reached", StubServer.num(unlock[0]));
            }
        }
        likes.computeIfAbsent(me.id, k -> new HashMap<>()).put(t.id, StubServer.now());
        if (dislikes.containsKey(me.id)) {
            dislikes.get(me.id).remove(t.id);
        }
        if (has(likes, t.id, me.id) || answering) {
            pair(me.id, t.id);
            return StubServer.num(1L);
        }
        return StubServer.num(0L);
    }

    private Object unlike(StubServer.Req r) {
        Backend.User me = auth(r);
        Backend.User t = target(r, me, "targetUser");
        dislikes.computeIfAbsent(me.id, k -> new HashMap<>()).put(t.id, StubServer.now());
        if (likes.containsKey(me.id)) {
            likes.get(me.id).remove(t.id);
        }
        Session s = session(me.id, t.id);
        if (s != null && s.type != 1) {
            removeSessions(me.id, t.id);
        }
        return null;
    }

    private Object superlike(StubServer.Req r) {
        Backend.User me = auth(r);
        Backend.User t = target(r, me, "targetUser");
        if (!spend(me, "minni_superlike")) {
            throw new StubServer.Fail(NO_RESOURCE, "no super likes left");
        }
        superlikes.computeIfAbsent(me.id, k -> new HashSet<>()).add(t.id);
        return likeUser(me, t);
    }

    private boolean spend(Backend.User u, String resource) {
        int n = owned(u, resource);
        if (n <= 0) {
            return false;
        }
        owned.get(u.id).put(resource, n - 1);
        return true;
    }

    private Object boost(StubServer.Req r) {
        Backend.User me = auth(r);
        if (!spend(me, "minni_boost")) {
            throw new StubServer.Fail(NO_RESOURCE, "no boosts left");
        }
        boosts.put(me.id, StubServer.now());
        me.p.addProperty("boostTime", StubServer.now());
        return null;
    }

    private Object dailyLogin(StubServer.Req r) {
        Backend.User me = auth(r);
        me.dailyLogin = StubServer.now();
        return new JsonObject();
    }

    private Object recommend(StubServer.Req r) {
        Backend.User me = auth(r);
        Bazi mine = Bazi.of(me.birthDate());
        List<Backend.User> candidates = new ArrayList<>();
        Backend.User friend = null;
        for (Backend.User u : server.backend.users.values()) {
            if (searchable(me, u, -1)) {
                candidates.add(u);
                if (friend == null && (u.mobile != null && me.contacts.contains(u.mobile) || facebookFriends(me, u))) {
                    friend = u;
                }
            }
        }
        candidates.sort(Comparator.comparing((Backend.User u) -> -Bazi.match(mine, Bazi.of(u.birthDate()))).thenComparing(u -> u.id));
        JsonObject data = new JsonObject();
        data.add("daily", views(slice(candidates, 0, 3), me));
        data.add("friend", friend == null ? JsonNull.INSTANCE : server.backend.publicView(friend, me));
        return data;
    }

    private List<Backend.User> likers(Backend.User me) {
        List<Long[]> found = new ArrayList<>();
        for (Map.Entry<Long, Map<Long, Long>> e : likes.entrySet()) {
            Long t = e.getValue().get(me.id);
            if (t != null && !paired(me.id, e.getKey()) && !has(dislikes, me.id, e.getKey())) {
                found.add(new Long[]{e.getKey(), t});
            }
        }
        found.sort((a, b) -> Long.compare(b[1], a[1]));
        List<Backend.User> r = new ArrayList<>();
        for (Long[] x : found) {
            r.add(server.backend.users.get(x[0]));
        }
        return r;
    }

    private List<Backend.User> viewersOf(Backend.User me) {
        List<Backend.User> r = new ArrayList<>();
        LinkedHashMap<Long, Long> v = viewers.get(me.id);
        if (v != null) {
            List<Long> ids = new ArrayList<>(v.keySet());
            for (int i = ids.size() - 1; i >= 0; i--) {
                r.add(server.backend.users.get(ids.get(i)));
            }
        }
        return r;
    }

    JsonObject statistics(Backend.User me) {
        JsonObject o = new JsonObject();
        o.addProperty("likeme", likers(me).size());
        o.addProperty("viewme", viewersOf(me).size());
        o.addProperty("receiveGift", giftCount(me.id, true));
        return o;
    }

    private Object likedMe(StubServer.Req r) {
        Backend.User me = auth(r);
        int[] pg = page(r.json());
        return views(slice(likers(me), pg[0], pg[1]), me);
    }

    private Object viewedMe(StubServer.Req r) {
        Backend.User me = auth(r);
        int[] pg = page(r.json());
        return views(slice(viewersOf(me), pg[0], pg[1]), me);
    }

    private Object viewed(StubServer.Req r) {
        Backend.User me = auth(r);
        Backend.User t = target(r, me, "targetUser");
        LinkedHashMap<Long, Long> v = viewers.computeIfAbsent(t.id, k -> new LinkedHashMap<>());
        v.remove(me.id);
        v.put(me.id, StubServer.now());
        return null;
    }

    // ---- chat sessions ----

    private JsonObject sessionJson(Session s, Backend.User me) {
        JsonObject o = new JsonObject();
        o.addProperty("time", s.time);
        o.addProperty("createTime", s.time);
        o.addProperty("targetUser", s.target);
        o.addProperty("isNew", s.isNew);
        o.addProperty("msgNums", s.msgNums);
        o.addProperty("needLike", s.needLike);
        o.addProperty("sesseionType", s.type);
        o.addProperty("isTemp", s.type == 2 ? 1 : 0);
        o.addProperty("tempExp", s.tempExp);
        o.addProperty("createType", s.createType);
        o.addProperty("lastMsgTime", s.lastMsgTime);
        o.addProperty("isUnmatch", false);
        o.addProperty("isDel", 0);
        Backend.User t = server.backend.users.get(s.target);
        if (t != null) {
            o.add("userInfo", server.backend.publicView(t, me));
        }
        return o;
    }

    private void expire() {
        long now = StubServer.now();
        List<long[]> gone = new ArrayList<>();
        for (Map<Long, Session> m : sessions.values()) {
            for (Session s : m.values()) {
                if (s.type == 2 && s.tempExp > 0 && s.tempExp < now) {
                    gone.add(new long[]{s.owner, s.target});
                }
            }
        }
        for (long[] g : gone) {
            removeSessions(g[0], g[1]);
        }
    }

    private Object chatSessions(StubServer.Req r) {
        Backend.User me = auth(r);
        expire();
        List<Session> list = new ArrayList<>(sessions.getOrDefault(me.id, new HashMap<>()).values());
        list.sort((a, b) -> Long.compare(b.lastMsgTime, a.lastMsgTime));
        JsonArray a = new JsonArray();
        for (Session s : list) {
            a.add(sessionJson(s, me));
        }
        for (Map.Entry<Long, JsonObject> e : publicAccounts.entrySet()) {
            Set<Long> to = publicAccountUsers.get(e.getKey());
            if (to.contains(0L) || to.contains(me.id)) {
                a.add(e.getValue().deepCopy());
            }
        }
        return a;
    }

    /** A public account's session: not a friend (type 5), listed for the users it wrote to. */
    void publicAccount(long sender, long userId, String nick) {
        JsonObject o = publicAccounts.get(sender);
        if (o == null) {
            o = new JsonObject();
            long now = StubServer.now();
            o.addProperty("time", now);
            o.addProperty("createTime", now);
            o.addProperty("targetUser", sender);
            o.addProperty("isNew", 0);
            o.addProperty("msgNums", 0);
            o.addProperty("needLike", 0);
            o.addProperty("sesseionType", 5);
            o.addProperty("isTemp", 0);
            o.addProperty("tempExp", 0);
            o.addProperty("createType", 5);
            o.addProperty("lastMsgTime", now);
            o.addProperty("isUnmatch", false);
            o.addProperty("isDel", 0);
            publicAccounts.put(sender, o);
            publicAccountUsers.put(sender, new HashSet<>());
        }
        JsonObject info = new JsonObject();
        info.addProperty("userId", sender);
        info.addProperty("nick", nick);
        o.add("userInfo", info);
        publicAccountUsers.get(sender).add(userId);
    }

    private Object deleteSession(StubServer.Req r) {
        Backend.User me = auth(r);
        Backend.User t = target(r, me, "targetUser");
        removeSessions(me.id, t.id);
        if (likes.containsKey(me.id)) {
            likes.get(me.id).remove(t.id);
        }
        if (likes.containsKey(t.id)) {
            likes.get(t.id).remove(me.id);
        }
        dislikes.computeIfAbsent(me.id, k -> new HashMap<>()).put(t.id, StubServer.now());
        return null;
    }

    private Object addFriendSession(StubServer.Req r, int type) {
        Backend.User me = auth(r);
        Backend.User t = target(r, me, "targetUser");
        boolean friends = type == 3 ? facebookFriends(me, t) : t.mobile != null && me.contacts.contains(t.mobile);
        if (!friends) {
            throw new StubServer.Fail(NO_USER, type == 3 ? "not a Facebook friend" : "not in the mobile contacts");
        }
        Session mine = session(me.id, t.id);
        if (mine != null && mine.needLike == 1) {
            pair(me.id, t.id);
            return StubServer.num(1);
        }
        if (mine == null) {
            long[] unlock = new long[1];
            if (likesLeft(me, unlock) <= 0) {
                throw new StubServer.Fail(LIKE_LIMIT, "like limit reached", StubServer.num(unlock[0]));
            }
            newSession(me.id, t.id, type, 0, type);
            newSession(t.id, me.id, type, 1, type);
            likes.computeIfAbsent(me.id, k -> new HashMap<>()).put(t.id, StubServer.now());
        }
        return StubServer.num(0);
    }

    private Object confirmSession(StubServer.Req r, int type) {
        Backend.User me = auth(r);
        Backend.User t = target(r, me, "targetUser");
        Session mine = session(me.id, t.id);
        if (mine == null || mine.type != type || mine.needLike != 1) {
            throw new StubServer.Fail(NO_SESSION, "nothing to confirm");
        }
        pair(me.id, t.id);
        return null;
    }

    private Object firstMsg(StubServer.Req r) {
        Backend.User me = auth(r);
        Backend.User t = target(r, me, "targetUser");
        Session s = session(me.id, t.id);
        if (s == null) {
            throw new StubServer.Fail(NO_SESSION, "no chat session");
        }
        s.isNew = 0;
        return null;
    }

    private Object tryGift(StubServer.Req r) {
        Backend.User me = auth(r);
        Backend.User t = target(r, me, "targetUser");
        Session s = session(me.id, t.id);
        if (s == null || s.type != 2) {
            throw new StubServer.Fail(NO_SESSION, "no temporary session");
        }
        if (s.tempExp == 0) {
            long exp = StubServer.now() + TEMP_SESSION;
            s.tempExp = exp;
            Session other = session(t.id, me.id);
            if (other != null) {
                other.tempExp = exp;
            }
        }
        return StubServer.num(s.tempExp);
    }

    /** Called by the chat side for each message it passes on. */
    void chatMessage(long from, long to, long time) {
        Session a = session(from, to);
        Session b = session(to, from);
        if (a != null) {
            a.lastMsgTime = Math.max(a.lastMsgTime, time);
        }
        if (b != null) {
            b.lastMsgTime = Math.max(b.lastMsgTime, time);
            b.msgNums++;
        }
    }

    // ---- gifts and coins ----

    private void seedCatalogue() {
        String[][] plain = {
                {"gift_rose", "10", "Rose", "玫瑰", "玫瑰"},
                {"gift_chocolate", "20", "Chocolate", "巧克力", "巧克力"},
                {"gift_bear", "50", "Teddy bear", "泰迪熊", "泰迪熊"},
                {"gift_ring", "100", "Ring", "戒指", "戒指"},
                {"gift_car", "300", "Sports car", "跑车", "跑車"},
                {"gift_castle", "520", "Castle", "城堡", "城堡"}};
        String[][] lucky = {
                {"gift_fortune", "30", "fortune", "Money tree", "摇钱树", "搖錢樹"},
                {"gift_career", "30", "career", "Golden pen", "金笔", "金筆"},
                {"gift_health", "30", "health", "Peach of life", "寿桃", "壽桃"},
                {"gift_peach", "30", "peach", "Peach blossom", "桃花", "桃花"},
                {"gift_helpluck", "20", "helpluck", "Lucky charm", "幸运符", "幸運符"}};
        int sort = 0;
        for (String[] g : plain) {
            giftDefs.add(giftDef(g[0], Integer.parseInt(g[1]), null, g[2], g[3], g[4], ++sort));
        }
        for (String[] g : lucky) {
            wxGiftDefs.add(giftDef(g[0], Integer.parseInt(g[1]), g[2], g[3], g[4], g[5], ++sort));
        }
    }

    private JsonObject giftDef(String id, int coin, String luck, String en, String cn, String tw, int sort) {
        JsonObject g = new JsonObject();
        g.addProperty("resourceId", id);
        g.addProperty("coin", coin);
        String img = "gift/" + id + ".png";
        server.content.put(img, Content.png(id, 128, 128), "image/png");
        g.addProperty("img", img);
        JsonObject score = new JsonObject();
        if (luck != null) {
            score.addProperty(luck, "0.5");
        }
        g.add("score", score);
        g.addProperty("scoreExp", luck == null ? 0 : 24);
        g.addProperty("startTime", 0);
        g.addProperty("endTime", 0);
        g.addProperty("nameEn", en);
        g.addProperty("nameCn", cn);
        g.addProperty("nameTw", tw);
        g.addProperty("desEn", en + " for " + coin + " coins");
        g.addProperty("desCn", cn + "，" + coin + "金币");
        g.addProperty("desTw", tw + "，" + coin + "金幣");
        g.addProperty("isMemberFree", 0);
        g.addProperty("isShow", 1);
        g.addProperty("sortNum", sort);
        return g;
    }

    JsonArray catalogue(boolean lucky) {
        JsonArray a = new JsonArray();
        for (JsonObject g : lucky ? wxGiftDefs : giftDefs) {
            a.add(g.deepCopy());
        }
        return a;
    }

    private JsonObject giftDef(String id) {
        for (List<JsonObject> l : List.of(giftDefs, wxGiftDefs)) {
            for (JsonObject g : l) {
                if (g.get("resourceId").getAsString().equals(id)) {
                    return g;
                }
            }
        }
        return null;
    }

    private Object sendGift(StubServer.Req r) {
        Backend.User me = auth(r);
        JsonObject q = r.json();
        Backend.User t = target(r, me, "toUser");
        String resource = Content.str(q, "resourceName");
        JsonObject def = giftDef(resource);
        if (def == null) {
            throw new StubServer.Fail(Backend.BAD_REQUEST, "no gift " + resource);
        }
        String requestNo = Content.str(q, "requestNo");
        for (Gift g : gifts) {
            if (g.from == me.id && requestNo != null && requestNo.equals(g.requestNo)) {
                return StubServer.num(0);
            }
        }
        int price = def.get("coin").getAsInt();
        if (me.coins < price) {
            throw new StubServer.Fail(NO_COINS, "not enough coins", StubServer.num(me.coins));
        }
        me.coins -= price;
        Gift g = new Gift();
        g.id = nextGiftId++;
        g.from = me.id;
        g.to = t.id;
        g.resourceName = resource;
        g.value = price;
        g.createTime = StubServer.now();
        g.note = Content.str(q, "note");
        g.requestNo = requestNo;
        g.lucky = wxGiftDefs.contains(def);
        g.score = def.getAsJsonObject("score").deepCopy();
        g.scoreExp = def.get("scoreExp").getAsInt();
        gifts.add(g);
        server.jpush.push(t, JPushSide.RECEIVE_GIFT, me.id, String.valueOf(g.id),
                Content.str(me.p, "nick") + " sent you a gift");
        JsonObject spend = new JsonObject();
        spend.addProperty("tradeNo", "G" + g.id);
        spend.addProperty("tradeType", 12);
        spend.addProperty("createTime", g.createTime);
        spend.addProperty("note", g.note);
        spend.addProperty("targetUserId", t.id);
        spend.add("from", resources("minni_coins", price));
        spend.add("to", resources(resource, 1));
        spend.add("resourceDtos", resources("minni_coins", price));
        JsonObject balances = new JsonObject();
        balances.addProperty("minni_coins", me.coins);
        spend.add("balances", balances);
        spend.addProperty("userId", me.id);
        spends.add(spend);
        // a gift counts as a like: 1 when it answers the receiver's like and makes the pair, else 0
        Session mine = session(me.id, t.id);
        boolean answering = has(likes, t.id, me.id) || mine != null && mine.needLike == 1;
        likes.computeIfAbsent(me.id, k -> new HashMap<>()).putIfAbsent(t.id, StubServer.now());
        if (answering && !paired(me.id, t.id)) {
            pair(me.id, t.id);
            return StubServer.num(1);
        }
        if (session(me.id, t.id) == null && session(t.id, me.id) == null) {
            newSession(me.id, t.id, 2, 0, 2);
            newSession(t.id, me.id, 2, 1, 2);
        }
        return StubServer.num(0);
    }

    private static JsonArray resources(String name, int value) {
        JsonArray a = new JsonArray();
        JsonObject o = new JsonObject();
        o.addProperty("resourceName", name);
        o.addProperty("value", value);
        a.add(o);
        return a;
    }

    int giftCount(long userId, boolean received) {
        int n = 0;
        for (Gift g : gifts) {
            if ((received ? g.to : g.from) == userId) {
                n++;
            }
        }
        return n;
    }

    JsonArray receivedGifts(long userId, int max) {
        JsonArray a = new JsonArray();
        for (int i = gifts.size() - 1; i >= 0 && a.size() < max; i--) {
            Gift g = gifts.get(i);
            if (g.to == userId) {
                JsonObject o = new JsonObject();
                o.addProperty("id", g.id);
                o.addProperty("fromUser", g.from);
                o.addProperty("toUser", g.to);
                o.addProperty("resourceName", g.resourceName);
                o.addProperty("value", g.value);
                o.addProperty("createTime", g.createTime);
                o.addProperty("note", g.note);
                a.add(o);
            }
        }
        return a;
    }

    /** Luck added by lucky gifts still in force: key -> sum. */
    JsonObject giftScore(long userId) {
        Map<String, Double> sum = new TreeMap<>();
        long now = StubServer.now();
        for (Gift g : gifts) {
            if (g.to == userId && g.score != null && g.createTime + g.scoreExp * 3600_000L > now) {
                for (String k : g.score.keySet()) {
                    sum.merge(k, Double.parseDouble(g.score.get(k).getAsString()), Double::sum);
                }
            }
        }
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Double> e : sum.entrySet()) {
            o.addProperty(e.getKey(), e.getValue());
        }
        return o;
    }

    JsonObject giftNums(long userId, boolean received, boolean luckyOnly) {
        Map<String, Integer> n = new TreeMap<>();
        for (Gift g : gifts) {
            if ((received ? g.to : g.from) == userId && (!luckyOnly || g.lucky)) {
                n.merge(g.resourceName, 1, Integer::sum);
            }
        }
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Integer> e : n.entrySet()) {
            o.addProperty(e.getKey(), e.getValue());
        }
        return o;
    }

    private Object history(StubServer.Req r, boolean luckyOnly) {
        Backend.User me = auth(r);
        JsonObject q = r.json();
        boolean received = Backend.integer(q, "type", 1) == 1;
        long uid = luckyOnly ? Backend.longValue(q, "uid", me.id) : me.id;
        if (uid <= 0) {
            uid = me.id;
        }
        int[] pg = page(q);
        List<Gift> list = new ArrayList<>();
        for (int i = gifts.size() - 1; i >= 0; i--) {
            Gift g = gifts.get(i);
            if ((received ? g.to : g.from) == uid && (!luckyOnly || g.lucky)) {
                list.add(g);
            }
        }
        JsonArray records = new JsonArray();
        for (Gift g : slice(list, pg[0], pg[1])) {
            JsonObject o = new JsonObject();
            o.addProperty("id", g.id);
            o.addProperty("resourceName", g.resourceName);
            o.addProperty("value", g.value);
            o.addProperty("createTime", g.createTime);
            o.addProperty("note", g.note);
            o.add("fromUserBean", server.backend.publicView(server.backend.users.get(g.from), me));
            o.add("toUserBean", server.backend.publicView(server.backend.users.get(g.to), me));
            if (g.score != null) {
                o.add("score", g.score);
            }
            records.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("giftRecords", records);
        data.add("giftNums", giftNums(uid, received, luckyOnly));
        return data;
    }

    private Object ranking(StubServer.Req r) {
        Backend.User me = auth(r);
        JsonObject q = r.json();
        boolean received = Backend.integer(q, "type", 1) == 1;
        int[] pg = page(q);
        Map<Long, Integer> counts = new HashMap<>();
        for (Gift g : gifts) {
            counts.merge(received ? g.to : g.from, 1, Integer::sum);
        }
        List<Long> ids = new ArrayList<>(counts.keySet());
        ids.sort(Comparator.comparing((Long id) -> -counts.get(id)).thenComparing(id -> id));
        JsonArray ranking = new JsonArray();
        for (Long id : slice(ids, pg[0], pg[1])) {
            JsonObject v = server.backend.publicView(server.backend.users.get(id), me);
            v.addProperty("giftNum", counts.get(id));
            ranking.add(v);
        }
        JsonObject data = new JsonObject();
        data.add("ranking", ranking);
        return data;
    }

    // ---- report, astrology, contacts ----

    private Object report(StubServer.Req r) {
        Backend.User me = auth(r);
        Backend.User t = target(r, me, "targetUser");
        int type = Backend.integer(r.json(), "type", 0);
        if (type < 1 || type > 3) {
            throw new StubServer.Fail(Backend.BAD_REQUEST, "report type is 1, 2 or 3");
        }
        JsonObject rep = new JsonObject();
        rep.addProperty("from", me.id);
        rep.addProperty("target", t.id);
        rep.addProperty("type", type);
        rep.addProperty("time", StubServer.now());
        reports.add(rep);
        reported.computeIfAbsent(me.id, k -> new HashSet<>()).add(t.id);
        return null;
    }

    private Object bazi(StubServer.Req r) {
        auth(r);
        String birth = Content.str(r.json(), "birthDate");
        Bazi b = Bazi.of(birth);
        if (b == null) {
            throw new StubServer.Fail(Backend.BAD_REQUEST, "birthDate is yyyy-MM-dd HH:mm");
        }
        Bazi today = Bazi.now();
        JsonObject data = new JsonObject();
        String gender = Content.str(r.json(), "gender");
        data.add("bazi", Backend.baziJson(b, gender));
        data.add("today", Backend.baziJson(today, gender));
        data.addProperty("score", Bazi.match(b, today));
        return data;
    }

    private Object scores(StubServer.Req r) {
        auth(r);
        Bazi a = Bazi.of(Content.str(r.json(), "birthDate1"));
        Bazi b = Bazi.of(Content.str(r.json(), "birthDate2"));
        if (a == null || b == null) {
            throw new StubServer.Fail(Backend.BAD_REQUEST, "birth dates are yyyy-MM-dd HH:mm");
        }
        return StubServer.num(Bazi.match(a, b));
    }

    private Object mobileContacts(StubServer.Req r) {
        Backend.User me = auth(r);
        JsonElement list = r.json().get("mobiles");
        JsonArray out = new JsonArray();
        if (list != null && list.isJsonArray()) {
            for (JsonElement e : list.getAsJsonArray()) {
                if (e.isJsonPrimitive()) {
                    me.contacts.add(e.getAsString());
                }
            }
        }
        for (Backend.User u : server.backend.users.values()) {
            if (u != me && u.mobile != null && me.contacts.contains(u.mobile)) {
                out.add(server.backend.publicView(u, me));
            }
        }
        return out;
    }

    private Object offPublicNo(StubServer.Req r) {
        Backend.User me = auth(r);
        JsonElement list = r.json().get("offPublicNoMessages");
        me.offPublicNoMessages.clear();
        JsonArray out = new JsonArray();
        if (list != null && list.isJsonArray()) {
            for (JsonElement e : list.getAsJsonArray()) {
                long id = e.getAsLong();
                me.offPublicNoMessages.add(id);
                Backend.User u = server.backend.users.get(id);
                if (u != null) {
                    out.add(server.backend.publicView(u, me));
                }
            }
        }
        return out;
    }

    private Object pictureChange(StubServer.Req r) {
        Backend.User me = auth(r);
        me.p.addProperty("avatarStatu", 1);
        JsonObject o = new JsonObject();
        o.addProperty("createTime", StubServer.now());
        return o;
    }

    // ---- stars ----

    private void seedStars() {
        String[][] types = {{"1", "Film", "FD7492"}, {"2", "Sport", "4A90E2"}, {"3", "Music", "7ED321"}};
        String[][] people = {
                {"1", "Lena Hart", "1988-03-14 08:30"}, {"1", "Marco Vale", "1979-11-02 21:10"}, {"1", "Yu Qing", "1992-06-25 13:45"},
                {"2", "Tom Reyes", "1990-01-09 06:00"}, {"2", "Ana Sol", "1995-08-17 17:20"}, {"2", "Kai Brandt", "1986-12-30 10:05"},
                {"3", "Mia Lind", "1993-04-21 23:40"}, {"3", "Chen Yao", "1984-09-03 04:15"}, {"3", "Ravi Das", "1998-02-11 15:55"}};
        for (String[] t : types) {
            JsonObject o = new JsonObject();
            o.addProperty("id", Long.parseLong(t[0]));
            o.addProperty("name", t[1]);
            o.addProperty("color", t[2]);
            String photo = "star/type" + t[0] + ".png";
            server.content.put(photo, Content.png("startype" + t[0], 360, 200), "image/png");
            o.addProperty("photo", photo);
            starTypes.add(o);
        }
        int n = 0;
        for (String[] p : people) {
            JsonObject o = new JsonObject();
            o.addProperty("name", p[1]);
            o.addProperty("birthDate", p[2]);
            String image = "star/" + (++n) + ".png";
            server.content.put(image, Content.png(p[1], 300, 400), "image/png");
            JsonArray pics = new JsonArray();
            JsonObject pic = new JsonObject();
            pic.addProperty("image", image);
            pic.addProperty("source", 0);
            pic.addProperty("width", 300);
            pic.addProperty("height", 400);
            pic.addProperty("pixcel", Backend.pixcel(300, 400));
            pics.add(pic);
            o.add("picture", pics);
            stars.computeIfAbsent(Long.parseLong(p[0]), k -> new ArrayList<>()).add(o);
        }
    }

    private Object starTypes(StubServer.Req r) {
        auth(r);
        JsonArray a = new JsonArray();
        for (JsonObject t : starTypes) {
            a.add(t.deepCopy());
        }
        return a;
    }

    private Object stars(StubServer.Req r) {
        Backend.User me = auth(r);
        long type = Backend.longValue(r.json(), "id", 0);
        Bazi mine = Bazi.of(me.birthDate());
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject s : stars.getOrDefault(type, new ArrayList<>())) {
            JsonObject o = s.deepCopy();
            o.addProperty("todayScore", Bazi.match(mine, Bazi.of(Content.str(s, "birthDate"))));
            list.add(o);
        }
        list.sort(Comparator.comparing((JsonObject o) -> -o.get("todayScore").getAsDouble()));
        int[] pg = page(r.json());
        JsonArray a = new JsonArray();
        for (JsonObject o : slice(list, pg[0], pg[1])) {
            a.add(o);
        }
        return a;
    }

    // ---- billing ----

    private Object verifyOrder(StubServer.Req r, boolean subscription) {
        Backend.User me = auth(r);
        JsonObject q = r.json();
        String tradeOutNo = Content.str(q, "tradeOutNo");
        if (tradeOutNo == null || tradeOutNo.isEmpty()) {
            throw new StubServer.Fail(Backend.BAD_REQUEST, "tradeOutNo missing");
        }
        JsonObject order = null;
        for (JsonObject o : orders) {
            if (tradeOutNo.equals(Content.str(o, "tradeOutNo"))) {
                order = o;
            }
        }
        if (order != null && order.get("paid").getAsBoolean()) {
            throw new StubServer.Fail(ORDER_DONE, "order already verified");
        }
        if (order == null) {
            order = new JsonObject();
            order.addProperty("tranNo", "T" + (orders.size() + 1));
            order.addProperty("tradeOutNo", tradeOutNo);
            order.addProperty("userId", me.id);
            order.addProperty("createTime", StubServer.now());
            order.addProperty("subscription", subscription);
            order.addProperty("paid", false);
            orders.add(order);
        }
        for (String k : new String[]{"currencyType", "currencyValue", "storeType", "verifyMode", "storeOrderNumber",
                "frequency", "frequencyUnit", "vtext"}) {
            if (q.has(k)) {
                order.add(k, q.get(k).deepCopy());
            }
        }
        if (q.has("recharge") && q.get("recharge").isJsonObject()) {
            order.add("recharge", q.get("recharge").deepCopy());
        }
        order.addProperty("lastCheck", StubServer.now());
        throw new StubServer.Fail(UNPAID, "payment not confirmed by the store");
    }

    /**
     * WeChat Pay's order request (DataManager's wechatURL): the order is kept unpaid and answered with the pay
     * request the WeChat app is handed, signed with the merchant key as WeChat Pay checks it.
     */
    private Object wechatOrder(StubServer.Req r) {
        JsonObject q = r.json();
        Backend.User u = server.backend.users.get((long) Backend.integer(q, "userId", 0));
        String goods = Content.str(q, "goodsKey");
        if (u == null || goods == null || goods.isEmpty()) {
            return StubServer.fail(Backend.BAD_REQUEST, "unknown user or goods", null);
        }
        JsonObject order = new JsonObject();
        order.addProperty("tranNo", "T" + (orders.size() + 1));
        order.addProperty("tradeOutNo", "WX" + StubServer.now() + orders.size());
        order.addProperty("userId", u.id);
        order.addProperty("createTime", StubServer.now());
        order.addProperty("subscription", false);
        order.addProperty("paid", false);
        order.addProperty("storeType", "wechat");
        order.addProperty("currencyType", "CNY");
        order.addProperty("currencyValue", Content.str(q, "totalFee"));
        JsonObject recharge = new JsonObject();
        recharge.addProperty("resourceName", goods);
        recharge.addProperty("value", Backend.integer(q, "goodsNum", 1));
        order.add("recharge", recharge);
        orders.add(order);

        TreeMap<String, String> pay = new TreeMap<>();
        pay.put("appid", WECHAT_APPID);
        pay.put("partnerid", WECHAT_MERCHANT);
        // The prepay id is made up here from the order's tradeOutNo, while WeChat Pay issues a
        // prepay id only from its own unified order call, so this pay request names an order
        // WeChat Pay never created.
        pay.put("prepayid", "wx" + order.get("tradeOutNo").getAsString());
        pay.put("noncestr", Long.toHexString(Double.doubleToLongBits(Math.random())));
        pay.put("timestamp", String.valueOf(StubServer.now() / 1000));
        pay.put("package", "Sign=WXPay");
        StringBuilder signed = new StringBuilder();
        JsonObject data = new JsonObject();
        for (Map.Entry<String, String> e : pay.entrySet()) {
            signed.append(e.getKey()).append('=').append(e.getValue()).append('&');
            data.addProperty(e.getKey(), e.getValue());
        }
        signed.append("key=").append(WECHAT_MERCHANT_KEY);
        try {
            byte[] md5 = java.security.MessageDigest.getInstance("MD5").digest(signed.toString().getBytes("UTF-8"));
            data.addProperty("sign", String.format("%032X", new java.math.BigInteger(1, md5)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return StubServer.ok(data);
    }

    /** The orders a user made, as JSON, oldest first. */
    List<String> ordersOf(long userId) {
        List<String> mine = new ArrayList<>();
        for (JsonObject o : orders) {
            if (o.get("userId").getAsLong() == userId) {
                mine.add(StubServer.GSON.toJson(o));
            }
        }
        return mine;
    }

    /** Test only: the store confirms the payment; the order's resource is credited. */
    boolean payOrder(String tradeOutNo) {
        for (JsonObject o : orders) {
            if (tradeOutNo.equals(Content.str(o, "tradeOutNo")) && !o.get("paid").getAsBoolean()) {
                o.addProperty("paid", true);
                Backend.User u = server.backend.users.get(o.get("userId").getAsLong());
                JsonObject rc = o.has("recharge") ? o.getAsJsonObject("recharge") : new JsonObject();
                String name = Content.str(rc, "resourceName");
                int value = Backend.integer(rc, "value", 0);
                if (u != null && name != null) {
                    if (name.equals("minni_coins")) {
                        u.coins += value;
                    } else {
                        owned.computeIfAbsent(u.id, k -> new TreeMap<>()).merge(name, value, Integer::sum);
                        if (name.endsWith("member") || name.endsWith("membercn")) {
                            u.memberLevel = Math.max(u.memberLevel, 1);
                            JsonArray src = u.p.has("memberSource") ? u.p.getAsJsonArray("memberSource") : new JsonArray();
                            src.add(name.startsWith("pad_member") ? "pad_member" : name);
                            u.p.add("memberSource", src);
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    private Object orderHistory(StubServer.Req r) {
        Backend.User me = auth(r);
        JsonObject q = r.json();
        int pageNo = Math.max(1, Backend.integer(q, "pageNo", 1));
        int size = Math.max(1, Backend.integer(q, "pagesize", 20));
        Set<String> names = new HashSet<>();
        JsonElement n = q.get("resourceNames");
        if (n != null && n.isJsonArray()) {
            for (JsonElement e : n.getAsJsonArray()) {
                names.add(e.getAsString());
            }
        }
        boolean coins = names.isEmpty() || names.contains("minni_coins");
        boolean money = names.isEmpty() || names.contains("REAL_MONEY");
        List<JsonObject> transactions = new ArrayList<>();
        List<JsonObject> subscriptions = new ArrayList<>();
        List<JsonObject> noMoney = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            JsonObject o = orders.get(i);
            if (o.get("userId").getAsLong() != me.id || !o.get("paid").getAsBoolean()) {
                continue;
            }
            JsonObject rc = o.has("recharge") ? o.getAsJsonObject("recharge") : new JsonObject();
            String name = Content.str(rc, "resourceName");
            boolean isCoins = "minni_coins".equals(name);
            if (!(money || coins && isCoins)) {
                continue;
            }
            JsonObject t = new JsonObject();
            t.add("tranNo", o.get("tranNo"));
            t.add("createTime", o.get("createTime"));
            t.add("currencyType", o.has("currencyType") ? o.get("currencyType") : JsonNull.INSTANCE);
            t.add("currencyValue", o.has("currencyValue") ? o.get("currencyValue") : JsonNull.INSTANCE);
            JsonArray res = resources(name, Backend.integer(rc, "value", 0));
            if (o.get("subscription").getAsBoolean()) {
                t.add("resources", res.get(0));
                subscriptions.add(t);
            } else {
                t.add("resources", res);
                transactions.add(t);
            }
        }
        if (coins) {
            for (int i = spends.size() - 1; i >= 0; i--) {
                if (spends.get(i).get("userId").getAsLong() == me.id) {
                    noMoney.add(spends.get(i));
                }
            }
        }
        int start = (pageNo - 1) * size;
        int total = Math.max(1, (int) Math.ceil(Math.max(transactions.size(), Math.max(subscriptions.size(), noMoney.size())) / (double) size));
        JsonObject data = new JsonObject();
        data.add("transactions", array(slice(transactions, start, size)));
        data.add("subscriptions", array(slice(subscriptions, start, size)));
        data.add("noMoneyTransactionDtos", array(slice(noMoney, start, size)));
        data.addProperty("pageNo", pageNo);
        data.addProperty("totalPage", total);
        return data;
    }

    private static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) {
            a.add(o);
        }
        return a;
    }
}
