/*
 * Returns the app's display label from the package manager, falling back to the package name when
 * there is no label.
 */
package com.minetia.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class ApplicationUtil {

    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = context.getPackageManager().getApplicationLabel(info);
        return label == null ? context.getPackageName() : label.toString();
    }
}
