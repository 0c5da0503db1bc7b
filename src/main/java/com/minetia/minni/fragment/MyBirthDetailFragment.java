/*
 * Shows a birth-fortune detail screen for one year read from the arguments, with six tab views
 * whose String tags "1" to "6" pick the topic. onViewCreated stores the year, wires the tabs and
 * selects the first tab through setViewByTag, and tab clicks go through the same method.
 * setViewByTag derives an index from two entries of the current user's bazi result, then builds
 * text keys from a year prefix, that index and the suffix from getEndKeyByTag. updateUIText fills
 * the static labels and the birth date line, apart from the tab content.
 */
package com.minetia.minni.fragment;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.core.R;
import com.minetia.minni.jni.BaziLib;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;

/**
 * 我的出生详情页面
 */
public class MyBirthDetailFragment extends BaseFragment {
    /**
     * Year of the fortune shown. Only 2018 picks the 2018 title and tab keys, and any other value
     * uses the 2019 variants; the birth line key embeds the number itself.
     */
    private int mYear;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my_birth_detail;
    }

    @Override
    protected void onViewCreated(View rootView) {
        mYear = getArguments().getInt("key_base_bean", 2018);
        setViewsOnClickListener(new int[]{R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv5, R.id.tv6});
        // Selects the first tab at start, so the overall content shows before any click.
        // setViewByTag reads R.id.llParent, which must already be in the view.
        setViewByTag(fv(R.id.tv1));
    }

    @Override
    public void updateUIText() {
        setTextByServerKey(R.id.tvBack, "");
        setTextByServerKey(R.id.tvTitle, mYear == 2018 ? "mybrthfrtn_ttl_mybirthfortune" : "mybrthfrtn_ttl_mybirthfortune2019");
        setTextByServerKey(R.id.tv1, "dobfrtn_txt_overall");
        setTextByServerKey(R.id.tv2, "dobfrtn_txt_finance");
        setTextByServerKey(R.id.tv3, "dobfrtn_txt_career");
        setTextByServerKey(R.id.tv4, "dobfrtn_txt_emotion");
        setTextByServerKey(R.id.tv5, "dobfrtn_txt_health");
        setTextByServerKey(R.id.tv6, "dobfrtn_txt_goodbadtips");
        BasicUser curUser = DataManager.getInstance().getBasicCurUser();
        Calendar calendar = Calendar.getInstance();
        // With an empty birth date, or one not matching yyyy-MM-dd HH:mm, the calendar keeps the
        // current time, so the line shows now instead of failing.
        if (!TextUtils.isEmpty(curUser.getBirthDate())) {
            try {
                calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(curUser.getBirthDate()));
            } catch (ParseException e) {
            }
        }
        // Calendar.MONTH counts from zero, hence +1, and the hour starts on a new line. For
        // 1990-05-03 14:30 the five arguments are 1990, 5, 3, a newline plus 14, and 30, each
        // turned into Chinese numerals by the Utils helpers.
        setText(R.id.tvBirth, String.format(getTextFromKey("frtn" + mYear + "_txt_birthymdhs"), Utils.timeNumberToChinese(calendar.get(Calendar.YEAR))
                , Utils.timeNumberToChinese2(calendar.get(Calendar.MONTH) + 1), Utils.timeNumberToChinese2(calendar.get(Calendar.DATE)), "\n" + Utils.timeNumberToChinese2(calendar.get(Calendar.HOUR_OF_DAY)), Utils.timeNumberToChinese2(calendar.get(Calendar.MINUTE))));

    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.tv1 || id == R.id.tv2 || id == R.id.tv3 || id == R.id.tv4 || id == R.id.tv5
                || id == R.id.tv6) {
            setViewByTag(v);
        }
    }

    /**
     * Highlights v and rebuilds the content area R.id.llParent by child position: children 0 to 2
     * show only for tag "1", child 3 holds the main text, child 5 the topic text and child 6 the
     * tip rows. Reordering that layout breaks these casts and lookups.
     */
    private void setViewByTag(View v) {
        ViewGroup parentView = (ViewGroup) v.getParent();
        int count = parentView.getChildCount();
        for (int i = 0; i < count; i++) {
            parentView.getChildAt(i).setBackgroundResource(0);
        }
        v.setBackgroundResource(R.drawable.bg_my_birth_detail_btn);
        String tag = (String) v.getTag();
        ViewGroup vg = (ViewGroup) fv(R.id.llParent);
        BasicUser curUser = DataManager.getInstance().getBasicCurUser();
        // The index is the same for every tab. With year 2018 and index 3, tag "4" reads key
        // dobfrtn_3_emotion; with any other year it reads dobfrtn2019_3_emotion.
        int index = BaziLib.ganzhiYearIndex(curUser.getBazi().getStringResult().get(6), curUser.getBazi().getStringResult().get(14));
        final TextView tv = (TextView) vg.getChildAt(3);
        if (tag.equals("1")) {
            vg.getChildAt(0).setVisibility(View.VISIBLE);
            vg.getChildAt(1).setVisibility(View.VISIBLE);
            vg.getChildAt(2).setVisibility(View.VISIBLE);
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            setText(R.id.tvDay, String.format(getTextFromKey("dobfrtn_txt_day"), BaziLib.ganzhiYear(curUser.getBazi().getStringResult().get(6), curUser.getBazi().getStringResult().get(14))));
            // The drawable name adds 1 to the zodiac index, so index 0 loads chinese_odiac_1.
            int id = getResources().getIdentifier("chinese_odiac_" + (BaziLib.chineseZodiac(curUser.getBazi().getStringResult().get(18)) + 1), "drawable", getActivity().getPackageName());
            setImage(R.id.ivAnima, id);
            tv.setText(getTextFromKey((mYear == 2018 ? "dobfrtn_" : "dobfrtn2019_") + index + "_overall"));
        } else {
            vg.getChildAt(0).setVisibility(View.GONE);
            vg.getChildAt(1).setVisibility(View.GONE);
            vg.getChildAt(2).setVisibility(View.GONE);
            tv.setGravity(Gravity.LEFT);
            // Other tabs show a heading from dobfrtn_txt plus the suffix, e.g. tag "2" gives
            // dobfrtn_txt_finance.
            tv.setText(getTextFromKey("dobfrtn_txt" + getEndKeyByTag(tag)));
        }
        final TextView tv1 = (TextView) vg.getChildAt(5);
        final LinearLayout llayout = (LinearLayout) vg.getChildAt(6);
        // The overall tab has no second text or tip list, so both are hidden and nothing below
        // runs.
        if (tag.equals("1")) {
            tv1.setVisibility(View.GONE);
            llayout.setVisibility(View.GONE);
            return;
        }
        String content1 = getTextFromKey((mYear == 2018 ? "dobfrtn_" : "dobfrtn2019_") + index + getEndKeyByTag(tag));
        // The tips tab stores a JSON array of objects with title and content strings instead of
        // plain text.
        if (tag.equals("6")) {
            tv1.setVisibility(View.GONE);
            llayout.setVisibility(View.VISIBLE);
            // Hides every existing row first, so rows left from a longer earlier list do not stay
            // visible.
            int count1 = llayout.getChildCount();
            for (int i = 0; i < count1; i++) {
                llayout.getChildAt(i).setVisibility(View.GONE);
            }
            try {
                JSONArray jsArray = new JSONArray(content1);
                int length = jsArray.length();
                for (int i = 0; i < length; i++) {
                    LinearLayout lLayout = null;
                    // Rows are reused by position and only inflated when the container has fewer
                    // children than entries.
                    if (llayout.getChildCount() <= i) {
                        lLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.item_my_birth_detail, null);
                        llayout.addView(lLayout);
                    } else {
                        lLayout = (LinearLayout) llayout.getChildAt(i);
                        lLayout.setVisibility(View.VISIBLE);
                    }
                    ((TextView) lLayout.getChildAt(0)).setText(jsArray.getJSONObject(i).getString("title"));
                    ((TextView) lLayout.getChildAt(1)).setText(jsArray.getJSONObject(i).getString("content"));
                }
            } catch (Exception e) {
                // On malformed JSON, rows filled before the failure stay visible and the rest stay
                // hidden.
                e.printStackTrace();
            }
        } else {
            tv1.setVisibility(View.VISIBLE);
            llayout.setVisibility(View.GONE);
            tv1.setText(content1);
        }

    }

    /**
     * Maps tags "1" to "6" to key suffixes; any other tag yields an empty suffix.
     */
    private String getEndKeyByTag(String tag) {
        String endKey = "";
        if (tag.equals("1")) {
            endKey = "_overall";
        } else if (tag.equals("2")) {
            endKey = "_finance";
        } else if (tag.equals("3")) {
            endKey = "_career";
        } else if (tag.equals("4")) {
            endKey = "_emotion";
        } else if (tag.equals("5")) {
            endKey = "_health";
        } else if (tag.equals("6")) {
            endKey = "_goodbadtips";
        }
        return endKey;
    }
}
