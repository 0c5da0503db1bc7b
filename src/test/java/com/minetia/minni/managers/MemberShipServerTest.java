/*
 * Registers, logs out and logs in again by mobile number through MemberShipManager against the
 * stub server. Setup first fetches the app config as the splash does, saves its URL data and
 * resets HttpMethods so later calls use the configured backend. Each call's reply lands in an
 * AtomicReference, which await polls while idling the main looper. Server errors become
 * AssertionErrors that fail the test. nameStatus reports the number as unused before sign-up and
 * registered afterwards.
 */
package com.minetia.minni.managers;

import android.os.Looper;

import com.google.gson.Gson;
import com.minetia.core.http.HttpUtil;
import com.minetia.minni.BaseApplication;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.UrlConfigBean;
import com.minetia.minni.http.HttpMethods;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.interfaces.OnHttpErrorListener;
import com.minetia.minni.utils.Utils;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import rx.Subscriber;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-up, logout and login by mobile number through MemberShipManager, against the stub server
 * reached through the app's own URLs (the config host of the splash, then the config's backend).
 */
@RunWith(RobolectricTestRunner.class)
public class MemberShipServerTest {

    @Before
    public void fetchAppConfig() {
        StubServer.start();
        // what the splash does: POST the config host, keep data.urlMessage
        HttpUtil httpUtil = new HttpUtil();
        int status = httpUtil.httpPost("http://config-a.example:9090/message/ws/rest/messages/url.json",
                Utils.getUrlData(BaseApplication.getAppContext()), "application/json", 30, null);
        // A status of 0 from httpPost means the request succeeded.
        assertEquals(0, status);
        UrlConfigBean config = new Gson().fromJson(httpUtil.getResponseStr(), UrlConfigBean.class);
        assertEquals("success", config.getData().getErrorCode());
        DataManager.getInstance().saveAppConfigUrl(config.getData().getUrlMessage());
        // Reset after saving the config, so HttpMethods is rebuilt against the URL just stored.
        HttpMethods.getInstance().reset();
        assertEquals("http://api.minni.example:9090", DataManager.getInstance().getCommonURL());
    }

    @Test
    public void signUpLogOutAndLogInAgainWithTheSameNumber() throws Exception {
        // A number unique to this run: the clock's last eight digits, so 1712345678901 ms gives
        // "CN-13945678901"; leading zeros of the remainder drop, so the number can be shorter.
        String mobile = "CN-139" + (System.currentTimeMillis() % 100000000L);

        // Expects status 1 for this unused number, and 2 once it is registered below.
        assertEquals(1, nameStatus(mobile));

        AtomicReference<Object> signedUp = new AtomicReference<>();
        MemberShipManager.getInstance().register("Ann", mobile, "female", "1992-02-02 10:00", null, null,
                new ProgressSubscriber<BasicUser>(listener(signedUp), BaseApplication.getAppContext(), errors(signedUp)));
        BasicUser user = (BasicUser) await(signedUp);
        assertTrue(user.getUserId() > 0);
        assertEquals(mobile, user.getMobile());
        assertEquals("Ann", user.getNick());
        String firstToken = user.getToken();
        assertNotNull(firstToken);
        // The manager holds the new token as soon as the reply arrives, before the user is saved.
        assertEquals(firstToken, MemberShipManager.getInstance().getToken());
        // Saving the user is what makes getUserId and needToLogin reflect it.
        DataManager.getInstance().saveMyUserInfo(user, true);
        assertEquals(user.getUserId(), MemberShipManager.getInstance().getUserId());
        assertEquals(2, nameStatus(mobile));

        final AtomicReference<Object> loggedOut = new AtomicReference<>();
        // onCompleted records "done" only if nothing is set yet; onError overwrites with the
        // throwable, which await then rethrows.
        MemberShipManager.getInstance().logout(BaseApplication.getAppContext(), new Subscriber() {
            @Override
            public void onCompleted() {
                loggedOut.compareAndSet(null, "done");
            }

            @Override
            public void onError(Throwable e) {
                loggedOut.set(e);
            }

            @Override
            public void onNext(Object o) {
            }
        });
        assertEquals("done", await(loggedOut));
        // The stored user is cleared here before needToLogin is checked.
        DataManager.getInstance().clearMyUserInfo();
        assertTrue(MemberShipManager.getInstance().needToLogin());
        // The server must no longer map the old token to any user (0).
        assertEquals(0L, StubServer.get().userIdOfToken(firstToken));

        AtomicReference<Object> loggedIn = new AtomicReference<>();
        MemberShipManager.getInstance().login(mobile,
                new ProgressSubscriber<BasicUser>(listener(loggedIn), BaseApplication.getAppContext(), errors(loggedIn))
                        .setDataClass(BasicUser.class));
        BasicUser again = (BasicUser) await(loggedIn);
        assertEquals(user.getUserId(), again.getUserId());
        assertEquals("Ann", again.getNick());
        // Each login issues a fresh token, different from the sign-up token.
        assertNotEquals(firstToken, again.getToken());
        assertEquals(again.getToken(), MemberShipManager.getInstance().getToken());
        DataManager.getInstance().saveMyUserInfo(again, true);
        assertFalse(MemberShipManager.getInstance().needToLogin());
        assertEquals(user.getUserId(), StubServer.get().userIdOfToken(again.getToken()));
    }

    /**
     * Asks isNameExistBatchRef about one number and returns the status of the first entry. Gson
     * turns numbers inside Object-valued maps into Double, hence the cast before intValue.
     */
    private int nameStatus(String mobile) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        MemberShipManager.getInstance().isNameExistBatchRef(mobile,
                new ProgressSubscriber<ArrayList<HashMap<String, Object>>>(listener(result), BaseApplication.getAppContext(), errors(result))
                        .setDataClass(new TypeToken<ArrayList<HashMap<String, Object>>>() {
                        }.getType()));
        @SuppressWarnings("unchecked")
        ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) await(result);
        return ((Double) list.get(0).get("status")).intValue();
    }

    /**
     * A null reply is stored as the string "null", because await treats a null reference as no
     * reply yet.
     */
    private static <T> SubscriberOnNextListener<T> listener(final AtomicReference<Object> result) {
        return new SubscriberOnNextListener<T>() {
            @Override
            public void onNext(T t, long timestamp) {
                result.set(t == null ? "null" : t);
            }
        };
    }

    /**
     * Errors are stored as AssertionErrors, so await throws them on the test thread.
     */
    private static OnHttpErrorListener errors(final AtomicReference<Object> result) {
        return new OnHttpErrorListener() {
            @Override
            public void onServerError(String code, String msg) {
                result.set(new AssertionError("server error " + code + " " + msg));
            }

            @Override
            public void onConnectError(Throwable e) {
                result.set(new AssertionError("connect error", e));
            }
        };
    }

    /**
     * Polls for up to 20 s, running queued main-looper work every 20 ms so callbacks posted there
     * can fire. It idles once more after the loop and fails if nothing arrived. A stored
     * AssertionError is rethrown as is, and any other Throwable is wrapped in one.
     */
    private static Object await(AtomicReference<Object> result) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Object r = result.get();
        assertNotNull("no reply within 20 s", r);
        if (r instanceof AssertionError) {
            throw (AssertionError) r;
        }
        if (r instanceof Throwable) {
            throw new AssertionError((Throwable) r);
        }
        return r;
    }
}
