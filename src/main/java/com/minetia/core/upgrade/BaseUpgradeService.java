/*
 * Runs a check for app upgrades in an Android service. Each start either reopens a stored
 * forced-upgrade dialog or, on a worker thread, POSTs device and version data as JSON and parses
 * the reply. Results go back to a Handler, which saves state in PreferencesWrapper and launches
 * the dialog activity. The worker thread can then fetch localized strings or replacement URLs. The
 * fields, the responseStr buffer in particular, are shared state between the network calls and the
 * parsers that read them.
 */
package com.minetia.core.upgrade;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.minetia.core.util.DeviceUtil;
import com.minetia.core.util.LanguagePreferences;
import com.minetia.core.util.PreferencesWrapper;
import com.minetia.core.util.VersionUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseUpgradeService extends Service {

    /**
     * Preference keys. The three forced-upgrade keys and UPGRADE_LAST_ID persist between runs so a
     * later start can act without the network.
     */
    protected static final String UPGRADE_APK_URL = "upgrade_apk_url";
    /**
     * Filled from the abstract getters once, when the instance is built. Later calls use these
     * cached values.
     */
    private String URL = getUpgradeURL();
    private int TIMEOUT = getTimeout();
    private String APP_ID = getAppId();
    protected String DEVICE_LANG = getDeviceLang();

    protected static final String UPGRADE_MESSAGE = "upgrade_message";

    protected static final String UPGRADE_NEWPACKAGE_NAME = "upgrade_newPackageName";
    protected static final String UPGRADE_OLD_VERSION = "upgrade_oldVersion";
    protected static final String UPGRADE_LAST_ID = "upgrade_lastId";

    protected String deviceId;
    protected String versionName;
    /**
     * Body of the last 2xx response. Each successful httpPost overwrites it, so a parser must run
     * before the next request.
     */
    protected String responseStr;
    protected int lastNofitificationId;

    /**
     * Message type of the last entry parsed by analyzeJson. It is also the Handler's what code.
     */
    private int type;
    private String newPackageName;
    private String message;
    private int lastId;
    private String btnOK;
    private String btnCancel;
    private String title;
    private String apkUrl;

    /**
     * The Handler is built without a Looper argument, so it uses the Looper of the thread that
     * constructs the service. The callback then runs there, not on the worker thread.
     */
    private Handler.Callback callback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            PreferencesWrapper wrapper = PreferencesWrapper.getInstanse(getApplicationContext());
            if (apkUrl != null) {
                wrapper.setPreferenceStringValue(UPGRADE_APK_URL, apkUrl);
            }

            // The codes -1 and -2 come from work(); 0, 1 and 2 are message types from the server.
            // Any other value reaches default and nothing happens.
            switch (msg.what) {
            case -1:// request failed
            case -2:// no upgrade message
                stopSelf();
                break;
            case 0:// forced upgrade, remembered for the next start
                // Storing the current version as UPGRADE_OLD_VERSION makes isMustUpgrade return
                // true on later starts. This holds until an installed version compares higher.
                wrapper.setPreferenceStringValue(UPGRADE_MESSAGE, message);
                wrapper.setPreferenceStringValue(UPGRADE_NEWPACKAGE_NAME, newPackageName);
                wrapper.setPreferenceStringValue(UPGRADE_OLD_VERSION, VersionUtil.getVersionName(BaseUpgradeService.this));
                showDialog(msg.what, message, newPackageName, btnOK, btnCancel, title);
                break;
            case 1:
            case 2:
                // The saved id is sent back as lastNofitificationId by getUpgradeData on the next
                // request.
                wrapper.setPreferenceIntValue(UPGRADE_LAST_ID, lastId);
                showDialog(msg.what, message, newPackageName, btnOK, btnCancel, title);
                break;
            default:
            }

            // Returning false lets Handler.handleMessage run as well.
            return false;
        }

    };
    private Handler handler = new Handler(callback);

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        work();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The fields are cleared first because a service instance can be started more than once.
     */
    private void work() {

        responseStr = null;
        message = null;
        newPackageName = null;

        // The forced case reuses the stored message and package and sends no request.
        if (isMustUpgrade()) {

            PreferencesWrapper mPreferences = PreferencesWrapper.getInstanse(getApplicationContext());
            message = mPreferences.getPreferenceStringValue(UPGRADE_MESSAGE);
            newPackageName = mPreferences.getPreferenceStringValue(UPGRADE_NEWPACKAGE_NAME);

            type = 0;
            showDialog(type, message, newPackageName, btnOK, btnCancel, title);
        } else {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    final String data = getUpgradeData();
                    boolean flag = httpPost(URL, data, TIMEOUT);
                    // The upgrade reply is parsed before any other request, because the next
                    // httpPost replaces responseStr.
                    if (flag && !TextUtils.isEmpty(responseStr)) {
                        boolean f = analyzeJson(responseStr);
                        if (f) {
                            // The dialog message is posted before the string download. The UI step
                            // does not wait for that download.
                            Message msg = handler.obtainMessage(type);
                            handler.sendMessage(msg);

                            if (!TextUtils.isEmpty(getI18NURL())) {
                                if (httpPost(getI18NURL(), getStringData(), TIMEOUT)) {
                                    analyzeStringResponse(responseStr);
                                }
                            }

                        } else {
                            // When there are no upgrade messages, the code asks for a new URL set
                            // and fresh strings before it reports -2.
                            if (httpPost(getAppConfigURL(), getUrlData(), TIMEOUT)) {
                                analyzeNewUrl(responseStr);
                            }

                            if (!TextUtils.isEmpty(getI18NURL())) {
                                if (httpPost(getI18NURL(), getStringData(), TIMEOUT)) {
                                    analyzeStringResponse(responseStr);
                                }
                            }
                            Message msg = handler.obtainMessage(-2);
                            handler.sendMessage(msg);
                        }
                    } else {
                        Message msg = handler.obtainMessage(-1);
                        handler.sendMessage(msg);
                    }
                }
            }).start();

        }

    }

    /**
     * Strings are saved only when success is 1. A missing timestamp or data key throws
     * JSONException, which is caught, so nothing is stored.
     */
    private void analyzeStringResponse(String responseStr) {
        try {
            JSONObject result = new JSONObject(responseStr);
            int success = result.getInt("success");
            if (success == 1) {
                result.getLong("timestamp");
                PreferencesWrapper.getInstanse(getApplicationContext());
                JSONObject data = result.getJSONObject("data");
                // The language-change notice goes out only when at least one key arrived.
                if (data != null && data.length() > 0) {
                    saveStrKeyValue(data);
                    LanguagePreferences.sendLanguageChange(getApplicationContext());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the key/value pairs of "urlMessage" when "errorCode" is "success".
     *
     * @param responseStr
     */
    private void analyzeNewUrl(String responseStr) {
        try {
            JSONObject jsonObject = new JSONObject(responseStr);
            JSONObject data = jsonObject.getJSONObject("data");
            if ("success".equals(data.getString("errorCode"))) {
                String message = data.getString("urlMessage");
                // urlMessage holds JSON as a string, so it is parsed a second time.
                JSONObject mess = new JSONObject(message);
                saveUrl(mess);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every key is written as a string into the same preference store as the UPGRADE_* keys, so a
     * key with the same name replaces that entry. getString turns a number value into its text.
     */
    protected void saveUrl(JSONObject mess) throws JSONException {
        PreferencesWrapper mPreferences = PreferencesWrapper.getInstanse(getApplicationContext());
        Iterator<String> keys = mess.keys();

        if (keys != null) {
            while (keys.hasNext()) {
                String key = keys.next();
                String value = mess.getString(key);
                mPreferences.setPreferenceStringValue(key, value);
            }
        }
    }

    /**
     * The keys here are quoted and deviceLang comes from a fresh getDeviceLang call.
     * getUpgradeData uses the cached DEVICE_LANG.
     */
    private String getUrlData() {
        versionName = VersionUtil.getVersionName(getApplicationContext());
        String format = String.format(
                "{\"info\": {\"appId\": \"%s\",\"appVersion\": \"%s\",\"deviceLang\":\"%s\",\"deviceType\": \"android\"}}",
                APP_ID, versionName, getDeviceLang());

        return format;
    }

    private String getDeviceType() {
        return "android";
    }

    private String getStringData() {
        String appId = getAppId();
        String deviceLang2 = getDeviceLang();

        // %d takes the long from getUpdateStringLastTime. The server can use it to send only
        // strings changed since then.
        String stringData = String.format("{\"appId\":\"%s\",\"lang\":\"%s\",\"timestamp\":%d}", appId, deviceLang2,
                getUpdateStringLastTime());

        return stringData;

    }

    /**
     * Reads the upgrade messages; the last one sets lastId, type, message and newPackageName.
     *
     * @param responseStr
     * @return true if the response contains messages
     */
    private boolean analyzeJson(String responseStr) {
        try {
            JSONObject jsonObject = new JSONObject(responseStr);
            JSONObject data = jsonObject.getJSONObject("data");
            // Any errorCode, whatever its value, makes the result false, just like a missing or
            // empty messages array.
            if (!data.has("errorCode")) {
                if (data.has("messages")) {
                    JSONArray arrays = data.getJSONArray("messages");
                    // Each message overwrites the fields, so only the last one sets the dialog.
                    // newPackageName keeps its earlier value when a message has no content.
                    for (int i = 0; i < arrays.length(); i++) {
                        JSONObject arrayObj = arrays.getJSONObject(i);
                        lastId = arrayObj.getInt("id");
                        type = arrayObj.getInt("type");
                        message = arrayObj.getString("message");
                        if (arrayObj.has("content")) {
                            newPackageName = arrayObj.getString("content");
                        }
                    }
                    return arrays.length() > 0;
                } else {
                    return false;
                }
            } else {
                String errorCode = data.getString("errorCode");
                if ("GB0205101".equals(errorCode)) {
                    return false;
                } else {
                    return false;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

    }

    public String getUpgradeData() {
        final PreferencesWrapper mPreferences = PreferencesWrapper.getInstanse(getApplicationContext());
        lastNofitificationId = mPreferences.getPreferenceIntValue(UPGRADE_LAST_ID);
        versionName = VersionUtil.getVersionName(getApplicationContext());
        // The device id is created once and then read from preferences, so it stays the same
        // across runs.
        deviceId = mPreferences.getPreferenceStringValue("deviceId");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = getDeviceId(this);
            mPreferences.setPreferenceStringValue("deviceId", deviceId);
        }
        // The values go into the JSON text unescaped through String.format. lastNofitificationId
        // tells the server which message was last shown.
        String format = String
                .format(
                        "{info: {appId:\"%s\",appVersion:\"%s\",deviceType:\"android\",deviceId:\"%s\",deviceLang:\"%s\",note:null,lastNofitificationId:%d }}",
                        APP_ID, versionName, deviceId, DEVICE_LANG, lastNofitificationId);
        return format;
    }

    protected abstract String getUpgradeURL();

    protected abstract String getDeviceLang();

    protected abstract String getAppId();

    protected abstract String getAppConfigURL();

    protected abstract String getI18NURL();

    protected abstract long getUpdateStringLastTime();

    protected abstract String getLanguageFlag();

    private void saveStrKeyValue(JSONObject data) {

        // Each key gets the language flag as a suffix, so each language keeps its own entries. For
        // example, key ok with flag en is stored as oken.
        String lang = getLanguageFlag();
        LanguagePreferences languagePreferences = LanguagePreferences.getInstanse(getApplicationContext());
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                String value = data.getString(key);
                key = LanguagePreferences.checkKey(key);
                value = LanguagePreferences.checkValue(value, false);
                languagePreferences.setPreferenceStringValue(key + lang, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getDeviceId(Context context) {
        return DeviceUtil.getDeviceId(context);
    }

    /**
     * The result is true only for a 2xx response, and then the body is in responseStr. Any
     * IOException, including one from getInputStream on an error status, gives false and leaves
     * responseStr as it was.
     */
    public boolean httpPost(String url, String data, int timeout) {

        try {
            URL mUrl = new URL(url);
            HttpURLConnection httpConnecton = null;
            // A URL that contains neither http: nor HTTP: is opened and cast as an HTTPS
            // connection.
            if (url.contains("http:") || url.contains("HTTP:")) {
                httpConnecton = (HttpURLConnection) mUrl.openConnection();
            } else {
                httpConnecton = (HttpsURLConnection) mUrl.openConnection();
            }

            httpConnecton.setDoInput(true);
            httpConnecton.setDoOutput(true);

            httpConnecton.setRequestMethod("POST");
            httpConnecton.setRequestProperty("Content-Type", "application/json");
            httpConnecton.setRequestProperty("Charset", "utf-8");

            // timeout is given in seconds
            httpConnecton.setConnectTimeout(timeout * 1000);
            // With the default of 20, both limits are 20000 ms.
            httpConnecton.setReadTimeout(timeout * 1000);

            DataOutputStream dos = new DataOutputStream(httpConnecton.getOutputStream());
            if (data != null) {
                // writeBytes writes one byte per char, keeping only the low eight bits.
                dos.writeBytes(data);
            }
            dos.flush();
            dos.close();
            InputStream inputStream = httpConnecton.getInputStream();
            int code = httpConnecton.getResponseCode();
            // Integer division groups status codes by their first digit, e.g. 204 / 100 = 2, while
            // 304 / 100 = 3 gives false.
            if (code / 100 == 2) {
                responseStr = convertStreamToString(inputStream);
                return true;
            }
            return false;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The stream is decoded as UTF-8 in chunks of 1024 chars. A null stream yields an empty
     * string.
     */
    private String convertStreamToString(InputStream is) throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            Reader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                if (is != null) {
                    is.close();
                }
                if (writer != null) {
                    writer.close();
                }
                if (reader != null) {
                    reader.close();
                }
            }
            return writer.toString();
        } else {
            return "";
        }
    }

    public void showDialog(int flag, String message, String newPackageName, String btnOK, String btnCancel,
            String title) {
        Intent intent = new Intent(this, getDialogClass());
        // NEW_TASK is needed to start an activity from a Service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", flag);
        intent.putExtra("message", message);
        intent.putExtra("newPackageName", newPackageName);
        intent.putExtra("btnOK", btnOK);
        intent.putExtra("btnCancel", btnCancel);
        intent.putExtra("title", title);
        startActivity(intent);
        // The service stops once it has handed off to the dialog.
        stopSelf();
    }

    // true while the installed version is not newer than the one a forced upgrade was stored for
    public boolean isMustUpgrade() {
        PreferencesWrapper mPreferences = PreferencesWrapper.getInstanse(getApplicationContext());
        String undegreV = mPreferences.getPreferenceStringValue(UPGRADE_OLD_VERSION);
        String newestV = VersionUtil.getVersionName(this);
        // For example, stored 1.2.0 and installed 1.2.0 compare as 0, so the result is true.
        // Installed 1.3 compares as 1, so it is false. The comparator treats a null stored version
        // as all zeros.
        return compareVersionNames(newestV, undegreV) <= 0;
    }

    /**
     * Encodes "major.minor.patch" as major * 10000 + minor * 100 + patch.
     *
     * @param vName
     * @return int
     */
    @Deprecated
    private static int versionNameToNum(String vName) {
        if (vName == null) {
            return 0;
        }

        String[] arr = vName.split("\\.");
        // For example, 1.2.3 becomes 10203. A name with fewer than three parts throws
        // ArrayIndexOutOfBoundsException, and a part over 99 runs into the next field.
        int v = Integer.valueOf(arr[0]) * 100 * 100 + Integer.valueOf(arr[1]) * 100 + Integer.valueOf(arr[2]);

        return v;
    }

    /**
     * Parts are compared one by one as numbers, with missing parts counted as 0. So 1.10 is above
     * 1.9 (10 versus 9), and 1.0 equals 1. A part that is not a number throws
     * NumberFormatException.
     */
    private int compareVersionNames(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\.");
        String[] y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            float p = i < x.length ? Float.valueOf(x[i]) : 0.0f;
            float q = i < y.length ? Float.valueOf(y[i]) : 0.0f;
            if (p != q) {
                return Float.compare(p, q);
            }
        }
        return 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind. The service only runs through startService.
        return null;
    }

    /**
     * The value is in seconds. It is read once into TIMEOUT when the instance is built, so
     * overriding it changes every request.
     */
    protected int getTimeout() {
        return 20;
    }

    /**
     * Subclasses can return another activity. That activity receives the extras set in showDialog.
     */
    protected Class<?> getDialogClass() {

        return BaseUpgradeDialog.class;
    }
}
