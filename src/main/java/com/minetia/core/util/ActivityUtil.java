/*
 * Restarts the app at a given activity by clearing the whole task stack first.
 */
package com.minetia.core.util;

import android.app.Activity;
import android.content.Intent;

public class ActivityUtil {

    public static void restartApp(Activity activity, Class<?> splashActivityClass) {
        Intent intent = new Intent(activity, splashActivityClass);
        // CLEAR_TASK with NEW_TASK removes every activity in the task before the target starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
