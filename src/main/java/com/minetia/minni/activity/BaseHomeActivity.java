/*
 * Runs the app's main screen: a four-page pager holding the friend list, chat list, home and
 * matching search pages, plus a `moveView` bar that replaces the pages' top bars while the user
 * drags between them. `onCreate` connects chat, registers this activity for chat and data-change
 * callbacks, builds the pages and then routes the launch intent through `onNewIntent`, which opens
 * a profile, loads friends after registration or follows a push message. Chat sessions are cached
 * in `mAllChatSession` and mirrored to `DataManager`. Broadcast chat messages, data-change
 * callbacks and returns from background update that cache and the pages. Pages are reached by
 * fixed index and cast, so their order is shared by most methods.
 */
package com.minetia.minni.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.minetia.common.membership_v2.GBMemberShip_V2;
import com.minetia.core.util.BaseUtils;
import com.minetia.minni.BaseApplication;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.ChatSessionBean;
import com.minetia.minni.beans.PushMessageBean;
import com.minetia.minni.chat.Interface.IChat;
import com.minetia.minni.chat.Interface.IChatListener;
import com.minetia.minni.chat.bean.BroadcastMessage;
import com.minetia.minni.chat.bean.IMsg;
import com.minetia.minni.chat.bean.UserMsgSummery;
import com.minetia.minni.chat.manager.CRabbitMQChat;
import com.minetia.minni.core.R;
import com.minetia.minni.fragment.AskPermissionFragment;
import com.minetia.minni.fragment.BaseFragment;
import com.minetia.minni.fragment.ChatFragment;
import com.minetia.minni.fragment.ChatListFragment;
import com.minetia.minni.fragment.FriendListFragment;
import com.minetia.minni.fragment.HomeFragment;
import com.minetia.minni.fragment.SearchMatchingFragment;
import com.minetia.minni.fragment.UserProfileFragment;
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
import com.minetia.minni.widget.guide.GuideManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Declared abstract, so only subclasses are created; the two listener registrations made in
 * onCreate are removed in onDestroy.
 */
public abstract class BaseHomeActivity extends BaseActivity implements IChatListener, IDataChangeListener {
    /**
     * Fixed order: 0 FriendListFragment, 1 ChatListFragment, 2 HomeFragment, 3
     * SearchMatchingFragment; many methods cast by these indexes, so reordering breaks them.
     */
    private ArrayList<BaseFragment> mFragmentList;
    /**
     * Cached matching results; needResearchMatchingUsers sets it to null, not just empty, when a
     * full re-search is requested.
     */
    private ArrayList<BasicUser> mSearchUsers;
    /**
     * In-memory copy of the chat sessions; getChatSessions reloads it from DataManager, while
     * setChatSessions and onPause write it back.
     */
    private ArrayList<ChatSessionBean> mAllChatSession;
    /**
     * True only while the current foreground came from a push intent; it suppresses the ten-minute
     * return-to-home rule in onFromBackground and is cleared in onPause.
     */
    private boolean mIsFromGCM;
    /**
     * Reset to false on each return from background; it is protected, so subclasses can read and
     * set it.
     */
    protected boolean mIsHadUploadLoction = false;
    /**
     * 0 while the pager rests, 1 or 2 once a drag starts; it picks the navigation icons and the
     * alpha formula used in onPageScrolled.
     */
    private int mViewPagerMoveDirection;
    /**
     * Register type from the launching intent; passed to HomeFragment on return from background
     * and reset to 0 when the app goes to background.
     */
    private int mFromRegisterType = 0;
    /**
     * Set when the contacts permission page is opened from a phone registration; onResume consumes
     * it once and loads contact friends if permission was granted.
     */
    private boolean mIsToAskReadContactPremission = false;
    /**
     * Cleared in onCreate; apart from that, it is only read and written through these accessors.
     */
    private boolean mIsNotVipScrollToNext7Day=false;

    public boolean isNotVipScrollToNext7Day() {
        return mIsNotVipScrollToNext7Day;
    }

    public void setNotVipScrollToNext7Day(boolean notVipScrollToNext7Day) {
        mIsNotVipScrollToNext7Day = notVipScrollToNext7Day;
    }

    /**
     * Intent extra key for the serializable PushMessageBean read in onNewIntent.
     */
    public static final String PUSH_MESSAGE_BEAN = "PushMessageBean";
    public static final int FROM_FACEBOOK_REGISTER = 1;
    /**
     * Evaluates to 2; both register constants are compared with the int extra key_base_bean.
     */
    public static final int FROM_PHONE_REGISTER = FROM_FACEBOOK_REGISTER + 1;
    public static final String HAD_SET_PUSH_TOKEN = "hadSetPushToken";
    /**
     * Preference key recording that the fortune dialog has already been shown.
     */
    public static final String IS_HAD_SHOW_2019_FORTUNE_DIALOG = "isHadShow2019FortuneDialog";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BasicUser basicUser = DataManager.getInstance().getBasicCurUser();
        // Without a logged-in user nothing below can work, so the activity logs out and returns
        // before chat is connected or pages are built.
        if (basicUser == null) {
            logout();
            return;
        }
        // Connects with the user's token and id; after the next line this activity receives the
        // IChatListener callbacks below.
        IChat.getInstance().connectServer(basicUser.getToken(), basicUser.getUserId());
        IChat.getInstance().addChatListener(this);
        Preferences.getInstacne().setIsAppLogged(true);
        DataManager.getInstance().addDataChangeListener(this);
        mIsNotVipScrollToNext7Day=false;
        // Pages must exist before onNewIntent runs, since push handling moves the pager and casts
        // pages by index.
        initViewPager();
        // The launch intent goes through the same routing as intents delivered later.
        onNewIntent(getIntent());
        // Runs getFilterChar on a separate thread instead of the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataManager.getInstance().getFilterChar();
            }
        }).start();

        // Tags analytics with the membership user id, converted to a string.
        FlurryAgent.setUserId(String.valueOf(MemberShipManager.getInstance().getUserId()));
    }

    public ArrayList<BasicUser> getSearchUsers() {
        return mSearchUsers;
    }

    public void setSearchUsers(ArrayList<BasicUser> searchUsers) {
        mSearchUsers = searchUsers;
    }

    /**
     * Synchronized so callers replace and persist the cache one at a time; the list is kept by
     * reference, so later changes to it change the cache.
     */
    public synchronized void setChatSessions(ArrayList<ChatSessionBean> allChatSession) {
        mAllChatSession = allChatSession;
        DataManager.getInstance().saveChatSessions(allChatSession);
    }

    /**
     * Always reloads from DataManager, replacing the field on each call; a null store becomes an
     * empty list that is saved, so callers never get null.
     */
    public ArrayList<ChatSessionBean> getChatSessions() {
        mAllChatSession = DataManager.getInstance().getChatSessions();
        if (mAllChatSession == null) {
            mAllChatSession = new ArrayList<>();
            DataManager.getInstance().saveChatSessions(mAllChatSession);
        }
        return mAllChatSession;
    }

    /**
     * Shows the fortune dialog at most once, and only when the installed versionName is 1.2.7 or
     * 1.2.8. The flag is saved before the dialog is shown, so a failure while showing still counts
     * as shown; any exception is printed and ignored.
     */
    private void show2019FortuneDialog() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            if (!(versionName.equals("1.2.7") || versionName.equals("1.2.8"))) {
                return;
            }
            boolean isHadShow = Preferences.getInstacne().getValues(IS_HAD_SHOW_2019_FORTUNE_DIALOG, false);
            if (isHadShow) {
                return;
            }
            Preferences.getInstacne().setValues(IS_HAD_SHOW_2019_FORTUNE_DIALOG, true); //仅显示一次
            final MyDialogFragment dialogFragment = new MyDialogFragment();
            dialogFragment.setLayout(R.layout.layout_2019_fortune_dialog);
            dialogFragment.setOnMyDialogListener(new MyDialogFragment.OnMyDialogListener() {
                @Override
                public void initView(View dialogContent) {
                    ImageView imageView = (ImageView) dialogContent.findViewById(R.id.iv);
                    String language = Utils.getLanguage();
                    // zh_CN and zh_TW each get their own image; every other language gets the
                    // English one.
                    if (language.equals("zh_CN")) {
                        imageView.setImageResource(R.drawable.makling_sc);
                    } else if (language.equals("zh_TW")) {
                        imageView.setImageResource(R.drawable.makling_tc);
                    } else {
                        imageView.setImageResource(R.drawable.makling_eng);
                    }
                    TextView tv = (TextView) dialogContent.findViewById(R.id.tvGotIt);
                    tv.setText(getTextFromKey("pblc_btn_igotit"));
                    dialogFragment.setDialogViewsOnClickListener(dialogContent, R.id.tvGotIt);
                }

                @Override
                public void onViewClick(int id) {
                    if (id == R.id.btn2) showBuyDialog(1, 0);
                }
            });

            dialogFragment.show(getSupportFragmentManager(), "MyDialogFragment");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the four pages only once; the null and empty checks stop a second call from adding
     * duplicates.
     */
    private void initViewPager() {
        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        if (mFragmentList == null) {
            mFragmentList = new ArrayList<>();
        }
        if (mFragmentList.isEmpty()) {
            mFragmentList.add(new FriendListFragment());
            mFragmentList.add(new ChatListFragment());
            mFragmentList.add(new HomeFragment());
            mFragmentList.add(new SearchMatchingFragment());
        }
        // The adapter reads mFragmentList live, so the list size sets the page count.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return mFragmentList.size();
            }

            @Override
            public Fragment getItem(int position) {
                return mFragmentList.get(position);
            }
        });
        // Opens on the home page. The page-change listener is added only afterwards, so this first
        // page is recorded as current by hand.
        viewPager.setCurrentItem(2);
        BaseApplication.setCurFragment(mFragmentList.get(2));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                View moveView = BaseHomeActivity.this.findViewById(R.id.moveView);
                // A page that has not been created has no view yet, so nothing is drawn for it.
                View view = mFragmentList.get(position).getView();
                if (view == null) {
                    return;
                }
                // Offset 0 means the pager rests on a page, so direction goes back to 0 and the
                // next drag chooses a new one.
                if (positionOffsetPixels == 0) {
                    view.findViewById(R.id.rlTop).clearAnimation();
                    view.findViewById(R.id.rlTop).setVisibility(View.VISIBLE);
                    moveView.setVisibility(View.GONE);
                    mViewPagerMoveDirection = 0;
                } else {
                    if (mViewPagerMoveDirection == 0) { //开始滑动才初始化
                        // The first offset of a drag sets the direction. Example: dragging from
                        // page 1 toward page 2 reports position 1 with offset near 0.0, giving 2;
                        // dragging back from page 2 reports position 1 with offset near 1.0,
                        // giving 1.
                        if (positionOffset < 0.5f) {
                            mViewPagerMoveDirection = 2;
                        } else {
                            mViewPagerMoveDirection = 1;
                        }
                        showOrHideWithAnim(view.findViewById(R.id.rlTop), false);
                        // The two visible pages are position and position + 1, so the right page's
                        // top bar is faded out as well.
                        BaseFragment baseFragment = mFragmentList.get(position + 1);
                        View rootView = baseFragment.getView();
                        if (rootView != null) {
                            showOrHideWithAnim(rootView.findViewById(R.id.rlTop), false);
                        }
                        moveView.setVisibility(View.VISIBLE);
                    }
                    resetMoveBarByDirection(position, mViewPagerMoveDirection, moveView);
                    float transparent;
                    // Alpha starts near 0.3 and rises to 1.0 as the drag nears the page it is
                    // heading to. Example: direction 2 at offset 0.5 gives 0.3 + 0.7 * 0.5 = 0.65;
                    // direction 1 at offset 0.8 gives 0.3 + 0.7 * 0.2 = 0.44.
                    if (mViewPagerMoveDirection == 1) {
                        transparent = 0.3f + (0.7f) * (1 - positionOffset);
                    } else {
                        transparent = 0.3f + (0.7f) * positionOffset;
                    }
                    moveView.setAlpha(transparent);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Pages 0 to 2 refresh the red dots and re-enable swiping, and pages 0 and 1 also
                // reload their chat sessions; page 3 is handled once scrolling settles.
                if (position == 0) {
                    ((FriendListFragment) mFragmentList.get(0)).resetChatSession();
                    resetHomeFragmentRedDot();
                    setViewPagerCanScroll(true);
                } else if (position == 1) {
                    ((ChatListFragment) mFragmentList.get(1)).resetChatSession();
                    resetHomeFragmentRedDot();
                    setViewPagerCanScroll(true);
                } else if (position == 2) {
                    resetHomeFragmentRedDot();
                    setViewPagerCanScroll(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Acts only when the scroll has settled: it records the current fragment and runs
                // the guide for that page. On page 3, swiping is turned off before
                // SearchMatchingFragment is told it was viewed.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    BaseApplication.setCurFragment(mFragmentList.get(viewPager.getCurrentItem()));
                    int index = viewPager.getCurrentItem();
                    if (index == 0) {
                        GuideManager.guideWithFriendListPage_006(((FriendListFragment) mFragmentList.get(0)));
                    } else if (index == 1) {
                        GuideManager.guideWithChatListPage_005(((ChatListFragment) mFragmentList.get(1)));
                    } else if (index == 2) {
                        GuideManager.guideWithHomePage_003(((HomeFragment) mFragmentList.get(2)));
                    } else if (viewPager.getCurrentItem() == 3) {
                        setViewPagerCanScroll(false);
                        ((SearchMatchingFragment) mFragmentList.get(3)).viewedCurrentUserOrSearch();
                    }
                }
            }
        });
    }

    /**
     * Sets the final visibility at once and plays a 300 ms fade over it; hiding uses INVISIBLE, so
     * the view keeps its layout space.
     */
    private void showOrHideWithAnim(View view, boolean isShow) {
        AlphaAnimation alphaAnimation;
        if (isShow) {
            view.setVisibility(View.VISIBLE);
            alphaAnimation = new AlphaAnimation(0, 1);
        } else {
            view.setVisibility(View.INVISIBLE);
            alphaAnimation = new AlphaAnimation(1, 0);
        }
        alphaAnimation.setDuration(300);
        view.setAnimation(alphaAnimation);
        alphaAnimation.start();
    }

    /**
     * Sets moveView's left and centre icons for the pair of pages being dragged. Direction 1 at
     * positions 0 and 1 marks the left icon current; direction 2 at positions 0 and 2 marks the
     * centre icon current; the other pairs show both grey. Any other position or direction leaves
     * the icons unchanged.
     */
    private void resetMoveBarByDirection(int position, int direction, View moveView) {
        ImageView ivLeft = (ImageView) moveView.findViewById(R.id.ivLeft);
        ImageView ivCenter = (ImageView) moveView.findViewById(R.id.ivCenter);
        switch (direction) {
            case 1:
                if (position == 0) {
                    ivLeft.setImageResource(R.drawable.nav_current_friendlist);
                    ivCenter.setImageResource(R.drawable.nav_grey_chat);
                } else if (position == 1) {
                    ivLeft.setImageResource(R.drawable.nav_current_chat);
                    ivCenter.setImageResource(R.drawable.nav_grey_home);
                } else if (position == 2) {
                    ivLeft.setImageResource(R.drawable.nav_grey_home);
                    ivCenter.setImageResource(R.drawable.nav_grey_matching);
                }
                break;
            case 2:
                if (position == 0) {
                    ivLeft.setImageResource(R.drawable.nav_grey_friendlist);
                    ivCenter.setImageResource(R.drawable.nav_current_chat);
                } else if (position == 1) {
                    ivLeft.setImageResource(R.drawable.nav_grey_chat);
                    ivCenter.setImageResource(R.drawable.nav_grey_home);
                } else if (position == 2) {
                    ivLeft.setImageResource(R.drawable.nav_grey_home);
                    ivCenter.setImageResource(R.drawable.nav_current_matching);
                }
                break;
        }
    }

    /**
     * Relies on R.id.viewPager being a CustomViewPager; the swipe lock lives in that class.
     */
    public void setViewPagerCanScroll(boolean isCanScroll) {
        CustomViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setCanScroll(isCanScroll);
    }

    public boolean isViewPagerCanScroll() {
        CustomViewPager viewPager = findViewById(R.id.viewPager);
        return viewPager.isCanScroll();
    }

    /**
     * Returns the pager to its last scroll state, then restores the current page's top bar and
     * hides moveView, the same as onPageScrolled does at offset 0; the current page's view must
     * exist.
     */
    public void scrollToLastState() {
        ((CustomViewPager) findViewById(R.id.viewPager)).scrollLastState();
        View moveView = BaseHomeActivity.this.findViewById(R.id.moveView);
        int position = ((CustomViewPager) findViewById(R.id.viewPager)).getCurrentItem();
        mFragmentList.get(position).getView().findViewById(R.id.rlTop).clearAnimation();
        mFragmentList.get(position).getView().findViewById(R.id.rlTop).setVisibility(View.VISIBLE);
        moveView.setVisibility(View.GONE);
        mViewPagerMoveDirection = 0;
    }

    /**
     * Same restore steps as scrollToLastState, but it only resets the pager's stored scroll
     * position instead of scrolling back.
     */
    public void resetLastScrollX() {
        ((CustomViewPager) findViewById(R.id.viewPager)).resetLastScrollX();
        View moveView = BaseHomeActivity.this.findViewById(R.id.moveView);
        int position = ((CustomViewPager) findViewById(R.id.viewPager)).getCurrentItem();
        mFragmentList.get(position).getView().findViewById(R.id.rlTop).clearAnimation();
        mFragmentList.get(position).getView().findViewById(R.id.rlTop).setVisibility(View.VISIBLE);
        moveView.setVisibility(View.GONE);
        mViewPagerMoveDirection = 0;
    }

    /**
     * Moves one page right with animation; ViewPager clamps an index past the last page.
     */
    public void toNextFragment() {
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
    }

    public void toHomeFragment() {
        ViewPager viewPager1 = findViewById(R.id.viewPager);
        viewPager1.setCurrentItem(2, true);
    }

    /**
     * Moves one page left with animation; an index below 0 is clamped to the first page.
     */
    public void toPreviewFragment() {
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
    }

    public void toChatListFragment() {
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setCurrentItem(1, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Schedules or cancels the daily fortune notification from the user's setting on every
        // resume.
        BasicUser basicUser = DataManager.getInstance().getBasicCurUser();
        if(basicUser.isTodayFortuneNotification()) {
            Utils.dailyFortuneNotification(BaseHomeActivity.this, Utils.getTextFromKey("pblc_txt_todayfortuneremindtime"));
        } else {
            Utils.cancelFortuneNotification(this);
        }
        ((CRabbitMQChat) CRabbitMQChat.getInstance()).getRabbitMQManager().getPublicNoMessageLoop(basicUser.getUserId());
        resetHomeFragmentRedDot();
        // Return from the permission page: the flag is cleared first so this runs once. On API 23+
        // a still-denied permission ends onResume here, which also skips the fortune dialog.
        if (mIsToAskReadContactPremission) {
            mIsToAskReadContactPremission = false;
            if (Build.VERSION.SDK_INT >= 23) {
                boolean isGrantPermission = BaseUtils.isGrantPermission(this, Manifest.permission.READ_CONTACTS);
                if (!isGrantPermission) {
                    return;
                }
            }
            getContactFriendsFromServer();
        }
        // Runs on every resume; the preference check inside shows the dialog only once.
        show2019FortuneDialog();
    }

    public void resetHomeFragmentUI() {
        // Guards against the pages not being built yet.
        if (mFragmentList != null && !mFragmentList.isEmpty()) {
            ((HomeFragment) mFragmentList.get(2)).initUserInfo();
        }
    }

    public void resetHomeFragmentRedDot() {
        if (mFragmentList != null && !mFragmentList.isEmpty()) {
            // Counts friends with unread messages and gives the same number to the red dots of the
            // first three pages.
            int unReadMessagesNum = IMsg.getUnReadMsgFriendNum(MemberShipManager.getInstance().getUserId());
            ((FriendListFragment) mFragmentList.get(0)).showOrHideRedDot(unReadMessagesNum);
            ((ChatListFragment) mFragmentList.get(1)).showOrHideRedDot(unReadMessagesNum);
            ((HomeFragment) mFragmentList.get(2)).showOrHideRedDot(unReadMessagesNum);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A positive User extra opens that user's profile: the full current user for the user's
        // own id, otherwise a BasicUser holding only the id. A missing or non-positive id falls
        // through to registration and push handling.
        long userId = intent.getLongExtra("User", 0);
        if (userId > 0) {
            Bundle mBundle = new Bundle();
            BasicUser basicUser;
            if (userId == MemberShipManager.getInstance().getUserId()) {
                basicUser = DataManager.getInstance().getBasicCurUser();
            } else {
                basicUser = new BasicUser();
                basicUser.setUserId(userId);
            }
            mBundle.putSerializable("User", basicUser);
            gotoPager(UserProfileFragment.class, mBundle);
        } else {
            // The register type is read from the intent passed in. 0 means no registration flow,
            // which falls through to push handling.
            mFromRegisterType = intent.getIntExtra("key_base_bean", 0);
            // Facebook registration loads Facebook friends. Phone registration loads contact
            // friends, first sending the user to the permission page on API 23+ if contacts are
            // not granted; mIsToAskReadContactPremission lets onResume finish the load afterwards.
            if (mFromRegisterType == FROM_FACEBOOK_REGISTER) {
                getFbFriendsFromServer();
            } else if (mFromRegisterType == FROM_PHONE_REGISTER) {
                if (Build.VERSION.SDK_INT >= 23) {
                    boolean isGrantPermission = BaseUtils.isGrantPermission(this, Manifest.permission.READ_CONTACTS);
                    if (!isGrantPermission) {
                        mIsToAskReadContactPremission = true;
                        Bundle mBundle = new Bundle();
                        mBundle.putString("permission", Manifest.permission.READ_CONTACTS);
                        gotoPager(AskPermissionFragment.class, mBundle);
                        return;
                    }
                }
                getContactFriendsFromServer();
            } else {
                // mIsFromGCM is cleared first and set again only when the intent carries a push
                // bean.
                mIsFromGCM = false;
                PushMessageBean pushMessageBean = (PushMessageBean) intent.getSerializableExtra(PUSH_MESSAGE_BEAN);
                if (pushMessageBean == null) {
                    return;
                }
                mIsFromGCM = true;
                handlePushMessageBean(pushMessageBean);
            }
        }
    }

    public void getFbFriendsFromServer() {
        // Only the friend count reaches HomeFragment, with a null list counted as 0; the false
        // argument means no progress indicator is shown.
        MemberShipManager.getInstance().getFriend(this, GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_Facebook, true, new ProgressSubscriber<ArrayList<BasicUser>>(new SubscriberOnNextListener<ArrayList<BasicUser>>() {
            @Override
            public void onNext(ArrayList<BasicUser> basicUsers, long toUserId) {
                ((HomeFragment) mFragmentList.get(2)).setHadFriendsNum(basicUsers == null ? 0 : basicUsers.size());
            }
        }, BaseHomeActivity.this, false, BaseHomeActivity.this));
    }

    protected void getContactFriendsFromServer() {
        // With no phone numbers read, the count is set to 0 and no request is made; otherwise the
        // numbers are uploaded and the number of matched users is shown.
        ArrayList<String> phoneList = readContacts();
        if (phoneList.isEmpty()) {
            ((HomeFragment) mFragmentList.get(2)).setHadFriendsNum(0);
            return;
        }
        HttpMethods.getInstance().mobileContact(phoneList, new ProgressSubscriber<ArrayList<BasicUser>>(new SubscriberOnNextListener<ArrayList<BasicUser>>() {
            @Override
            public void onNext(ArrayList<BasicUser> basicUsers, long toUserId) {
                ((HomeFragment) mFragmentList.get(2)).setHadFriendsNum(basicUsers == null ? 0 : basicUsers.size());
            }
        }, BaseHomeActivity.this, false, BaseHomeActivity.this));
    }


    private void handlePushMessageBean(PushMessageBean mPushMessageBean) {
        // Routes a push by type: a null, system or open-homepage type goes to the home page;
        // request, agree and pair-success types go to the chat list; any other type opens a chat
        // with the sender. getType and getCuid must be numeric strings, or parsing throws.
        Constants.PushType pushType = Constants.PushType.valueOf(Integer.parseInt(mPushMessageBean.getType()));
        if (pushType == null || pushType == Constants.PushType.TYPE_SYSTEM_MESSAGE || pushType == Constants.PushType.TYPE_OPEN_HOMEPAGE) {
            ViewPager viewPager = findViewById(R.id.viewPager);
            viewPager.setCurrentItem(2);
        } else if (pushType == Constants.PushType.TYPE_FACEBOOK_FRIEND_REQUEST_ADD_YOU
                || pushType == Constants.PushType.TYPE_CONTACT_REQUEST_ADD_YOU
                || pushType == Constants.PushType.TYPE_CONTACT_AGREE_YOUR_REQUEST
                || pushType == Constants.PushType.TYPE_FACEBOOK_FRIEND_AGREE_YOUR_REQUEST
                || pushType == Constants.PushType.TYPE_YOUR_PAIR_OTHER_SUCCESS
                || pushType == Constants.PushType.TYPE_OTHER_PAIR_YOU_SUCCESSFUL) {

            ViewPager viewPager = findViewById(R.id.viewPager);
            viewPager.setCurrentItem(1);
        } else {
            // A gift push also switches to the chat list before the chat lookup.
            if (pushType == Constants.PushType.TYPE_RECEIVE_GIFT) {
                ViewPager viewPager = findViewById(R.id.viewPager);
                viewPager.setCurrentItem(1);
            }
            long userId = Long.parseLong(mPushMessageBean.getCuid());
            // If the sender has no cached session, sessions are fetched with a progress indicator
            // and the lookup is repeated in the response.
            if (!goChatByChatSessions(userId, pushType)) {
                getChatSessionsFromServer(userId, true, pushType);
            }
        }
    }

    /**
     * Finds the sender's session by user id and opens ChatFragment with it. For a gift push to a
     * session of type 2 with needLike 1, it reports a match without opening the chat. It returns
     * false only when no session matches.
     */
    private boolean goChatByChatSessions(long userId, Constants.PushType pushType) {
        ArrayList<ChatSessionBean> chatSessionBeans = getChatSessions();
        if (chatSessionBeans != null) {
            for (ChatSessionBean bean : chatSessionBeans) {
                if (bean.getUserInfo().getUserId() == userId) {
                    if (pushType == Constants.PushType.TYPE_RECEIVE_GIFT) {
                        if (bean.getSesseionType() == 2 && bean.getNeedLike() == 1) {
                            return true;
                        }
                    }
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("User", bean);
                    gotoPager(ChatFragment.class, bundle);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsFromGCM = false;
        // Persists the cached sessions each time the activity leaves the foreground.
        DataManager.getInstance().saveChatSessions(mAllChatSession);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes both listeners added in onCreate and marks the app as not running.
        IChat.getInstance().removeChatListener(this);
        DataManager.getInstance().removeDataChangeListener(this);
        Preferences.getInstacne().setIsRunning(false);
    }

    @Override
    protected void onToBackground() {
        super.onToBackground();

        // Clears the register type, so later returns from background pass 0 to HomeFragment.
        mFromRegisterType = 0;
    }

    public void refreshMyInfo() {
        // Fetches the current user by token, saves it and refreshes HomeFragment; member level 2
        // also triggers dailyLogin. A null response changes nothing.
        MemberShipManager.getInstance().getUserInfoByToken(new ProgressSubscriber<BasicUser>(new SubscriberOnNextListener<BasicUser>() {
            @Override
            public void onNext(BasicUser basicUser, long toUserId) {
                if (basicUser != null) {
                    DataManager.getInstance().saveMyUserInfo(basicUser, true);
                    if (basicUser.getMemberLevel() == 2) {
                        dailyLogin();
                    }
                    resetHomeFragmentUI();
                }
            }
        }, this, false, this).setDataClass(BasicUser.class));
    }

    @Override
    public void onFromBackground() {
        super.onFromBackground();
        // On each return to foreground: refresh user info and chat sessions, jump home after a
        // long absence, ask for coarse location if it is missing, and re-run the matching search.
        getPictureIsExprie();
        mIsHadUploadLoction = false;
        ((HomeFragment) mFragmentList.get(2)).setFromBackground(true);
        ((HomeFragment) mFragmentList.get(2)).setFromRegisterType(mFromRegisterType);
        refreshMyInfo();
        getChatSessionsFromServer(0, false, null);

        if (!mIsFromGCM) {
            long pauseTime = Preferences.getInstacne().getLastCloseAppTime();
            // Whole minutes since the app was last closed. Example: 659 000 ms gives 659 / 60 = 10
            // and jumps home; 599 000 ms gives 9 and stays on the current page.
            long dura = (System.currentTimeMillis() - pauseTime) / 1000 / 60;
            if (dura >= 10) { //超过10分钟进入主页
                toHomeFragment();
            }
        }
        if (Build.VERSION.SDK_INT >= 23) {
            boolean isGrantPermission = BaseUtils.isGrantPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (!isGrantPermission) {
                Bundle mBundle = new Bundle();
                mBundle.putString("permission", Manifest.permission.ACCESS_COARSE_LOCATION);
                gotoPager(AskPermissionFragment.class, mBundle);
            }
        }

        ((SearchMatchingFragment) mFragmentList.get(3)).reSearchUser();

    }

    /**
     * Replaces and saves the cached sessions, opens a chat with userId when it is positive, then
     * refreshes both list pages. pushType is used only by goChatByChatSessions; errors go to
     * connectError and serverError.
     */
    private void getChatSessionsFromServer(final long userId, boolean isShowProgress, final Constants.PushType pushType) {
        HttpMethods.getInstance().getChatSession(new ProgressSubscriber<ArrayList<ChatSessionBean>>(new SubscriberOnNextListener<ArrayList<ChatSessionBean>>() {
            @Override
            public void onNext(ArrayList<ChatSessionBean> chatSessionBeen, long toUserId) {
                setChatSessions(chatSessionBeen);
                if (userId > 0) {
                    goChatByChatSessions(userId, pushType);
                }
                ((FriendListFragment) mFragmentList.get(0)).resetChatSession();
                ((ChatListFragment) mFragmentList.get(1)).resetChatSession();
            }
        }, BaseHomeActivity.this, isShowProgress, new OnHttpErrorListener() {
            @Override
            public void onConnectError(Throwable e) {
                connectError(e);
            }

            @Override
            public void onServerError(String errorCode, String errorMessage) {
                serverError(errorCode, errorMessage);
            }
        }));
    }

    public int getCurrentItem() {
        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        return viewPager.getCurrentItem();
    }

    public ArrayList<BaseFragment> getFragmentList() {
        return mFragmentList;
    }

    @Override
    public void connectSuccess() {
        Log.e("aaaaaaaa", "connectSuccess");
    }

    @Override
    public void connectFailure() {
        Log.e("aaaaaaaa", "connectFailure");
    }

    /**
     * This and the following empty callbacks ignore their events; among the chat callbacks, only
     * receiveMsg changes state.
     */
    @Override
    public void beginConnect() {
    }

    @Override
    public void disconnect() {

    }

    @Override
    public void offlineMsgRcvd(ArrayList<String> offlineMsgPeers) {

    }

    @Override
    public void sendingMsg(final IMsg msg) {

    }

    @Override
    public void msgError(IMsg msg) {

    }

    @Override
    public void receiveMsg(final IMsg message) {
        // Only broadcast messages matter. Types 2 and 4 mark the first session whose target is the
        // sender as unmatched, then save the list even if nothing matched; type 5 reloads sessions
        // from the server; other types are ignored.
        if (message != null && message.getMessageType() == IMsg.MES_TYPE.BROADCAST_MSG_TYPE) {
            final BroadcastMessage broadcastMessage = (BroadcastMessage) message;
            int btype = broadcastMessage.getBtype();
            if (btype == 2 || btype == 4) {
                if (mAllChatSession != null && !mAllChatSession.isEmpty()) {
                    for (ChatSessionBean chatSessionBean : mAllChatSession) {
                        if (message.getsUID() == chatSessionBean.getTargetUser()) {
                            chatSessionBean.setUnmatch(true);
                            break;
                        }
                    }
                    setChatSessions(mAllChatSession);
                }
            } else if (btype == 5) {
                getChatSessionsFromServer(0, false, null);
            }
        }
    }

    @Override
    public void msgSummeryChange(List<UserMsgSummery> msgSummeryItems) {

    }

    @Override
    public void msgUploading(IMsg msg, int progress) {

    }

    @Override
    public void msgDownloading(IMsg msg, int progress) {

    }

    @Override
    public void needResearchMatchingUsers(long deleteUserId) {
        // Id 0 drops all cached matches and starts a new search. Otherwise the first cached user
        // with that id is removed and the page redrawn; returning right after the removal keeps
        // the loop from going on over the changed list.
        if (deleteUserId == 0) {
            if (mSearchUsers != null) {
                mSearchUsers.clear();
                mSearchUsers = null;
            }
            ((SearchMatchingFragment) mFragmentList.get(3)).reSearchUser();
        } else {
            if (mSearchUsers != null && !mSearchUsers.isEmpty()) {
                for (BasicUser basicUser : mSearchUsers) {
                    if (basicUser.getUserId() == deleteUserId) {
                        mSearchUsers.remove(basicUser);
                        ((SearchMatchingFragment) mFragmentList.get(3)).initView(false); //删除用户界面更新
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void operatorChatSession(ChatSessionBean chatSessionBean, int operator) {
        // Operator 3 only refreshes both list pages. Otherwise sessions are reloaded from
        // DataManager, and for the one with the same target, 1 removes it and 2 sets needLike to 0
        // and turns session type 2 into 1. The break stops iteration over a list just changed; the
        // list is saved whether or not a session matched.
        if (operator == 3) {
            ((FriendListFragment) mFragmentList.get(0)).resetChatSession();
            ((ChatListFragment) mFragmentList.get(1)).resetChatSession();
        } else {
            mAllChatSession = DataManager.getInstance().getChatSessions();
            if (mAllChatSession != null && !mAllChatSession.isEmpty()) {
                for (ChatSessionBean chatSession : mAllChatSession) {
                    if (chatSession.getTargetUser() == chatSessionBean.getTargetUser()) {
                        if (operator == 1) {
                            mAllChatSession.remove(chatSession);
                            ((FriendListFragment) mFragmentList.get(0)).resetChatSession();
                            ((ChatListFragment) mFragmentList.get(1)).resetChatSession();
                        } else if (operator == 2) {
                            chatSession.setNeedLike(0);
                            if (chatSession.getSesseionType() == 2) {
                                chatSession.setSesseionType(1);
                            }
                            ((FriendListFragment) mFragmentList.get(0)).resetChatSession();
                            ((ChatListFragment) mFragmentList.get(1)).resetChatSession();
                        }
                        break;
                    }
                }
                DataManager.getInstance().saveChatSessions(mAllChatSession);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to goBack and returns false instead of the default handling; other keys use
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Copies the chat database, if it exists, to chat.db in the external storage root in 2 KB
     * chunks; errors are printed, and both streams are closed in finally.
     */
    public void copyDB() {
        InputStream myInput = null;
        FileOutputStream myOutput = null;
        try {
            File db = new File("/data/data/" + getPackageName() + "/databases/chat.db");
            if (db.exists()) {
                myInput = new FileInputStream(db);
                // 输出到（SD卡）
                myOutput = new FileOutputStream(Environment.getExternalStorageDirectory() + "/chat.db");
                byte[] buffer = new byte[2048];
                int length;
                // read returns -1 at end of file; each pass writes only the bytes actually read.
                while ((length = myInput.read(buffer)) != -1) {
                    myOutput.write(buffer, 0, length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 关闭文件流
            try {
                if (myInput != null) {
                    myInput.close();
                }
                if (myOutput != null) {
                    myOutput.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
