/*
 * Checks that MemberShipManager's login state follows the user stored through DataManager. With no
 * user, needToLogin is true and getUserId is 0. A saved user with a token flips needToLogin to
 * false and exposes its id and token. Clearing the user makes needToLogin true again. A saved user
 * without a token still needs login. Each test clears both singletons first, because they are
 * shared.
 */
package com.minetia.minni.managers;

import com.minetia.minni.BaseApplication;
import com.minetia.minni.beans.BasicUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MemberShipManagerTest {

    @Test
    public void needToLoginFollowsTheStoredUser() {
        DataManager.getInstance().clearMyUserInfo();
        MemberShipManager.getInstance().clearMembershipData(BaseApplication.getAppContext());
        assertTrue(MemberShipManager.getInstance().needToLogin());
        assertEquals(0L, MemberShipManager.getInstance().getUserId());

        BasicUser user = new BasicUser();
        user.setUserId(4242L);
        user.setToken("token-4242");
        // The user is saved through DataManager only, yet the manager must report it.
        DataManager.getInstance().saveMyUserInfo(user, true);

        assertFalse(MemberShipManager.getInstance().needToLogin());
        assertEquals(4242L, MemberShipManager.getInstance().getUserId());
        assertEquals("token-4242", MemberShipManager.getInstance().getToken());

        DataManager.getInstance().clearMyUserInfo();
        assertTrue(MemberShipManager.getInstance().needToLogin());
    }

    @Test
    public void aStoredUserWithoutAnyTokenStillNeedsToLogin() {
        DataManager.getInstance().clearMyUserInfo();
        MemberShipManager.getInstance().clearMembershipData(BaseApplication.getAppContext());

        BasicUser user = new BasicUser();
        user.setUserId(4343L);
        // No token is set on this user.
        DataManager.getInstance().saveMyUserInfo(user, true);

        assertTrue(MemberShipManager.getInstance().needToLogin());
    }
}
