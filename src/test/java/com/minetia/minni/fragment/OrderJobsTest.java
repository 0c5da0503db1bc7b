/*
 * Prepares a member through backend purchases in the startAsNewUser setup, then works the orders,
 * boost and Minni Plus screens. Each result is checked on screen, on the backend profile and in
 * the app's cached user from DataManager.
 */
package com.minetia.minni.fragment;

import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.minetia.minni.core.R;
import com.minetia.minni.managers.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** My orders (coin and cash bills), the boost and Minni Plus, from the start. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

    private final JobDriver d;

    public OrderJobsTest() throws Exception {
        d = new JobDriver();
    }

    @Test
    public void myOrdersListTheCoinBillsAndTheCashBills() throws Exception {
        // Dan is 60 and Max searches only 45-year-olds, so no card shows. The matching page offers
        // settings instead, which the test uses to reach the orders.
        JsonObject dan = d.other("Dan", "female", 60);
        d.startAsNewUser("Max", "male", 45, m -> {
            d.buy(m.getToken(), "minni_coins", 100);
            JsonObject me = new JsonObject();
            me.addProperty("token", m.getToken());
            // gift() only reads the token, so a JsonObject holding just Max's token is enough to
            // send as him.
            JobDriver.gift(me, JobDriver.id(dan), "gift_chocolate");
        });

        d.click(R.id.ivRight);
        d.waitForPage(SearchMatchingFragment.class);
        assertTrue(d.waitFor(h -> d.view(R.id.tvGoSetting).getVisibility() == View.VISIBLE));
        d.open(R.id.tvGoSetting, SettingFragment.class);
        d.open(R.id.rlMyOrder, OrderListFragment.class);
        // 100 coins bought and 80 shown means the chocolate gift cost 20 coins against the stub
        // server.
        assertEquals("80", d.text(R.id.tvMyCoinsValue));

        CoinOrderFragment coins = coinPage(CoinOrderFragment.class);
        ListView coinList = (ListView) coins.getView().findViewById(R.id.listView);
        // Two coin rows are expected: the coin purchase and the gift.
        assertTrue(d.waitFor(h -> JobDriver.rows(coinList).size() == 2));
        assertTrue(JobDriver.rows(coinList).stream().anyMatch(r -> "Bought Chocolate".equals(((android.widget.TextView) r.findViewById(R.id.tvOrderInfo)).getText().toString())));

        d.click(R.id.btnCashOrder);
        // CashOrderFragment is a subclass of CoinOrderFragment, so coinPage's exact class check is
        // needed to tell the two tabs apart.
        assertTrue(d.waitFor(h -> coinPage(CashOrderFragment.class) != null));
        ListView cashList = (ListView) coinPage(CashOrderFragment.class).getView().findViewById(R.id.listView);
        // One cash row is expected: the store purchase of the coins.
        assertTrue(d.waitFor(h -> JobDriver.rows(cashList).size() == 1));
    }

    @Test
    public void boostUsesMyBoostAndThenOffersMore() throws Exception {
        d.startAsNewUser("Max", "male", 46, m -> d.buy(m.getToken(), "minni_boost", 1));
        assertEquals("1", d.text(R.id.tvBoostNum));

        d.click(R.id.rlBoost);
        // Using the single boost must bring the count to 0 on screen, on the backend and in the
        // cached user, and set a boostTime.
        assertTrue(d.waitFor(h -> "0".equals(d.text(R.id.tvBoostNum))));
        assertEquals(0, d.profile(d.me.getUserId(), d.mine()).get("minniBoost").getAsInt());
        assertTrue(d.profile(d.me.getUserId(), d.mine()).get("boostTime").getAsLong() > 0);
        assertEquals(0, DataManager.getInstance().getBasicCurUser().getMinniBoost());

        d.click(R.id.rlBoost);
        // With no boost left, the tap opens the buy dialog instead.
        assertTrue(d.waitForDialog(R.id.buyViewPager));
    }

    @Test
    public void minniPlusSavesWhatAMemberHides() throws Exception {
        d.startAsNewUser("Max", "male", 47, m -> d.buy(m.getToken(), "minni_member", 1));
        d.open(R.id.rlMinniPlus, MyMinniPlusFragment.class);
        android.widget.CheckBox hideAge = (android.widget.CheckBox) d.view(R.id.cbManagerMyAge);
        assertTrue(!hideAge.isChecked());

        hideAge.performClick();
        // Saving with btnRight is expected to close the page and store showAge as 0 on the backend
        // and in the cache.
        d.click(R.id.btnRight);
        assertTrue(d.waitFor(h -> d.shown(MyMinniPlusFragment.class) == null));
        assertEquals(0, d.profile(d.me.getUserId(), d.mine()).get("showAge").getAsInt());
        assertTrue(!DataManager.getInstance().getBasicCurUser().isShowAge());
    }

    /**
     * Returns the shown page only when its class is exactly page, so a subclass does not count;
     * otherwise null.
     */
    private <T extends CoinOrderFragment> T coinPage(Class<T> page) {
        T shown = d.shown(page);
        return shown != null && shown.getClass() == page ? shown : null;
    }
}
