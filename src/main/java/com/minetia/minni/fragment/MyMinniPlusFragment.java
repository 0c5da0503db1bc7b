/*
 * Builds a membership settings screen: check boxes and a choice between two visitor rows that
 * mirror the current user's member level and privacy flags. Features the level does not allow open
 * a purchase dialog, and the Save button sends the choices to the server. initUserInfo reads the
 * cached BasicUser from DataManager and sets every control. It runs on each onResume, and again
 * through onBuySuccessful, because onViewCreated registers the fragment as a purchase listener
 * with the hosting BaseActivity and onDestroyView removes it. onClick enforces the per-level rules
 * on each toggle, and mIsNoLimit carries the visitor choice between initUserInfo, onClick,
 * resetSelect and the save.
 */
package com.minetia.minni.fragment;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.minetia.minni.BaseApplication;
import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.core.R;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.interfaces.IOnBuySuccessListener;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.utils.Preferences;

public class MyMinniPlusFragment extends BaseFragment implements IOnBuySuccessListener {
    /**
     * true selects the rlNoLimit row and false the rlOnlyLike row. The save sends and stores these
     * as visitor type 0 and 1.
     */
    private boolean mIsNoLimit;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my_minni_plus;
    }

    @Override
    protected void onViewCreated(View container) {
        // One click handler covers the save button, the purchase button, each feature check box,
        // both visitor rows and the location button; onClick dispatches them by id.
        setViewVisible(R.id.btnRight);
        container.findViewById(R.id.topLayout).setBackgroundResource(R.drawable.top_bar);
        setViewsOnClickListener(new int[]{R.id.btnRight, R.id.btnGetMinniPlus, R.id.cbSelectLike, R.id.cbBoost, R.id.cbManagerMyAge, R.id.cbManagerMyDistance,
                R.id.cbManagerMyName, R.id.rlNoLimit, R.id.rlOnlyLike, R.id.btnLocation, R.id.cbGetMoreGift, R.id.cbReturn, R.id.cbWhoLikeMe, R.id.cbWhoSeeMe,
                R.id.cbAddGiftScore, R.id.cbSevenFortuneDay});
        ((TextView) container.findViewById(R.id.tvRight)).setTextColor(getResources().getColor(R.color.color_255_255_255));
        ((ImageView) container.findViewById(R.id.ivBack)).setImageResource(R.drawable.white_back);
        ((TextView) container.findViewById(R.id.tvBack)).setTextColor(getResources().getColor(R.color.color_255_255_255));
        ((TextView) container.findViewById(R.id.tvTitle)).setTextColor(getResources().getColor(R.color.color_255_255_255));

        ((BaseActivity) getActivity()).addBuySuccessfulListener(this);
    }

    /**
     * Rebuilds every control from the cached user. It returns early when there is no view, because
     * onBuySuccessful can call it outside onResume.
     */
    private void initUserInfo() {
        if (getView() == null)
            return;
        BasicUser currentUser = DataManager.getInstance().getBasicCurUser();

        // At level 0, every feature box except age is cleared, the visitor choice is forced back
        // to the rlNoLimit row, and the rlTop section is shown.
        if (currentUser.getMemberLevel() == 0) {

            //非会员只有已认证用户才能使用年龄开关
            if (currentUser.getCertifiedUser() == 1) {
                ((CheckBox) getView().findViewById(R.id.cbManagerMyAge)).setChecked(currentUser.isShowAge() ? false : true);
            } else {
                ((CheckBox) getView().findViewById(R.id.cbManagerMyAge)).setChecked(false);
            }

            ((CheckBox) getView().findViewById(R.id.cbSelectLike)).setChecked(false);
            ((CheckBox) getView().findViewById(R.id.cbBoost)).setChecked(false);
            ((CheckBox) getView().findViewById(R.id.cbManagerMyDistance)).setChecked(false);
            ((CheckBox) getView().findViewById(R.id.cbManagerMyName)).setChecked(false);

            ((CheckBox) getView().findViewById(R.id.cbGetMoreGift)).setChecked(false);
            ((CheckBox) getView().findViewById(R.id.cbReturn)).setChecked(false);
            ((CheckBox) getView().findViewById(R.id.cbWhoLikeMe)).setChecked(false);
            ((CheckBox) getView().findViewById(R.id.cbWhoSeeMe)).setChecked(false);
            ((CheckBox) getView().findViewById(R.id.cbAddGiftScore)).setChecked(false);
            ((CheckBox) getView().findViewById(R.id.cbSevenFortuneDay)).setChecked(false);

            // Non-members always start on the rlNoLimit row, whatever visitor type is stored.
            mIsNoLimit = true;
            resetSelect();

            setViewVisible(R.id.rlTop);
            // Non-members always see the stored currentLocation preference, even if DataManager
            // holds a selected location.
            setText(R.id.btnLocation, Preferences.getInstacne().getStringByKey("currentLocation"));
        } else {
            ((CheckBox) getView().findViewById(R.id.cbSelectLike)).setChecked(true);
            // Level 1 gets select-like but not boost or get-more-gift; any level other than 0 or 1
            // gets all three checked.
            if (currentUser.getMemberLevel() == 1) {
                ((CheckBox) getView().findViewById(R.id.cbBoost)).setChecked(false);
                ((CheckBox) getView().findViewById(R.id.cbGetMoreGift)).setChecked(false);
            } else {
                ((CheckBox) getView().findViewById(R.id.cbBoost)).setChecked(true);
                ((CheckBox) getView().findViewById(R.id.cbGetMoreGift)).setChecked(true);
            }

            ((CheckBox) getView().findViewById(R.id.cbManagerMyAge)).setChecked(currentUser.isShowAge() ? false : true);
            ((CheckBox) getView().findViewById(R.id.cbManagerMyDistance)).setChecked(currentUser.isShowDistance() ? false : true);
            ((CheckBox) getView().findViewById(R.id.cbManagerMyName)).setChecked(currentUser.isShowNick() ? false : true);

            // Visitor type 0 maps to the rlNoLimit row, and any other value maps to rlOnlyLike.
            mIsNoLimit = currentUser.getVisitorType() == 0 ? true : false;
            resetSelect();

            ((CheckBox) getView().findViewById(R.id.cbWhoLikeMe)).setChecked(true);
            ((CheckBox) getView().findViewById(R.id.cbReturn)).setChecked(true);
            ((CheckBox) getView().findViewById(R.id.cbWhoSeeMe)).setChecked(true);
            ((CheckBox) getView().findViewById(R.id.cbAddGiftScore)).setChecked(currentUser.isAddScore() ? false : true);
            ((CheckBox) getView().findViewById(R.id.cbSevenFortuneDay)).setChecked(true);

            setViewGone(R.id.rlTop);
            // For members, a selected location held by DataManager takes precedence over the
            // stored currentLocation preference.
            if (DataManager.getInstance().getSelectLocation() != null) {
                setText(R.id.btnLocation, DataManager.getInstance().getSelectLocation().getCityName());
            } else {
                setText(R.id.btnLocation, Preferences.getInstacne().getStringByKey("currentLocation"));
            }
        }

        // This runs after both branches. In the China version the boost and get-more-gift rows and
        // their divider lines are hidden unless the member level is exactly 2; in every other case
        // they are shown.
        if (((BaseApplication) getActivity().getApplication()).isChinaVersion() && currentUser.getMemberLevel() != 2) {
            setViewGone(R.id.lineBoost1, R.id.lineBoost2, R.id.llBoost, R.id.lineGetMoreGift1, R.id.llGetMoreGift, R.id.lineGetMoreGift2);
        } else {
            setViewVisible(R.id.lineBoost1, R.id.lineBoost2, R.id.llBoost, R.id.lineGetMoreGift1, R.id.llGetMoreGift, R.id.lineGetMoreGift2);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume, so the controls follow the cached user after returning from
        // another screen such as LocationFragment.
        initUserInfo();
    }


    @Override
    public void onDestroyView() {
        // The listener removal pairs with the registration in onViewCreated, so onBuySuccessful
        // stops arriving once the view is gone.
        super.onDestroyView();
        ((BaseActivity) getActivity()).removeBuySuccessfulListener(this);
    }

    @Override
    public void updateUIText() {
        // Fills every label from server text keys; each feature has a title, a description and a
        // toggle label.
        setTextByServerKey(R.id.tvTitle, "myminnipls_txt_minniplus");
        setTextByServerKey(R.id.tvRight, "pblc_btn_save");
        setTextByServerKey(R.id.tvBack, "pblc_btn_back");

        setTextByServerKey(R.id.btnGetMinniPlus, "pblc_btn_minniplus");

        setTextByServerKey(R.id.tvSelectTitle, "myminnipls_txt_unlimitedselect");
        setTextByServerKey(R.id.tvSelectContent, "myminnipls_txt_unlimitedselectdes");
        setTextByServerKey(R.id.tvSelectLike, "myminnipls_btn_unlimitedselect");

        setTextByServerKey(R.id.tvBoostTitle, "myminnipls_txt_boost");
        setTextByServerKey(R.id.tvBoostContent, "myminnipls_txt_boostdes");
        setTextByServerKey(R.id.tvBoost, "myminnipls_btn_boostdes");

        setTextByServerKey(R.id.tvManagerPersonalTitle, "myminnipls_txt_manageinfo");
        setTextByServerKey(R.id.tvManagerPersonalContent, "myminnipls_txt_manageinfodes");
        setTextByServerKey(R.id.tvShowAge, "myminnipls_btn_dontshowage");
        setTextByServerKey(R.id.tvShowDistance, "myminnipls_btn_dontshowdistance");
        setTextByServerKey(R.id.tvShowMyName, "myminnipls_btn_dontshowname");

        setTextByServerKey(R.id.tvManagerVisitorTitle, "myminnipls_txt_managevisitors");
        setTextByServerKey(R.id.tvManagerVisitorContent, "myminnipls_txt_managevisitorsdes");
        setTextByServerKey(R.id.tvManagerNoLimit, "myminnipls_btn_standard");
        setTextByServerKey(R.id.tvManagerOnlyLike, "myminnipls_btn_onlypeopleilike");

        setTextByServerKey(R.id.tvPassport, "myminnipls_txt_passport");

        setTextByServerKey(R.id.tvPassportContent, "myminnipls_txt_passportdes");
        setTextByServerKey(R.id.tvGetMoreGiftTitle, "myminnipls_txt_getmorecoins");
        setTextByServerKey(R.id.tvGetMoreGiftContent, "myminnipls_txt_getmorecoinsdes");
        setTextByServerKey(R.id.tvGetMoreGift, "myminnipls_btn_getmorecoins");

        setTextByServerKey(R.id.tvReturnTitle, "myminnipls_txt_rewind");
        setTextByServerKey(R.id.tvReturnContent, "myminnipls_txt_rewinddes");
        setTextByServerKey(R.id.tvReturn, "myminnipls_btn_rewind");

        setTextByServerKey(R.id.tvWhoLikeMeTitle, "myminnipls_txt_wholikedme");
        setTextByServerKey(R.id.tvWhoLikeMeContent, "myminnipls_txt_wholikedmedes");
        setTextByServerKey(R.id.tvWhoLikeMe, "myminnipls_btn_wholikedme");

        setTextByServerKey(R.id.tvWhoSeeMeTitle, "myminnipls_txt_whosawme");
        setTextByServerKey(R.id.tvWhoSeeMeContent, "myminnipls_txt_whosawmedes");
        setTextByServerKey(R.id.tvWhoSeeMe, "myminnipls_btn_whosawme");

        setTextByServerKey(R.id.tvAddGiftScoreTitle, "myminnipls_txt_taodaysluckplushelpluck");
        setTextByServerKey(R.id.tvAddGiftScoreContent, "myminnipls_txt_taodaysluckplushelpluckdes");
        setTextByServerKey(R.id.tvAddGiftScore, "myminnipls_btn_taodaysluckplushelpluck");

        setTextByServerKey(R.id.tvSevenFortuneDayTitle, "myminnipls_txt_seefurtherfortune");
        setTextByServerKey(R.id.tvSevenFortuneDayContent, "myminnipls_txt_seefurtherfortunedes");
        setTextByServerKey(R.id.tvSevenFortuneDay, "myminnipls_btn_seefurtherfortune");
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        // Save sends, in order: the age, distance and name show flags (each 1 when its box is
        // unchecked), the visitor type (1 for rlOnlyLike), two fixed zeros, and the add-score flag
        // (1 when unchecked). Example: age checked, rlOnlyLike chosen and the other three boxes
        // unchecked gives 0, 1, 1, 1, 0, 0, 1.
        if (viewId == R.id.btnRight) {
            //保存
            MemberShipManager.getInstance().updateMinniPlusByToken(!((CheckBox) getView().findViewById(R.id.cbManagerMyAge)).isChecked() ? 1 : 0, !((CheckBox) getView().findViewById(R.id.cbManagerMyDistance)).isChecked() ? 1 : 0,
                    !((CheckBox) getView().findViewById(R.id.cbManagerMyName)).isChecked() ? 1 : 0, !mIsNoLimit ? 1 : 0, 0, 0, !((CheckBox) getView().findViewById(R.id.cbAddGiftScore)).isChecked() ? 1 : 0,
                    new ProgressSubscriber<>(new SubscriberOnNextListener<BasicUser>() {
                        @Override
                        public void onNext(BasicUser o, long flag) {
                            // On success the cached user is updated from the current box state and
                            // mIsNoLimit, not from the returned object o. It is then saved through
                            // DataManager before goBack leaves the screen.
                            BasicUser basicCurUser = DataManager.getInstance().getBasicCurUser();
                            basicCurUser.setShowAge(!((CheckBox) getView().findViewById(R.id.cbManagerMyAge)).isChecked() ? 1 : 0);
                            basicCurUser.setShowDistance(!((CheckBox) getView().findViewById(R.id.cbManagerMyDistance)).isChecked() ? 1 : 0);
                            basicCurUser.setShowNick(!((CheckBox) getView().findViewById(R.id.cbManagerMyName)).isChecked() ? 1 : 0);
                            basicCurUser.setVisitorType(!mIsNoLimit ? 1 : 0);
                            basicCurUser.setIsAddScore(!((CheckBox) getView().findViewById(R.id.cbAddGiftScore)).isChecked() ? 1 : 0);
                            DataManager.getInstance().saveMyUserInfo(basicCurUser);
                            goBack();
                        }
                    }, getActivity(), (BaseActivity) getActivity()).setDataClass(BasicUser.class));
        } else if (viewId == R.id.btnGetMinniPlus) {
            //获取
            if (DataManager.getInstance().getBasicCurUser().getMemberLevel() == 0) {
                ((BaseActivity) getActivity()).showBuyDialog(1, 0);
            }
        } else if (viewId == R.id.cbWhoLikeMe || viewId == R.id.cbWhoSeeMe) {
            // The click has already toggled the box. Members have it forced back to checked, so
            // these features cannot be switched off; non-members have it cleared and see the
            // purchase dialog.
            if (DataManager.getInstance().getBasicCurUser().getMemberLevel() == 0) {
                ((CheckBox) v).setChecked(false);
                ((BaseActivity) getActivity()).showBuyDialog(1, 3);
            } else {
                ((CheckBox) v).setChecked(true);
            }
        } else if (viewId == R.id.cbGetMoreGift) {
            // Get-more-gift needs level 2 or above; lower levels are cleared and shown the
            // purchase dialog with their own second argument.
            if (DataManager.getInstance().getBasicCurUser().getMemberLevel() < 2) {
                ((CheckBox) v).setChecked(false);
                ((BaseActivity) getActivity()).showBuyDialog(1, 9);
            } else {
                ((CheckBox) v).setChecked(true);
            }
        } else if (viewId == R.id.cbBoost) {
            // Boost has the same level-2 rule as get-more-gift, but passes a different second
            // argument to showBuyDialog.
            if (DataManager.getInstance().getBasicCurUser().getMemberLevel() < 2) {
                ((CheckBox) v).setChecked(false);
                ((BaseActivity) getActivity()).showBuyDialog(1, 8);
            } else {
                ((CheckBox) v).setChecked(true);
            }
        } else if (viewId == R.id.cbSelectLike) {
            // Select-like is forced on for any member and cleared for level 0.
            if (DataManager.getInstance().getBasicCurUser().getMemberLevel() == 0) {
                ((CheckBox) v).setChecked(false);
                ((BaseActivity) getActivity()).showBuyDialog(1, 0);
            } else {
                ((CheckBox) v).setChecked(true);
            }
        } else if (viewId == R.id.cbReturn) {
            // Return follows the same rule as select-like but opens the dialog with a different
            // second argument.
            if (DataManager.getInstance().getBasicCurUser().getMemberLevel() == 0) {
                ((CheckBox) v).setChecked(false);
                ((BaseActivity) getActivity()).showBuyDialog(1, 5);
            } else {
                ((CheckBox) v).setChecked(true);
            }
        } else if (viewId == R.id.cbManagerMyAge) {     //开启年龄开关时 需判断是否为已认证用户
            BasicUser user = DataManager.getInstance().getBasicCurUser();
            // Unlike the other boxes, a certified non-member may toggle age. Only an uncertified
            // non-member is blocked, and members keep whatever state the click produced.
            if (user.getMemberLevel() == 0 && user.getCertifiedUser() != 1) {
                ((CheckBox) v).setChecked(false);
                ((BaseActivity) getActivity()).showBuyDialog(1, 1);
            }
        } else if (viewId == R.id.cbManagerMyDistance || viewId == R.id.cbManagerMyName) {
            // Distance and name are blocked only at level 0; members can switch them either way.
            if (DataManager.getInstance().getBasicCurUser().getMemberLevel() == 0) {
                ((CheckBox) v).setChecked(false);
                ((BaseActivity) getActivity()).showBuyDialog(1, 1);
            }
        } else if (viewId == R.id.rlNoLimit) {
            // The rlNoLimit row needs no level check; resetSelect redraws both rows.
            mIsNoLimit = true;
            resetSelect();
        } else if (viewId == R.id.rlOnlyLike) {
            // Non-members only see the dialog, and mIsNoLimit stays unchanged.
            if (DataManager.getInstance().getBasicCurUser().getMemberLevel() == 0) {
                ((BaseActivity) getActivity()).showBuyDialog(1, 2);
            } else {
                mIsNoLimit = false;
                resetSelect();
            }
        } else if (viewId == R.id.btnLocation) {
            //选择位置
            if (DataManager.getInstance().getBasicCurUser().getMemberLevel() == 0) {
                ((BaseActivity) getActivity()).showBuyDialog(1, 4);
            } else {
                gotoPager(LocationFragment.class, null);
            }
        } else if (viewId == R.id.cbAddGiftScore) {
            // Add-gift-score is blocked only at level 0, otherwise it stays as toggled; a checked
            // box is saved as flag 0.
            if (DataManager.getInstance().getBasicCurUser().getMemberLevel() == 0) {
                ((CheckBox) v).setChecked(false);
                ((BaseActivity) getActivity()).showBuyDialog(1, 6);
            }
        } else if (viewId == R.id.cbSevenFortuneDay) {
            // Seven-fortune-day is forced on for members and cleared for level 0. Its state is not
            // part of the save request.
            if (DataManager.getInstance().getBasicCurUser().getMemberLevel() == 0) {
                ((CheckBox) v).setChecked(false);
                ((BaseActivity) getActivity()).showBuyDialog(1, 7);
            } else {
                ((CheckBox) v).setChecked(true);
            }
        }
    }

    /**
     * Draws the visitor rows from mIsNoLimit. The chosen row gets its image visible and the
     * #FF5D5D5D text color; the other row gets an invisible image and #FFCCCCCC, so exactly one
     * row appears selected.
     */
    private void resetSelect() {
        TextView tvNoLimit = (TextView) getView().findViewById(R.id.tvManagerNoLimit);
        ImageView ivNoLimit = (ImageView) getView().findViewById(R.id.ivManagerNoLimit);
        TextView tvOnlyLike = (TextView) getView().findViewById(R.id.tvManagerOnlyLike);
        ImageView ivOnlyLike = (ImageView) getView().findViewById(R.id.ivManagerOnlyLike);

        if (mIsNoLimit) {
            tvNoLimit.setTextColor(Color.parseColor("#FF5D5D5D"));
            ivNoLimit.setVisibility(View.VISIBLE);
            tvOnlyLike.setTextColor(Color.parseColor("#FFCCCCCC"));
            ivOnlyLike.setVisibility(View.INVISIBLE);
        } else {
            tvNoLimit.setTextColor(Color.parseColor("#FFCCCCCC"));
            ivNoLimit.setVisibility(View.INVISIBLE);
            tvOnlyLike.setTextColor(Color.parseColor("#FF5D5D5D"));
            ivOnlyLike.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by BaseActivity after a purchase; it re-runs initUserInfo so the controls reflect the
     * cached user.
     */
    @Override
    public void onBuySuccessful() {
        initUserInfo();
    }
}
