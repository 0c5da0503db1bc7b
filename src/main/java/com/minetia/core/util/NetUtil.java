/*
 * Forwards the connectivity check to ConnectedUtil.isConnected with the given context.
 */
package com.minetia.core.util;

import android.content.Context;

public class NetUtil {

    public static boolean isConnected(Context context) {
        return ConnectedUtil.isConnected(context);
    }
}
