// Stand-in for the app's membership service (ws/rest/memws/*): accounts, tokens, profiles,
// pictures, push devices and third-party bindings, kept in memory.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Backend {
    /** Code for a third-party user with no account yet (the app's Constants.ERROR_CODE_NEED_REGISTER). */
    static final String NEED_REGISTER = "GB0101150";
    static final String BAD_TOKEN = "GB0103264";
    static final String NO_ACCOUNT = "GB0103101";
    static final String TAKEN = "GB0103102";
    static final String PARTY_TAKEN = "GB0103103";
    static final String WRONG_PASSWORD = "GB0103104";
    static final String NAME_TAKEN = "GB0103105";
    static final String BAD_REQUEST = "GB0103106";
    static final String LAST_LOGIN = "GB0103107";

    /** Profile fields a user may set through updateUserInfo (BasicUser's names). */
    private static final Set<String> EDITABLE = new HashSet<>(Arrays.asList(
            "nick", "gender", "birthDate", "description", "job", "education", "insInfo", "insPhotos", "avatar",
            "latitude", "longitude", "showInSearch", "showAge", "showDistance", "showNick", "visitorType", "isAddScore",
            "minniPlusOnly", "changeLoation", "maxDistance", "searchGender", "minAge", "maxAge", "showInFbfriends",
            "pairNotification", "messageNotification", "giftNotification", "shakeSwitch", "soundSwitch",
            "todayFortuneNotification", "searchMinniBlackUser", "searchCertifiedUser", "language"));
    /** Fields other users never see. */
    private static final Set<String> PRIVATE = new HashSet<>(Arrays.asList(
            "mobile", "email", "latitude", "longitude", "maxDistance", "searchGender", "minAge", "maxAge",
            "pairNotification", "messageNotification", "giftNotification", "shakeSwitch", "soundSwitch",
            "todayFortuneNotification", "searchMinniBlackUser", "searchCertifiedUser", "visitorType",
            "minniPlusOnly", "changeLoation", "showInFbfriends", "language", "offPublicNoMessages"));

    static final class User {
        final long id;
        final JsonObject p = new JsonObject();
        String token;
        String password;
        String mobile;
        String email;
        String loginName;
        String userName = "";
        int coins;
        int memberLevel;
        int certifiedUser;
        int isFirstLogin = 1;
        long registerTime;
        long lastLoginTime;
        String device;
        final Map<Integer, JsonObject> parties = new TreeMap<>();
        final Map<String, JsonObject> pushDevices = new LinkedHashMap<>();
        final Set<String> contacts = new LinkedHashSet<>();
        final List<Long> offPublicNoMessages = new ArrayList<>();
        JsonObject certification;
        long dailyLogin;

        User(long id) {
            this.id = id;
        }

        String gender() {
            return Content.str(p, "gender");
        }

        String birthDate() {
            return Content.str(p, "birthDate");
        }

        double lat() {
            return p.has("latitude") ? p.get("latitude").getAsDouble() : 0;
        }

        double lng() {
            return p.has("longitude") ? p.get("longitude").getAsDouble() : 0;
        }

        int flag(String key, int dflt) {
            return p.has(key) && p.get(key).isJsonPrimitive() ? p.get(key).getAsInt() : dflt;
        }
    }

    private final StubServer server;
    final Map<Long, User> users = new TreeMap<>();
    private final Map<String, User> tokens = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 100001;

    Backend(StubServer server) {
        this.server = server;
    }

    void install(StubServer s) {
        String m = "/ws/rest/memws/";
        s.route(m + "signup", this::signup);
        s.route(m + "login", this::login);
        s.route(m + "logout", this::logout);
        s.route(m + "getUserInfo", r -> ownView(auth(r)));
        s.route(m + "updateUserInfo", this::updateUserInfo);
        s.route(m + "updateUserInfoWithFiles", this::updateUserInfo);
        s.route(m + "addPNDevices", this::addPushDevice);
        s.route(m + "removePNDevices", this::removePushDevice);
        s.route(m + "isNameExistBatch", this::isNameExistBatch);
        s.route(m + "isUserNameExist", this::isUserNameExist);
        s.route(m + "updateCrediential", this::updateCredential);
        s.route(m + "callAfterThridPartyLogin", this::partyLogin);
        s.route(m + "bindNewAccount", this::partyRegister);
        s.route(m + "bindExistingAccount", this::bindParty);
        s.route(m + "unbindAccount", this::unbindParty);
        s.route(m + "thirdPartyChangePassWord", this::partyPassword);
        s.route(m + "getFriend", this::friends);
        s.route(m + "isPartIdExistBatch", this::partyIdsExist);
        s.route(m + "submitCertifiedUser", this::certify);
        s.route(m + "updateUserName", this::updateUserName);
        s.route(m + "removeUserName", this::removeUserName);
    }

    // ---- lookups ----

    User byToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    User auth(StubServer.Req r) {
        JsonObject q = r.json();
        String token = Content.str(q, "token");
        if (token == null) {
            token = Content.str(q, "partyToken");
        }
        User u = byToken(token);
        if (u == null) {
            throw new StubServer.Fail(BAD_TOKEN, "token invalid or expired");
        }
        return u;
    }

    User byMobile(String mobile) {
        if (mobile == null || mobile.isEmpty()) {
            return null;
        }
        for (User u : users.values()) {
            if (mobile.equals(u.mobile)) {
                return u;
            }
        }
        return null;
    }

    private User byEmail(String email) {
        if (email == null || email.isEmpty()) {
            return null;
        }
        for (User u : users.values()) {
            if (email.equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    private User byLoginName(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        for (User u : users.values()) {
            if (name.equalsIgnoreCase(u.loginName) || name.equalsIgnoreCase(u.userName)) {
                return u;
            }
        }
        return null;
    }

    private User byInput(int inputType, String name) {
        if (inputType == 3) {
            return byMobile(name);
        }
        if (inputType == 2) {
            return byEmail(name);
        }
        return byLoginName(name);
    }

    User byParty(int partyType, String partyUserId) {
        if (partyUserId == null) {
            return null;
        }
        for (User u : users.values()) {
            JsonObject b = u.parties.get(partyType);
            if (b != null && partyUserId.equals(Content.str(b, "authUserId"))) {
                return u;
            }
        }
        return null;
    }

    static int integer(JsonObject q, String key, int dflt) {
        try {
            return q.has(key) && !q.get(key).isJsonNull() ? q.get(key).getAsInt() : dflt;
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    static long longValue(JsonObject q, String key, long dflt) {
        try {
            return q.has(key) && !q.get(key).isJsonNull() ? q.get(key).getAsLong() : dflt;
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    // ---- views ----

    private String newToken(User u) {
        if (u.token != null) {
            tokens.remove(u.token);
        }
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        u.token = s.toString();
        tokens.put(u.token, u);
        return u.token;
    }

    private static String date(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(Bazi.ZONE);
        return f.format(new Date(ms));
    }

    private void common(User u, JsonObject o) {
        o.addProperty("userId", u.id);
        o.addProperty("registerTime", u.registerTime);
        o.addProperty("lastLoginTime", u.lastLoginTime);
        o.addProperty("registDate", date(u.registerTime));
        o.addProperty("regApp", "minni");
        o.addProperty("apps", "minni");
        o.addProperty("memberLevel", u.memberLevel);
        o.addProperty("certifiedUser", u.certifiedUser);
        o.addProperty("cnstellation", Bazi.constellation(u.birthDate()));
        Bazi b = Bazi.of(u.birthDate());
        if (b != null) {
            o.add("bazi", baziJson(b, u.gender()));
        }
        o.add("receiveGifts", server.minni.receivedGifts(u.id, 5));
        o.addProperty("giftNum", server.minni.giftCount(u.id, true));
        o.add("giftScore", server.minni.giftScore(u.id));
        o.add("authUsers", authUsers(u));
        if (!o.has("showName")) {
            o.addProperty("showName", Content.str(u.p, "nick"));
        }
    }

    static JsonObject baziJson(Bazi b, String gender) {
        JsonObject o = new JsonObject();
        JsonArray s = new JsonArray();
        for (String x : b.strings()) {
            s.add(x);
        }
        o.add("stringResult", s);
        o.addProperty("kinKwun", "male".equals(gender) ? "乾造" : "坤造");
        JsonArray idx = new JsonArray();
        for (int i = 0; i < 4; i++) {
            idx.add(b.stem[i]);
        }
        for (int i = 0; i < 4; i++) {
            idx.add(b.branch[i]);
        }
        o.add("indexResult", idx);
        return o;
    }

    private JsonArray authUsers(User u) {
        JsonArray a = new JsonArray();
        for (JsonObject b : u.parties.values()) {
            JsonObject x = new JsonObject();
            x.add("authUserId", b.get("authUserId"));
            x.add("authUserName", b.get("authUserName"));
            x.add("partyType", b.get("partyType"));
            a.add(x);
        }
        return a;
    }

    /** What the user sees of themself (login, sign-up and getUserInfo replies). */
    JsonObject ownView(User u) {
        JsonObject o = u.p.deepCopy();
        common(u, o);
        o.addProperty("token", u.token);
        o.addProperty("userName", u.userName);
        o.addProperty("isShareUserPage", u.userName.isEmpty() ? 0 : 1);
        if (u.mobile != null) {
            o.addProperty("mobile", u.mobile);
        }
        if (u.email != null) {
            o.addProperty("email", u.email);
        }
        o.addProperty("hasPW", u.password == null ? 0 : 1);
        o.addProperty("isFirstLogin", u.isFirstLogin);
        o.addProperty("minniCoin", u.coins);
        o.addProperty("minniBoost", server.minni.owned(u, "minni_boost"));
        o.addProperty("minniSuperlike", server.minni.owned(u, "minni_superlike"));
        o.addProperty("hasDailyLogin", server.minni.sameDay(u.dailyLogin, StubServer.now()) ? 1 : 0);
        o.add("yunchengs", server.minni.yunchengs(u));
        JsonArray off = new JsonArray();
        for (Long id : u.offPublicNoMessages) {
            off.add(id);
        }
        o.add("offPublicNoMessages", off);
        o.add("baziToday", baziJson(Bazi.now(), u.gender()));
        o.add("giftdefines", server.minni.catalogue(false));
        o.add("wxGiftdefines", server.minni.catalogue(true));
        JsonObject stats = server.minni.statistics(u);
        for (String k : stats.keySet()) {
            o.add(k, stats.get(k));
        }
        o.add("giftNums", server.minni.giftNums(u.id, true, false));
        return o;
    }

    /** What the viewer sees of the user (null viewer: anyone). */
    JsonObject publicView(User u, User viewer) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : u.p.entrySet()) {
            if (!PRIVATE.contains(e.getKey())) {
                o.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        common(u, o);
        o.addProperty("userName", u.userName);
        o.addProperty("isShareUserPage", u.userName.isEmpty() ? 0 : 1);
        if (u.flag("showNick", 1) == 0 && u.memberLevel > 0) {
            o.addProperty("showName", "");
        }
        if (viewer != null && viewer != u) {
            server.minni.relate(viewer, u, o);
        }
        return o;
    }

    // ---- pictures ----

    /** The picture list from the request, with uploaded parts file1..n stored on the CDN. */
    private JsonArray pictures(User u, JsonElement given, List<StubServer.Part> files) {
        JsonArray list = new JsonArray();
        if (given != null && given.isJsonArray()) {
            for (JsonElement e : given.getAsJsonArray()) {
                if (e == null || e.isJsonNull()) {
                    list.add(new JsonObject());
                } else if (e.isJsonPrimitive()) {
                    JsonObject p = new JsonObject();
                    p.addProperty("image", e.getAsString());
                    list.add(p);
                } else if (e.isJsonObject()) {
                    list.add(e.getAsJsonObject().deepCopy());
                }
            }
        }
        for (StubServer.Part f : files) {
            int index = -1;
            if (f.name != null && f.name.matches("file\\d+")) {
                index = Integer.parseInt(f.name.substring(4)) - 1;
            }
            String path = server.content.store("upload/" + u.id, f.filename, f.data, f.contentType);
            JsonObject p = new JsonObject();
            p.addProperty("image", path);
            p.addProperty("source", 0);
            int[] size = Content.size(f.data);
            if (index >= 0 && index < list.size()) {
                JsonObject old = list.get(index).getAsJsonObject();
                if (old.has("pixcel") && !Content.str(old, "pixcel").isEmpty()) {
                    p.add("pixcel", old.get("pixcel"));
                }
                list.set(index, p);
            } else {
                list.add(p);
            }
            if (!p.has("pixcel") && size != null) {
                p.addProperty("pixcel", pixcel(size[0], size[1]));
            }
        }
        JsonArray kept = new JsonArray();
        for (JsonElement e : list) {
            String image = Content.str(e.getAsJsonObject(), "image");
            if (!empty(image)) {
                JsonObject p = e.getAsJsonObject();
                if (!p.has("source")) {
                    p.addProperty("source", 0);
                }
                if (!p.has("pixcel")) {
                    p.addProperty("pixcel", "");
                }
                kept.add(p);
            }
        }
        return kept;
    }

    static String pixcel(int w, int h) {
        JsonObject o = new JsonObject();
        o.addProperty("width", w);
        o.addProperty("height", h);
        o.addProperty("scale", String.format(Locale.US, "%.2f", w == 0 ? 1.0 : h * 1.0 / w));
        return StubServer.GSON.toJson(o);
    }

    private void setPictures(User u, JsonArray pictures) {
        u.p.add("picture", pictures);
        if (pictures.size() > 0) {
            u.p.addProperty("avatar", Content.str(pictures.get(0).getAsJsonObject(), "image"));
        }
    }

    // ---- accounts ----

    private User newUser(JsonObject q) {
        User u = new User(nextId++);
        u.registerTime = StubServer.now();
        u.lastLoginTime = u.registerTime;
        u.device = Content.str(q, "devies");
        String nick = Content.str(q, "nickName");
        u.p.addProperty("nick", empty(nick) ? "user" + u.id : nick);
        String gender = Content.str(q, "gender");
        u.p.addProperty("gender", "male".equals(gender) || "female".equals(gender) ? gender : "");
        u.p.addProperty("birthDate", empty(Content.str(q, "birthDate")) ? "" : Content.str(q, "birthDate"));
        u.p.addProperty("description", "");
        u.p.addProperty("job", empty(Content.str(q, "job")) ? "" : Content.str(q, "job"));
        u.p.addProperty("education", empty(Content.str(q, "education")) ? "" : Content.str(q, "education"));
        u.p.addProperty("latitude", 0.0);
        u.p.addProperty("longitude", 0.0);
        u.p.addProperty("maxDistance", 160000);
        u.p.addProperty("minAge", 18);
        u.p.addProperty("maxAge", 55);
        u.p.addProperty("searchGender", "male".equals(gender) ? "female" : "female".equals(gender) ? "male" : "");
        for (String k : new String[]{"showInSearch", "showAge", "showDistance", "showNick", "showInFbfriends", "isAddScore",
                "pairNotification", "messageNotification", "giftNotification", "shakeSwitch", "soundSwitch",
                "todayFortuneNotification", "avatarStatu"}) {
            u.p.addProperty(k, 1);
        }
        u.p.addProperty("language", empty(Content.str(q, "language")) ? "en_US" : Content.str(q, "language"));
        users.put(u.id, u);
        return u;
    }

    private void checkFree(String mobile, String email, User self) {
        User m = byMobile(mobile);
        if (m != null && m != self) {
            throw new StubServer.Fail(TAKEN, "mobile already registered");
        }
        User e = byEmail(email);
        if (e != null && e != self) {
            throw new StubServer.Fail(TAKEN, "email already registered");
        }
    }

    private Object signup(StubServer.Req r) {
        JsonObject q = r.json();
        int userType = integer(q, "userType", 3);
        String mobile = Content.str(q, "mobile");
        String email = Content.str(q, "email");
        String loginName = Content.str(q, "loginName");
        if (userType == 3 && empty(mobile) || userType == 2 && empty(email) || userType == 1 && empty(loginName)) {
            throw new StubServer.Fail(BAD_REQUEST, "the account name for userType " + userType + " is missing");
        }
        checkFree(mobile, email, null);
        if (!empty(loginName) && byLoginName(loginName) != null) {
            throw new StubServer.Fail(NAME_TAKEN, "login name taken");
        }
        User u = newUser(q);
        u.mobile = empty(mobile) ? null : mobile;
        u.email = empty(email) ? null : email;
        u.loginName = empty(loginName) ? null : loginName;
        u.password = empty(Content.str(q, "loginPwd")) ? null : Content.str(q, "loginPwd");
        setPictures(u, pictures(u, q.get("picture"), r.files()));
        newToken(u);
        return ownView(u);
    }

    private Object login(StubServer.Req r) {
        JsonObject q = r.json();
        int inputType = integer(q, "inputType", 3);
        String name = Content.str(q, "userName");
        User u = byInput(inputType, name);
        if (u == null) {
            throw new StubServer.Fail(NO_ACCOUNT, "no account " + name);
        }
        String password = Content.str(q, "password");
        if (u.password != null && !u.password.equals(password) && !(inputType == 3 && password == null)) {
            throw new StubServer.Fail(WRONG_PASSWORD, "wrong password");
        }
        loggedIn(u, q);
        return ownView(u);
    }

    private void loggedIn(User u, JsonObject q) {
        u.isFirstLogin = 0;
        u.lastLoginTime = StubServer.now();
        u.device = Content.str(q, "devies");
        newToken(u);
    }

    private Object logout(StubServer.Req r) {
        User u = byToken(Content.str(r.json(), "token"));
        if (u != null) {
            tokens.remove(u.token);
            u.token = null;
            String device = Content.str(r.json(), "devies");
            if (device != null) {
                u.pushDevices.remove(device);
            }
        }
        return null;
    }

    private Object updateUserInfo(StubServer.Req r) {
        User u = auth(r);
        JsonObject q = r.json();
        JsonObject info = q.has("userInfo") && q.get("userInfo").isJsonObject() ? q.getAsJsonObject("userInfo") : q;
        for (Map.Entry<String, JsonElement> e : info.entrySet()) {
            String key = e.getKey();
            if (key.equals("nickName")) {
                key = "nick";
            } else if (key.equals("bio")) {
                key = "description";
            }
            if (key.equals("gender")) {
                String g = e.getValue().isJsonNull() ? "" : e.getValue().getAsString();
                if (!g.equals("male") && !g.equals("female") && !g.isEmpty()) {
                    throw new StubServer.Fail(BAD_REQUEST, "gender is male or female");
                }
            }
            if (key.equals("email") && !e.getValue().isJsonNull()) {
                String email = e.getValue().getAsString();
                checkFree(null, email, u);
                u.email = email.isEmpty() ? null : email;
            } else if (EDITABLE.contains(key) && !e.getValue().isJsonNull()) {
                u.p.add(key, e.getValue().deepCopy());
            }
        }
        if (info.has("picture") || !r.files().isEmpty()) {
            JsonElement given = info.has("picture") ? info.get("picture") : u.p.get("picture");
            setPictures(u, pictures(u, given, r.files()));
        }
        return ownView(u);
    }

    private Object addPushDevice(StubServer.Req r) {
        User u = auth(r);
        JsonObject q = r.json();
        String pushToken = Content.str(q, "pushToken");
        if (empty(pushToken)) {
            throw new StubServer.Fail(BAD_REQUEST, "pushToken missing");
        }
        JsonObject d = new JsonObject();
        d.addProperty("pushToken", pushToken);
        d.addProperty("pushServerType", integer(q, "pushServerType", 3));
        d.addProperty("sysType", Content.str(q, "sysType"));
        d.addProperty("time", StubServer.now());
        String device = Content.str(q, "devies");
        u.pushDevices.put(device == null ? pushToken : device, d);
        return null;
    }

    private Object removePushDevice(StubServer.Req r) {
        User u = auth(r);
        String device = Content.str(r.json(), "devies");
        int type = integer(r.json(), "pushServerType", 3);
        JsonObject d = device == null ? null : u.pushDevices.get(device);
        if (d != null && integer(d, "pushServerType", 3) == type) {
            u.pushDevices.remove(device);
        }
        return null;
    }

    private Object isNameExistBatch(StubServer.Req r) {
        JsonArray out = new JsonArray();
        JsonElement list = r.json().get("users");
        if (list != null && list.isJsonArray()) {
            for (JsonElement e : list.getAsJsonArray()) {
                String name;
                int type;
                if (e.isJsonObject()) {
                    JsonObject o = e.getAsJsonObject();
                    name = Content.str(o, "userName");
                    if (name == null) {
                        name = Content.str(o, "name");
                    }
                    type = o.has("inputType") ? integer(o, "inputType", 3) : integer(o, "userType", 3);
                } else {
                    name = e.getAsString();
                    type = name.contains("@") ? 2 : name.matches("[A-Z]{2}-\\d+|\\+?\\d+") ? 3 : 1;
                }
                JsonObject x = new JsonObject();
                x.addProperty("userName", name);
                x.addProperty("inputType", type);
                x.addProperty("status", byInput(type, name) != null ? 2 : 1);
                out.add(x);
            }
        }
        return out;
    }

    private Object isUserNameExist(StubServer.Req r) {
        String name = Content.str(r.json(), "name");
        JsonArray out = new JsonArray();
        if (byLoginName(name) != null || byEmail(name) != null || byMobile(name) != null) {
            out.add(name);
        }
        return out;
    }

    private Object updateCredential(StubServer.Req r) {
        JsonObject q = r.json();
        User u = byToken(Content.str(q, "token"));
        if (u == null) {
            if (q.has("token")) {
                throw new StubServer.Fail(BAD_TOKEN, "token invalid or expired");
            }
            u = byInput(integer(q, "inputType", 3), Content.str(q, "userName"));
            if (u == null) {
                throw new StubServer.Fail(NO_ACCOUNT, "no account");
            }
            if (u.password != null && !u.password.equals(Content.str(q, "password"))) {
                throw new StubServer.Fail(WRONG_PASSWORD, "wrong password");
            }
        }
        String mobile = Content.str(q, "mobile");
        String email = Content.str(q, "email");
        checkFree(mobile, email, u);
        String newPassword = Content.str(q, "newPassword");
        if (!empty(newPassword)) {
            String old = Content.str(q, "password");
            if (u.password != null && old != null && !u.password.equals(old)) {
                throw new StubServer.Fail(WRONG_PASSWORD, "wrong password");
            }
            u.password = newPassword;
        }
        if (!empty(mobile)) {
            u.mobile = mobile;
        }
        if (!empty(email)) {
            u.email = email;
        }
        return ownView(u);
    }

    // ---- third-party accounts ----

    private JsonObject binding(JsonObject q) {
        int type = integer(q, "partyType", 0);
        String id = Content.str(q, "partyUserId");
        if (type <= 0 || empty(id)) {
            throw new StubServer.Fail(BAD_REQUEST, "partyType and partyUserId are required");
        }
        JsonObject b = new JsonObject();
        b.addProperty("authUserId", id);
        b.addProperty("authUserName", Content.str(q, "partyUserName") == null ? "" : Content.str(q, "partyUserName"));
        b.addProperty("partyType", type);
        b.addProperty("accessToken", Content.str(q, "accessToken"));
        b.addProperty("expiration", longValue(q, "expiration", 0));
        return b;
    }

    private Object partyLogin(StubServer.Req r) {
        JsonObject q = r.json();
        JsonObject b = binding(q);
        int type = b.get("partyType").getAsInt();
        User u = byParty(type, b.get("authUserId").getAsString());
        if (u == null) {
            if (integer(q, "create", 2) != 1) {
                throw new StubServer.Fail(NEED_REGISTER, "no account for this " + type + " user");
            }
            JsonObject fields = new JsonObject();
            fields.addProperty("nickName", Content.str(b, "authUserName"));
            fields.addProperty("devies", Content.str(q, "devies"));
            fields.addProperty("language", Content.str(q, "language"));
            u = newUser(fields);
            u.parties.put(type, b);
            newToken(u);
            return ownView(u);
        }
        u.parties.put(type, b);
        loggedIn(u, q);
        return ownView(u);
    }

    private Object partyRegister(StubServer.Req r) {
        JsonObject q = r.json();
        JsonObject b = binding(q);
        int type = b.get("partyType").getAsInt();
        if (byParty(type, b.get("authUserId").getAsString()) != null) {
            throw new StubServer.Fail(PARTY_TAKEN, "this " + type + " user already has an account");
        }
        String mobile = Content.str(q, "mobile");
        String email = Content.str(q, "email");
        checkFree(mobile, email, null);
        User u = newUser(q);
        u.mobile = empty(mobile) ? null : mobile;
        u.email = empty(email) ? null : email;
        u.password = empty(Content.str(q, "password")) ? null : Content.str(q, "password");
        u.parties.put(type, b);
        JsonElement given = q.get("picture");
        String avatar = Content.str(q, "avatar");
        if ((given == null || !given.isJsonArray() || given.getAsJsonArray().size() == 0) && !empty(avatar)) {
            JsonArray a = new JsonArray();
            JsonObject p = new JsonObject();
            p.addProperty("image", avatar);
            p.addProperty("source", type);
            a.add(p);
            given = a;
        }
        setPictures(u, pictures(u, given, r.files()));
        newToken(u);
        return ownView(u);
    }

    private Object bindParty(StubServer.Req r) {
        User u = auth(r);
        JsonObject b = binding(r.json());
        int type = b.get("partyType").getAsInt();
        User other = byParty(type, b.get("authUserId").getAsString());
        if (other != null && other != u) {
            throw new StubServer.Fail(PARTY_TAKEN, "this " + type + " user belongs to another account");
        }
        u.parties.put(type, b);
        return ownView(u);
    }

    private Object unbindParty(StubServer.Req r) {
        User u = auth(r);
        int type = integer(r.json(), "partyType", 0);
        if (u.parties.containsKey(type) && u.parties.size() == 1 && u.mobile == null && u.email == null && u.loginName == null) {
            throw new StubServer.Fail(LAST_LOGIN, "the account has no other way to log in");
        }
        u.parties.remove(type);
        return ownView(u);
    }

    private Object partyPassword(StubServer.Req r) {
        JsonObject q = r.json();
        JsonObject b = binding(q);
        User u = byParty(b.get("partyType").getAsInt(), b.get("authUserId").getAsString());
        if (u == null) {
            throw new StubServer.Fail(NEED_REGISTER, "no account for this user");
        }
        String password = Content.str(q, "password");
        if (empty(password)) {
            throw new StubServer.Fail(BAD_REQUEST, "password missing");
        }
        u.password = password;
        return ownView(u);
    }

    private Object friends(StubServer.Req r) {
        User u = auth(r);
        int type = integer(r.json(), "partyType", 1);
        JsonArray out = new JsonArray();
        JsonObject b = u.parties.get(type);
        if (b == null) {
            return out;
        }
        for (String friendId : server.outside.partyFriends(type, Content.str(b, "authUserId"))) {
            User f = byParty(type, friendId);
            if (f != null && f != u && f.flag("showInFbfriends", 1) != 0) {
                JsonObject v = publicView(f, u);
                v.addProperty("isfbFriend", 1);
                out.add(v);
            }
        }
        return out;
    }

    private Object partyIdsExist(StubServer.Req r) {
        User u = auth(r);
        JsonObject q = r.json();
        int type = integer(q, "partyType", 1);
        JsonArray out = new JsonArray();
        JsonElement list = q.get("users");
        if (list != null && list.isJsonArray()) {
            for (JsonElement e : list.getAsJsonArray()) {
                String id = null;
                if (e.isJsonPrimitive()) {
                    id = e.getAsString();
                } else if (e.isJsonObject()) {
                    for (String k : new String[]{"id", "partyUserId", "authUserId", "userId"}) {
                        if (id == null) {
                            id = Content.str(e.getAsJsonObject(), k);
                        }
                    }
                }
                User f = byParty(type, id);
                if (f != null && f != u) {
                    out.add(publicView(f, u));
                }
            }
        }
        return out;
    }

    private Object certify(StubServer.Req r) {
        User u = auth(r);
        JsonObject q = r.json();
        JsonObject c = new JsonObject();
        c.addProperty("type", integer(q, "type", 0));
        c.addProperty("time", StubServer.now());
        if (!empty(Content.str(q, "birthDate"))) {
            c.addProperty("birthDate", Content.str(q, "birthDate"));
        }
        StubServer.Part photo = r.part("file1");
        if (photo != null && photo.data.length > 0) {
            c.addProperty("photo", server.content.store("cert/" + u.id, photo.filename, photo.data, photo.contentType));
        }
        u.certification = c;
        u.certifiedUser = 2;
        return null;
    }

    private Object updateUserName(StubServer.Req r) {
        User u = auth(r);
        String name = Content.str(r.json(), "userName");
        if (name == null || !name.matches("[A-Za-z0-9_.]{3,30}")) {
            throw new StubServer.Fail(BAD_REQUEST, "user name is 3 to 30 letters, digits, _ or .");
        }
        User other = byLoginName(name);
        if (other != null && other != u) {
            throw new StubServer.Fail(NAME_TAKEN, "user name taken");
        }
        u.userName = name;
        return ownView(u);
    }

    private Object removeUserName(StubServer.Req r) {
        User u = auth(r);
        u.userName = "";
        return ownView(u);
    }
}
