/*
 * Searches the user's chat sessions by contact name and by message content, and shows the matches
 * in two sections. onViewCreated splits the sessions passed under the "User" argument into a new
 * list and a recent list by getIsNew. It then starts a background reload through updateChatList,
 * which re-runs setSearchText on the UI thread with whatever is in the search box. setSearchText
 * fills the new-chat adapter from name matches, and fills the recent-chat adapter from name
 * matches plus the user ids returned by the chat-record search. Clicking a recent result opens
 * ChatFragment for that session, and operatorChatSession edits or drops a session in mAllFriends
 * before resetting the lists.
 */
package com.minetia.minni.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.minetia.minni.beans.ChatSessionBean;
import com.minetia.minni.chat.Interface.IChat;
import com.minetia.minni.chat.bean.BasicMessage;
import com.minetia.minni.chat.bean.IMsg;
import com.minetia.minni.chat.bean.UserMsgSummery;
import com.minetia.minni.chat.manager.CRabbitMQChat;
import com.minetia.minni.core.R;
import com.minetia.minni.interfaces.IDataChangeListener;
import com.minetia.minni.managers.DataManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SearchChatRecordFragment extends ChatListFragment implements IDataChangeListener {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search_chat_record;
    }

    @Override
    protected void onViewCreated(View rootView) {
        // Registering with both sources lets chat events and data changes reach this fragment
        // while it is shown.
        IChat.getInstance().addChatListener(this);
        DataManager.getInstance().addDataChangeListener(this);

        // The list passed under "User" is kept as mAllFriends and also split: sessions whose
        // getIsNew() is 1 go to the new-chat list, and all others go to the recent list. A null or
        // empty argument leaves both lists untouched.
        this.mAllFriends = (ArrayList<ChatSessionBean>) getArguments().getSerializable("User" );
        if (this.mAllFriends != null && !this.mAllFriends.isEmpty()) {
            for (ChatSessionBean chatSessionBean : this.mAllFriends) {
                if (chatSessionBean.getIsNew() == 1) {
                    getNewChat().add(chatSessionBean);
                } else {
                    getRecentChat().add(chatSessionBean);
                }
            }
        }

        final ListView listView = (ListView) fv(R.id.listView);
        initTopLayout();
        listView.setAdapter(getRecentChatAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                // Position 0 is ignored and the other positions are shifted down by one, so
                // tapping position 3 opens adapter item 2.
                if (i >= 1) {
                    ChatSessionBean item = (ChatSessionBean) SearchChatRecordFragment.this.getRecentChatAdapter().getItem(i - 1);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("User", item);
                    SearchChatRecordFragment.this.gotoPager(ChatFragment.class, bundle);
                }
            }
        });
        // Starts the background reload of last messages, and the recent adapter is then emptied so
        // no results show before any text is typed.
        updateChatList(null);
        getRecentChatAdapter().setDataList(null);
        initSearchEditText();
        setViewsOnClickListener(new int[]{R.id.tvCancel, R.id.ivClear});
        // Hides the section headers and top controls at start; setSearchText shows llTop and
        // tvRecentChat again only when their section has matches.
        setViewGone(R.id.llSearch, R.id.tv1, R.id.tv2, R.id.tvNewFriendNum, R.id.llTop, R.id.tvRecentChat);
    }

    private void initSearchEditText() {
        EditText etSearch = (EditText) getView().findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-runs the search with the full current text, so the results reflect
                // the whole query and not just the last keystroke.
                SearchChatRecordFragment.this.setSearchText(s.toString());
            }
        });
        etSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Key-down events for key codes 19 to 22 are consumed by returning true, so the
                // field does not pass them on; every other key or action returns false and gets
                // default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                            return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * The argument is ignored: the sessions' last messages are reloaded off the UI thread, then the
     * current search text is re-applied so results follow data changes.
     */
    public void updateChatList(List<UserMsgSummery> chatSessionReturnData) {
        // Nothing happens once the view is gone; the conversion runs on a worker thread, and the
        // activity is checked again because the fragment may be detached while the thread runs.
        if (getView() != null) {
            new Thread(new Runnable() {
                public void run() {
                    convertUserMsgSummeryToChatSession(null);
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // The view is checked again on the UI thread because it may have been
                            // destroyed between posting the runnable and running it.
                            if (getView() != null) {
                                SearchChatRecordFragment.this.setSearchText(SearchChatRecordFragment.this.getTextById(R.id.etSearch));
                            }
                        }
                    });
                }
            }).start();
        }
    }

    public void setSearchText(String matchText) {
        // Empty or null text clears both sections and hides their headers, so an empty box shows
        // no results.
        if (TextUtils.isEmpty(matchText)) {
            getNewChatAdapter().setDataList(null);
            getRecentChatAdapter().setDataList(null);
            fv(R.id.llTop).setVisibility(View.GONE);
            fv(R.id.tvRecentChat).setVisibility(View.GONE);
            return;
        }
        // Matching ignores case by upper-casing both sides: typing "ab" becomes "AB", which the
        // upper-cased nick "ABBY" contains.
        matchText = matchText.toUpperCase();
        ArrayList<ChatSessionBean> newChatList = new ArrayList<>();
        for (ChatSessionBean chatSessionBean : getNewChat()) {
            if (chatSessionBean.getUserInfo().getPinyinName().toUpperCase().contains(matchText) || chatSessionBean.getUserInfo().getNick().toUpperCase().contains(matchText)) {
                // Each new-chat match gets its most recent message fetched (limit 1) and stored on
                // its user info; a match with no messages is still listed.
                ArrayList<IMsg> chatList = IChat.getInstance().getPeerLastChatMsgList(chatSessionBean.getUserInfo().getUserId(), 1);
                if (chatList != null && chatList.size() > 0) {
                    chatSessionBean.getUserInfo().setLastMessage((BasicMessage) chatList.get(0));
                }
                newChatList.add(chatSessionBean);
            }
        }
        fv(R.id.llTop).setVisibility(newChatList.isEmpty() ? View.GONE : View.VISIBLE);
        getNewChatAdapter().setDataList(newChatList);

        ArrayList<ChatSessionBean> recentChatList = new ArrayList<>();
        // The chat-record search runs only when there are recent sessions. It receives the
        // upper-cased text and returns the user ids whose records match.
        if (!getRecentChat().isEmpty()) {
            ArrayList<Long> userIdList = CRabbitMQChat.getInstance().searchChatRecord(matchText);
            for (ChatSessionBean chatSessionBean2 : getRecentChat()) {
                // Only sessions without a cached last message are looked up, so a session that
                // already has one is not queried again here.
                if (chatSessionBean2.getUserInfo().getLastMessage() == null) {
                    ArrayList<IMsg> chatList2 = IChat.getInstance().getPeerLastChatMsgList(chatSessionBean2.getUserInfo().getUserId(), 1);
                    // Sessions without any message are left out of the results
                    if (chatList2 == null || chatList2.size() <= 0) {
                        continue;
                    }
                    chatSessionBean2.getUserInfo().setLastMessage((BasicMessage) chatList2.get(0));
                }
                // A recent session is included if its pinyin name or nick matches, or otherwise if
                // its user id is in userIdList. For example, a contact named "Tom" searched with
                // "HELLO" is listed only when the record search returned Tom's id.
                if (chatSessionBean2.getUserInfo().getPinyinName().toUpperCase().contains(matchText) || chatSessionBean2.getUserInfo().getNick().toUpperCase().contains(matchText)) {
                    recentChatList.add(chatSessionBean2);
                } else {
                    long targetId = chatSessionBean2.getUserInfo().getUserId();
                    Iterator<Long> it = userIdList.iterator();
                    // The scan stops at the first equal id, so duplicate ids in userIdList still
                    // add the session only once.
                    while (true) {
                        if (it.hasNext()) {
                            if (it.next().longValue() == targetId) {
                                recentChatList.add(chatSessionBean2);
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        }
        getRecentChatAdapter().setDataList(recentChatList);
        // The recent header is shown only when at least one session matched.
        fv(R.id.tvRecentChat).setVisibility(recentChatList.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void updateUIText() {
        // Adds the localized search hint and cancel label on top of the parent's text updates.
        super.updateUIText();
        ((EditText) getView().findViewById(R.id.etSearch)).setHint(getTextFromKey("chtlstandcntcts_txt_searchchathistory"));
        setTextByServerKey(R.id.tvCancel, "pblc_btn_cancel");
    }

    public void onClick(View view) {
        int id = view.getId();
        // Cancel leaves the page; the clear icon empties the box, which clears the results through
        // the text watcher.
        if (id == R.id.tvCancel) {
            goBack();
        } else if (id == R.id.ivClear) {
            ((EditText) getView().findViewById(R.id.etSearch)).setText("");
        }
    }

    public void needResearchMatchingUsers(long searchResId) {
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Removes the DataManager listener that onViewCreated registered, after the parent's
        // teardown.
        DataManager.getInstance().removeDataChangeListener(this);
    }

    @Override
    public void operatorChatSession(ChatSessionBean chatSessionTarget, int type) {
        if (this.mAllFriends != null && !this.mAllFriends.isEmpty()) {
            for (ChatSessionBean chatSession : this.mAllFriends) {
                if (chatSession.getTargetUser() == chatSessionTarget.getTargetUser()) {
                    if (type == 1) {
                        mAllFriends.remove(chatSession);
                    } else if (type == 2) {
                        if (chatSession.getSesseionType() == 2) {
                            chatSession.setSesseionType(1);
                        }
                        chatSession.setNeedLike(0);
                    }
                    resetChatSession();
                    // Returning right after the match ends the for-each loop, whose next step
                    // after a removal could throw ConcurrentModificationException.
                    return;
                }
            }
        }
    }
}
