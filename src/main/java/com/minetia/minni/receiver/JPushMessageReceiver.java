package com.minetia.minni.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.minetia.minni.utils.Utils;

import cn.jpush.android.api.JPushInterface;

/**
 * JPush's custom messages (PushMessageBean JSON) go to Utils.processCustomMessage, which posts the
 * notification or shows the in-app banner.
 */
public class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            Utils.processCustomMessage(context, intent.getStringExtra(JPushInterface.EXTRA_MESSAGE));
        }
    }
}
