package com.minetia.minni.chat.offlineMsgBlocking;

import android.util.Log;

import java.util.ArrayList;

/**
 * After a connect, the messages that waited on the broker arrive in a burst. While RECEIVING
 * they are only stored; once no message came for QUIET_TIME ms the backlog is over, the state
 * goes back to normal and the listener gets the ids of the senders.
 */
public class offlineMsgBlocking {

    public enum OFFLINE_STATE {
        OFFLINE_STATE_NORMAL,
        OFFLINE_STATE_CONNECTING,
        OFFLINE_STATE_RECEIVING
    }

    private static final long QUIET_TIME = 2000;
    private static final long CHECK_TIME = 200;

    private OFFLINE_STATE mState = OFFLINE_STATE.OFFLINE_STATE_NORMAL;
    private offlineMsgListener mListener;
    private final ArrayList<String> mOfflineUsers = new ArrayList<>();
    private long mLastMsgTime;
    // a new state ends the wait of an earlier backlog
    private int mRound;

    public void setOfflineListener(offlineMsgListener listener) {
        mListener = listener;
    }

    public synchronized OFFLINE_STATE offlineFlag() {
        return mState;
    }

    public synchronized void setFlag(OFFLINE_STATE state) {
        mState = state;
        mRound++;
        if (state == OFFLINE_STATE.OFFLINE_STATE_CONNECTING) {
            mOfflineUsers.clear();
        } else if (state == OFFLINE_STATE.OFFLINE_STATE_RECEIVING) {
            mLastMsgTime = System.currentTimeMillis();
            final int round = mRound;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    waitForQuiet(round);
                }
            }).start();
        }
    }

    public synchronized void addOfflineUser(String uid) {
        if (mState != OFFLINE_STATE.OFFLINE_STATE_RECEIVING) {
            return;
        }
        mLastMsgTime = System.currentTimeMillis();
        if (!mOfflineUsers.contains(uid)) {
            mOfflineUsers.add(uid);
        }
    }

    private void waitForQuiet(int round) {
        ArrayList<String> users;
        while (true) {
            try {
                Thread.sleep(CHECK_TIME);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (round != mRound) {
                    return;
                }
                if (System.currentTimeMillis() - mLastMsgTime >= QUIET_TIME) {
                    users = new ArrayList<>(mOfflineUsers);
                    mOfflineUsers.clear();
                    mState = OFFLINE_STATE.OFFLINE_STATE_NORMAL;
                    mRound++;
                    break;
                }
            }
        }
        offlineMsgListener listener = mListener;
        if (listener != null) {
            try {
                listener.offlineMsgBlocking_finished(users);
            } catch (Exception e) {
                Log.e("offlineMsgBlocking", "listener failed: " + e);
            }
        }
    }
}
