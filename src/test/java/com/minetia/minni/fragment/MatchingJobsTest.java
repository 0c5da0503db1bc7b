/*
 * Drives the matching card stack, the liked-me and viewed-me lists and user profiles through
 * JobDriver, then checks the outcome on the backend. Each test gives its users one shared age,
 * different from most other tests, because startAsNewUser limits the new user's search to exactly
 * that age. Other users are created and act through backend calls. The test user then acts on
 * screen, and the test polls the backend's likeStatus for the pair. The assertions expect 1 after
 * a pair, 2 after a cancelled like, 3 after a like, 4 after a dislike, 6 after a report and 0 when
 * nothing was recorded.
 */
package com.minetia.minni.fragment;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.minetia.minni.activity.BaseHomeActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.core.R;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.widget.MyDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The matching page and the people pages from the start: cards, likes, dislikes, pairs, the like limit, report, liked and viewed me. */
@RunWith(RobolectricTestRunner.class)
public class MatchingJobsTest {

    /**
     * JUnit makes a new instance per test method, so each test gets its own JobDriver, host and
     * stub server start.
     */
    private final JobDriver d;

    public MatchingJobsTest() throws Exception {
        d = new JobDriver();
    }

    @Test
    public void matchingPageShowsTheUsersFoundAndMarksTheTopOneViewed() throws Exception {
        JsonObject amy = d.other("Amy", "female", 21);
        JsonObject bea = d.other("Bea", "female", 21);
        // Carl is male; the expected count of 2 relies on the backend leaving him out of a male
        // user's search.
        d.other("Carl", "male", 21);
        d.startAsNewUser("Max", "male", 21, null);

        d.toMatching();
        assertEquals(2, ((BaseHomeActivity) d.top()).getSearchUsers().size());
        BasicUser top = d.topCardUser();
        assertEquals(top.getNick(), ((TextView) d.topCard().findViewById(R.id.tvUserName)).getText().toString());
        // The viewer is recorded asynchronously, so this polls the viewed-me list of whichever of
        // Amy or Bea owns the top card.
        assertTrue(d.waitFor(h -> viewers(top.getUserId() == JobDriver.id(amy) ? amy : bea).contains(d.me.getUserId())));
    }

    @Test
    public void likeButtonOnSomeoneWhoLikedMeMakesAPairAndOpensTheChat() throws Exception {
        JsonObject amy = d.other("Amy", "female", 22);
        BasicUser me = d.startAsNewUser("Max", "male", 22, null);
        // Amy likes Max on the backend before he opens matching; the test expects her card on top.
        JobDriver.ok(JobDriver.call("minni/like.json", amy, "targetUser", me.getUserId()));

        d.toMatching();
        assertEquals(JobDriver.id(amy), d.topCardUser().getUserId());
        d.click(d.topCard().findViewById(R.id.ivLike));
        // confirm() asserts a dialog is showing, so the test first waits for the confirmation
        // dialog to exist.
        assertTrue(d.waitFor(h -> ShadowAlertDialog.getLatestAlertDialog() != null));
        d.confirm(DialogInterface.BUTTON_POSITIVE);

        assertTrue(d.waitFor(h -> d.profile(JobDriver.id(amy), d.mine()).get("likeStatus").getAsInt() == 1));
        // The pair dialog is recognised by its ivAvater1 view, and btn1 in it opens the chat with
        // Amy.
        assertTrue(d.waitForDialog(R.id.ivAvater1));
        d.click(d.dialog(R.id.btn1));
        assertEquals(JobDriver.id(amy), d.waitForPage(ChatFragment.class).getChatUserId());
    }

    @Test
    public void swipeRightLikesAndSwipeLeftDislikesAfterTheirFirstConfirmation() throws Exception {
        d.other("Cat", "female", 23);
        d.other("Dee", "female", 23);
        d.other("Ena", "female", 23);
        d.startAsNewUser("Max", "male", 23, null);
        d.toMatching();

        BasicUser first = d.topCardUser();
        // Drags from 20% to 95% of the stack's width, a right swipe; the one below goes from 80%
        // to 5%, a left swipe.
        d.swipe(0.2f, 0.95f);
        d.confirm(DialogInterface.BUTTON_POSITIVE);
        assertTrue(d.waitFor(h -> likeStatus(first) == 3));

        BasicUser second = d.topCardUser();
        // The confirmed like moved the stack on to another card.
        assertTrue(second.getUserId() != first.getUserId());
        d.swipe(0.8f, 0.05f);
        d.confirm(DialogInterface.BUTTON_POSITIVE);
        assertTrue(d.waitFor(h -> likeStatus(second) == 4));
    }

    @Test
    public void confirmedPassOnTheLastCardSearchesAgainAndOffersTheSettings() throws Exception {
        d.other("Hana", "female", 29);
        d.startAsNewUser("Max", "male", 29, null);
        d.toMatching();

        BasicUser only = d.topCardUser();
        // Hana is the only match, so passing on her leaves no cards and the empty state with its
        // settings link must show.
        d.click(d.topCard().findViewById(R.id.ivDisLike));
        d.confirm(DialogInterface.BUTTON_POSITIVE);
        assertTrue(d.waitFor(h -> likeStatus(only) == 4));
        assertTrue(d.waitFor(h -> d.view(R.id.tvNoNew).isShown() && d.view(R.id.tvGoSetting).isShown()));
        d.click(R.id.tvGoSetting);
        d.waitForPage(SettingFragment.class);
    }

    @Test
    public void memberDislikesByButtonAndUndoBringsTheCardBack() throws Exception {
        d.other("Eve", "female", 24);
        d.other("Fay", "female", 24);
        d.other("Gwen", "female", 24);
        // The setup runs before the profile is fetched, so the app starts with the bought
        // membership.
        d.startAsNewUser("Max", "male", 24, m -> d.buy(m.getToken(), "minni_member", 1));
        d.toMatching();

        BasicUser first = d.topCardUser();
        d.click(d.topCard().findViewById(R.id.ivDisLike));
        d.confirm(DialogInterface.BUTTON_POSITIVE);
        assertTrue(d.waitFor(h -> likeStatus(first) == 4));
        assertTrue(d.waitFor(h -> d.topCardUser().getUserId() != first.getUserId()));

        // The undo button on the card is expected to be enabled for a member after a dislike.
        assertTrue(d.topCard().findViewById(R.id.ivReturn).isEnabled());
        d.click(d.topCard().findViewById(R.id.ivReturn));
        assertTrue(d.waitFor(h -> d.topCardUser().getUserId() == first.getUserId()));
    }

    @Test
    public void pastTheLikeLimitTheCardComesBackAndMembershipIsOffered() throws Exception {
        JsonObject gia = d.other("Gia", "female", 25);
        d.startAsNewUser("Max", "male", 25, m -> {
            // The 50 liked users are 70, outside Max's age-25 search, so they use up likes without
            // ever showing as cards.
            for (int i = 0; i < 50; i++) {
                JsonObject liked = d.other("Liked" + i, "female", 70);
                JobDriver.ok(JobDriver.call("minni/like.json", m.getToken(), likeOf(JobDriver.id(liked))));
            }
        });
        d.toMatching();
        // After the setup, the app's stored like count reads 0.
        assertEquals(0, DataManager.getInstance().getLikeNum());

        d.click(d.topCard().findViewById(R.id.ivLike));
        d.confirm(DialogInterface.BUTTON_POSITIVE);
        // A like past the limit brings the buy dialog; Gia's card comes back with status 0, and
        // the next allowed like time lies in the future.
        assertTrue(d.waitForDialog(R.id.buyViewPager));
        assertTrue(d.waitFor(h -> d.topCardUser().getUserId() == JobDriver.id(gia)));
        assertEquals(0, likeStatus(d.topCardUser()));
        assertTrue(DataManager.getInstance().getCanLikeTimeStamp() > System.currentTimeMillis());

        closeDialogs();
        // No confirm call here: the test expects the buy dialog to open straight away and Gia to
        // stay on top.
        d.click(d.topCard().findViewById(R.id.ivLike));
        assertTrue(d.waitForDialog(R.id.buyViewPager));
        assertEquals(JobDriver.id(gia), d.topCardUser().getUserId());

        closeDialogs();
        // Undo is also expected to open the buy dialog for this user, who has no membership.
        d.click(d.topCard().findViewById(R.id.ivReturn));
        assertTrue(d.waitForDialog(R.id.buyViewPager));
    }

    @Test
    public void reportSendsTheReasonAndTheCardLeaves() throws Exception {
        d.other("Hal", "female", 26);
        d.other("Ida", "female", 26);
        d.startAsNewUser("Max", "male", 26, null);
        d.toMatching();

        BasicUser reported = d.topCardUser();
        d.click(d.topCard().findViewById(R.id.tvReport));
        // The report dialog is recognised by btn3, and btn2 is the reason sent; the test expects
        // status 6.
        assertTrue(d.waitForDialog(R.id.btn3));
        d.click(d.dialog(R.id.btn2));
        assertTrue(d.waitFor(h -> likeStatus(reported) == 6));
        assertTrue(d.waitFor(h -> d.topCardUser().getUserId() != reported.getUserId()));
    }

    @Test
    public void likedMeOpensTheProfileWhereALikeMakesAPair() throws Exception {
        JsonObject amy = d.other("Amy", "female", 27);
        BasicUser me = d.startAsNewUser("Max", "male", 27, m -> d.buy(m.getToken(), "minni_member", 1));
        JobDriver.ok(JobDriver.call("minni/like.json", amy, "targetUser", me.getUserId()));

        d.open(R.id.rlLikedMe, LikedMeFragment.class);
        ListView list = (ListView) d.view(R.id.listView);
        assertTrue(d.waitFor(h -> JobDriver.rows(list).size() == 1));
        // Row indices include header rows, so the first data row sits at the header count.
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        d.waitForPage(UserProfileFragment.class);
        assertTrue(d.waitFor(h -> "Amy".equals(d.text(R.id.tvUserName)) && d.view(R.id.ivLike).getVisibility() == View.VISIBLE));

        d.click(R.id.ivLike);
        d.confirm(DialogInterface.BUTTON_POSITIVE);
        assertTrue(d.waitFor(h -> d.profile(JobDriver.id(amy), d.mine()).get("likeStatus").getAsInt() == 1));
        assertTrue(d.waitForDialog(R.id.ivAvater1));
    }

    @Test
    public void onAProfileTheFirstLikeCanBeCancelledAndADislikeClosesIt() throws Exception {
        JsonObject amy = d.other("Amy", "female", 36);
        BasicUser me = d.startAsNewUser("Max", "male", 36, m -> d.buy(m.getToken(), "minni_member", 1));
        JobDriver.ok(JobDriver.call("minni/like.json", amy, "targetUser", me.getUserId()));
        d.open(R.id.rlLikedMe, LikedMeFragment.class);
        ListView list = (ListView) d.view(R.id.listView);
        assertTrue(d.waitFor(h -> JobDriver.rows(list).size() == 1));
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        d.waitForPage(UserProfileFragment.class);
        assertTrue(d.waitFor(h -> d.view(R.id.ivLike).getVisibility() == View.VISIBLE));

        d.click(R.id.ivLike);
        // The negative button cancels the like: the profile stays open and the backend status is
        // expected to be 2.
        d.confirm(DialogInterface.BUTTON_NEGATIVE);
        d.idle(500);
        assertTrue(d.shown(UserProfileFragment.class) != null);
        assertEquals(2, d.profile(JobDriver.id(amy), d.mine()).get("likeStatus").getAsInt());

        // A confirmed dislike sets status 4 and is expected to close the profile.
        d.click(R.id.ivDisLike);
        d.confirm(DialogInterface.BUTTON_POSITIVE);
        assertTrue(d.waitFor(h -> d.profile(JobDriver.id(amy), d.mine()).get("likeStatus").getAsInt() == 4));
        assertTrue(d.waitFor(h -> d.shown(UserProfileFragment.class) == null));
    }

    @Test
    public void viewedMeListsWhoOpenedMyCard() throws Exception {
        JsonObject bea = d.other("Bea", "female", 28);
        BasicUser me = d.startAsNewUser("Max", "male", 28, m -> d.buy(m.getToken(), "minni_member", 1));
        // Records on the backend that Bea viewed Max, which should fill his viewed-me list.
        JobDriver.ok(JobDriver.call("minni/viewed.json", bea, "targetUser", me.getUserId()));

        d.open(R.id.rlViewedMe, ViewedMeFragment.class);
        ListView list = (ListView) d.view(R.id.listView);
        assertTrue(d.waitFor(h -> JobDriver.rows(list).size() == 1));
        assertEquals(JobDriver.id(bea), ((BasicUser) list.getAdapter().getItem(list.getHeaderViewsCount())).getUserId());
    }

    @Test
    public void likedMeIsOfferedToFreeUsersInsteadOfOpened() throws Exception {
        // Without a membership, tapping liked-me opens the buy dialog and the list page is never
        // shown.
        d.startAsNewUser("Max", "male", 29, null);
        d.click(R.id.rlLikedMe);
        assertTrue(d.waitForDialog(R.id.buyViewPager));
        assertNull(d.shown(LikedMeFragment.class));
    }

    /**
     * Reads likeStatus from the backend profile of user as seen with Max's token.
     */
    private int likeStatus(BasicUser user) throws Exception {
        return d.profile(user.getUserId(), d.mine()).get("likeStatus").getAsInt();
    }

    /**
     * Builds a body for the token-taking call() overload, which adds the token itself.
     */
    private static JsonObject likeOf(long target) {
        JsonObject q = new JsonObject();
        q.addProperty("targetUser", target);
        return q;
    }

    /**
     * Dismisses every app dialog and then idles 300 ms so the dismissals take effect before the
     * next tap.
     */
    private void closeDialogs() throws Exception {
        for (Fragment f : ((FragmentActivity) d.top()).getSupportFragmentManager().getFragments()) {
            if (f instanceof MyDialogFragment) {
                ((MyDialogFragment) f).dismiss();
            }
        }
        d.idle(300);
    }

    /**
     * Lists, with the owner's token, the user ids the backend holds as having viewed the owner.
     */
    private List<Long> viewers(JsonObject owner) throws Exception {
        List<Long> ids = new ArrayList<>();
        JsonArray list = JobDriver.ok(JobDriver.call("minni/getViewMe.json", owner)).getAsJsonArray();
        for (int i = 0; i < list.size(); i++) {
            ids.add(list.get(i).getAsJsonObject().get("userId").getAsLong());
        }
        return ids;
    }
}
