/*
 * Drives the app through AccountSteps against the stub server to cover sign-up and login by phone
 * number. The first test signs up, checks the stored user against the server's token lookup, logs
 * out from settings and logs in again with the same number. The second test checks two things. A
 * refused number keeps the user on the number screen. A code other than the one in the last SMS
 * the server recorded leaves the user on the code screen with no login object. host and steps
 * share one AppHost, so every step acts on the app that host runs and waits on.
 */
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
        // Kept in a field so the first test can ask the server which user a token belongs to.
        server = StubServer.start();
        host.grantManifestPermissions();
    }

    @Test
    public void signUpThenLogOutAndLogInAgain() throws Exception {
        String mobile = steps.signUpByPhone("Lin");
        BasicUser user = DataManager.getInstance().getBasicCurUser();
        // The stored mobile carries a "CN-" prefix in front of the number that was typed.
        assertEquals("CN-" + mobile, user.getMobile());
        assertEquals("Lin", user.getNick());
        // The stored token must resolve on the server to the same user id, so the session is known
        // on both sides.
        assertEquals(user.getUserId(), server.userIdOfToken(user.getToken()));

        steps.openSettings();
        steps.click(R.id.tvLogout);
        steps.waitFor(LoginFragment.class);
        // Logging out must drop the cached current user before the login screen is used again.
        assertEquals(null, DataManager.getInstance().getBasicCurUser());
        steps.enterPhoneAndCode(mobile);
        // Logging in with the same number and the code must end on HomeActivity within 20 s, as
        // the same user id.
        assertTrue(host.runUntil(h -> h.top() instanceof HomeActivity, 20000));
        assertEquals(user.getUserId(), DataManager.getInstance().getBasicCurUser().getUserId());
    }

    /** The number must be a mainland mobile number, and only the code the SMS brought lets the user on. */
    @Test
    public void badNumberAndWrongCodeAreRefused() throws Exception {
        host.launch();
        steps.waitFor(LoginFragment.class);
        steps.click(R.id.tvOtherLogin);
        steps.click(R.id.tvPhoneLogin2);
        steps.waitFor(RegByPhoneFrgment.class);
        steps.type(R.id.etPhone, "23900000000");
        steps.click(R.id.rlNext);
        // A refused number shows a dialog instead of moving on, and the screen must still be the
        // phone fragment.
        assertTrue(host.runUntil(h -> steps.dialog() != null, 5000));
        assertEquals(RegByPhoneFrgment.class, steps.screen().getClass());

        // Presses btn2 on that dialog, then runs the host 500 ms with no condition before the
        // number is typed again.
        steps.dialog().findViewById(R.id.btn2).performClick();
        host.runUntil(null, 500);
        String mobile = AccountSteps.newMobile();
        steps.type(R.id.etPhone, mobile);
        steps.click(R.id.rlNext);
        steps.waitFor(VerityCodeFragment.class);
        // Waits until the latest recorded SMS is addressed to this number, so the code read below
        // belongs to this attempt and not to an earlier one.
        assertTrue(host.runUntil(h -> !StubServer.sentSms().isEmpty()
                && mobile.equals(StubServer.sentSms().get(StubServer.sentSms().size() - 1).get("mobile")), 10000));
        // The first run of six digits in the SMS text is taken as the real code.
        java.util.regex.Matcher sent = java.util.regex.Pattern.compile("\\d{6}")
                .matcher(StubServer.sentSms().get(StubServer.sentSms().size() - 1).get("text"));
        assertTrue(sent.find());
        // Picks a six-digit code that differs from the real one: 111111 if the real code is
        // 000000, otherwise 000000.
        String wrong = sent.group().equals("000000") ? "111111" : "000000";
        // Types one digit at a time, as a user would into the code field.
        for (char c : wrong.toCharArray()) {
            steps.type(R.id.etCode, String.valueOf(c));
        }
        steps.click(R.id.rlNext);
        assertTrue(host.runUntil(h -> steps.dialog() != null, 5000));
        assertEquals(VerityCodeFragment.class, steps.screen().getClass());
        // After the wrong code a dialog appears and the screen stays on VerityCodeFragment.
        assertEquals(null, DataManager.getInstance().getObject());
    }
}
