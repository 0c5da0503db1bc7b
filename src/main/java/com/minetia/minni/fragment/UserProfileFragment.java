/*
 * Shows one user's full profile and lets the viewer like, dislike, report or send a gift to that
 * user. The user passed in the arguments is drawn at once. onRefresh then fetches a fresh copy
 * from the server, replaces mCurrentUser and redraws. Every server reply ends in
 * initButtonsByLikeStatus, which rebuilds the action buttons from the user's like status.
 * Successful like, dislike and report calls update that status locally and tell each registered
 * IDataChangeListener from DataManager, so other screens can refresh their matching lists and chat
 * sessions. Callbacks check getView() because replies can arrive after the view is gone.
 */
package com.minetia.minni.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.minetia.core.http.BasicResponse;
import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.ChatSessionBean;
import com.minetia.minni.chat.Interface.IChat;
import com.minetia.minni.chat.bean.BroadcastMessage;
import com.minetia.minni.core.R;
import com.minetia.minni.http.HttpMethods;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.interfaces.IDataChangeListener;
import com.minetia.minni.interfaces.OnHttpErrorListener;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.utils.Utils;
import com.minetia.minni.widget.MyDialogFragment;
import com.minetia.minni.widget.wenchao.cardstack.CardStack;

import java.util.ArrayList;

public class UserProfileFragment extends SearchMatchingFragment implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * The profile being shown. It starts as the "User" argument and is replaced by the server copy
     * after each successful refresh, so the actions below read the latest like status and gift
     * list from it.
     */
    private BasicUser mCurrentUser;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user_profile;
    }

    @Override
    protected void onViewCreated(View view) {
        // Without a user there is nothing to show, so the fragment leaves at once and skips all
        // the setup below.
        mCurrentUser = (BasicUser) getArguments().getSerializable("User");
        if(mCurrentUser == null) {
            goBack();
            return;
        }

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) fv(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The spinner is shown before the first fetch; the success and error callbacks in
        // onRefresh turn it off again.
        swipeRefreshLayout.setRefreshing(true);
        onRefresh();

        // Viewing your own profile is not recorded. For anyone else the view is reported to the
        // server, and the reply is ignored by the empty onNext.
        if(mCurrentUser.getUserId() != MemberShipManager.getInstance().getUserId()) {
            HttpMethods.getInstance().getViewed(mCurrentUser.getUserId(), new ProgressSubscriber<Object>(new SubscriberOnNextListener<Object>() {
                @Override
                public void onNext(Object o, long extra) {}
            }, getActivity(), false, ((BaseActivity)getActivity())));
        }

        // Draws the argument copy right away while the refresh is in flight, then sizes the first
        // photo and the scroll area to the full screen height in pixels.
        ViewHolder holder = initUserView(0, getView(), mCurrentUser);
        int height = ((BaseActivity)getActivity()).getDisplaymetrics().heightPixels;
        holder.ivFirstPic.getLayoutParams().height = height;
        holder.myScrollView.getLayoutParams().height = height;

        setViewsOnClickListener(new int[]{R.id.tvMatchRating, R.id.ivMore});
        // Action buttons start hidden so none can be used before the server's like status arrives;
        // initButtonsByLikeStatus shows the right ones later.
        setViewGone(R.id.ivDisLike, R.id.ivSendGift, R.id.ivPresent, R.id.ivLike, R.id.ivMore, R.id.tvReport);
    }

    /**
     * Rebuilds the action buttons from scratch: it hides them all, then shows groups by like
     * status. The first switch picks the like, dislike and gift buttons, and the second separately
     * adds More and Report. For example, status 1 shows gift, present, More and Report; status 3
     * shows only gift and present; status 6, set after a report, matches no case and leaves
     * everything hidden.
     */
    private void initButtonsByLikeStatus(BasicUser user) {
        // Called from network callbacks, so it returns early if the view has already been
        // destroyed.
        if(getView() == null) return;
        setViewGone(R.id.ivDisLike, R.id.ivSendGift, R.id.ivPresent, R.id.ivLike, R.id.ivMore, R.id.tvReport);
        // Your own profile never shows any action, whatever the status.
        if(mCurrentUser.getUserId() == MemberShipManager.getInstance().getUserId()) {
            return;
        }
        switch (user.getLikeStatus()) {
            case 0:
            case 2:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 12:
                setViewVisible(R.id.ivDisLike, R.id.ivSendGift, R.id.ivPresent, R.id.ivLike);
                break;
            case 1:
            case 3:
            case 10:
            case 13:
                setViewVisible(R.id.ivSendGift, R.id.ivPresent);
                break;
        }

        switch (user.getLikeStatus()) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 7:
            case 8:
                setViewVisible(R.id.ivMore, R.id.tvReport);
                break;
        }
    }

    @Override
    public void updateUIText() {
        setTextByServerKey(R.id.tvBack, "pblc_btn_back");
    }
    
    @Override
    public void onClick(View v) {

        int i = v.getId();
        // More and Report open a dialog whose three reason buttons carry the tags 1 to 3; the tag
        // of the tapped button is sent to the server as the report reason.
        if (i == R.id.ivMore || i == R.id.tvReport) {
            final MyDialogFragment dialogFragment = new MyDialogFragment();
            dialogFragment.setLayout(R.layout.layout_report);
            dialogFragment.setOnMyDialogListener(new MyDialogFragment.OnMyDialogListener() {
                @Override
                public void initView(View view) {
                    ((TextView) view.findViewById(R.id.tv1)).setText(getTextFromKey("pblc_btn_report"));
                    ((TextView) view.findViewById(R.id.tv2)).setText(getTextFromKey("pblc_txt_reportnote"));
                    TextView btn1 = (TextView) view.findViewById(R.id.btn1);
                    btn1.setTag(1);
                    btn1.setText(getTextFromKey("pblc_btn_stolenphoto"));
                    TextView btn2 = (TextView) view.findViewById(R.id.btn2);
                    btn2.setTag(2);
                    btn2.setText(getTextFromKey("pblc_btn_inappropriatecontent"));
                    TextView btn3 = (TextView) view.findViewById(R.id.btn3);
                    btn3.setTag(3);
                    btn3.setText(getTextFromKey("pblc_btn_spamscam"));
                    ((TextView) view.findViewById(R.id.btn4)).setText(getTextFromKey("pblc_btn_cancel"));
                    // All four buttons get click handling, but onViewClick below acts only on the
                    // first three.
                    dialogFragment.setDialogViewsOnClickListener(view, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4);
                }

                @Override
                public void onViewClick(int id) {
                    if (id == R.id.btn1 || id == R.id.btn2 || id == R.id.btn3) {
                        // Reads the reason back from the tag set in initView, so btn1 to btn3 must
                        // keep their Integer tags.
                        HttpMethods.getInstance().report((Integer)dialogFragment.getView().findViewById(id).getTag(), mCurrentUser.getUserId(), new ProgressSubscriber<Object>(new SubscriberOnNextListener<Object>() {
                            @Override
                            public void onNext(Object baseEntityResponse, long extra) {
                                Toast.makeText(getActivity(), getTextFromKey("pblc_txt_reportsuccessfullyttl"), Toast.LENGTH_SHORT).show();
                                // Status 6 matches no case in initButtonsByLikeStatus, so every
                                // action button disappears before the page closes.
                                mCurrentUser.setLikeStatus(6);
                                initButtonsByLikeStatus(mCurrentUser);
                                ArrayList<IDataChangeListener> dataChangeListeners = DataManager.getInstance().getDataChangeListener();
                                if(dataChangeListeners != null && !dataChangeListeners.isEmpty())
                                    for (IDataChangeListener listener : dataChangeListeners) {
                                        if(listener != null) {
                                            ChatSessionBean chatSessionBean = new ChatSessionBean();
                                            chatSessionBean.setTargetUser(mCurrentUser.getUserId());
                                            chatSessionBean.setUserInfo(mCurrentUser);
                                            // Listeners receive operation 1 for this user, the
                                            // same operation a dislike sends; the profile then
                                            // closes.
                                            listener.operatorChatSession(chatSessionBean, 1);
                                        }
                                    }
                                goBack();
                            }
                        }, getActivity(), (BaseActivity) getActivity()));
                    }
                }
            });
            dialogFragment.show(getFragmentManager(), "MyDialogFragment");
        }else if(i == R.id.ivLike) {
            // The first like ever tapped shows an explanation dialog and records the tap instead
            // of calling likeUser; later taps like at once. Dislike below follows the same pattern
            // with its own flag.
            if (!DataManager.getInstance().isFirstTapLike()) {
                showFirstOperatorDialog(CardStack.OperationType.LIKE, false, mCurrentUser);
                DataManager.getInstance().hadFirstTapLike();
            } else {
                likeUser(mCurrentUser);
            }
        } else if(i == R.id.ivDisLike) {
            if (!DataManager.getInstance().isFirstTapUnlike()) {
                showFirstOperatorDialog(CardStack.OperationType.DisLike, false, mCurrentUser);
                DataManager.getInstance().hadFirstTapUnlike();
            } else {
                disLikeUser(mCurrentUser);
            }
        } else if(i == R.id.ivSendGift || i == R.id.ivPresent) {
            ((BaseActivity) getActivity()).showSelectGiftView(mCurrentUser, this);
        } else if(i == R.id.tvMatchRating) {
            showIntroductionDialog(2);
        }
    }

    @Override
    protected void likeUser(final BasicUser user) {
        // The path depends on any existing chat session with this user, as reported by Utils. A
        // positive type means a session exists and the action confirms or likes through it. Zero
        // or below means a new like or session must be created. Type 2 sessions, like plain likes,
        // need the current user's isCanLike flag; otherwise the avatar warning page opens and
        // nothing is sent.
        final int friendSessionTypeInChatSession = Utils.getFriendSessionTypeInChatSession(user.getUserId());
        if(friendSessionTypeInChatSession > 0) {
            if(friendSessionTypeInChatSession == 2 && !DataManager.getInstance().getBasicCurUser().isCanLike()) {
                gotoPager(AvaterWarningFragment.class, null);
                return;
            }
            // Shared success handler for the session types. It tells listeners to search matches
            // again and to apply operation 2 to the chat session, marks status 1, redraws the
            // buttons and reports a pair success to the activity.
            ProgressSubscriber<BasicResponse> subscriber = new ProgressSubscriber<>(new SubscriberOnNextListener<Object>() {
                @Override
                public void onNext(Object o, long extra) {
                    ArrayList<IDataChangeListener> dataChangeListeners = DataManager.getInstance().getDataChangeListener();
                    if(dataChangeListeners != null && !dataChangeListeners.isEmpty())
                        for (IDataChangeListener listener : dataChangeListeners) {
                            if(listener != null) {
                                listener.needResearchMatchingUsers(user.getUserId());
                                ChatSessionBean chatSessionBean = new ChatSessionBean();
                                chatSessionBean.setTargetUser(user.getUserId());
                                chatSessionBean.setUserInfo(user);
                                listener.operatorChatSession(chatSessionBean, 2);
                            }
                        }
                    user.setLikeStatus(1);
                    initButtonsByLikeStatus(user);
                    ((BaseActivity) getActivity()).operatorPairSuccess(user.getUserId());
                }
            }, getActivity(), ((BaseActivity)getActivity()));
            // Type 3 confirms a Facebook session, type 4 confirms a mobile-contact session and
            // type 2 sends a normal like, all with the subscriber above.
            if(friendSessionTypeInChatSession == 3)
                HttpMethods.getInstance().comfirmFacebookChatSession(user.getUserId(), subscriber);
            else if(friendSessionTypeInChatSession == 4)
                HttpMethods.getInstance().comfirmMobileContactChatSession(user.getUserId(), subscriber);
            else if(friendSessionTypeInChatSession == 2) {
                HttpMethods.getInstance().like(user.getUserId(), user.getSource(), subscriber);
            }
        } else {
            // With no session yet, a Facebook friend or phone contact gets a new chat session
            // instead of a like, and this path does not check isCanLike.
            if(user.getIsfbFriend() == 1 || user.getIsmobileContact() == 1) {
                ProgressSubscriber<BasicResponse> subscriber = new ProgressSubscriber<BasicResponse>(new SubscriberOnNextListener<Integer>() {
                    @Override
                    public void onNext(Integer i, long extra) {
                        // Resets the stored can-like timestamp to 0 and marks status 3, which
                        // leaves only the gift buttons visible.
                        DataManager.getInstance().saveCanLikeTimeStamp(0);
                        user.setLikeStatus(3);
                        // Sends a type 5 broadcast over the chat connection, with the current user
                        // as sender and the target as receiver.
                        BroadcastMessage broadcastMessage = new BroadcastMessage();
                        broadcastMessage.setBtype(5);
                        broadcastMessage.setsUID(MemberShipManager.getInstance().getUserId());
                        broadcastMessage.setrUID(user.getUserId());
                        IChat.getInstance().sendMsg(broadcastMessage);
                        initButtonsByLikeStatus(user);
                        ArrayList<IDataChangeListener> dataChangeListeners = DataManager.getInstance().getDataChangeListener();
                        if (dataChangeListeners != null && !dataChangeListeners.isEmpty())
                            for (IDataChangeListener listener : dataChangeListeners) {
                                if (listener != null) {
                                    listener.needResearchMatchingUsers(user.getUserId());
                                    ChatSessionBean chatSessionBean = new ChatSessionBean();
                                    chatSessionBean.setTargetUser(user.getUserId());
                                    chatSessionBean.setUserInfo(user);
                                    listener.operatorChatSession(chatSessionBean, 2);
                                }
                            }
                    }
                }, getActivity(), (BaseActivity) getActivity());
                // Facebook friendship wins when the user is both a Facebook friend and a contact.
                if(user.getIsfbFriend() == 1)
                    HttpMethods.getInstance().addFacebookChatSession(user.getUserId(), subscriber);
                else
                    HttpMethods.getInstance().addMobileContactChatSession(user.getUserId(), subscriber);
            } else {
                // A plain like needs the isCanLike flag; without it the avatar warning page opens
                // and no request is made.
                if(!DataManager.getInstance().getBasicCurUser().isCanLike()) {
                    gotoPager(AvaterWarningFragment.class, null);
                    return;
                }
                HttpMethods.getInstance().like(user.getUserId(), user.getSource(), new ProgressSubscriber<Long>(new SubscriberOnNextListener<Long>() {
                    @Override
                    public void onNext(Long aLong, long extra) {
                        DataManager.getInstance().saveCanLikeTimeStamp(0);
                        user.setLikeStatus(3);
                        // The reply value decides the result. A value of 1 means the like
                        // completed a pair, so the status becomes 1 and the pair-success flow
                        // runs; any other value, or null, leaves status 3. For example, reply 1
                        // shows gift, present, More and Report, while reply 0 shows only gift and
                        // present.
                        if(aLong != null && aLong == 1) {
                            user.setLikeStatus(1);
                            ((BaseActivity) getActivity()).operatorPairSuccess(user.getUserId());
                        }
                        initButtonsByLikeStatus(user);
                        ArrayList<IDataChangeListener> dataChangeListeners = DataManager.getInstance().getDataChangeListener();
                        if (dataChangeListeners != null && !dataChangeListeners.isEmpty())
                            for (IDataChangeListener listener : dataChangeListeners) {
                                if (listener != null) {
                                    listener.needResearchMatchingUsers(user.getUserId());
                                    ChatSessionBean chatSessionBean = new ChatSessionBean();
                                    chatSessionBean.setTargetUser(user.getUserId());
                                    chatSessionBean.setUserInfo(user);
                                    listener.operatorChatSession(chatSessionBean, 2);
                                }
                            }
                    }
                }, getActivity(), (BaseActivity) getActivity()));
            }
        }
    }

    @Override
    protected void disLikeUser(final BasicUser user) {
        // Works on mCurrentUser throughout. Listeners are told to search again and to apply
        // operation 1 to the chat session before the view check, so other screens update even if
        // this page is already gone; only the local status change and closing need the view.
        ProgressSubscriber<BasicResponse> subscriber = new ProgressSubscriber<>(new SubscriberOnNextListener<Object>() {
            @Override
            public void onNext(Object o, long extra) {
                ArrayList<IDataChangeListener> dataChangeListeners = DataManager.getInstance().getDataChangeListener();
                if (dataChangeListeners != null && !dataChangeListeners.isEmpty())
                    for (IDataChangeListener listener : dataChangeListeners) {
                        if (listener != null) {
                            listener.needResearchMatchingUsers(mCurrentUser.getUserId());
                            ChatSessionBean chatSessionBean = new ChatSessionBean();
                            chatSessionBean.setTargetUser(mCurrentUser.getUserId());
                            chatSessionBean.setUserInfo(mCurrentUser);
                            listener.operatorChatSession(chatSessionBean, 1);
                        }
                    }
                if (getView() == null) return;
                // Status 4 would show the like and dislike buttons again, but the page closes
                // right after.
                mCurrentUser.setLikeStatus(4);
                initButtonsByLikeStatus(mCurrentUser);
                goBack();
            }
        }, getActivity(), (BaseActivity) getActivity());
        int friendSessionTypeInChatSession = Utils.getFriendSessionTypeInChatSession(mCurrentUser.getUserId());
        // For Facebook and mobile-contact sessions, deleting the session takes the place of the
        // unlike. Every other type, including zero, sends an unlike.
        if(friendSessionTypeInChatSession == 3)
            HttpMethods.getInstance().deleteFacebookChatSession(mCurrentUser.getUserId(), subscriber);
        else if(friendSessionTypeInChatSession == 4)
            HttpMethods.getInstance().deleteMobileContactChatSession(mCurrentUser.getUserId(), subscriber);
        else
            HttpMethods.getInstance().unlike(mCurrentUser.getUserId(), subscriber);
    }

    /**
     * Updates the page after a gift is sent. A missing gift list is first created and stored on
     * the user. The gift is put at the front so the newest shows first, and the gift grid is
     * redrawn. extra picks the new status: 0 gives 3 (gift buttons only), and any other value
     * gives 1.
     */
    public void addGift(int extra, String url) {
        ArrayList<BasicUser.ReceiveGift> gifts = mCurrentUser.getReceiveGifts();
        if(gifts == null) {
            gifts = new ArrayList<>();
            mCurrentUser.setReceiveGifts(gifts);
        }
        BasicUser.ReceiveGift g = new BasicUser.ReceiveGift();
        g.setResourceName(url);
        gifts.add(0, g);
        resetGiftView(mCurrentUser, (GridView) fv(R.id.giftGridView), (TextView) fv(R.id.tvNoGift), (TextView) fv(R.id.tvGift));
        mCurrentUser.setLikeStatus(extra == 0 ? 3 : 1);
        initButtonsByLikeStatus(mCurrentUser);
    }

    @Override
    public void onRefresh() {
        // Fetches the full user again. On success it replaces mCurrentUser, so later actions use
        // the server's like status. Both error callbacks stop the spinner and pass the error to
        // the activity. Each callback returns early when the view is gone, since the reply can
        // come after the page has closed.
        HttpMethods.getInstance().getUserInfo(1, mCurrentUser.getUserId(), new ProgressSubscriber<BasicUser>(new SubscriberOnNextListener<BasicUser>() {
            @Override
            public void onNext(BasicUser basicUser, long extra) {
                if (getView() == null) return;
                mCurrentUser = basicUser;
                initUserView(0, getView(), mCurrentUser);
                initButtonsByLikeStatus(mCurrentUser);
                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) fv(R.id.swipeRefreshLayout);
                swipeRefreshLayout.setRefreshing(false);
            }
        }, getActivity(), false, new OnHttpErrorListener() {
            @Override
            public void onConnectError(Throwable e) {
                if (getView() == null) return;
                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) fv(R.id.swipeRefreshLayout);
                swipeRefreshLayout.setRefreshing(false);
                ((BaseActivity) getActivity()).connectError(e);
            }

            @Override
            public void onServerError(String code, String message) {
                if (getView() == null) return;
                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) fv(R.id.swipeRefreshLayout);
                swipeRefreshLayout.setRefreshing(false);
                ((BaseActivity) getActivity()).serverError(code, message);
            }
        }));
    }
}
