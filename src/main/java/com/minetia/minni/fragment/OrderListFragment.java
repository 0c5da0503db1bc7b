/*
 * Shows the user's order history in a two-page pager, coin orders at page 0 and cash orders at
 * page 1, with two top buttons kept in step with the page. It also shows the coin balance and
 * keeps the pages current. mLastCoins holds the last balance seen, and onResume refreshes every
 * page when the balance differs. onBuySuccessful is registered with the host BaseActivity in
 * onViewCreated and removed in onDestroyView; it refreshes the pages after a purchase. Each page
 * loads its data through isNeedGetData when it becomes the current one.
 */
package com.minetia.minni.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.core.R;
import com.minetia.minni.interfaces.IOnBuySuccessListener;
import com.minetia.minni.managers.DataManager;

import java.util.ArrayList;

public class OrderListFragment extends BaseFragment implements IOnBuySuccessListener {
    /**
     * Holds both pages. CashOrderFragment is stored here as a CoinOrderFragment, so both pages
     * answer isNeedGetData and onRefresh.
     */
    private ArrayList<CoinOrderFragment> mFragmentList;
    /**
     * Balance recorded when the pages were last in sync, compared in onResume to detect changes
     * made elsewhere.
     */
    private int mLastCoins;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_order_list;
    }

    @Override
    protected void onViewCreated(View view) {
        setViewsOnClickListener(R.id.btnCoinOrder, R.id.btnCashOrder, R.id.llBottom);

        // Recolors the top bar for this screen: top_bar background, white back icon, and white
        // back, title and right text.
        view.findViewById(R.id.topLayout).setBackgroundResource(R.drawable.top_bar);
        ((TextView)view.findViewById(R.id.tvRight)).setTextColor(getResources().getColor(R.color.color_255_255_255));
        ((ImageView)view.findViewById(R.id.ivBack)).setImageResource(R.drawable.white_back);
        ((TextView)view.findViewById(R.id.tvBack)).setTextColor(getResources().getColor(R.color.color_255_255_255));
        ((TextView)view.findViewById(R.id.tvTitle)).setTextColor(getResources().getColor(R.color.color_255_255_255));

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        mFragmentList = new ArrayList<>();

        CoinOrderFragment coinOrderFragment = new CoinOrderFragment();
        mFragmentList.add(coinOrderFragment);
        CashOrderFragment cashOrderFragment = new CashOrderFragment();
        mFragmentList.add(cashOrderFragment);

        // The adapter uses this fragment's child manager, so the pages live and die with this fragment.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mFragmentList.get(position);
            }

            @Override
            public int getCount() {
                return mFragmentList.size();
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    // Swipes reach here as well as button taps, so the button styling follows the
                    // page either way.
                    setBtnBackgroundColor(R.id.btnCoinOrder, R.id.btnCashOrder);
                } else {
                    setBtnBackgroundColor(R.id.btnCashOrder, R.id.btnCoinOrder);
                }

                mFragmentList.get(position).isNeedGetData();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        viewPager.setCurrentItem(0);
        // Loaded directly because selecting page 0 on a new pager that already sits at 0 raises no
        // onPageSelected.
        coinOrderFragment.isNeedGetData();
        // Baseline for onResume, so the first resume with an unchanged balance does not refresh
        // the pages.
        mLastCoins = DataManager.getInstance().getBasicCurUser().getMinniCoin();
        ((BaseActivity)getActivity()).addBuySuccessfulListener(this);
    }

    /**
     * The first id gets the selected drawable and white text, the second the unselected drawable
     * and the other text color.
     */
    private void setBtnBackgroundColor(int selectId, int unselectId) {
        getView().findViewById(selectId).setBackgroundResource(R.drawable.bg_order_select_btn);
        getView().findViewById(unselectId).setBackgroundResource(R.drawable.bg_order_unselect_btn);
        ((TextView) getView().findViewById(selectId)).setTextColor(getResources().getColor(R.color.color_255_255_255));
        ((TextView) getView().findViewById(unselectId)).setTextColor(getResources().getColor(R.color.color_255_93_114));
    }

    @Override
    public void updateUIText() {
        setTextByServerKey(R.id.tvBack, "pblc_btn_back");
        setTextByServerKey(R.id.tvTitle, "trnsctn_ttl_transaction");
        setTextByServerKey(R.id.btnCoinOrder, "trnsctn_btn_minnicoinbills");
        setTextByServerKey(R.id.btnCashOrder, "trnsctn_btn_bills");
        setTextByServerKey(R.id.tvMyCoins, "sndgft_txt_mybalance");
        setTextByServerKey(R.id.tvBuyCoins, "sndgft_btn_buyminnicoin");
    }

    @Override
    public void onResume() {
        super.onResume();

        BasicUser basicCurUser = DataManager.getInstance().getBasicCurUser();
        setText(R.id.tvMyCoinsValue, String.valueOf(basicCurUser.getMinniCoin()));

        // mFragmentList stays null until onViewCreated has built it.
        if (mLastCoins != basicCurUser.getMinniCoin() && mFragmentList != null) {
            for(CoinOrderFragment fragment : mFragmentList) {
                fragment.onRefresh();
            }
        }
        mLastCoins = basicCurUser.getMinniCoin();
    }

    /**
     * Pairs with addBuySuccessfulListener in onViewCreated, so the activity stops calling back
     * once the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ((BaseActivity)getActivity()).removeBuySuccessfulListener(this);
    }

    /**
     * Buttons move the pager and restyle directly. llBottom opens the activity's purchase dialog,
     * and a completed purchase comes back through onBuySuccessful.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnCoinOrder) {
            ((ViewPager) getView().findViewById(R.id.viewPager)).setCurrentItem(0);
            setBtnBackgroundColor(R.id.btnCoinOrder, R.id.btnCashOrder);
        } else if (id == R.id.btnCashOrder) {
            ((ViewPager) getView().findViewById(R.id.viewPager)).setCurrentItem(1);
            setBtnBackgroundColor(R.id.btnCashOrder, R.id.btnCoinOrder);
        } else if (id == R.id.llBottom) {
            //购买骏币
            ((BaseActivity) getActivity()).showBuyCoinDialog();
        }
    }

    @Override
    public void onBuySuccessful() {
        // Does nothing while there is no view. Otherwise it updates the balance text, refreshes
        // all pages and moves mLastCoins forward so the next onResume does not refresh again.
        if(getView() != null) {
            BasicUser user = DataManager.getInstance().getBasicCurUser();
            setText(R.id.tvMyCoinsValue, String.valueOf(user.getMinniCoin()));

            if(mFragmentList != null) {
                for(CoinOrderFragment coinOrderFragment : mFragmentList) {
                    coinOrderFragment.onRefresh();
                }
            }

            mLastCoins = user.getMinniCoin();
        }
    }
}
