/*
 * Tests finding friends, using a StubServer started before each test and an AppHost driven by
 * AccountSteps. Each test first seeds the other person directly on the server: a bound third-party
 * account, a phone user, or two users who like each other. It then signs in through the UI and
 * checks that the app finds exactly that person. The two discovery tests share openAddFriend and
 * connectAndFindOne.
 */
package com.minetia.minni.fragment;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.minetia.common.platforms.GBUserInfo;
import com.minetia.minni.AppHost;
import com.minetia.minni.HostWebView;
import com.minetia.minni.activity.HomeActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.ChatSessionBean;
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
import static org.robolectric.Shadows.shadowOf;

/** Friends: add friends found through Facebook and the address book, search the friend list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class FriendsTest {

    private final AppHost host = new AppHost();
    private final AccountSteps steps = new AccountSteps(host);
    /**
     * The server from start is kept so friendships can be created on it after sign-in.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        host.grantManifestPermissions();
    }

    private ListView list() {
        return (ListView) steps.view(R.id.listView);
    }

    /**
     * The add-friend screen is reached from the first home page's friend list; its fragment is
     * polled for up to 10000 ms and returned so callers can click inside its view.
     */
    private AddFriendFragment openAddFriend() throws Exception {
        steps.homePage(0);
        steps.waitFor(FriendListFragment.class);
        steps.click(R.id.tvAddFriend);
        assertTrue(host.runUntil(h -> steps.fragment(AddFriendFragment.class) != null, 10000));
        return steps.fragment(AddFriendFragment.class);
    }

    /** The page's connect button, then the people the server found, one row each. */
    private BasicUser connectAndFindOne(FacebookFriendsFragment page) throws Exception {
        // ContactsFragment is passed as a FacebookFriendsFragment, which compiles only because it
        // is a subclass; both pages share this connect button.
        page.getView().findViewById(R.id.tv3).performClick();
        assertTrue(host.runUntil(h -> page.getAdapter().getCount() > 0, 20000));
        // The count must be exactly 1, not just non-zero, so the seeded person is the only result.
        assertEquals(1, page.getAdapter().getCount());
        return (BasicUser) page.getAdapter().getItem(0);
    }

    @Test
    public void facebookFriendsWhoUseTheApp() throws Exception {
        // The other Facebook user is bound on the server before the app launches, with party id
        // "20000000077", the id linked to the new user at the server below.
        JsonObject q = new JsonObject();
        q.addProperty("partyType", 1);
        q.addProperty("partyUserId", "20000000077");
        q.addProperty("partyUserName", "Bo Novak");
        q.addProperty("nickName", "Bo");
        q.addProperty("gender", "male");
        q.addProperty("birthDate", "1990-03-04 05:06");
        AccountSteps.call("memws/bindNewAccount", q);

        host.launch();
        steps.waitFor(LoginFragment.class);
        steps.signInWith(R.id.tvFbLogin);
        steps.waitFor(ThirdPartyRegisterFragment.class);
        // The new user's Facebook id is read before registering, because it is needed for the
        // friendship made on the server afterwards.
        GBUserInfo facebook = DataManager.getInstance().getThirdPartUser();
        steps.click(R.id.btnRegistered);
        assertTrue(host.runUntil(h -> h.top() instanceof HomeActivity && steps.screen() instanceof HomeFragment, 30000));
        // The friendship is created only once home is reached, before the add-friend screen asks
        // the server.
        server.makeFacebookFriends(facebook.getUserId(), "20000000077");

        openAddFriend();
        assertEquals("Bo", connectAndFindOne(steps.fragment(FacebookFriendsFragment.class)).getNick());
    }

    @Test
    public void addressBookFriendsWhoUseTheApp() throws Exception {
        String mobile = AccountSteps.newMobile();
        // Cai is registered as "CN-" plus the mobile, while the contact stores it as "+86 ", the
        // first three digits, a space and the rest; the test needs the app to match these two
        // forms.
        AccountSteps.otherUser("Cai", "female", "CN-" + mobile);
        // The SIM country is set to "cn" before sign-up.
        shadowOf((TelephonyManager) host.app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("cn");
        steps.signUpByPhone("Dan");
        host.contacts().add("Cai", "+86 " + mobile.substring(0, 3) + " " + mobile.substring(3));

        openAddFriend().getView().findViewById(R.id.rlContacts).performClick();
        assertEquals("Cai", connectAndFindOne(steps.fragment(ContactsFragment.class)).getNick());
    }

    @Test
    public void searchTheFriendList() throws Exception {
        String mobile = AccountSteps.newMobile();
        JsonObject me = AccountSteps.otherUser("Eva", "female", "CN-" + mobile);
        JsonObject friend = AccountSteps.otherUser("Fred", "male", "CN-" + AccountSteps.newMobile());
        // Fred likes Eva, then the same object is reused for the reverse like; Gson's addProperty
        // replaces the existing token and targetUser values.
        JsonObject like = new JsonObject();
        like.addProperty("token", friend.get("token").getAsString());
        like.addProperty("targetUser", me.get("userId").getAsLong());
        AccountSteps.call("minni/like", like);
        like.addProperty("token", me.get("token").getAsString());
        like.addProperty("targetUser", friend.get("userId").getAsLong());
        AccountSteps.call("minni/like", like);

        host.launch();
        steps.waitFor(LoginFragment.class);
        // The test signs in as Eva through the login screen's phone and code.
        steps.enterPhoneAndCode(mobile);
        assertTrue(host.runUntil(h -> h.top() instanceof HomeActivity && steps.screen() instanceof HomeFragment, 30000));
        steps.homePage(0);
        steps.waitFor(FriendListFragment.class);
        steps.click(R.id.llSearch);
        steps.waitFor(SearchFriendFragment.class);
        ((EditText) steps.view(R.id.etSearch)).setText("fr");
        // The count is checked without polling, so typing "fr" must filter the list to Fred alone
        // by the time setText returns.
        assertEquals(1, list().getAdapter().getCount());
        ChatSessionBean found = (ChatSessionBean) list().getAdapter().getItem(0);
        // Rows hold ChatSessionBean items, matched to Fred by user id.
        assertEquals(friend.get("userId").getAsLong(), found.getUserInfo().getUserId());
        list().performItemClick(list().getChildAt(0), 0, 0);
        steps.waitFor(ChatFragment.class);
    }
}
