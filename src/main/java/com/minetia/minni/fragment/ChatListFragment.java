/*
 * Shows the recent-chat list with a horizontal strip of new-friend sessions as its list header,
 * splitting one list of chat sessions into a "new" bucket and a "recent" bucket. mAllFriends is
 * taken from BaseHomeActivity when it already holds sessions, otherwise fetched from the server.
 * resetChatSession rebuilds both buckets. updateChatList then recomputes each session's last
 * message on a worker thread and hands the results to both adapters on the UI thread.
 * Chat-listener callbacks and the public reset, remove and change methods edit sessions and call
 * updateChatList. Most of them also push mAllFriends back through setChatSessions. The worker and
 * the synchronized mutators lock the same fragment monitor.
 */
package com.minetia.minni.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.activity.BaseHomeActivity;
import com.minetia.minni.adapter.NewChatAdapter;
import com.minetia.minni.adapter.RecentChatAdapter;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.ChatSessionBean;
import com.minetia.minni.chat.Interface.IChat;
import com.minetia.minni.chat.Interface.IChatListener;
import com.minetia.minni.chat.bean.BasicMessage;
import com.minetia.minni.chat.bean.BroadcastMessage;
import com.minetia.minni.chat.bean.IMsg;
import com.minetia.minni.chat.bean.UserMsgSummery;
import com.minetia.minni.core.R;
import com.minetia.minni.http.HttpMethods;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.interfaces.OnHttpErrorListener;
import com.minetia.minni.utils.Preferences;
import com.minetia.minni.utils.Utils;
import com.minetia.minni.widget.CustomViewPager;
import com.minetia.minni.widget.RefreshSwipeMenuListView;
import com.minetia.minni.widget.library.SwipeMenu;
import com.minetia.minni.widget.library.SwipeMenuCreator;
import com.minetia.minni.widget.library.SwipeMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 最近聊天列表界面
 */
public class ChatListFragment extends BaseFragment implements IChatListener, RefreshSwipeMenuListView.OnRefreshListener {

    //访问服务器的聊天记录
    protected ArrayList<ChatSessionBean> mAllFriends;
    //找到聊天记录
    private ArrayList<ChatSessionBean> mFriendChat;
    //找到新好友的数据
    private ArrayList<ChatSessionBean> mNewChat;
    private RecentChatAdapter mRecentChatAdapter;
    private NewChatAdapter mNewChatAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_chat_list;
    }

    @Override
    protected void onViewCreated(View view) {
        //添加新消息的监听
        IChat.getInstance().addChatListener(this);
        // Declared final because the swipe-menu click handler below calls reset on it after a
        // delete.
        final RefreshSwipeMenuListView listView = (RefreshSwipeMenuListView) fv(R.id.listView);
        initTopLayout();
        listView.setAdapter(getRecentChatAdapter());
        listView.setOnRefreshListener(this);
        listView.setListViewMode(0);
        if (getActivity() instanceof BaseHomeActivity) {
            listView.setCustomViewPager((CustomViewPager) getActivity().findViewById(R.id.viewPager));
            // Reusing the activity's cached sessions lets a recreated view skip the server call
            // when that list is non-empty.
            mAllFriends = ((BaseHomeActivity) getActivity()).getChatSessions();
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                //减去headview
                if (position < 2) {
                    return;
                }
                // The first two list positions are header rows, so the adapter index is position
                // minus 2; tapping position 3 opens adapter item 1.
                ChatSessionBean chatSessionBean = getRecentChatAdapter().getItem(position - 2);

                Bundle bundle = new Bundle();
                // ChatFragment receives the whole session bean under the key "User".
                bundle.putSerializable("User", chatSessionBean);
                gotoPager(ChatFragment.class, bundle);
            }
        });
        listView.setMenuCreator(new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // Only one menu item is added, so index 0 is the only case the click handler below
                // has to handle.
                SwipeMenuItem openItem = new SwipeMenuItem(getActivity());
                openItem.setBackground(new ColorDrawable(getResources().getColor(R.color.color_253_116_146)));
                openItem.setWidth(Utils.dip2px(getActivity(), 70));
                // set item title
                openItem.setTitle(getTextFromKey("chtlstandcntcts_btn_deletemessage"));
                // set item title fontsize
                openItem.setTitleSize(15);
                // set item title font color
                openItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(openItem);
            }
        });
        listView.setOnMenuItemClickListener(new RefreshSwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    // Index 0 is the single delete item created in the menu creator.
                    case 0:
                        /**
                         * 删除聊天内容
                         */
                        getRecentChatAdapter().removeChatUser(position);
                        ((BaseHomeActivity) getActivity()).setChatSessions(mAllFriends);
                        // The section title is hidden once the last recent chat has been removed.
                        if (getRecentChatAdapter().getCount() == 0) {
                            getView().findViewById(R.id.tvRecentChat).setVisibility(View.GONE);
                        }
                        //还原位置
                        listView.reset();
                        break;
                }
            }
        });
        // With cached sessions the buckets are built locally; otherwise getData fetches them and
        // calls resetChatSession on success.
        if (mAllFriends != null && !mAllFriends.isEmpty()) {
            resetChatSession();
        } else {
            getData();
        }
        setViewsOnClickListener(R.id.ivLeft, R.id.ivRight, R.id.llSearch);
        initUIText();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume recomputes last messages and unread state from the chat store without
        // reloading the sessions from the server.
        updateChatList(null);
    }

    /**
     * 显示或隐藏小红点
     *
     * @param unread
     */
    public void showOrHideRedDot(int unread) {
        // The dot appears only inside BaseHomeActivity and only for a positive count; zero or a
        // negative count hides it.
        if (getView() != null && getActivity() instanceof BaseHomeActivity) {
            getView().findViewById(R.id.ivRedDot).setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 重新设置聊天数据 往首页发送小红点数量
     */
    public synchronized void resetChatSession() {
        // Without a view the buckets are left as they were and nothing is redrawn.
        if (getView() == null)
            return;
        if (getActivity() instanceof BaseHomeActivity) {
            // Re-reading the activity's list picks up session changes made elsewhere in the home
            // screen.
            mAllFriends = ((BaseHomeActivity) getActivity()).getChatSessions();
        }
        // Both buckets are cleared first, so repeated calls do not add the same session twice.
        getNewChat().clear();
        getRecentChat().clear();
        if (mAllFriends != null && !mAllFriends.isEmpty()) {
            for (ChatSessionBean chatSessionBean : mAllFriends) {
                Preferences.getInstacne().setValues(String.valueOf(chatSessionBean.getTargetUser()), 0);
                //对方没有好友的时候
                if (chatSessionBean.getIsNew() == 1 || chatSessionBean.getNeedLike() == 1) {
                    //新朋友是否互有聊天记录
                    if (IChat.getInstance().hadMutualChatMsg(chatSessionBean.getTargetUser())) {
                        // A session flagged new or need-like goes to recent only when messages
                        // already exist in both directions. A session with both flags 0 always
                        // goes to recent.
                        getRecentChat().add(chatSessionBean);
                    } else {
                        getNewChat().add(chatSessionBean);
                    }
                } else {
                    getRecentChat().add(chatSessionBean);
                }
            }
        }
        //更新底部数据
        updateChatList(null);
    }

    //新朋友
    //用户头像
    protected void initTopLayout() {
        // The view is inflated without a parent because it becomes a list header rather than a
        // child of a container.
        View topLayout = LayoutInflater.from(getActivity()).inflate(R.layout.top_chat_list_layout, null);
        RecyclerView recyclerView = (RecyclerView) topLayout.findViewById(R.id.recyclerView);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(getNewChatAdapter());
        ((ListView) fv(R.id.listView)).addHeaderView(topLayout);
        showNewFriendByList();
        // The title stays hidden until updateChatList finds at least one recent chat.
        topLayout.findViewById(R.id.tvRecentChat).setVisibility(View.GONE);
    }

    /**
     * 显示或隐藏新朋友列表及其数量
     */
    private void showNewFriendByList() {
        if (getView() == null) {
            return;
        }
        if (getNewChat().isEmpty()) {
            setViewGone(R.id.rlNewFriend, R.id.recyclerView, R.id.line);
        } else {
            // The badge is capped: 42 new friends shows "42", while 100 or more, such as 120,
            // shows "99+".
            setViewVisible(R.id.rlNewFriend, R.id.recyclerView, R.id.line);
            ((TextView) getView().findViewById(R.id.tvNewFriendNum)).setText(getNewChat().size() < 100 ? String.valueOf(getNewChat().size()) : "99+");
        }
    }

    /**
     * 从服务器获取聊天数据，并将获取到的数据赋值给list
     */
    protected void getData() {
        // A successful fetch replaces mAllFriends and then rebuilds the buckets. A failed fetch
        // stops the refresh spinner and lets BaseActivity report the error.
        HttpMethods.getInstance().getChatSession(new ProgressSubscriber(
                new SubscriberOnNextListener<ArrayList<ChatSessionBean>>() {
                    @Override
                    public void onNext(ArrayList<ChatSessionBean> data, long timeStamp) {
                        mAllFriends = data;
                        // The activity is updated before the view check, so fetched sessions are
                        // kept even if this view has already been destroyed.
                        if (getActivity() instanceof BaseHomeActivity)
                            ((BaseHomeActivity) getActivity()).setChatSessions(mAllFriends);
                        if (getView() == null) {
                            return;
                        }
                        stopLoad();
                        resetChatSession();
                    }
                }, getActivity(), false, new OnHttpErrorListener() {
            @Override
            public void onConnectError(Throwable meg) {
                // When the view is gone, the spinner and the error report are both skipped.
                if (getView() == null) {
                    return;
                }
                stopLoad();
                ((BaseActivity) getActivity()).connectError(meg);
            }

            @Override
            public void onServerError(String code, String message) {
                if (getView() == null) {
                    return;
                }
                stopLoad();
                ((BaseActivity) getActivity()).serverError(code, message);
            }
        }));
    }

    /**
     * 将新朋友标记为非新朋友，更新临时过期时间并刷新列表
     *
     * @param chatSession
     */
    public synchronized void resetChatSessionNotNew(ChatSessionBean chatSession) {
        // Only sessions in the new bucket are searched. When that bucket is empty, nothing is
        // written back to the activity.
        if (mNewChat == null || mNewChat.isEmpty()) {
            return;
        }
        for (ChatSessionBean chat : mNewChat) {
            // Sessions are matched by target user id, and the loop stops at the first match, so
            // one refresh is started.
            if (chatSession.getTargetUser() == chat.getTargetUser()) {
                chat.setIsNew(0);
                chat.setTempExp(chatSession.getTempExp());
                updateChatList(null);
                break;
            }
        }
        // The full list is written back even when no session matched.
        if (getActivity() instanceof BaseHomeActivity) {
            ((BaseHomeActivity) getActivity()).setChatSessions(mAllFriends);
        }
    }

    /**
     * 接收到用户非配对后，将聊天界面的这一个用户变成灰色
     *
     * @param id
     */
    public void resetChatSessionUnMatch(long id) {
        // This only sets the flag and shares the list; it does not call updateChatList itself.
        if (mAllFriends == null || mAllFriends.isEmpty()) {
            return;
        }
        for (ChatSessionBean chat : mAllFriends) {
            if (id == chat.getTargetUser()) {
                chat.setUnmatch(true);
                break;
            }
        }
        if (getActivity() instanceof BaseHomeActivity) {
            ((BaseHomeActivity) getActivity()).setChatSessions(mAllFriends);
        }
    }

    /**
     * 删除聊天对象，当消息界面
     *
     * @param chatSession
     */
    public synchronized void removeChatSesion(ChatSessionBean chatSession) {
        if (mAllFriends == null || mAllFriends.isEmpty()) {
            return;
        }
        // The break right after the removal ends the for-each loop, so its iterator never advances
        // over the changed list.
        for (ChatSessionBean chat : mAllFriends) {
            if (chatSession.getTargetUser() == chat.getTargetUser()) {
                mAllFriends.remove(chat);
                getRecentChat().remove(chat);
                getNewChat().remove(chat);
                // The adapters are notified at once, before the asynchronous updateChatList
                // replaces their data.
                getNewChatAdapter().notifyDataSetChanged();
                getRecentChatAdapter().notifyDataSetChanged();
                updateChatList(null);
                break;
            }
        }
    }

    /**
     * 被动添加，把新归集的好友，变成和我发生了聊天
     * 将新归集的好友用户移入到聊天列表
     *
     * @param chatSession
     */
    public synchronized void changeChatSessionToRecent(ChatSessionBean chatSession) {
        if (mAllFriends == null || mAllFriends.isEmpty()) {
            return;
        }
        for (ChatSessionBean chat : mAllFriends) {
            // The session moves from the new bucket to the recent bucket with both new flags
            // cleared; a session type of 2 is changed to 1.
            if (chatSession.getTargetUser() == chat.getTargetUser()) {
                chat.setIsNew(0);
                if (chat.getSesseionType() == 2) {
                    chat.setSesseionType(1);
                }
                chat.setNeedLike(0);
                getNewChat().remove(chat);
                // The contains check keeps a session from appearing twice in the recent bucket.
                if (!getRecentChat().contains(chat)) {
                    getRecentChat().add(chat);
                }
                updateChatList(null);
                break;
            }
        }
    }

    /**
     * 更新最新消息和消息数量：从服务器取回得聊天数据不变，只更新被修改的显示数据
     */
    protected void updateChatList(final List<UserMsgSummery> userMsgs) {
        if (getView() == null) {
            return;
        }
        // The activity is captured on the calling thread so the worker can post its result back
        // through it.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {

                final ArrayList<ChatSessionBean> chatUsers;
                // The conversion edits the buckets and each session's user, so it holds the same
                // monitor as the synchronized mutators.
                synchronized (ChatListFragment.this) {
                    chatUsers = convertUserMsgSummeryToChatSession(userMsgs);
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() == null) {
                            return;
                        }
                        if (getActivity() instanceof BaseHomeActivity)
                            ((BaseHomeActivity) getActivity()).resetHomeFragmentRedDot();
                        // The title shows only when the conversion returned at least one session.
                        getView().findViewById(R.id.tvRecentChat).setVisibility(chatUsers.isEmpty() ? View.GONE : View.VISIBLE);
                        getRecentChatAdapter().setDataList(chatUsers);
                        synchronized (ChatListFragment.this) {
                            //显示新朋友个数
                            showNewFriendByList();
                            // The adapter gets a copy of the new bucket, so later changes to the
                            // bucket do not alter the adapter's list.
                            getNewChatAdapter().setDataList(new ArrayList<ChatSessionBean>(getNewChat()));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 为每个聊天对象设置最新消息，并找出应显示在最近聊天中的对象
     * 1.不是新朋友，或者是新朋友但互有聊天记录：从新朋友中移除
     * 2.其中有最新消息或未删除的系统会话：放入最近聊天
     *
     * @param userMsgs
     */
    protected ArrayList<ChatSessionBean> convertUserMsgSummeryToChatSession(List<UserMsgSummery> userMsgs) {
        // The result keeps the order of mAllFriends and holds only the sessions to display as
        // recent chats.
        ArrayList<ChatSessionBean> chatUsers = new ArrayList<>();
        if (mAllFriends == null || mAllFriends.isEmpty())
            return chatUsers;
        for (ChatSessionBean userOnMsg : mAllFriends) {
            //取出最新的消息
            BasicUser user = userOnMsg.getUserInfo();
            //先清除消息，再重新设置消息
            user.setLastMessage(null);
            // Only the single latest message with this user is fetched, and it becomes the
            // displayed last message.
            ArrayList<IMsg> msgs = IChat.getInstance().getPeerLastChatMsgList(user.getUserId(), 1);
            if (msgs != null && msgs.size() > 0) {
                BasicMessage msg = (BasicMessage) msgs.get(0);
                user.setLastMessage(msg);
            }
            //假如是新的好友，并且是没有互相聊过的情况，留在新朋友中
            if ((userOnMsg.getIsNew() != 0 || userOnMsg.getNeedLike() != 0) && !IChat.getInstance().hadMutualChatMsg(userOnMsg.getTargetUser())) {
                // Such a session stays in the new bucket and is left out of the result.
                continue;
            }
            getNewChat().remove(userOnMsg);
            // A negative target id with isDel 0 is always shown, even without messages. Any other
            // session needs a last message: target 42 with no messages leaves the new bucket but
            // is not returned.
            if ((userOnMsg.getTargetUser() < 0 && userOnMsg.getIsDel() == 0) || user.getLastMessage() != null) {
                if (!getRecentChat().contains(userOnMsg)) {
                    getRecentChat().add(userOnMsg);
                }
                chatUsers.add(userOnMsg);
            }
        }
        return chatUsers;
    }

    /**
     * Created on first use, so callers never receive null; getNewChat follows the same pattern.
     */
    protected ArrayList<ChatSessionBean> getRecentChat() {
        if (mFriendChat == null) {
            mFriendChat = new ArrayList<>();
        }
        return mFriendChat;
    }

    protected ArrayList<ChatSessionBean> getNewChat() {
        if (mNewChat == null) {
            mNewChat = new ArrayList<>();
        }
        return mNewChat;
    }

    /**
     * The adapter is built once with the current activity and reused across updates;
     * getNewChatAdapter works the same way.
     */
    protected RecentChatAdapter getRecentChatAdapter() {
        if (mRecentChatAdapter == null) {
            mRecentChatAdapter = new RecentChatAdapter(getActivity());
        }
        return mRecentChatAdapter;
    }

    protected NewChatAdapter getNewChatAdapter() {
        if (mNewChatAdapter == null) {
            mNewChatAdapter = new NewChatAdapter(getActivity());
        }
        return mNewChatAdapter;
    }

    @Override
    public void updateUIText() {

    }

    private void initUIText() {
        setTextByServerKey(R.id.tvSearch, "chtlstandcntcts_txt_searchchathistory");
        setTextByServerKey(R.id.tvRecentChat, "chtlstandcntcts_txt_recentchat");
        setTextByServerKey(R.id.tvNewFriend, "chtlstandcntcts_txt_newfriend");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.llSearch) {
            Bundle bundle = new Bundle();
            // Search receives every session, or an empty list when none have been loaded.
            bundle.putSerializable("User", mAllFriends == null ? new ArrayList<>() : mAllFriends);
            gotoPager(SearchChatRecordFragment.class, bundle);
        } else if (id == R.id.ivLeft) {
            ((BaseHomeActivity) getActivity()).toPreviewFragment();
        } else if (id == R.id.ivRight) {
            ((BaseHomeActivity) getActivity()).toNextFragment();
        }

    }

    @Override
    public void onRefresh() {
        getData();
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void stopLoad() {
        if (getView() == null) {
            return;
        }
        RefreshSwipeMenuListView listView = (RefreshSwipeMenuListView) fv(R.id.listView);
        listView.complete();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This pairs with addChatListener in onViewCreated, so no callbacks arrive after the view
        // is destroyed.
        IChat.getInstance().removeChatListener(this);
    }

    @Override
    public void beginConnect() {

    }

    @Override
    public void connectSuccess() {

    }

    @Override
    public void disconnect() {


    }

    @Override
    public void connectFailure() {

    }

    @Override
    public void receiveMsg(final IMsg basicMessage) {
        if (getView() != null) {
            // The adapter updates are posted to the UI thread, while the broadcast check below
            // runs on the calling thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getNewChatAdapter().setUserLastMsg(basicMessage);
                    getRecentChatAdapter().setUserLastMsg(basicMessage);
                }
            });
            if (basicMessage.getMessageType() == IMsg.MES_TYPE.BROADCAST_MSG_TYPE) {
                BroadcastMessage broadcastMessage = (BroadcastMessage) basicMessage;
                // Broadcast types 2 and 4 mark the sender's session as unmatched.
                if (broadcastMessage.getBtype() == 2 || broadcastMessage.getBtype() == 4) {
                    resetChatSessionUnMatch(basicMessage.getsUID());
                }
            }

        }


    }

    @Override
    public void sendingMsg(IMsg message) {


    }

    @Override
    public void msgDownloading(IMsg message, int percent) {


    }

    @Override
    public void msgUploading(IMsg message, int percent) {

    }

    @Override
    public void offlineMsgRcvd(ArrayList<String> uids) {


    }


    @Override
    public void msgError(IMsg message) {


    }

    @Override
    public void msgSummeryChange(List<UserMsgSummery> userMsgs) {
        // Any change in message summaries triggers a full recompute from the chat store.
        updateChatList(null);

    }
}
