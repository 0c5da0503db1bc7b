/*
 * Callback given the collected user ids once a burst of stored messages ends.
 */
package com.minetia.minni.chat.offlineMsgBlocking;

import java.util.ArrayList;

public interface offlineMsgListener {

    void offlineMsgBlocking_finished(ArrayList<String> list);
}
