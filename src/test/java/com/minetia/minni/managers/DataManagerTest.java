/*
 * Checks that DataManager persists the current user and the chat-session list. A second
 * DataManager, built after the first has saved, must read back every field that was set. Saving an
 * edited user through the one-argument saveMyUserInfo must be kept. clearMyUserInfo must remove
 * both the user and the sessions. Robolectric provides the Android storage these instances read
 * and write.
 */
package com.minetia.minni.managers;

import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.ChatSessionBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    /**
     * Builds a user with a fixed birth date, so the date string's round trip can be checked as
     * well.
     */
    private static BasicUser user(long userId, String nick, String token) {
        BasicUser user = new BasicUser();
        user.setUserId(userId);
        user.setNick(nick);
        user.setToken(token);
        user.setBirthDate("1990-05-05 10:10");
        return user;
    }

    @Test
    public void userAndChatSessionsAreReadBackByANewInstance() {
        DataManager first = new DataManager();
        first.clearMyUserInfo();
        first.saveMyUserInfo(user(1001L, "Ann", "token-1001"), true);

        ArrayList<ChatSessionBean> sessions = new ArrayList<>();
        // Ids 2001 to 2003 give needLike values 1, 0 and 1, and each session gets a distinct
        // last-message time.
        for (long id = 2001L; id <= 2003L; id++) {
            ChatSessionBean session = new ChatSessionBean();
            session.setTargetUser(id);
            session.setSesseionType(2);
            session.setNeedLike((int) (id % 2));
            session.setLastMsgTime(1500000000000L + id);
            // Users embedded in sessions carry no token; only id and nick are checked later.
            session.setUserInfo(user(id, "friend" + id, null));
            sessions.add(session);
        }
        first.saveChatSessions(sessions);

        DataManager second = new DataManager();
        BasicUser stored = second.getBasicCurUser();
        assertNotNull(stored);
        assertEquals(1001L, stored.getUserId());
        assertEquals("Ann", stored.getNick());
        assertEquals("token-1001", stored.getToken());
        assertEquals("1990-05-05 10:10", stored.getBirthDate());

        ArrayList<ChatSessionBean> storedSessions = second.getChatSessions();
        assertNotNull(storedSessions);
        assertEquals(3, storedSessions.size());
        // Order must be preserved: position i holds id 2001 + i.
        for (int i = 0; i < 3; i++) {
            ChatSessionBean session = storedSessions.get(i);
            long id = 2001L + i;
            assertEquals(id, session.getTargetUser());
            assertEquals(2, session.getSesseionType());
            assertEquals((int) (id % 2), session.getNeedLike());
            assertEquals(1500000000000L + id, session.getLastMsgTime());
            assertEquals(id, session.getUserInfo().getUserId());
            assertEquals("friend" + id, session.getUserInfo().getNick());
        }
    }

    @Test
    public void changesToTheSavedUserAreKeptAndClearingRemovesThem() {
        DataManager first = new DataManager();
        first.saveMyUserInfo(user(1002L, "Bo", "token-1002"), true);
        BasicUser user = first.getBasicCurUser();
        user.setNick("Bob");
        first.saveMyUserInfo(user);

        ArrayList<ChatSessionBean> sessions = new ArrayList<>();
        ChatSessionBean session = new ChatSessionBean();
        session.setTargetUser(3001L);
        sessions.add(session);
        first.saveChatSessions(sessions);

        // A fresh instance must see the edited nick, so the edit reached storage and not only the
        // cached object.
        assertEquals("Bob", new DataManager().getBasicCurUser().getNick());

        first.clearMyUserInfo();
        DataManager second = new DataManager();
        assertNull(second.getBasicCurUser());
        // Clearing the user also removes the stored chat sessions.
        assertNull(second.getChatSessions());
    }
}
