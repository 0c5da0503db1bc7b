/*
 * Runs a full third-party sign-in cycle for three providers through one helper. The first sign-in
 * leads to ThirdPartyRegisterFragment, where choosing male and registering must reach
 * HomeActivity. The server's user must then list exactly one linked account, with the expected
 * partyType and the provider's user id. Logging out and pressing the same button again must log
 * straight in as the same user id. Each test starts the stub server and grants manifest
 * permissions first.
 */
package com.minetia.minni.fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.minetia.common.platforms.GBUserInfo;
import com.minetia.minni.AppHost;
import com.minetia.minni.HostWebView;
import com.minetia.minni.activity.HomeActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.core.R;
import com.minetia.minni.managers.DataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Sign-in with Facebook (its login dialog in a WebView), Weibo and WeChat (their apps) from the login
 * screen: a first sign-in registers the account, a later one logs straight in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class ThirdPartyLoginTest {

    private final AppHost host = new AppHost();
    private final AccountSteps steps = new AccountSteps(host);

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        host.grantManifestPermissions();
    }

    /** Signs in, registers on the sign-up screen the sign-in leads to, logs out and signs in again. */
    private void signUpAndInAgain(int button, int partyType) throws Exception {
        host.launch();
        steps.waitFor(LoginFragment.class);
        steps.signInWith(button);
        steps.waitFor(ThirdPartyRegisterFragment.class);
        // Read before registering, so its user id can be compared with the authUserId the server
        // stores.
        GBUserInfo party = DataManager.getInstance().getThirdPartUser();
        steps.click(R.id.rbMale);
        steps.click(R.id.btnRegistered);
        assertTrue(host.runUntil(h -> h.top() instanceof HomeActivity, 30000));
        BasicUser user = DataManager.getInstance().getBasicCurUser();
        JsonObject onServer = AccountSteps.serverUser(user.getToken());
        JsonArray links = onServer.getAsJsonArray("authUsers");
        // A first sign-in must create exactly one linked account on the server.
        assertEquals(1, links.size());
        assertEquals(partyType, links.get(0).getAsJsonObject().get("partyType").getAsInt());
        assertEquals(party.getUserId(), links.get(0).getAsJsonObject().get("authUserId").getAsString());

        // The second sign-in is expected to skip the register screen, since the wait goes straight
        // to HomeActivity.
        steps.logOut();
        steps.signInWith(button);
        assertTrue(host.runUntil(h -> h.top() instanceof HomeActivity, 30000));
        assertEquals(user.getUserId(), DataManager.getInstance().getBasicCurUser().getUserId());
    }

    @Test
    public void facebook() throws Exception {
        signUpAndInAgain(R.id.tvFbLogin, 1);
    }

    @Test
    public void weibo() throws Exception {
        signUpAndInAgain(R.id.tvSinaLogin, 3);
    }

    @Test
    public void weChat() throws Exception {
        // The WeChat app is installed in the host first, because that sign-in goes through the
        // provider's app.
        host.installWeChat();
        signUpAndInAgain(R.id.llLogin, 7);
    }
}
