/*
 * Starts the app as the launcher would and checks where it lands against the stub backend. With no
 * saved user the login page must appear, lay out its dots, WeChat button and other-login link top
 * to bottom inside the window, and hand off to WeChat for authorisation when the button is tapped.
 * With a user signed up the app lands on home, using the stub backend's address. A pending upgrade
 * notice on the backend must open the upgrade dialog on start. Upgrade notices are cleared after
 * each test, so one test's notice does not affect the next.
 */
package com.minetia.minni.activity;

import android.graphics.Rect;
import android.view.View;

import com.minetia.minni.AppHost;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.fragment.HomeFragment;
import com.minetia.minni.fragment.LoginFragment;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.service.UpgradeDialog;
import com.minetia.minni.core.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app started from its launcher, as the system starts it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final AppHost host = new AppHost();
    /**
     * Kept from setUp so the tests can add upgrade notices and tearDown can clear them.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        host.grantManifestPermissions();
    }

    @After
    public void tearDown() {
        // Without this, a notice added by one test would open the upgrade dialog in later tests
        // that share the backend.
        server.clearUpgradeNotices();
    }

    @Test
    public void withoutUserLandsOnLogin() throws Exception {
        // Installed so the login button reaches the WeChat entry activity.
        host.installWeChat();
        host.launch();
        assertTrue(host.runUntil(h -> h.visibleFragment() instanceof LoginFragment, 20000));
        // The login page is shown inside EmptyTwoActivity, not in HomeActivity.
        assertEquals(EmptyTwoActivity.class, host.top().getClass());

        // the page dots, then the WeChat button, then "Other ways to log in", all on the screen
        View page = host.visibleFragment().getView();
        Rect dots = onScreen(page, R.id.pagerDotView);
        Rect weChat = onScreen(page, R.id.llLogin);
        // Each comparison allows touching edges but no overlap, so the three views stack top to
        // bottom.
        assertTrue(dots.bottom <= weChat.top);
        assertTrue(weChat.bottom <= onScreen(page, R.id.tvOtherLogin).top);

        page.findViewById(R.id.llLogin).performClick();
        // The tap counts only once an activity of the WeChat entry class has been reached with the
        // send-auth command.
        assertTrue(host.runUntil(h -> h.reached().stream().anyMatch(a -> a.getClass().getName()
                .equals("com.tencent.mm.plugin.base.stub.WXEntryActivity")
                && a.getIntent().getIntExtra("_wxapi_command_type", 0) == ConstantsAPI.COMMAND_SENDAUTH), 20000));
    }

    /** Where the view lies in the page's window, checked to lie whole within it. */
    private static Rect onScreen(View page, int id) {
        View view = page.findViewById(id);
        int[] at = new int[2];
        // Window coordinates are used, so every rect can be compared with the root view's height.
        view.getLocationInWindow(at);
        Rect r = new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
        View root = page.getRootView();
        // The view must have a height and lie within the window from top to bottom, for example
        // [0,1200][1080,1350] in a 1920-pixel-high window; the short string becomes the failure
        // message.
        assertTrue(r.toShortString(), r.height() > 0 && r.top >= 0 && r.bottom <= root.getHeight());
        return r;
    }

    @Test
    public void withUserLandsOnHomeWithFetchedBackend() throws Exception {
        host.launch();
        assertTrue(host.runUntil(h -> h.visibleFragment() instanceof LoginFragment, 20000));
        final AtomicReference<BasicUser> signedUp = new AtomicReference<>();
        MemberShipManager.getInstance().register("Ann", "CN-13900000001", "female", "1992-02-02 10:00", null, null,
                new ProgressSubscriber<BasicUser>(new SubscriberOnNextListener<BasicUser>() {
                    @Override
                    public void onNext(BasicUser user, long time) {
                        // The user is saved before the reference is set, so the relaunch below
                        // already finds the saved user.
                        DataManager.getInstance().saveMyUserInfo(user);
                        signedUp.set(user);
                    }
                }, host.top(), (BaseActivity) host.top()).setDataClass(BasicUser.class));
        assertTrue(host.runUntil(h -> signedUp.get() != null, 20000));

        // Only the second launch, with a saved user, lands on home.
        host.launch();
        assertTrue(host.runUntil(h -> h.visibleFragment() instanceof HomeFragment, 30000));
        assertEquals(HomeActivity.class, host.top().getClass());
        // The backend address the app uses must be the stub's base URL.
        assertEquals("http://api.minni.example:9090", DataManager.getInstance().getCommonURL());
    }

    @Test
    public void upgradeNoticeOpensUpgradeDialog() throws Exception {
        // The notice has to be in place before launch, so it is part of the start-up check that
        // opens UpgradeDialog.
        server.addUpgradeNotice(1, "A new version is out", "com.minni.com");
        host.launch();
        assertTrue(host.runUntil(h -> h.top() instanceof UpgradeDialog, 30000));
    }
}
