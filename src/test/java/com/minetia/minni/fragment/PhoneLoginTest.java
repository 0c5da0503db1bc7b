package com.minetia.minni.fragment;

import com.minetia.minni.AppHost;
import com.minetia.minni.activity.HomeActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.core.R;
import com.minetia.minni.managers.DataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Sign-up and login by phone number with the SMS code the app makes and checks itself. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {

    private final AppHost host = new AppHost();
    private final AccountSteps steps = new AccountSteps(host);
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        host.grantManifestPermissions();
    }

    @Test
    public void signUpThenLogOutAndLogInAgain() throws Exception {
        String mobile = steps.signUpByPhone("Lin");
        BasicUser user = DataManager.getInstance().getBasicCurUser();
        assertEquals("CN-" + mobile, user.getMobile());
        assertEquals("Lin", user.getNick());
        assertEquals(user.getUserId(), server.userIdOfToken(user.getToken()));

        // explore settings
        android.support.v4.view.ViewPager pager = host.top().findViewById(R.id.viewPager);
        pager.setCurrentItem(3);
        host.runUntil(h -> h.visibleFragment() instanceof SearchMatchingFragment, 5000);
        host.runUntil(null, 3000);
        System.out.println("EXPLORE visible " + host.visibleFragment() + " goSetting vis " + steps.view(R.id.tvGoSetting).getVisibility());
        steps.click(R.id.tvGoSetting);
        steps.waitFor(SettingFragment.class);
        steps.click(R.id.tvLogout);
        steps.waitFor(LoginFragment.class);
        assertEquals(null, DataManager.getInstance().getBasicCurUser());
        steps.enterPhoneAndCode(mobile);
        assertTrue(host.runUntil(h -> h.top() instanceof HomeActivity, 20000));
        assertEquals(user.getUserId(), DataManager.getInstance().getBasicCurUser().getUserId());
    }
}
