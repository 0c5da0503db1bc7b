/*
 * Keeps the app's chat messages in one SQLite table behind a lazily created singleton. Every
 * method reaches the file through getDatabase, which opens it once, seeds it from a bundled
 * resource when it is missing or empty, and reopens it if it was closed or its path changed.
 * Messages are written through toValues and read back through fromCursor, which picks the IMsg
 * subtype from the stored type. Rows with empty_msg = 1 are placeholders for a peer's messages
 * known only by send number, and most reads of real messages skip them. The dedicated status and
 * ack updates only move values upward unless forced.
 */
package com.minetia.minni.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.minetia.core.util.FileUtil;
import com.minetia.minni.BaseApplication;
import com.minetia.minni.chat.bean.BasicChatMessage;
import com.minetia.minni.chat.bean.BasicMessage;
import com.minetia.minni.chat.bean.FileURLMessage;
import com.minetia.minni.chat.bean.IMsg;
import com.minetia.minni.chat.bean.IMsg.IMSG_RECV_STATUS;
import com.minetia.minni.chat.bean.IMsg.IMSG_SEND_STATUS;
import com.minetia.minni.chat.bean.IMsg.MES_TYPE;
import com.minetia.minni.chat.bean.PublicNoMessage;
import com.minetia.minni.chat.bean.TextMessage;
import com.minetia.minni.core.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The message store, chat.db (seeded from R.raw.chat, schema in src/main/schema/chat.sql). Rows
 * of one conversation are those between the two user ids in either direction.
 */
public class DatabaseFactory {

    /**
     * File name under the app's database directory; getDatabase also passes it when seeding the
     * file.
     */
    private static final String DB_NAME = "chat.db";
    private static final String TABLE = "message";

    /**
     * Single shared instance, created on first use by getDBOper.
     */
    private static DatabaseFactory sDBOper;

    /**
     * The open handle is reused while it stays open and was opened from the current database path.
     */
    private SQLiteDatabase mDatabase;
    private String mDatabasePath;

    /**
     * Synchronized on the class, so concurrent first calls still produce only one instance.
     */
    public static synchronized DatabaseFactory getDBOper() {
        if (sDBOper == null) {
            sDBOper = new DatabaseFactory();
        }
        return sDBOper;
    }

    /**
     * Synchronized on the instance, so open, close and seed never interleave, though callers use
     * the returned handle outside the lock.
     */
    private synchronized SQLiteDatabase getDatabase() {
        Context context = BaseApplication.getAppContext();
        File dbFile = context.getDatabasePath(DB_NAME);
        // getDatabasePath is asked again on every call; a different path means the cached handle
        // points at another file.
        if (mDatabase != null && mDatabase.isOpen() && dbFile.getPath().equals(mDatabasePath)) {
            return mDatabase;
        }
        // The stale handle is closed before reopening; a failure there is ignored so the reopen
        // still happens.
        if (mDatabase != null) {
            try {
                mDatabase.close();
            } catch (Exception e) {
            }
        }
        // A zero-length file counts as missing, so a file left empty is seeded again from
        // R.raw.chat instead of being opened with no tables.
        if (!dbFile.exists() || dbFile.length() == 0) {
            FileUtil.initDatabaseFile(context, false, DB_NAME, R.raw.chat, 200000L);
        }
        // The file is opened read-write without localized collators and is not created here, so it
        // must exist after seeding.
        mDatabase = SQLiteDatabase.openDatabase(dbFile.getPath(), null,
                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        mDatabasePath = dbFile.getPath();
        return mDatabase;
    }

    /**
     * At start nothing is on its way: own messages left sending by the last run failed.
     */
    public void initDBData() {
        // Rows in any other status, and placeholders, are not touched.
        getDatabase().execSQL("UPDATE " + TABLE + " SET send_status = ? WHERE send_status = ? AND empty_msg = 0",
                new Object[]{IMSG_SEND_STATUS.IMSG_SEND_STATUS_SEND_FAILURE.GetValues(),
                        IMSG_SEND_STATUS.IMSG_SEND_STATUS_SENDING.GetValues()});
    }

    /**
     * Stores an own message about to be sent (again), stamped with the send time.
     */
    public void saveSendMsg(IMsg msg) {
        // send_time is not part of toValues, so it is added here; each save restarts the clock
        // used by getSendOvertimeMsgList.
        ContentValues values = toValues(msg);
        values.put("send_time", System.currentTimeMillis());
        SQLiteDatabase db = getDatabase();
        // The row is updated by msg_id first and inserted only when no row matched, so saving a
        // resend rewrites the existing row instead of adding a second one.
        if (db.update(TABLE, values, "msg_id = ?", new String[]{msg.getMsgID()}) == 0) {
            db.insert(TABLE, null, values);
        }
    }

    /**
     * Own messages still sending after ageMs.
     */
    public ArrayList<IMsg> getSendOvertimeMsgList(long uid, int ageMs) {
        // A row qualifies when its send_time is older than now minus ageMs: with ageMs 30000 at
        // now 100000, only rows stamped before 70000 qualify. Only messages sent by uid are
        // included, oldest row first by id.
        return query("SELECT * FROM " + TABLE + " WHERE s_uid = ? AND send_status = ? AND empty_msg = 0 AND send_time < ? ORDER BY id",
                String.valueOf(uid), String.valueOf(IMSG_SEND_STATUS.IMSG_SEND_STATUS_SENDING.GetValues()),
                String.valueOf(System.currentTimeMillis() - ageMs));
    }

    public void update(IMsg msg) {
        ContentValues values = toValues(msg);
        // msg_id is the match key, so it is dropped from the new values; send_time and ack_state
        // are not in toValues and keep their stored values.
        values.remove("msg_id");
        getDatabase().update(TABLE, values, "msg_id = ?", new String[]{msg.getMsgID()});
    }

    /**
     * The highest send number from sUID to rUID, in the numbering of the latest message.
     */
    public IMsg getMaxSeqNumMsg(long sUID, long rUID) {
        String prefix = null;
        // ORDER BY empty_msg puts real rows before placeholders, so the prefix comes from the
        // newest real message and falls back to the newest placeholder only when there is none.
        Cursor cursor = getDatabase().rawQuery("SELECT seq_prefix FROM " + TABLE
                        + " WHERE s_uid = ? AND r_uid = ? AND seq_prefix IS NOT NULL ORDER BY empty_msg, id DESC LIMIT 1",
                new String[]{String.valueOf(sUID), String.valueOf(rUID)});
        try {
            if (cursor.moveToFirst()) {
                prefix = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        // No row from sUID to rUID has a parsed prefix, so there is no numbering to continue.
        if (prefix == null) {
            return null;
        }
        // seq_no is stored as a number, so within one prefix 10 ranks above 9. Example: rows a_7,
        // b_1 and b_2, with b newest, give prefix b and return the b_2 row; placeholders are
        // included.
        ArrayList<IMsg> list = query("SELECT * FROM " + TABLE + " WHERE s_uid = ? AND r_uid = ? AND seq_prefix = ? ORDER BY seq_no DESC LIMIT 1",
                String.valueOf(sUID), String.valueOf(rUID), prefix);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Reserves the row of a message not received yet, unless its send number is known.
     */
    public void insertAPositionMsg(BasicChatMessage msg) {
        // Any row, real or placeholder, with this sender, receiver and send number blocks a second
        // reservation.
        if (exists("SELECT 1 FROM " + TABLE + " WHERE s_uid = ? AND r_uid = ? AND send_seq_num = ?",
                String.valueOf(msg.getsUID()), String.valueOf(msg.getrUID()), msg.getSendSeqNum())) {
            return;
        }
        // Marks the caller's object as a placeholder before it is written, so toValues stores the
        // flag.
        msg.setEmptyMsg(1);
        getDatabase().insert(TABLE, null, toValues(msg));
    }

    /**
     * A received message: a copy already stored keeps its local state, a reserved row of the same
     * send number is filled, otherwise it is added.
     */
    public void insertOrUpdateRecvMsg(IMsg msg) {
        SQLiteDatabase db = getDatabase();
        ContentValues values = toValues(msg);
        // Any stored row for this message becomes a real one.
        values.put("empty_msg", 0);
        // Only the content fields, the placeholder flag and a positive server time are
        // overwritten; the stored copy keeps its send and receive status, read count and ack
        // state.
        if (isMessageExist(msg.getMsgID())) {
            ContentValues content = new ContentValues();
            content.put("text", values.getAsString("text"));
            content.put("read_ids", values.getAsString("read_ids"));
            if (msg instanceof FileURLMessage) {
                content.put("f_name", values.getAsString("f_name"));
                content.put("thumb", values.getAsString("thumb"));
                content.put("f_size", values.getAsLong("f_size"));
            }
            content.put("empty_msg", 0);
            if (msg instanceof BasicMessage && ((BasicMessage) msg).getSvrTime() > 0) {
                content.put("svr_time", ((BasicMessage) msg).getSvrTime());
            }
            db.update(TABLE, content, "msg_id = ?", new String[]{msg.getMsgID()});
            return;
        }
        // A message new to this table starts as sent successfully, waiting to be received, unread
        // and with no receipts sent.
        values.put("send_status", IMSG_SEND_STATUS.IMSG_SEND_STATUS_SEND_SUCCESS.GetValues());
        values.put("recv_status", IMSG_RECV_STATUS.IMSG_RECV_STATUS_WAIT_RECV.GetValues());
        values.put("read_num", 0);
        values.put("ack_state", 0);
        // Fills the placeholder that insertAPositionMsg reserved for this send number, replacing
        // its whole row including msg_id. With no send number or no such placeholder, the message
        // is inserted as a new row.
        if (msg.getSendSeqNum() != null && db.update(TABLE, values,
                "s_uid = ? AND r_uid = ? AND send_seq_num = ? AND empty_msg = 1",
                new String[]{String.valueOf(msg.getsUID()), String.valueOf(msg.getrUID()), msg.getSendSeqNum()}) > 0) {
            return;
        }
        db.insert(TABLE, null, values);
    }

    /**
     * Throws if the message is stored already.
     */
    public void insertPublicNoMsg(PublicNoMessage msg) {
        ContentValues values = toValues(msg);
        // Stored as sent successfully; the other columns come from the message.
        values.put("send_status", IMSG_SEND_STATUS.IMSG_SEND_STATUS_SEND_SUCCESS.GetValues());
        getDatabase().insertOrThrow(TABLE, null, values);
    }

    public IMsg getMsgByMsgID(String msgID) {
        ArrayList<IMsg> list = query("SELECT * FROM " + TABLE + " WHERE msg_id = ?", msgID);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * A null id is answered false without a query.
     */
    public boolean isMessageExist(String msgID) {
        if (msgID == null) {
            return false;
        }
        return exists("SELECT 1 FROM " + TABLE + " WHERE msg_id = ?", msgID);
    }

    /**
     * Unless forced, the status only moves forward.
     */
    public boolean updateSendStatus(String msgID, IMSG_SEND_STATUS status, boolean force) {
        ContentValues values = new ContentValues();
        values.put("send_status", status.GetValues());
        // Forced: any stored status is replaced, even by a lower one.
        if (force) {
            return getDatabase().update(TABLE, values, "msg_id = ?", new String[]{msgID}) > 0;
        }
        // Not forced: a row whose status is already higher is left unchanged and the method
        // returns false, while an equal status is rewritten and counts as true. Example: stored 3
        // with new 2 gives false; stored 2 with new 3 gives true.
        return getDatabase().update(TABLE, values, "msg_id = ? AND send_status <= ?",
                new String[]{msgID, String.valueOf(status.GetValues())}) > 0;
    }

    public boolean updateRecvStatus(String msgID, IMSG_RECV_STATUS status) {
        ContentValues values = new ContentValues();
        values.put("recv_status", status.GetValues());
        // Same rule as the unforced send update: the receive status is never lowered, and an
        // unknown msgID gives false.
        return getDatabase().update(TABLE, values, "msg_id = ? AND recv_status <= ?",
                new String[]{msgID, String.valueOf(status.GetValues())}) > 0;
    }

    public void updateSendStatusBySeqNums(long sUID, long rUID, List<String> seqNums, IMSG_SEND_STATUS status) {
        ContentValues values = new ContentValues();
        values.put("send_status", status.GetValues());
        // Rows already at or above the status are skipped, as are placeholders.
        updateBySeqNums(values, "send_status", status.GetValues(), sUID, rUID, seqNums);
    }

    public void updateRecvStatusBySeqNums(long sUID, long rUID, List<String> seqNums, IMSG_RECV_STATUS status) {
        ContentValues values = new ContentValues();
        values.put("recv_status", status.GetValues());
        updateBySeqNums(values, "recv_status", status.GetValues(), sUID, rUID, seqNums);
    }

    /**
     * Builds one ? per send number after the three fixed arguments: with three numbers the list is
     * ?,?,? and args has six entries. The strict < leaves rows already at the value unchanged.
     */
    private void updateBySeqNums(ContentValues values, String column, int value, long sUID, long rUID, List<String> seqNums) {
        String[] args = new String[seqNums.size() + 3];
        StringBuilder in = new StringBuilder();
        args[0] = String.valueOf(sUID);
        args[1] = String.valueOf(rUID);
        args[2] = String.valueOf(value);
        for (int i = 0; i < seqNums.size(); i++) {
            in.append(i == 0 ? "?" : ",?");
            args[i + 3] = seqNums.get(i);
        }
        getDatabase().update(TABLE, values, "s_uid = ? AND r_uid = ? AND " + column + " < ? AND empty_msg = 0 AND send_seq_num IN (" + in + ")", args);
    }

    /**
     * Receipts sent for a message: 1 received, 2 read; -1 when it is not stored.
     */
    public int getAckState(String msgID) {
        Cursor cursor = getDatabase().rawQuery("SELECT ack_state FROM " + TABLE + " WHERE msg_id = ?", new String[]{msgID});
        try {
            // Returns -1 when no row has this msgID.
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    public void setAckState(String msgID, int ackState) {
        ContentValues values = new ContentValues();
        values.put("ack_state", ackState);
        // Only raises the stored state: setting 1 after 2 leaves 2.
        getDatabase().update(TABLE, values, "msg_id = ? AND ack_state < ?", new String[]{msgID, String.valueOf(ackState)});
    }

    /**
     * The peer's messages to me that I have not told it I read, oldest first.
     */
    public ArrayList<IMsg> getNotReadAckMsgList(long peerUid, long myUid) {
        // ack_state < 2 takes rows with no receipt and rows only marked received; ties in cli_time
        // keep insertion order through id.
        return query("SELECT * FROM " + TABLE + " WHERE s_uid = ? AND r_uid = ? AND empty_msg = 0 AND ack_state < 2 ORDER BY cli_time, id",
                String.valueOf(peerUid), String.valueOf(myUid));
    }

    /**
     * Marks the message read here (read count at least 1).
     */
    public void markMsgRead(String msgID) {
        // Only a count of 0 becomes 1; a larger count is kept.
        getDatabase().execSQL("UPDATE " + TABLE + " SET read_num = 1 WHERE msg_id = ? AND read_num = 0", new Object[]{msgID});
    }

    public void addReadNum(long peerUid, long myUid) {
        // Adds one to every real message from peerUid to myUid on each call, whether already read
        // or not.
        getDatabase().execSQL("UPDATE " + TABLE + " SET read_num = read_num + 1 WHERE s_uid = ? AND r_uid = ? AND empty_msg = 0",
                new Object[]{peerUid, myUid});
    }

    /**
     * Peers with a message to me that I have read.
     */
    public ArrayList<Long> getReadMsgFriendIds(long uid) {
        ArrayList<Long> ids = new ArrayList<>();
        // Messages a user sent to itself are left out; each sender appears once, in ascending id
        // order.
        Cursor cursor = getDatabase().rawQuery("SELECT DISTINCT s_uid FROM " + TABLE
                        + " WHERE r_uid = ? AND s_uid <> ? AND empty_msg = 0 AND read_num > 0 ORDER BY s_uid",
                new String[]{String.valueOf(uid), String.valueOf(uid)});
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    /**
     * Peers with a message to me that I have not read.
     */
    public int getUnReadMsgFriendNum(long uid) {
        // Counts distinct senders, not messages: three unread messages from one peer count as 1.
        // Self-sent rows are excluded.
        Cursor cursor = getDatabase().rawQuery("SELECT COUNT(DISTINCT s_uid) FROM " + TABLE
                        + " WHERE r_uid = ? AND s_uid <> ? AND empty_msg = 0 AND read_num = 0",
                new String[]{String.valueOf(uid), String.valueOf(uid)});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The last num messages between the two users, oldest first.
     */
    public ArrayList<IMsg> getPeerRecentMsgList(long myUid, long peerUid, int num) {
        // The inner query takes the newest num rows and the outer one puts them back in time
        // order: with 50 stored messages and num 20, it returns messages 31 to 50, oldest first.
        return query("SELECT * FROM (SELECT * FROM " + TABLE + " WHERE empty_msg = 0 AND ((s_uid = ? AND r_uid = ?) OR (s_uid = ? AND r_uid = ?))"
                        + " ORDER BY cli_time DESC, id DESC LIMIT ?) ORDER BY cli_time, id",
                String.valueOf(myUid), String.valueOf(peerUid), String.valueOf(peerUid), String.valueOf(myUid), String.valueOf(num));
    }

    /**
     * The last num messages between the two users, newest first.
     */
    public ArrayList<IMsg> getPeerLastMsgList(long myUid, long peerUid, int num) {
        // Same selection as getPeerRecentMsgList, without the re-sort.
        return query("SELECT * FROM " + TABLE + " WHERE empty_msg = 0 AND ((s_uid = ? AND r_uid = ?) OR (s_uid = ? AND r_uid = ?))"
                        + " ORDER BY cli_time DESC, id DESC LIMIT ?",
                String.valueOf(myUid), String.valueOf(peerUid), String.valueOf(peerUid), String.valueOf(myUid), String.valueOf(num));
    }

    public boolean hadMutualChatMsg(long myUid, long peerUid) {
        // Both directions need a real message; the second query runs only if the first finds one.
        return exists("SELECT 1 FROM " + TABLE + " WHERE s_uid = ? AND r_uid = ? AND empty_msg = 0",
                String.valueOf(myUid), String.valueOf(peerUid))
                && exists("SELECT 1 FROM " + TABLE + " WHERE s_uid = ? AND r_uid = ? AND empty_msg = 0",
                String.valueOf(peerUid), String.valueOf(myUid));
    }

    /**
     * Peers of my text messages containing the upper-cased text (gifts and GIFs left out).
     */
    public ArrayList<Long> searchChatRecord(long myUid, String upperText) {
        ArrayList<Long> ids = new ArrayList<>();
        // The CASE yields the other party of each matching row, once per peer. The substr lengths,
        // 4 and 13, match the two marker strings, so a message is skipped only when it starts with
        // one of them. upperText must already be upper case, since only the stored text goes
        // through upper().
        Cursor cursor = getDatabase().rawQuery("SELECT DISTINCT CASE WHEN s_uid = ? THEN r_uid ELSE s_uid END FROM " + TABLE
                        + " WHERE (s_uid = ? OR r_uid = ?) AND empty_msg = 0 AND msg_type IN (?, ?) AND text IS NOT NULL"
                        + " AND substr(msg_id, 1, 4) <> ? AND substr(text, 1, 13) <> ? AND instr(upper(text), ?) > 0",
                new String[]{String.valueOf(myUid), String.valueOf(myUid), String.valueOf(myUid),
                        String.valueOf(MES_TYPE.TEXT_MSG_TYPE.GetValues()), String.valueOf(MES_TYPE.PUBLIC_NO_TEXT_MSG_TYPE.GetValues()),
                        "gif_", "#MINNI-GIFT*{", upperText});
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    /**
     * The conversation's placeholders are removed as well.
     */
    public void deleteMsgsByPeer(long myUid, long peerUid) {
        getDatabase().delete(TABLE, "(s_uid = ? AND r_uid = ?) OR (s_uid = ? AND r_uid = ?)",
                new String[]{String.valueOf(myUid), String.valueOf(peerUid), String.valueOf(peerUid), String.valueOf(myUid)});
    }

    /**
     * Send numbers of the peer's messages to me that never arrived (at most num).
     */
    public ArrayList<Long> getMissingSeqNums(long peerUid, long myUid, int num) {
        ArrayList<Long> seqs = new ArrayList<>();
        // Reads only placeholders from the peer, newest reservation first, at most num. The
        // numbers are the parsed seq_no part of each send number.
        Cursor cursor = getDatabase().rawQuery("SELECT seq_no FROM " + TABLE
                        + " WHERE s_uid = ? AND r_uid = ? AND empty_msg = 1 ORDER BY id DESC LIMIT ?",
                new String[]{String.valueOf(peerUid), String.valueOf(myUid), String.valueOf(num)});
        try {
            while (cursor.moveToNext()) {
                seqs.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return seqs;
    }

    /**
     * True when the query returns at least one row; the cursor is always closed.
     */
    private boolean exists(String sql, String... args) {
        Cursor cursor = getDatabase().rawQuery(sql, args);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds one IMsg per row through fromCursor, in the query's order.
     */
    private ArrayList<IMsg> query(String sql, String... args) {
        ArrayList<IMsg> list = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Maps a message to columns. send_time and ack_state are never set here, and columns of
     * subtypes the message isn't are left out, so an update with these values keeps their stored
     * content.
     */
    private ContentValues toValues(IMsg msg) {
        ContentValues values = new ContentValues();
        values.put("msg_id", msg.getMsgID());
        values.put("msg_type", msg.getMessageType().GetValues());
        values.put("s_uid", msg.getsUID());
        values.put("r_uid", msg.getrUID());
        values.put("text", msg.getText());
        values.put("send_seq_num", msg.getSendSeqNum());
        values.put("read_ids", msg.getReadIds());
        values.put("send_status", msg.getSendStatus().GetValues());
        values.put("recv_status", msg.getRecvStatus().GetValues());
        values.put("retry_nums", msg.getRetryNums());
        // A send number of the form prefix_number is split: abc_12 gives seq_prefix abc and seq_no
        // 12; abc_x gives the prefix only; a_b_3 or 7 does not have exactly two parts and sets
        // neither.
        String seq = msg.getSendSeqNum();
        if (seq != null) {
            String[] segs = seq.split("_");
            if (segs.length == 2) {
                values.put("seq_prefix", segs[0]);
                try {
                    values.put("seq_no", Long.parseLong(segs[1]));
                } catch (NumberFormatException e) {
                }
            }
        }
        if (msg instanceof BasicMessage) {
            BasicMessage basic = (BasicMessage) msg;
            values.put("cli_time", basic.getCliTime());
            values.put("svr_time", basic.getSvrTime());
            values.put("read_num", basic.getReadNum());
        }
        if (msg instanceof BasicChatMessage) {
            values.put("empty_msg", ((BasicChatMessage) msg).getEmptyMsg());
        }
        if (msg instanceof FileURLMessage) {
            FileURLMessage file = (FileURLMessage) msg;
            values.put("f_name", file.getfName());
            values.put("thumb", file.getThumb());
            values.put("f_size", file.getfSize());
        }
        if (msg instanceof PublicNoMessage) {
            values.put("public_no_message_id", ((PublicNoMessage) msg).getPublicNoMessageId());
            values.put("action_type", ((PublicNoMessage) msg).getActionType());
        }
        return values;
    }

    /**
     * Picks the class from the row. Placeholders always become a bare BasicChatMessage whatever
     * their type. Public-number text and image rows become PublicNoMessage with their type kept.
     * Image rows become FileURLMessage, and any other type becomes TextMessage.
     */
    private IMsg fromCursor(Cursor cursor) {
        int type = cursor.getInt(cursor.getColumnIndexOrThrow("msg_type"));
        int empty = cursor.getInt(cursor.getColumnIndexOrThrow("empty_msg"));
        BasicChatMessage msg;
        if (empty == 1) {
            msg = new BasicChatMessage();
        } else if (type == MES_TYPE.PUBLIC_NO_TEXT_MSG_TYPE.GetValues() || type == MES_TYPE.PUBLIC_NO_IMAGE_MSG_TYPE.GetValues()) {
            PublicNoMessage publicNo = new PublicNoMessage();
            publicNo.setMessageType(type == MES_TYPE.PUBLIC_NO_IMAGE_MSG_TYPE.GetValues()
                    ? MES_TYPE.PUBLIC_NO_IMAGE_MSG_TYPE : MES_TYPE.PUBLIC_NO_TEXT_MSG_TYPE);
            publicNo.setPublicNoMessageId(cursor.getLong(cursor.getColumnIndexOrThrow("public_no_message_id")));
            publicNo.setActionType(cursor.getInt(cursor.getColumnIndexOrThrow("action_type")));
            msg = publicNo;
        } else if (type == MES_TYPE.IMAGE_MSG_TYPE.GetValues()) {
            msg = new FileURLMessage();
        } else {
            msg = new TextMessage();
        }
        // Only rows built as FileURLMessage read the file columns.
        if (msg instanceof FileURLMessage) {
            FileURLMessage file = (FileURLMessage) msg;
            file.setfName(cursor.getString(cursor.getColumnIndexOrThrow("f_name")));
            file.setThumb(cursor.getString(cursor.getColumnIndexOrThrow("thumb")));
            file.setfSize(cursor.getLong(cursor.getColumnIndexOrThrow("f_size")));
        }
        msg.setMsgID(cursor.getString(cursor.getColumnIndexOrThrow("msg_id")));
        msg.setsUID(cursor.getLong(cursor.getColumnIndexOrThrow("s_uid")));
        msg.setrUID(cursor.getLong(cursor.getColumnIndexOrThrow("r_uid")));
        msg.setText(cursor.getString(cursor.getColumnIndexOrThrow("text")));
        msg.setCliTime(cursor.getLong(cursor.getColumnIndexOrThrow("cli_time")));
        msg.setSvrTime(cursor.getLong(cursor.getColumnIndexOrThrow("svr_time")));
        msg.setSendSeqNum(cursor.getString(cursor.getColumnIndexOrThrow("send_seq_num")));
        msg.setReadIds(cursor.getString(cursor.getColumnIndexOrThrow("read_ids")));
        // send_time and ack_state are not read back into the message.
        msg.setSendStatus(sendStatusOf(cursor.getInt(cursor.getColumnIndexOrThrow("send_status"))));
        msg.setRecvStatus(recvStatusOf(cursor.getInt(cursor.getColumnIndexOrThrow("recv_status"))));
        msg.setReadNum(cursor.getInt(cursor.getColumnIndexOrThrow("read_num")));
        msg.setRetryNums(cursor.getInt(cursor.getColumnIndexOrThrow("retry_nums")));
        msg.setEmptyMsg(empty);
        return msg;
    }

    private static IMSG_SEND_STATUS sendStatusOf(int value) {
        for (IMSG_SEND_STATUS status : IMSG_SEND_STATUS.values()) {
            if (status.GetValues() == value) {
                return status;
            }
        }
        // An unknown stored value reads as a failed send.
        return IMSG_SEND_STATUS.IMSG_SEND_STATUS_SEND_FAILURE;
    }

    private static IMSG_RECV_STATUS recvStatusOf(int value) {
        for (IMSG_RECV_STATUS status : IMSG_RECV_STATUS.values()) {
            if (status.GetValues() == value) {
                return status;
            }
        }
        // An unknown stored value reads as waiting to be received.
        return IMSG_RECV_STATUS.IMSG_RECV_STATUS_WAIT_RECV;
    }
}
