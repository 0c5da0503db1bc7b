package com.minetia.core.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public class DeviceUtil {

    private static final String KEY_DEVICE_UUID = "DeviceUtil_deviceUuid";

    /**
     * The Android ID of the device; where there is none, a random id kept in the default
     * preferences, so the value stays the same across runs.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        PreferencesWrapper wrapper = new PreferencesWrapper(context);
        id = wrapper.getPreferenceStringValue(KEY_DEVICE_UUID);
        if (TextUtils.isEmpty(id)) {
            id = BaseUtils.getUUID();
            wrapper.setPreferenceStringValue(KEY_DEVICE_UUID, id);
        }
        return id;
    }
}
