/*
 * Shows the fortune menu for one year taken from the arguments, and locks two entries until the
 * current user has bought that year's fortune. onViewCreated registers the fragment with the
 * hosting BaseActivity as a purchase listener and onDestroyView removes it, so the host must be a
 * BaseActivity. updateUIText draws the whole screen from the current user, and onBuySuccessful
 * repeats only its lock styling. Clicks either start a purchase or open the zodiac, birth or HTML
 * detail pages, passing the year on in a Bundle.
 */
package com.minetia.minni.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.core.R;
import com.minetia.minni.interfaces.IOnBuySuccessListener;
import com.minetia.minni.jni.BaziLib;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.utils.Utils;
import com.minetia.minni.widget.RoundRectCoverView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 我的运程页面
 */
public class MyFortuneFragment extends BaseFragment implements IOnBuySuccessListener {
    /**
     * Year being shown. The lock check knows only 2018 and 2019, while several images and text
     * keys choose between the 2018 variant and the other one.
     */
    private int mYear;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my_fortune;
    }

    @Override
    protected void onViewCreated(View rootView) {
        // Read with the same key and default that the detail pages use, and those pages get the
        // year back from onClick under this key.
        mYear = getArguments().getInt("key_base_bean", 2018);
        setViewsOnClickListener(new int[]{R.id.tvMyFoutune2018, R.id.rl1_1, R.id.rl1_2, R.id.ll2_1, R.id.ll2_2, R.id.ll2_3
                , R.id.ll3_1, R.id.ll3_2, R.id.ll3_3});
        ((BaseActivity) getActivity()).addBuySuccessfulListener(this);
    }

    @Override
    public void updateUIText() {
        BasicUser curUser = DataManager.getInstance().getBasicCurUser();
        Utils.loadUserAvater(curUser, ((ImageView) fv(R.id.ivAvater)), R.drawable.default_avatar);
        int animalIndex = BaziLib.chineseZodiac(curUser.getBazi().getStringResult().get(18));
        // Only a found index replaces the image. Otherwise the layout's image stays.
        if (animalIndex >= 0) {
            int imgId = getResources().getIdentifier("chinese_odiac_" + (animalIndex + 1), "drawable", getActivity().getPackageName());
            setImage(R.id.ivAnima, imgId);
        }
        ((ImageView) fv(R.id.ivLuckBg)).setImageResource(mYear == 2018 ? R.drawable.lucky_background : R.drawable.lucky_background_2019);
        ((RoundRectCoverView) fv(R.id.coverView)).setCoverColor(getResources().getColor(mYear == 2018 ? R.color.color_35_230_203 : R.color.color_42_191_255));
        final TextView tv1_1 = (TextView) fv(R.id.tv1_1);
        final TextView tv1_2 = (TextView) fv(R.id.tv1_2);
        final ImageView ivLock1 = (ImageView) fv(R.id.ivLock1);
        final ImageView ivLock2 = (ImageView) fv(R.id.ivLock2);
        final ImageView iv1_1 = (ImageView) fv(R.id.iv1_1);
        final ImageView iv1_2 = (ImageView) fv(R.id.iv1_2);
        // Unlocked when the user bought the shown year; any other year value counts as not bought.
        // When bought, the lock icons become INVISIBLE, so they keep their space, and the plain
        // icons and darker text are used.
        if ((mYear == 2018 && curUser.isHadBuyYuncheng2018()) || (mYear == 2019 && curUser.isHadBuyYuncheng2019())) {
            ivLock1.setVisibility(View.INVISIBLE);
            ivLock2.setVisibility(View.INVISIBLE);
            iv1_1.setImageResource(R.drawable.my_luck);
            iv1_2.setImageResource(R.drawable.my_birth);
            tv1_1.setTextColor(getResources().getColor(R.color.color_74_74_74));
            tv1_2.setTextColor(getResources().getColor(R.color.color_74_74_74));
        } else {
            ivLock1.setVisibility(View.VISIBLE);
            ivLock2.setVisibility(View.VISIBLE);
            iv1_1.setImageResource(R.drawable.my_luck_lock);
            iv1_2.setImageResource(R.drawable.my_birth_lock);
            tv1_1.setTextColor(getResources().getColor(R.color.color_167_167_167));
            tv1_2.setTextColor(getResources().getColor(R.color.color_167_167_167));
        }
        ((ImageView) fv(R.id.iv2_2)).setImageResource(mYear == 2018 ? R.drawable.dog_lucky : R.drawable.pig_lucky);
        final TextView tvMyFoutune2018 = (TextView) fv(R.id.tvMyFoutune2018);
        // In the 2019 view, a user who bought 2018 gets a link to the 2018 page.
        if (mYear == 2019 && curUser.isHadBuyYuncheng2018()) {
            tvMyFoutune2018.setVisibility(View.VISIBLE);
            tvMyFoutune2018.setText(getTextFromKey("frtn2019_btn_fortunedetails2018"));
        } else {
            tvMyFoutune2018.setVisibility(View.GONE);
        }

        // Uses bazi entries 10 and 18, not the pair that the birth detail page uses.
        setText(R.id.tv1, String.format(getTextFromKey("frtn" + mYear + "_txt_birthdaybazinian"), BaziLib.ganzhiYear(curUser.getBazi().getStringResult().get(10), curUser.getBazi().getStringResult().get(18))));
        Calendar calendar = Calendar.getInstance();
        // An empty or unparsable birth date leaves the calendar at the current time.
        if (!TextUtils.isEmpty(curUser.getBirthDate())) {
            try {
                calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(curUser.getBirthDate()));
            } catch (ParseException e) {
            }
        }
        // Unlike the birth detail page, this line uses plain digits. Month gets +1 because
        // Calendar.MONTH starts at zero, so 1990-05-03 14:30 becomes 1990, 5, 3, 14, 30.
        setText(R.id.tv2, String.format(getTextFromKey("frtn" + mYear + "_txt_birthymdhs"), String.valueOf(calendar.get(Calendar.YEAR)),
                String.valueOf(calendar.get(Calendar.MONTH) + 1), String.valueOf(calendar.get(Calendar.DATE)), String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)), (calendar.get(Calendar.MINUTE))));
        setTextByServerKey(R.id.tv1_1, "frtn" + mYear + "_btn_myzodiac");
        // tv1_2, tv2_3 and tv3_2 use the same keys in both years.
        setTextByServerKey(R.id.tv1_2, "frtn2018_btn_mybirthfortune");
        setTextByServerKey(R.id.tv2_1, mYear == 2018 ? "frtn2018_btn_dogworldtheory" : "frtn2019_btn_pigworldtheory");
        setTextByServerKey(R.id.tv2_2, mYear == 2018 ? "frtn2018_btn_dogzodiac" : "frtn2019_btn_pigzodiac");
        setTextByServerKey(R.id.tv2_3, "frtn2018_btn_resolvetips");
        setTextByServerKey(R.id.tv3_1, mYear == 2018 ? "frtn2018_btn_doggeomancy" : "frtn2019_btn_piggeomancy");
        setTextByServerKey(R.id.tv3_2, "frtn2018_btn_lunarnewyear");
        setTextByServerKey(R.id.tv3_3, mYear == 2018 ? "frtn2018_btn_dogyeargoodtime" : "frtn2019_btn_pigyeargoodtime");
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Opens a new instance of this page for 2018. putSerializable stores an autoboxed Integer,
        // which getInt in onViewCreated reads back.
        if (id == R.id.tvMyFoutune2018) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("key_base_bean", 2018);
            gotoPager(MyFortuneFragment.class, bundle);
        } else if (id == R.id.rl1_1 || id == R.id.rl1_2) {
            BasicUser curUser = DataManager.getInstance().getBasicCurUser();
            // Without the purchase for the shown year, the tap starts buying through the host and
            // returns without navigating; the lock styling only changes when onBuySuccessful runs.
            // A year other than 2018 or 2019 skips both checks and navigates.
            if (mYear == 2018 && !curUser.isHadBuyYuncheng2018()) {
                ((BaseActivity) getActivity()).buyYuncheng(mYear, "yuncheng_2018", "com.minni.makfortune2018", 5);
                return;
            } else if (mYear == 2019 && !curUser.isHadBuyYuncheng2019()) {
                ((BaseActivity) getActivity()).buyYuncheng(mYear, "yuncheng_2019", "com.minni.makfortune2019", 6);
                return;
            }
            Bundle bundle2 = new Bundle();
            bundle2.putInt("key_base_bean", mYear);
            // rl1_1 opens the zodiac detail page and rl1_2 the birth detail page; both read the
            // year under key_base_bean.
            gotoPager((id == R.id.rl1_1 ? MyZoDetailFragment.class : MyBirthDetailFragment.class), bundle2);
        } else if (id == R.id.ll2_1 || id == R.id.ll2_2 || id == R.id.ll2_3 || id == R.id.ll3_1 || id == R.id.ll3_2
                || id == R.id.ll3_3) {
            Bundle bd = new Bundle();
            // The tapped view's String tag becomes the page title, and the year goes under a
            // different key, key_base_bean_1.
            bd.putString("top_title", (String) v.getTag());
            bd.putInt("key_base_bean_1", mYear);
            gotoPager(MyLuckyHtmlFragment.class, bd);
        }

    }

    @Override
    public void onDestroyView() {
        // Undoes the registration made in onViewCreated, so the activity no longer calls back into
        // this fragment once its views are gone.
        super.onDestroyView();
        ((BaseActivity) getActivity()).removeBuySuccessfulListener(this);
    }

    /**
     * Re-reads the current user and reapplies the same lock styling as updateUIText; the two
     * copies must be changed together.
     */
    @Override
    public void onBuySuccessful() {
        BasicUser curUser = DataManager.getInstance().getBasicCurUser();
        final TextView tv1_1 = (TextView) fv(R.id.tv1_1);
        final TextView tv1_2 = (TextView) fv(R.id.tv1_2);
        final ImageView ivLock1 = (ImageView) fv(R.id.ivLock1);
        final ImageView ivLock2 = (ImageView) fv(R.id.ivLock2);
        final ImageView iv1_1 = (ImageView) fv(R.id.iv1_1);
        final ImageView iv1_2 = (ImageView) fv(R.id.iv1_2);
        if ((mYear == 2018 && curUser.isHadBuyYuncheng2018()) || (mYear == 2019 && curUser.isHadBuyYuncheng2019())) {
            ivLock1.setVisibility(View.INVISIBLE);
            ivLock2.setVisibility(View.INVISIBLE);
            iv1_1.setImageResource(R.drawable.my_luck);
            iv1_2.setImageResource(R.drawable.my_birth);
            tv1_1.setTextColor(getResources().getColor(R.color.color_74_74_74));
            tv1_2.setTextColor(getResources().getColor(R.color.color_74_74_74));
        } else {
            ivLock1.setVisibility(View.VISIBLE);
            ivLock2.setVisibility(View.VISIBLE);
            iv1_1.setImageResource(R.drawable.my_luck_lock);
            iv1_2.setImageResource(R.drawable.my_birth_lock);
            tv1_1.setTextColor(getResources().getColor(R.color.color_167_167_167));
            tv1_2.setTextColor(getResources().getColor(R.color.color_167_167_167));
        }
    }
}
