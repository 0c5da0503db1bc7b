// Stand-in for the app's chat server: declares the topic exchange exchange_topic_msg on the local
// broker, reads every client message on queue_topic_server (stores chat messages, confirms them to
// their sender, relays pictures as fileURLMessage, follows receipts), answers its RPC requests and
// serves /chat/ on the stub HTTP server: the .do paths of the app, picture upload (uploadFile.do)
// and download (files/<name>), public-account messages (publicNo.do, added by admin/publicNo.do).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rabbitmq.client.AMQP;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ChatSide implements ChatBroker.Receiver {

    private static final String PREFIX = "/chat/";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private final ChatStore store = new ChatStore();
    private final ChatBroker broker;

    private ChatSide() {
        broker = new ChatBroker(this);
    }

    public static void install(HttpServer server) {
        ChatSide side = new ChatSide();
        server.createContext(PREFIX, side::serve);
        side.broker.start();
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(PREFIX.length());
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            if (path.startsWith("files/") && (method.equals("GET") || method.equals("HEAD"))) {
                serveFile(ex, path.substring("files/".length()), method.equals("HEAD"));
                return;
            }
            if (!method.equals("POST")) {
                sendJson(ex, 405, failure("method not allowed"));
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            JsonElement reply;
            switch (path) {
                case "getOfflineMsgSummary.do":
                case "getPeerOfflineMessages.do":
                case "getMissingMsssages.do":
                    reply = api(path, unwrap(parse(body)));
                    break;
                case "sendMsg.do":
                    reply = sendMsg(parse(body));
                    break;
                case "getMsg.do":
                    reply = getMsg(parse(body).getAsJsonObject());
                    break;
                case "publicNo.do":
                    reply = publicNo(parse(body).getAsJsonObject());
                    break;
                case "admin/publicNo.do":
                    reply = addPublicNo(parse(body).getAsJsonObject());
                    break;
                case "uploadFile.do":
                    reply = upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
                    break;
                default:
                    sendJson(ex, 404, failure("no such path: " + PREFIX + path));
                    return;
            }
            sendJson(ex, 200, reply);
        } catch (IllegalArgumentException | IllegalStateException e) {
            sendJson(ex, 400, failure(String.valueOf(e.getMessage())));
        } catch (Exception e) {
            sendJson(ex, 500, failure(e.toString()));
        } finally {
            ex.close();
        }
    }

    private JsonObject success(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("success", 1);
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        o.addProperty("timestamp", store.stamp());
        return o;
    }

    private JsonObject failure(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", 0);
        o.addProperty("errorMessage", message);
        o.addProperty("timestamp", store.stamp());
        return o;
    }

    private static JsonElement parse(byte[] body) {
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (e == null || e.isJsonNull()) {
                throw new IllegalArgumentException("empty body");
            }
            return e;
        } catch (com.google.gson.JsonParseException e) {
            throw new IllegalArgumentException("body is not JSON");
        }
    }

    /** {"offlineMsgSummary":{...}} gives the inner object. */
    private static JsonObject unwrap(JsonElement e) {
        JsonObject o = e.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : o.entrySet()) {
            if (entry.getValue().isJsonObject()) {
                return entry.getValue().getAsJsonObject();
            }
        }
        return o;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void serveFile(HttpExchange ex, String name, boolean headOnly) throws IOException {
        File f = store.file(name);
        if (f == null || !f.isFile()) {
            sendJson(ex, 404, failure("no such file: " + name));
            return;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        String type = lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                : lower.endsWith(".png") ? "image/png" : lower.endsWith(".gif") ? "image/gif" : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        if (headOnly) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        byte[] bytes = Files.readAllBytes(f.toPath());
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- the API shared by HTTP and RPC ----

    private JsonObject api(String path, JsonObject req) {
        switch (path) {
            case "getOfflineMsgSummary.do": {
                long uid = ChatStore.number(req, "searchUserId");
                if (uid == 0) {
                    uid = ChatStore.number(req, "sUID");
                }
                JsonArray data = new JsonArray();
                for (JsonObject s : store.offlineSummary(uid)) {
                    data.add(s);
                }
                return success(data);
            }
            case "getPeerOfflineMessages.do":
                return success(wrapped(store.peerOffline(ChatStore.number(req, "sUID"), ChatStore.number(req, "rUID"),
                        ChatStore.string(req, "msgID"))));
            case "getMissingMsssages.do": {
                Set<Long> seqNos = new HashSet<>();
                JsonElement seqs = req.get("rSeqNums");
                if (seqs != null && seqs.isJsonArray()) {
                    for (JsonElement e : seqs.getAsJsonArray()) {
                        seqNos.add(e.getAsLong());
                    }
                }
                return success(wrapped(store.bySeqNos(ChatStore.number(req, "sUID"), ChatStore.number(req, "rUID"), seqNos)));
            }
            default:
                throw new IllegalArgumentException("unknown request " + path);
        }
    }

    private static JsonArray wrapped(List<ChatStore.Msg> msgs) {
        JsonArray a = new JsonArray();
        for (ChatStore.Msg m : msgs) {
            a.add(m.wrapped());
        }
        return a;
    }

    /** The app's HTTP send: [{"textMessage":{...}}, ...]. */
    private JsonObject sendMsg(JsonElement body) {
        JsonArray items;
        if (body.isJsonArray()) {
            items = body.getAsJsonArray();
        } else {
            items = new JsonArray();
            items.add(body);
        }
        int handled = 0;
        for (JsonElement item : items) {
            if (!item.isJsonObject()) {
                continue;
            }
            for (Map.Entry<String, JsonElement> entry : item.getAsJsonObject().entrySet()) {
                if (entry.getValue().isJsonObject()) {
                    onClientMessage(entry.getKey(), entry.getValue().getAsJsonObject(), false);
                    handled++;
                }
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("received", handled);
        return success(data);
    }

    /** The app's poll while its AMQP is down: {"sUID": me, "lastTime": ms}. */
    private JsonObject getMsg(JsonObject req) {
        return success(wrapped(store.since(ChatStore.number(req, "sUID"), ChatStore.number(req, "lastTime"))));
    }

    private JsonObject publicNo(JsonObject req) {
        long uid = ChatStore.number(req, "uid");
        long now = store.stamp();
        JsonObject data = new JsonObject();
        for (Map.Entry<Long, List<ChatStore.PublicNo>> entry : store.publicNosFor(uid, ChatStore.number(req, "lastGetTime"), now).entrySet()) {
            JsonArray list = new JsonArray();
            for (ChatStore.PublicNo p : entry.getValue()) {
                JsonObject o = new JsonObject();
                o.addProperty("publicNoMessageId", p.publicNoMessageId);
                o.addProperty("type", p.type);
                o.addProperty("text", p.text);
                o.addProperty("startTime", p.startTime);
                o.addProperty("actionType", p.actionType);
                list.add(o);
            }
            data.add(String.valueOf(entry.getKey()), list);
        }
        JsonObject o = new JsonObject();
        o.addProperty("success", 1);
        o.add("data", data);
        o.addProperty("timestamp", now);
        return o;
    }

    /** {"sender": public account id (0 or below), "uid": user or 0 for all, "type": 1 picture, "text", "actionType", "nick"}. */
    private JsonObject addPublicNo(JsonObject req) {
        String text = ChatStore.string(req, "text");
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException("text missing");
        }
        long id = store.addPublicNo(ChatStore.number(req, "sender"), ChatStore.number(req, "uid"),
                (int) ChatStore.number(req, "type"), text, (int) ChatStore.number(req, "actionType"));
        String nick = ChatStore.string(req, "nick");
        StubServer.get().publicAccount(ChatStore.number(req, "sender"), ChatStore.number(req, "uid"),
                nick == null || nick.isEmpty() ? "Minni" : nick);
        JsonObject data = new JsonObject();
        data.addProperty("publicNoMessageId", id);
        return success(data);
    }

    private JsonObject upload(String contentType, byte[] body) throws IOException {
        String boundary = ChatMultipart.boundary(contentType);
        if (boundary == null) {
            throw new IllegalArgumentException("not a multipart form");
        }
        JsonObject data = new JsonObject();
        JsonArray files = new JsonArray();
        for (ChatMultipart.Part part : ChatMultipart.parse(body, boundary)) {
            String fileName = part.fileName();
            if (fileName == null) {
                continue;
            }
            if (!ChatStore.isFileName(fileName)) {
                throw new IllegalArgumentException("bad file name " + fileName);
            }
            store.saveFile(fileName, part.body);
            JsonObject f = new JsonObject();
            f.addProperty("name", part.name());
            f.addProperty("fName", fileName);
            f.addProperty("fSize", part.body.length);
            files.add(f);
            if ("file".equals(part.name())) {
                data.addProperty("fName", fileName);
                data.addProperty("fSize", part.body.length);
            }
        }
        if (files.size() == 0) {
            throw new IllegalArgumentException("no file in the form");
        }
        data.add("files", files);
        return success(data);
    }

    // ---- AMQP ----

    @Override
    public void onDelivery(AMQP.BasicProperties props, String body) {
        if (props.getReplyTo() != null) {
            answerRpc(props, body);
            return;
        }
        JsonElement e = JsonParser.parseString(body);
        if (!e.isJsonArray()) {
            return;
        }
        for (JsonElement item : e.getAsJsonArray()) {
            if (!item.isJsonObject()) {
                continue;
            }
            for (Map.Entry<String, JsonElement> entry : item.getAsJsonObject().entrySet()) {
                if (entry.getValue().isJsonObject()) {
                    onClientMessage(entry.getKey(), entry.getValue().getAsJsonObject(), true);
                }
            }
        }
    }

    /** RPC request {"<wrapper>":{...}}: the same answer as the HTTP path. */
    private void answerRpc(AMQP.BasicProperties props, String body) {
        JsonObject answer;
        try {
            JsonObject req = JsonParser.parseString(body).getAsJsonObject();
            String path;
            if (req.has("offlineMsgSummary")) {
                path = "getOfflineMsgSummary.do";
            } else if (req.has("peerOfflineMessages")) {
                path = "getPeerOfflineMessages.do";
            } else if (req.has("missingMsssages")) {
                path = "getMissingMsssages.do";
            } else {
                throw new IllegalArgumentException("unknown request");
            }
            answer = api(path, unwrap(req));
        } catch (RuntimeException e) {
            answer = failure(String.valueOf(e.getMessage()));
        }
        broker.reply(props.getReplyTo(), props.getCorrelationId(), GSON.toJson(answer));
    }

    /**
     * A client message seen on the exchange (viaBroker) or posted to sendMsg.do. Chat messages are
     * stored and confirmed once; pictures reach the receiver as fileURLMessage; receipts update the
     * delivery state. What comes over HTTP from a user whose AMQP is down is passed on for it.
     */
    private void onClientMessage(String wrapper, JsonObject msg, boolean viaBroker) {
        long sUID = ChatStore.number(msg, "sUID");
        long rUID = ChatStore.number(msg, "rUID");
        switch (wrapper) {
            case "textMessage":
            case "imageMessage": {
                String kind = wrapper.equals("textMessage") ? "textMessage" : "fileURLMessage";
                ChatStore.Msg added = store.add(kind, msg);
                ChatStore.Msg stored = added != null ? added : store.get(ChatStore.string(msg, "msgID"));
                if (stored == null) {
                    return;
                }
                if (store.takeConfirm(stored)) {
                    confirm(stored);
                }
                if (added != null && (kind.equals("fileURLMessage") || (!viaBroker && !broker.isListening(sUID)))) {
                    JsonArray delivery = new JsonArray();
                    delivery.add(added.wrapped());
                    broker.publish(ChatBroker.ROUTE_PREFIX + rUID, GSON.toJson(delivery));
                }
                return;
            }
            case "peerRecieved":
                store.markDelivered(ChatStore.string(msg, "confirmMsgID"));
                break;
            case "peerRead":
                store.markRead(ChatStore.string(msg, "confirmMsgID"));
                JsonObject readIds = readIds(ChatStore.string(msg, "readIds"));
                if (readIds != null) {
                    store.markReadBySeqNums(rUID, sUID, ChatStore.string(readIds, "readIds"));
                }
                break;
            case "receivedRead":
                store.markReadConfirmed(ChatStore.string(msg, "confirmMsgID"));
                break;
            default:
                break;
        }
        if (!viaBroker && !broker.isListening(sUID)) {
            String key = ChatBroker.ROUTE_PREFIX + rUID;
            if (wrapper.equals("receivedRead")) {
                key = ChatStore.string(msg, "text");
                if (key == null || !key.startsWith(ChatBroker.ROUTE_PREFIX)) {
                    return;
                }
            }
            JsonArray delivery = new JsonArray();
            JsonObject item = new JsonObject();
            item.add(wrapper, msg);
            delivery.add(item);
            broker.publish(key, GSON.toJson(delivery));
        }
    }

    private static JsonObject readIds(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** serverConfirm to the sender of a stored message. */
    private void confirm(ChatStore.Msg m) {
        JsonObject confirm = new JsonObject();
        confirm.addProperty("msgID", UUID.randomUUID().toString().replace("-", ""));
        confirm.addProperty("sUID", 0);
        confirm.addProperty("rUID", m.sUID);
        confirm.addProperty("confirmMsgID", m.msgID);
        confirm.addProperty("cliTime", m.svrTime);
        confirm.addProperty("svrTime", m.svrTime);
        JsonObject item = new JsonObject();
        item.add("serverConfirm", confirm);
        JsonArray delivery = new JsonArray();
        delivery.add(item);
        broker.publish(ChatBroker.ROUTE_PREFIX + m.sUID, GSON.toJson(delivery));
    }
}
