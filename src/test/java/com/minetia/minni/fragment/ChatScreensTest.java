/*
 * Robolectric tests that drive the app's chat screens from launch, with AppHost pumping the main
 * looper through runUntil until a condition holds or WAIT runs out. Most tests sign up the app's
 * user, Ann, through signUp, match her with a ChatPeer, Bob, who uses his own chat client, and
 * reach ChatFragment from the chat list's new friends row. The test then acts on the screen and
 * checks both what the lists show and what the peer or backend received. setUp starts StubServer
 * and tearDown closes every activity and logs out both chat clients. The helpers are split into
 * ways of reaching a screen and readers of what its lists show.
 */
package com.minetia.minni.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.minetia.minni.AppHost;
import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.activity.EmptyThreeActivity;
import com.minetia.minni.activity.HomeActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.GiftDefine;
import com.minetia.minni.chat.Interface.IChat;
import com.minetia.minni.chat.bean.FileURLMessage;
import com.minetia.minni.chat.bean.IMsg;
import com.minetia.minni.chat.bean.TextMessage;
import com.minetia.minni.chat.manager.CRabbitMQChat;
import com.minetia.minni.chat.manager.RabbitMQManager;
import com.minetia.minni.chat.offlineMsgBlocking.offlineMsgBlocking;
import com.minetia.minni.core.R;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.utils.Utils;
import com.minetia.minni.widget.MyDialogFragment;
import com.minetia.minni.widget.RefreshSwipeMenuListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat screens, from the app's start: a signed-up user with a matched peer on another device. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {

    /**
     * Upper bound in milliseconds for each runUntil wait, the same 30000 ChatPeer uses.
     */
    private static final long WAIT = 30000;

    /**
     * One host per test instance; it launches the app and reports the top activity and visible
     * fragment.
     */
    private final AppHost host = new AppHost();
    /**
     * Set by signUp; matchWithNewPeer signs up only while this is still null.
     */
    private BasicUser me;
    /**
     * Null in tests that never create a peer, which tearDown checks.
     */
    private ChatPeer peer;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        host.grantManifestPermissions();
    }

    @After
    public void tearDown() throws Exception {
        // Activities are closed before the chat is logged out, while their listeners are still
        // registered.
        host.closeAll();
        IChat.getInstance().logOut();
        if (peer != null) {
            peer.logOut();
        }
    }

    @Test
    public void newFriendOpensChatWhereTypedTextReachesPeerThenSitsInRecentChatsUntilDeleted() throws Exception {
        matchWithNewPeer();
        ChatListFragment list = openChatList();

        RecyclerView newFriends = (RecyclerView) list.getView().findViewById(R.id.recyclerView);
        // Waiting for the laid-out child as well as the adapter count keeps getChildAt(0) from
        // being null below.
        assertTrue(host.runUntil(h -> newFriends.getAdapter().getItemCount() == 1
                && newFriends.getChildCount() == 1, WAIT));
        assertEquals("Bob", text(newFriends.getChildAt(0), R.id.tvName));
        assertEquals("1", text(list.getView(), R.id.tvNewFriendNum));
        // A match with no messages yet appears only among new friends, not in recent chats.
        assertEquals(0, recentRows(list));

        peer.send(me.getUserId(), "hello Ann");
        // An unread message from a new friend shows as a red dot on that row instead of moving it
        // to recent chats.
        assertTrue(host.runUntil(h -> newFriends.getChildAt(0).findViewById(R.id.ivRedDot).getVisibility() == View.VISIBLE, WAIT));

        newFriends.getChildAt(0).performClick();
        assertTrue(host.runUntil(h -> h.visibleFragment() instanceof ChatFragment, WAIT));
        assertEquals(EmptyThreeActivity.class, host.top().getClass());
        ChatFragment chat = (ChatFragment) host.visibleFragment();
        ListView messages = (ListView) chat.getView().findViewById(R.id.listView);
        assertTrue(host.runUntil(h -> shows(messages, "hello Ann"), WAIT));

        EditText input = (EditText) chat.getView().findViewById(R.id.etChat);
        input.setText("hi Bob");
        // The IME send action submits the text, and the field is cleared at once.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("", input.getText().toString());
        IMsg got = peer.awaitMessage("hi Bob");
        assertEquals(me.getUserId(), got.getsUID());

        back();
        // After the first exchange the peer moves from new friends to recent chats, whose row
        // shows the last message.
        assertTrue(host.runUntil(h -> h.visibleFragment() == list && recentRows(list) == 1, WAIT));
        assertTrue(host.runUntil(h -> newFriends.getAdapter().getItemCount() == 0, WAIT));
        assertTrue(host.runUntil(h -> "hi Bob".equals(text(recentRow(list, 0), R.id.tvMessage)), WAIT));

        // Swiping the row open and tapping its menu deletes the chat: the row, the stored records
        // and the recent chats header all go.
        swipeOpenAndTapMenu(list, 0);
        assertTrue(host.runUntil(h -> recentRows(list) == 0, WAIT));
        assertTrue(IChat.getInstance().getPeerRecentChatRecordList(peer.userId).isEmpty());
        assertEquals(View.GONE, list.getView().findViewById(R.id.tvRecentChat).getVisibility());
    }

    @Test
    public void openChatShowsAndReadsIncomingTextAndShowsWhenMineIsRead() throws Exception {
        ChatFragment chat = openChatWithNewPeer();
        ListView messages = (ListView) chat.getView().findViewById(R.id.listView);

        TextMessage ping = peer.send(me.getUserId(), "ping");
        assertTrue(host.runUntil(h -> shows(messages, "ping"), WAIT));
        // The open chat reads the incoming message at once, so the peer gets its read receipt.
        peer.awaitStatus(IMsg.MES_TYPE.PEER_READ_MSG_TYPE, ping.getMsgID());

        type(chat, "pong");
        peer.awaitMessage("pong");
        assertTrue(host.runUntil(h -> messageView(messages, "pong") != null
                && messageView(messages, "pong").getCurrentTextColor() == Color.BLACK, WAIT));
        int read = chat.getResources().getColor(R.color.color_164_164_164);
        // Guards against the read colour equalling black, which would let the wait below pass
        // without any change.
        assertTrue(read != Color.BLACK);
        peer.readMessagesOf(me.getUserId());
        // The peer reading Ann's messages changes her message's text colour and its send status to
        // peer-read.
        assertTrue(host.runUntil(h -> messageView(messages, "pong").getCurrentTextColor() == read, WAIT));
        assertEquals(IMsg.IMSG_SEND_STATUS.IMSG_SEND_STATUS_PEER_READ, shown(messages, "pong").getSendStatus());
    }

    @Test
    public void gifPickedFromGiphySearchIsSentAsGifMessage() throws Exception {
        ChatFragment chat = openChatWithNewPeer();
        View screen = chat.getView();
        screen.findViewById(R.id.ivGif).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llGif).getVisibility());
        // Lets the gif panel settle before typing.
        host.runUntil(null, 1500);

        // typed: a second later the field searches by itself
        ((EditText) screen.findViewById(R.id.etChat)).setText("kitten");
        RecyclerView gifs = (RecyclerView) screen.findViewById(R.id.recyclerView);
        assertTrue(host.runUntil(h -> gifs.getVisibility() == View.VISIBLE
                && gifs.getAdapter().getItemCount() == 1 && gifs.getChildCount() == 1, WAIT));
        gifs.getChildAt(0).performClick();

        // Matched by id prefix because the text is the picked gif's URL.
        IMsg got = peer.awaitMessageWithIdPrefix("gif_200_150_gif#");
        assertTrue(got.getText(), got.getText().endsWith("/stubcat.gif"));
        // Sending closes the gif panel.
        assertEquals(View.GONE, screen.findViewById(R.id.llGif).getVisibility());
        ListView messages = (ListView) screen.findViewById(R.id.listView);
        assertTrue(host.runUntil(h -> shows(messages, got.getText()), WAIT));
    }

    @Test
    public void photoPickedFromTheGalleryIsSentAsPicture() throws Exception {
        ChatFragment chat = openChatWithNewPeer();
        chat.getView().findViewById(R.id.ivCamera).performClick();
        Activity screen = host.top();
        tapInDialog(R.id.btnAlbum);

        // the gallery app answers with the photo the user picked
        File picked = new File(screen.getCacheDir(), "beach.jpg");
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(40, 160, 90));
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(new Intent(Intent.ACTION_PICK).setType("image/*"), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        assertTrue(host.runUntil(h -> h.visibleFragment() instanceof PhotoPreviewFragment, WAIT));
        // Confirming the preview sends the photo and returns to the chat.
        host.visibleFragment().getView().findViewById(R.id.tvOk).performClick();
        assertTrue(host.runUntil(h -> h.visibleFragment() == chat, WAIT));

        FileURLMessage got = (FileURLMessage) peer.awaitMessage(m -> m instanceof FileURLMessage);
        assertTrue(got.getfName(), got.getfName().endsWith(".jpg"));
        // The thumbnail name is the file name with _s before .jpg, e.g. a.jpg gives a_s.jpg.
        assertEquals(got.getfName().replace(".jpg", "_s.jpg"), got.getThumb());
        assertTrue(got.getfSize() > 0);
        ListView messages = (ListView) chat.getView().findViewById(R.id.listView);
        assertTrue(host.runUntil(h -> shownById(messages, got.getMsgID()) != null, WAIT));
        // The file stored under the download URL plus fName must be exactly fSize bytes long.
        assertEquals(got.getfSize(), ChatPeer.download(DataManager.getInstance().getRmq_download_url() + got.getfName()).length);
    }

    @Test
    public void giftChosenInTheChatIsPaidWithCoinsAndReachesPeer() throws Exception {
        signUp();
        // Coins are bought before the app opens home, and the assertion below checks the app's
        // current user shows them.
        ChatPeer.giveCoins(me.getToken(), 500);
        ChatFragment chat = openChatWithNewPeer();
        assertEquals(500, DataManager.getInstance().getBasicCurUser().getMinniCoin());
        // The first gift that has not expired, whose coin price is deducted below.
        GiftDefine gift = DataManager.getInstance().getBasicCurUser().getNotExpireGiftdefines().get(0);

        chat.getView().findViewById(R.id.ivGift).performClick();
        View gifts = host.top().findViewById(R.id.rlSendGift);
        assertEquals(View.VISIBLE, gifts.getVisibility());
        gifts.findViewById(R.id.llGiftLeft).performClick();
        // btn2 confirms the gift dialog.
        tapInDialog(R.id.btn2);

        // A gift goes out as a text message wrapping the gift's resourceId in these markers.
        String text = "#MINNI-GIFT*{" + gift.getResourceId() + "}*GIFT-MINNI#";
        peer.awaitMessage(text);
        ListView messages = (ListView) chat.getView().findViewById(R.id.listView);
        assertTrue(host.runUntil(h -> shows(messages, text), WAIT));
        assertEquals(500 - gift.getCoin(), DataManager.getInstance().getBasicCurUser().getMinniCoin());
        // The balance falls by the gift's price both in the app and on the backend.
        assertEquals(500 - gift.getCoin(), peer.coinsOf(me.getToken()));
    }

    @Test
    public void giftWithoutCoinsOpensTheCoinOfferWhichLeftUnpaidGrantsNothing() throws Exception {
        ChatFragment chat = openChatWithNewPeer();
        chat.getView().findViewById(R.id.ivGift).performClick();
        host.top().findViewById(R.id.rlSendGift).findViewById(R.id.llGiftLeft).performClick();
        // With no coins, confirming the gift opens a coin offer dialog instead of sending.
        tapInDialog(R.id.btn2);
        assertTrue(host.runUntil(h -> dialog(h.top()) != null && dialog(h.top()).getView() != null
                && dialog(h.top()).getView().findViewById(R.id.rlSelect1) != null, WAIT));
        View offer = dialog(host.top()).getView();

        offer.findViewById(R.id.tvContinue).performClick();
        offer.findViewById(R.id.llAliPay).performClick();
        // Gives the payment choice three seconds; it leaves the offer open, grants no coins and
        // sends no gift.
        host.runUntil(null, 3000);

        assertTrue(dialog(host.top()).isAdded());
        assertEquals(0, DataManager.getInstance().getBasicCurUser().getMinniCoin());
        assertEquals(0, peer.coinsOf(me.getToken()));
        assertTrue(IChat.getInstance().getPeerRecentChatRecordList(peer.userId).isEmpty());
    }

    @Test
    public void temporaryChatOfAGiftStartsItsDayLongTimerWithTheFirstMessage() throws Exception {
        signUp();
        peer = ChatPeer.signUp("Bob", "male");
        // The peer buys coins and gifts Ann before connecting, which creates the temporary chat.
        ChatPeer.giveCoins(peer.token, 500);
        peer.sendGift(me.getUserId(), me.getNotExpireGiftdefines().get(0).getResourceId());
        peer.connect();
        ChatListFragment list = openChatList();
        RecyclerView newFriends = (RecyclerView) list.getView().findViewById(R.id.recyclerView);
        assertTrue(host.runUntil(h -> newFriends.getChildCount() == 1, WAIT));
        newFriends.getChildAt(0).performClick();
        assertTrue(host.runUntil(h -> h.visibleFragment() instanceof ChatFragment, WAIT));
        ChatFragment chat = (ChatFragment) host.visibleFragment();

        assertEquals(View.VISIBLE, chat.getView().findViewById(R.id.tempView).getVisibility());
        TextView timer = (TextView) chat.getView().findViewById(R.id.tvTime);
        // A temporary chat shows the full day before anyone writes.
        assertEquals("24:00:00", timer.getText().toString());

        type(chat, "thanks for the gift");
        peer.awaitMessage("thanks for the gift");
        // The first message starts the countdown, which must then show less than a day.
        assertTrue(host.runUntil(h -> timer.getText().toString().startsWith("23:59:"), WAIT));
        // Asked with Ann's token, for her session with the peer.
        com.google.gson.JsonObject session = peer.sessionOf(me.getToken(), peer.userId);
        assertEquals(0, session.get("isNew").getAsInt());
        long left = session.get("tempExp").getAsLong() - System.currentTimeMillis();
        // The session's tempExp must fall between 23 h (82,800,000 ms) and 24 h (86,400,000 ms)
        // from now.
        assertTrue(left > 23 * 3600 * 1000L && left <= 24 * 3600 * 1000L);
    }

    @Test
    public void chatRecordSearchListsOnlyTheChatsWhoseNameOrMessagesMatch() throws Exception {
        ChatFragment chat = openChatWithNewPeer();
        type(chat, "shall we get pizza");
        peer.awaitMessage("shall we get pizza");
        peer.send(me.getUserId(), "yes at eight");
        ListView messages = (ListView) chat.getView().findViewById(R.id.listView);
        assertTrue(host.runUntil(h -> shows(messages, "yes at eight"), WAIT));
        back();
        assertTrue(host.runUntil(h -> h.visibleFragment() instanceof ChatListFragment
                && recentRows((ChatListFragment) h.visibleFragment()) == 1, WAIT));

        host.visibleFragment().getView().findViewById(R.id.llSearch).performClick();
        assertTrue(host.runUntil(h -> h.visibleFragment() instanceof SearchChatRecordFragment, WAIT));
        SearchChatRecordFragment search = (SearchChatRecordFragment) host.visibleFragment();
        // Gives the search screen two seconds to show that it lists nothing before anything is
        // typed.
        host.runUntil(null, 2000);
        assertEquals(0, recentRows(search));

        EditText field = (EditText) search.getView().findViewById(R.id.etSearch);
        // "Pizza" finds the chat through "shall we get pizza", so the match ignores case.
        field.setText("Pizza");
        assertTrue(host.runUntil(h -> recentRows(search) == 1 && recentRow(search, 0) != null, WAIT));
        assertEquals("Bob", text(recentRow(search, 0), R.id.tvName));
        field.setText("sushi");
        assertTrue(host.runUntil(h -> recentRows(search) == 0, WAIT));
        // "bo" matches the chat through the name Bob, not through any message.
        field.setText("bo");
        assertTrue(host.runUntil(h -> recentRows(search) == 1, WAIT));
        // Waits two seconds more to check the single result stays.
        host.runUntil(null, 2000);
        assertEquals(1, recentRows(search));
    }

    @Test
    public void publicAccountIsListedWithItsMessagesShownInAChatWithoutInput() throws Exception {
        signUp();
        // Account -1 sends to Ann alone, before the app is launched.
        ChatPeer.publicNo(-1, "Minni Team", me.getUserId(), "Welcome to Minni");
        ChatListFragment list = openChatList();
        assertTrue(host.runUntil(h -> recentRows(list) == 1 && recentRow(list, 0) != null
                && "Welcome to Minni".equals(text(recentRow(list, 0), R.id.tvMessage)), WAIT));
        assertEquals("Minni Team", text(recentRow(list, 0), R.id.tvName));

        ChatPeer.publicNo(-1, "Minni Team", me.getUserId(), "New gifts this week");
        ListView rows = (ListView) list.getView().findViewById(R.id.listView);
        // Position getHeaderViewsCount() is the first data row, so the click lands on the public
        // account's row.
        rows.performItemClick(recentRow(list, 0), rows.getHeaderViewsCount(), 0);
        assertTrue(host.runUntil(h -> h.visibleFragment() instanceof ChatFragment, WAIT));
        ChatFragment chat = (ChatFragment) host.visibleFragment();
        ListView messages = (ListView) chat.getView().findViewById(R.id.listView);
        assertTrue(host.runUntil(h -> shows(messages, "Welcome to Minni") && shows(messages, "New gifts this week"), WAIT));
        // The public chat hides the input bar, so the user cannot write back.
        assertEquals(View.GONE, chat.getView().findViewById(R.id.bottomView).getVisibility());
    }

    @Test
    public void onlyThePeerUnmatchingBlocksTheOpenChatNotAnotherUser() throws Exception {
        ChatFragment chat = openChatWithNewPeer();
        ChatPeer other = ChatPeer.signUp("Cid", "male");
        try {
            other.connect();
            // Wraps the app's user as a listener on the app's own chat, so the test can see when
            // the broadcast has arrived there.
            ChatPeer seen = new ChatPeer(me.getUserId(), me.getToken(), "Ann");
            IChat.getInstance().addChatListener(seen);
            other.broadcast(me.getUserId(), 2);
            // Another user's unmatch broadcast reaches the app while the chat with the peer is
            // open.
            assertTrue(host.runUntil(h -> seen.from(other.userId, IMsg.MES_TYPE.BROADCAST_MSG_TYPE), WAIT));
            // An extra half second lets any reaction to it show before the chat is checked as
            // unchanged.
            host.runUntil(null, 500);
            assertEquals(View.GONE, chat.getView().findViewById(R.id.disEnableView).getVisibility());
            assertEquals(View.GONE, chat.getView().findViewById(R.id.tvChatFriendStateChage).getVisibility());

            peer.broadcast(me.getUserId(), 2);
            // The peer's own unmatch disables the open chat and shows the change of friend state.
            assertTrue(host.runUntil(h -> chat.getView().findViewById(R.id.disEnableView).getVisibility() == View.VISIBLE, WAIT));
            assertEquals(View.VISIBLE, chat.getView().findViewById(R.id.tvChatFriendStateChage).getVisibility());
            IChat.getInstance().removeChatListener(seen);
        } finally {
            // Logged out in finally because tearDown only logs out peer.
            other.logOut();
        }
    }

    @Test
    public void closedHomeStopsListeningToTheChat() throws Exception {
        signUp();
        goHome();
        Activity home = host.top();
        // Home registers itself as a chat listener and must be removed when destroyed.
        assertTrue(IChat.getInstance().getChatListeners().contains(home));
        host.closeAll();
        assertTrue(home.isDestroyed());
        assertFalse(IChat.getInstance().getChatListeners().contains(home));
    }

    // ---- the way there ----

    /** A signed-up user, matched with a new peer (on its own device), in the chat opened from the new friends row. */
    private ChatFragment openChatWithNewPeer() throws Exception {
        matchWithNewPeer();
        ChatListFragment list = openChatList();
        RecyclerView newFriends = (RecyclerView) list.getView().findViewById(R.id.recyclerView);
        assertTrue(host.runUntil(h -> newFriends.getChildCount() == 1, WAIT));
        newFriends.getChildAt(0).performClick();
        assertTrue(host.runUntil(h -> h.visibleFragment() instanceof ChatFragment, WAIT));
        // Until the app's chat is past its backlog phase, messages sent now would reach no
        // listener.
        assertTrue(host.runUntil(h -> chatPastBacklog(), WAIT));
        return (ChatFragment) host.visibleFragment();
    }

    /**
     * The app's chat connection is up and past its backlog window: until then RabbitMQManager hands what arrives
     * to no listener, as the app waits for the messages that waited on the broker.
     */
    private static boolean chatPastBacklog() throws Exception {
        // Reads the private m_offlineMsgBlocking field by reflection; renaming that field makes
        // getDeclaredField throw.
        RabbitMQManager manager = ((CRabbitMQChat) IChat.getInstance()).getRabbitMQManager();
        java.lang.reflect.Field blocking = RabbitMQManager.class.getDeclaredField("m_offlineMsgBlocking");
        blocking.setAccessible(true);
        return manager.isConnecting() && ((offlineMsgBlocking) blocking.get(manager)).offlineFlag()
                == offlineMsgBlocking.OFFLINE_STATE.OFFLINE_STATE_NORMAL;
    }

    /** The signed-up user and a new user on another device like each other. */
    private void matchWithNewPeer() throws Exception {
        if (me == null) {
            signUp();
        }
        peer = ChatPeer.signUp("Bob", "male");
        peer.like(me.getUserId());
        // Both likes together form the match, the second sent with Ann's token.
        ChatPeer.call("minni/like.json", me.getToken(), likeOf(peer.userId));
        // Connecting last means the peer's client starts after the match exists.
        peer.connect();
    }

    private static void type(ChatFragment chat, String text) {
        EditText input = (EditText) chat.getView().findViewById(R.id.etChat);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    private void signUp() throws Exception {
        // The app must be on the login screen before the register call gets its activity from
        // host.top().
        host.launch();
        assertTrue(host.runUntil(h -> h.visibleFragment() instanceof LoginFragment, WAIT));
        final AtomicReference<BasicUser> signedUp = new AtomicReference<>();
        // Registers through MemberShipManager rather than the form; the phone number follows the
        // ChatPeer scheme with prefix CN-139.
        MemberShipManager.getInstance().register("Ann", "CN-139" + (System.nanoTime() % 100000000L), "female",
                "1992-02-02 10:00", null, null,
                new ProgressSubscriber<BasicUser>(new SubscriberOnNextListener<BasicUser>() {
                    @Override
                    public void onNext(BasicUser user, long time) {
                        // Saves the user as the app's current user before the test reads it.
                        DataManager.getInstance().saveMyUserInfo(user);
                        signedUp.set(user);
                    }
                }, host.top(), (BaseActivity) host.top()).setDataClass(BasicUser.class));
        assertTrue(host.runUntil(h -> signedUp.get() != null, WAIT));
        me = signedUp.get();
    }

    private void goHome() throws Exception {
        // Reaching home assumes a signed-up user.
        host.launch();
        assertTrue(host.runUntil(h -> h.visibleFragment() instanceof HomeFragment, WAIT));
        assertEquals(HomeActivity.class, host.top().getClass());
    }

    private ChatListFragment openChatList() throws Exception {
        goHome();
        host.visibleFragment().getView().findViewById(R.id.ivLeft).performClick();
        assertTrue(host.runUntil(h -> h.visibleFragment() instanceof ChatListFragment, WAIT));
        return (ChatListFragment) host.visibleFragment();
    }

    private void back() {
        // A down and an up event make one back press on the top activity.
        Activity top = host.top();
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Same body that ChatPeer.like sends.
     */
    private static com.google.gson.JsonObject likeOf(long target) {
        com.google.gson.JsonObject q = new com.google.gson.JsonObject();
        q.addProperty("targetUser", target);
        q.addProperty("type", 1);
        return q;
    }

    // ---- what the screens show ----

    private static String text(View parent, int id) {
        // Returns null while the row or view is missing, so waits can compare before layout.
        View v = parent == null ? null : parent.findViewById(id);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    private static int recentRows(ChatListFragment list) {
        ListView listView = (ListView) list.getView().findViewById(R.id.listView);
        // The adapter count includes header and footer views, which are subtracted.
        return listView.getCount() - listView.getHeaderViewsCount() - listView.getFooterViewsCount();
    }

    private static View recentRow(ChatListFragment list, int position) {
        ListView listView = (ListView) list.getView().findViewById(R.id.listView);
        // Maps the data position to a child index, e.g. one header, position 0 and first visible 0
        // give child 1; returns null when that child is not laid out.
        int child = listView.getHeaderViewsCount() + position - listView.getFirstVisiblePosition();
        return child < listView.getChildCount() ? listView.getChildAt(child) : null;
    }

    /** The text view showing this message text in the chat screen's list. */
    private static TextView messageView(ListView messages, String text) {
        // Only the laid-out rows are searched, since this reads views, not data.
        for (int i = 0; i < messages.getChildCount(); i++) {
            TextView found = findText(messages.getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static TextView findText(View v, String text) {
        // Only a shown message text view with exactly this text counts.
        if (v instanceof TextView && v.getId() == R.id.tvMessage && v.isShown()
                && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = findText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Each adapter row is a list of messages; a row of any other type is skipped.
     */
    private static IMsg shownById(ListView messages, String msgID) {
        ListAdapter adapter = messages.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            if (row instanceof List) {
                for (Object m : (List<?>) row) {
                    if (m instanceof IMsg && msgID.equals(((IMsg) m).getMsgID())) {
                        return (IMsg) m;
                    }
                }
            }
        }
        return null;
    }

    /** Waits for the dialog the app opened, then taps one of its views. */
    private void tapInDialog(int id) throws Exception {
        assertTrue(host.runUntil(h -> dialog(h.top()) != null && dialog(h.top()).getView() != null
                && dialog(h.top()).getView().findViewById(id) != null, WAIT));
        dialog(host.top()).getView().findViewById(id).performClick();
        host.runUntil(null, 200);
    }

    private static MyDialogFragment dialog(Activity activity) {
        // Null when the activity has no fragment under this tag.
        return (MyDialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("MyDialogFragment");
    }

    private static boolean shows(ListView messages, String text) {
        return shown(messages, text) != null;
    }

    /** The message with this text in the chat screen's list (its rows group messages by sender). */
    private static IMsg shown(ListView messages, String text) {
        // Reads the adapter's data, not the views, so messages scrolled out of view are still
        // found.
        ListAdapter adapter = messages.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            if (row instanceof List) {
                for (Object m : (List<?>) row) {
                    if (m instanceof IMsg && text.equals(((IMsg) m).getText())) {
                        return (IMsg) m;
                    }
                }
            }
        }
        return null;
    }

    /** Drags the row to the left until its menu shows, then taps the menu's first item. */
    private void swipeOpenAndTapMenu(ChatListFragment list, int position) throws Exception {
        RefreshSwipeMenuListView listView = (RefreshSwipeMenuListView) list.getView().findViewById(R.id.listView);
        View row = recentRow(list, position);
        assertNotNull(row);
        // With 70 dp menu items at density 1 and a 480 px list, the drag goes from 460 to 355, one
        // and a half item widths, and the tap lands at 445, the middle of the rightmost item.
        float y = row.getTop() + row.getHeight() / 2f;
        int width = listView.getWidth();
        float menu = 70 * listView.getResources().getDisplayMetrics().density;
        touch(listView, width - 20, width - 20 - menu * 1.5f, y);
        touch(listView, width - menu / 2f, width - menu / 2f, y);
    }

    private void touch(View view, float fromX, float toX, float y) throws Exception {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Ten moves at 10 ms steps; equal start and end skip the moves, so the gesture is a tap.
        for (int i = 1; fromX != toX && i <= 10; i++) {
            float x = fromX + (toX - fromX) * i / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, toX, y, 0));
        // Lets the list finish reacting to the gesture before the next one.
        host.runUntil(null, 1000);
    }
}
