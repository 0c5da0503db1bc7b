/*
 * Observers registered with IDataManager, told to re-search matching users or to act on a chat
 * session with an option flag.
 */
package com.minetia.minni.interfaces;

import com.minetia.minni.beans.ChatSessionBean;

public interface IDataChangeListener {
    void needResearchMatchingUsers(long flag);
    void operatorChatSession(ChatSessionBean chatSession, int optionFlag);
}
