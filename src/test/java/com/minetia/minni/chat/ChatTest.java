/*
 * Drives end-to-end chat scenarios between two freshly numbered users. Each test starts the stub
 * server, loads the message-server URLs from it, connects both users, and then checks three
 * things: what the peer receives, the status reports the sender gets back, and what the shared
 * message store holds. Results arrive asynchronously through IChatListener callbacks into one
 * Recorder per user. Tests poll those recordings with timed waits instead of blocking on the chat
 * classes, and a connect counts as done only once a backlog notice follows it.
 */
package com.minetia.minni.chat;

import com.google.gson.Gson;
import com.minetia.core.http.HttpUtil;
import com.minetia.minni.BaseApplication;
import com.minetia.minni.beans.UrlConfigBean;
import com.minetia.minni.chat.Interface.IChat;
import com.minetia.minni.chat.Interface.IChatListener;
import com.minetia.minni.chat.bean.BasicStatusMessage;
import com.minetia.minni.chat.bean.FileURLMessage;
import com.minetia.minni.chat.bean.IMsg;
import com.minetia.minni.chat.bean.TextMessage;
import com.minetia.minni.chat.bean.UserMsgSummery;
import com.minetia.minni.chat.manager.CRabbitMQChat;
import com.minetia.minni.database.DatabaseFactory;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.utils.Preferences;
import com.minetia.minni.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Two users chatting through the app's own chat classes, the local broker and the stub chat server.
 * User A is IChat's instance; user B is a second CRabbitMQChat with its own RabbitMQManager (one
 * JVM, one chat.db: both users' rows live in the same store, as the same message rows).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Upper bound for every timed wait in Recorder.await, in milliseconds.
     */
    private static final long TIMEOUT = 30000;
    // the broker keeps the users' queues between runs: new users each time
    private static final AtomicLong NEXT_UID = new AtomicLong((System.currentTimeMillis() % 10000000L) * 100);

    /**
     * a and b come from NEXT_UID. With a clock whose millis modulo 10,000,000 is 1234567, the
     * counter starts at 123456700, so the first test gets a = 123456701 and b = 123456702, and
     * later tests keep counting up.
     */
    private long a;
    private long b;
    /**
     * chatA is the shared IChat instance and outlives the test, while chatB is created anew for
     * each test.
     */
    private CRabbitMQChat chatA;
    private CRabbitMQChat chatB;
    private final Recorder recA = new Recorder();
    private final Recorder recB = new Recorder();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        HttpUtil httpUtil = new HttpUtil();
        // The stub config endpoint must make httpPost return 0. Its body is parsed as
        // UrlConfigBean and the message URL is saved in DataManager, after which getRmq_url must
        // be set.
        assertEquals(0, httpUtil.httpPost("http://config-a.example:9090/message/ws/rest/messages/url.json",
                Utils.getUrlData(BaseApplication.getAppContext()), "application/json", 30, null));
        UrlConfigBean config = new Gson().fromJson(httpUtil.getResponseStr(), UrlConfigBean.class);
        DataManager.getInstance().saveAppConfigUrl(config.getData().getUrlMessage());
        assertNotNull(DataManager.getInstance().getRmq_url());

        a = NEXT_UID.incrementAndGet();
        b = NEXT_UID.incrementAndGet();
        chatA = (CRabbitMQChat) IChat.getInstance();
        chatB = new CRabbitMQChat();
        chatA.addChatListener(recA);
        chatB.addChatListener(recB);
        // The size is taken before connecting because the shared chatA may still report an earlier
        // connect into the fresh recorder. Only events after this index count.
        int fromA = recA.life.size();
        chatA.connectServer("token" + a, a);
        chatB.connectServer("token" + b, b);
        // Both users must be fully connected, backlog included, before a test sends anything.
        recA.awaitBacklogAfter(fromA, a);
        recB.awaitBacklogAfter(0, b);
    }

    @After
    public void tearDown() {
        // The recorder is detached from the shared chatA so that chat's later events no longer
        // reach it.
        chatA.removeChatListener(recA);
        chatB.logOut();
        chatA.logOut();
    }

    @Test
    public void textReachesThePeerAndIsConfirmedThenReceivedThenRead() throws Exception {
        TextMessage msg = text(a, b, "hello " + b);
        chatA.sendMsg(msg);

        IMsg got = recB.awaitMessage(msg.getMsgID());
        assertEquals("hello " + b, got.getText());
        assertEquals(a, got.getsUID());

        // The indexes are positions in recA.events, so the comparison below checks that the server
        // confirm, the peer receipt and the peer read arrived in that order.
        int confirmed = recA.awaitStatus(IMsg.MES_TYPE.SEVR_CONFIRM_MSG_TYPE, msg.getMsgID());
        int received = recA.awaitStatus(IMsg.MES_TYPE.PEER_RECV_MSG_TYPE, msg.getMsgID());
        // B marks a's messages read, which must send the read status back to A.
        chatB.readUserMsg(a);
        int read = recA.awaitStatus(IMsg.MES_TYPE.PEER_READ_MSG_TYPE, msg.getMsgID());
        assertTrue(confirmed < received && received < read);
        // Both users use the one chat.db, so this is the single row both chats update, and it must
        // end in the peer-read state.
        assertEquals(IMsg.IMSG_SEND_STATUS.IMSG_SEND_STATUS_PEER_READ,
                DatabaseFactory.getDBOper().getMsgByMsgID(msg.getMsgID()).getSendStatus());
    }

    @Test
    public void textSentWhilePeerIsOfflineReachesItOnItsNextConnect() throws Exception {
        // The disconnect count is snapshotted so the wait needs a new disconnect, not one recorded
        // earlier.
        int disconnects = recB.disconnects.size();
        chatB.logOut();
        recB.await(() -> recB.disconnects.size() > disconnects, "B disconnected");

        TextMessage msg = text(a, b, "while you were away");
        chatA.sendMsg(msg);
        recA.awaitStatus(IMsg.MES_TYPE.SEVR_CONFIRM_MSG_TYPE, msg.getMsgID());
        // The server confirmed the message while B was away, yet B has not been handed it.
        assertFalse(recB.hasMessage(msg.getMsgID()));

        connect(chatB, recB, b);
        // On connect, B may get the message itself or only an offline notice naming a as a sender
        // (ids as strings); either one passes.
        recB.await(() -> recB.hasMessage(msg.getMsgID()) || recB.offlineSendersContain(String.valueOf(a)),
                "B got the message on connect");
        recA.awaitStatus(IMsg.MES_TYPE.PEER_RECV_MSG_TYPE, msg.getMsgID());
        // The text must also be in B's stored history as its last message with a.
        assertEquals(msg.getText(), chatB.getPeerLastChatMsgList(a, 1).get(0).getText());
    }

    @Test
    public void pictureCarriesItsFileNameAndSizeToThePeer() throws Exception {
        String fName = "pic" + a + ".jpg";
        String thumb = "pic" + a + "_s.jpg";
        // The picture is 5000 bytes of (i * 31) cast to byte, keeping the low 8 bits, and the
        // thumbnail is its first 500 bytes.
        byte[] picture = new byte[5000];
        for (int i = 0; i < picture.length; i++) {
            picture[i] = (byte) (i * 31);
        }
        // Both files must exist under the app's download paths for these names before the message
        // is sent.
        Files.write(new File(Preferences.getInstacne().getDownloadFilePathByName(fName)).toPath(), picture);
        Files.write(new File(Preferences.getInstacne().getDownloadFilePathByName(thumb)).toPath(), Arrays.copyOf(picture, 500));

        FileURLMessage msg = new FileURLMessage();
        msg.setsUID(a);
        msg.setrUID(b);
        msg.setfName(fName);
        msg.setThumb(thumb);
        msg.setfSize(picture.length);
        chatA.sendMsg(msg);

        // The peer's copy is typed as an image message and carries the file name, size and
        // thumbnail name unchanged.
        FileURLMessage got = (FileURLMessage) recB.awaitMessage(msg.getMsgID());
        assertEquals(IMsg.MES_TYPE.IMAGE_MSG_TYPE, got.getMessageType());
        assertEquals(fName, got.getfName());
        assertEquals(picture.length, got.getfSize());
        assertEquals(thumb, got.getThumb());
        // Upload progress must reach 100 and never fall across the picture and thumbnail uploads:
        // a sorted copy must equal the list as recorded.
        assertTrue(recA.uploaded.contains(100));
        List<Integer> rising = new ArrayList<>(recA.uploaded);
        rising.sort(null);
        assertEquals("progress over both parts", rising, recA.uploaded);
        // The server must return exactly the uploaded picture bytes, and 500 bytes for the
        // thumbnail.
        assertArrayEquals(picture, download(DataManager.getInstance().getRmq_download_url() + fName));
        assertEquals(500, download(DataManager.getInstance().getRmq_download_url() + thumb).length);
    }

    @Test
    public void deletingAPeersRecordsRemovesThemFromTheStore() throws Exception {
        TextMessage toB = text(a, b, "hi B");
        chatA.sendMsg(toB);
        recB.awaitMessage(toB.getMsgID());
        TextMessage toA = text(b, a, "hi A");
        chatB.sendMsg(toA);
        recA.awaitMessage(toA.getMsgID());
        // After one message each way, B holds two records with a.
        assertTrue(chatB.hadMutualChatMsg(a));
        assertEquals(2, chatB.getPeerRecentChatRecordList(a).size());
        // The lower-case query must find the conversation holding "hi A", so the search is
        // expected to ignore case; it returns a's id.
        assertEquals(Arrays.asList(a), chatB.searchChatRecord("hi a"));

        // Deleting on B's side also removes A's rows, since both users' messages are the same rows
        // in the shared store.
        chatB.deleteMsgsRecordByUserIds(new ArrayList<>(Arrays.asList(a)), b, "token");

        assertTrue(chatB.getPeerRecentChatRecordList(a).isEmpty());
        assertTrue(chatB.getPeerLastChatMsgList(a, 1).isEmpty());
        assertFalse(chatB.hadMutualChatMsg(a));
        assertFalse(IMsg.isMessageExist(toB.getMsgID()));
        assertFalse(IMsg.isMessageExist(toA.getMsgID()));
        assertTrue(chatB.searchChatRecord("hi a").isEmpty());
    }

    @Test
    public void unreadFriendsCountFollowsReceivedAndReadMessages() throws Exception {
        // The count is of distinct senders with unread messages for receiver b: 0 at first, 1
        // after a's message arrives, then 0 once B reads it.
        assertEquals(0, IMsg.getUnReadMsgFriendNum(b));
        TextMessage msg = text(a, b, "count me");
        chatA.sendMsg(msg);
        recB.awaitMessage(msg.getMsgID());
        assertEquals(1, IMsg.getUnReadMsgFriendNum(b));

        chatB.readUserMsg(a);
        assertEquals(0, IMsg.getUnReadMsgFriendNum(b));
        assertEquals(Arrays.asList(a), IMsg.getReadMsgFriendIds(b));
        // A must still receive the read status for this message.
        recA.awaitStatus(IMsg.MES_TYPE.PEER_READ_MSG_TYPE, msg.getMsgID());
    }

    private static TextMessage text(long from, long to, String text) {
        TextMessage msg = new TextMessage();
        msg.setsUID(from);
        msg.setrUID(to);
        msg.setText(text);
        return msg;
    }

    /** Connects and waits until the backlog phase after the connect is over. */
    private static void connect(CRabbitMQChat chat, Recorder rec, long uid) throws Exception {
        // The lifecycle size is recorded before connecting, so the wait ignores connects that
        // happened earlier.
        int from = rec.life.size();
        chat.connectServer("token" + uid, uid);
        rec.awaitBacklogAfter(from, uid);
    }

    private static byte[] download(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at the end of the stream. The buffer is never empty, so the loop
            // needs no case for 0.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private interface Check {
        boolean holds();
    }

    /** What one user's chat reports, in order. */
    private static class Recorder implements IChatListener {
        /**
         * Copy-on-write lists let the polling test thread iterate while chat callbacks append.
         */
        final List<IMsg> events = new CopyOnWriteArrayList<>();
        /**
         * Holds one entry per offline notice, each entry being the sender ids as strings.
         */
        final List<ArrayList<String>> offline = new CopyOnWriteArrayList<>();
        final List<Boolean> disconnects = new CopyOnWriteArrayList<>();
        /**
         * Holds progress values from every message's upload, in arrival order.
         */
        final List<Integer> uploaded = new CopyOnWriteArrayList<>();
        // "connected" and "backlog" in the order they came
        final List<String> life = new CopyOnWriteArrayList<>();

        /**
         * Polls the check every 50 ms until it holds or TIMEOUT has passed, then fails naming what
         * was awaited.
         */
        void await(Check check, String what) throws Exception {
            long end = System.currentTimeMillis() + TIMEOUT;
            while (!check.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("not within " + TIMEOUT + " ms: " + what);
                }
                Thread.sleep(50);
            }
        }

        /**
         * Waits for a connect after event {@code from}, then the end of its backlog. The shared chat may still end the
         * backlog of its connect for the user of a test before, which says nothing about this user's connect.
         */
        void awaitBacklogAfter(int from, long uid) throws Exception {
            await(() -> {
                // For example, life [backlog, connected, backlog] with from 0 passes, because a
                // backlog follows the connect. [connected] alone fails, and so does a backlog that
                // comes only before the connect. The copy gives a fixed snapshot for the sublists.
                List<String> all = new ArrayList<>(life);
                List<String> since = all.subList(from, all.size());
                int connected = since.indexOf("connected");
                return connected >= 0 && since.subList(connected, since.size()).contains("backlog");
            }, "user " + uid + " connected");
        }

        IMsg message(String msgID) {
            for (IMsg m : events) {
                // Status events are skipped, so a status about msgID is never returned as the
                // message itself.
                if (!(m instanceof BasicStatusMessage) && msgID.equals(m.getMsgID())) {
                    return m;
                }
            }
            return null;
        }

        boolean hasMessage(String msgID) {
            return message(msgID) != null;
        }

        IMsg awaitMessage(String msgID) throws Exception {
            await(() -> hasMessage(msgID), "message " + msgID);
            return message(msgID);
        }

        /**
         * Returns the position in events of the first status of this type whose confirmed id is
         * msgID, or -1. Positions let callers compare the order of statuses.
         */
        int statusIndex(IMsg.MES_TYPE type, String msgID) {
            for (int i = 0; i < events.size(); i++) {
                IMsg m = events.get(i);
                if (m instanceof BasicStatusMessage && m.getMessageType() == type
                        && msgID.equals(((BasicStatusMessage) m).getConfirmMsgID())) {
                    return i;
                }
            }
            return -1;
        }

        int awaitStatus(IMsg.MES_TYPE type, String msgID) throws Exception {
            await(() -> statusIndex(type, msgID) >= 0, type + " of " + msgID);
            // The index is looked up again after the wait so it can be returned.
            return statusIndex(type, msgID);
        }

        boolean offlineSendersContain(String uid) {
            for (ArrayList<String> senders : offline) {
                if (senders.contains(uid)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void beginConnect() {
        }

        @Override
        public void connectSuccess() {
            // Each connect and each offline notice appends to life, which awaitBacklogAfter reads
            // as a sequence.
            life.add("connected");
        }

        @Override
        public void connectFailure() {
        }

        @Override
        public void disconnect() {
            // Disconnects are only counted; tests compare the size before and after a logOut.
            disconnects.add(true);
        }

        @Override
        public void offlineMsgRcvd(ArrayList<String> senders) {
            offline.add(senders);
            life.add("backlog");
        }

        @Override
        public void receiveMsg(IMsg msg) {
            events.add(msg);
        }

        @Override
        public void sendingMsg(IMsg msg) {
        }

        @Override
        public void msgSummeryChange(List<UserMsgSummery> summery) {
        }

        @Override
        public void msgError(IMsg msg) {
        }

        @Override
        public void msgUploading(IMsg msg, int progress) {
            // Progress from every upload is kept, with no filtering by message.
            uploaded.add(progress);
        }

        @Override
        public void msgDownloading(IMsg msg, int progress) {
        }
    }
}
