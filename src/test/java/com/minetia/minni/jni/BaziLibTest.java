/*
 * Calls BaziLib's static functions directly, with no Android runtime, on date strings of the form
 * year-month-day hour:minute. getBazi returns a 44-entry array, or null for text it cannot parse.
 * Indices 6 and 14 serve as the day pair, 4 and 12 as the hour pair, 8 and 16 as the month pair,
 * and 10 and 18 as the year pair. The tests check several rules. The day pair advances one step
 * through the cycle of sixty each day. The hour pair changes every two hours. The year changes on
 * 2024-02-04 between 16:00 and 17:00. scoresResult gives five values between 0 and 100.
 */
package com.minetia.minni.jni;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BaziLibTest {

    /**
     * Calendar months are zero-based, hence the +1; nothing is zero-padded, so 1 December 1999 at
     * noon becomes "1999-12-1 12:0", and getBazi must accept that form.
     */
    private static String date(Calendar c, int hour, int minute) {
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH)
                + " " + hour + ":" + minute;
    }

    /**
     * Reuses ganzhiYearIndex to place the day pair in the cycle, giving a position from 1 to 60.
     */
    private static int dayIndex(String[] bazi) {
        return BaziLib.ganzhiYearIndex(bazi[6], bazi[14]);
    }

    @Test
    public void dayPillarMovesOneStepThroughTheSixtyPairsPerDay() {
        // A UTC calendar makes each add step exactly one calendar day, with no local zone shifts.
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(1999, Calendar.DECEMBER, 1);
        // Noon is used for every day, away from the day and hour boundaries around midnight.
        int previous = dayIndex(BaziLib.getBazi(date(c, 12, 0)));
        assertTrue(previous >= 1 && previous <= 60);
        // more than two cycles of sixty, over a year change, the start of spring and a leap day
        for (int i = 0; i < 150; i++) {
            c.add(Calendar.DAY_OF_MONTH, 1);
            int index = dayIndex(BaziLib.getBazi(date(c, 12, 0)));
            // The expected index wraps from 60 back to 1: previous 59 gives 60, previous 60 gives
            // 60 % 60 + 1 = 1.
            assertEquals("day after index " + previous + " at " + date(c, 12, 0), previous % 60 + 1, index);
            previous = index;
        }
    }

    @Test
    public void dayPillarOfAKnownDate() {
        String[] bazi = BaziLib.getBazi("2000-01-01 12:00");
        assertEquals("戊", bazi[6]);
        assertEquals("午", bazi[14]);
        // The pair 戊午 must sit at position 55 of the cycle.
        assertEquals(55, dayIndex(bazi));
    }

    @Test
    public void hourPillarChangesEveryTwoHours() {
        String day = "2024-5-10 ";
        // Blocks start at odd hours 1, 3, …, 21. For hour 5, the pairs at 5:00 and 6:59 must
        // match, and the pair at 4:59 must differ.
        for (int hour = 1; hour < 23; hour += 2) {
            String[] start = BaziLib.getBazi(day + hour + ":00");
            String[] end = BaziLib.getBazi(day + (hour + 1) + ":59");
            String[] before = BaziLib.getBazi(day + (hour - 1) + ":59");
            assertEquals(start[4] + start[12], end[4] + end[12]);
            assertNotEquals(start[4] + start[12], before[4] + before[12]);
            // chineseZodiac of the hour branch rises by exactly one from each block to the next.
            assertEquals(BaziLib.chineseZodiac(before[12]) + 1, BaziLib.chineseZodiac(start[12]));
        }
        // 0:30 and 23:30 share 子, so one block spans midnight and wraps the count.
        assertEquals("子", BaziLib.getBazi(day + "0:30")[12]);
        assertEquals("子", BaziLib.getBazi(day + "23:30")[12]);
        assertEquals("午", BaziLib.getBazi(day + "12:00")[12]);
    }

    @Test
    public void pillarsAndElementsAreFilled() {
        String[] bazi = BaziLib.getBazi("1988-11-26 09:05");
        assertNotNull(bazi);
        assertEquals(44, bazi.length);
        // Indices 4 through 19 must all be filled; the entries outside that range are not checked
        // here.
        for (int i = 4; i < 20; i++) {
            assertFalse(bazi[i].isEmpty());
        }
        // ganzhiYear joins a stem and a branch; here it is applied to the year pair (10, 18) and
        // the month pair (8, 16).
        assertEquals("戊辰", BaziLib.ganzhiYear(bazi[10], bazi[18]));
        assertEquals("癸亥", BaziLib.ganzhiYear(bazi[8], bazi[16]));
        assertEquals(4, BaziLib.chineseZodiac(bazi[18]));
        assertEquals("土", bazi[11]);
        assertEquals("土", bazi[19]);
        assertEquals("乾造", BaziLib.getKinKwun(1));
        assertEquals("坤造", BaziLib.getKinKwun(0));
        // Text that is not a date gives null rather than an array.
        assertNull(BaziLib.getBazi("not a date"));
    }

    @Test
    public void yearChangesAtTheStartOfSpring() {
        // The same day gives 癸卯 at 16:00 and 甲辰 at 17:00, and January 20 is still in the earlier
        // year.
        assertEquals("癸卯", year(BaziLib.getBazi("2024-02-04 16:00")));
        assertEquals("甲辰", year(BaziLib.getBazi("2024-02-04 17:00")));
        assertEquals("癸卯", year(BaziLib.getBazi("2024-01-20 12:00")));
        assertEquals("丙寅", month(BaziLib.getBazi("2024-02-04 17:00")));
    }

    @Test
    public void scoresStayInRange() {
        // One fixed birth date is scored against 60 consecutive days, once for each sex.
        String[] my = BaziLib.getBazi("1990-05-05 10:10");
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(2024, Calendar.JANUARY, 1);
        for (int i = 0; i < 60; i++) {
            String[] day = BaziLib.getBazi(date(c, 9, 0));
            for (boolean isMale : new boolean[]{true, false}) {
                // The 26 arguments mix indices of the two arrays in a set order, and it must match
                // scoresResult's parameter order exactly.
                double[] scores = BaziLib.scoresResult(isMale, my[18], my[16], my[6], my[14], my[12],
                        day[18], day[16], day[6], day[14],
                        my[11], my[19], my[9], my[17], my[7], my[15], my[5], my[13],
                        day[11], day[19], day[9], day[17], day[7], day[15], day[5], day[13]);
                assertEquals(5, scores.length);
                for (double score : scores) {
                    assertTrue(score >= 0 && score <= 100);
                }
            }
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private static String year(String[] bazi) {
        return bazi[10] + bazi[18];
    }

    private static String month(String[] bazi) {
        return bazi[8] + bazi[16];
    }
}
