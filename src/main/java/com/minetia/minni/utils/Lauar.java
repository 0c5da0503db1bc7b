/*
 * Formats a Calendar moment as a traditional Chinese time string. The two-hour branch is always
 * included. On API 24 and above, ICU's ChineseCalendar in the calendar's own time zone adds the
 * cycle year, lunar month and day, while older devices get only the hour.
 */
package com.minetia.minni.utils;

import android.icu.util.ChineseCalendar;
import android.icu.util.TimeZone;
import android.os.Build;

import java.util.Calendar;

public class Lauar {

    private static final String[] GAN = {"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"};
    private static final String[] ZHI = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};
    private static final String[] MONTH = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "臘"};
    private static final String[] DAY_TEN = {"初", "十", "廿", "三"};
    private static final String[] DAY_UNIT = {"十", "一", "二", "三", "四", "五", "六", "七", "八", "九"};

    public static String getNongliHour(Calendar calendar) {
        // Each branch spans two hours starting at an odd hour. For example, 23:00 gives
        // (24/2)%12=0 (子), 00:30 gives 0 (子), and 01:00 gives 1 (丑).
        String hour = ZHI[((calendar.get(Calendar.HOUR_OF_DAY) + 1) / 2) % 12] + "時";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return " " + hour;
        }
        ChineseCalendar chineseCalendar = new ChineseCalendar(TimeZone.getTimeZone(calendar.getTimeZone().getID()));
        chineseCalendar.setTimeInMillis(calendar.getTimeInMillis());
        // ICU's YEAR counts 1..60 within the cycle, so subtracting 1 gives a 0..59 index. Year 1
        // then maps to GAN[0]ZHI[0]. MONTH is 0-based and indexes MONTH directly.
        int cycleYear = chineseCalendar.get(ChineseCalendar.YEAR) - 1;
        int month = chineseCalendar.get(ChineseCalendar.MONTH);
        boolean leap = chineseCalendar.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
        int day = chineseCalendar.get(ChineseCalendar.DAY_OF_MONTH);

        return " 農曆 " + GAN[cycleYear % 10] + ZHI[cycleYear % 12] + "年"
                + (leap ? "閏" : "") + MONTH[month] + "月"
                + getDayText(day) + " " + hour;
    }

    /**
     * Days run 1..30. The round days 10, 20 and 30 get fixed text, and the others combine tens and
     * units: 5 gives 初五 and 21 gives 廿一.
     */
    private static String getDayText(int day) {
        if (day == 10) {
            return "初十";
        }
        if (day == 20) {
            return "二十";
        }
        if (day == 30) {
            return "三十";
        }
        return DAY_TEN[day / 10] + DAY_UNIT[day % 10];
    }
}
