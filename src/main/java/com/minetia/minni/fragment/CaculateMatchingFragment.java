/*
 * Collects a birth date and time from inline pickers and asks the server for a match score between
 * that time and the current user's stored birth date, then shows the score as a percentage. The
 * birth fields and setBirth/showBirth come from the parent class. This class sets their defaults,
 * toggles the picker panel, and holds back the request until both the date and the hour are set. A
 * gender dialog stores a separate choice in mGender and updates its label.
 */
package com.minetia.minni.fragment;

import android.support.annotation.IdRes;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.core.R;
import com.minetia.minni.http.HttpMethods;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.utils.Utils;
import com.minetia.minni.widget.MyDialogFragment;

import java.util.Calendar;

public class CaculateMatchingFragment extends ThirdPartyRegisterFragment{

    /**
     * -1 means no gender has been chosen yet; the dialog sets 0 for male and 1 for female.
     */
    private int mGender=-1;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_caculate_matching;
    }

    @Override
    protected void onViewCreated(View view) {
        setViewsOnClickListener(new int[]{R.id.rlSelectBirth,R.id.llBirth,R.id.llBirthTime,R.id.btnCaculate,
                R.id.tvMatchRating,R.id.ivColoseSelectBirth,R.id.llSelectGender});
        // Hour and minute start at midnight, so only the date has to be picked before the
        // calculate button goes ahead.
        mBirthHour=0;
        mBirthMinute=0;
        showBirth();

    }

    @Override
    public void updateUIText() {
        setTextByServerKey(R.id.tvTitle,"clcltmtch_ttl_matchcalculation");
        setTextByServerKey(R.id.tvBack,"pblc_btn_back");
        setTextByServerKey(R.id.tv1,"clcltmtch_txt_plzinputbirth");
        ((TextView)fv(R.id.tvBirth)).setHint(getTextFromKey("clcltmtch_txt_plzinputbirth"));
        ((TextView)fv(R.id.btnCaculate)).setHint(getTextFromKey("clcltmtch_btn_getmatchnow"));
        setTextByServerKey(R.id.tv2,"clcltmtch_txt_plzinputgender");
        ((TextView)fv(R.id.tvGender)).setHint(getTextFromKey("clcltmtch_txt_plzinputgender"));
        setTextByServerKey(R.id.tv3,"clcltmtch_txt_yourmatchindex");
        // The button starts half transparent and turns opaque once the date picker has been
        // opened.
        fv(R.id.btnCaculate).setAlpha(0.5f);
    }

    @Override
    public void onClick(View v) {
        // Every click first hides the picker panel; the two birth rows then reopen it with the
        // picker they need.
        setViewGone(R.id.rlSelectBirth);
        int id=v.getId();
        if (id==R.id.llBirth){
            hideKeyBoard();
            setViewVisible(R.id.rlSelectBirth,R.id.datePicker);
            setViewGone(R.id.timePicker);
            if (mBirthYear==-1){
                Calendar calendar=Calendar.getInstance();
                // With no date set yet, the picker opens on today's month and day in the year
                // 2000; Calendar.MONTH counts from 0, hence the +1.
                mBirthYear=2000;
                mBirthMonth=calendar.get(Calendar.MONTH)+1;
                mBirthDay=calendar.get(Calendar.DAY_OF_MONTH);
            }
            fv(R.id.btnCaculate).setAlpha(1.0f);
            setBirth();
        }else if (id==R.id.llBirthTime){
            hideKeyBoard();
            setViewVisible(R.id.rlSelectBirth,R.id.timePicker);
            setViewGone(R.id.datePicker);
            if (mBirthHour==-1){
                mBirthHour=0;
                mBirthMinute=0;
            }
            setBirth();
        }else if (id==R.id.btnCaculate){
            // -1 marks an unset field, so the request waits until a date has been chosen.
            if (mBirthYear==-1||mBirthHour==-1){
                return;
            }
            // The previous rating is hidden while the new request runs and is shown again only for
            // a non-null score.
            setViewGone(R.id.tvMatchRating);
            BasicUser basicUser= DataManager.getInstance().getBasicCurUser();
            // The time string joins year, month and day with dashes, then a space, then hour and
            // minute with a colon.
            String SelfBirthTime=mBirthYear+"-"+Utils.getNewText(mBirthMonth)+"-"+Utils.getNewText(mBirthDay)+
                    " "+Utils.getNewText(mBirthHour)+":"+Utils.getNewText(mBirthMinute);
            ProgressSubscriber<Double> progressSubscriber=new ProgressSubscriber<Double>(
                    new SubscriberOnNextListener<Double>() {
                    @Override
                    public void onNext(Double matchScore, long time) {
                        if (getView()==null){
                            return;
                        }
                        if (matchScore==null){
                            return;
                        }
                        setViewVisible(R.id.tvMatchRating);
                        setText(R.id.tvMatchRating, Utils.getMatchScoreValue(matchScore)+"%");
                    }
                },getActivity(),(BaseActivity) getActivity());
            // The server compares the stored user's birth date with the time entered here, and the
            // request carries the member token.
            HttpMethods.getInstance().scores(MemberShipManager.getInstance().getToken(),basicUser.getBirthDate(),SelfBirthTime,progressSubscriber);
        }else if (id==R.id.tvMatchRating){
            showIntroductionDialog(2);
        }else if (id==R.id.llSelectGender){
            showSelectGenderDialog(mGender);
        }
    }

    /**
     * position preselects the matching radio button; with -1, neither button is checked.
     */
    private void showSelectGenderDialog(final int position) {
        final MyDialogFragment dialogFragment = new MyDialogFragment();
        dialogFragment.setLayout(R.layout.layout_select_gender_dialog);
        dialogFragment.setOnMyDialogListener(new MyDialogFragment.OnMyDialogListener() {
            @Override
            public void initView(View view) {
                RadioButton rbMale = (RadioButton) view.findViewById(R.id.rbMale);
                RadioButton rbFemale= (RadioButton) view.findViewById(R.id.rbFemale);
                // The third option is hidden, leaving only male and female.
                view.findViewById(R.id.rbMaleFemale).setVisibility(View.GONE);
                rbMale.setText(getTextFromKey("pblc_txt_man"));
                rbFemale.setText(getTextFromKey("pblc_txt_woman"));
                if (position == 0){
                    rbMale.setChecked(true);
                } else if (position == 1){
                    rbFemale.setChecked(true);
                }
                RadioGroup rgGender= (RadioGroup) view.findViewById(R.id.rgGender);
                rgGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                        // Picking an option closes the dialog at once, then stores the choice and
                        // sets its label.
                        dialogFragment.dismiss();
                        if (checkedId==R.id.rbMale){
                            mGender=0;
                            setTextByServerKey(R.id.tvGender,"pblc_txt_man");
                        }else if (checkedId==R.id.rbFemale){
                            mGender=1;
                            setTextByServerKey(R.id.tvGender,"pblc_txt_woman");
                        }
                    }
                });
            }

            @Override
            public void onViewClick(int viewId) {
            }
        });
        dialogFragment.show(getActivity().getSupportFragmentManager(), "MyDialogFragment");
    }



}
