/*
 * Builds a four-pillar chart from a date and time string and scores a day's luck from pillar and
 * element strings. getBazi parses the date, turns it into a day count from the Unix epoch, and
 * uses an approximate apparent solar longitude to choose the year and month pillars; the day
 * pillar comes from a fixed day number and the hour pillar from the clock hour and the day stem.
 * scoresResult, chineseZodiac and ganzhiYearIndex go the other way, mapping characters back to
 * table indexes with indexOf and wuXing, and treat unknown text as missing. Apart from the
 * constant tables, nothing is stored between calls.
 */
package com.minetia.minni.jni;

// getBazi: [0..3] labels of the hour, day, month and year columns; [4..11] their stems and
// [12..19] their branches, each followed by its element; [20..43] the hidden stems of the four
// branches in three rows, each followed by its element, blank where a branch has fewer.
public class BaziLib {

    private static final String[] GAN = {"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"};
    private static final String[] ZHI = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};
    private static final String[] WU_XING = {"木", "火", "土", "金", "水"};
    /**
     * Stem index to element index, two stems for each element, e.g. 丙 (2) gives 1, 火.
     */
    private static final int[] GAN_WU_XING = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4};
    /**
     * Branch index to element index, e.g. 子 (0) gives 4, 水.
     */
    private static final int[] ZHI_WU_XING = {4, 2, 0, 0, 2, 1, 1, 2, 3, 3, 2, 4};
    /**
     * Hidden stems of each branch, one to three of them, e.g. 寅 gives 甲, 丙, 戊; getBazi lays out
     * row 0 first.
     */
    private static final int[][] ZHI_CANG_GAN = {{9}, {5, 9, 7}, {0, 2, 4}, {1}, {4, 1, 9}, {2, 6, 4},
            {3, 5}, {5, 3, 1}, {6, 8, 4}, {7}, {4, 7, 3}, {8, 0}};
    private static final String[] LABELS = {"時柱", "日柱", "月柱", "年柱"};

    /**
     * 4 labels + 8 stem cells + 8 branch cells + 24 hidden stem cells = 44.
     */
    public static final int BAZI_LENGTH = 44;

    /**
     * The clock time is taken as UTC+8 and moved back to UT before the longitude is computed.
     */
    private static final int CHINA_OFFSET_MINUTES = 8 * 60;
    // 1900-01-01 was a 甲戌 day, number 10 of the sixty.
    private static final int DAY_INDEX_1900_01_01 = 10;
    /**
     * The day number of the reference date, so the day pillar is DAY_INDEX_1900_01_01 plus the
     * days elapsed since then.
     */
    private static final long DAYS_1900_01_01 = daysFromCivil(1900, 1, 1);

    public static String[] getBazi(String date) {
        int[] fields = parseDate(date);
        if (fields == null) {
            return null;
        }
        int year = fields[0];
        int month = fields[1];
        int day = fields[2];
        int hour = fields[3];
        int minute = fields[4];

        long days = daysFromCivil(year, month, day);
        double longitude = sunLongitude(days, hour, minute);

        int chartYear = year;
        // The year pillar turns at solar longitude 315; a January or February time still in 270 to
        // 315 belongs to the previous year, e.g. 20 January 2000 (about 300) counts as 1999.
        if (month <= 2 && longitude >= 270 && longitude < 315) {
            chartYear--;
        }
        // Year 4 is index 0 of the sixty, so 1984 gives 0, 甲子, and 2000 gives 16, 庚辰.
        int yearIndex = mod(chartYear - 4, 60);
        int yearGan = yearIndex % 10;
        int yearZhi = yearIndex % 12;

        // Months are 30-degree sectors counted from 315: 320 gives offset 0, the 寅 month; 10 gives
        // 55 / 30, offset 1, 卯. The month stem starts at 丙 for 甲 or 己 years.
        int monthOffset = (int) Math.floor(mod(longitude - 315, 360) / 30);
        int monthGan = mod((yearGan % 5) * 2 + 2 + monthOffset, 10);
        int monthZhi = (2 + monthOffset) % 12;

        // mod keeps dates before the reference date in 0..59; e.g. the reference day itself gives
        // 10, which is 甲 and 戌.
        int dayIndex = (int) mod(DAY_INDEX_1900_01_01 + (days - DAYS_1900_01_01), 60);
        int dayGan = dayIndex % 10;
        int dayZhi = dayIndex % 12;

        // 23 and 0 both give 子, 1 and 2 give 丑, and so on in two-hour steps.
        int hourZhi = ((hour + 1) / 2) % 12;
        // At 23 the hour stem follows the next day's stem, while the day pillar itself stays on
        // the current date.
        int hourDayGan = hour == 23 ? (dayGan + 1) % 10 : dayGan;
        // An hour of 子 on a 甲 or 己 day gives 甲; each later branch adds one stem.
        int hourGan = ((hourDayGan % 5) * 2 + hourZhi) % 10;

        // Same order as LABELS: hour, day, month, year.
        int[] gans = {hourGan, dayGan, monthGan, yearGan};
        int[] zhis = {hourZhi, dayZhi, monthZhi, yearZhi};

        String[] result = new String[BAZI_LENGTH];
        for (int i = 0; i < 4; i++) {
            result[i] = LABELS[i];
            result[4 + i * 2] = GAN[gans[i]];
            result[5 + i * 2] = WU_XING[GAN_WU_XING[gans[i]]];
            result[12 + i * 2] = ZHI[zhis[i]];
            result[13 + i * 2] = WU_XING[ZHI_WU_XING[zhis[i]]];
        }
        for (int row = 0; row < 3; row++) {
            for (int i = 0; i < 4; i++) {
                // Laid out row by row across the four pillars, e.g. row 1 of the month pillar (i =
                // 2) is at 20 + 6 * 2 = 32, with its element at 33.
                int index = 20 + (row * 4 + i) * 2;
                int[] cangGan = ZHI_CANG_GAN[zhis[i]];
                if (row < cangGan.length) {
                    result[index] = GAN[cangGan[row]];
                    result[index + 1] = WU_XING[GAN_WU_XING[cangGan[row]]];
                } else {
                    result[index] = "";
                    result[index + 1] = "";
                }
            }
        }
        return result;
    }

    public static int chineseZodiac(String zhi) {
        if (zhi == null) {
            return -1;
        }
        // Scans from the last character, so "甲子" returns 0 for 子; it returns -1 if no branch is
        // found.
        for (int i = zhi.length() - 1; i >= 0; i--) {
            int index = indexOf(ZHI, String.valueOf(zhi.charAt(i)));
            if (index >= 0) {
                return index;
            }
        }
        return -1;
    }

    public static String ganzhiYear(String gan, String zhi) {
        // Plain concatenation after trimming; a null part adds nothing.
        return (gan == null ? "" : gan.trim()) + (zhi == null ? "" : zhi.trim());
    }

    /**
     * The result is 1-based in the sixty, e.g. 甲 and 戌 give 11. Unknown characters, or a pair that
     * never occurs together such as 甲丑, give 0.
     */
    public static int ganzhiYearIndex(String gan, String zhi) {
        int g = indexOf(GAN, gan == null ? null : gan.trim());
        int z = indexOf(ZHI, zhi == null ? null : zhi.trim());
        if (g < 0 || z < 0) {
            return 0;
        }
        for (int n = 0; n < 60; n++) {
            if (n % 10 == g && n % 12 == z) {
                return n + 1;
            }
        }
        return 0;
    }

    /**
     * Only 1 selects 乾造; any other value gives 坤造.
     */
    public static String getKinKwun(int isMale) {
        return isMale == 1 ? "乾造" : "坤造";
    }

    public static double[] scoresResult(boolean isMale,
                                        String yearZhi, String monthZhi, String dayGan, String dayZhi, String hourZhi,
                                        String todayYearZhi, String todayMonthZhi, String todayDayGan, String todayDayZhi,
                                        String yearGanWx, String yearZhiWx, String monthGanWx, String monthZhiWx,
                                        String dayGanWx, String dayZhiWx, String hourGanWx, String hourZhiWx,
                                        String todayYearGanWx, String todayYearZhiWx, String todayMonthGanWx, String todayMonthZhiWx,
                                        String todayDayGanWx, String todayDayZhiWx, String todayHourGanWx, String todayHourZhiWx) {
        // Index 0 is the average of 1 wealth, 2 career, 3 health and 4 love, each clamped to
        // 0..100.
        double[] scores = new double[5];

        // The self element is taken from the day stem's element text, then from the day stem
        // itself, and defaults to 2 (土) if both are unknown.
        int self = wuXing(dayGanWx);
        if (self < 0) {
            int g = indexOf(GAN, dayGan);
            self = g < 0 ? 2 : GAN_WU_XING[g];
        }
        // WU_XING runs in generating order, so +1 is what self produces, +2 what it controls, +3
        // what controls it, and +4 what produces it.
        int output = (self + 1) % 5;
        int wealth = (self + 2) % 5;
        int officer = (self + 3) % 5;
        int resource = (self + 4) % 5;

        String[] natal = {yearGanWx, yearZhiWx, monthGanWx, monthZhiWx, dayZhiWx, hourGanWx, hourZhiWx};
        // The month branch weighs 3 and the day branch 1.5; unrecognised entries count toward
        // neither support nor total.
        double[] natalWeight = {1, 1, 1, 3, 1.5, 1, 1};
        double support = 0;
        double natalTotal = 0;
        for (int i = 0; i < natal.length; i++) {
            int e = wuXing(natal[i]);
            if (e < 0) {
                continue;
            }
            natalTotal += natalWeight[i];
            if (e == self || e == resource) {
                support += natalWeight[i];
            }
        }
        // For example, support 4 of 9.5 gives 0.42, which is weak; with no recognised elements the
        // chart is also weak.
        boolean strong = natalTotal > 0 && support / natalTotal >= 0.5;

        String[] today = {todayYearGanWx, todayYearZhiWx, todayMonthGanWx, todayMonthZhiWx,
                todayDayGanWx, todayDayZhiWx, todayHourGanWx, todayHourZhiWx};
        // The day pillar dominates with weight 3 each, and the hour pillar weighs 0.5 each.
        double[] todayWeight = {1, 1, 1.5, 2, 3, 3, 0.5, 0.5};
        double[] share = new double[5];
        double todayTotal = 0;
        for (int i = 0; i < today.length; i++) {
            int e = wuXing(today[i]);
            if (e < 0) {
                continue;
            }
            share[e] += todayWeight[i];
            todayTotal += todayWeight[i];
        }
        // The shares become fractions summing to 1; with nothing recognised they all stay 0.
        if (todayTotal > 0) {
            for (int i = 0; i < 5; i++) {
                share[i] /= todayTotal;
            }
        }

        double favourable = strong ? share[output] + share[wealth] + share[officer] : share[resource] + share[self];
        // favourable is at most 1, so base lies between 35 and 75.
        double base = 35 + 40 * favourable;

        int myYearZhi = indexOf(ZHI, yearZhi);
        int myMonthZhi = indexOf(ZHI, monthZhi);
        int myDayZhi = indexOf(ZHI, dayZhi);
        int myHourZhi = indexOf(ZHI, hourZhi);
        int tYearZhi = indexOf(ZHI, todayYearZhi);
        int tMonthZhi = indexOf(ZHI, todayMonthZhi);
        int tDayZhi = indexOf(ZHI, todayDayZhi);
        int myDayGan = indexOf(GAN, dayGan);
        int tDayGan = indexOf(GAN, todayDayGan);

        // The year branch adds -5 for a clash or +3 for a harmony to all four scores.
        double year = 0;
        if (isClash(tYearZhi, myYearZhi)) {
            year -= 5;
        }
        if (isHarmony(tYearZhi, myYearZhi)) {
            year += 3;
        }

        // The element share counts 30 when strong and 12 when weak.
        double wealthScore = base + 30 * share[wealth] * (strong ? 1 : 0.4) + year;
        if (isHarmony(tMonthZhi, myMonthZhi)) {
            wealthScore += 6;
        }
        if (isClash(tMonthZhi, myMonthZhi)) {
            wealthScore -= 6;
        }

        double careerScore = base + 30 * share[officer] * (strong ? 1 : 0.4) + 10 * share[resource] + year;
        if (isClash(tDayZhi, myHourZhi)) {
            careerScore -= 5;
        }

        double healthScore = base + 20 * (strong ? share[output] : share[resource]) + year;
        if (isClash(tDayZhi, myDayZhi)) {
            healthScore -= 15;
        }
        if (isHarmony(tDayZhi, myDayZhi)) {
            healthScore += 5;
        }

        double loveScore = base + 25 * (isMale ? share[wealth] : share[officer]) + year;
        if (isHarmony(tDayZhi, myDayZhi)) {
            loveScore += 15;
        }
        if (isClash(tDayZhi, myDayZhi)) {
            loveScore -= 15;
        }
        // Checking tDayZhi >= 0 keeps peachBlossom's -1 for an unknown branch from ever matching.
        if (tDayZhi >= 0 && (tDayZhi == peachBlossom(myYearZhi) || tDayZhi == peachBlossom(myDayZhi))) {
            loveScore += 10;
        }
        // Stems five apart pair up, e.g. 甲 (0) with 己 (5); the test works in both directions.
        if (myDayGan >= 0 && tDayGan >= 0 && (myDayGan + 5) % 10 == tDayGan) {
            loveScore += 10;
        }

        scores[1] = clamp(wealthScore);
        scores[2] = clamp(careerScore);
        scores[3] = clamp(healthScore);
        scores[4] = clamp(loveScore);
        scores[0] = (scores[1] + scores[2] + scores[3] + scores[4]) / 4;
        return scores;
    }

    private static boolean isHarmony(int a, int b) {
        // Pairs whose indexes sum to 1 modulo 12, e.g. 子丑 (0 + 1) and 寅亥 (2 + 11).
        return a >= 0 && b >= 0 && (a + b) % 12 == 1;
    }

    private static boolean isClash(int a, int b) {
        // Opposite branches six apart, e.g. 子 and 午.
        return a >= 0 && b >= 0 && Math.abs(a - b) == 6;
    }

    private static int peachBlossom(int zhi) {
        if (zhi < 0) {
            return -1;
        }
        // Groups by index mod 4: 申子辰 give 酉, 巳酉丑 give 午, 寅午戌 give 卯, and 亥卯未 give 子.
        switch (zhi % 4) {
            case 0:
                return 9;
            case 1:
                return 6;
            case 2:
                return 3;
            default:
                return 0;
        }
    }

    private static double clamp(double value) {
        return Math.max(0, Math.min(100, value));
    }

    private static int wuXing(String text) {
        if (text == null || text.trim().isEmpty()) {
            return -1;
        }
        // Only the first character after trimming counts, so "木旺" gives 0.
        return indexOf(WU_XING, String.valueOf(text.trim().charAt(0)));
    }

    private static int indexOf(String[] values, String value) {
        if (value == null) {
            return -1;
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    private static int[] parseDate(String date) {
        if (date == null) {
            return null;
        }
        // Splits on runs of - / space : T, so "1990-05-17 08:30" gives 1990, 5, 17, 8, 30; a
        // missing hour or minute stays 0, and extra parts are ignored.
        String[] parts = date.trim().split("[-/ :T]+");
        if (parts.length < 3) {
            return null;
        }
        int[] fields = new int[5];
        try {
            for (int i = 0; i < 5 && i < parts.length; i++) {
                fields[i] = Integer.parseInt(parts[i]);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        if (fields[1] < 1 || fields[1] > 12 || fields[2] < 1 || fields[2] > 31
                || fields[3] < 0 || fields[3] > 23 || fields[4] < 0 || fields[4] > 59) {
            return null;
        }
        return fields;
    }

    /**
     * Counts days from the Unix epoch in a March-based year, so the leap day falls last; 400-year
     * eras of 146097 days keep it exact for negative years too.
     */
    private static long daysFromCivil(int year, int month, int day) {
        long y = month <= 2 ? year - 1 : year;
        long era = (y >= 0 ? y : y - 399) / 400;
        long yoe = y - era * 400;
        long doy = (153 * (month + (month > 2 ? -3 : 9)) + 2) / 5 + day - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        return era * 146097 + doe - 719468;
    }

    private static double sunLongitude(long days, int hour, int minute) {
        // The result is in Julian days, with 2440587.5 at epoch midnight UT; t is in Julian
        // centuries from 2451545.0. The method returns apparent longitude in degrees, in 0..360.
        double jd = 2440587.5 + days + (hour * 60 + minute - CHINA_OFFSET_MINUTES) / 1440.0;
        double t = (jd - 2451545.0) / 36525;
        double l0 = 280.46646 + 36000.76983 * t + 0.0003032 * t * t;
        double m = Math.toRadians(357.52911 + 35999.05029 * t - 0.0001537 * t * t);
        double c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * Math.sin(m)
                + (0.019993 - 0.000101 * t) * Math.sin(2 * m)
                + 0.000289 * Math.sin(3 * m);
        double omega = Math.toRadians(125.04 - 1934.136 * t);
        return mod(l0 + c - 0.00569 - 0.00478 * Math.sin(omega), 360);
    }

    private static int mod(int value, int n) {
        // Always non-negative for positive n, e.g. mod(-7, 60) = 53.
        return ((value % n) + n) % n;
    }

    private static long mod(long value, long n) {
        return ((value % n) + n) % n;
    }

    private static double mod(double value, double n) {
        // For example, -45 % 360 gives -45, which becomes 315.
        double r = value % n;
        return r < 0 ? r + n : r;
    }
}
