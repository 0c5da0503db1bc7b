/*
 * Wraps a single private SharedPreferences file as a lazily built singleton tied to the
 * application context. It offers typed getters and setters and exposes fixed config URLs. Its
 * getters recover when a key holds a value of another type, falling back to conversion instead of
 * failing.
 */
package com.minetia.minni.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.minetia.core.util.LanguagePreferences;
import com.minetia.minni.BaseApplication;

public class Preferences {

    private static final String PREFERENCES_NAME = "minni_preferences";

    private static final String KEY_IS_RUNNING = "is_running";
    private static final String KEY_LAST_CLOSE_APP_TIME = "last_close_app_time";
    private static final String KEY_IS_APP_LOGGED = "is_app_logged";

    private static final String CONFIG_HOST = "http://config-a.example:9090/message/ws/rest/messages/";
    private static final String UPGRADE_URL = CONFIG_HOST + "upgrade.json";
    private static final String APP_CONFIG_URL = CONFIG_HOST + "url.json";
    private static final String I18N_URL = CONFIG_HOST + "i18n.json";

    private static Preferences mPreferences;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private Preferences(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A new instance is built when none exists or when the application context differs from the
     * captured one. The synchronized keyword keeps concurrent callers from each building one.
     */
    public static synchronized Preferences getInstacne() {
        if (mPreferences == null || mPreferences.mContext != BaseApplication.getAppContext()) {
            mPreferences = new Preferences(BaseApplication.getAppContext());
        }
        return mPreferences;
    }

    public String getTextFromKey(String key) {
        return LanguagePreferences.getInstanse(mContext).getPreferenceStringValue(key);
    }

    /**
     * getBoolean throws ClassCastException when the key holds another type. In that case a stored
     * String is parsed, so "TRUE" gives true, and any other type gives the default.
     */
    public boolean getValues(String key, boolean defValue) {
        try {
            return mPrefs.getBoolean(key, defValue);
        } catch (ClassCastException e) {
            Object value = mPrefs.getAll().get(key);
            return value instanceof String ? Boolean.parseBoolean((String) value) : defValue;
        }
    }

    public String getValues(String key, String defValue) {
        try {
            return mPrefs.getString(key, defValue);
        } catch (ClassCastException e) {
            // The catch only runs when a value of another type is present, so an int 5 is returned
            // as "5".
            return String.valueOf(mPrefs.getAll().get(key));
        }
    }

    public long getValues(String key, long defValue) {
        try {
            return mPrefs.getLong(key, defValue);
        } catch (ClassCastException e) {
            // A stored Number of another width is converted, and a numeric String is parsed
            // through toNumber.
            return toNumber(mPrefs.getAll().get(key), defValue).longValue();
        }
    }

    public int getValues(String key, int defValue) {
        try {
            return mPrefs.getInt(key, defValue);
        } catch (ClassCastException e) {
            // intValue keeps only the low 32 bits, so a stored 4294967297L reads as 1.
            return toNumber(mPrefs.getAll().get(key), defValue).intValue();
        }
    }

    /**
     * apply writes to disk asynchronously, but later reads through mPrefs see the new value at
     * once.
     */
    public void setValues(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public void setValues(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public void setValues(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }

    public void setValues(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public String getStringByKey(String key) {
        return getValues(key, "");
    }

    public boolean getBoolByKey(String key) {
        return getValues(key, false);
    }

    public long getLongByKey(String key) {
        return getValues(key, 0L);
    }

    public void setIsRunning(boolean isRunning) {
        setValues(KEY_IS_RUNNING, isRunning);
    }

    public boolean isRunning() {
        return getValues(KEY_IS_RUNNING, false);
    }

    /**
     * This records the current wall-clock time in milliseconds, which getLastCloseAppTime reads
     * back with 0 when nothing is stored.
     */
    public void setLastCloseAppTime() {
        setValues(KEY_LAST_CLOSE_APP_TIME, System.currentTimeMillis());
    }

    public long getLastCloseAppTime() {
        return getValues(KEY_LAST_CLOSE_APP_TIME, 0L);
    }

    public void setIsAppLogged(boolean isAppLogged) {
        setValues(KEY_IS_APP_LOGGED, isAppLogged);
    }

    public String getDownloadFilePathByName(String name) {
        return Utils.getSaveFilePath(mContext, name);
    }

    public String getUpgradeURL() {
        return UPGRADE_URL;
    }

    public String getAppConfigURL() {
        return APP_CONFIG_URL;
    }

    public String getI18NURL() {
        return I18N_URL;
    }

    /**
     * A numeric String is parsed as a long, so "42" gives 42 and "abc" gives defValue. int callers
     * pass their default widened to long.
     */
    private Number toNumber(Object value, long defValue) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return defValue;
            }
        }
        return defValue;
    }
}
