/*
 * Drives the app's buy dialogs against the stub backend and checks that leaving an offer unpaid
 * grants nothing. Each test first signs up a new user through the login page, relaunches into
 * home, then taps an entry that opens the offer dialog. It then picks a payment route: Alipay,
 * WeChat Pay with or without the WeChat app installed, or the continue button. Finally it checks
 * the member level or boost count both in the app's stored user and in what the backend reports
 * for that user's token. The signed-up user is kept in a field, because the backend queries and
 * the order lookup need its token and id.
 */
package com.minetia.minni.activity;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.minetia.minni.AppHost;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.core.R;
import com.minetia.minni.fragment.HomeFragment;
import com.minetia.minni.fragment.LoginFragment;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.utils.Utils;
import com.minetia.minni.widget.MyDialogFragment;
import com.tencent.mm.opensdk.constants.ConstantsAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The buy dialogs of BaseActivity, opened from the home page: without a payment nothing is granted. */
@RunWith(RobolectricTestRunner.class)
public class BuyDialogTest {

    /**
     * Upper bound in milliseconds for each wait on the running app.
     */
    private static final long WAIT = 30000;

    private final AppHost host = new AppHost();
    /**
     * Set by signUpAndGoHome and needed by server() and the order lookup, so those may only run
     * after sign-up.
     */
    private BasicUser me;

    @Before
    public void setUp() throws Exception {
        // The stub backend is started before the host's permissions are granted, so it is running
        // before any test launches the app.
        StubServer.start();
        host.grantManifestPermissions();
    }

    @After
    public void tearDown() throws Exception {
        host.closeAll();
    }

    @Test
    public void plusMembershipOfferLeftUnpaidGrantsNothing() throws Exception {
        HomeFragment home = signUpAndGoHome();
        home.getView().findViewById(R.id.rlLikedMe).performClick();
        // A tap on the liked-me row opens the offer dialog; awaitDialog waits until its view
        // exists.
        MyDialogFragment offer = awaitDialog();
        View dialog = offer.getView();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tvContinue).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.llChinaPay).getVisibility());

        // the China build's Alipay row: the served Alipay SDK answers without a payment
        dialog.findViewById(R.id.llAliPay).performClick();
        // The SDK logs its answer under the tag "msp"; the test waits for the first such line and
        // requires a resultStatus other than 9000.
        assertTrue(host.runUntil(h -> !ShadowLog.getLogsForTag("msp").isEmpty(), WAIT));
        String result = ShadowLog.getLogsForTag("msp").get(0).msg;
        assertTrue(result, result.contains("resultStatus=") && !result.contains("resultStatus=9000"));

        // WeChat was not installed in this test, so the tap should only give the please-install
        // toast.
        dialog.findViewById(R.id.llWeChatPay).performClick();
        // With no condition this just lets the app run for 500 ms, so the toast has been shown
        // before it is read.
        host.runUntil(null, 500);
        assertEquals(Utils.getTextFromKey("rgn_txt_pleaseintallwechat"), ShadowToast.getTextOfLatestToast());

        // The offer stays open, and the member level stays 0 both locally and on the backend.
        assertTrue(offer.isAdded());
        assertEquals(0, DataManager.getInstance().getBasicCurUser().getMemberLevel());
        assertEquals(0, server("memws/getUserInfo.json").get("memberLevel").getAsInt());
    }

    @Test
    public void continueOrdersThroughWeChatPayWhichPaysNothing() throws Exception {
        // Installed before launch, so the continue tap can hand the order to the WeChat app.
        host.installWeChat();
        HomeFragment home = signUpAndGoHome();
        home.getView().findViewById(R.id.rlLikedMe).performClick();
        MyDialogFragment offer = awaitDialog();
        offer.getView().findViewById(R.id.tvContinue).performClick();

        assertTrue(host.runUntil(h -> payRequest() != null, WAIT));
        // The backend must hold exactly one order for this user, still unpaid, for a recharge
        // whose resource name contains "member".
        List<String> orders = StubServer.get().ordersOf(me.getUserId());
        assertEquals(1, orders.size());
        JsonObject order = JsonParser.parseString(orders.get(0)).getAsJsonObject();
        assertEquals(false, order.get("paid").getAsBoolean());
        assertTrue(order.getAsJsonObject("recharge").get("resourceName").getAsString().contains("member"));
        // The prepay id sent to WeChat must be the order's tradeOutNo with "wx" in front.
        assertEquals("wx" + order.get("tradeOutNo").getAsString(), payRequest().getStringExtra("_wxapi_payreq_prepayid"));

        // The 2 seconds give a late grant time to show up before the levels are read.
        host.runUntil(null, 2000);
        assertEquals(0, DataManager.getInstance().getBasicCurUser().getMemberLevel());
        assertEquals(0, server("memws/getUserInfo.json").get("memberLevel").getAsInt());
    }

    /** The pay request the WeChat app (the stand-in) was started with, or null. */
    private android.content.Intent payRequest() {
        // Checks every activity the host has reached and returns the first one with the WeChat
        // entry class and the pay command.
        for (android.app.Activity a : host.reached()) {
            if (a.getClass().getName().equals("com.tencent.mm.plugin.base.stub.WXEntryActivity")
                    && a.getIntent().getIntExtra("_wxapi_command_type", 0) == ConstantsAPI.COMMAND_PAY_BY_WX) {
                return a.getIntent();
            }
        }
        return null;
    }

    @Test
    public void boostOfferLeftUnpaidGrantsNothing() throws Exception {
        HomeFragment home = signUpAndGoHome();
        home.getView().findViewById(R.id.rlBoost).performClick();
        MyDialogFragment offer = awaitDialog();

        offer.getView().findViewById(R.id.tvContinue).performClick();
        // Both the continue button and the Alipay row are tapped, and 3 seconds pass with no
        // payment made.
        offer.getView().findViewById(R.id.llAliPay).performClick();
        host.runUntil(null, 3000);

        assertTrue(offer.isAdded());
        assertEquals(0, DataManager.getInstance().getBasicCurUser().getMinniBoost());
        assertEquals(0, server("memws/getUserInfo.json").get("minniBoost").getAsInt());
    }

    // ---- the way there ----

    private HomeFragment signUpAndGoHome() throws Exception {
        host.launch();
        // A fresh start with no saved user lands on the login page, and register needs its
        // activity as a BaseActivity.
        assertTrue(host.runUntil(h -> h.visibleFragment() instanceof LoginFragment, WAIT));
        final AtomicReference<BasicUser> signedUp = new AtomicReference<>();
        // The nanoTime suffix gives each sign-up its own number, so repeated sign-ups against the
        // same backend do not clash.
        MemberShipManager.getInstance().register("Ann", "CN-137" + (System.nanoTime() % 100000000L), "female",
                "1992-02-02 10:00", null, null,
                new ProgressSubscriber<BasicUser>(new SubscriberOnNextListener<BasicUser>() {
                    @Override
                    public void onNext(BasicUser user, long time) {
                        // The user is saved before the reference is set, so once the wait below
                        // ends the app already holds the saved user.
                        DataManager.getInstance().saveMyUserInfo(user);
                        signedUp.set(user);
                    }
                }, host.top(), (BaseActivity) host.top()).setDataClass(BasicUser.class));
        assertTrue(host.runUntil(h -> signedUp.get() != null, WAIT));
        me = signedUp.get();
        // A second launch starts the app with the saved user, which takes it to home instead of
        // the login page.
        host.launch();
        assertTrue(host.runUntil(h -> h.visibleFragment() instanceof HomeFragment, WAIT));
        return (HomeFragment) host.visibleFragment();
    }

    private MyDialogFragment awaitDialog() throws Exception {
        // Both the fragment and its view have to exist, because the tests look up rows inside the
        // view right away.
        assertTrue(host.runUntil(h -> dialog() != null && dialog().getView() != null, WAIT));
        return dialog();
    }

    private MyDialogFragment dialog() {
        // Null while the top activity has no fragment under this tag.
        return (MyDialogFragment) ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag("MyDialogFragment");
    }

    /** The signed-up user as the backend keeps it. */
    private JsonObject server(String path) throws Exception {
        // The backend finds the user by token alone, so this reports what it stores for the
        // signed-up user.
        JsonObject q = new JsonObject();
        q.addProperty("token", me.getToken());
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.minni.example:9090/ws/rest/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(q.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the loop; every chunk read
            // before that is appended.
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            JsonObject reply = JsonParser.parseString(bytes.toString("UTF-8")).getAsJsonObject();
            // A reply without a data member fails the test here, not later with a null.
            assertNotNull(reply.get("data"));
            return reply.getAsJsonObject("data");
        }
    }
}
