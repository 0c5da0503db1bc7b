/*
 * Plays the second chat user for the screen tests, with an account created on the backend and a
 * chat client of its own. Backend requests are built as JSON objects and sent by post; call adds a
 * token to the body first. connect starts a separate CRabbitMQChat with this object as its
 * listener. The listener callbacks fill received and backlogs, and the await helpers poll those
 * lists every 50 ms for up to TIMEOUT, throwing AssertionError when time runs out. connect must
 * run before send, broadcast or readMessagesOf, which use the client it creates.
 */
package com.minetia.minni.fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.minetia.minni.chat.Interface.IChatListener;
import com.minetia.minni.chat.bean.BasicStatusMessage;
import com.minetia.minni.chat.bean.BroadcastMessage;
import com.minetia.minni.chat.bean.IMsg;
import com.minetia.minni.chat.bean.TextMessage;
import com.minetia.minni.chat.bean.UserMsgSummery;
import com.minetia.minni.chat.manager.CRabbitMQChat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

/**
 * The other user of a chat, on another device: an account made on the backend over its HTTP API,
 * and a chat client of its own (a second CRabbitMQChat in this JVM) that records what reaches it.
 */
class ChatPeer implements IChatListener {

    /**
     * Base URL for call and signUp: each path, such as "memws/signup.json", is appended to it.
     */
    static final String API = "http://api.minni.example:9090/ws/rest/";
    /**
     * In milliseconds; await gives up once this much time has passed since its start.
     */
    private static final long TIMEOUT = 30000;

    final long userId;
    /**
     * Added to the body of every request made through call.
     */
    final String token;
    final String nick;
    /**
     * Null until connect, which is why logOut checks it.
     */
    private CRabbitMQChat chat;
    /**
     * Messages addressed to this user plus every status receipt, in arrival order; the lookups
     * below return the first match, and entries are only ever appended.
     */
    final List<IMsg> received = new CopyOnWriteArrayList<>();
    /**
     * One entry per offlineMsgRcvd callback; connect treats the first entry as the end of the
     * client's backlog phase.
     */
    private final List<ArrayList<String>> backlogs = new CopyOnWriteArrayList<>();

    /**
     * Makes no network call, so it can also wrap an existing account, such as the app's own user,
     * purely as a listener.
     */
    ChatPeer(long userId, String token, String nick) {
        this.userId = userId;
        this.token = token;
        this.nick = nick;
    }

    /**
     * Posts the sign-up form and builds a peer from the userId and token in the reply's data
     * object; if data or either field is missing, the chained getters fail with an exception.
     */
    static ChatPeer signUp(String nick, String gender) throws Exception {
        JsonObject q = new JsonObject();
        q.addProperty("userType", 3);
        // nanoTime modulo 10^8 keeps at most eight digits, e.g. 1234567890123 gives
        // "CN-13867890123"; leading zeros are dropped, so 5 gives "CN-1385".
        q.addProperty("mobile", "CN-138" + (System.nanoTime() % 100000000L));
        q.addProperty("nickName", nick);
        q.addProperty("gender", gender);
        q.addProperty("birthDate", "1990-05-05 10:00");
        JsonObject data = post(API + "memws/signup.json", q).getAsJsonObject("data");
        return new ChatPeer(data.get("userId").getAsLong(), data.get("token").getAsString(), nick);
    }

    /** Calls the backend as this user: token added to the body; returns the reply envelope. */
    JsonObject call(String path, JsonObject q) throws Exception {
        // Writes into the caller's object, so q carries the token afterwards.
        q.addProperty("token", token);
        return post(API + path, q);
    }

    /**
     * Same as the instance call, but with any user's token; the tests use it to act as the app's
     * own user.
     */
    static JsonObject call(String path, String token, JsonObject q) throws Exception {
        q.addProperty("token", token);
        return post(API + path, q);
    }

    /**
     * Returns the reply envelope without checking its success flag.
     */
    JsonObject like(long target) throws Exception {
        JsonObject q = new JsonObject();
        q.addProperty("targetUser", target);
        q.addProperty("type", 1);
        return call("minni/like.json", q);
    }

    /** Coins bought in the store by the holder of the token: the order, then the store's confirmation. */
    static void giveCoins(String token, int coins) throws Exception {
        // Built from nanoTime so each call has its own number; the same number is then handed to
        // payOrder to confirm exactly this order.
        String tradeOutNo = "coins" + System.nanoTime();
        JsonObject q = new JsonObject();
        q.addProperty("tradeOutNo", tradeOutNo);
        JsonObject recharge = new JsonObject();
        recharge.addProperty("resourceName", "minni_coins");
        recharge.addProperty("value", coins);
        q.add("recharge", recharge);
        // The order reply is not checked; only a false from payOrder fails this method.
        call("resource_v2/rechargeVerifyOrder2.json", token, q);
        if (!StubServer.get().payOrder(tradeOutNo)) {
            throw new AssertionError("order " + tradeOutNo + " not stored");
        }
    }

    /**
     * Uses the token it is given, not this peer's, so it can read the app user's balance; the
     * balance is the data object's minniCoin.
     */
    int coinsOf(String token) throws Exception {
        return call("memws/getUserInfo.json", token, new JsonObject()).getAsJsonObject("data").get("minniCoin").getAsInt();
    }

    /** The chat session the holder of the token has with the target user, as the backend keeps it. */
    JsonObject sessionOf(String token, long target) throws Exception {
        // Returns the first session whose targetUser equals target, or null when none matches.
        for (JsonElement e : call("minni/getChatSession.json", token, new JsonObject()).getAsJsonArray("data")) {
            if (e.getAsJsonObject().get("targetUser").getAsLong() == target) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * requestNo comes from nanoTime, so repeated gifts are distinct requests; any reply whose
     * success is not 1 fails with the whole reply in the message.
     */
    JsonObject sendGift(long to, String gift) throws Exception {
        JsonObject q = new JsonObject();
        q.addProperty("toUser", to);
        q.addProperty("resourceName", gift);
        q.addProperty("requestNo", "gift" + System.nanoTime());
        JsonObject reply = call("minni/sendGift.json", q);
        if (reply.get("success").getAsInt() != 1) {
            throw new AssertionError("gift refused: " + reply);
        }
        return reply;
    }

    /** A public account's message to a user (0: every user), as its operators post it on the chat server. */
    static void publicNo(long account, String nick, long to, String text) throws Exception {
        // Goes straight to post, with no token; type and actionType are fixed at 0.
        JsonObject q = new JsonObject();
        q.addProperty("sender", account);
        q.addProperty("nick", nick);
        q.addProperty("uid", to);
        q.addProperty("type", 0);
        q.addProperty("text", text);
        q.addProperty("actionType", 0);
        JsonObject reply = post("http://api.minni.example:9090/chat/admin/publicNo.do", q);
        if (reply.get("success").getAsInt() != 1) {
            throw new AssertionError("public message refused: " + reply);
        }
    }

    /**
     * Sends body as UTF-8 JSON and parses the whole reply as a JSON object; a reply that is not an
     * object makes the parse throw.
     */
    static JsonObject post(String url, JsonObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // For 4xx/5xx replies getInputStream would throw, so the error stream is read instead, and
        // the JSON error envelope reaches the caller.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Stops when read returns -1 at end of stream; a 4096-byte buffer is enough because
            // bytes accumulate across reads.
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            return JsonParser.parseString(bytes.toString("UTF-8")).getAsJsonObject();
        }
    }

    /** Connects this user's chat client and waits until its backlog phase is over. */
    void connect() throws Exception {
        // Each connect makes a fresh client. The listener is added before connectServer so the
        // backlog callback cannot arrive unheard.
        chat = new CRabbitMQChat();
        chat.addChatListener(this);
        chat.connectServer(token, userId);
        // The client's first offlineMsgRcvd, even with an empty list, releases this wait.
        await(() -> !backlogs.isEmpty(), "peer " + userId + " connected");
    }

    void logOut() {
        if (chat != null) {
            // Detached before logOut so callbacks raised while logging out no longer reach the
            // lists.
            chat.removeChatListener(this);
            chat.logOut();
        }
    }

    /**
     * Returns the sent object so the caller can take its msgID afterwards, e.g. to await the read
     * receipt for it.
     */
    TextMessage send(long to, String text) {
        TextMessage msg = new TextMessage();
        msg.setsUID(userId);
        msg.setrUID(to);
        msg.setText(text);
        chat.sendMsg(msg);
        return msg;
    }

    /** btype 2: this user unliked, unmatched or reported the other one. */
    void broadcast(long to, int btype) {
        BroadcastMessage msg = new BroadcastMessage();
        msg.setBtype(btype);
        msg.setsUID(userId);
        msg.setrUID(to);
        chat.sendMsg(msg);
    }

    /**
     * Hands the sender's id to the client's readUserMsg.
     */
    void readMessagesOf(long from) {
        chat.readUserMsg(from);
    }

    /**
     * True once any received message has this sender and type; status receipts count too.
     */
    boolean from(long sender, IMsg.MES_TYPE type) {
        for (IMsg m : received) {
            if (m.getsUID() == sender && m.getMessageType() == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Receipts are skipped so a status message cannot match by text; the first matching message
     * wins.
     */
    IMsg message(String text) {
        for (IMsg m : received) {
            if (!(m instanceof BasicStatusMessage) && text.equals(m.getText())) {
                return m;
            }
        }
        return null;
    }

    /**
     * Looks the message up twice, once while polling and once to return it; because received is
     * only appended to, both lookups find the same first match.
     */
    IMsg awaitMessage(String text) throws Exception {
        await(() -> message(text) != null, "peer " + userId + " got \"" + text + "\"");
        return message(text);
    }

    /** The receipt of this type for my message msgID. */
    BasicStatusMessage awaitStatus(IMsg.MES_TYPE type, String msgID) throws Exception {
        await(() -> status(type, msgID) != null, type + " of " + msgID);
        return status(type, msgID);
    }

    /**
     * Matches receipts on confirmMsgID, the id of the message they confirm, and on type.
     */
    private BasicStatusMessage status(IMsg.MES_TYPE type, String msgID) {
        for (IMsg m : received) {
            if (m instanceof BasicStatusMessage && m.getMessageType() == type
                    && msgID.equals(((BasicStatusMessage) m).getConfirmMsgID())) {
                return (BasicStatusMessage) m;
            }
        }
        return null;
    }

    /**
     * Lets a test wait for a message by any property, such as its class.
     */
    interface Match {
        boolean matches(IMsg msg);
    }

    IMsg awaitMessage(Match match) throws Exception {
        await(() -> message(match) != null, "peer " + userId + " got the message");
        return message(match);
    }

    private IMsg message(Match match) {
        for (IMsg m : received) {
            if (!(m instanceof BasicStatusMessage) && match.matches(m)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Plain GET of the whole body as bytes; on an error status getInputStream throws an
     * IOException.
     */
    static byte[] download(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            return bytes.toByteArray();
        }
    }

    IMsg awaitMessageWithIdPrefix(String prefix) throws Exception {
        await(() -> messageWithIdPrefix(prefix) != null, "peer " + userId + " got a message " + prefix + "...");
        return messageWithIdPrefix(prefix);
    }

    /**
     * Messages without an id are skipped before startsWith is called.
     */
    private IMsg messageWithIdPrefix(String prefix) {
        for (IMsg m : received) {
            if (!(m instanceof BasicStatusMessage) && m.getMsgID() != null && m.getMsgID().startsWith(prefix)) {
                return m;
            }
        }
        return null;
    }

    /**
     * May throw, so a condition can itself make network calls.
     */
    interface Check {
        boolean holds() throws Exception;
    }

    /**
     * The condition is checked before the first sleep, so one that already holds returns at once.
     * After each failed check the deadline is tested, so the last check happens at or just after
     * TIMEOUT ms.
     */
    static void await(Check check, String what) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not within " + TIMEOUT + " ms: " + what);
            }
            Thread.sleep(50);
        }
    }

    @Override
    public void beginConnect() {
    }

    @Override
    public void connectSuccess() {
    }

    @Override
    public void connectFailure() {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void offlineMsgRcvd(ArrayList<String> senders) {
        // Stored even when senders is empty, since connect only needs to see that the callback
        // happened.
        backlogs.add(senders);
    }

    @Override
    public void receiveMsg(IMsg msg) {
        // The receiver filter leaves out messages this client sees that are not addressed to this
        // user, while every status message is kept whatever its receiver.
        if (msg.getrUID() == userId || msg instanceof BasicStatusMessage) {
            received.add(msg);
        }
    }

    @Override
    public void sendingMsg(IMsg msg) {
    }

    @Override
    public void msgSummeryChange(List<UserMsgSummery> summery) {
    }

    @Override
    public void msgError(IMsg msg) {
    }

    @Override
    public void msgUploading(IMsg msg, int progress) {
    }

    @Override
    public void msgDownloading(IMsg msg, int progress) {
    }
}
