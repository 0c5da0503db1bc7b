// Stand-in for the backend's astrology service: the four pillars (bazi) of a birth date and the
// match scores the app reads (BasicUser.bazi/baziToday/score, bazi.json, scores.json, stars).
package stubserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

final class Bazi {
    static final String[] STEMS = {"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"};
    static final String[] BRANCHES = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};
    static final String[] LABELS = {"時柱", "日柱", "月柱", "年柱"};
    // 0 wood, 1 fire, 2 earth, 3 metal, 4 water
    static final String[] ELEMENTS = {"木", "火", "土", "金", "水"};
    private static final int[] BRANCH_ELEMENT = {4, 2, 0, 0, 2, 1, 1, 2, 3, 3, 2, 4};
    // stems hidden in each branch, main one first
    private static final int[][] HIDDEN = {{9}, {5, 9, 7}, {0, 2, 4}, {1}, {4, 1, 9}, {2, 6, 4},
            {3, 5}, {5, 3, 1}, {6, 8, 4}, {7}, {4, 7, 3}, {8, 0}};
    static final TimeZone ZONE = TimeZone.getTimeZone("Asia/Shanghai");

    final int[] stem = new int[4];   // hour, day, month, year
    final int[] branch = new int[4];

    private Bazi() {
    }

    /** Parses "yyyy-MM-dd HH:mm", "yyyy-MM-dd" or the unpadded forms; null when unreadable. */
    static int[] parseDate(String s) {
        if (s == null) {
            return null;
        }
        String[] parts = s.trim().split("[-/ :T]+");
        if (parts.length < 3) {
            return null;
        }
        try {
            int[] r = new int[5];
            for (int i = 0; i < 5; i++) {
                r[i] = i < parts.length ? Integer.parseInt(parts[i]) : (i == 3 ? 12 : 0);
            }
            if (r[1] < 1 || r[1] > 12 || r[2] < 1 || r[2] > 31 || r[3] > 23 || r[4] > 59) {
                return null;
            }
            return r;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Bazi of(String date) {
        int[] d = parseDate(date);
        return d == null ? null : of(d[0], d[1], d[2], d[3], d[4]);
    }

    static Bazi now() {
        Calendar c = Calendar.getInstance(ZONE);
        return of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /** Pillars of a Beijing-time date; months and the year change at the solar terms (sun longitude). */
    static Bazi of(int year, int month, int day, int hour, int minute) {
        Bazi b = new Bazi();
        long jdn = julianDay(year, month, day);
        double sun = sunLongitude(jdn - 0.5 + (hour * 60 + minute - 8 * 60) / 1440.0);
        int pillarYear = month <= 2 && sun >= 270 && sun < 315 ? year - 1 : year;
        b.stem[3] = Math.floorMod(pillarYear - 4, 10);
        b.branch[3] = Math.floorMod(pillarYear - 4, 12);
        int monthOffset = (int) Math.floor(((sun - 315) % 360 + 360) % 360 / 30);
        b.branch[2] = (2 + monthOffset) % 12;
        b.stem[2] = ((b.stem[3] % 5) * 2 + 2 + monthOffset) % 10;
        int dayIndex = (int) Math.floorMod(jdn + 49, 60L);
        b.stem[1] = dayIndex % 10;
        b.branch[1] = dayIndex % 12;
        b.branch[0] = ((hour + 1) / 2) % 12;
        int hourDayStem = hour == 23 ? (b.stem[1] + 1) % 10 : b.stem[1];
        b.stem[0] = ((hourDayStem % 5) * 2 + b.branch[0]) % 10;
        return b;
    }

    /** Apparent longitude of the sun in degrees at a Julian date (the usual low-precision series). */
    private static double sunLongitude(double jd) {
        double t = (jd - 2451545.0) / 36525;
        double l0 = 280.46646 + 36000.76983 * t + 0.0003032 * t * t;
        double m = Math.toRadians(357.52911 + 35999.05029 * t - 0.0001537 * t * t);
        double c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * Math.sin(m)
                + (0.019993 - 0.000101 * t) * Math.sin(2 * m) + 0.000289 * Math.sin(3 * m);
        double omega = Math.toRadians(125.04 - 1934.136 * t);
        double lon = (l0 + c - 0.00569 - 0.00478 * Math.sin(omega)) % 360;
        return lon < 0 ? lon + 360 : lon;
    }

    private static long julianDay(int y, int m, int d) {
        int a = (14 - m) / 12;
        long yy = y + 4800 - a;
        int mm = m + 12 * a - 3;
        return d + (153 * mm + 2) / 5 + 365 * yy + yy / 4 - yy / 100 + yy / 400 - 32045;
    }

    static int stemElement(int s) {
        return s / 2;
    }

    /**
     * The layout the app reads: [0..3] labels; [4..11] stems of hour, day, month, year, each followed by
     * its element; [12..19] the branches in the same order, each followed by its element; [20..43] the
     * stems hidden in the four branches, three rows, blank where a branch holds fewer.
     */
    List<String> strings() {
        List<String> r = new ArrayList<>();
        for (String l : LABELS) {
            r.add(l);
        }
        for (int i = 0; i < 4; i++) {
            r.add(STEMS[stem[i]]);
            r.add(ELEMENTS[stemElement(stem[i])]);
        }
        for (int i = 0; i < 4; i++) {
            r.add(BRANCHES[branch[i]]);
            r.add(ELEMENTS[BRANCH_ELEMENT[branch[i]]]);
        }
        for (int row = 0; row < 3; row++) {
            for (int i = 0; i < 4; i++) {
                int[] hidden = HIDDEN[branch[i]];
                r.add(row < hidden.length ? STEMS[hidden[row]] : "");
                r.add(row < hidden.length ? ELEMENTS[stemElement(hidden[row])] : "");
            }
        }
        return r;
    }

    private static int branchRelation(int a, int b) {
        if ((a + b) % 12 == 1) {
            return 15; // six harmonies: 子丑 寅亥 卯戌 辰酉 巳申 午未
        }
        if (a != b && a % 4 == b % 4) {
            return 10; // three harmonies: 申子辰 亥卯未 寅午戌 巳酉丑
        }
        if (Math.abs(a - b) == 6) {
            return -20; // clash
        }
        return 0;
    }

    /** Match of two charts on a 0..100 scale: day masters' elements, then year and day branches. */
    static double match(Bazi a, Bazi b) {
        if (a == null || b == null) {
            return 0;
        }
        int ea = stemElement(a.stem[1]);
        int eb = stemElement(b.stem[1]);
        double score;
        if (ea == eb) {
            score = 60;
        } else if ((ea + 1) % 5 == eb || (eb + 1) % 5 == ea) {
            score = 78;
        } else {
            score = 42;
        }
        if ((a.stem[1] + 5) % 10 == b.stem[1]) {
            score += 8; // stems that combine: 甲己 乙庚 丙辛 丁壬 戊癸
        }
        score += branchRelation(a.branch[3], b.branch[3]);
        score += branchRelation(a.branch[1], b.branch[1]) / 2.0;
        return Math.max(0, Math.min(100, score));
    }

    /** Western sign 1..12, Aries first. */
    static int constellation(String date) {
        int[] d = parseDate(date);
        if (d == null) {
            return 0;
        }
        int[] start = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22}; // first day of the sign that starts in each month
        int m = d[1];
        int signOfMonthStart = Math.floorMod(m - 3, 12) + 1; // sign starting in month m (March -> Aries = 1)
        return d[2] >= start[m - 1] ? signOfMonthStart : Math.floorMod(signOfMonthStart - 2, 12) + 1;
    }

    static int age(String date, long now) {
        int[] d = parseDate(date);
        if (d == null) {
            return -1;
        }
        Calendar c = Calendar.getInstance(ZONE);
        c.setTimeInMillis(now);
        int age = c.get(Calendar.YEAR) - d[0];
        int m = c.get(Calendar.MONTH) + 1;
        if (m < d[1] || (m == d[1] && c.get(Calendar.DAY_OF_MONTH) < d[2])) {
            age--;
        }
        return age;
    }
}
