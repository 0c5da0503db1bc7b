/*
 * Checks that AliPayWapper's trade numbers are exactly fifteen decimal digits across many calls.
 */
package com.alipay.wapper;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AliPayWapperTest {

    // Alipay takes out_trade_no of letters, digits and underscores; the wrapper makes 15 digits
    @Test
    public void tradeNumbersAreFifteenDigits() {
        AliPayWapper pay = new AliPayWapper(null);
        // Two hundred draws make a wrong length or character in any one number likely to show.
        for (int n = 0; n < 200; n++) {
            String tradeNo = pay.getOutTradeNo();
            assertTrue(tradeNo, tradeNo.matches("[0-9]{15}"));
        }
    }
}
