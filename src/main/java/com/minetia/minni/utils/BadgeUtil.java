/*
 * Stores an app badge count in Preferences, then broadcasts it with the package name and the
 * launch activity's class name.
 */
package com.minetia.minni.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class BadgeUtil {

    private static final String KEY_BADGE_COUNT = "badge_count";
    private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    public static void setBadgeCount(Context context, int count) {
        if (context == null) {
            return;
        }
        // Negative counts are clamped, so -3 is both stored and broadcast as 0.
        if (count < 0) {
            count = 0;
        }
        // The count is saved before the launch intent is checked, so it persists even when no
        // broadcast can be sent.
        Preferences.getInstacne().setValues(KEY_BADGE_COUNT, count);

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null) {
            return;
        }
        ComponentName launcher = launchIntent.getComponent();
        if (launcher == null) {
            return;
        }
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcher.getClassName());
        // A failing broadcast is only logged, and the stored count stays in place.
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void resetBadgeCount(Context context) {
        setBadgeCount(context, 0);
    }
}
