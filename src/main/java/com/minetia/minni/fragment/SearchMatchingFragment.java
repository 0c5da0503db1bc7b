/*
 * Shows nearby users as a swipeable card stack and turns each swipe or button tap into a like,
 * dislike, gift or report request. initView picks one of three panels (hidden profile, location
 * off, cards). getData loads users 20 at a time, and isHadSearchResult switches between the
 * searching or empty panel and the cards, which initLikeOrNotView binds to mUsers through a
 * listener and an adapter. mUsers is handed to the home activity with setSearchUsers and read back
 * with getSearchUsers, so cards survive view recreation, and onDestroyView trims the ones already
 * swiped. A fresh search needs mLastStartIndex at 0 and mFirstSearchBeginTime at -1, and every
 * caller of getData with start 0 sets both first.
 */
package com.minetia.minni.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minetia.core.http.BasicResponse;
import com.minetia.core.util.NetUtil;
import com.minetia.minni.BaseApplication;
import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.activity.BaseHomeActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.ChatSessionBean;
import com.minetia.minni.beans.GiftDefine;
import com.minetia.minni.beans.Picture;
import com.minetia.minni.beans.SearchLocationBean;
import com.minetia.minni.beans.SearchUserBean;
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
import com.minetia.minni.utils.Preferences;
import com.minetia.minni.utils.Utils;
import com.minetia.minni.widget.DiffuseView;
import com.minetia.minni.widget.InsPhotoView;
import com.minetia.minni.widget.MyDialogFragment;
import com.minetia.minni.widget.PagerDotView;
import com.minetia.minni.widget.RatioImageView;
import com.minetia.minni.widget.ShowPicView;
import com.minetia.minni.widget.guide.GuideManager;
import com.minetia.minni.widget.wenchao.cardstack.CardStack;
import com.minetia.minni.widget.wenchao.cardstack.MyScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 匹配搜索页(卡片滑动页)
 */
public class SearchMatchingFragment extends BaseFragment {

    /**
     * Start offset for the next page request. Each successful response sets it to that request's
     * start plus 20, so it reads 20 after the first page and 40 after the second, and a start of 0
     * always means a first-page search that replaces mUsers.
     */
    private int mLastStartIndex;//分页搜索，当前起始下标，

    /**
     * Time value returned with the first page. It is sent back as dateTime on every later page
     * request and reset to -1 together with mLastStartIndex whenever a search restarts.
     */
    private long mFirstSearchBeginTime;//首次搜索时服务器返回的时间

    /**
     * Guards getData against overlapping requests. Only a first-page request sets it, and success
     * or either error callback clears it, so while a first page loads every other getData call,
     * page requests included, is dropped.
     */
    private boolean mIsSearching;

    /**
     * True while mGpsMonitor is registered with the content resolver; it keeps register and
     * unregister calls paired across initView and onDestroyView.
     */
    private boolean mIsRegisterGPS;
    /**
     * Observer on the allowed location providers setting, registered only while location is off;
     * any change reruns initView(true).
     */
    private ContentObserver mGpsMonitor;

    /**
     * Users behind the cards: a card stack index is an index into this list, which is why every
     * listener callback first checks the index against its size. null means nothing is loaded.
     */
    private ArrayList<BasicUser> mUsers;

    /**
     * Upper bound passed to the photo fetch in getInsPhotos.
     */
    private static int SHOW_MAX_INS_PHOTO = 100;//显示的instagram里的照片的最大数量

    /**
     * Sort codes stored with saveSearchMatchingSort and sent unchanged as sortType; any stored
     * value other than 2 highlights the matching-score button in onViewCreated.
     */
    private int TYPE_SORT_BY_MATCHING = 1;//排序方式：匹配分数
    private int TYPE_SORT_BY_DISTANCE = 2;//排序方式：距离

    private boolean mIsHadResult = false;//是否有查询结果
    /**
     * Set by the like and dislike button handlers just before they drive the card stack, so the
     * like and disLike callbacks choose the tap wording of the first-time dialog rather than the
     * swipe wording; the callbacks and initView reset it to false.
     */
    private boolean mIsTapOperator;//true表示当前是否点击了likeOrUnlike按钮，否则就是卡片左右滑动
    /**
     * Indices of users disliked in an unbroken run, newest last and at most three. Any like, gift,
     * report or fresh search clears it, and the return button is enabled only while it holds
     * entries.
     */
    private ArrayList<Integer> mLastUserDisLikes;//记录当前DisLike用户的操作

    /**
     * Set by showFirstOperatorDialog and by likeUser when liking is blocked. While true the like
     * and disLike callbacks skip their last-card restart; after a confirmation dialog the
     * request's success callback in likeUser or disLikeUser restarts the search instead.
     */
    private boolean mIsNeedBack;//操作"第一次点赞或反感"弹框时，直接Back

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search_matching;
    }

    @Override
    protected void onViewCreated(View view) {
        // Resets per-view state: the fragment object can outlive its view, so a recreated view
        // starts with no search in flight, no undo history, the observer flag cleared and paging
        // from the first page. mUsers itself is replaced from the activity in initView.
        mIsSearching = false;
        getLastUserDisLikes().clear();
        mIsRegisterGPS = false;
        mIsHadResult = false;
        mFirstSearchBeginTime = -1l;
        mLastStartIndex = 0;
        // Routes the header, sort dropdown and settings controls to onClick.
        setViewsOnClickListener(R.id.ivLeft, R.id.llCenter, R.id.tvGoSetting,
                R.id.ivLeft2, R.id.llCenter2, R.id.rlSort, R.id.tvSortByLuck, R.id.tvSortByDistance, R.id.rlTop2);
        // Highlights whichever sort order was saved, so the dropdown matches the sortType getData
        // will send.
        if (DataManager.getInstance().getSearchMatchingSort() == TYPE_SORT_BY_DISTANCE) {
            resetSortBtn(fv(R.id.tvSortByDistance), fv(R.id.tvSortByLuck));
        } else {
            resetSortBtn(fv(R.id.tvSortByLuck), fv(R.id.tvSortByDistance));
        }

        initUIText();
        // Passing true lets the first visit start a search when the activity has no cached users.
        initView(true);
    }

    /**
     * @param needSearch 是否允许重新获取新数据
     */
    public void initView(boolean needSearch) {
        // Observer callbacks and card guards can call this after the view is gone, so it returns
        // without touching views.
        if (getView() == null)
            return;

        // Cleared here and set again only through isHadSearchResult, either directly below or once
        // getData answers.
        mIsHadResult = false;//清理状态

        BasicUser user = DataManager.getInstance().getBasicCurUser();
        Utils.loadUserAvater(DataManager.getInstance().getBasicCurUser(), (ImageView) fv(R.id.ivMyAvater), R.drawable.default_avatar);
        // A minniBlack of 0 with isShowInSearch false shows the hidden-card panel with its enable
        // button and makes no search; the list is emptied and dropped so old cards do not reappear
        // once discovery is enabled again.
        if (user.getMinniBlack() == 0 && !user.isShowInSearch()) {
            setViewVisible(R.id.rlHiddenCard);
            setViewGone(R.id.rlNotOpenGPS, R.id.rllikeOrNot);
            setViewsOnClickListener(R.id.btnStartFunction);
            if(mUsers != null)
                mUsers.clear();
            mUsers = null;
            return;
        }
        // With location on, the cards panel shows and users come from the activity cache. An empty
        // cache starts a first-page search when needSearch is true and otherwise shows the empty
        // state; reSearchUser passes false and starts its own search afterwards.
        if (Utils.isGPSOPen(getActivity())) {
            setViewVisible(R.id.rllikeOrNot);
            setViewGone(R.id.rlNotOpenGPS, R.id.rlHiddenCard);
            mUsers = ((BaseHomeActivity) getActivity()).getSearchUsers();
            if (mUsers == null || mUsers.isEmpty()) {
                if (needSearch) {//需要展示diffuse然后查询
                    mFirstSearchBeginTime = -1l;
                    mLastStartIndex = 0;
                    getData(DataManager.getInstance().getSearchMatchingSort(), 0, -1l);
                } else {
                    isHadSearchResult(false);//无查询结果
                }
            } else {//有查询结果
                isHadSearchResult(true);
            }
            // Tapping the own avatar on the searching panel retries a first-page search (see
            // onClick).
            setViewsOnClickListener(R.id.ivMyAvater);

            mIsTapOperator = false;
            // The observer only serves to notice location being switched on, so it is unregistered
            // as soon as initView sees it on.
            if (mIsRegisterGPS && mGpsMonitor != null) {
                getActivity().getContentResolver().unregisterContentObserver(mGpsMonitor);
            }
            mGpsMonitor = null;
            mIsRegisterGPS = false;
        } else {
            // With location off, the prompt panel replaces the cards and tapping tvTips opens the
            // system location settings; the list is dropped so cards come from a new search later.
            setViewVisible(R.id.rlNotOpenGPS);
            setViewGone(R.id.rllikeOrNot, R.id.rlHiddenCard);
            setViewsOnClickListener(R.id.tvTips);
            if(mUsers != null)
                mUsers.clear();
            mUsers = null;

            if (mGpsMonitor == null) {
                // With a null Handler, ContentObserver delivers onChange on a binder thread, so
                // initView is posted to the UI thread.
                mGpsMonitor = new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initView(true);
                            }
                        });
                    }
                };
            }

            // Registers at most once; the flag stops repeated initView calls from stacking
            // registrations of the same observer.
            if (!mIsRegisterGPS) {
                getActivity().getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), false, mGpsMonitor);
                mIsRegisterGPS = true;
            }

        }
    }

    /**
     * 赠送礼品
     */
    public void sendGift() {
        // The gift reaches the card stack only while the cards panel is visible; with the hidden
        // or location-off panel showing, the call does nothing.
        if (getView() == null)
            return;
        if (fv(R.id.rllikeOrNot).getVisibility() == View.VISIBLE) {
            CardStack cardStack = (CardStack) fv(R.id.cardStack);
            cardStack.sendGift();
        }
    }

    private void initLikeOrNotView() {
        // Called from isHadSearchResult(true) each time results arrive; it installs a fresh
        // listener and adapter over the current mUsers.
        if (getView() == null)
            return;

        if (mUsers == null)
            return;

        //标记第一个展现的卡片对应的用户为已查看
        if (((BaseHomeActivity) getActivity()).getCurrentItem() == 3
                && !mUsers.isEmpty()) {
            // The first card is reported as viewed here only while the home activity's current
            // item is 3; viewedCurrentUserOrSearch reports the top card in the other case.
            viewedUser(mUsers.get(0));
        }

        final CardStack cardStack = (CardStack) fv(R.id.cardStack);
        cardStack.setVisibility(View.VISIBLE);
        cardStack.setListener(new CardStack.CardEventListener() {

            @Override
            public boolean swipeEnd(CardStack.OperationType operationType, float distanceMoved) {
                // A swipe completes only beyond a third of the stack width; with integer division
                // a 900 px stack needs more than 300 px. Shorter swipes return false after both
                // overlays on the top card are hidden.
                boolean result = false;
                if (distanceMoved > (cardStack.getWidth() / 3)) {
                    result = true;
                }

                if (!result) {
                    if (cardStack.getChildCount() > 0) {
                        // The top card is the stack's last child; a top child without children has
                        // no bound content, so there is nothing to reset.
                        ViewGroup view = (ViewGroup) cardStack.getChildAt(cardStack.getChildCount() - 1);
                        if (view.getChildCount() == 0)
                            return false;
                        showLikeNopeIcon(view, null, 0);
                    }
                }

                return result;
            }

            @Override
            public boolean swipeStart(CardStack.OperationType operationType, float distanceMoved) {
                return false;
            }

            @Override
            public boolean swipeContinue(CardStack.OperationType operationType, float ratioX, float ratioY) {
                if (cardStack.getChildCount() > 0) {
                    ViewGroup view = (ViewGroup) cardStack.getChildAt(cardStack.getChildCount() - 1);
                    if (view.getChildCount() == 0)
                        return false;
                    // ratioX is scaled against the same one-third threshold and its sign dropped,
                    // since operationType already gives the direction: -150 on a 900 px stack
                    // gives |-150 * 3 / 900| = 0.5 opacity, and anything past 300 px is capped at
                    // 1.
                    ratioX = Math.abs(ratioX * 3 / cardStack.getWidth());
                    if (ratioX > 1)
                        ratioX = 1;
                    showLikeNopeIcon(view, operationType, ratioX);
                }
                return false;
            }

            @Override
            public void like(int index) {
                // An index past the end means mUsers was emptied or replaced while the stack still
                // held cards; initView(true) rebinds from the activity cache or a new search
                // instead of reading a missing user.
                if (mUsers.size() <= index) {
                    initView(true);
                    return;
                }

                // Cleared before the first-time check, which may set it again, so the restart
                // check below reacts only to this action's dialog.
                mIsNeedBack = false;
                //免费用户受限制
                if (DataManager.getInstance().getBasicCurUser().getMemberLevel() == 0) {
                    int likeNum = DataManager.getInstance().getLikeNum();
                    if (likeNum <= 0) {
                        long canLikeTimeStamp = DataManager.getInstance().getCanLikeTimeStamp();
                        if (canLikeTimeStamp > 0l) {//超出like限额
                            cardStack.undo();
                            ((BaseActivity) getActivity()).showBuyDialog(1, 0);
                            return;
                        }
                    } else {
                        DataManager.getInstance().saveLikeNum(likeNum - 1);
                    }
                }

                // When the stored flag for this gesture kind is not yet set, the confirmation
                // dialog replaces the direct like and the flag is recorded, so each kind asks
                // once; canceling the dialog undoes the card.
                if (mIsTapOperator) {//点击了like按钮
                    if (DataManager.getInstance().isFirstTapLike()) {
                        likeUser(mUsers.get(index));
                    } else {
                        showFirstOperatorDialog(CardStack.OperationType.LIKE, false, mUsers.get(index));
                        DataManager.getInstance().hadFirstTapLike();
                    }
                } else {
                    if (DataManager.getInstance().isFirstRightSlideLike()) {
                        likeUser(mUsers.get(index));
                    } else {
                        showFirstOperatorDialog(CardStack.OperationType.LIKE, true, mUsers.get(index));
                        DataManager.getInstance().hadFirstRightSlideLike();
                    }
                }
                mIsTapOperator = false;

                // A like ends any run of dislikes, so return cannot step back past it.
                getLastUserDisLikes().clear();
                // The card that is now on top is reported as viewed.
                if (index < mUsers.size() - 1) {
                    viewedUser(mUsers.get(index + 1));
                }

                // After the last card the list is cleared and a fresh first-page search starts,
                // unless a confirmation dialog is pending, in which case likeUser restarts once
                // the like succeeds.
                if(!mIsNeedBack && index == mUsers.size() - 1) {//是否需要重新加载数据
                    reSearchUser();
                }

                //是否需要重新加载新数据
                if (index == mUsers.size() - 4) {
                    getData(DataManager.getInstance().getSearchMatchingSort(), mLastStartIndex, mFirstSearchBeginTime);
                }

                //return不能返回上一个pair
                if (cardStack.getChildCount() > 0) {
                    ViewGroup view = (ViewGroup) cardStack.getChildAt(cardStack.getChildCount() - 1);
                    if (view.getChildCount() == 0)
                        return;

                    ImageView ivReturn = (ImageView) view.findViewById(R.id.ivReturn);
                    ivReturn.setImageResource(R.drawable.grey_matching_return);
                    ivReturn.setEnabled(false);
                }
            }

            @Override
            public void disLike(int index) {
                // Same stale-index guard as in like.
                if (mUsers.size() <= index) {
                    initView(true);
                    return;
                }

                // Dislikes have no quota check; the confirmation flow otherwise matches like, with
                // its own tap and swipe flags.
                mIsNeedBack = false;
                if (mIsTapOperator) {//点击了dislike按钮
                    if (DataManager.getInstance().isFirstTapUnlike()) {
                        disLikeUser(mUsers.get(index));
                    } else {
                        showFirstOperatorDialog(CardStack.OperationType.DisLike, false, mUsers.get(index));
                        DataManager.getInstance().hadFirstTapUnlike();
                    }
                } else {
                    if (DataManager.getInstance().isFirstLeftSlideUnlike()) {
                        disLikeUser(mUsers.get(index));
                    } else {
                        showFirstOperatorDialog(CardStack.OperationType.DisLike, true, mUsers.get(index));
                        DataManager.getInstance().hadFirstLeftSlideUnlike();
                    }
                }
                mIsTapOperator = false;

                // Keeps only the last three dislikes: with [4, 5, 6], disliking index 7 drops 4
                // and leaves [5, 6, 7], so return can step back at most three cards.
                while (getLastUserDisLikes().size() >= 3) {
                    getLastUserDisLikes().remove(0);
                }
                getLastUserDisLikes().add(index);

                if (index < mUsers.size() - 1) {
                    viewedUser(mUsers.get(index + 1));
                }

                // Same last-card restart and three-remaining prefetch as in like.
                if(!mIsNeedBack && index == mUsers.size() - 1) {
                    reSearchUser();
                }

                if (index == mUsers.size() - 4) {
                    getData(DataManager.getInstance().getSearchMatchingSort(), mLastStartIndex, mFirstSearchBeginTime);
                }

                //支持return上一pair
                if (cardStack.getChildCount() > 0) {
                    ViewGroup view = (ViewGroup) cardStack.getChildAt(cardStack.getChildCount() - 1);
                    if (view.getChildCount() == 0)
                        return;
                    // Return is enabled on the new top card so onClick can undo this dislike.
                    ImageView ivReturn = (ImageView) view.findViewById(R.id.ivReturn);
                    ivReturn.setImageResource(R.drawable.matching_return);
                    ivReturn.setEnabled(true);
                }
            }

            @Override
            public void sendGift(int index) {
                if (mUsers.size() <= index) {
                    initView(true);
                    return;
                }

                // Gifts and reports have no confirmation dialog, so the last card below restarts
                // the search without checking mIsNeedBack; like a like, they end the dislike run
                // and disable return.
                mIsNeedBack = false;
                getLastUserDisLikes().clear();

                if (index < mUsers.size() - 1) {
                    viewedUser(mUsers.get(index + 1));
                }

                if(index == mUsers.size() - 1) {//是否需要重新加载数据
                    reSearchUser();
                }

                //是否需要重新加载新数据
                if (index == mUsers.size() - 4) {
                    getData(DataManager.getInstance().getSearchMatchingSort(), mLastStartIndex, mFirstSearchBeginTime);
                }

                //return不能返回上一个pair
                if (cardStack.getChildCount() > 0) {
                    ViewGroup view = (ViewGroup) cardStack.getChildAt(cardStack.getChildCount() - 1);
                    if (view.getChildCount() == 0)
                        return;

                    ImageView ivReturn = (ImageView) view.findViewById(R.id.ivReturn);
                    ivReturn.setImageResource(R.drawable.grey_matching_return);
                    ivReturn.setEnabled(false);
                }
            }

            @Override
            public void report(int index) {
                if (mUsers.size() <= index) {
                    initView(true);
                    return;
                }

                // Same bookkeeping as a gift: the dislike run ends, the next card is marked
                // viewed, the last card restarts the search and three remaining cards prefetch a
                // page.
                mIsNeedBack = false;
                getLastUserDisLikes().clear();

                if (index < mUsers.size() - 1)
                    viewedUser(mUsers.get(index + 1));

                if(index == mUsers.size() - 1) {//是否需要重新加载数据
                    reSearchUser();
                }

                if (index == mUsers.size() - 4) {
                    getData(DataManager.getInstance().getSearchMatchingSort(), mLastStartIndex, mFirstSearchBeginTime);
                }

                //return不能返回上一个pair
                if (cardStack.getChildCount() > 0) {
                    ViewGroup view = (ViewGroup) cardStack.getChildAt(cardStack.getChildCount() - 1);
                    if (view.getChildCount() == 0)
                        return;

                    ImageView ivReturn = (ImageView) view.findViewById(R.id.ivReturn);
                    ivReturn.setImageResource(R.drawable.grey_matching_return);
                    ivReturn.setEnabled(false);
                }
            }

            @Override
            public void topCardTapped() {

            }

        });

        cardStack.setContentResource(R.layout.item_like_or_not);
        cardStack.setAdapter(new ArrayAdapter<BasicUser>(getActivity(), R.layout.item_like_or_not) {

            @Override
            public int getCount() {
                // The count reads mUsers on every call and is 0 while it is null.
                return mUsers == null ? 0 : mUsers.size();
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Same stale-index guard as the listener callbacks; the content view comes back
                // unbound.
                if (mUsers.size() <= position) {
                    initView(true);
                    return convertView;
                }

                // initUserView reads convertView's tag, so binding relies on the stack passing a
                // non-null content view, which is returned after binding.
                final BasicUser user = mUsers.get(position);
                final ViewHolder holder = initUserView(position, convertView, user);

                //设置ivReturn的背景色和点击效果
                if (position == 0 || getLastUserDisLikes().size() == 0) {
                    holder.ivReturn.setImageResource(R.drawable.grey_matching_return);
                    holder.ivReturn.setEnabled(false);
                } else {
                    holder.ivReturn.setImageResource(R.drawable.matching_return);
                    holder.ivReturn.setEnabled(true);
                }

                // Card height fills the stack less the stacked margins of the visible cards.
                // Before layout the stack height is 0, so the estimate starts from the display
                // height (statusBarHeight holds heightPixels) less 88 dp: a 1920 px display at
                // density 3 with a 10 px margin and 3 visible cards gives 1920 - 264 - 30 = 1626
                // px before padding.
                int height = 0;
                if (cardStack.getHeight() <= 0) {
                    int statusBarHeight = ((BaseActivity) getActivity()).getDisplaymetrics().heightPixels;
                    int bottomHeight = Utils.dip2px(getActivity(), 88);
                    int stackMargin = cardStack.getStackMargin() * cardStack.getVisibleCardNum();
                    height = statusBarHeight - bottomHeight - stackMargin - cardStack.getPaddingTop() - cardStack.getPaddingBottom();
                } else {
                    int stackMargin = cardStack.getStackMargin() * cardStack.getVisibleCardNum();
                    height = cardStack.getHeight() - stackMargin - cardStack.getPaddingTop() - cardStack.getPaddingBottom();
                }

                // First picture and scroll container share that height, so the first scroll page
                // of a card is exactly the picture.
                holder.ivFirstPic.getLayoutParams().height = height;
                holder.myScrollView.getLayoutParams().height = height;

                // A recycled card may keep a previous swipe's overlays, so both are reset to
                // hidden and transparent.
                holder.ivShowLike.setImageResource(R.drawable.matching_like_watermark);
                holder.ivShowNope.setImageResource(R.drawable.matching_skip_watermark);
                holder.ivShowLike.setAlpha(0.0f);
                holder.ivShowNope.setAlpha(0.0f);
                holder.ivShowLike.setVisibility(View.GONE);
                holder.ivShowNope.setVisibility(View.GONE);
                holder.myScrollView.scrollTo(0, 0);

                //重置myScrollView的位置
                holder.myScrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        holder.myScrollView.scrollTo(0, 0);
                    }
                }, 200);

                // The guide is scheduled only when the first card is bound and the home activity's
                // current item is 3.
                if (position == 0) {
                    if(((BaseHomeActivity) getActivity()).getCurrentItem() == 3) {
                        SearchMatchingFragment.this.getView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GuideManager.guideWithSearchMatchPage_010(SearchMatchingFragment.this);
                            }
                        }, 200);
                    }
                }
                return convertView;
            }

        });

    }

    /**
     * 左右滑动时，操作时是否展现喜欢与不喜欢
     *
     * @param type  null表示滑动到中间松手；Dislike表示左滑；其他表示右滑；
     * @param alpha
     */
    private void showLikeNopeIcon(View view, CardStack.OperationType type, float alpha) {

        // Alpha is clamped to 1. A null type hides and clears both overlays (a swipe released
        // short of the threshold); DisLike shows only the nope overlay, and every other type only
        // the like overlay, at the given alpha.
        if (alpha > 1) {
            alpha = 1;
        }

        ImageView ivShowLike = (ImageView) view.findViewById(R.id.ivShowLike);
        ImageView ivShowDislike = (ImageView) view.findViewById(R.id.ivShowNope);
        if (type == null) {
            ivShowLike.setVisibility(View.GONE);
            ivShowLike.setAlpha(0);
            ivShowDislike.setVisibility(View.GONE);
            ivShowDislike.setAlpha(0);
            return;
        }

        if (type == CardStack.OperationType.DisLike) {
            if (ivShowDislike.getVisibility() != View.VISIBLE) {
                ivShowDislike.setVisibility(View.VISIBLE);
            }

            ivShowLike.setAlpha(0);
            ivShowDislike.setAlpha(alpha);
        } else {
            if (ivShowLike.getVisibility() != View.VISIBLE) {
                ivShowLike.setVisibility(View.VISIBLE);
            }

            ivShowDislike.setAlpha(0);
            ivShowLike.setAlpha(alpha);
        }
    }

    /**
     * Cached child views of one card, stored as the card view's tag by initUserView so each
     * recycled card does its findViewById lookups only once.
     */
    public class ViewHolder {
        MyScrollView myScrollView;//所有信息的容器
        PagerDotView pagerDotView;//显示滑动的点

        ImageView ivFirstPic;//大图
        TextView tvUserName;
        TextView tvAge;//年龄
        LinearLayout llLevel;//会员等级

        TextView tvMatchRating, tvJob, tvCnstlltn;//工作
        ImageView ivShowLike, ivShowNope;//滑动时候被隐藏的图表

        TextView tvLocation, tvCity, tvDistance;//常驻和距离
        ImageView ivPresent;

        LinearLayout llOtherPics;//其他图片容器
        TextView tvTodayFortune, tvTodayFortuneValue, tvEducation, tvIntroduction, tvSchool,
                tvBio, tvStories, tvIns, tvGift, tvNoGift, tvReport;

        LinearLayout llStories;
        InsPhotoView insPhotoView;
        RelativeLayout llIns;
        GridView giftGridView;
        LinearLayout llLocation;

        ImageView ivReturn, ivLike, ivDislike, ivSendGift;
    }

    /**
     * 更新收到的单个用户item的view显示
     *
     * @param position
     * @param convertView
     * @param user
     */
    protected ViewHolder initUserView(final int position, View convertView, final BasicUser user) {
        ViewHolder holder;
        // A card view without a tag is new: its children are looked up once and cached in a holder
        // set as its tag.
        if (convertView.getTag() == null) {
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.myScrollView = (MyScrollView) fv(convertView, R.id.myScrollView);
            holder.pagerDotView = (PagerDotView) fv(convertView, R.id.pagerDotView);
            holder.ivFirstPic = (ImageView) fv(convertView, R.id.ivFirstPic);
            holder.tvUserName = (TextView) fv(convertView, R.id.tvUserName);
            holder.tvMatchRating = (TextView) fv(convertView, R.id.tvMatchRating);
            holder.tvAge = (TextView) fv(convertView, R.id.tvAge);
            holder.tvJob = (TextView) fv(convertView, R.id.tvJob);
            holder.ivShowLike = (ImageView) fv(convertView, R.id.ivShowLike);
            holder.ivShowNope = (ImageView) fv(convertView, R.id.ivShowNope);
            holder.llLevel = (LinearLayout) fv(convertView, R.id.llLevel);
            holder.tvTodayFortune = (TextView) fv(convertView, R.id.tvTodayFortune);
            holder.tvTodayFortuneValue = (TextView) fv(convertView, R.id.tvTodayFortuneValue);
            holder.tvEducation = (TextView) fv(convertView, R.id.tvEducation);
            holder.tvIntroduction = (TextView) fv(convertView, R.id.tvIntroduction);
            holder.tvSchool = (TextView) fv(convertView, R.id.tvSchool);

            holder.tvBio = (TextView) fv(convertView, R.id.tvBio);
            holder.llStories = (LinearLayout) fv(convertView, R.id.llStories);
            holder.tvStories = (TextView) fv(convertView, R.id.tvStories);
            holder.llIns = (RelativeLayout) fv(convertView, R.id.llIns);
            holder.tvIns = (TextView) fv(convertView, R.id.tvIns);
            holder.insPhotoView = (InsPhotoView) fv(convertView, R.id.insPhotoView);
            holder.llOtherPics = (LinearLayout) fv(convertView, R.id.llOtherPics);
            holder.tvGift = (TextView) fv(convertView, R.id.tvGift);
            holder.giftGridView = (GridView) fv(convertView, R.id.giftGridView);
            holder.tvNoGift = (TextView) fv(convertView, R.id.tvNoGift);
            holder.llLocation = (LinearLayout) fv(convertView, R.id.llLocation);
            holder.tvLocation = (TextView) fv(convertView, R.id.tvLocation);
            holder.tvCity = (TextView) fv(convertView, R.id.tvCity);
            holder.tvDistance = (TextView) fv(convertView, R.id.tvDistance);
            holder.ivReturn = (ImageView) fv(convertView, R.id.ivReturn);
            holder.ivLike = (ImageView) fv(convertView, R.id.ivLike);
            holder.ivDislike = (ImageView) fv(convertView, R.id.ivDisLike);
            holder.ivSendGift = (ImageView) fv(convertView, R.id.ivSendGift);
            holder.tvReport = (TextView) fv(convertView, R.id.tvReport);
            holder.ivPresent = (ImageView) fv(convertView, R.id.ivPresent);
            holder.tvCnstlltn = (TextView) fv(convertView, R.id.tvCnstlltn);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Click handlers are bound on every call; all route to onClick, which acts on the stack's
        // current index rather than on the bound position.
        setViewsOnClickListener(convertView, R.id.ivReturn, R.id.ivLike, R.id.ivDisLike, R.id.ivSendGift, R.id.ivPresent, R.id.tvReport);

        //用户头像
        Utils.loadUserAvater(user, holder.ivFirstPic, R.drawable.default_avatar);

        //对方隐藏了年龄，且是会员或认证用户时，不显示年龄
        boolean canShowAge = true;
        // Age is hidden only when the user turned it off and is a member or certified; a free,
        // uncertified user's age shows even with isShowAge false.
        if (!user.isShowAge()
                && (user.getMemberLevel() != 0 || user.getCertifiedUser() == 1))
            canShowAge = false;

        //星座
        if (user.getCnstellation() > 0) {
            holder.tvCnstlltn.setVisibility(View.VISIBLE);
            holder.tvCnstlltn.setText(getTextFromKey("cnstlltn_txt_" + user.getCnstellation()));
        } else {
            holder.tvCnstlltn.setVisibility(View.GONE);
        }

        if (canShowAge && !TextUtils.isEmpty(user.getBirthDate())) {//显示年龄
            setText(holder.tvAge, ", " + Utils.getCurrentAge(user.getBirthDate()));
        } else {
            setText(holder.tvAge, "");
        }

        //名字  会员等级
        Utils.setCertifiedUser(user, holder.tvUserName, Utils.getUserNick(user), holder.llLevel);
        // After 200 ms, once widths are measured, the name is capped to the room left on its row:
        // a 1000 px card with constellation 150, age 60, level 90 and 80 dp of margin at density
        // 2.5 (200 px) leaves 500, so a wider name is limited to 500 px.
        holder.tvUserName.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null)
                    return;

                int remainWidth = convertView.getWidth()
                        - holder.tvCnstlltn.getWidth()
                        - holder.tvAge.getWidth()
                        - holder.llLevel.getWidth()
                        - Utils.dip2px(getActivity(), 40 * 2);

                if (remainWidth < holder.tvUserName.getWidth()) {
                    holder.tvUserName.setMaxWidth(remainWidth);
                }
            }
        }, 200);

        //如何：%1 的匹配度
        int matchPercent = (int) Utils.getMatchScoreValue(user.getScore());
        // The score is converted to a whole percent and inserted into the localized template.
        setText(holder.tvMatchRating, String.format(getTextFromKey("hm_txt_howmatch"), matchPercent + "%"));

        //工作
        if (!TextUtils.isEmpty(user.getJob())) {
            holder.tvJob.setVisibility(View.VISIBLE);
            setText(holder.tvJob, user.getJob());
        } else {
            holder.tvJob.setVisibility(View.GONE);
            setText(holder.tvJob, "");
        }

        //大图
        holder.ivFirstPic.setTag(R.id.tag, user);
        // The user is read back from the view's tag on click, so the handler follows whichever
        // user was last bound to this recycled view; index 0 opens the large picture.
        holder.ivFirstPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserProfilePic((BasicUser) v.getTag(R.id.tag), 0);
            }
        });

        holder.tvTodayFortune.setText(getTextFromKey("srchmtch_txt_todaysluck"));
        double todayFortune = Utils.getTodayFortune(user);
        holder.tvTodayFortuneValue.setText(Utils.getScoreStrValue(todayFortune));

        // Dot pages start at three fixed pages; Instagram photos add one and each extra album
        // picture one more, so cached photos plus four valid pictures give 3 + 1 + 3 = 7. A later
        // background photo fetch adds its page through addTotalPage.
        int pageCount = 3;//至少有3个分页

        if (!TextUtils.isEmpty(user.getEducation())) {
            holder.tvEducation.setVisibility(View.VISIBLE);
            holder.tvEducation.setText(getTextFromKey("srchmtch_txt_education"));
            holder.tvSchool.setVisibility(View.VISIBLE);
            setText(holder.tvSchool, user.getEducation());
        } else {
            holder.tvEducation.setVisibility(View.GONE);
            holder.tvSchool.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(user.getDescription())) {
            holder.tvIntroduction.setVisibility(View.VISIBLE);
            holder.tvBio.setVisibility(View.VISIBLE);
            holder.tvIntroduction.setText(getTextFromKey("srchmtch_txt_introduction"));
            holder.tvBio.setText(user.getDescription());
        } else {
            holder.tvIntroduction.setVisibility(View.GONE);
            holder.tvBio.setVisibility(View.GONE);
        }

        //stories暂无
        holder.llStories.setVisibility(View.GONE);
        holder.tvStories.setText(getTextFromKey(""));

        holder.tvIns.setText(String.format(getTextFromKey("srchmtch_txt_pplins"), user.getNick()));
        // The position tag lets the background fetch in getInsPhotos discard its result once this
        // view has been rebound to another card.
        holder.insPhotoView.setTag(position);
        holder.llIns.setVisibility(View.GONE);
        // Photos already cached on the user show at once; otherwise they are fetched, and the
        // section stays hidden until they arrive. Without insInfo the section stays hidden.
        if (!TextUtils.isEmpty(user.getInsInfo())) {//ins

            final ArrayList<String> insPhotos = user.getInsPhotos();
            if (insPhotos != null && !insPhotos.isEmpty()) {
                pageCount++;
                holder.llIns.setVisibility(View.VISIBLE);
                holder.insPhotoView.setInsPhotos(insPhotos);
                holder.insPhotoView.setOnItemClickListener(new InsPhotoView.OnItemClickListener() {
                    @Override
                    public void onClick(int index, ArrayList<String> photos) {
                        showPhotos(index, photos);
                    }
                });
            } else {//异步获取ins照片
                getInsPhotos(user, holder.pagerDotView, holder.insPhotoView, position, holder.llIns);
            }

        }

        //其他相册
        pageCount += initUserPicture(user, holder.llOtherPics);

        //礼物
        resetGiftView(user, holder.giftGridView, holder.tvNoGift, holder.tvGift);

        holder.tvCity.setText("");
        holder.tvLocation.setText(getTextFromKey("srchmtch_txt_location"));
        holder.tvReport.setText(getTextFromKey("pblc_btn_report"));

        //会员隐藏了距离，或距离无效时，不显示距离
        if (user.getMemberLevel() != 0 && !user.isShowDistance() || user.getDistance() < 0) {
            holder.llLocation.setVisibility(View.GONE);
        } else {
            holder.llLocation.setVisibility(View.VISIBLE);
            holder.tvDistance.setText(String.valueOf(Utils.getDistanceStr(user.getDistance())));

            //显示城市
            if (user.getLatitude() != 0 && user.getLongitude() != 0) {
                ((BaseActivity) getActivity()).getOperator().getCityByLatLng(getActivity(),
                        user.getLatitude(), user.getLongitude(), holder.tvCity);
            }
        }

        // The present icon is restored to fully visible for the new card; onScroll hides or fades
        // it.
        holder.ivPresent.setVisibility(View.VISIBLE);
        holder.ivPresent.setAlpha(1);

        holder.pagerDotView.setTotalPage(pageCount);
        holder.pagerDotView.setCurrentPageIndex(0, 0);
        // Maps the scroll position to a dot page and a fraction within it. curY is the bottom edge
        // of the visible area, and height starts at the bottom of content child 0 and grows with
        // each counted page. Child 5 and hidden children are skipped, each visible child of child
        // 4 is a page, any visible child after 5 ends the walk using child 5's height as the page
        // height, and every other child is one page ending at its bottom.
        holder.myScrollView.setOnScrollListener(new MyScrollView.OnScrollListener() {
            @Override
            public void onScroll(int scrollY) {

                int curY = scrollY;
                curY += holder.myScrollView.getHeight();//显示区域底部的坐标

                int count = 0;
                ViewGroup parentView = (ViewGroup) holder.myScrollView.getChildAt(0);
                int childCount = parentView.getChildCount();
                int height = parentView.getChildAt(0).getBottom();
                for (int i = 1; i < childCount; i++) {

                    //跳过第5个子view
                    if (i == 5)
                        continue;

                    ViewGroup childView = (ViewGroup) parentView.getChildAt(i);
                    if (childView.getVisibility() != View.VISIBLE)
                        continue;
                    //按子view逐个分页
                    if (i == 4) {
                        // Each visible child of child 4 is one page; the fraction is how far curY
                        // is past that page's start, so curY 2300 with height 2000 and a 600 px
                        // child gives 0.5.
                        int giftPager = childView.getChildCount();
                        for (int j = 0; j < giftPager; j++) {
                            if (childView.getChildAt(j).getVisibility() != View.VISIBLE)
                                continue;

                            if (curY <= height + childView.getChildAt(j).getHeight()) {
                                holder.pagerDotView.setCurrentPageIndex(count, (curY - height) * 1.0f / childView.getChildAt(j).getHeight());
                                if (holder.ivSendGift.getVisibility() == View.GONE) {//不能送礼时，不显示present
                                    holder.ivPresent.setVisibility(View.GONE);
                                } else {
                                    holder.ivPresent.setVisibility(View.VISIBLE);
                                    holder.ivPresent.setAlpha(1);
                                }
                                return;
                            }
                            height += childView.getChildAt(j).getHeight();
                            count++;
                        }
                    } else if (i > 5) {
                        int pictureHeight = parentView.getChildAt(5).getHeight();
                        holder.pagerDotView.setCurrentPageIndex(count, (curY - height) * 1.0f / pictureHeight);

                        // Fades the present icon as child 8, read as the gift group, scrolls past.
                        // giftBottomDistanceTop is its first child's top inside it and
                        // giftBottomOverBottom how far curY lies below the group's top: with 40
                        // and 10 and a 60 px first child the alpha is (40 - 10) / 60 = 0.5, and
                        // beyond 40 the icon is hidden.
                        ViewGroup giftGroup = (ViewGroup) parentView.getChildAt(8);
                        int giftBottomDistanceTop = giftGroup.getChildAt(0).getTop();
                        int giftBottomOverBottom = curY - giftGroup.getTop();
                        if (giftBottomOverBottom > giftBottomDistanceTop) {//gift离开屏幕
                            holder.ivPresent.setVisibility(View.GONE);
                        } else if (holder.ivSendGift.getVisibility() == View.GONE) {//不能送礼时，不显示present
                            holder.ivPresent.setVisibility(View.GONE);
                        } else {
                            holder.ivPresent.setVisibility(View.VISIBLE);

                            float alpha = giftBottomDistanceTop - giftBottomOverBottom;
                            alpha = alpha * 1.0f / giftGroup.getChildAt(0).getHeight();
                            if (alpha > 1)
                                alpha = 1;
                            holder.ivPresent.setAlpha(alpha);
                        }
                        return;
                    } else {//前3个
                        // Other children count as one page each, ending at their bottom; the first
                        // one that contains curY reports the fraction.
                        if (curY <= childView.getBottom()) {
                            holder.pagerDotView.setCurrentPageIndex(count, (curY - height) * 1.0f / childView.getHeight());
                            return;
                        }

                        height = childView.getBottom();
                        count++;
                    }

                }

            }
        });

        return holder;
    }

    /**
     * 加载其他相册照片
     *
     * @param user
     * @param llOtherPics
     * @return
     */
    private int initUserPicture(BasicUser user, LinearLayout llOtherPics) {
        // Rows from a previous user are hidden first, since the container's children are reused
        // across bindings.
        int childCount = llOtherPics.getChildCount();
        for (int i = 0; i < childCount; i++) {
            llOtherPics.getChildAt(i).setVisibility(View.GONE);
        }

        // Null pictures and those without an image URL are dropped; showUserProfilePic filters the
        // same way, so indices stay aligned.
        ArrayList<Picture> userPics = user.getPicture();
        ArrayList<Picture> pictures = new ArrayList<>();
        if (userPics != null) {
            for (Picture pic : userPics) {
                if (pic == null || TextUtils.isEmpty(pic.getImage()))
                    continue;
                pictures.add(pic);
            }
        }

        // The first valid picture is the large card picture, so one or none leaves no extra pages.
        if (pictures.size() <= 1) {
            llOtherPics.setVisibility(View.GONE);
            return 0;//其他照片分页容量
        }

        pictures.remove(0);//去掉大图
        llOtherPics.setVisibility(View.VISIBLE);
        for (int i = 0, len = pictures.size(); i < len; i++) {
            View view;
            // Existing rows are reused and new ones inflated only when this user has more pictures
            // than the container has rows; rows past the count stay hidden.
            if (i < llOtherPics.getChildCount()) {
                view = llOtherPics.getChildAt(i);
                view.setVisibility(View.VISIBLE);
            } else {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_item_user_pic, null);
                llOtherPics.addView(view);
            }

            RatioImageView ivPic = (RatioImageView) view.findViewById(R.id.ivPic);
            ivPic.setTag(R.id.tag, user);
            // tag2 is the index in the filtered list that still includes the large picture: extra
            // picture i is element i + 1, the index showPhotos opens.
            ivPic.setTag(R.id.tag2, i + 1); //记录原来图片的位置，+1是为了去掉大图
            ivPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserProfilePic((BasicUser) v.getTag(R.id.tag), (Integer) v.getTag(R.id.tag2));
                }
            });

            // The aspect ratio comes from the pixcel JSON: a non-empty scale is used directly,
            // otherwise height / width, so width 1080 and height 1350 give 1.25. getString throws
            // JSONException for a missing key, and any such or parse failure falls back to 1:1.
            String pixcel = pictures.get(i).getPixcel();
            ivPic.setRatio(1);//默认1:1
            if (!TextUtils.isEmpty(pixcel)) {
                try {
                    JSONObject jsonObject = new JSONObject(pixcel);
                    String scale = jsonObject.getString("scale");
                    if (!TextUtils.isEmpty(scale)) {
                        ivPic.setRatio(Float.parseFloat(scale));
                    } else {
                        String width = jsonObject.getString("width");
                        String height = jsonObject.getString("height");

                        if (!TextUtils.isEmpty(width) && !TextUtils.isEmpty(height)) {
                            ivPic.setRatio(Float.parseFloat(height) / Float.parseFloat(width));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ivPic.setRatio(1);
                }
            }

            Utils.loadPicture(pictures.get(i), ivPic, R.drawable.default_avatar);
        }

        // Returned as the number of extra pages for the dot indicator.
        return pictures.size();
    }

    /**
     * 显示用户相册照片
     *
     * @param user
     */
    private void showUserProfilePic(BasicUser user, int position) {

        // Same filter as initUserPicture, so position 0 is the large picture and i + 1 the i-th
        // extra one; with no valid pictures nothing opens.
        ArrayList<Picture> userPics = user.getPicture();
        ArrayList<Picture> pictures = new ArrayList<>();
        if (userPics != null) {
            for (Picture pic : userPics) {
                if (pic == null || TextUtils.isEmpty(pic.getImage()))
                    continue;
                pictures.add(pic);
            }
        }

        if (pictures.isEmpty()) {
            return;
        }

        showPhotos(position, pictures);
    }

    /**
     * 获取图片
     */
    private void getInsPhotos(final BasicUser user,
                              final PagerDotView pagerDotView,
                              final InsPhotoView insPhotoView, final int position, final View llIns) {
        try {
            // insInfo is parsed for a token; without one nothing is fetched and the section stays
            // hidden, and a parse error is printed and swallowed.
            JSONObject jsonObject = new JSONObject(user.getInsInfo());
            final String accessToken = jsonObject.optString("token");
            if (!TextUtils.isEmpty(accessToken)) {

                // The network fetch runs on a new thread. Back on the UI thread the photos are
                // cached on the user, so later bindings skip the fetch, a dot page is added and
                // the section shown; results are dropped when the view is gone or the position tag
                // changed because the card was rebound.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final ArrayList<String> insPhotos = MemberShipManager.getInstance().getInstagram(getActivity()).getSharePhotosByAccessToken(accessToken, SHOW_MAX_INS_PHOTO);
                        if (getView() == null || insPhotoView == null || (int) (insPhotoView.getTag()) != position)
                            return;

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (insPhotos != null && !insPhotos.isEmpty()) {
                                    user.setInsPhotos(insPhotos);
                                    pagerDotView.addTotalPage();

                                    llIns.setVisibility(View.VISIBLE);
                                    insPhotoView.setInsPhotos(insPhotos);
                                    insPhotoView.setOnItemClickListener(new InsPhotoView.OnItemClickListener() {
                                        @Override
                                        public void onClick(int index, ArrayList<String> photos) {
                                            showPhotos(index, photos);
                                        }
                                    });
                                }
                            }
                        });

                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示用户的相册头像
     *
     * @param curIndex 当前照片在的位置
     * @param pictures
     */
    private <T> void showPhotos(int curIndex, final ArrayList<T> pictures) {
        ((BaseActivity) getActivity()).setScreenFull(true);

        // Opens a full-screen pager over the activity's rootView that stays until a picture is
        // tapped; it accepts both URL strings and Picture objects.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View rootView = inflater.inflate(R.layout.layout_show_pic, null);
        final ViewPager viewPager = (ViewPager) fv(rootView, R.id.showPhotoViewPager);

        final RelativeLayout mainLayout = (RelativeLayout) getActivity().findViewById(R.id.rootView);
        mainLayout.addView(rootView);

        final ArrayList<View> itemPhotoViews = new ArrayList<>();
        // Four page views are recycled by position modulo 4. At ViewPager's default offscreen
        // limit at most three pages are attached, so index 4 reuses the view of index 0 only after
        // index 0 has been removed.
        for (int i = 0; i < 4; i++) {
            itemPhotoViews.add(inflater.inflate(R.layout.item_show_picture, null));
        }

        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pictures.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int instance, Object object) {
                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int instance) {
                View view = itemPhotoViews.get(instance % 4);
                container.addView(view);
                loadPicByPos(rootView, itemPhotoViews.get(instance % 4), pictures.get(instance));
                return view;
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }
        });

        // Opens at the tapped index without animation.
        viewPager.setCurrentItem(curIndex, false);
    }

    /**
     * 加载当前的图片
     *
     * @param itemPhotoView
     * @param curIndex 当前的图片（图片地址或Picture）
     */
    private void loadPicByPos(final View rootView, final View itemPhotoView, Object curIndex) {

        ShowPicView ivShowPic = (ShowPicView) itemPhotoView.findViewById(R.id.ivShowPic);
        //放大的图
        ivShowPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the picture closes the viewer: the overlay is detached and full-screen
                // mode ends, and the visibility check keeps a second tap from removing it again.
                if (rootView.getVisibility() == View.VISIBLE) {
                    rootView.setVisibility(View.GONE);
                    ((ViewGroup) rootView.getParent()).removeView(rootView);
                    ((BaseActivity) getActivity()).setScreenFull(false);
                }
            }
        });

        // String items are image URLs, as the Instagram photo list supplies; anything else is cast
        // to Picture.
        if (curIndex instanceof String) {
            Utils.loadImage(BaseApplication.getAppContext(),  R.drawable.default_avatar, (String) curIndex, ivShowPic);
        } else {
            Utils.loadPicture((Picture) curIndex, ivShowPic, R.drawable.default_avatar);
        }
    }

    /**
     * 重置礼物控件
     */
    protected void resetGiftView(final BasicUser user, GridView giftGridView, TextView tvNoGift, TextView tvGift) {
        // The gift total sums all counts, so {a: 3, b: 2} shows "5"; null or empty counts show
        // "0".
        HashMap<String, Long> giftNums = user.getGiftNums();
        int totalNums = 0;
        if (giftNums != null && !giftNums.isEmpty()) {
            for (Map.Entry<String, Long> entry : giftNums.entrySet()) {
                totalNums += entry.getValue();
            }
        }
        tvGift.setText(String.valueOf(totalNums));

        // Received gifts fill one grid row 54 dp high with at most five icons; with none, the
        // no-gift text replaces the grid.
        if (user.getReceiveGifts() != null && !user.getReceiveGifts().isEmpty()) {
            giftGridView.setVisibility(View.VISIBLE);
            tvNoGift.setVisibility(View.GONE);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) giftGridView.getLayoutParams();
            layoutParams.height = Utils.dip2px(getActivity(), 54);
            giftGridView.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    if (user.getReceiveGifts() == null)
                        return 0;

                    int size = user.getReceiveGifts().size();
                    return size > 5 ? 5 : size;
                }

                @Override
                public Object getItem(int position) {
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.gift_item, null);
                    }

                    ImageView ivGift = (ImageView) convertView.findViewById(R.id.ivGift);
                    // Icons are looked up by resource name in the current user's gift definitions;
                    // an unknown gift shows the default image.
                    GiftDefine giftDefine = DataManager.getInstance().getBasicCurUser().getGiftDefineByGiftId(user.getReceiveGifts().get(position).getResourceName());
                    if (giftDefine == null) {
                        ivGift.setImageResource(R.drawable.default_avatar);
                    } else {
                        String gitUrl;
                        String tryUrl;
                        BaseApplication application = (BaseApplication) getActivity().getApplicationContext();
                        // Primary and fallback CDN order follows isChinaVersion, and getCdnURL is
                        // passed as the last URL in both cases.
                        if (application.isChinaVersion()) {
                            gitUrl = DataManager.getInstance().getCdnURL_cn() + giftDefine.getImg();
                            tryUrl = DataManager.getInstance().getCdnURL() + giftDefine.getImg();
                        } else {
                            gitUrl = DataManager.getInstance().getCdnURL() + giftDefine.getImg();
                            tryUrl = DataManager.getInstance().getCdnURL_cn() + giftDefine.getImg();
                        }
                        Utils.loadImage(BaseApplication.getAppContext(),  R.drawable.default_avatar, gitUrl, tryUrl, DataManager.getInstance().getCdnURL() + giftDefine.getImg(), ivGift);
                    }
                    return convertView;
                }
            });
        } else {
            giftGridView.setVisibility(View.GONE);
            tvNoGift.setVisibility(View.VISIBLE);
            tvNoGift.setText(getTextFromKey("usrprfl_txt_nogift"));
        }
    }

    /**
     * 展现用户第一次like或dislike的弹框
     *
     * @param operationType
     * @param isSlide true表示滑动操作，false表示点击按钮
     * @param user
     */
    protected void showFirstOperatorDialog(final CardStack.OperationType operationType, boolean isSlide, final BasicUser user) {
        // Marks a pending confirmation so the card callback skips its last-card restart; likeUser
        // and disLikeUser read the flag and restart after the server answers.
        mIsNeedBack = true;
        String title, message,positiveText,negativeText;
        negativeText = getTextFromKey("pblc_btn_cancel");
        String nick = Utils.getUserNick(user);
        if (operationType == CardStack.OperationType.LIKE) {
            title = getTextFromKey("pblc_txt_like");
            if(isSlide) {//右滑进行喜欢操作
                message = String.format(getTextFromKey("pblc_txt_liketxt"), nick);
            } else {
                message = String.format(getTextFromKey("pblc_txt_tapliketxt"), nick);
            }
            positiveText = getTextFromKey("pblc_btn_like");
        } else {
            title = getTextFromKey("pblc_ttl_notinterested");
            if(isSlide) {//左滑进行反感操作
                message = String.format(getTextFromKey("pblc_ttl_notinterestedtxt"), nick);
                DataManager.getInstance().hadFirstLeftSlideUnlike();
            } else {
                message = String.format(getTextFromKey("pblc_txt_tapnotinterestedtxt"), nick);
                DataManager.getInstance().hadFirstTapUnlike();
            }
            positiveText = getTextFromKey("pblc_btn_notinterested");
        }

        // The dialog cannot be dismissed outside its buttons: cancel undoes the card the swipe or
        // tap removed, and confirm sends the like or dislike that was held back.
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        //重新去掉刚刚的操作
                        if (fv(R.id.cardStack) != null)
                            ((CardStack) fv(R.id.cardStack)).undo();
                    }
                })
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {//这个算是操作
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if(operationType == CardStack.OperationType.LIKE) {
                            likeUser(user);
                        } else {
                            disLikeUser(user);
                        }
                    }
                })
                .create().show();
    }


    /**
     * 清空当前用户列表并重新搜索
     */
    public void reSearchUser() {
        if (getView() == null)
            return;
        // The list is cleared in place, then initView(false) re-picks the panel without searching;
        // the hidden and location-off cases stop there, since initView already showed their
        // panels.
        if(mUsers != null) {
            mUsers.clear();
        }
        initView(false);
        BasicUser curUser = DataManager.getInstance().getBasicCurUser();
        if (curUser.getMinniBlack() == 0 && !curUser.isShowInSearch()) {
            return;
        }
        if (!Utils.isGPSOPen(getActivity())) {
            return;
        }

        // Shows the empty panel, drops undo history and resets paging before the first-page fetch;
        // getData ignores the call if a first page is already loading.
        isHadSearchResult(false);
        getLastUserDisLikes().clear();

        mFirstSearchBeginTime = -1L;
        mLastStartIndex = 0;
        getData(DataManager.getInstance().getSearchMatchingSort(),
                0,
                -1l);
    }

    /**
     * 分页查询用户
     *
     * @param lastStartIndex
     */
    private void getData(int sortType, final int lastStartIndex, long dateTime) {
        if (getView() == null)
            return;

        if (mIsSearching)
            return;

        // A first page shows the pulsing search animation with the own avatar and hides the cards
        // until results arrive.
        if (lastStartIndex == 0) {
            mIsSearching = true;
            setViewVisible(R.id.rllikeOrNot, R.id.rlDiffuseView, R.id.rl);
            setViewGone(R.id.tvNoNew, R.id.tvGoSetting, R.id.tvChageLocation, R.id.iv_no_result, R.id.cardStack);

            DiffuseView diffuseView = (DiffuseView) fv(R.id.diffuseView);
            diffuseView.start();
            Utils.loadUserAvater(DataManager.getInstance().getBasicCurUser(), (ImageView) fv(R.id.ivMyAvater), R.drawable.default_avatar);
        }

        //设置位置经纬度
        BasicUser curUser = DataManager.getInstance().getBasicCurUser();
        SearchLocationBean bean = DataManager.getInstance().getSelectLocation();
        double latitude;
        double longitude;
        // Members with a chosen search location search around it; everyone else uses the stored
        // coordinates, read as strings and defaulting to "0".
        if (curUser.getMemberLevel() > 0//会员
                && bean != null) {
            latitude = bean.getLatitude();
            longitude = bean.getLongitude();
        } else {
            latitude = Double.parseDouble(Preferences.getInstacne().getValues("latitude", "0"));
            longitude = Double.parseDouble(Preferences.getInstacne().getValues("longitude", "0"));
        }

        // Requests 20 users from lastStartIndex; the page size matches the +20 step in the success
        // callback.
        HttpMethods.getInstance().searchUsers(20,
                lastStartIndex,
                dateTime,
                sortType,
                curUser.getMaxDistance(),
                curUser.getMinAge(),
                curUser.getMaxAge(),
                TextUtils.isEmpty(curUser.getSearchGender()) ? "" : curUser.getSearchGender(),
                latitude,
                longitude,
                new ProgressSubscriber<>(new SubscriberOnNextListener<SearchUserBean>() {
                    @Override
                    public void onNext(SearchUserBean searchUserBean, long firstBeginTime) {
                        mIsSearching = false;
                        mLastStartIndex = lastStartIndex + 20;
                        // A first page replaces mUsers and records the server time for later
                        // pages; later pages append, so existing card indices stay valid. Paging
                        // state is updated before the view check, so it holds even when the view
                        // is gone.
                        if (lastStartIndex == 0) {
                            mUsers = searchUserBean.getUsers();
                            mFirstSearchBeginTime = firstBeginTime;
                            getLastUserDisLikes().clear();

                            if (getView() == null)
                                return;
                            isHadSearchResult(mUsers != null && !mUsers.isEmpty());
                        } else {
                            if (mUsers == null)
                                mUsers = new ArrayList<>();
                            if (searchUserBean.getUsers() != null)
                                mUsers.addAll(searchUserBean.getUsers());
                        }

                        // The like quota from each response overwrites the local count, and a
                        // positive count clears the timestamp that blocks free users in like and
                        // onClick.
                        DataManager.getInstance().saveLikeNum(searchUserBean.getLikeNum());
                        if (searchUserBean.getLikeNum() > 0) {
                            DataManager.getInstance().saveCanLikeTimeStamp(0l);
                        }

                        ((BaseHomeActivity) getActivity()).setSearchUsers(mUsers);
                    }

                }, getActivity(), false, new OnHttpErrorListener() {
                    @Override
                    public void onConnectError(Throwable arg0) {
                        // Errors release the lock; a failed first page shows the empty panel,
                        // while a failed later page leaves the current cards.
                        if (getView() == null)
                            return;
                        mIsSearching = false;
                        if (lastStartIndex == 0) {
                            isHadSearchResult(false);
                        }
                    }

                    @Override
                    public void onServerError(String code, String msg) {
                        if (getView() == null)
                            return;
                        mIsSearching = false;
                        if (lastStartIndex == 0) {
                            isHadSearchResult(false);
                        }
                    }
                })
        );
    }

    /**
     * 查询了(看了)当前用户
     */
    private void viewedUser(BasicUser user) {
        // Reports a view of any user but oneself; the response is ignored and errors go to the
        // activity.
        if (user.getUserId() != MemberShipManager.getInstance().getUserId()) {
            HttpMethods.getInstance().getViewed(
                    user.getUserId(),
                    new ProgressSubscriber<>(new SubscriberOnNextListener() {
                        @Override
                        public void onNext(Object object, long time) {

                        }
                    }, getActivity(), false, (BaseActivity) getActivity())
            );
        }
    }

    /**
     * 点击导航栏图标时，需要对当前用户进行查看标识
     */
    public void viewedCurrentUserOrSearch() {

        if (getView() == null)
            return;

        //还没有有效查询结果，重新查找
        CardStack viewGroup = (CardStack) fv(R.id.cardStack);
        // Until the stack is visible there are no cards, so initView decides between the panels
        // and a search.
        if (viewGroup.getVisibility() != View.VISIBLE) {
            initView(true);
            return;
        }

        BasicUser curUser = DataManager.getInstance().getBasicCurUser();
        // Location off or a hidden profile also goes back through initView, which shows the
        // matching panel.
        if (!Utils.isGPSOPen(getActivity()) || (curUser.getMinniBlack() == 0 && !curUser.isShowInSearch())) {
            initView(true);
            return;
        }

        if (mUsers == null || mUsers.isEmpty()) {//没有有效查询结果，重新查找
            mFirstSearchBeginTime = -1l;
            mLastStartIndex = 0;
            getData(DataManager.getInstance().getSearchMatchingSort(), 0, -1L);
            return;
        }

        // An empty stack with users loaded re-runs isHadSearchResult(true), which binds the stack
        // again.
        if (viewGroup.getChildCount() == 0) {//没有展现的可查看用户
            isHadSearchResult(true);
            return;
        }

        // Otherwise the top card's user is reported viewed and the guide is scheduled 200 ms
        // later.
        if (viewGroup.getCurrIndex() < mUsers.size()) {
            viewedUser(mUsers.get(viewGroup.getCurrIndex()));
        }
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null)
                    return;
                GuideManager.guideWithSearchMatchPage_010(SearchMatchingFragment.this);
            }
        }, 200);
    }

    @Override
    public void updateUIText() {

    }

    private void initUIText() {
        setTextByServerKey(R.id.tvWhereYou, "whrry_txt_whereareyou");
        // tvTips shows the location prompt with the location-services phrase in a second colour.
        Utils.setSubText((TextView) fv(R.id.tvTips), getTextFromKey("whrry_txt_whereareyoutext"), getTextFromKey("whrry_txt_locationservices"), getResources().getColor(R.color.color_167_167_167), getResources().getColor(R.color.color_255_93_114));
        setTextByServerKey(R.id.tvHiddenCard, "crdhddn_txt_cardhidden");//卡片已被隐藏

        setTextByServerKey(R.id.tvStartFunction, "crdhddn_txt_cardhiddentxt");
        setTextByServerKey(R.id.btnStartFunction, "crdhddn_btn_enablediscovery");//"enable discovery"

        setTextByServerKey(R.id.tvSortBy, "cntcts_txt_sortby");//排序
        setTextByServerKey(R.id.tvSortByLuck, "srchmtch_txt_sortbymatch");//匹配
        setTextByServerKey(R.id.tvSortByDistance, "srchmtch_txt_sortbydistance");//距离

        setTextByServerKey(R.id.tvGoSetting, "srchid_btn_changecondition");//"改变搜索参数",
        setTextByServerKey(R.id.tvChageLocation, "srchid_txt_changecondition");
    }

    public boolean isHadSearchResult() {
        return mIsHadResult;
    }

    /**
     * 设置查询结果
     *
     * @param isHadSearchResult
     */
    public void isHadSearchResult(boolean isHadSearchResult) {
        // Stored before the view check so isHadSearchResult() answers even without a view.
        this.mIsHadResult = isHadSearchResult;
        if (getView() == null)
            return;

        // With results, the cards are bound and the search animation stops; without, the panel
        // depends on connectivity.
        if (isHadSearchResult) {//查询到结果
            setViewVisible(R.id.rllikeOrNot);
            initLikeOrNotView();
            //diffuseView
            DiffuseView diffuseView = (DiffuseView) fv(R.id.diffuseView);
            diffuseView.stop();

            setViewGone(R.id.rlDiffuseView, R.id.tvNoNew, R.id.tvGoSetting, R.id.tvChageLocation, R.id.iv_no_result);
        } else {
            //无查询结果：有网络时显示"No one around"，无网络时提示点击重试
            setViewVisible(R.id.rlDiffuseView, R.id.tvNoNew);
            Utils.loadUserAvater(DataManager.getInstance().getBasicCurUser(), (ImageView) fv(R.id.ivMyAvater), R.drawable.default_avatar);

            TextView tvNoNew = (TextView) fv(R.id.tvNoNew);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvNoNew.getLayoutParams();

            // Online, the empty result is shown as large text under the no-result image with the
            // change-condition links. Offline, small retry text is pulled 50 dp up into the avatar
            // block rl, which stays visible with the animation running, so tapping the avatar
            // retries.
            if (NetUtil.isConnected(getActivity())) {
                setTextByServerKey(R.id.tvNoNew, "srchid_txt_noonearound");//"No one around",
                tvNoNew.setTextSize(24);
                layoutParams.topMargin = Utils.dip2px(getActivity(), 28);
                layoutParams.addRule(RelativeLayout.BELOW, R.id.iv_no_result);
                tvNoNew.setTextColor(getResources().getColor(R.color.color_93_93_93));

                setViewVisible(R.id.tvGoSetting, R.id.tvChageLocation, R.id.iv_no_result);
                setViewGone(R.id.rl);
            } else {
                layoutParams.addRule(RelativeLayout.BELOW, R.id.rl);
                layoutParams.topMargin = Utils.dip2px(getActivity(), -50);
                tvNoNew.setTextSize(12);
                tvNoNew.setTextColor(getResources().getColor(R.color.color_167_167_167));

                setViewInvisible(R.id.iv_no_result);
                setTextByServerKey(R.id.tvNoNew, "srchid_btn_failandtap");//"No Network. Tap to try again."
                setViewGone(R.id.tvGoSetting, R.id.tvChageLocation);
                setViewVisible(R.id.rl);

                DiffuseView diffuseView = (DiffuseView) fv(R.id.diffuseView);
                diffuseView.start();
            }
        }

    }

    private ArrayList<Integer> getLastUserDisLikes() {
        // Created lazily so the clear, add and remove calls never see null.
        if (mLastUserDisLikes == null) {
            mLastUserDisLikes = new ArrayList<>();
        }

        return mLastUserDisLikes;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only under the home activity: users before the stack's current index are removed so the
        // cached list starts at the top card, so ten users with index 3 leave seven. If every card
        // was swiped the list is cleared and the method returns; otherwise the list goes to the
        // activity and the observer is unregistered.
        if (getActivity() instanceof BaseHomeActivity) {
            //移除不必要的ui中的数据
            if (mUsers != null && !mUsers.isEmpty()) {
                CardStack cardStack = (CardStack) fv(R.id.cardStack);
                int currIndex = cardStack.getCurrIndex();
                if (currIndex >= mUsers.size()) {
                    mUsers.clear();
                    return;
                } else {
                    for (int i = 0; i < currIndex; i++) {
                        mUsers.remove(0);
                    }
                }
            }

            ((BaseHomeActivity) getActivity()).setSearchUsers(mUsers);
            if (mIsRegisterGPS && mGpsMonitor != null) {
                getActivity().getContentResolver().unregisterContentObserver(mGpsMonitor);
            }
            mGpsMonitor = null;
            mIsRegisterGPS = false;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Return is for members only; free users get the purchase dialog. It pops the newest
        // dislike and undoes one card, greys itself out once none remain, and hides the empty
        // panels in case the undone card follows the last one.
        if (id == R.id.ivReturn) {
            if (DataManager.getInstance().getBasicCurUser().getMemberLevel() == 0) {
                ((BaseActivity) getActivity()).showBuyDialog(1, 5);
                return;
            }
            if (getLastUserDisLikes().isEmpty())//已经到达上一个pair，不能再回退
                return;
            getLastUserDisLikes().remove(getLastUserDisLikes().size() - 1);
            ((CardStack) fv(R.id.cardStack)).undo();

            if (getLastUserDisLikes().isEmpty()) {//没有上一个pair
                ImageView ivReturn = (ImageView) v;
                ivReturn.setImageResource(R.drawable.grey_matching_return);
                ivReturn.setEnabled(false);
            }

            setViewGone(R.id.rlDiffuseView, R.id.tvNoNew,
                    R.id.tvGoSetting,
                    R.id.tvChageLocation,
                    R.id.iv_no_result);
        } else if (id == R.id.ivDisLike) {
            // Marking the tap first makes the disLike callback choose tap wording; the full nope
            // overlay shows before the card moves off.
            mIsTapOperator = true;
            CardStack cardStack = (CardStack) fv(R.id.cardStack);
            if (cardStack.getChildCount() > 0) {
                showLikeNopeIcon((ViewGroup) cardStack.getChildAt(cardStack.getChildCount() - 1), CardStack.OperationType.DisLike, 1);
                cardStack.disLike();
            }
        } else if (id == R.id.ivSendGift || id == R.id.ivPresent) {//礼品
            // Gifts target the stack's current index; the selector receives the user and this
            // fragment.
            CardStack cardStack = (CardStack) fv(R.id.cardStack);
            int currIndex = cardStack.getCurrIndex();
            if (mUsers.size() <= currIndex) {
                initView(true);
                return;
            }
            ((BaseActivity) getActivity()).showSelectGiftView(mUsers.get(currIndex), this);
        } else if (id == R.id.ivLike) {
            mIsTapOperator = true;

            //免费用户受限制
            if (DataManager.getInstance().getBasicCurUser().getMemberLevel() == 0) {
                // Free users are blocked here by the same quota rule as in the like callback,
                // before the card moves; the count itself is decremented only in the callback.
                int likeNum = DataManager.getInstance().getLikeNum();
                if (likeNum <= 0) {
                    long canLikeTimeStamp = DataManager.getInstance().getCanLikeTimeStamp();
                    if (canLikeTimeStamp > 0l) {//超出like限额
                        ((BaseActivity) getActivity()).showBuyDialog(1, 0);
                        return;
                    }
                }
            }

            CardStack cardStack = (CardStack) fv(R.id.cardStack);
            if (cardStack.getChildCount() > 0) {
                showLikeNopeIcon((ViewGroup) cardStack.getChildAt(cardStack.getChildCount() - 1), CardStack.OperationType.LIKE, 1);
                cardStack.like();
            }
        } else if (id == R.id.tvReport) {
            CardStack cardStack = (CardStack) fv(R.id.cardStack);
            if (mUsers.size() <= cardStack.getCurrIndex()) {
                initView(true);
                return;
            }
            showReportDialog(mUsers.get(cardStack.getCurrIndex()));
        } else if (id == R.id.ivLeft
                || id == R.id.ivLeft2
                || id == R.id.llCenter
                || id == R.id.llCenter2
                || id == R.id.rlSort) {
            // Header taps toggle the sort dropdown. While it is open any of these closes it; while
            // closed, ivLeft and ivLeft2 open the preview page and the others open the dropdown
            // with the arrow flipped.
            View parent = fv(R.id.rlSort);
            ImageView ivPullDown = (ImageView) fv(R.id.ivPullDown);
            ImageView ivPullDown2 = (ImageView) fv(R.id.ivPullDown);
            if (parent.getVisibility() == View.VISIBLE) {
                parent.setVisibility(View.GONE);
                ivPullDown.setRotation(0);
                ivPullDown2.setRotation(0);
            } else {
                //判断是否跳转到预览页
                if (id == R.id.ivLeft
                        || id == R.id.ivLeft2) {
                    ((BaseHomeActivity) getActivity()).toPreviewFragment();
                } else {
                    parent.setVisibility(View.VISIBLE);
                    ivPullDown.setRotation(180);
                    ivPullDown2.setRotation(180);
                }
            }
        } else if (id == R.id.ivMyAvater) {
            // Manual retry, ignored while a first page loads.
            if (!mIsSearching) {
                mFirstSearchBeginTime = -1l;
                mLastStartIndex = 0;
                getData(DataManager.getInstance().getSearchMatchingSort(), 0, -1L);
            }
        } else if (id == R.id.tvTips) {
            // Opens the system location settings; the location observer reruns initView when the
            // setting changes, so no result is read here.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 0);
        } else if (id == R.id.btnStartFunction) {
            // Turns search visibility on through the server and, on success, stores it on the
            // local user before initView shows the cards.
            MemberShipManager.getInstance().updateShowMeInMinniByToken(1,
                    new ProgressSubscriber<>(new SubscriberOnNextListener<BasicUser>() {
                        @Override
                        public void onNext(BasicUser basicUser, long firstBeginTime) {
                            BasicUser user = DataManager.getInstance().getBasicCurUser();
                            user.setShowInSearch(1);
                            DataManager.getInstance().saveMyUserInfo(user);
                            initView(true);
                        }

                    }, getActivity(), (BaseActivity) getActivity())
                            .setDataClass(BasicUser.class)
            );
        } else if (id == R.id.tvSortByDistance) {//距离
            // Changing the sort saves it, highlights the button and restarts the search from the
            // first page.
            DataManager.getInstance().saveSearchMatchingSort(TYPE_SORT_BY_DISTANCE);
            resetSortBtn(v, fv(R.id.tvSortByLuck));
            reSearchUser();
        } else if (id == R.id.tvSortByLuck) {//匹配分数
            DataManager.getInstance().saveSearchMatchingSort(TYPE_SORT_BY_MATCHING);
            resetSortBtn(v, fv(R.id.tvSortByDistance));
            reSearchUser();
        } else if (id == R.id.tvGoSetting) {
            gotoPager(SettingFragment.class, null);
        }
    }

    private void resetSortBtn(View selectedView, View... views) {
        // The selected button gets the rounded background and white text, the others none and
        // grey; the dropdown is closed and its arrow reset.
        selectedView.setBackgroundResource(R.drawable.round_rect_corner_radius_15);

        for (View btn : views) {
            btn.setBackgroundResource(0);
            ((TextView) selectedView).setTextColor(Color.WHITE);
            ((TextView) btn).setTextColor(getResources().getColor(R.color.color_167_167_167));
        }

        fv(R.id.rlSort).setVisibility(View.GONE);
        fv(R.id.ivPullDown).setRotation(0);
    }

    /**
     * 点赞
     *
     * @param targetUser 被点赞者
     */
    protected void likeUser(final BasicUser targetUser) {
        // A first-time confirmation (mIsNeedBack) held back the card callbacks' search on the last
        // card: it goes out once the like is answered, so that it leaves the liked user out.
        final boolean last = mIsNeedBack && mUsers.indexOf(targetUser) == mUsers.size() - 1;

        //获取目标用户在聊天会话中的类型
        int sessionType = Utils.getFriendSessionTypeInChatSession(targetUser.getUserId());
        // A positive session type means the target already has a chat session: 2 from search, 3
        // Facebook, 4 phone contacts, as the branch comments below mark.
        if (sessionType > 0) {
            if (sessionType == 2) {//search
                // Search-session likes, like ordinary ones, need isCanLike; without it the pending
                // flag is set and, 800 ms later, the card is put back and AvaterWarningFragment
                // opened.
                if (!DataManager.getInstance().getBasicCurUser().isCanLike()) {
                    mIsNeedBack = true;
                    final CardStack cardStack = (CardStack) fv(R.id.cardStack);
                    cardStack.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() == null)
                                return;

                            //重新去掉刚刚的操作
                            cardStack.undo();
                            gotoPager(AvaterWarningFragment.class, null);
                        }
                    }, 800);
                    return;
                }
            }

            // One subscriber serves all three session kinds: success reports a pair and restarts
            // the search when this was the held-back last card. The limit error code undoes the
            // card and shows the purchase dialog; other errors go to the activity.
            ProgressSubscriber<BasicResponse> subscriber = new ProgressSubscriber<>(new SubscriberOnNextListener<Object>() {
                @Override
                public void onNext(Object object, long time) {
                    ((BaseActivity) getActivity()).operatorPairSuccess(targetUser.getUserId());
                    if (last) {
                        reSearchUser();
                    }
                }

            }, getActivity(), false, new OnHttpErrorListener() {
                @Override
                public void onConnectError(Throwable throwable) {
                    if (getView() == null)
                        return;
                    ((BaseActivity) getActivity()).connectError(throwable);
                }

                @Override
                public void onServerError(String errNo, String msg) {
                    if (getView() == null)
                        return;

                    if (errNo.equals("GB3305126")) {//超出limit_like
                        ((CardStack) fv(R.id.cardStack)).undo();
                        ((BaseActivity) getActivity()).showBuyDialog(1, 0);
                    } else {
                        ((BaseActivity) getActivity()).serverError(errNo, msg);
                    }
                }
            });

            // Session types other than 2, 3 or 4 send no request.
            if (sessionType == 3) { //facebook
                HttpMethods.getInstance().comfirmFacebookChatSession(targetUser.getUserId(), subscriber);
            } else if (sessionType == 4) {//手机通讯录
                HttpMethods.getInstance().comfirmMobileContactChatSession(targetUser.getUserId(), subscriber);
            } else if (sessionType == 2) {//search
                HttpMethods.getInstance().like(
                        targetUser.getUserId(),
                        targetUser.getSource(),
                        subscriber);
            }
        } else {//不在聊天会话中
            // Facebook friends and phone contacts without a session get one created; success
            // clears the like timestamp and broadcasts a type 5 message from the current user to
            // the target through IChat.
            if (targetUser.getIsfbFriend() == 1 || targetUser.getIsmobileContact() == 1) {
                ProgressSubscriber<BasicResponse> subscriber = new ProgressSubscriber<>(new SubscriberOnNextListener<Integer>() {
                    @Override
                    public void onNext(Integer object, long time) {
                        DataManager.getInstance().saveCanLikeTimeStamp(0l);

                        BroadcastMessage msg = new BroadcastMessage();
                        msg.setBtype(5);
                        msg.setsUID(MemberShipManager.getInstance().getUserId());
                        msg.setrUID(targetUser.getUserId());
                        IChat.getInstance().sendMsg(msg);
                        if (last) {
                            reSearchUser();
                        }
                    }

                }, getActivity(), new OnHttpErrorListener() {
                    @Override
                    public void onConnectError(Throwable throwable) {
                        if (getView() == null)
                            return;
                        ((BaseActivity) getActivity()).connectError(throwable);
                    }

                    @Override
                    public void onServerError(String errNo, String msg) {
                        if (getView() == null)
                            return;

                        if (errNo.equals("GB3305126")) {//超出limit_like
                            ((CardStack) fv(R.id.cardStack)).undo();
                            ((BaseActivity) getActivity()).showBuyDialog(1, 0);
                        } else {
                            ((BaseActivity) getActivity()).serverError(errNo, msg);
                        }
                    }
                });
                if (targetUser.getIsfbFriend() == 1) { //确实是facebook朋友
                    HttpMethods.getInstance().addFacebookChatSession(targetUser.getUserId(), subscriber);
                } else {//手机通讯录
                    HttpMethods.getInstance().addMobileContactChatSession(targetUser.getUserId(), subscriber);
                }
            } else {//普通用户
                //不允许点赞时撤销操作并跳转到头像提示页
                if (!DataManager.getInstance().getBasicCurUser().isCanLike()) {
                    mIsNeedBack = true;
                    final CardStack cardStack = (CardStack) fv(R.id.cardStack);
                    cardStack.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() == null)
                                return;

                            //重新去掉刚刚的操作
                            cardStack.undo();
                            gotoPager(AvaterWarningFragment.class, null);
                        }
                    }, 800);
                    return;
                }

                // Ordinary likes go through like with the target's source; any success clears the
                // like timestamp, and a result of 1 reports a pair.
                HttpMethods.getInstance().like(
                        targetUser.getUserId(),
                        targetUser.getSource(),
                        new ProgressSubscriber<>(new SubscriberOnNextListener<Long>() {
                            @Override
                            public void onNext(Long result, long firstBeginTime) {
                                DataManager.getInstance().saveCanLikeTimeStamp(0l);
                                if (result != null && result == 1) {//相互like
                                    ((BaseActivity) getActivity()).operatorPairSuccess(targetUser.getUserId());
                                }
                                if (last) {
                                    reSearchUser();
                                }
                            }
                        }, getActivity(), false, new OnHttpErrorListener() {
                            @Override
                            public void onConnectError(Throwable throwable) {
                                if (getView() == null)
                                    return;
                                ((BaseActivity) getActivity()).connectError(throwable);
                            }

                            @Override
                            public void onServerError(String errNo, String msg) {
                                if (getView() == null)
                                    return;

                                if (errNo.equals("GB3305126")) {//超出limit_like
                                    ((CardStack) fv(R.id.cardStack)).undo();
                                    ((BaseActivity) getActivity()).showBuyDialog(1, 0);
                                } else {
                                    ((BaseActivity) getActivity()).serverError(errNo, msg);
                                }
                            }
                        }));


            }
        }
    }

    /**
     * 反感
     *
     * @param user
     */
    protected void disLikeUser(BasicUser user) {
        // A first-time confirmation (mIsNeedBack) held back the card callbacks' search on the last
        // card: it goes out once the pass is answered, so that it leaves the user out.
        final boolean last = mIsNeedBack && mUsers.indexOf(user) == mUsers.size() - 1;

        // In a session the dislike deletes the session, or unlikes a search session, and on
        // success every registered data-change listener gets operatorChatSession with the target
        // and 1.
        int sessionType = Utils.getFriendSessionTypeInChatSession(user.getUserId());
        if (sessionType > 0) {
            //删除会话后通知监听者
            ProgressSubscriber<BasicResponse> subscriber = new ProgressSubscriber<>(new SubscriberOnNextListener<Object>() {
                @Override
                public void onNext(Object object, long time) {
                    ArrayList<IDataChangeListener> dataChangeListeners = DataManager.getInstance().getDataChangeListener();
                    if (dataChangeListeners != null && !dataChangeListeners.isEmpty()) {
                        for (IDataChangeListener dataChangeListener : dataChangeListeners) {
                            if (dataChangeListener != null) {
                                ChatSessionBean data = new ChatSessionBean();
                                data.setTargetUser(user.getUserId());
                                dataChangeListener.operatorChatSession(data, 1);
                            }
                        }
                    }
                    if (last) {
                        reSearchUser();
                    }

                }

            }, getActivity(), (BaseActivity) getActivity());

            if (sessionType == 3) {//facebook
                HttpMethods.getInstance().deleteFacebookChatSession(user.getUserId(), subscriber);
            } else if (sessionType == 4) {//手机通讯录
                HttpMethods.getInstance().deleteMobileContactChatSession(user.getUserId(), subscriber);
            } else if (sessionType == 2) {//search
                HttpMethods.getInstance().unlike(
                        user.getUserId(),
                        subscriber);
            }
        } else {//不在聊天会话中
            // Outside a session a plain unlike is sent and errors go to the activity.
            HttpMethods.getInstance().unlike(
                    user.getUserId(),
                    new ProgressSubscriber<>(new SubscriberOnNextListener() {
                        @Override
                        public void onNext(Object object, long time) {
                            if (last) {
                                reSearchUser();
                            }
                        }
                    }, getActivity(), false, (BaseActivity) getActivity()));
        }
    }

    /**
     * 举报
     *
     * @param user
     */
    private void showReportDialog(final BasicUser user) {
        // Buttons 1 to 3 carry their reason number as a tag, which is sent as the report type;
        // onViewClick sends nothing for btn4.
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

                dialogFragment.setDialogViewsOnClickListener(view, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4);
            }

            @Override
            public void onViewClick(int viewId) {
                if (viewId == R.id.btn1 || viewId == R.id.btn2 || viewId == R.id.btn3) {
                    TextView btn = (TextView) dialogFragment.getView().findViewById(viewId);
                    HttpMethods.getInstance().report(
                            (Integer) btn.getTag(),
                            user.getUserId(),
                            new ProgressSubscriber<>(new SubscriberOnNextListener<Object>() {
                                @Override
                                public void onNext(Object object, long firstBeginTime) {
                                    // After a successful report, and only while the view exists,
                                    // the stack's report() is called and a confirmation toast
                                    // shown.
                                    if (getView() == null)
                                        return;
                                    CardStack cardStack = (CardStack) fv(R.id.cardStack);
                                    cardStack.report();

                                    Toast.makeText(getActivity(), getTextFromKey("pblc_txt_reportsuccessfullyttl"), Toast.LENGTH_SHORT).show();
                                }
                            }, getActivity(), (BaseActivity) getActivity())
                    );
                }
            }
        });

        dialogFragment.show(getFragmentManager(), "MyDialogFragment");
    }

}
