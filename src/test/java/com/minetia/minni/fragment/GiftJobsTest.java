/*
 * Tests the gift features through one JobDriver per test. The driver seeds other users and coin
 * purchases on the server, starts the app as a new user and then acts in the app. Card tests go
 * from a matching card through the gift picker and its confirmation. Results are read back from
 * the server (gift history, profiles, coin balance) and compared with the screens and the cached
 * user. Users created on the server stay JSON objects, so a card's user is mapped back to one of
 * them by id.
 */
package com.minetia.minni.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.core.R;
import com.minetia.minni.managers.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Gifts from the start: sending them from a card, my gift lists, the rankings, help luck. */
@RunWith(RobolectricTestRunner.class)
public class GiftJobsTest {

    private final JobDriver d;

    public GiftJobsTest() throws Exception {
        d = new JobDriver();
    }

    @Test
    public void giftFromACardIsPaidWithMyCoinsAndThenTheCoinOfferOpens() throws Exception {
        // Three candidates share the same integer argument, and any of them may end up on top, so
        // byId picks the actual receiver afterwards.
        JsonObject amy = d.other("Amy", "female", 31);
        JsonObject bea = d.other("Bea", "female", 31);
        JsonObject cia = d.other("Cia", "female", 31);
        // The setup callback buys 15 coins for the new user.
        d.startAsNewUser("Max", "male", 31, m -> d.buy(m.getToken(), "minni_coins", 15));
        d.toMatching();

        BasicUser top = d.topCardUser();
        JsonObject receiver = byId(top.getUserId(), amy, bea, cia);
        pickFirstGiftFor(top);
        // The receiver must get exactly one record, and its fromUserBean must be this user.
        assertTrue(d.waitFor(h -> received(receiver).size() == 1));
        JsonObject record = received(receiver).get(0).getAsJsonObject();
        assertEquals(d.me.getUserId(), record.getAsJsonObject("fromUserBean").get("userId").getAsLong());
        // The expected balance is 15 minus the gift's value; a value of 10, for example, would
        // leave 5, both in the cached user and on the server.
        int left = 15 - record.get("value").getAsInt();
        assertTrue(d.waitFor(h -> DataManager.getInstance().getBasicCurUser().getMinniCoin() == left));
        assertEquals(left, d.profile(d.me.getUserId(), d.mine()).get("minniCoin").getAsInt());
        // Sending moves past the card, so the test waits for a different user on top before the
        // second attempt.
        assertTrue(d.waitFor(h -> d.topCardUser() != null && d.topCardUser().getUserId() != top.getUserId()));

        BasicUser next = d.topCardUser();
        pickFirstGiftFor(next);
        // The second attempt must open the coin purchase dialog instead of sending, and the next
        // user must receive nothing.
        assertTrue(d.waitForDialog(R.id.tvBuyMinniCoin));
        assertEquals(0, received(byId(next.getUserId(), amy, bea, cia)).size());
    }

    @Test
    public void giftToSomeoneWhoLikedMeMakesThePair() throws Exception {
        JsonObject amy = d.other("Amy", "female", 35);
        BasicUser me = d.startAsNewUser("Max", "male", 35, m -> d.buy(m.getToken(), "minni_coins", 100));
        // Amy likes this user on the server before matching opens, so the gift goes to someone who
        // already liked them.
        JobDriver.ok(JobDriver.call("minni/like.json", amy, "targetUser", me.getUserId()));
        d.toMatching();

        pickFirstGiftFor(d.topCardUser());
        assertTrue(d.waitForDialog(R.id.ivAvater1));
        // The gift opens the dialog with ivAvater1, and Amy's profile as seen by this user must
        // then report likeStatus 1.
        assertEquals(1, d.profile(JobDriver.id(amy), d.mine()).get("likeStatus").getAsInt());
    }

    @Test
    public void myGiftsListTheReceivedAndTheSentWithTheirCounts() throws Exception {
        JsonObject bea = d.other("Bea", "female", 32);
        // Bea needs coins of her own to pay for the gifts she sends below.
        d.buy(JobDriver.token(bea), "minni_coins", 200);
        BasicUser me = d.startAsNewUser("Max", "male", 32, m -> {
            d.buy(m.getToken(), "minni_coins", 100);
            // One rose from this user to Bea, sent in setup, is the single row expected on the
            // sent page.
            JobDriver.ok(JobDriver.call("minni/sendGift.json", m.getToken(), sendGift(JobDriver.id(bea), "gift_rose")));
        });
        // Three gifts from Bea: two roses and a chocolate; the received list must show three rows,
        // all from Bea, and llGiftNum exactly one child.
        JobDriver.gift(bea, me.getUserId(), "gift_rose");
        JobDriver.gift(bea, me.getUserId(), "gift_rose");
        JobDriver.gift(bea, me.getUserId(), "gift_chocolate");

        // the reply to the received page's request reaches the main thread before the pager's first
        // layout adds that page
        d.host.firstLayoutDelay = 2000;
        d.click(R.id.rlMyGift);
        // Reset right after the click, so only this page's first layout is delayed.
        d.host.firstLayoutDelay = 0;
        ReceiveGiftFragment receivedPage = d.waitForPage(ReceiveGiftFragment.class);
        ListView list = (ListView) receivedPage.getView().findViewById(R.id.listView);
        assertTrue(d.waitFor(h -> JobDriver.rows(list).size() == 3));
        for (View row : JobDriver.rows(list)) {
            assertEquals("Bea", JobDriver.text(row, R.id.tvUserName));
        }
        ViewGroup counts = (ViewGroup) receivedPage.getView().findViewById(R.id.llGiftNum);
        assertEquals(1, counts.getChildCount());

        d.click(R.id.btnSentGift);
        SentGiftFragment sentPage = d.waitForPage(SentGiftFragment.class);
        ListView sent = (ListView) sentPage.getView().findViewById(R.id.listView);
        assertTrue(d.waitFor(h -> JobDriver.rows(sent).size() == 1));
        assertEquals("Bea", JobDriver.text(JobDriver.rows(sent).get(0), R.id.tvUserName));
    }

    @Test
    public void receivedRankingPutsTheTopReceiverFirstAndOpensTheirProfile() throws Exception {
        JsonObject bea = d.other("Bea", "female", 33);
        JsonObject cara = d.other("Cara", "female", 33);
        d.buy(JobDriver.token(bea), "minni_coins", 1000);
        for (int i = 0; i < 20; i++) {
            // Bea gives Cara 20 roses so Cara leads the received ranking, while this user, started
            // afterwards, has received none.
            JobDriver.gift(bea, JobDriver.id(cara), "gift_rose");
        }
        d.startAsNewUser("Max", "male", 33, null);

        d.open(R.id.rlMyGift, MyGiftFragment.class);
        d.open(R.id.btnRight, RankingGiftFragment.class);
        d.click(R.id.btnReceiveGiftRank);
        // receivedRank() is null until the page has exactly the ranking class, so the poll also
        // covers the page not being shown yet.
        assertTrue(d.waitFor(h -> receivedRank() != null
                && "Cara".equals(JobDriver.text(receivedRank().getView(), R.id.tvNoName1))));
        d.click(receivedRank().getView().findViewById(R.id.ivAvater1));
        d.waitForPage(UserProfileFragment.class);
        assertTrue(d.waitFor(h -> "Cara".equals(d.text(R.id.tvUserName))));
    }

    @Test
    public void helpLuckListsOnlyTheLuckyGifts() throws Exception {
        JsonObject bea = d.other("Bea", "female", 34);
        d.buy(JobDriver.token(bea), "minni_coins", 200);
        BasicUser me = d.startAsNewUser("Max", "male", 34, null);
        JobDriver.gift(bea, me.getUserId(), "gift_rose");
        JobDriver.gift(bea, me.getUserId(), "gift_fortune");

        d.open(R.id.rlHelpLuck, HelpLuckFragment.class);
        ReceiveGiftFragment receivedPage = d.waitForPage(ReceiveGiftFragment.class);
        // Of the rose and the fortune gift, only one row may appear, and its luck mark must be
        // visible.
        ListView list = (ListView) receivedPage.getView().findViewById(R.id.listView);
        assertTrue(d.waitFor(h -> JobDriver.rows(list).size() == 1));
        assertEquals(View.VISIBLE, JobDriver.rows(list).get(0).findViewById(R.id.llLuck).getVisibility());
    }

    private ReceiveGiftRankFragment receivedRank() {
        ReceiveGiftRankFragment page = d.shown(ReceiveGiftRankFragment.class);
        // shown() can return a subclass of ReceiveGiftRankFragment; only the exact class counts,
        // anything else gives null.
        return page != null && page.getClass() == ReceiveGiftRankFragment.class ? page : null;
    }

    /** The gift button of the card on top, then the first gift of the picker and its confirmation. */
    private void pickFirstGiftFor(BasicUser user) throws Exception {
        d.click(d.topCard().findViewById(R.id.ivSendGift));
        View picker = d.top().findViewById(R.id.rlSendGift);
        // The gift picker must be visible right after the click, with no wait.
        assertEquals(View.VISIBLE, picker.getVisibility());
        // llGiftLeft selects the first gift; its dialog (tvGiftName) is awaited, and btn2 confirms
        // the send.
        d.click(picker.findViewById(R.id.llGiftLeft));
        assertTrue(d.waitForDialog(R.id.tvGiftName));
        d.click(d.dialog(R.id.btn2));
    }

    private static JsonObject byId(long id, JsonObject... users) {
        // A linear search by id; an unknown id throws AssertionError, which fails the test.
        for (JsonObject u : users) {
            if (JobDriver.id(u) == id) {
                return u;
            }
        }
        throw new AssertionError("not one of the users " + id);
    }

    private JsonArray received(JsonObject user) throws Exception {
        JsonObject q = new JsonObject();
        q.addProperty("type", 1);
        // Returns the giftRecords array of the giftHistory reply for type 1, called with the
        // user's own token.
        return JobDriver.ok(JobDriver.call("minni/giftHistory.json", JobDriver.token(user), q)).getAsJsonObject().getAsJsonArray("giftRecords");
    }

    private static JsonObject sendGift(long to, String gift) {
        JsonObject q = new JsonObject();
        q.addProperty("toUser", to);
        q.addProperty("resourceName", gift);
        // System.nanoTime gives each send request its own number.
        q.addProperty("requestNo", "R" + System.nanoTime());
        return q;
    }
}
