/*
 * Fills the home page from DataManager's current user and from two requests, statistics and star
 * types, and sends each tap to another page, a buy offer or a boost. onViewCreated first draws
 * what it already holds (unread count, friends count, cached star types), then asks the server for
 * fresh data. onResume redraws the user card each time, but repeats the server refresh only after
 * setFromBackground(true). The int fields keep values pushed in before the view exists, so they
 * can be drawn once it does. The fragment registers itself with the activity as a buy listener and
 * removes itself in onDestroyView.
 */
package com.minetia.minni.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.activity.BaseHomeActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.SearchLocationBean;
import com.minetia.minni.beans.StarTypeBean;
import com.minetia.minni.beans.StatisticsBean;
import com.minetia.minni.core.R;
import com.minetia.minni.http.HttpMethods;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.interfaces.IOnBuySuccessListener;
import com.minetia.minni.interfaces.OnHttpErrorListener;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.utils.Preferences;
import com.minetia.minni.utils.Utils;
import com.minetia.minni.widget.BoostAnimationView;
import com.minetia.minni.widget.FortuneStarView;

import java.util.ArrayList;

/**
 * 首页: my card and today's fortune, and the way to my fortune, bazi, match calculation, stars,
 * who liked or viewed me, gifts, help luck, boost and Minni Plus. Page 2 of the home pager.
 */
public class HomeFragment extends BaseFragment implements IOnBuySuccessListener {

    /**
     * The fortune report year the home page opens.
     */
    private static final int FORTUNE_YEAR = 2019;

    /**
     * Set by setFromBackground and used up by the next onResume, which then reloads star types,
     * statistics and the animated fortune; onViewCreated clears it after doing that same refresh
     * itself.
     */
    private boolean mIsFromBackground;
    /**
     * 0 none, 1 registered with Facebook, 2 registered with a phone number.
     */
    private int mFromRegisterType;
    /**
     * Both counts are stored even while there is no view, so onViewCreated can replay them.
     */
    private int mHadFriendsNum;
    private int mUnreadNum;
    /**
     * Last statistics response; the liked me tap stores its like count as seen, which drives the
     * new marker.
     */
    private StatisticsBean mStatistics;
    /**
     * The same list object is kept in DataManager and is handed whole to StarsDetailFragment.
     */
    private ArrayList<StarTypeBean> mStarTypes;
    /**
     * Blocks a second boost while one request is pending; it is cleared on success and in both
     * error callbacks, so a failure still allows a retry.
     */
    private boolean mIsBoosting;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    protected void onViewCreated(View view) {
        setViewsOnClickListener(R.id.ivLeft, R.id.ivRight, R.id.ivAvater, R.id.llTodayFortune, R.id.rlMyFortune,
                R.id.rlBazi, R.id.rlCaculateMatching, R.id.ivStarIntro, R.id.rlLikedMe, R.id.rlViewedMe,
                R.id.rlMyGift, R.id.rlHelpLuck, R.id.rlBoost, R.id.rlMinniPlus, R.id.rlFriendsNum);
        // initUserInfo draws the fortune without animation; the showFortune(true) call below then
        // plays it with animation.
        initUserInfo();
        showOrHideRedDot(mUnreadNum);
        setHadFriendsNum(mHadFriendsNum);
        // Cached star types are drawn at once so the row is not empty while the request below
        // runs; an empty server answer leaves this cached row in place.
        mStarTypes = DataManager.getInstance().getStarTypes();
        if (mStarTypes != null && !mStarTypes.isEmpty()) {
            resetStarTypesView();
        }
        getStarTypes();
        getStatistics();
        showFortune(true);
        // Clearing here stops a following onResume from fetching the same data a second time.
        mIsFromBackground = false;
        ((BaseActivity) getActivity()).addBuySuccessfulListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawn on every resume from DataManager's current user, so changes made on other pages
        // show up here.
        initUserInfo();
        if (mIsFromBackground) {
            mIsFromBackground = false;
            getStarTypes();
            getStatistics();
            showFortune(true);
        }
    }

    @Override
    public void updateUIText() {
        setTextByServerKey(R.id.tvTodayFortune, "srchmtch_txt_todaysluck");
        setTextByServerKey(R.id.tvMyFortune, "dgyrgdlck_ttl_pigyeargoodluck");
        setTextByServerKey(R.id.tvBazi, "lckdtl_txt_mybazi");
        setTextByServerKey(R.id.tvCaculateMatching, "clcltmtch_ttl_matchcalculation");
        setTextByServerKey(R.id.tvStars, "hm_txt_starintrottl");
        setTextByServerKey(R.id.tvLikedMe, "lkm_txt_likedme");
        setTextByServerKey(R.id.tvViewedMe, "vwdm_txt_whoviewdme");
        setTextByServerKey(R.id.tvMyGift, "mygft_txt_mygift");
        setTextByServerKey(R.id.tvHelpLuck, "myhlplck_ttl_myhelpluck");
        setTextByServerKey(R.id.tvBoost, "myminnipls_txt_boost");
        setTextByServerKey(R.id.tvMinniPlus, "myminnipls_txt_minniplus");
        // The friends label holds localized text, so it is rebuilt when the UI text changes.
        setHadFriendsNum(mHadFriendsNum);
    }

    /**
     * Shows the current user's card, today's fortune and the boosts left. Does nothing before the
     * view exists.
     */
    public void initUserInfo() {
        // Called from outside as well (onBuySuccessful, onResume), possibly before or after the
        // view exists.
        if (getView() == null) {
            return;
        }
        BasicUser user = DataManager.getInstance().getBasicCurUser();
        if (user == null) {
            return;
        }
        Utils.loadUserAvater(user, (ImageView) fv(R.id.ivAvater), R.drawable.default_avatar);
        Utils.setCertifiedUser(user, (TextView) fv(R.id.tvUserName), user.getNick(), (LinearLayout) fv(R.id.llLevel));
        // The age is shown only when the birth date parses; otherwise the field is blanked rather
        // than left stale.
        if (!TextUtils.isEmpty(user.getBirthDate()) && Utils.strToDate(user.getBirthDate()) != null) {
            setText(R.id.tvAge, String.valueOf(Utils.getCurrentAge(user.getBirthDate())));
        } else {
            setText(R.id.tvAge, "");
        }
        // The label key is built from the number, e.g. 3 gives "cnstlltn_txt_3"; a value of 0 or
        // less hides the label.
        if (user.getCnstellation() > 0) {
            setViewVisible(R.id.tvCnstlltn);
            setText(R.id.tvCnstlltn, getTextFromKey("cnstlltn_txt_" + user.getCnstellation()));
        } else {
            setViewGone(R.id.tvCnstlltn);
        }
        setText(R.id.tvBoostNum, String.valueOf(user.getMinniBoost()));
        showFortune(false);
    }

    /**
     * Today's fortune of the current user, 0 to 5, drawn as stars (10 points a star).
     */
    private void showFortune(boolean needAnim) {
        if (getView() == null) {
            return;
        }
        BasicUser user = DataManager.getInstance().getBasicCurUser();
        if (user == null) {
            return;
        }
        // Scaled by 10 and rounded for the star view, e.g. 3.46 gives round(34.6) = 35.
        double todayFortune = Utils.getTodayFortune(user);
        ((FortuneStarView) fv(R.id.fortuneStarView)).showStarView((int) Math.round(todayFortune * 10), needAnim,
                (TextView) fv(R.id.tvTodayFortuneValue));
    }

    /**
     * The red dot beside the chat page button: there are unread messages.
     */
    public void showOrHideRedDot(int unread) {
        // Stored even without a view, so onViewCreated can draw it later.
        mUnreadNum = unread;
        if (getView() != null) {
            getView().findViewById(R.id.ivRedDot).setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Friends found on Minni after registering: a tap opens the add friend page.
     */
    public void setHadFriendsNum(int num) {
        mHadFriendsNum = num;
        if (getView() == null) {
            return;
        }
        // Text is the localized label plus the count, e.g. "Add friend (3)"; a missing label gives
        // " (3)".
        if (num > 0) {
            setViewVisible(R.id.rlFriendsNum);
            String addFriend = getTextFromKey("addfrnd_ttl_addfriend");
            setText(R.id.tvFriendsNum, (addFriend == null ? "" : addFriend) + " (" + num + ")");
        } else {
            setViewGone(R.id.rlFriendsNum);
        }
    }

    public void setFromBackground(boolean isFromBackground) {
        mIsFromBackground = isFromBackground;
    }

    /**
     * Passed unchanged to AddFriendFragment when the friends entry is tapped.
     */
    public void setFromRegisterType(int fromRegisterType) {
        mFromRegisterType = fromRegisterType;
    }

    /**
     * How many liked me, viewed me, and the gifts I received.
     */
    private void getStatistics() {
        HttpMethods.getInstance().statistics(new ProgressSubscriber<StatisticsBean>(new SubscriberOnNextListener<StatisticsBean>() {
            @Override
            public void onNext(StatisticsBean statistics, long time) {
                // A response that arrives after the view is gone is dropped, and so is a null
                // body.
                if (getView() == null || statistics == null) {
                    return;
                }
                mStatistics = statistics;
                setText(R.id.tvLikedMeNum, String.valueOf(statistics.getLikeme()));
                setText(R.id.tvViewedMeNum, String.valueOf(statistics.getViewme()));
                setText(R.id.tvMyGiftNum, String.valueOf(statistics.getReceiveGift()));
                // The new marker shows while likes exceed the count saved when the list was last
                // opened, e.g. 12 now against 10 saved.
                if (statistics.getLikeme() > DataManager.getInstance().getLastLikedMeNum()) {
                    setViewVisible(R.id.ivLikedMeNew);
                } else {
                    setViewGone(R.id.ivLikedMeNew);
                }
            }
        }, getActivity(), false, (BaseActivity) getActivity()));
    }

    /**
     * Star types near the user's location (the chosen one for members), kept in DataManager.
     */
    private void getStarTypes() {
        double latitude;
        double longitude;
        BasicUser user = DataManager.getInstance().getBasicCurUser();
        SearchLocationBean location = DataManager.getInstance().getSelectLocation();
        // Members with a chosen search location use it; everyone else uses the stored coordinates,
        // which default to "0", so a user with nothing saved sends 0, 0.
        if (user != null && user.getMemberLevel() > 0 && location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        } else {
            latitude = Double.parseDouble(Preferences.getInstacne().getValues("latitude", "0"));
            longitude = Double.parseDouble(Preferences.getInstacne().getValues("longitude", "0"));
        }
        HttpMethods.getInstance().getStarTypes(latitude, longitude, new ProgressSubscriber<ArrayList<StarTypeBean>>(
                new SubscriberOnNextListener<ArrayList<StarTypeBean>>() {
                    @Override
                    public void onNext(ArrayList<StarTypeBean> starTypes, long time) {
                        // An empty or null answer keeps the old list, both here and in
                        // DataManager.
                        if (starTypes == null || starTypes.isEmpty()) {
                            return;
                        }
                        // Saved in DataManager so the next onViewCreated can draw the row
                        // immediately.
                        DataManager.getInstance().setStarTypes(starTypes);
                        mStarTypes = starTypes;
                        if (getView() != null) {
                            resetStarTypesView();
                        }
                    }
                }, getActivity(), false, (BaseActivity) getActivity()));
    }

    private void resetStarTypesView() {
        LinearLayout llStarTypes = (LinearLayout) fv(R.id.llStarTypes);
        // The row is rebuilt from scratch each time, so repeated refreshes do not pile up
        // duplicate chips.
        llStarTypes.removeAllViews();
        // The values are converted from dp to pixels; each chip gets 12 dp horizontal and 6 dp
        // vertical padding, with 5 dp on each side between chips.
        int margin = Utils.dip2px(getActivity(), 5);
        int padding = Utils.dip2px(getActivity(), 12);
        for (int i = 0; i < mStarTypes.size(); i++) {
            StarTypeBean starType = mStarTypes.get(i);
            TextView tv = new TextView(getActivity());
            tv.setText(starType.getName());
            tv.setTextColor(Color.WHITE);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(padding, padding / 2, padding, padding / 2);
            tv.setBackgroundColor(getStarTypeColor(starType.getColor()));
            // Each chip captures its own position; the detail page receives the whole list and
            // opens at that index.
            final int index = i;
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("key_base_bean", mStarTypes);
                    bundle.putInt("key_base_bean_1", index);
                    gotoPager(StarsDetailFragment.class, bundle);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, 0, margin, 0);
            llStarTypes.addView(tv, params);
        }
    }

    /**
     * "RRGGBB" with or without '#'; anything else gets the default star colour.
     */
    private int getStarTypeColor(String color) {
        if (!TextUtils.isEmpty(color)) {
            try {
                // A value such as "17667F" becomes "#17667F"; anything parseColor rejects throws
                // and falls through to the default.
                return Color.parseColor(color.startsWith("#") ? color : ("#" + color));
            } catch (Exception e) {
            }
        }
        // Used for empty input and for any value that failed to parse.
        return getResources().getColor(R.color.color_17_66_80);
    }

    /**
     * Uses one boost, then the rocket flies. Without boosts left, the boost offer opens.
     */
    private void boost() {
        if (mIsBoosting) {
            return;
        }
        BasicUser user = DataManager.getInstance().getBasicCurUser();
        // With no boosts left, no request is made and the offer dialog (type 2) opens instead.
        if (user.getMinniBoost() <= 0) {
            ((BaseActivity) getActivity()).showBuyDialog(2);
            return;
        }
        // Set before the request so that a tap during the round trip returns at the guard above.
        mIsBoosting = true;
        HttpMethods.getInstance().boost(new ProgressSubscriber<Object>(new SubscriberOnNextListener<Object>() {
            @Override
            public void onNext(Object data, long time) {
                // The local user is updated and saved even when the view is gone, so the boost
                // count stays right for the next draw; the time comes from the response.
                mIsBoosting = false;
                BasicUser user = DataManager.getInstance().getBasicCurUser();
                user.useBoost();
                user.setBoostTime(time);
                DataManager.getInstance().saveMyUserInfo(user);
                // Only the screen update is skipped once the view is destroyed.
                if (getView() == null) {
                    return;
                }
                setText(R.id.tvBoostNum, String.valueOf(user.getMinniBoost()));
                showBoostAnimation();
            }
        }, getActivity(), true, new OnHttpErrorListener() {
            @Override
            public void onConnectError(Throwable e) {
                mIsBoosting = false;
                // The error is reported only while an activity is still attached; the flag is
                // cleared either way.
                if (getActivity() != null) {
                    ((BaseActivity) getActivity()).connectError(e);
                }
            }

            @Override
            public void onServerError(String errorCode, String errorMessage) {
                mIsBoosting = false;
                if (getActivity() != null) {
                    ((BaseActivity) getActivity()).serverError(errorCode, errorMessage);
                }
            }
        }));
    }

    private void showBoostAnimation() {
        // The view is shown for the flight, and is hidden again from the stop callback by a
        // runnable posted to the view, so the hide runs after that callback has returned.
        final BoostAnimationView boostView = (BoostAnimationView) fv(R.id.boostAnimationView);
        boostView.setVisibility(View.VISIBLE);
        boostView.setRocketListener(new BoostAnimationView.RocketListener() {
            @Override
            public void onRocketStop() {
                boostView.post(new Runnable() {
                    @Override
                    public void run() {
                        boostView.setVisibility(View.GONE);
                    }
                });
            }
        });
        boostView.startBoostAnimation();
    }

    /**
     * Boosts or membership bought from the offers shown here.
     */
    @Override
    public void onBuySuccessful() {
        // Redraws the card so a bought boost count or member level shows at once.
        initUserInfo();
    }

    @Override
    public void onDestroyView() {
        // Stops a running rocket before the view goes away.
        if (getView() != null) {
            ((BoostAnimationView) fv(R.id.boostAnimationView)).stopBoostAnimation();
        }
        // Unregisters the listener that onViewCreated added, so a purchase no longer calls back
        // into a fragment without a view.
        super.onDestroyView();
        ((BaseActivity) getActivity()).removeBuySuccessfulListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        BasicUser user = DataManager.getInstance().getBasicCurUser();
        if (id == R.id.ivLeft) {
            // The two arrows only work inside a BaseHomeActivity; in any other host the tap does
            // nothing.
            if (getActivity() instanceof BaseHomeActivity) {
                ((BaseHomeActivity) getActivity()).toChatListFragment();
            }
        } else if (id == R.id.ivRight) {
            if (getActivity() instanceof BaseHomeActivity) {
                ((BaseHomeActivity) getActivity()).toNextFragment();
            }
        } else if (id == R.id.ivAvater) {
            gotoPager(EditProfileFragment.class, null);
        } else if (id == R.id.llTodayFortune) {
            gotoPager(FortuneDetailFragment.class, null);
        } else if (id == R.id.rlMyFortune) {
            Bundle bundle = new Bundle();
            // The fortune page is always opened on the fixed FORTUNE_YEAR report.
            bundle.putInt("key_base_bean", FORTUNE_YEAR);
            gotoPager(MyFortuneFragment.class, bundle);
        } else if (id == R.id.rlBazi) {
            gotoPager(BaziFragment.class, null);
        } else if (id == R.id.rlCaculateMatching) {
            gotoPager(CaculateMatchingFragment.class, null);
        } else if (id == R.id.ivStarIntro) {
            showIntroductionDialog(1);
        } else if (id == R.id.rlLikedMe) {
            // Who liked me and who viewed me are Minni Plus features (page 3 of the offer).
            if (user.getMemberLevel() == 0) {
                ((BaseActivity) getActivity()).showBuyDialog(1, 3);
                return;
            }
            // Saving the current like count as seen and hiding the marker means it comes back only
            // when the count grows again.
            if (mStatistics != null) {
                DataManager.getInstance().setLastLikedMeNum(mStatistics.getLikeme());
            }
            setViewGone(R.id.ivLikedMeNew);
            gotoPager(LikedMeFragment.class, null);
        } else if (id == R.id.rlViewedMe) {
            // Same member check as liked me; viewed me has no new marker to reset.
            if (user.getMemberLevel() == 0) {
                ((BaseActivity) getActivity()).showBuyDialog(1, 3);
                return;
            }
            gotoPager(ViewedMeFragment.class, null);
        } else if (id == R.id.rlMyGift) {
            gotoPager(MyGiftFragment.class, null);
        } else if (id == R.id.rlHelpLuck) {
            gotoPager(HelpLuckFragment.class, null);
        } else if (id == R.id.rlBoost) {
            boost();
        } else if (id == R.id.rlMinniPlus) {
            gotoPager(MyMinniPlusFragment.class, null);
        } else if (id == R.id.rlFriendsNum) {
            // The register type goes along to the add friend page, and the count is reset to 0,
            // which hides this entry after its first tap.
            Bundle bundle = new Bundle();
            bundle.putInt("key_base_bean", mFromRegisterType);
            setHadFriendsNum(0);
            gotoPager(AddFriendFragment.class, bundle);
        }
    }
}
