package com.minetia.minni.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.minetia.minni.AppHost;
import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.activity.BaseHomeActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.core.R;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.widget.MyDialogFragment;
import com.minetia.minni.widget.wenchao.cardstack.CardStack;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;

/**
 * What a user of the matching, fortune, gift and order screens does: start the app, sign up, start again
 * to the home page, and tap through. Other users act through the backend's own paths.
 */
class JobDriver {

    static final String API = StubServer.BASE + "/ws/rest/";

    final AppHost host = new AppHost();
    final StubServer server;
    BasicUser me;

    JobDriver() throws Exception {
        server = StubServer.start();
        host.grantManifestPermissions();
    }

    static String mobile() {
        return "CN-137" + String.format("%08d", (System.nanoTime() / 1000) % 100000000L);
    }

    /** A birth date that makes its owner `age` years old today. */
    static String birthForAge(int age) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -age);
        c.add(Calendar.DAY_OF_YEAR, -40);
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 30);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(c.getTime());
    }

    /**
     * Start, sign up on the login page's way, start again: the home page. The new user searches only users
     * of `age` (set on the backend, as from another device), so the tests' users do not meet each other.
     */
    BasicUser startAsNewUser(String nick, String gender, int age, Setup setup) throws Exception {
        return startAsNewUser(nick, gender, birthForAge(age), age, setup);
    }

    BasicUser startAsNewUser(String nick, String gender, String birth, int age, Setup setup) throws Exception {
        host.launch();
        assertTrue(host.runUntil(h -> h.visibleFragment() instanceof LoginFragment, 20000));
        final AtomicReference<BasicUser> signedUp = new AtomicReference<>();
        MemberShipManager.getInstance().register(nick, mobile(), gender, birth, null, null,
                new ProgressSubscriber<BasicUser>(new SubscriberOnNextListener<BasicUser>() {
                    @Override
                    public void onNext(BasicUser user, long time) {
                        signedUp.set(user);
                    }
                }, host.top(), (BaseActivity) host.top()).setDataClass(BasicUser.class));
        assertTrue(host.runUntil(h -> signedUp.get() != null, 20000));
        JsonObject search = new JsonObject();
        search.addProperty("minAge", age);
        search.addProperty("maxAge", age);
        call("memws/updateUserInfo.json", signedUp.get().getToken(), search);
        if (setup != null) {
            setup.run(signedUp.get());
        }
        final AtomicReference<BasicUser> fetched = new AtomicReference<>();
        MemberShipManager.getInstance().getUserInfoByToken(new ProgressSubscriber<BasicUser>(new SubscriberOnNextListener<BasicUser>() {
            @Override
            public void onNext(BasicUser user, long time) {
                fetched.set(user);
            }
        }, host.top(), (BaseActivity) host.top()).setDataClass(BasicUser.class));
        assertTrue(host.runUntil(h -> fetched.get() != null, 20000));
        DataManager.getInstance().saveMyUserInfo(fetched.get());
        me = fetched.get();
        host.launch();
        assertTrue(host.runUntil(h -> h.visibleFragment() instanceof HomeFragment, 30000));
        return me;
    }

    interface Setup {
        void run(BasicUser me) throws Exception;
    }

    /** Another user, signed up on the backend: its reply (userId, token, ...). */
    JsonObject other(String nick, String gender, int age) throws Exception {
        JsonObject q = new JsonObject();
        q.addProperty("userType", 3);
        q.addProperty("mobile", mobile());
        q.addProperty("nickName", nick);
        q.addProperty("gender", gender);
        q.addProperty("birthDate", birthForAge(age));
        return ok(post(API + "memws/signup.json", q)).getAsJsonObject();
    }

    static long id(JsonObject user) {
        return user.get("userId").getAsLong();
    }

    static String token(JsonObject user) {
        return user.get("token").getAsString();
    }

    /** A backend call as the holder of `token`; returns the reply envelope. */
    static JsonObject call(String path, String token, JsonObject q) throws Exception {
        q.addProperty("token", token);
        return post(API + path, q);
    }

    static JsonObject call(String path, JsonObject user, Object... keyValues) throws Exception {
        JsonObject q = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            if (v instanceof Number) {
                q.addProperty((String) keyValues[i], (Number) v);
            } else {
                q.addProperty((String) keyValues[i], String.valueOf(v));
            }
        }
        return call(path, token(user), q);
    }

    static com.google.gson.JsonElement ok(JsonObject envelope) {
        assertTrue(envelope.toString(), envelope.get("success").getAsInt() == 1);
        return envelope.get("data");
    }

    /** A store purchase of `value` × `resource`, confirmed paid by the store (test only). */
    void buy(String token, String resource, int value) throws Exception {
        String tradeOutNo = "T" + System.nanoTime();
        JsonObject q = new JsonObject();
        q.addProperty("tradeOutNo", tradeOutNo);
        q.addProperty("currencyType", "CNY");
        q.addProperty("currencyValue", 6.0);
        JsonObject recharge = new JsonObject();
        recharge.addProperty("resourceName", resource);
        recharge.addProperty("value", value);
        q.add("recharge", recharge);
        call("resource_v2/rechargeVerifyOrder2.json", token, q);
        assertTrue(server.payOrder(tradeOutNo));
    }

    static JsonObject post(String url, JsonObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            return JsonParser.parseString(bytes.toString("UTF-8")).getAsJsonObject();
        }
    }

    /** The profile of a user as the backend keeps it, seen by `viewer` (likeStatus, gifts ...). */
    JsonObject profile(long userId, JsonObject viewer) throws Exception {
        return ok(call("minni/getUserInfo.json", viewer, "userId", userId)).getAsJsonObject();
    }

    /** Me as a caller of the backend (my token). */
    JsonObject mine() {
        JsonObject o = new JsonObject();
        o.addProperty("userId", me.getUserId());
        o.addProperty("token", me.getToken());
        return o;
    }

    // ---- the screen ----

    android.app.Activity top() {
        return host.top();
    }

    /** A view of the page on top (the visible fragment's, else the activity's). */
    View view(int id) {
        Fragment f = shownPage();
        View v = f == null || f.getView() == null ? null : f.getView().findViewById(id);
        return v != null ? v : host.top().findViewById(id);
    }

    private Fragment shownPage() {
        Activity top = host.top();
        if (!(top instanceof FragmentActivity)) {
            return null;
        }
        Fragment shown = null;
        for (Fragment f : AppHost.fragments((FragmentActivity) top)) {
            if (!(f instanceof MyDialogFragment) && f.isVisible() && f.getUserVisibleHint()) {
                shown = f;
            }
        }
        return shown;
    }

    /** Draws a view as the screen would (the host renders nothing by itself). */
    void draw(View v) {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
                android.graphics.Bitmap.Config.ARGB_8888);
        v.draw(new android.graphics.Canvas(b));
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) throws Exception {
        View v = view(id);
        assertTrue("no view " + host.top().getResources().getResourceEntryName(id), v != null);
        v.performClick();
        host.step();
    }

    void click(View v) throws Exception {
        v.performClick();
        host.step();
    }

    /** Taps `id` and waits until the page `page` shows. */
    <T extends Fragment> T open(int id, Class<T> page) throws Exception {
        click(id);
        return waitForPage(page);
    }

    <T extends Fragment> T waitForPage(Class<T> page) throws Exception {
        assertTrue("not shown: " + page.getSimpleName() + " (shown " + shownPage() + ")",
                host.runUntil(h -> shown(page) != null, 20000));
        return shown(page);
    }

    /** The shown fragment of class `page` in the activity on top (a pager page counts too), or null. */
    <T extends Fragment> T shown(Class<T> page) {
        Activity top = host.top();
        if (!(top instanceof FragmentActivity)) {
            return null;
        }
        T shown = null;
        for (Fragment f : AppHost.fragments((FragmentActivity) top)) {
            if (page.isInstance(f) && f.isVisible() && f.getUserVisibleHint()) {
                shown = page.cast(f);
            }
        }
        return shown;
    }

    boolean waitFor(AppHost.Condition c) throws Exception {
        return host.runUntil(c, 20000);
    }

    void idle(long millis) throws Exception {
        host.runUntil(null, millis);
    }

    /** The dialog on top holding a view `id` (the app's dialogs all show as MyDialogFragment). */
    View dialog(int id) {
        Activity top = host.top();
        if (!(top instanceof FragmentActivity)) {
            return null;
        }
        for (Fragment f : ((FragmentActivity) top).getSupportFragmentManager().getFragments()) {
            if (f instanceof MyDialogFragment && f.isAdded() && f.getView() != null && f.getView().findViewById(id) != null) {
                return f.getView().findViewById(id);
            }
        }
        return null;
    }

    boolean waitForDialog(int id) throws Exception {
        return host.runUntil(h -> dialog(id) != null, 20000);
    }

    /** The home pager moved to the matching page, as the home page's right button does. */
    SearchMatchingFragment toMatching() throws Exception {
        click(R.id.ivRight);
        SearchMatchingFragment page = waitForPage(SearchMatchingFragment.class);
        assertTrue(waitFor(h -> cards() != null && topCardUser() != null));
        return page;
    }

    CardStack cards() {
        View v = view(R.id.cardStack);
        return v instanceof CardStack && v.getVisibility() == View.VISIBLE ? (CardStack) v : null;
    }

    /** The user of the card on top, from the list the matching page shows. */
    BasicUser topCardUser() {
        CardStack stack = cards();
        java.util.ArrayList<BasicUser> users = ((BaseHomeActivity) host.top()).getSearchUsers();
        if (stack == null || users == null || stack.getCurrIndex() >= users.size()) {
            return null;
        }
        return users.get(stack.getCurrIndex());
    }

    ViewGroup topCard() {
        CardStack stack = cards();
        return (ViewGroup) stack.getChildAt(stack.getChildCount() - 1);
    }

    /** The rows a list shows (its header and footer rows left out), as views. */
    static java.util.List<View> rows(android.widget.ListView list) {
        java.util.List<View> rows = new java.util.ArrayList<>();
        android.widget.ListAdapter a = list.getAdapter();
        for (int i = list.getHeaderViewsCount(); a != null && i < a.getCount() - list.getFooterViewsCount(); i++) {
            rows.add(a.getView(i, null, list));
        }
        return rows;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Another user sends `to` a gift through the backend (paid with their coins). */
    static void gift(JsonObject from, long to, String gift) throws Exception {
        ok(call("minni/sendGift.json", from, "toUser", to, "resourceName", gift, "requestNo", "R" + System.nanoTime()));
    }

    /** A finger drag across the card stack, from x1 to x2 (fractions of its width). */
    void swipe(float x1, float x2) throws Exception {
        CardStack stack = cards();
        float w = stack.getWidth();
        float y = stack.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * x1, y, 0));
        for (int i = 1; i <= 10; i++) {
            float x = w * (x1 + (x2 - x1) * i / 10f);
            stack.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, w * x2, y, 0));
        host.step();
    }

    /** The button of the confirmation dialog (AlertDialog) on screen. */
    void confirm(int which) throws Exception {
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no confirmation dialog", d != null && d.isShowing());
        d.getButton(which).performClick();
        host.step();
    }
}
