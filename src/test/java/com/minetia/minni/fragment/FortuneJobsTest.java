/*
 * Drives the home page's fortune entries through one JobDriver per test. startAsNewUser creates
 * the user from a birth string and an integer, and can take a callback that gets the new user,
 * used here to buy a product with its token. The driver's open, click and waitFor move between
 * fragments and poll for asynchronous results. Expected values are never hard-coded scores: they
 * come from the user's own bazi chart (getStringResult) or from direct server calls through
 * JobDriver.call and ok. Screen text is then compared against them.
 */
package com.minetia.minni.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.minetia.minni.HostWebView;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.core.R;
import com.minetia.minni.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The fortune entries of the home page, from the start: today's luck, my fortune, bazi, stars, match calculation. */
@RunWith(RobolectricTestRunner.class)
public class FortuneJobsTest {

    /**
     * A birth in "yyyy-MM-dd HH:mm" form; the bazi page is expected to show exactly this string.
     */
    private static final String BIRTH = "1990-01-02 03:04";
    /** A Rat year (戊子), after the spring start. */
    private static final String RAT_BIRTH = "2008-06-15 10:00";

    /**
     * A new driver for each test, since JUnit makes a new instance per test method.
     */
    private final JobDriver d;

    public FortuneJobsTest() throws Exception {
        d = new JobDriver();
    }

    @Test
    public void todaysLuckOpensItsDetailWithMyChartAndEightDayCurves() throws Exception {
        BasicUser me = d.startAsNewUser("Max", "male", BIRTH, 40, null);
        // The app idles for 2500 ms and the star view is drawn before today's value is read.
        d.idle(2500);
        d.draw(d.view(R.id.fortuneStarView));
        String todaysLuck = d.text(R.id.tvTodayFortuneValue);
        // The value must be one digit from 0 to 5, a dot and one digit, such as "3.7", and at
        // least 0.1, so "0.0" fails.
        assertTrue(todaysLuck, todaysLuck.matches("[0-5]\\.\\d") && Double.parseDouble(todaysLuck) >= 0.1);

        d.open(R.id.llTodayFortune, FortuneDetailFragment.class);
        assertEquals("乾造(男)", d.text(R.id.tvGender));
        ArrayList<String> chart = me.getBazi().getStringResult();
        // The loop covers chart indexes 4, 6 through 18, each shown in the view one number higher:
        // index 4 in tv5, up to index 18 in tv19.
        for (int i = 4; i < 20; i += 2) {
            assertEquals(chart.get(i), d.text(tv(i + 1)));
        }
        LinearLayout rows = (LinearLayout) d.view(R.id.llFortune);
        // The detail page is expected to build exactly five rows.
        assertEquals(5, rows.getChildCount());
        // Row 0's label runs from seven days ago to today, both as MM.dd in Locale.US, joined by "
        // - ".
        Calendar c = Calendar.getInstance();
        String end = new SimpleDateFormat("MM.dd", Locale.US).format(c.getTime());
        c.add(Calendar.DAY_OF_YEAR, -7);
        String start = new SimpleDateFormat("MM.dd", Locale.US).format(c.getTime());
        TextView date = rows.getChildAt(0).findViewById(R.id.tvDate);
        assertEquals(start + " - " + end, date.getText().toString());
        // Row 0 also shows today's value as "Today " followed by the same one-decimal shape as the
        // home page.
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.tvTodayFortune)).getText().toString().matches("Today [0-5]\\.\\d"));
    }

    @Test
    public void myFortuneShowsMyZodiacAndOffersTheLockedReport() throws Exception {
        BasicUser me = d.startAsNewUser("Max", "male", RAT_BIRTH, 18, null);
        d.open(R.id.rlMyFortune, MyFortuneFragment.class);

        assertNotNull(((ImageView) d.view(R.id.ivAnima)).getDrawable());
        ArrayList<String> chart = me.getBazi().getStringResult();
        // The zodiac line is built from chart indexes 10 and 18, in that order, between "Born in a
        // " and " year".
        assertEquals("Born in a " + chart.get(10) + chart.get(18) + " year", d.text(R.id.tv1));
        // Without a purchase the first report is locked: clicking it must bring up a dialog (tv2)
        // and must not open MyZoDetailFragment.
        assertEquals(View.VISIBLE, d.view(R.id.ivLock1).getVisibility());

        d.click(R.id.rl1_1);
        assertTrue(d.waitForDialog(R.id.tv2));
        assertNull(d.shown(MyZoDetailFragment.class));
    }

    @Test
    @Config(shadows = HostWebView.class)
    public void aFreeFortuneEntryOpensItsBundledPage() throws Exception {
        d.startAsNewUser("Max", "male", BIRTH, 41, null);
        d.open(R.id.rlMyFortune, MyFortuneFragment.class);
        d.open(R.id.ll3_2, MyLuckyHtmlFragment.class);

        assertEquals("Lunar New Year 2019", d.text(R.id.tvTitle));
        String page = "2019 six free fortune/2019page_BIG5/2019_05.html";
        // Robolectric only records the requested URL and does not render the page, so the asset
        // file itself is read below to check its title matches the screen's.
        assertEquals("file:///android_asset/" + page, shadowOf((WebView) d.view(R.id.webView)).getLastLoadedUrl());
        // The loading indicator must be hidden once the page is considered loaded.
        assertTrue(d.waitFor(h -> d.view(R.id.loading).getVisibility() == View.GONE));
        // try-with-resources closes the asset stream; the page is read as UTF-8 and searched for
        // its title tag.
        try (java.io.InputStream in = d.top().getAssets().open(page)) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<title>Lunar New Year 2019</title>"));
        }
    }

    @Test
    public void boughtFortuneOpensMyZodiacAndBirthDetails() throws Exception {
        // The same keys are stored for all three language codes, so the expected strings appear
        // whichever one the app requests.
        for (String lang : new String[]{"en_US", "zh_CN", "zh_TW"}) {
            d.server.putText(lang, "myzdc_1_name", "Rat");
            d.server.putText(lang, "myzdc2019_1_proverb", "The rat saves for winter");
        }
        // The callback buys "yuncheng_2019" with quantity 1 using the new user's token, which
        // makes the lock INVISIBLE below instead of VISIBLE.
        d.startAsNewUser("Max", "male", RAT_BIRTH, 18, m -> d.buy(m.getToken(), "yuncheng_2019", 1));
        d.open(R.id.rlMyFortune, MyFortuneFragment.class);
        assertEquals(View.INVISIBLE, d.view(R.id.ivLock1).getVisibility());

        d.open(R.id.rl1_1, MyZoDetailFragment.class);
        assertEquals("Rat", d.text(R.id.tvZo));
        // The proverb is llParent's fourth child (index 3).
        assertEquals("The rat saves for winter", ((TextView) ((ViewGroup) d.view(R.id.llParent)).getChildAt(3)).getText().toString());

        // The test goes back and waits for MyFortuneFragment before clicking the second row, since
        // rl1_2 belongs to that page.
        d.top().onBackPressed();
        d.waitForPage(MyFortuneFragment.class);
        d.open(R.id.rl1_2, MyBirthDetailFragment.class);
        // Only a non-empty birth text is required here.
        assertTrue(d.text(R.id.tvBirth).length() > 0);
    }

    @Test
    public void baziPageShowsMyChartAndTodaysFromTheServer() throws Exception {
        BasicUser me = d.startAsNewUser("Max", "male", BIRTH, 40, null);
        d.open(R.id.rlBazi, BaziFragment.class);

        LinearLayout rootView = (LinearLayout) d.view(R.id.rootView);
        // Rows are added to rootView asynchronously; the test needs at least 2, and row 0 is the
        // user's own.
        assertTrue(d.waitFor(h -> rootView.getChildCount() >= 2));
        View mine = rootView.getChildAt(0);
        assertEquals(BIRTH, ((TextView) mine.findViewById(R.id.tvBirthday)).getText().toString());
        // The row uses the same mapping as the detail page: chart index 4 goes in tv5.
        assertEquals(me.getBazi().getStringResult().get(4), ((TextView) mine.findViewById(tv(5))).getText().toString());
        // Only the fixed prefix is compared, because the score after it comes from the server.
        assertTrue(d.text(R.id.tvServerScore).startsWith("服务器计算得分: "));
    }

    @Test
    public void starTypeOpensItsStarsRankedByMatch() throws Exception {
        d.startAsNewUser("Max", "male", BIRTH, 40, null);
        LinearLayout types = (LinearLayout) d.view(R.id.llStarTypes);
        // The star types are added asynchronously, so the test waits for at least one before
        // clicking the first.
        assertTrue(d.waitFor(h -> types.getChildCount() > 0));
        d.click(types.getChildAt(0));
        d.waitForPage(StarsDetailFragment.class);

        // The expected order comes from the server: getStars is called for type id 1, the type the
        // test expects behind child 0, using the same credentials (d.mine()).
        JsonArray stars = JobDriver.ok(JobDriver.call("minni/getStars.json", d.mine(), "id", 1)).getAsJsonArray();
        LinearLayout left = (LinearLayout) d.view(R.id.ll_stars_1);
        assertTrue(d.waitFor(h -> left.getChildCount() > 0));
        View first = left.getChildAt(0);
        JsonObject best = stars.get(0).getAsJsonObject();
        assertEquals("1", ((TextView) first.findViewById(R.id.tvRank)).getText().toString());
        assertEquals(best.get("name").getAsString(), ((TextView) first.findViewById(R.id.tvStarName)).getText().toString());
        // The first row must show rank "1", the name of stars[0], and Utils.getMatchScoreValue of
        // its todayScore followed by "%".
        assertEquals(Utils.getMatchScoreValue(best.get("todayScore").getAsDouble()) + "%",
                ((TextView) first.findViewById(R.id.tvMatch)).getText().toString());
    }

    @Test
    public void matchCalculationShowsTheMatchOfMyBirthWithTheOneEntered() throws Exception {
        d.startAsNewUser("Max", "male", BIRTH, 40, null);
        d.open(R.id.rlCaculateMatching, CaculateMatchingFragment.class);

        // DatePicker months are zero-based, so updateDate(1995, 4, 20) together with 8:15 on the
        // TimePicker gives "1995-05-20 08:15", the second birth sent to the server below.
        d.click(R.id.llBirth);
        ((DatePicker) d.view(R.id.datePicker)).updateDate(1995, 4, 20);
        d.click(R.id.llBirthTime);
        TimePicker time = (TimePicker) d.view(R.id.timePicker);
        time.setCurrentHour(8);
        time.setCurrentMinute(15);
        d.click(R.id.btnCaculate);

        // The score is fetched directly from scores.json for the same pair of births, and the
        // rating text must be its getMatchScoreValue plus "%".
        double score = JobDriver.ok(JobDriver.call("minni/scores.json", d.mine(),
                "birthDate1", BIRTH, "birthDate2", "1995-05-20 08:15")).getAsDouble();
        assertTrue(d.waitFor(h -> d.view(R.id.tvMatchRating).getVisibility() == View.VISIBLE));
        assertEquals(Utils.getMatchScoreValue(score) + "%", d.text(R.id.tvMatchRating));
    }

    /**
     * Resolves the id named "tv" + n at run time, so tv(5) is R.id.tv5; Resources.getIdentifier
     * returns 0 when no such name exists.
     */
    private int tv(int n) {
        return d.top().getResources().getIdentifier("tv" + n, "id", d.top().getPackageName());
    }
}
