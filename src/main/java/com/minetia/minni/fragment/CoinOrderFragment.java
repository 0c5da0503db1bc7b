/*
 * Shows a paged transaction history for the resource named by RESOURCES_NAME[0], filtering each
 * server page to the matching records. Pull-to-refresh loads page 1 and replaces the list, while
 * load-more appends the next page. mCurrentPage holds the last loaded page, or -1 before any load
 * and after the last page.
 */
package com.minetia.minni.fragment;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.adapter.TransactionAdapter;
import com.minetia.minni.beans.BaseBean;
import com.minetia.minni.beans.NoMoneyTransactionBean;
import com.minetia.minni.beans.TransactionBean;
import com.minetia.minni.beans.TransactionResponse;
import com.minetia.minni.core.R;
import com.minetia.minni.http.HttpMethods;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.utils.Utils;
import com.minetia.minni.widget.RefreshSwipeMenuListView;

import java.util.ArrayList;

/**
 * 金币交易记录
 */
public class CoinOrderFragment extends BaseFragment implements RefreshSwipeMenuListView.OnRefreshListener {
    /**
     * The first entry chooses both the response filtering and the adapter mode; the whole array is
     * sent with each request.
     */
    protected String[] RESOURCES_NAME = new String[]{"minni_coins", "REAL_MONEY"};
    /**
     * A value of -1 lets isNeedGetData start a fresh load, while onLoadMore only requests more
     * pages while this value is positive.
     */
    private int mCurrentPage = -1;
    private TransactionAdapter mTransactionAdapter;

    @Override
    public void onClick(View v) {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_coin_order;
    }

    @Override
    protected void onViewCreated(View view) {
        RefreshSwipeMenuListView listView = (RefreshSwipeMenuListView) fv(R.id.listView);
        listView.setListViewMode(2);
        listView.setOnRefreshListener(this);
        listView.setAdapter(getAdapter());
        isNeedGetData();
    }

    @Override
    public void updateUIText() {
        setTextByServerKey(R.id.tvProject, "trnsctn_txt_transaction");
        setTextByServerKey(R.id.tvMoney, "trnsctn_txt_minnicoins");
        TextView tvMoney = (TextView) getView().findViewById(R.id.tvMoney);
        Drawable drawable = getResources().getDrawable(R.drawable.minni_coin);
        tvMoney.setCompoundDrawablePadding(Utils.dip2px(getActivity(), 3));
        // setCompoundDrawables uses the drawable's own bounds, so the bounds are set first to its
        // minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tvMoney.setCompoundDrawables(drawable, null, null, null);
    }

    private void getData(int page) {

        HttpMethods.getInstance().getOrderList(page, RESOURCES_NAME,
                new ProgressSubscriber(new SubscriberOnNextListener<TransactionResponse>() {
                    @Override
                    public void onNext(TransactionResponse coinResponse, long timeStamp) {
                        if (getView() == null)
                            return;
                        ArrayList<BaseBean> trans = new ArrayList<>();
                        // In REAL_MONEY mode, transactions come first and subscriptions are
                        // appended after them.
                        if (RESOURCES_NAME[0].equals("REAL_MONEY")) {
                            if (coinResponse.getTransactions() != null)
                                trans.addAll(coinResponse.getTransactions());
                            if (coinResponse.getSubscriptions() != null)
                                trans.addAll(coinResponse.getSubscriptions());
                        }
                        if (RESOURCES_NAME[0].equals("minni_coins")) {
                            if (coinResponse.getNoMoneyTransactionDtos() != null) {
                                for (NoMoneyTransactionBean n : coinResponse.getNoMoneyTransactionDtos()) {
                                    // Records with trade type 5 are left out of the coin history.
                                    if (n.getTradeType() != 5) {
                                        trans.add(n);
                                    }
                                }
                            }
                            if (coinResponse.getTransactions() != null) {
                                // A transaction is kept when the first entry in its resource list
                                // is named minni_coins.
                                for (TransactionBean tb : coinResponse.getTransactions())
                                    if (((TransactionBean.Resource) tb.getResources().get(0)).getResourceName().equals("minni_coins"))
                                        trans.add(tb);
                            }
                        }
                        mCurrentPage = coinResponse.getPageNo();
                        // Page 1 replaces the adapter's data, and any later page is appended to
                        // it.
                        if (mCurrentPage == 1) {
                            getAdapter().setDataList(trans);
                        } else {
                            getAdapter().addDatas(trans);
                        }
                        if (getAdapter().getCount() == 0) {
                            setViewInvisible(R.id.tvProject, R.id.tvMoney);
                        } else {
                            setViewVisible(R.id.tvProject, R.id.tvMoney);
                        }
                        // Reaching the last page resets the counter: totalPage 3 and pageNo 3
                        // gives -1, so load-more stops. pageNo 2 keeps 2, so the next load asks
                        // for page 3.
                        if (coinResponse.getTotalPage() == coinResponse.getPageNo()) {
                            mCurrentPage = -1;
                        }
                        stopLoad();
                    }
                }, getActivity(), false, (BaseActivity) getActivity()));
    }

    /**
     * Page 1 is loaded only when nothing has been loaded yet or the last page has been reached.
     */
    public void isNeedGetData() {
        if (mCurrentPage < 0) {
            getData(1);
        }
    }

    protected TransactionAdapter getAdapter() {
        if (mTransactionAdapter == null) {
            // The adapter's coin mode is fixed when it is created, based on RESOURCES_NAME[0].
            mTransactionAdapter = new TransactionAdapter(getActivity(), RESOURCES_NAME[0].equals("minni_coins"));
        }
        return mTransactionAdapter;
    }

    @Override
    public void onRefresh() {
        getData(1);
    }

    @Override
    public void onLoadMore() {
        // With -1, no request is sent.
        if (mCurrentPage > 0) {
            getData(mCurrentPage + 1);
        }
    }

    @Override
    public void stopLoad() {
        if (getView() == null) {
            return;
        }
        RefreshSwipeMenuListView listView = (RefreshSwipeMenuListView) fv(R.id.listView);
        listView.complete();
    }
}
