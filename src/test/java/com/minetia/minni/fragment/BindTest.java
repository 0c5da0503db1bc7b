/*
 * Runs the linked-accounts screen end to end against the stub server. A phone user links and then
 * unlinks Facebook, and a Weibo user binds a mobile number. Each result is checked both on screen
 * and in the user record the server returns for the token DataManager holds after sign-in.
 * AccountSteps performs the taps and the waits.
 */
package com.minetia.minni.fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.minetia.minni.AppHost;
import com.minetia.minni.HostWebView;
import com.minetia.minni.activity.HomeActivity;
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

/** Linked accounts (settings): link and unlink Facebook, bind a mobile number. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class BindTest {

    /**
     * Each test gets a fresh host, which steps drives.
     */
    private final AppHost host = new AppHost();
    private final AccountSteps steps = new AccountSteps(host);

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        host.grantManifestPermissions();
    }

    private JsonArray links() throws Exception {
        // Returns the server's list of third-party links for the signed-in user, fetched anew on
        // each call.
        return AccountSteps.serverUser(DataManager.getInstance().getBasicCurUser().getToken()).getAsJsonArray("authUsers");
    }

    private String text(int id) {
        // String.valueOf turns null, meaning another screen is shown, into "null". Callers can
        // then call isEmpty safely, and a wait for empty text keeps waiting while this screen is
        // not shown.
        return String.valueOf(steps.text(id));
    }

    @Test
    public void linkAndUnlinkFacebook() throws Exception {
        steps.signUpByPhone("Uma");
        steps.openSettings();
        steps.click(R.id.rlBindAccount);
        steps.waitFor(BindFragment.class);
        steps.click(R.id.rlBindFacebook);
        // Null is checked first because the text helper would turn it into the non-empty "null".
        assertTrue(host.runUntil(h -> steps.text(R.id.tvFacebookName) != null && !text(R.id.tvFacebookName).isEmpty(), 30000));
        assertEquals(1, links().size());
        // The single link must have partyType 1, and its authUserName is what the screen shows.
        assertEquals(1, links().get(0).getAsJsonObject().get("partyType").getAsInt());
        assertEquals(links().get(0).getAsJsonObject().get("authUserName").getAsString(), text(R.id.tvFacebookName));

        steps.click(R.id.rlBindFacebook);
        // Clicking the linked row again opens a confirmation dialog, and btn1 is the button that
        // goes on to unlink.
        assertTrue(host.runUntil(h -> steps.dialog() != null, 5000));
        steps.dialog().findViewById(R.id.btn1).performClick();
        assertTrue(host.runUntil(h -> text(R.id.tvFacebookName).isEmpty(), 20000));
        assertEquals(0, links().size());
    }

    @Test
    public void weiboUserBindsMobile() throws Exception {
        host.launch();
        steps.waitFor(LoginFragment.class);
        steps.signInWith(R.id.tvSinaLogin);
        steps.waitFor(ThirdPartyRegisterFragment.class);
        steps.click(R.id.rbFemale);
        steps.click(R.id.btnRegistered);
        // The third-party sign-up must end on HomeActivity showing HomeFragment.
        assertTrue(host.runUntil(h -> h.top() instanceof HomeActivity && steps.screen() instanceof HomeFragment, 30000));
        steps.openSettings();
        steps.click(R.id.rlBindAccount);
        steps.waitFor(BindFragment.class);
        String mobile = AccountSteps.newMobile();
        steps.click(R.id.rlBindMobile);
        steps.waitFor(RegByPhoneFrgment.class);
        steps.enterNumberAndCode(mobile);
        steps.waitFor(BindFragment.class);
        assertTrue(host.runUntil(h -> !text(R.id.tvMobileName).isEmpty(), 20000));
        // The screen shows the number prefixed with +86, while the server stores it as CN- plus
        // the number.
        assertEquals("+86" + mobile, text(R.id.tvMobileName));
        JsonObject onServer = AccountSteps.serverUser(DataManager.getInstance().getBasicCurUser().getToken());
        assertEquals("CN-" + mobile, onServer.get("mobile").getAsString());
    }
}
