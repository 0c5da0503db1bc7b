/*
 * Runs the coin order page with RESOURCES_NAME set to REAL_MONEY, and replaces its two header
 * texts, clearing every compound drawable of the money header.
 */
package com.minetia.minni.fragment;

import android.widget.TextView;

import com.minetia.minni.core.R;

/**
 * 现金交易记录: the orders paid with money, beside the coin orders.
 */
public class CashOrderFragment extends CoinOrderFragment {

    public CashOrderFragment() {
        RESOURCES_NAME = new String[]{"REAL_MONEY"};
    }

    @Override
    public void updateUIText() {
        setTextByServerKey(R.id.tvProject, "trnsctn_txt_transaction");
        setTextByServerKey(R.id.tvMoney, "trnsctn_btn_bills");
        ((TextView) getView().findViewById(R.id.tvMoney)).setCompoundDrawables(null, null, null, null);
    }
}
