/*
 * Runs a one-to-one chat screen: it loads the conversation with one peer from IChat, shows it in a
 * ListView through ChatAdapter, and sends text, GIF, picture and gift messages. Incoming messages,
 * delivery and read receipts and upload progress arrive through the IChatListener callbacks and
 * update the shared message list and adapter on the UI thread. Sessions of type 2 carry a 24-hour
 * countdown (tempExp) that is started by the first message or a dislike, ended by a like, and
 * closes the chat when it runs out. onViewCreated must run first: it reads the "User" session
 * argument, and resetChatFragment then registers the listeners that onDestroyView removes.
 */
package com.minetia.minni.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.minetia.core.JobDaddy.DaddyLook;
import com.minetia.core.JobDaddy.JobDaddy;
import com.minetia.core.JobDaddy.KittyJob;
import com.minetia.minni.BaseApplication;
import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.adapter.ChatAdapter;
import com.minetia.minni.adapter.GifAdapter;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.ChatSessionBean;
import com.minetia.minni.beans.GiftDefine;
import com.minetia.minni.chat.Interface.IChat;
import com.minetia.minni.chat.Interface.IChatListener;
import com.minetia.minni.chat.bean.BasicMessage;
import com.minetia.minni.chat.bean.BasicStatusMessage;
import com.minetia.minni.chat.bean.BroadcastMessage;
import com.minetia.minni.chat.bean.FileURLMessage;
import com.minetia.minni.chat.bean.IMsg;
import com.minetia.minni.chat.bean.TextMessage;
import com.minetia.minni.chat.bean.UserMsgSummery;
import com.minetia.minni.chat.bean.readIdsBean;
import com.minetia.minni.chat.manager.CRabbitMQChat;
import com.minetia.minni.core.R;
import com.minetia.minni.http.HttpMethods;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.interfaces.IDataChangeListener;
import com.minetia.minni.interfaces.OnHttpErrorListener;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.utils.Constants;
import com.minetia.minni.utils.Preferences;
import com.minetia.minni.utils.Utils;
import com.minetia.minni.widget.CustomViewPager;
import com.minetia.minni.widget.MyDialogFragment;
import com.minetia.minni.widget.ShowChatTimeView;
import com.minetia.minni.widget.ShowPicView;
import com.giphy.sdk.core.models.Image;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.network.api.CompletionHandler;
import com.giphy.sdk.core.network.api.GPHApi;
import com.giphy.sdk.core.network.api.GPHApiClient;
import com.giphy.sdk.core.network.response.ListMediaResponse;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers with three sources of callbacks: IChat for chat events, JobDaddy for job events (all
 * of which are ignored here), and DataManager for chat session changes made elsewhere.
 */
public class ChatFragment extends BaseFragment implements IChatListener, DaddyLook, IDataChangeListener {
    /**
     * Giphy client, created once by getGPHApi and reused for every trending or search request.
     */
    private GPHApi mClient;
    private BasicUser mMySelf;
    private BasicUser mChatUser;
    private ChatAdapter mChatAdapter;
    private ListView mListView;
    /**
     * Applied as an InputFilter.LengthFilter in resetChatFragment, so typed or pasted text longer
     * than 500 characters is cut to 500.
     */
    private static final int MAX_INPUT_LENGTH = 500;
    /**
     * Conversation shown on screen. Every send or receive path adds to this list and calls
     * mChatAdapter.addMessage together, and sortMsgsIfNeeded may replace the list object outright.
     */
    private ArrayList<IMsg> mMsgList;
    /**
     * The editor action, text watcher, resetGifByKeyWord and resetGifAdapter all check this value
     * so that GIF search work is skipped while in text mode.
     */
    private int mCurrentInputMsgType = 0;
    // 0 普通文字type input = 1 gif文字
    private GifAdapter mGifAdapter;
    /**
     * Time in ms of the last keystroke in GIF mode or the last GIF query sent; resetGifByKeyWord
     * compares the current time to it to throttle requests.
     */
    private long mUpFingerTime;
    /**
     * Session read from the "User" argument or handed to resetChatFragmentByChatSession; its
     * isNew, tempExp, needLike and session type fields drive the countdown and the first-message
     * requests.
     */
    private ChatSessionBean mChatSession;
    /**
     * Set true in resetChatFragment and false in onDestroyView. receiveMsg tests it both before
     * posting and inside the posted Runnable, because the view can be torn down between the two.
     */
    private boolean mIsHadChatListener;
    /**
     * Largest bottom edge the list has reached; onScroll compares the current bottom to it to
     * guess whether the soft keyboard is covering the list.
     */
    private int mMaxListViewBottom;
    private boolean mIsSoftKeyBoardShow;
    /**
     * At most one timer runs. Every path that makes a new one, swaps the session or destroys the
     * view cancels the old one first, so a stale onFinish cannot close the chat.
     */
    private CountDownTimer mCountDownTimer;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_chat;
    }

    @Override
    public Constants.PHONE_FRAGMENT_UI_POSITION getFragmentPhoneUIPostion() {
        return Constants.PHONE_FRAGMENT_UI_POSITION.PHONE_FRAGMENT_UI_ALONE_POSITION_THREE;
    }

    @Override
    public void updateUIText() {
        setTextByServerKey(R.id.tvTimeRemains, "cht_txt_chattimeremain");
        setTextByServerKey(R.id.tvTimeTip, "cht_txt_chattimeremaindes");
        setTextByServerKey(R.id.tvNoData, "cht_txt_gifnoresult");
    }

    /**
     * True while the fragment is resumed and shown. receiveMsg uses it to choose between readMsg
     * (peer sees it as read) and receivedMsg for new incoming text and gifts.
     */
    private boolean mIsScreenVisible;

    @Override
    public void onViewCreated(View view) {
        mCurrentInputMsgType = 0;
        mUpFingerTime = 0;
        final EditText editText = view.findViewById(R.id.etChat);
        editText.setHint(getTextFromKey("cht_txt_texthere"));
        editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // SEND only acts in text mode and SEARCH only in GIF mode, matching the IME action
                // that resetViewByCurrentInputType sets for each mode; any other combination
                // returns false and is left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        && mCurrentInputMsgType == 0) {
                    sendMessage();
                    return true;
                } else if (actionId == EditorInfo.IME_ACTION_SEARCH
                        && mCurrentInputMsgType == 1) {
                    String keyWord = getTextById(R.id.etChat);
                    resetGifByKeyWord(keyWord);
                    return true;
                }
                return false;
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Debounce for GIF search. Each edit stamps mUpFingerTime and posts a search one
                // second later. Typing at t=0 and t=400 ms: the first Runnable runs at 1000, sees
                // 1000-400=600 < 1000 and skips; the second runs at 1400, sees 1400-400=1000 and
                // searches. Only the last keystroke's search goes out.
                if (mCurrentInputMsgType == 1) {
                    //gif
                    mUpFingerTime = System.currentTimeMillis();
                    editText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resetGifByKeyWord(getTextById(R.id.etChat));
                        }
                    }, 1000);

                }
            }
        });

        ImageView gifImageView = view.findViewById(R.id.ivGif);
        gifImageView.setImageResource(R.drawable.chat_sendgift_gif);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEND);

        // The picture viewer and its progress bar start hidden; onPicClick shows them and a tap on
        // ivShowPic hides them again.
        view.findViewById(R.id.ivShowPic).setVisibility(View.GONE);
        view.findViewById(R.id.picDownloadBar).setVisibility(View.GONE);
        view.findViewById(R.id.tvUserOperation).setVisibility(View.GONE);
        // All of these taps end up in onClick. ivLike and ivDisLike are only wired later, in
        // initTempView, when the session needs a like.
        setViewsOnClickListener(new int[]{R.id.ivShowPic, R.id.ivGift, R.id.ivPush,
                R.id.ivCamera, R.id.ivGif, R.id.etChat, R.id.ivRight, R.id.tvTitle,
                R.id.disEnableView});
        mMySelf = DataManager.getInstance().getBasicCurUser();
        Bundle args = getArguments();
        // The arguments must hold a ChatSessionBean under "User"; a fragment created without
        // arguments fails here on the null Bundle.
        mChatSession = (ChatSessionBean) args.getSerializable("User");
        mChatUser = mChatSession.getUserInfo();
        // Here only the session type is checked before initTempView, which then branches on
        // needLike itself; resetChatFragmentByChatSession requires needLike == 1 as well.
        if (mChatSession.getSesseionType() == 2) {
            //初始化tempView
            initTempView();
        } else {
            setViewGone(R.id.tempView);
        }
        mIsScreenVisible = true;

        final CustomViewPager customViewPager = view.findViewById(R.id.customViewPager);
        // The pager's scroll limit takes 70 dp, converted to pixels for this screen by
        // Utils.dip2px.
        customViewPager.setScrollLimit(true, Utils.dip2px(getActivity(), 70));
        // The pager holds two fixed views, the message list and a transparent empty page. The
        // adapter only adds or removes them from the container and matches a page to its object by
        // identity.
        final ArrayList<View> viewList = new ArrayList<>();
        View pager1 = LayoutInflater.from(getActivity()).inflate(R.layout.chat_fragment_listview, null);
        viewList.add(pager1);
        View emptyPager2 = new View(getActivity());
        emptyPager2.setBackgroundColor(Color.TRANSPARENT);
        viewList.add(emptyPager2);
        customViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return viewList.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(viewList.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(viewList.get(position));
                return viewList.get(position);
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }
        });

        // The list view must be found before resetChatFragment runs, since that method sets the
        // adapter and scroll listener on mListView.
        mListView = pager1.findViewById(R.id.listView);
        resetChatFragment();
        // Lets DataManager deliver operatorChatSession calls here; removed again in onDestroyView.
        DataManager.getInstance().addDataChangeListener(this);
    }

    public long getChatUserId() {
        return mChatUser.getUserId();
    }

    /**
     * Reuses the open screen for another session. The old timer is cancelled first because its
     * onFinish reads mChatSession, which would then be the new session, and would remove it and
     * close the screen.
     */
    public void resetChatFragmentByChatSession(ChatSessionBean chatSession) {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        mChatSession = chatSession;
        mChatUser = mChatSession.getUserInfo();
        if (mChatSession.getSesseionType() == 2
        && mChatSession.getNeedLike() == 1) {
            initTempView();
        } else {
            setViewGone(R.id.tempView);
        }
        resetChatFragment();

    }

    /**
     * With needLike == 1 the like/dislike bar is shown; a new session or one with tempExp == 0
     * shows a full "24:00:00" without counting, otherwise the timer starts. With needLike != 1 the
     * bar is hidden but a running tempExp still counts down. getView() must be non-null when this
     * runs.
     */
    private void initTempView() {
        if (mChatSession.getNeedLike() == 1) {
            //收藏
            getView().findViewById(R.id.tempView).setVisibility(View.VISIBLE);
            setViewsOnClickListener(new int[]{R.id.ivLike, R.id.ivDisLike});
            // 1. 是新的 2. 没开始凭证

            if (mChatSession.getTempExp() == 0
                    || mChatSession.getIsNew() == 1) {
                //没开始计时
                setText(R.id.tvTime, "24:00:00");
            } else {
                startCountDown();
            }
        } else {
            //不需要收藏
            getView().findViewById(R.id.tempView).setVisibility(View.GONE);
            if (mChatSession.getTempExp() > 0) {
                startCountDown();
            }
        }
    }

    private void startCountDown() {
        // tempExp is an absolute server time in ms, so the time left is tempExp minus the current
        // server time; zero or negative means the session has already expired.
        long tempExp = mChatSession.getTempExp();
        long currentServerTime = Utils.getCurrentServerTime();
        long offset = tempExp - currentServerTime;
        if (offset > 0) {
            // Only one timer may run, so any earlier one is cancelled before a new one is made.
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
                mCountDownTimer = null;
            }
            mCountDownTimer = new CountDownTimer(offset, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Splits the ms left into hours, minutes and seconds, each formatted by
                    // Utils.getNewText. Example: 3,723,000 ms gives 3723 s, hour 1, 123 s left,
                    // minute 2, seconds 3. Above 24 hours the hour is capped at 24 and the minute
                    // set to 0, while the seconds are still taken from the remainder.
                    long totalSeconds = millisUntilFinished / 1000;
                    int hour = (int) (totalSeconds / 3600);
                    long leftSeconds = totalSeconds % 3600;
                    int minute = (int) (leftSeconds / 60);
                    if (hour > 24) {
                        hour = 24;
                        minute = 0;
                    }
                    int seconds = (int) (leftSeconds % 60);

                    setText(R.id.tvTime, Utils.getNewText(hour) + ":" + Utils.getNewText(minute) + ":"
                            + Utils.getNewText(seconds));
                }

                @Override
                public void onFinish() {
                    setText(R.id.tvTime, "00:00:00");
                    for (IChatListener listener : IChat.getInstance().getChatListeners()) {
                        if (listener instanceof ChatListFragment) {
                            ((ChatListFragment) listener).removeChatSesion(mChatSession);
                        }
                    }
                    goBack();
                }
            };
            mCountDownTimer.start();
            // Fills the label right after start with the same arithmetic as onTick, so the time
            // shows without waiting on the timer's first callback.
            long totalSeconds = offset / 1000;
            int hour = (int) (totalSeconds / 3600);
            long leftSeconds = totalSeconds % 3600;
            int minute = (int) (leftSeconds / 60);
            if (hour > 24) {
                hour = 24;
                minute = 0;
            }
            int seconds = (int) (leftSeconds % 60);
            setText(R.id.tvTime, Utils.getNewText(hour) + ":" + Utils.getNewText(minute) + ":"
                    + Utils.getNewText(seconds));
        } else {
            //移除fragment
            for (IChatListener listener : IChat.getInstance().getChatListeners()) {
                if (listener instanceof ChatListFragment) {
                    ((ChatListFragment) listener).removeChatSesion(mChatSession);
                }
            }
            goBack();
        }
    }

    /**
     * Resets the whole screen for mChatSession and is run again when offline messages for this
     * peer arrive or the session is switched. It clears every notification of the app, clears the
     * input, shows or hides the unmatch state, registers the listeners, reloads the recent history
     * from IChat, marks it read and builds a fresh adapter.
     */
    private void resetChatFragment() {
        NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        EditText editText = getView().findViewById(R.id.etChat);
        editText.setText("");

        TextView tvChatFriendStateChage = getView().findViewById(R.id.tvChatFriendStateChage);
        // An unmatched session shows the pending text formatted with the peer's nick and shows
        // disEnableView; a matched one hides both.
        if (mChatSession.isUnmatch()) {
            tvChatFriendStateChage.setVisibility(View.VISIBLE);
            tvChatFriendStateChage.setText(String.format(getTextFromKey("pblc_txt_pendingchat"),
                    mChatUser.getNick()));
            setViewVisible(R.id.disEnableView);

        } else {
            tvChatFriendStateChage.setVisibility(View.GONE);
            setViewGone(R.id.disEnableView);
        }
        hideKeyBoard();
        getView().setFocusableInTouchMode(true);
        getView().setFocusable(true);
        mIsScreenVisible = true;
        // Registration happens on each reset, not only on creation; onDestroyView removes both
        // listeners.
        IChat.getInstance().addChatListener(this);
        JobDaddy.getInstance().addObserver(this);
        mIsHadChatListener = true;

        String chatUserName = Utils.getUserNick(mChatUser);
        TextView tvTitle = (TextView) fv(R.id.tvTitle);
        tvTitle.setText(chatUserName);
        // Missing messages are requested from IChat before the local recent record list is read,
        // then the peer's messages are marked read.
        IChat.getInstance().detectMissingAndGetMsgs(mChatUser.getUserId());
        mMsgList = IChat.getInstance().getPeerRecentChatRecordList(mChatUser.getUserId());

        IChat.getInstance().readUserMsg(mChatUser.getUserId());
        markUserReadMsgs();

        // A new adapter replaces the old one on each reset; it is given both users so it can tell
        // sent from received rows.
        mChatAdapter = new ChatAdapter(getActivity());
        mChatAdapter.setChatUsers(mMySelf, mChatUser);
        mChatAdapter.setChatMsgs(mMsgList);
        mChatAdapter.setOnItemOperation(new ChatAdapter.OnItemOperation() {
            @Override
            public void onPicClick(IMsg msg) {
                ((BaseActivity) getActivity()).setScreenFull(true);
                String filePath = Preferences.getInstacne().getDownloadFilePathByName(msg.getfName());
                File existFile = new File(filePath);
                final ShowPicView imageView = getView().findViewById(R.id.ivShowPic);
                imageView.setTag(msg);
                imageView.setVisibility(View.VISIBLE);
                showOrHideSoftKey(false);
                final SimpleTarget target = new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
                        // Glide delivers the bitmap later, so the view may be gone by then; the
                        // bitmap is only set while the view still exists.
                        if (getView() != null) {
                            imageView.setImageBitmap(bitmap);
                            getView().findViewById(R.id.picDownloadBar).setVisibility(View.GONE);
                        }
                    }
                };
                if (!existFile.exists()) {
                    getView().findViewById(R.id.picDownloadBar).setVisibility(View.VISIBLE);
                    String firstUrl = "";
                    String secondUrl = "";
                    if (((BaseApplication) getActivity().getApplicationContext()).isChinaVersion()) {
                        firstUrl = DataManager.getInstance().getRmq_download_url_cn() + msg.getfName();
                        secondUrl = DataManager.getInstance().getRmq_download_url() + msg.getfName();
                    } else {
                        firstUrl = DataManager.getInstance().getRmq_download_url() + msg.getfName();
                        secondUrl = DataManager.getInstance().getRmq_download_url_cn() + msg.getfName();
                    }
                    Utils.loadImageTarget(BaseApplication.getAppContext(), existFile, firstUrl, secondUrl, DataManager.getInstance().getRmq_download_url() + msg.getfName(), target, imageView, getView().findViewById(R.id.picDownloadBar));
                } else {
                    Glide.with(BaseApplication.getAppContext()).load(Uri.fromFile(existFile))
                            .asBitmap().into(target);
                }
            }

            @Override
            public void onItemLongClick(IMsg msg) {
            }

            @Override
            public void onResendMsg(IMsg msg) {
                if (msg.getMessageType() == IMsg.MES_TYPE.GIFT_MSG_TYPE
                || Constants.isGiftMsg(msg.getText())) {
                    onResendGift(msg);
                } else {
                    IChat.getInstance().reSendMsg(msg);
                }

            }

            @Override
            public void onResendGift(final IMsg msg) {
                // The gift id is the text between the fixed markers, e.g.
                // "#MINNI-GIFT*{abc}*GIFT-MINNI#" gives "abc". The text must be at least as long
                // as both markers together, or substring throws StringIndexOutOfBoundsException.
                String msgId = msg.getText();
                final String giftId = msgId.substring("#MINNI-GIFT*{".length(), msgId.length() - "}*GIFT-MINNI#".length());
                final GiftDefine giftDefine = DataManager.getInstance().getBasicCurUser().getGiftDefineByGiftId(giftId);
                // A gift id the current user has no definition for is dropped without any message.
                if (giftDefine == null) {
                    return;
                }
                // The resend is free while the activity reports free gifts left for this id;
                // otherwise it costs the gift's coin price.
                int restFreeNum = ((BaseActivity) getActivity()).getRestFreeGiftNum(giftId);
                final int price;
                if (restFreeNum > 0) {
                    price = 0;
                } else {
                    price = giftDefine.getCoin();
                }
                // The balance is checked locally with the same error code the server uses in
                // onServerError below, so both paths show the same handling.
                if (DataManager.getInstance().getBasicCurUser().getMinniCoin() < price) {
                    ((BaseActivity) getActivity()).errorCodeDo("GB3306101", "");
                    return;
                }
                HttpMethods.getInstance().sendGift(msg.getMsgID(), price, msg.getrUID(),
                        mChatUser.getSource(), giftId, msg.getMsgID(), giftDefine.getScore(),
                        new ProgressSubscriber(new SubscriberOnNextListener<Integer>() {
                            @Override
                            public void onNext(Integer o, long random) {
                                // After the server accepts, the price (0 for a free gift) is taken
                                // from the local balance, one member gift is used up if the gift
                                // was free, and the user is saved. The chat message is then marked
                                // as sending and resent through IChat.
                                BasicUser myUserInfo = DataManager.getInstance().getBasicCurUser();
                                myUserInfo.setMinniCoin(myUserInfo.getMinniCoin() - price);
                                if (restFreeNum > 0) {
                                    if (myUserInfo.getMemberGift() != null) {
                                        BasicUser.MemberGift memberGift = myUserInfo.getMemberGift();
                                        memberGift.setGiftNum(memberGift.getGiftNum() - 1);
                                    }
                                }
                                DataManager.getInstance().saveMyUserInfo(myUserInfo);
                                msg.setSendStatus(IMsg.IMSG_SEND_STATUS.IMSG_SEND_STATUS_SENDING);
                                IChat.getInstance().reSendMsg(msg);
                                mChatAdapter.notifyDataSetChanged();
                                Toast.makeText(getActivity(), getTextFromKey("pblc_txt_giftsuccessfullysent"), Toast.LENGTH_LONG).show();
                            }
                        }, getActivity(), new OnHttpErrorListener() {
                    // Both failure paths leave the message as it was and only refresh the list, so
                    // its resend control stays on screen.
                    @Override
                    public void onConnectError(Throwable e) {
                        Toast.makeText(getActivity(), getTextFromKey("pblc_txt_giftsentfailed"), Toast.LENGTH_LONG).show();
                        mChatAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onServerError(String errorCode, String message) {
                        Toast.makeText(getActivity(), getTextFromKey("pblc_txt_giftsentfailed"), Toast.LENGTH_LONG).show();
                        if (errorCode.equals("GB3306101")) {
                            ((BaseActivity) getActivity()).errorCodeDo("GB3306101", "");
                        }
                        mChatAdapter.notifyDataSetChanged();
                    }
                }));
            }
        });
        mListView.setAdapter(mChatAdapter);
        ((ShowChatTimeView) getView().findViewById(R.id.showChatTimeView)).setListView(mListView);

        // Only peers with an id above 0 get the input bar. For others the bar is hidden and
        // resetUserFirstMsg runs at once with no message.
        if (mChatUser.getUserId() > 0) {
            setViewVisible(R.id.bottomView, R.id.line);
        } else {
            setViewGone(R.id.bottomView, R.id.line);
            resetUserFirstMsg(null);

        }
        onEditKeyListener(editText);
        // The filter is set again on each reset; this is where MAX_INPUT_LENGTH takes effect.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_INPUT_LENGTH)});
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                ((ShowChatTimeView) getView().findViewById(R.id.showChatTimeView)).setListView((ListView) view);
            }

            @Override
            public void onScroll(final AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // the list shrinking by more than 100px means the soft keyboard is showing
                if (view.getBottom() > mMaxListViewBottom) {
                    mMaxListViewBottom = view.getBottom();
                }
                // Example: the list has been 1800 px tall at most and is now 1100 px; the 700 px
                // gap is over 100, so the keyboard counts as shown and the push icon replaces the
                // camera, GIF and gift icons. The icons only change when the state flips.
                if (mMaxListViewBottom - view.getBottom() > 100) {
                    if (!mIsSoftKeyBoardShow) {
                        mIsSoftKeyBoardShow = true;
                        setViewVisible(R.id.ivPush);
                        setViewGone(R.id.ivCamera, R.id.ivGif, R.id.ivGift);
                    }
                } else {
                    if (mIsSoftKeyBoardShow) {
                        mIsSoftKeyBoardShow = false;
                        setViewGone(R.id.ivPush);
                        setViewVisible(R.id.ivCamera, R.id.ivGif, R.id.ivGift);

                    }
                }
            }
        });
        editText.setOnClickListener(this);
        // Scrolls to the last row once the rows exist, after 1000 ms for real peers and 50 ms
        // otherwise.
        mListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mChatAdapter == null) {
                    return;
                }
                mListView.setSelection(mChatAdapter.getCount());
            }
        }, mChatUser.getUserId() > 0 ? 1000 : 50);
    }

    /**
     * Empty or whitespace-only text is not sent. The message is added to the list and adapter
     * before IChat.sendMsg so it shows at once, then the list scrolls to the end, the box is
     * cleared and the first-message logic runs.
     */
    private void sendMessage() {
        if (mChatUser == null) {
            return;
        }
        EditText editText = (EditText) getView().findViewById(R.id.etChat);
        String text = editText.getText().toString();
        if (text == null || text.trim().length() == 0) {
            return;
        }
        BasicMessage msg = new TextMessage();
        msg.setsUID(mMySelf.getUserId());
        msg.setrUID(mChatUser.getUserId());
        msg.setText(text);

        mMsgList.add(msg);
        mChatAdapter.addMessage(msg);

        IChat.getInstance().sendMsg(msg);
        mListView.setSelection(mChatAdapter.getCount());
        editText.setText("");

        resetUserFirstMsg(msg);
    }

    /**
     * Tells the server the first message went out; on success every ChatListFragment marks the
     * session as no longer new. On a failure while the view still exists, isNew goes back to 1 so
     * the next send tries again.
     */
    private void firstMsg(final IMsg msg) {
        HttpMethods.getInstance().firstMsg(mChatUser.getUserId(), new ProgressSubscriber(new SubscriberOnNextListener() {
            @Override
            public void onNext(Object o, long random) {
                for (IChatListener listener : IChat.getInstance().getChatListeners()) {
                    if (listener instanceof ChatListFragment) {
                        ((ChatListFragment) listener).resetChatSessionNotNew(mChatSession);
                    }
                }
            }
        }, getActivity(), false, new OnHttpErrorListener() {
            @Override
            public void onConnectError(Throwable e) {
                if (getView() == null) {
                    return;
                }
                mChatSession.setIsNew(1);
                ((BaseActivity) getActivity()).onConnectError(e);
            }

            @Override
            public void onServerError(String errorCode, String message) {
                if (getView() == null) {
                    return;
                }
                mChatSession.setIsNew(1);
                ((BaseActivity) getActivity()).onServerError(errorCode, message);
            }
        }));
    }

    /**
     * Handles the first message of a session. isNew is cleared before the request so a quick
     * second send does not repeat it, and put back on failure. A type 2 session that needs a like
     * and has not started counting (tempExp == 0) first calls tryGift; on success tempExp becomes
     * server time plus 86,400,000 ms (24 h), then firstMsg and the countdown run.
     */
    private void resetUserFirstMsg(final IMsg msg) {
        if (mChatSession == null) {
            return;
        }
        if (mChatSession.getIsNew() == 1) {
            mChatSession.setIsNew(0);
            if (mChatSession.getSesseionType() == 2
                    && mChatSession.getNeedLike() == 1
                    && mChatSession.getTempExp() == 0) {
                //计时
                HttpMethods.getInstance().tryGift(mChatUser.getUserId(), new ProgressSubscriber(new SubscriberOnNextListener() {
                    @Override
                    public void onNext(Object o, long random) {
                        mChatSession.setTempExp(Utils.getCurrentServerTime()
                                + 86400000L);
                        firstMsg(msg);
                        startCountDown();
                    }
                }, getActivity(), false, new OnHttpErrorListener() {
                    @Override
                    public void onConnectError(Throwable e) {
                        if (getView() == null) {
                            return;
                        }
                        mChatSession.setIsNew(1);
                        ((BaseActivity) getActivity()).onConnectError(e);
                    }

                    @Override
                    public void onServerError(String errorCode, String message) {
                        if (getView() == null) {
                            return;
                        }
                        mChatSession.setIsNew(1);
                        ((BaseActivity) getActivity()).onServerError(errorCode, message);
                    }
                }));
            } else {
                firstMsg(msg);
            }

        } else {
            // An older session that still needs a like and has no tempExp also starts its 24-hour
            // countdown here on success. After a connection error tempExp is reset to 0 so the
            // next send tries again.
            if (mChatSession.getSesseionType() == 2
                    && mChatSession.getNeedLike() == 1
                    && mChatSession.getTempExp() == 0) {
                //计时
                HttpMethods.getInstance().tryGift(mChatUser.getUserId(), new ProgressSubscriber(new SubscriberOnNextListener() {
                    @Override
                    public void onNext(Object o, long random) {
                        mChatSession.setTempExp(Utils.getCurrentServerTime()
                                + 86400000L);
                        for (IChatListener listener : IChat.getInstance().getChatListeners()) {
                            if (listener instanceof ChatListFragment) {
                                ((ChatListFragment) listener).resetChatSessionNotNew(mChatSession);
                            }
                        }
                        startCountDown();
                    }
                }, getActivity(), false, new OnHttpErrorListener() {
                    @Override
                    public void onConnectError(Throwable e) {
                        mChatSession.setTempExp(0);
                        if (getView() == null) {
                            return;
                        }
                        ((BaseActivity) getActivity()).onConnectError(e);
                    }

                    @Override
                    public void onServerError(String errorCode, String message) {
                        if (getView() == null) {
                            return;
                        }
                        ((BaseActivity) getActivity()).onServerError(errorCode, message);
                    }
                }));
            }
        }
    }

    /**
     * Only acts on type 2 sessions or ones that need a like. A like turns type 2 into type 1,
     * clears needLike, hides the bar, stops the timer and moves the session to the recent list.
     * isLike false starts a 24-hour countdown only if none is running, so repeated calls do not
     * reset it.
     */
    private void changeChatSession(boolean isLike) {
        if (mChatSession == null) {
            return;
        }
        if (mChatSession.getSesseionType() == 2
                || mChatSession.getNeedLike() == 1) {

            if (isLike) {
                if (mChatSession.getSesseionType() == 2) {
                    mChatSession.setSesseionType(1);
                }
                mChatSession.setNeedLike(0);
                getView().findViewById(R.id.tempView).setVisibility(View.GONE);
                if (mCountDownTimer != null) {
                    mCountDownTimer.cancel();
                    mCountDownTimer = null;
                }
                for (IChatListener listener : IChat.getInstance().getChatListeners()) {
                    if (listener instanceof ChatListFragment) {
                        ((ChatListFragment) listener).changeChatSessionToRecent(mChatSession);
                    }
                }
            } else {
                if (mCountDownTimer == null) {
                    mChatSession.setTempExp(Utils.getCurrentServerTime()
                            + 86400000L);
                    startCountDown();
                }
            }

        }
    }

    /**
     * A String left in DataManager's object is taken as a picture path and sent, then cleared so
     * it is not sent again on the next resume. sendPicture is only reached from here.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (DataManager.getInstance().getObject() != null
                && DataManager.getInstance().getObject() instanceof String) {
            String path = (String) DataManager.getInstance().getObject();
            if (!TextUtils.isEmpty(path)) {
                sendPicture(path);
            }
            DataManager.getInstance().setObject(null);
        }
        mIsScreenVisible = true;
        getChatUserOfflineMsg();
        setListViewBottomDelay();
    }

    /**
     * Runs the hidden branch of onHiddenChanged so that pausing marks messages read and bumps
     * their readNum just like switching away does.
     */
    @Override
    public void onPause() {
        super.onPause();
        mIsScreenVisible = false;
        onHiddenChanged(true);
        hideKeyBoard();
    }

    /**
     * When the fragment is shown again after being hidden, the peer's messages are read again. If
     * the picture viewer is still open on a downloaded file whose receive status is below
     * read-confirm, that picture is sent a read receipt. The list is refreshed in either case.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (!mIsScreenVisible) {
                if (mChatUser != null) {
                    IChat.getInstance().readUserMsg(mChatUser.getUserId());
                }
                ShowPicView imageView = getView().findViewById(R.id.ivShowPic);
                if (imageView.getVisibility() == View.VISIBLE) {
                    IMsg msg = (IMsg) imageView.getTag();
                    String filePath = Preferences.getInstacne().getDownloadFilePathByName(msg.getfName());
                    File existFile = new File(filePath);
                    if (existFile.exists()
                            && msg.getRecvStatus().GetValues() < IMsg.IMSG_RECV_STATUS.IMSG_RECV_STATUS_RECV_READ_CONFIRM.GetValues()) {
                        IChat.getInstance().readMsg(msg);
                    }
                }
                mIsScreenVisible = true;


            }
            if (mChatAdapter != null) {
                mChatAdapter.notifyDataSetChanged();
            }

        } else {
            mIsScreenVisible = false;
            markUserReadMsgs();
            // 切换到其它的导航，将当前的msg的readnum加一
            if (mMsgList != null) {
                for (IMsg mm : mMsgList) {
                    BasicMessage msg = (BasicMessage) mm;
                    msg.setReadNum(msg.getReadNum() + 1);
                }
            }
        }
    }

    /**
     * Only an existing file is sent. Example: "/a/b/img1.jpg" gives fName "img1.jpg" and thumb
     * "img1_s.jpg"; a name without ".jpg" gets a thumb equal to fName. Unlike sendMessage, the
     * message goes to IChat before it is added to the list, and the list scrolls to the end after
     * one second.
     */
    private void sendPicture(String path) {
        EditText editText = (EditText) getView().findViewById(R.id.etChat);
        FileURLMessage msg = new FileURLMessage();
        msg.setsUID(mMySelf.getUserId());
        msg.setrUID(mChatUser.getUserId());

        File updateFile = new File(path);
        if (!updateFile.exists()) {
            return;
        } else {
            String[] paths = path.split("/");
            String fName = paths[paths.length - 1];
            msg.setfName(fName);
            msg.setThumb(fName.replace(".jpg", "_s.jpg"));
            msg.setfSize(updateFile.length());

            IChat.getInstance().sendMsg(msg);
            resetUserFirstMsg(msg);


            mMsgList.add(msg);
            mChatAdapter.addMessage(msg);
            editText.requestFocus();
            mListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mChatAdapter == null) {
                        return;
                    }
                    mListView.setSelection(mChatAdapter.getCount());
                }
            }, 1000);
        }
    }

    /**
     * Asks IChat once more to mark this peer's messages read; nothing happens before the session
     * is loaded.
     */
    public void markUserReadMsgs() {
        if (mChatUser != null) {
            IChat.getInstance().markUserReadMsgsOnceMore(mChatUser.getUserId());
        }
    }

    /**
     * Made once and reused. Picking a GIF switches back to text mode and sends the original GIF
     * URL as a text message. Its id becomes "gif_<width>_<height>_gif#<old id>", e.g. a 480×270
     * image gives "gif_480_270_gif#" followed by the id the new message already carried.
     */
    private GifAdapter getGifAdapter() {
        if (mGifAdapter == null) {
            mGifAdapter = new GifAdapter(getActivity());
            mGifAdapter.setOnItemClickListener(new GifAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Media media) {
                    mCurrentInputMsgType = 0;
                    resetViewByCurrentInputType();
                    Image image = media.getImages().getOriginal();
                    BasicMessage msg = new TextMessage();
                    msg.setsUID(mMySelf.getUserId());
                    msg.setrUID(mChatUser.getUserId());
                    msg.setText(image.getGifUrl());
                    msg.setMsgID(String.format("gif_%s_%s_gif#%s", String.valueOf(image.getWidth()), String.valueOf(image.getHeight()), msg.getMsgID()));

                    mMsgList.add(msg);
                    mChatAdapter.addMessage(msg);

                    IChat.getInstance().sendMsg(msg);

                    mListView.setSelection(mChatAdapter.getCount());
                    resetUserFirstMsg(msg);
                }
            });
        }
        return mGifAdapter;
    }

    /**
     * Applies mCurrentInputMsgType to the input row. Text mode hides the GIF panel, restores the
     * icons and the SEND action. GIF mode shows the cross icon, the search hint and the SEARCH
     * action.
     */
    private void resetViewByCurrentInputType() {
        EditText editText = (EditText) fv(R.id.etChat);
        hideKeyBoard();
        if (mCurrentInputMsgType == 0) {
            setViewGone(R.id.llGif);
            setViewGone(R.id.ivPush);
            setViewVisible(R.id.ivCamera, R.id.ivGif, R.id.ivGift);
            setImage(R.id.ivGif, R.drawable.chat_sendgift_gif);
            editText.setHint(getTextFromKey("cht_txt_texthere"));
            setViewGone(R.id.llGif, R.id.ivPush);
            editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setSingleLine(true);
            editText.setText("");
        } else {
            setImage(R.id.ivGif, R.drawable.chat_sendgift_gif_cross);
            editText.setHint(getTextFromKey("cht_txt_searchgif"));
            setViewGone(R.id.ivPush);
            editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setSingleLine(true);
            // setText("") fires the TextWatcher, which stamps mUpFingerTime and posts a delayed
            // search. So the immediate call below hits the one-second throttle, showing only the
            // loading bar, and the trending list arrives from the delayed call a second later.
            editText.setText("");
            resetGifByKeyWord("");
        }
    }

    /**
     * Does nothing in text mode. The first call gives the RecyclerView a horizontal layout and the
     * GIF adapter. Each call shows the panel and loading bar before the throttle check, so even a
     * skipped call leaves the loader visible until a later query answers.
     */
    private void resetGifByKeyWord(String keyWord) {
        if (mCurrentInputMsgType == 0) {
            return;
        }
        RecyclerView recyclerView = (RecyclerView) fv(R.id.recyclerView);
        if (recyclerView.getAdapter() == null) {
            LinearLayoutManager list = new LinearLayoutManager(getActivity());
            list.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerView.setLayoutManager(list);
            recyclerView.setAdapter(getGifAdapter());
        }
        setViewVisible(R.id.llGif);
        setViewGone(R.id.recyclerView, R.id.tvNoData);
        setViewVisible(R.id.gifLoadBar);
        ((RecyclerView) fv(R.id.recyclerView)).smoothScrollToPosition(0);
        // skip searches requested less than a second after the last one
        if (System.currentTimeMillis() - mUpFingerTime < 1000) {
            return;
        }
        // A blank keyword asks for 35 trending GIFs, anything else for 35 search results. The
        // error argument is not read; resetGifAdapter treats a null response as no results.
        mUpFingerTime = System.currentTimeMillis();
        if (TextUtils.isEmpty(keyWord.trim())) {
            getGPHApi().trending(MediaType.gif, 35, null, null, new CompletionHandler<ListMediaResponse>() {
                @Override
                public void onComplete(final ListMediaResponse listMediaResponse, final Throwable e) {
                    resetGifAdapter(listMediaResponse);
                }
            });
        } else {

            getGPHApi().search(keyWord, MediaType.gif, 35, null, null, null, new CompletionHandler<ListMediaResponse>() {
                @Override
                public void onComplete(final ListMediaResponse listMediaResponse, final Throwable e) {
                    resetGifAdapter(listMediaResponse);
                }
            });
        }
    }

    /**
     * Ignored once the view is gone or the user has returned to text mode. A null response clears
     * the adapter and shows "no result". An empty one shows "no result" but keeps the old data
     * hidden. Otherwise the new list is shown from the start.
     */
    private void resetGifAdapter(ListMediaResponse listMediaResponse) {
        if (getView() == null || mCurrentInputMsgType == 0) {
            return;
        }
        RecyclerView recyclerView = (RecyclerView) fv(R.id.recyclerView);
        setViewGone(R.id.gifLoadBar);
        if (listMediaResponse == null) {
            getGifAdapter().setDataList(null);
            recyclerView.setVisibility(View.GONE);
            setViewVisible(R.id.tvNoData);
        } else if (listMediaResponse.getData() == null
                || listMediaResponse.getData().isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            setViewVisible(R.id.tvNoData);
        } else {
            getGifAdapter().setDataList(listMediaResponse.getData());
            recyclerView.smoothScrollToPosition(0);
            recyclerView.setVisibility(View.VISIBLE);
            setViewGone(R.id.tvNoData);
        }
    }

    /**
     * Lazily builds one GPHApiClient and returns the same instance on later calls.
     */
    private GPHApi getGPHApi() {
        if (mClient == null) {
            mClient = new GPHApiClient("YOUR_GIPHY_API_KEY");
        }
        return mClient;
    }

    @Override
    public void onClick(View v) {
        if (getView() == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.tvTitle) {
            // The profile only opens for peers with an id above 0; showMoreInfoDialog's first
            // button reuses this check by clicking the title.
            if (mChatUser != null && mChatUser.getUserId() > 0) {
                // 查看userprofile
                Bundle data = new Bundle();
                data.putSerializable("User", mChatUser);
                gotoPager(UserProfileFragment.class, data);
            }

        } else if (id == R.id.ivShowPic) {
            ((BaseActivity) getActivity()).setScreenFull(false);
            v.setVisibility(View.GONE);
            getView().findViewById(R.id.picDownloadBar).setVisibility(View.GONE);
            ((ShowPicView) v).setImageBitmap(null);
        } else if (id == R.id.etChat) {
            setListViewBottomDelay();
            if (mIsSoftKeyBoardShow) {
                setViewVisible(R.id.ivPush);
                setViewGone(R.id.ivCamera, R.id.ivGif, R.id.ivGift);
            }

        } else if (id == R.id.ivCamera) {
            mCurrentInputMsgType = 0;
            resetViewByCurrentInputType();
            ((BaseActivity) getActivity()).showSelectPhotoTypeDialog(0);
        } else if (id == R.id.ivGif) {
            // Each tap toggles between text (0) and GIF (1) mode.
            if (mCurrentInputMsgType == 0) {
                mCurrentInputMsgType = 1;
            } else {
                mCurrentInputMsgType = 0;
            }
            resetViewByCurrentInputType();
        } else if (id == R.id.ivPush) {
            setViewGone(R.id.ivPush);
            setViewVisible(R.id.ivCamera, R.id.ivGif, R.id.ivGift);
        } else if (id == R.id.ivGift) {
            mCurrentInputMsgType = 0;
            resetViewByCurrentInputType();
            ((BaseActivity) getActivity()).showSelectGiftView(mChatUser, this);
        } else if (id == R.id.ivLike) {
            // Users who may not like are sent to AvaterWarningFragment instead. On a successful
            // like the session is converted, the pairing dialog shows and the activity is told to
            // refresh matching users.
            if (!DataManager.getInstance().getBasicCurUser().isCanLike()) {
                gotoPager(AvaterWarningFragment.class, null);
                return;
            }
            if (mChatSession != null) {
                HttpMethods.getInstance().like(mChatSession.getTargetUser(), mChatUser.getSource(), new ProgressSubscriber<>(new SubscriberOnNextListener() {
                    @Override
                    public void onNext(Object o, long random) {
                        if (getView() == null) {
                            return;
                        }
                        changeChatSession(true);
                        ((BaseActivity) getActivity()).showPairSuccessfulDialog(mChatSession);
                        ((BaseActivity) getActivity()).notifyNeedResearchMatchingUsers(mChatSession.getTargetUser());
                    }
                }, getActivity(), ((BaseActivity) getActivity())));
            }
        } else if (id == R.id.ivDisLike) {
            // After the server records the dislike, a broadcast of type 2 goes to the peer (the
            // same type that receiveMsg handles as an unmatch) and the chat is removed locally.
            HttpMethods.getInstance().unlike(mChatUser.getUserId(), new ProgressSubscriber<>(new SubscriberOnNextListener() {
                @Override
                public void onNext(Object o, long random) {
                    BroadcastMessage msg = new BroadcastMessage();
                    msg.setBtype(2);
                    msg.setsUID(MemberShipManager.getInstance().getUserId());
                    msg.setrUID(mChatUser.getUserId());
                    IChat.getInstance().sendMsg(msg);
                    removeChatUser();
                    ((BaseActivity) getActivity()).notifyNeedResearchMatchingUsers(mChatSession.getTargetUser());
                }
            }, getActivity(), ((BaseActivity) getActivity())));
        } else if (id == R.id.ivRight) {
            showMoreInfoDialog();
        }
    }

    /**
     * Adds a delivered gift like any sent message, runs the first-message logic and then treats
     * the gift as a like, turning a temporary session into a normal one.
     */
    public void afterSendGift(IMsg msg) {
        if (getView() == null) {
            return;
        }
        mMsgList.add(msg);
        mChatAdapter.addMessage(msg);
        setListViewBottomDelay();
        resetUserFirstMsg(msg);
        changeChatSession(true);
    }

    /**
     * The gift-failure status is set before the message goes to IChat.sendMsg, and the message is
     * still added to the list so it shows as failed.
     */
    public void sendGiftFailed(IMsg msg) {
        msg.resetSendStatus(IMsg.IMSG_SEND_STATUS.IMSG_SEND_STATUS_GIFT_SEND_FAILURE);
        IChat.getInstance().sendMsg(msg);
        mMsgList.add(msg);
        mChatAdapter.addMessage(msg);
        setListViewBottomDelay();
    }

    /**
     * Shows the more-options sheet. Its buttons are set up per peer type in initView and handled
     * in onViewClick.
     */
    private void showMoreInfoDialog() {
        MyDialogFragment moreInfoDialog = new MyDialogFragment();
        moreInfoDialog.setLayout(R.layout.layout_user_more_info);
        moreInfoDialog.setOnMyDialogListener(new MyDialogFragment.OnMyDialogListener() {
            @Override
            public void initView(View view) {
                // Users with id above 0 get the profile, unmatch and report actions. Others only
                // get a toggle for their notifications, based on whether their id is in the
                // current user's off list.
                if (mChatUser.getUserId() > 0L) {
                    ((TextView) view.findViewById(R.id.btn1)).setText(Utils.getTextFromKey("pblc_btn_viewprofile"));
                    ((TextView) view.findViewById(R.id.btn2)).setText(Utils.getTextFromKey("pblc_btn_unmatch"));
                    ((TextView) view.findViewById(R.id.btn3)).setText(Utils.getTextFromKey("pblc_btn_report"));
                } else {
                    view.findViewById(R.id.btn2).setVisibility(View.GONE);
                    view.findViewById(R.id.btn3).setVisibility(View.GONE);
                    ArrayList<Long> offPublicNoMsgs = DataManager.getInstance().getBasicCurUser().getOffPublicNoMessages();
                    if (offPublicNoMsgs != null && offPublicNoMsgs.contains(mChatUser.getUserId())) {
                        ((TextView) view.findViewById(R.id.btn1)).setText(Utils.getTextFromKey("cht_btn_turnonnotification"));
                    } else {
                        ((TextView) view.findViewById(R.id.btn1)).setText(Utils.getTextFromKey("cht_btn_turnoffnotification"));
                    }
                }

                ((TextView) view.findViewById(R.id.btn4)).setText(Utils.getTextFromKey("pblc_btn_cancel"));

                moreInfoDialog.setDialogViewsOnClickListener(view, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4);
            }

            @Override
            public void onViewClick(int viewId) {

                // For real peers btn1 opens the profile. For others it toggles this peer id in a
                // clone of the off list, e.g. [5, 9] becomes [5] for id 9 or [5, 9, 12] for id 12.
                // The user's own list is replaced only after the server accepts, so a failed
                // request leaves it unchanged.
                if (viewId == R.id.btn1) {
                    if (mChatUser.getUserId() > 0) {
                        getView().findViewById(R.id.tvTitle).performClick();
                    } else {
                        // 打开关闭通知
                        final BasicUser myUser = DataManager.getInstance().getBasicCurUser();
                        ArrayList<Long> offPublicNoMsgs = myUser.getOffPublicNoMessages();
                        if (offPublicNoMsgs == null) {
                            offPublicNoMsgs = new ArrayList<Long>();
                        }
                        // Working on a copy keeps the stored list as it was until the request
                        // succeeds.
                        final ArrayList<Long> tempList = (ArrayList<Long>) offPublicNoMsgs.clone();
                        if (tempList.contains(mChatUser.getUserId())) {
                            // A long argument cannot narrow to an int, so this resolves to
                            // remove(Object) and removes by value, not by index.
                            tempList.remove(mChatUser.getUserId());
                        } else {
                            // 否则的话新增到里面
                            tempList.add(mChatUser.getUserId());
                        }

                        HttpMethods.getInstance().offPublishNoMessage(tempList, new ProgressSubscriber<>(new SubscriberOnNextListener() {
                            @Override
                            public void onNext(Object o, long random) {
                                myUser.setOffPublicNoMessages(tempList);
                                DataManager.getInstance().saveMyUserInfo(myUser, true);
                            }
                        }, getActivity(), ((BaseActivity) getActivity())));
                    }
                } else if (viewId == R.id.btn2) {
                    showTwoBtnDialog(0);
                } else if (viewId == R.id.btn3) {
                    // 如果是聊天页面 ，打开report
                    showTwoBtnDialog(1);
                }
            }
        });
        moreInfoDialog.show(getFragmentManager(), "MyDialogFragment");
    }

    /**
     * type 0 asks to confirm an unmatch and type 1 a report. Only the OK button (btn2) acts;
     * cancel does nothing here.
     */
    private void showTwoBtnDialog(final int type) {
        MyDialogFragment twoBtnDialog = new MyDialogFragment();
        twoBtnDialog.setLayout(R.layout.layout_two_btn_dialog);
        twoBtnDialog.setOnMyDialogListener(new MyDialogFragment.OnMyDialogListener() {
            @Override
            public void initView(View view) {
                view.findViewById(R.id.tv1).setVisibility(View.GONE);
                if (type == 0) {
                    ((TextView) view.findViewById(R.id.tv2))
                            .setText(getTextFromKey("pblc_txt_unmatchconfirm"));
                } else if (type == 1) {
                    ((TextView) view.findViewById(R.id.tv2))
                            .setText(getTextFromKey("pblc_txt_reportconfirm"));
                }

                ((TextView) view.findViewById(R.id.btn1))
                        .setText(getTextFromKey("pblc_btn_cancel"));
                ((TextView) view.findViewById(R.id.btn2))
                        .setText(getTextFromKey("pblc_btn_ok"));
                twoBtnDialog.setDialogViewsOnClickListener(view, R.id.btn1, R.id.btn2);
            }

            @Override
            public void onViewClick(int viewId) {
                if (viewId == R.id.btn2) {
                    if (type == 0) {
                        // Deleting the session on the server is followed by the same type 2
                        // broadcast and local removal as a dislike.
                        HttpMethods.getInstance().deleteChatSession(mChatSession.getTargetUser(), new ProgressSubscriber(new SubscriberOnNextListener() {
                            @Override
                            public void onNext(Object o, long random) {
                                BroadcastMessage msg = new BroadcastMessage();
                                msg.setBtype(2);
                                msg.setsUID(MemberShipManager.getInstance().getUserId());
                                msg.setrUID(mChatUser.getUserId());
                                IChat.getInstance().sendMsg(msg);
                                removeChatUser();
                            }
                        }, getActivity(), ((BaseActivity) getActivity())));
                    } else if (type == 1) {
                        showReportDialog();
                    }
                }
            }
        });
        twoBtnDialog.show(getActivity().getSupportFragmentManager(), "MyDialogFragment");
    }

    /**
     * The three reason buttons carry report codes 1, 2 and 3 as tags, which onViewClick reads back
     * and sends with the peer; btn4 only cancels.
     */
    private void showReportDialog() {
        final MyDialogFragment reportDialog = new MyDialogFragment();
        reportDialog.setLayout(R.layout.layout_report);
        reportDialog.setOnMyDialogListener(new MyDialogFragment.OnMyDialogListener() {
            @Override
            public void initView(View view) {
                ((TextView) view.findViewById(R.id.tv1)).setText(getTextFromKey("pblc_btn_report"));
                ((TextView) view.findViewById(R.id.tv2)).setText(getTextFromKey("pblc_txt_reportnote"));


                ((TextView) view.findViewById(R.id.btn1)).setTag(1);
                ((TextView) view.findViewById(R.id.btn1)).setText(getTextFromKey("pblc_btn_stolenphoto"));
                ((TextView) view.findViewById(R.id.btn2)).setTag(2);
                ((TextView) view.findViewById(R.id.btn2)).setText(getTextFromKey("pblc_btn_inappropriatecontent"));
                ((TextView) view.findViewById(R.id.btn3)).setTag(3);
                ((TextView) view.findViewById(R.id.btn3)).setText(getTextFromKey("pblc_btn_spamscam"));

                ((TextView) view.findViewById(R.id.btn4)).setText(getTextFromKey("pblc_btn_cancel"));
                reportDialog.setDialogViewsOnClickListener(view, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4);
            }

            @Override
            public void onViewClick(int viewId) {
                if (viewId == R.id.btn1 || viewId == R.id.btn2 || viewId == R.id.btn3) {
                    HttpMethods.getInstance().report((Integer) reportDialog.getView().findViewById(viewId).getTag(), mChatSession.getTargetUser(), new ProgressSubscriber(new SubscriberOnNextListener() {
                                @Override
                                public void onNext(Object o, long random) {
                                    BroadcastMessage msg = new BroadcastMessage();
                                    msg.setBtype(2);
                                    msg.setsUID(MemberShipManager.getInstance().getUserId());
                                    msg.setrUID(mChatUser.getUserId());
                                    IChat.getInstance().sendMsg(msg);
                                    removeChatUser();
                                    // removeChatUser has already called goBack, so the toast only
                                    // shows if the view still exists.
                                    if (getView() == null) {
                                        return;
                                    }
                                    Toast.makeText(getActivity(), getTextFromKey("pblc_txt_reportsuccessfullyttl"), Toast.LENGTH_SHORT).show();
                                }
                            }, getActivity(), ((BaseActivity) getActivity())
                    ));
                }
            }
        });
        reportDialog.show(getFragmentManager(), "MyDialogFragment");
    }

    /**
     * Tells every other data change listener to drop the session (operate 1), then deletes the
     * peer's local message records and leaves. ChatFragment listeners are skipped because this
     * fragment is registered too, and its operatorChatSession would call removeChatUser again.
     */
    private void removeChatUser() {
        ArrayList<IDataChangeListener> listenerList = DataManager.getInstance().getDataChangeListener();
        if (listenerList != null && !listenerList.isEmpty()) {
            for (IDataChangeListener listener : listenerList) {
                if (listener != null && !(listener instanceof ChatFragment)) {
                    listener.operatorChatSession(mChatSession, 1);
                }
            }
        }
        ArrayList<Long> peerIDs = new ArrayList<Long>();
        peerIDs.add(mChatSession.getUserInfo().getUserId());
        IChat.getInstance().deleteMsgsRecordByUserIds(peerIDs, MemberShipManager.getInstance().getUserId(), MemberShipManager.getInstance().getToken());
        goBack();
    }

    @Override
    public void goBack() {
        if (fv(R.id.ivShowPic).getVisibility() == View.VISIBLE) {
            fv(R.id.ivShowPic).performClick();
            return;
        }
        super.goBack();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        IChat.getInstance().removeChatListener(this);
        JobDaddy.getInstance().removeObserver(this);
        mIsHadChatListener = false;
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        DataManager.getInstance().removeDataChangeListener(this);
    }

    /**
     * 点击返回，或者图像区域那么所有东西主动隐藏
     *
     * @param next true to show the soft keyboard, false to hide it
     */
    public void showOrHideSoftKey(boolean next) {
        if (getView() == null) {
            return;
        }
        // toggleSoftInput flips the keyboard instead of forcing it open; the list is scrolled to
        // the end 50 ms later to make up for the smaller space.
        if (next) {
            final EditText editText = (EditText) getView().findViewById(R.id.etChat);
            ((BaseActivity) getActivity()).getInputMethodManager().toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setListViewBottomDelay();
                }
            }, 50);
            editText.requestFocus();
        } else {
            // Hides the keyboard only when the input method manager reports itself active.
            boolean isOpen = ((BaseActivity) getActivity()).getInputMethodManager().isActive();
            if (isOpen) {
                final EditText editText = (EditText) getView().findViewById(R.id.etChat);
                ((BaseActivity) getActivity()).getInputMethodManager().
                        hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }

    /**
     * Waits 200 ms so new rows are laid out, then selects position getCount(), which puts the last
     * row in view.
     */
    private void setListViewBottomDelay() {
        if (getView() == null) {
            return;
        }
        mListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mChatAdapter == null) {
                    return;
                }
                mListView.setSelection(mChatAdapter.getCount());
            }
        }, 200);
    }

    @Override
    public void onBackKeyClick() {
        ShowPicView imageView = getView().findViewById(R.id.ivShowPic);
        if (imageView.getVisibility() == View.VISIBLE) {
            imageView.performClick();
            setListViewBottomDelay();
        } else {
            showOrHideSoftKey(false);
        }
    }

    /**
     * Linear scan from the newest message, returning on the first id match; false for an empty
     * list.
     */
    private boolean detectMsgIfAlreadyIn(IMsg msg) {
        for (int i = mMsgList.size() - 1; i >= 0; i--) {
            IMsg temp = mMsgList.get(i);
            if (temp.getMsgID().equals(msg.getMsgID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The connection callbacks are not used on this screen.
     */
    @Override
    public void beginConnect() {

    }

    @Override
    public void connectSuccess() {

    }

    @Override
    public void connectFailure() {

    }

    @Override
    public void disconnect() {

    }

    @Override
    public void offlineMsgRcvd(final ArrayList<String> finaleuserArr) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (finaleuserArr.contains(String.valueOf(mChatUser.getUserId()))) {
                    Log.i("ChatFragment", "offlineMsgRcvd msg111:" + String.valueOf(finaleuserArr));
                    resetChatFragment();
                }
            }
        });
    }

    @Override
    public void receiveMsg(final IMsg msg) {
        if (getView() == null || mChatAdapter == null
                || mChatUser == null || !mIsHadChatListener) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!mIsHadChatListener) {
                    return;
                }
                // A message counts as "mine" whenever its sender is not the peer.
                boolean isMine = false;
                if (mChatUser.getUserId() == msg.getsUID()) {
                    isMine = false;
                } else {
                    isMine = true;
                }

                // Typing and stop-typing notices are ignored.
                if (msg.getMessageType().GetValues() == (IMsg.MES_TYPE.TYPING_SEND_MSG_TYPE.GetValues())
                        || msg.getMessageType().GetValues() == (IMsg.MES_TYPE.STOP_TYPING_SEND_MSG_TYPE.GetValues())) {

                } else {
                    if (msg.getMessageType() == IMsg.MES_TYPE.TEXT_MSG_TYPE
                            || msg.getMessageType() == IMsg.MES_TYPE.IMAGE_MSG_TYPE
                            || msg.getMessageType() == IMsg.MES_TYPE.GIFT_MSG_TYPE
                            || msg.getMessageType().GetValues() == (IMsg.MES_TYPE.PUBLIC_NO_TEXT_MSG_TYPE.GetValues())
                            || msg.getMessageType().GetValues() == (IMsg.MES_TYPE.PUBLIC_NO_IMAGE_MSG_TYPE.GetValues())) {
                        // The user's own messages only get a received status. A peer message
                        // already in the list only gets its status updated. A new one also gets
                        // its status, then is inserted by sortMsgsIfNeeded, has its readIds
                        // applied and the list scrolls down.
                        if (isMine) {
                            // 我的发出的消息
                            IChat.getInstance().receivedMsg(msg);
                        } else {
                            // 对方发送过来的消息
                            if (detectMsgIfAlreadyIn(msg)) {
                                // Text and gifts are marked read while the screen is visible and
                                // only received otherwise; other content types are marked as
                                // receiving.
                                if (msg.getMessageType() == IMsg.MES_TYPE.TEXT_MSG_TYPE
                                        || msg.getMessageType() == IMsg.MES_TYPE.GIFT_MSG_TYPE) {
                                    if (mIsScreenVisible) {
                                        IChat.getInstance().readMsg(msg);
                                    } else {
                                        IChat.getInstance().receivedMsg(msg);
                                    }
                                } else {
                                    IChat.getInstance().receivingMsg(msg);
                                }
                            } else {
                                // For new messages, public text is treated like text and gifts,
                                // while images and public images are marked as receiving.
                                if (msg.getMessageType() == IMsg.MES_TYPE.TEXT_MSG_TYPE
                                        || msg.getMessageType() == IMsg.MES_TYPE.GIFT_MSG_TYPE
                                        || msg.getMessageType().GetValues() == (IMsg.MES_TYPE.PUBLIC_NO_TEXT_MSG_TYPE.GetValues())) {
                                    if (mIsScreenVisible) {
                                        IChat.getInstance().readMsg(msg);
                                    } else {
                                        IChat.getInstance().receivedMsg(msg);
                                    }
                                } else {
                                    IChat.getInstance().receivingMsg(msg);
                                }
                                sortMsgsIfNeeded(msg);
                                updateReadIds(msg);
                                setListViewBottomDelay();
                            }

                        }

                    } else if (msg.getMessageType() == IMsg.MES_TYPE.BROADCAST_MSG_TYPE) {
                        BroadcastMessage bmsg = (BroadcastMessage) msg;
                        int type = bmsg.getBtype();
                        // A broadcast of type 2 or 4 from this peer puts the chat into the pending
                        // state: the notice and disEnableView show, the input can no longer be
                        // focused by touch, the session is flagged unmatched and the keyboard
                        // closes.
                        if (getView() != null && (type == 2 || type == 4) && msg.getsUID() == mChatUser.getUserId()) {
                            //显示提示，进入等待状态
                            setViewVisible(R.id.disEnableView);
                            TextView tvChatFriendStateChage = getView().findViewById(R.id.tvChatFriendStateChage);
                            tvChatFriendStateChage.setVisibility(View.VISIBLE);
                            tvChatFriendStateChage.setText(String.format(getTextFromKey("pblc_txt_pendingchat"),
                                    mChatUser.getNick()));

                            //关闭键盘点击
                            getView().findViewById(R.id.etChat).setFocusableInTouchMode(false);
                            ((EditText) getView().findViewById(R.id.etChat)).setCursorVisible(false);
                            getView().setFocusableInTouchMode(true);
                            getView().setFocusable(true);
                            mChatSession.setUnmatch(true);
                            hideKeyBoard();
                        }
                    } else {
                        // Every other message type is cast to BasicStatusMessage and mapped to a
                        // send status for the message it confirms. A peer read-confirm also moves
                        // that message's receive status to read-confirm.
                        BasicStatusMessage smsg = (BasicStatusMessage) msg;
                        if (smsg.getMessageType().GetValues() == (IMsg.MES_TYPE.MSG_SEND_FAILED.GetValues())) {
                            updateMessageStatus(smsg, IMsg.IMSG_SEND_STATUS.IMSG_SEND_STATUS_SEND_FAILURE);
                        } else if (smsg.getMessageType().GetValues() == (IMsg.MES_TYPE.SEVR_CONFIRM_MSG_TYPE.GetValues())) {
                            updateMessageStatus(smsg, IMsg.IMSG_SEND_STATUS.IMSG_SEND_STATUS_SEND_SUCCESS);
                        } else if (smsg.getMessageType().GetValues() == (IMsg.MES_TYPE.PEER_RECV_MSG_TYPE.GetValues())) {
                            updateMessageStatus(smsg, IMsg.IMSG_SEND_STATUS.IMSG_SEND_STATUS_PEER_RECEIVED);
                        } else if (smsg.getMessageType().GetValues() == (IMsg.MES_TYPE.PEER_READ_MSG_TYPE.GetValues())) {
                            updateMessageStatus(smsg, IMsg.IMSG_SEND_STATUS.IMSG_SEND_STATUS_PEER_READ);
                        } else if (smsg.getMessageType().GetValues() == (IMsg.MES_TYPE.PEER_RCVD_READ_MSG_TYPE.GetValues())) {
                            IMsg msg = updateMessageStatus(smsg, IMsg.IMSG_SEND_STATUS.IMSG_SEND_STATUS_PEER_READ);
                            if (msg != null) {
                                msg.updateRecvStatus(IMsg.IMSG_RECV_STATUS.IMSG_RECV_STATUS_RECV_READ_CONFIRM);
                            }
                        }
                        // 还需要更新本地的状态
                        updateReadIds(msg);
                        mChatAdapter.notifyDataSetChanged();
                    }
                }
                ((ShowChatTimeView) getView().findViewById(R.id.showChatTimeView)).setListView(mListView);
            }
        });
    }

    /**
     * Real peers (id above 0) have their offline messages fetched on a new thread. Other ids fetch
     * public messages over HTTP, but only when getPublicNoMessageLoop returns true.
     */
    public void getChatUserOfflineMsg() {
        if (mChatUser != null) {
            if (mChatUser.getUserId() > 0) {
                // 获取消息
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ((CRabbitMQChat) CRabbitMQChat.getInstance()).getRabbitMQManager()
                                .getPeerOfflineMessage(mChatUser.getUserId(), null);
                    }
                }).start();
            } else {
                // 拉去公众号消息
                if (((CRabbitMQChat) CRabbitMQChat.getInstance()).getRabbitMQManager().getPublicNoMessageLoop(MemberShipManager.getInstance().getUserId())) {
                    ((CRabbitMQChat) CRabbitMQChat.getInstance()).getRabbitMQManager().httpGetPublicNoMessage(MemberShipManager.getInstance().getUserId());
                }

            }
        }
    }

    /**
     * If the incoming message is more than 300,000 ms (5 min) older by client time than the last
     * one shown, the whole list is reloaded from IChat and handed to the adapter, and the message
     * is not appended here. Example: last 1,000,000, incoming 600,000, gap 400,000, so reload.
     * Otherwise, or with an empty list, it is appended.
     */
    private void sortMsgsIfNeeded(IMsg msg) {
        if (!mMsgList.isEmpty()) {
            IMsg lastMsg = mMsgList.get(mMsgList.size() - 1);
            if ((((BasicMessage) lastMsg).getCliTime() - ((BasicMessage) msg).getCliTime() > 5 * 60 * 1000)) {
                mMsgList = IChat.getInstance().getPeerRecentChatRecordList(mChatUser.getUserId());
                mChatAdapter.setChatMsgs(mMsgList);
            } else {
                mMsgList.add(msg);
                mChatAdapter.addMessage(msg);
            }
        } else {
            mMsgList.add(msg);
            mChatAdapter.addMessage(msg);
        }
    }

    /**
     * readIds holds JSON with a receiver id and a comma-separated id list. Only when the receiver
     * is this peer are quotes stripped, e.g. "'12','13'" gives 12 and 13, and every listed message
     * whose sendSeqNum matches is set to peer-read. Any parse or null error is printed and
     * ignored.
     */
    private void updateReadIds(IMsg msg) {
        try {
            if (msg.getReadIds() != null && msg.getReadIds().length() > 0) {
                Gson gson = new Gson();
                readIdsBean bean = gson.fromJson(msg.getReadIds(), readIdsBean.class);
                if (bean == null) {
                    return;
                }
                if (bean.getrUID().equals(mChatUser.getUserId())) {
                    String ids = bean.getReadIds();
                    String[] idArr = ids.split(",");
                    if (idArr.length > 0) {
                        for (int j = mMsgList.size() - 1; j >= 0; j--) {
                            IMsg tempMsg = mMsgList.get(j);
                            for (int k = idArr.length - 1; k >= 0; k--) {
                                String id = idArr[k].replaceAll("'", "");
                                if (tempMsg.getSendSeqNum().equals(id)) {
                                    tempMsg.setSendStatus(IMsg.IMSG_SEND_STATUS.IMSG_SEND_STATUS_PEER_READ);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the first message whose id equals the confirmed id and raises its send status only
     * when the new GetValues() is higher, so a late receipt cannot lower it. Returns that message
     * even if unchanged, or null when there is no list, no status message or no match.
     */
    private IMsg updateMessageStatus(BasicStatusMessage smsg, IMsg.IMSG_SEND_STATUS status) {
        IMsg msg = null;
        if (mMsgList == null) {
            return null;
        }
        if (smsg != null) {
            for (int j = 0; j < mMsgList.size(); j++) {
                msg = mMsgList.get(j);
                String confirsMsgID = smsg.getConfirmMsgID();
                if (confirsMsgID.equals(msg.getMsgID())) {
                    if (msg.getSendStatus().GetValues() < status.GetValues()) {
                        msg.updateSendStatus(status);

                    }
                    return msg;
                }
            }
        }
        return null;
    }

    @Override
    public void sendingMsg(IMsg msg) {
    }

    @Override
    public void msgSummeryChange(List<UserMsgSummery> arrayList) {
    }

    @Override
    public void msgError(IMsg msg) {
    }

    @Override
    public void msgUploading(final IMsg msg, final int progress) {
        if (getView() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean updated = updateMsgStaus(msg, progress);
                if (updated && mChatAdapter != null) {
                    mChatAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void msgDownloading(IMsg msg, int progress) {
        updateMsgStaus(msg, progress);
    }

    /**
     * Sets progress on the first message with the same id and reports whether one was found.
     */
    private boolean updateMsgStaus(IMsg msg, int progress) {
        if (msg != null) {
            for (int j = 0; j < mMsgList.size(); j++) {
                IMsg omsg = mMsgList.get(j);
                if (msg.getMsgID().equals(omsg.getMsgID())) {
                    omsg.setProgress(progress);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onNewJobIn(KittyJob job) {
    }

    @Override
    public void onJobDone(KittyJob job) {
    }

    @Override
    public void onJobCancel(KittyJob job) {
    }

    @Override
    public void onOldJobRestore(List<KittyJob> jobs) {
    }

    @Override
    public void operatorChatSession(ChatSessionBean chatSession, int operate) {
        if (chatSession.getTargetUser() == mChatSession.getTargetUser()) {
            if (operate == 1) {
                removeChatUser();
            } else if (operate == 2) {
                changeChatSession(true);
            }
        }
    }

    @Override
    public void needResearchMatchingUsers(long userId) {

    }

}
