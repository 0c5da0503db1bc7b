/*
 * Adds nothing to UserMsgSummery; it only gives it a separate type name.
 */
package com.minetia.minni.chat.rpcBean;

import com.minetia.minni.chat.bean.UserMsgSummery;

public class RPCOfflineBean extends UserMsgSummery {
}
