/*
 * Builds the luck-details screen for the current user. onViewCreated inflates five empty score
 * rows into llFortune. updateUIText then fills the localized labels, the gender line and the birth
 * date line. It also fills the bazi character grid from BaziLib.getBazi and the five rows from
 * Utils.getBaziScores. The grid and the score rows sit in separate try blocks that swallow any
 * exception, so a failure leaves the rest of that section unfilled without touching the other. The
 * score loop works on whatever children llFortune holds, so it depends on onViewCreated having
 * added the rows first.
 */
package com.minetia.minni.fragment;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.core.R;
import com.minetia.minni.jni.BaziLib;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.utils.Lauar;
import com.minetia.minni.utils.Utils;
import com.minetia.minni.widget.FortuneStaticView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class FortuneDetailFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_fortune_detail;
    }

    @Override
    protected void onViewCreated(View v) {
        LinearLayout llFortune = fv(R.id.llFortune);

        // Five rows, one for each branch of the index chain in updateUIText; any extra row would
        // stay blank there.
        for (int i = 0; i < 5; i++) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.fortune_static_item, null);
            llFortune.addView(view);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void updateUIText() {
        setTextByServerKey(R.id.tvTitle, "lckdtl_ttl_luckdetails");
        setTextByServerKey(R.id.tvBack, "pblc_btn_back");
        setTextByServerKey(R.id.tvMyBazi, "lckdtl_txt_mybazi");
        setTextByServerKey(R.id.tvJin, "lckdtl_txt_gold");
        setTextByServerKey(R.id.tvMu, "lckdtl_txt_wood");
        setTextByServerKey(R.id.tvShui, "lckdtl_txt_water");
        setTextByServerKey(R.id.tvHuo, "lckdtl_txt_fire");
        setTextByServerKey(R.id.tvTu, "lckdtl_txt_soil");
        setTextByServerKey(R.id.tvMllTips, "hm_txt_luckdetaildes");

        BasicUser user = DataManager.getInstance().getBasicCurUser();
        // A gender of exactly "male" gives 1 to getKinKwun and the 男 suffix; any other value gives
        // 0 and 女.
        String text = "(" + (user.getGender().equals("male")? "男": "女") + ")";
        setText(R.id.tvGender, BaziLib.getKinKwun(user.getGender().equals("male") ? 1 : 0) + text);

        // Starts as the current time and is overwritten only when the birth date parses as
        // yyyy-MM-dd HH:mm, such as "1990-05-03 14:30"; an empty or unparsable date silently shows
        // the current date and time instead.
        Calendar calendar = Calendar.getInstance();
        if (!TextUtils.isEmpty(user.getBirthDate())) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            try {
                calendar.setTime(sdf.parse(user.getBirthDate()));
            } catch (ParseException e) {
            }
        }

        // Calendar.MONTH counts from zero, so May comes back as 4 and is shown as 5; the hour
        // label from Lauar.getNongliHour is appended after the formatted text.
        String birth = "新曆 " + String.format(getTextFromKey("frtn2018_txt_birthymdhs"), String.valueOf(calendar.get(Calendar.YEAR)),
                String.valueOf(calendar.get(Calendar.MONTH) + 1),
                String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)),
                String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)),
                calendar.get(Calendar.MINUTE))
                + Lauar.getNongliHour(calendar);
        setText(R.id.tvBirthday, birth);

        String[] bazi = BaziLib.getBazi(user.getBirthDate());
        // Any exception, such as a pair running past the end of the array, skips the rest of the
        // grid; the score rows below are still filled.
        int i = 0;
        // The index is bumped inside the id lookup, so afterwards i is one past the entry being
        // shown: the first pass writes bazi[0] into tv1 with i already 1, and the first four
        // entries go plainly into tv1 to tv4.
        try {
            while (i < bazi.length) {
                // If no view carries the generated name, the lookup fails and the catch below ends
                // the grid.
                TextView item = (TextView) getView ().findViewById(getResources().getIdentifier(
                        "tv" + ((i++) + 1), "id", getActivity().getPackageName()));
                if (i < 5) {
                    item.setText(bazi[i - 1]);
                } else if (i < 21) {
                    item.setText(bazi[i -1]);
                    resetTextColor(item, bazi[i]);
                    i++;
                } else {
                    // From entry 20 on, each pair fills two adjacent views: tv21 gets bazi[20],
                    // and tv22 gets the first character of bazi[21], coloured by bazi[21]. A null
                    // or blank first entry hides both views instead, and the pair after it starts
                    // at tv23.
                    if (bazi[i - 1] == null || bazi[i - 1].trim().equals("")) {
                        item.setVisibility(View.INVISIBLE);
                        item = (TextView) getView ().findViewById(getResources().getIdentifier("tv" + (i + 1), "id", getActivity().getPackageName()));
                        item.setVisibility(View.INVISIBLE);
                    } else {
                        item.setText(bazi[i - 1]);
                        item = (TextView) getView ().findViewById(getResources().getIdentifier("tv" + (i + 1), "id", getActivity().getPackageName()));
                        item.setText(String.valueOf(bazi[i].charAt(0)));
                        resetTextColor(item, bazi[i]);
                    }
                    i++;
                }
            }
        } catch (Exception e) {
        }

        try {
            // An empty gender or "male" passes true, any other value false; the 7 is passed
            // straight to getBaziScores, and each row below reads entry 7 of the returned list for
            // its today text.
            ArrayList<double[]> data = Utils.getBaziScores(TextUtils.isEmpty(user.getGender()) || user.getGender().equals("male") ?
                    true : false, user.getBirthDate(), 7);

            // Every row gets the same date label, today and the seven days before it: 7 × 86,400,000
            // = 604,800,000 ms.
            Calendar current = Calendar.getInstance();
            // Month again gets +1 for the zero base. Example: on 3 March the start lands on 24
            // February, so the values given to Utils.getNewText are 2 and 24 for the start and 3
            // and 3 for the end.
            int monthEnd = current.get(Calendar.MONTH) + 1;
            int dayEnd = current.get(Calendar.DAY_OF_MONTH);
            // go back seven days to get the start of the shown range
            current.setTimeInMillis(current.getTimeInMillis() - 604800000L);
            int monthStart = current.get(Calendar.MONTH) + 1;
            int dayStart = current.get(Calendar.DAY_OF_MONTH);
            LinearLayout llFortune = fv(R.id.llFortune);
            int count = llFortune.getChildCount();
            // Each row picks one score column and uses it twice, once for the today text from
            // data.get(7) and once for setScoreList. Row 0 uses column 0, row 1 column 4, row 2
            // column 3, row 3 column 1 and row 4 column 2. A list with fewer than eight entries
            // throws at the first row, and the catch leaves all rows without scores.
            for (i = 0; i < count; i++) {
                View itemView = llFortune.getChildAt(i);
                TextView tvDate = itemView.findViewById(R.id.tvDate);
                tvDate.setText(Utils.getNewText(monthStart) + "." + Utils.getNewText(dayStart) + " - " + Utils.getNewText(monthEnd) + "." + Utils.getNewText(dayEnd));

                FortuneStaticView fortuneStaticView = itemView.findViewById(R.id.fortuneStaticView);
                if (i == 0) {
                    ((ImageView)itemView.findViewById(R.id.ivBg)).setImageResource(R.drawable.overall_rating);
                    ((ImageView)itemView.findViewById(R.id.iv)).setImageResource(R.drawable.daily_rating_star);
                    ((TextView)itemView.findViewById(R.id.tv)).setText(getTextFromKey("lckdtl_txt_zhengti"));
                    ((TextView)itemView.findViewById(R.id.tvTodayFortune)).setText(String.format(getTextFromKey("lckdtl_txt_today"), Utils.getScoreStrValue(data.get(7)[0])));
                    ((TextView)itemView.findViewById(R.id.tvTodayFortune)).setTextColor(getResources().getColor(R.color.color_245_166_35));

                    fortuneStaticView.setScoreList(data, 0, itemView.findViewById(R.id.llRight));
                } else if (i == 1) {
                    ((ImageView)itemView.findViewById(R.id.ivBg)).setImageResource(R.drawable.love_rating);
                    ((ImageView)itemView.findViewById(R.id.iv)).setImageResource(R.drawable.daily_rating_love);
                    ((TextView)itemView.findViewById(R.id.tv)).setText(getTextFromKey("hm_txt_peach"));
                    ((TextView)itemView.findViewById(R.id.tvTodayFortune)).setText(String.format(getTextFromKey("lckdtl_txt_today"), Utils.getScoreStrValue(data.get(7)[4])));
                    ((TextView)itemView.findViewById(R.id.tvTodayFortune)).setTextColor(getResources().getColor(R.color.color_255_110_94));

                    fortuneStaticView.setScoreList(data, 4, itemView.findViewById(R.id.llRight));
                } else if (i == 2) {
                    ((ImageView)itemView.findViewById(R.id.ivBg)).setImageResource(R.drawable.health_rating);
                    ((ImageView)itemView.findViewById(R.id.iv)).setImageResource(R.drawable.daily_rating_health);
                    ((TextView)itemView.findViewById(R.id.tv)).setText(getTextFromKey("hm_txt_health"));
                    ((TextView)itemView.findViewById(R.id.tvTodayFortune)).setText(String.format(getTextFromKey("lckdtl_txt_today"), Utils.getScoreStrValue(data.get(7)[3])));
                    ((TextView)itemView.findViewById(R.id.tvTodayFortune)).setTextColor(getResources().getColor(R.color.color_49_218_56));

                    fortuneStaticView.setScoreList(data, 3, itemView.findViewById(R.id.llRight));
                } else if (i == 3) {
                    ((ImageView)itemView.findViewById(R.id.ivBg)).setImageResource(R.drawable.money_rating);
                    ((ImageView)itemView.findViewById(R.id.iv)).setImageResource(R.drawable.daily_rating_money);
                    ((TextView)itemView.findViewById(R.id.tv)).setText(getTextFromKey("hm_txt_fortune"));
                    ((TextView)itemView.findViewById(R.id.tvTodayFortune)).setText(String.format(getTextFromKey("lckdtl_txt_today"), Utils.getScoreStrValue(data.get(7)[1])));
                    ((TextView)itemView.findViewById(R.id.tvTodayFortune)).setTextColor(getResources().getColor(R.color.color_245_166_35));

                    fortuneStaticView.setScoreList(data, 1, itemView.findViewById(R.id.llRight));
                } else if (i == 4) {
                    ((ImageView)itemView.findViewById(R.id.ivBg)).setImageResource(R.drawable.business_rating);
                    ((ImageView)itemView.findViewById(R.id.iv)).setImageResource(R.drawable.daily_rating_work);
                    ((TextView)itemView.findViewById(R.id.tv)).setText(getTextFromKey("hm_txt_career"));
                    ((TextView)itemView.findViewById(R.id.tvTodayFortune)).setText(String.format(getTextFromKey("lckdtl_txt_today"), Utils.getScoreStrValue(data.get(7)[2])));
                    ((TextView)itemView.findViewById(R.id.tvTodayFortune)).setTextColor(getResources().getColor(R.color.color_28_149_213));

                    fortuneStaticView.setScoreList(data, 2, itemView.findViewById(R.id.llRight));
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Picks the colour from the first element character found in the string, checked in the order
     * 金, 木, 水, 火; a string containing none of them gets color_tu.
     */
    private void resetTextColor(TextView tvZhu, String bazi) {
        if (bazi.contains("金")) {
            tvZhu.setTextColor(getResources().getColor(R.color.color_jin));
        } else if (bazi.contains("木")) {
            tvZhu.setTextColor(getResources().getColor(R.color.color_mu));
        } else if (bazi.contains("水")) {
            tvZhu.setTextColor(getResources().getColor(R.color.color_shui));
        } else if (bazi.contains("火")) {
            tvZhu.setTextColor(getResources().getColor(R.color.color_huo));
        } else {
            tvZhu.setTextColor(getResources().getColor(R.color.color_tu));
        }
    }
}
