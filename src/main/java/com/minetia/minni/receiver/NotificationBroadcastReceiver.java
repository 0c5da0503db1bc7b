/*
 * Handles broadcasts that carry a PushMessageBean extra. It zeroes the count stored under the
 * bean's cuid, and for the click action it also opens the splash or home screen with the bean
 * attached.
 */
package com.minetia.minni.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.minetia.minni.activity.BaseHomeActivity;
import com.minetia.minni.beans.PushMessageBean;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.utils.Preferences;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    private static final String ACTION_CLICKED = "notification_clicked";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the bean extra is ignored entirely, even when its action is the
        // click action.
        PushMessageBean bean = (PushMessageBean) intent.getSerializableExtra(BaseHomeActivity.PUSH_MESSAGE_BEAN);
        if (bean == null) {
            return;
        }
        if (bean.getCuid() != null) {
            Preferences.getInstacne().setValues(bean.getCuid(), 0);
        }
        if (ACTION_CLICKED.equals(intent.getAction())) {
            Intent mIntent = new Intent();
            // The splash activity is chosen when there is no current basic user, and the home
            // activity otherwise.
            mIntent.setComponent(new ComponentName(context.getPackageName(), DataManager.getInstance().getBasicCurUser() == null ? "com.minetia.minni.activity.SplashActivity" : "com.minetia.minni.activity.HomeActivity"));
            mIntent.putExtra("key_come_from_splash", true);
            mIntent.putExtra(BaseHomeActivity.PUSH_MESSAGE_BEAN, bean);
            // NEW_TASK is needed because a receiver's context is not an activity context.
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(mIntent);
        }
    }
}
