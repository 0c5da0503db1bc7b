// Stand-in for the JPush Android SDK (cn.jpush.android.api.JPushInterface), which is not served.
// Only the members the app calls: init, getRegistrationID, and the action and extra of the custom
// messages it receives. The registration id is generated once on the device and kept in shared
// preferences, so it stays the same across runs. init starts, once per process, the SDK's
// connection to its push service: a daemon thread that collects from the stub server the messages
// addressed to this registration id and broadcasts each to the app's package, as the SDK does.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

public class JPushInterface {
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.EXTRA_MESSAGE";

    private static final String PREFS = "jpush_stand_in";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    /** The push service's path on the stub server, reached as the app reaches its backend. */
    private static final String RECEIVE_URL = "http://api.minni.example:9090/jpush/receive?registrationId=";
    private static final long POLL_MILLIS = 300;

    private static volatile Context sContext;
    private static volatile String sRegistrationId;
    private static Thread sConnection;

    public static synchronized void init(Context context) {
        sContext = context.getApplicationContext();
        sRegistrationId = getRegistrationID(sContext);
        if (sConnection == null) {
            sConnection = new Thread(JPushInterface::receive, "jpush");
            sConnection.setDaemon(true);
            sConnection.start();
        }
    }

    public static synchronized String getRegistrationID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_REGISTRATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            prefs.edit().putString(KEY_REGISTRATION_ID, id).apply();
        }
        return id;
    }

    private static void receive() {
        Handler main = new Handler(Looper.getMainLooper());
        while (true) {
            try {
                Thread.sleep(POLL_MILLIS);
                final Context context = sContext;
                JSONArray messages = new JSONArray(fetch(RECEIVE_URL + URLEncoder.encode(sRegistrationId, "UTF-8")));
                for (int i = 0; i < messages.length(); i++) {
                    final Intent intent = new Intent(ACTION_MESSAGE_RECEIVED).addCategory(context.getPackageName())
                            .setPackage(context.getPackageName()).putExtra(EXTRA_MESSAGE, messages.getString(i));
                    main.post(() -> context.sendBroadcast(intent));
                }
            } catch (InterruptedException e) {
                return;
            } catch (IOException | JSONException | RuntimeException e) {
                // the push service is not reachable now: the next poll asks again
            }
        }
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            c.disconnect();
        }
    }
}
