package com.minetia.minni.fragment;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.minetia.minni.AppHost;
import com.minetia.minni.activity.HomeActivity;
import com.minetia.minni.core.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;

/** What a user does on the account screens, shared by the account tests. */
final class AccountSteps {

    private final AppHost host;

    AccountSteps(AppHost host) {
        this.host = host;
    }

    /** The screen the user sees under any dialog: the last visible page fragment of the top activity. */
    Fragment screen() {
        Fragment shown = null;
        for (Fragment f : AppHost.fragments((android.support.v4.app.FragmentActivity) host.top())) {
            if (f.isVisible() && f.getUserVisibleHint() && !(f instanceof android.support.v4.app.DialogFragment)) {
                shown = f;
            }
        }
        return shown;
    }

    View view(int id) {
        return screen().getView().findViewById(id);
    }

    /** A fragment of this class with a view in the top activity (a screen or a page of it), or null. */
    <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : AppHost.fragments((android.support.v4.app.FragmentActivity) host.top())) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** The text of a view on the screen shown, or null while another screen is shown. */
    String text(int id) {
        Fragment shown = screen();
        View v = shown == null || shown.getView() == null ? null : shown.getView().findViewById(id);
        return v instanceof android.widget.TextView ? ((android.widget.TextView) v).getText().toString() : null;
    }

    /** The content of the dialog on top (MyDialogFragment), or null. */
    View dialog() {
        android.support.v4.app.Fragment d = ((android.support.v4.app.FragmentActivity) host.top())
                .getSupportFragmentManager().findFragmentByTag("MyDialogFragment");
        return d == null ? null : d.getView();
    }

    /** The back key. */
    void back() {
        host.top().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        host.top().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
    }

    void click(int id) {
        view(id).performClick();
    }

    void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    void waitFor(Class<? extends Fragment> page) throws Exception {
        assertTrue("no " + page.getSimpleName() + " but " + host.visibleFragment(),
                host.runUntil(h -> page.isInstance(screen()), 20000));
    }

    /** The user as the server holds it (its own view, as getUserInfo answers the token's owner). */
    static JsonObject serverUser(String token) throws Exception {
        JsonObject q = new JsonObject();
        q.addProperty("token", token);
        return call("memws/getUserInfo", q).getAsJsonObject();
    }

    /** What another phone asks the backend (ws/rest/<path>.json): the data of its answer. */
    static com.google.gson.JsonElement call(String path, JsonObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.BASE + "/ws/rest/" + path + ".json").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            JsonObject answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            assertTrue(answer.toString(), answer.get("success").getAsInt() == 1);
            return answer.get("data");
        }
    }

    /** Someone who signed up by phone on another phone: their own view (with userId and token). */
    static JsonObject otherUser(String nick, String gender, String mobile) throws Exception {
        JsonObject q = new JsonObject();
        q.addProperty("userType", 3);
        q.addProperty("mobile", mobile);
        q.addProperty("nickName", nick);
        q.addProperty("gender", gender);
        q.addProperty("birthDate", "1993-05-06 08:30");
        return call("memws/signup", q).getAsJsonObject();
    }

    /** The home pager moved to a page (0 friends, 1 chats, 2 home, 3 matching). */
    void homePage(int page) {
        ((android.support.v4.view.ViewPager) host.top().findViewById(R.id.viewPager)).setCurrentItem(page);
    }

    /**
     * Home pager to the matching page; the cards of the people found are passed over (the card's "no", confirmed;
     * with no card left, the search sorted again), until the page offers to change the search: there, the settings.
     */
    void openSettings() throws Exception {
        homePage(3);
        waitFor(SearchMatchingFragment.class);
        final long[] lastNo = {0};
        assertTrue(host.runUntil(h -> {
            if (view(R.id.tvGoSetting).isShown()) {
                return true;
            }
            View notice = dialog();
            if (notice != null && notice.findViewById(R.id.tvGotIt) != null && notice.isShown()) {
                notice.findViewById(R.id.tvGotIt).performClick();
                return false;
            }
            android.app.AlertDialog confirm = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            if (confirm != null && confirm.isShowing()) {
                confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
                return false;
            }
            View stack = view(R.id.cardStack);
            if (stack instanceof android.view.ViewGroup && stack.isShown() && ((android.view.ViewGroup) stack).getChildCount() > 0
                    && System.currentTimeMillis() - lastNo[0] > 700) {
                android.view.ViewGroup cards = (android.view.ViewGroup) stack;
                View no = cards.getChildAt(cards.getChildCount() - 1).findViewById(R.id.ivDisLike);
                if (no != null && no.isShown()) {
                    no.performClick();
                } else {
                    click(R.id.tvSortByLuck);
                }
                lastNo[0] = System.currentTimeMillis();
            }
            return false;
        }, 120000));
        click(R.id.tvGoSetting);
        waitFor(SettingFragment.class);
    }

    /** Settings, log out: back on the login screen. */
    void logOut() throws Exception {
        openSettings();
        click(R.id.tvLogout);
        waitFor(LoginFragment.class);
    }

    /** On the login screen: sign in with a third party (R.id.llLogin WeChat, tvFbLogin, tvSinaLogin). */
    void signInWith(int button) throws Exception {
        click(R.id.tvOtherLogin);
        click(button);
    }

    static String newMobile() {
        return "139" + String.format("%08d", (System.nanoTime() / 1000) % 100000000L);
    }

    /** From the login screen: phone number, the SMS code, then the screen that follows. */
    void enterPhoneAndCode(String mobile) throws Exception {
        click(R.id.tvOtherLogin);
        click(R.id.tvPhoneLogin2);
        waitFor(RegByPhoneFrgment.class);
        enterNumberAndCode(mobile);
    }

    /** On the phone number screen: the number, then the code the SMS brings. */
    void enterNumberAndCode(String mobile) throws Exception {
        type(R.id.etPhone, mobile);
        int sent = StubServer.sentSms().size();
        click(R.id.rlNext);
        waitFor(VerityCodeFragment.class);
        assertTrue(host.runUntil(h -> StubServer.sentSms().size() > sent, 10000));
        List<Map<String, String>> sms = StubServer.sentSms();
        Map<String, String> last = sms.get(sms.size() - 1);
        Matcher code = Pattern.compile("\\d{6}").matcher(last.get("text"));
        assertTrue(mobile.equals(last.get("mobile")) && code.find());
        for (char c : code.group().toCharArray()) {
            type(R.id.etCode, String.valueOf(c));
        }
        click(R.id.rlNext);
    }

    /** Launch, sign up a new phone user, land on home. Returns the mobile number. */
    String signUpByPhone(String nick) throws Exception {
        host.launch();
        waitFor(LoginFragment.class);
        String mobile = newMobile();
        enterPhoneAndCode(mobile);
        waitFor(SinupFragment.class);
        type(R.id.etUserName, nick);
        click(R.id.rbFemale);
        click(R.id.btnRegistered);
        assertTrue(host.runUntil(h -> h.top() instanceof HomeActivity && h.visibleFragment() instanceof HomeFragment, 30000));
        return mobile;
    }
}
