// Stand-in for JPush's push service: the custom messages the app's backend sends to the devices a user
// registered with JPush (addPNDevices, pushServerType 3), each held for its registration id until the
// device's JPush client (stubs' JPushInterface) collects it from /jpush/receive. A message is the app's
// PushMessageBean JSON (type, cuid, tuid, msgid, oid, body), its type one of the app's Constants.PushType.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class JPushSide {
    static final int JPUSH = 3;
    // the app's Constants.PushType values the backend sends
    static final int SYSTEM_MESSAGE = 1;
    static final int RECEIVE_GIFT = 7;
    static final int OTHER_PAIR_YOU = 10;

    private final Map<String, List<String>> waiting = new HashMap<>(); // registration id -> messages

    void install(StubServer s) {
        s.route("/jpush/receive", this::receive);
    }

    /** Sends a message from `from` (0: the operator) to every JPush device of `to`. */
    void push(Backend.User to, int type, long from, String msgid, String body) {
        JsonObject m = new JsonObject();
        m.addProperty("type", String.valueOf(type));
        m.addProperty("cuid", String.valueOf(from));
        m.addProperty("tuid", String.valueOf(to.id));
        m.addProperty("msgid", msgid);
        m.addProperty("body", body);
        for (JsonObject d : to.pushDevices.values()) {
            if (Backend.integer(d, "pushServerType", JPUSH) == JPUSH) {
                waiting.computeIfAbsent(Content.str(d, "pushToken"), k -> new ArrayList<>()).add(StubServer.GSON.toJson(m));
            }
        }
    }

    /** The messages waiting for a registration id, oldest first; they are handed over once. */
    private Object receive(StubServer.Req r) {
        JsonArray a = new JsonArray();
        List<String> messages = waiting.remove(r.query.get("registrationId"));
        if (messages != null) {
            for (String m : messages) {
                a.add(m);
            }
        }
        return a;
    }
}
