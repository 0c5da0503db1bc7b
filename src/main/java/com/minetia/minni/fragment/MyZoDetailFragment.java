/*
 * Shows the current user's zodiac fortune for one year, with eight tab buttons (tv1 to tv8) whose
 * string tags "1" to "8" pick the section. The year comes from the arguments. Both the title key
 * and the content key prefix use the 2018 set only when the year is 2018, and the 2019 set for any
 * other year. Each tab tap goes through setViewByTag. It derives the zodiac index from the user's
 * bazi data and builds text keys from the prefix, index plus one and the suffix from
 * getEndKeyByTag. It then fills either a plain text view or a reusable list of title/content rows.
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
 * 功能描述: 我的属相运势详情界面
 */

public class MyZoDetailFragment extends BaseFragment {
    /**
     * Year whose fortune is shown; it is 2018 when the argument is absent. It is also part of the
     * birth-line format key, "frtn" + year.
     */
    private int mYear;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my_zo_detail;
    }

    @Override
    protected void onViewCreated(View view) {
        mYear = getArguments().getInt("key_base_bean", 2018);
        setViewsOnClickListener(R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv5, R.id.tv6, R.id.tv7,
                R.id.tv8);

        // Selects the overall-fortune tab at start so content is visible before any tap.
        setViewByTag(fv(R.id.tv1));
    }

    @Override
    public void updateUIText() {
        setTextByServerKey(R.id.tvBack, "");
        setTextByServerKey(R.id.tvTitle, mYear == 2018 ? "myzdcfrtn_ttl_myzodiacfortune" : "myzdcfrtn_ttl_myzodiacfortune2019");
        setTextByServerKey(R.id.tv1, "myzdc_btn_overallfortune");
        setTextByServerKey(R.id.tv2, "myzdc_btn_finance");
        setTextByServerKey(R.id.tv3, "myzdc_btn_career");
        setTextByServerKey(R.id.tv4, "myzdc_btn_emotion");
        setTextByServerKey(R.id.tv5, "myzdc_btn_health");
        setTextByServerKey(R.id.tv6, "myzdc_btn_openluck");
        setTextByServerKey(R.id.tv7, "myzdc_btn_yearluck");
        setTextByServerKey(R.id.tv8, "myzdc_btn_monthluck");

        BasicUser user = DataManager.getInstance().getBasicCurUser();
        Calendar calendar = Calendar.getInstance();
        // With no birth date, or if parsing fails, the calendar keeps the current time, so the
        // birth line then shows the present moment.
        if(!TextUtils.isEmpty(user.getBirthDate())) {
            try {
                calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(user.getBirthDate()));
            } catch (ParseException e) {
            }
        }

        // Month gets +1 because Calendar months count from zero, and the hour is prefixed with a
        // newline so the time sits on its own line. For a birth date of 1990-05-03 14:30 the
        // converted values are 1990, 5, 3, 14 and 30.
        setText(R.id.tvBirth, String.format(getTextFromKey("frtn" + mYear + "_txt_birthymdhs"),
                Utils.timeNumberToChinese(calendar.get(Calendar.YEAR)),
                Utils.timeNumberToChinese2(calendar.get(Calendar.MONTH) + 1),
                Utils.timeNumberToChinese2(calendar.get(Calendar.DAY_OF_MONTH)),
                "\n" + Utils.timeNumberToChinese2(calendar.get(Calendar.HOUR_OF_DAY)),
                Utils.timeNumberToChinese2(calendar.get(Calendar.MINUTE))));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv1 || id == R.id.tv2 || id == R.id.tv3 || id == R.id.tv4 ||
                id == R.id.tv5 || id == R.id.tv6 || id == R.id.tv7 || id == R.id.tv8) {
            setViewByTag(v);
        }
    }

    private void setViewByTag(View view) {
        ViewGroup viewGroup = (ViewGroup) view.getParent();
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            // Clears every sibling's background so only the tapped tab keeps the highlight
            // drawable.
            viewGroup.getChildAt(i).setBackgroundResource(0);
        }
        view.setBackgroundResource(R.drawable.bg_lucky_detail_btn);

        String tag = (String) view.getTag();
        ViewGroup parent = (ViewGroup) fv(R.id.llParent);
        // Index from BaziLib for element 18 of the user's bazi string result. Keys use index + 1,
        // so index 4 gives "myzdc_5_name" and the image "chinese_odiac_5".
        int zodiac = BaziLib.chineseZodiac(DataManager.getInstance().getBasicCurUser().getBazi()
                .getStringResult().get(18));
        // The code relies on child positions in llParent: children 0 to 2 are the header shown
        // only on tab "1", 3 is the intro text, 5 the plain detail text and 6 the row list.
        // Reordering the layout breaks these casts.
        TextView tvContent = (TextView) parent.getChildAt(3);
        if (tag.equals("1")) {
            parent.getChildAt(0).setVisibility(View.VISIBLE);
            parent.getChildAt(1).setVisibility(View.VISIBLE);
            parent.getChildAt(2).setVisibility(View.VISIBLE);
            tvContent.setGravity(Gravity.CENTER);
            setText(R.id.tvZo, getTextFromKey("myzdc_" + (zodiac + 1) + "_name"));
            // getIdentifier returns 0 when no drawable has this name.
            int id = getResources().getIdentifier("chinese_odiac_" + (zodiac + 1), "drawable", getActivity().getPackageName());
            setImage(R.id.ivAnima, id);
            tvContent.setText(getTextFromKey((mYear == 2018 ? "myzdc_" : "myzdc2019_") + (zodiac + 1) + "_proverb"));
        } else {
            parent.getChildAt(0).setVisibility(View.GONE);
            parent.getChildAt(1).setVisibility(View.GONE);
            parent.getChildAt(2).setVisibility(View.GONE);
            tvContent.setGravity(Gravity.LEFT);
            // Other tabs show a generic intro built from the button key plus suffix, e.g. tag "3"
            // gives "myzdc_btn_career".
            tvContent.setText(getTextFromKey("myzdc_btn" + getEndKeyByTag(tag)));
        }

        TextView tvDetail = (TextView) parent.getChildAt(5);
        // For year 2019, zodiac index 4 and tag "7" this key is "myzdc2019_5_yearluck".
        String detailValue = getTextFromKey((mYear == 2018 ? "myzdc_" : "myzdc2019_") +
                (zodiac + 1) + getEndKeyByTag(tag));
        LinearLayout llDetail = (LinearLayout) parent.getChildAt(6);
        if (tag.equals("7") || tag.equals("8")) {
            tvDetail.setVisibility(View.GONE);
            llDetail.setVisibility(View.VISIBLE);
            //复用detail布局
            int len = llDetail.getChildCount();
            // Rows are reused across taps: all are hidden first, then only as many as the JSON
            // array has are shown again.
            for(int i = 0; i < len; i++) {
                llDetail.getChildAt(i).setVisibility(View.GONE);
            }

            //解析数据
            try {
                // Tabs "7" and "8" expect the text to be a JSON array of objects with "title" and
                // "content". On malformed data the exception is printed, and rows filled before it
                // stay visible.
                JSONArray array = new JSONArray(detailValue);
                int length = array.length();

                LinearLayout layout;
                for(int i = 0; i < length; i++) {
                    // Inflates a new row only when the list has fewer children than entries.
                    if(llDetail.getChildCount() <= i) {
                        layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.item_my_zo_detail, null);
                        llDetail.addView(layout);
                    } else {
                        layout = (LinearLayout) llDetail.getChildAt(i);
                        layout.setVisibility(View.VISIBLE);
                    }

                    ((TextView)layout.getChildAt(0)).setText(array.getJSONObject(i).getString("title"));
                    ((TextView)layout.getChildAt(1)).setText(array.getJSONObject(i).getString("content"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            tvDetail.setVisibility(View.VISIBLE);
            llDetail.setVisibility(View.GONE);
            tvDetail.setText(detailValue);
        }
    }

    private String getEndKeyByTag(String tag) {
        if (tag.equals("1")) {
            return "_overallfortune";
        } else if (tag.equals("2")) {
            return "_finance";
        } else if (tag.equals("3")) {
            return "_career";
        } else if (tag.equals("4")) {
            return "_emotion";
        } else if (tag.equals("5")) {
            return "_health";
        } else if (tag.equals("6")) {
            return "_openluck";
        } else if (tag.equals("7")) {
            return "_yearluck";
        } else if (tag.equals("8")) {
            return "_monthluck";
        }
        // Unknown tags give an empty suffix, so keys end right after the index.
        return "";
    }
}
