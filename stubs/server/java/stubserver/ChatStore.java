// Stand-in for the chat server's storage: the chat messages it saw, their delivery state, uploaded
// chat files and public-account messages. In memory (files in a temporary folder).
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class ChatStore {

    /** A chat message as a client sent it; kind is the key it is delivered under. */
    static final class Msg {
        final String msgID;
        final String kind;
        final long sUID;
        final long rUID;
        final long svrTime;
        final String seqPrefix;
        final long seqNo;
        final JsonObject body;
        boolean confirmed;
        boolean delivered;
        boolean read;
        boolean readConfirmed;

        Msg(String msgID, String kind, long sUID, long rUID, long svrTime, String seqPrefix, long seqNo, JsonObject body) {
            this.msgID = msgID;
            this.kind = kind;
            this.sUID = sUID;
            this.rUID = rUID;
            this.svrTime = svrTime;
            this.seqPrefix = seqPrefix;
            this.seqNo = seqNo;
            this.body = body;
        }

        JsonObject wrapped() {
            JsonObject o = new JsonObject();
            o.add(kind, body.deepCopy());
            return o;
        }
    }

    /** A public-account message; uid 0 means every user. */
    static final class PublicNo {
        final long publicNoMessageId;
        final long sender;
        final long uid;
        final int type;
        final String text;
        final long startTime;
        final int actionType;

        PublicNo(long publicNoMessageId, long sender, long uid, int type, String text, long startTime, int actionType) {
            this.publicNoMessageId = publicNoMessageId;
            this.sender = sender;
            this.uid = uid;
            this.type = type;
            this.text = text;
            this.startTime = startTime;
            this.actionType = actionType;
        }
    }

    private static final Pattern FILE_NAME = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]{0,200}");

    private final Map<String, Msg> messages = new LinkedHashMap<>();
    private final List<PublicNo> publicNos = new ArrayList<>();
    private long nextPublicNoId = 1;
    private long clock;
    private File filesDir;

    /** A server time later than every time handed out before. */
    synchronized long tick() {
        clock = Math.max(System.currentTimeMillis(), clock + 1);
        return clock;
    }

    /** The current server time for a reply (messages stored later get a later time). */
    synchronized long stamp() {
        clock = Math.max(System.currentTimeMillis(), clock);
        return clock;
    }

    /** Stores a new message (its svrTime set now); null when its msgID is known. */
    synchronized Msg add(String kind, JsonObject body) {
        String msgID = string(body, "msgID");
        if (msgID == null || messages.containsKey(msgID)) {
            return null;
        }
        long svrTime = tick();
        body.addProperty("svrTime", svrTime);
        String prefix = null;
        long seqNo = 0;
        String seq = string(body, "sendSeqNum");
        if (seq != null) {
            String[] segs = seq.split("_");
            if (segs.length == 2) {
                prefix = segs[0];
                try {
                    seqNo = Long.parseLong(segs[1]);
                } catch (NumberFormatException e) {
                    seqNo = 0;
                }
            }
        }
        Msg m = new Msg(msgID, kind, number(body, "sUID"), number(body, "rUID"), svrTime, prefix, seqNo, body);
        messages.put(msgID, m);
        return m;
    }

    synchronized Msg get(String msgID) {
        return msgID == null ? null : messages.get(msgID);
    }

    /** True the first time it is asked for this message. */
    synchronized boolean takeConfirm(Msg m) {
        if (m.confirmed) {
            return false;
        }
        m.confirmed = true;
        return true;
    }

    synchronized void markDelivered(String msgID) {
        Msg m = get(msgID);
        if (m != null) {
            m.delivered = true;
        }
    }

    synchronized void markRead(String msgID) {
        Msg m = get(msgID);
        if (m != null) {
            m.delivered = true;
            m.read = true;
        }
    }

    /** The reader's receipt lists send numbers ("'p_1','p_2'") of messages from sUID to rUID. */
    synchronized void markReadBySeqNums(long sUID, long rUID, String readIds) {
        if (readIds == null) {
            return;
        }
        List<String> seqs = new ArrayList<>();
        for (String id : readIds.split(",")) {
            id = id.replace("'", "").trim();
            if (!id.isEmpty()) {
                seqs.add(id);
            }
        }
        for (Msg m : messages.values()) {
            if (m.sUID == sUID && m.rUID == rUID && seqs.contains(string(m.body, "sendSeqNum"))) {
                m.delivered = true;
                m.read = true;
            }
        }
    }

    synchronized void markReadConfirmed(String msgID) {
        Msg m = get(msgID);
        if (m != null) {
            m.readConfirmed = true;
        }
    }

    /** Per sender, how many messages to rUID never reached it. */
    synchronized List<JsonObject> offlineSummary(long rUID) {
        Map<Long, JsonObject> bySender = new LinkedHashMap<>();
        for (Msg m : messages.values()) {
            if (m.rUID != rUID || m.delivered) {
                continue;
            }
            JsonObject s = bySender.get(m.sUID);
            if (s == null) {
                s = new JsonObject();
                s.addProperty("sUID", m.sUID);
                s.addProperty("msgNums", 0);
                bySender.put(m.sUID, s);
            }
            s.addProperty("msgNums", s.get("msgNums").getAsInt() + 1);
            s.addProperty("lastMsgID", m.msgID);
            s.addProperty("lastTime", m.svrTime);
        }
        return new ArrayList<>(bySender.values());
    }

    /** From sUID to rUID: those not delivered, or with afterMsgID all stored after that one. */
    synchronized List<Msg> peerOffline(long sUID, long rUID, String afterMsgID) {
        Msg after = get(afterMsgID);
        List<Msg> list = new ArrayList<>();
        for (Msg m : messages.values()) {
            if (m.sUID != sUID || m.rUID != rUID) {
                continue;
            }
            if (after != null ? m.svrTime > after.svrTime : !m.delivered) {
                list.add(m);
            }
        }
        return list;
    }

    /** From sUID to rUID with these send numbers. */
    synchronized List<Msg> bySeqNos(long sUID, long rUID, Collection<Long> seqNos) {
        List<Msg> list = new ArrayList<>();
        for (Msg m : messages.values()) {
            if (m.sUID == sUID && m.rUID == rUID && seqNos.contains(m.seqNo)) {
                list.add(m);
            }
        }
        return list;
    }

    /** To rUID, stored after lastTime. */
    synchronized List<Msg> since(long rUID, long lastTime) {
        List<Msg> list = new ArrayList<>();
        for (Msg m : messages.values()) {
            if (m.rUID == rUID && m.svrTime > lastTime) {
                list.add(m);
            }
        }
        return list;
    }

    synchronized long addPublicNo(long sender, long uid, int type, String text, int actionType) {
        PublicNo p = new PublicNo(nextPublicNoId++, sender, uid, type, text, tick(), actionType);
        publicNos.add(p);
        return p.publicNoMessageId;
    }

    /** For uid, started after lastTime and by now, grouped by sender. */
    synchronized Map<Long, List<PublicNo>> publicNosFor(long uid, long lastTime, long now) {
        Map<Long, List<PublicNo>> map = new LinkedHashMap<>();
        for (PublicNo p : publicNos) {
            if ((p.uid == 0 || p.uid == uid) && p.startTime > lastTime && p.startTime <= now) {
                map.computeIfAbsent(p.sender, k -> new ArrayList<>()).add(p);
            }
        }
        return map;
    }

    static boolean isFileName(String name) {
        return name != null && FILE_NAME.matcher(name).matches() && !name.contains("..");
    }

    synchronized File filesDir() throws IOException {
        if (filesDir == null) {
            filesDir = Files.createTempDirectory("stubserver-chat-files").toFile();
            filesDir.deleteOnExit();
        }
        return filesDir;
    }

    File file(String name) throws IOException {
        return isFileName(name) ? new File(filesDir(), name) : null;
    }

    void saveFile(String name, byte[] bytes) throws IOException {
        File f = file(name);
        if (f == null) {
            throw new IOException("bad file name " + name);
        }
        Files.write(f.toPath(), bytes);
        f.deleteOnExit();
    }

    static String string(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static long number(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) {
            return 0;
        }
        try {
            return e.getAsLong();
        } catch (RuntimeException ex) {
            return 0;
        }
    }
}
