/*
 * Shows gift rankings in a two-page pager, with the sent ranking at page 0 and the received
 * ranking at page 1. The two top buttons are kept in step with the page, whether the user taps or
 * swipes. Each page loads its data through isNeedGetData(getActivity()) when it becomes current,
 * and page 0 is loaded directly at start. The page list is cleared and refilled on every view
 * creation, so each new view gets fresh page instances.
 */
package com.minetia.minni.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.minetia.minni.core.R;
import com.minetia.minni.utils.Constants;

import java.util.ArrayList;

/**
 * 功能描述: 送礼排行
 */
public class RankingGiftFragment extends BaseFragment {
    /**
     * SentGiftRankFragment, stored at index 0, is held through this type as well, so both pages
     * answer the same isNeedGetData call.
     */
    private ArrayList<ReceiveGiftRankFragment> arrayList;
    private ViewPager viewPager;

    @Override
    public Constants.PHONE_FRAGMENT_UI_POSITION getFragmentPhoneUIPostion() {
        return Constants.PHONE_FRAGMENT_UI_POSITION.PHONE_FRAGMENT_UI_ALONE_POSITION_TWO;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_ranking_gift;
    }

    @Override
    protected void onViewCreated(View view) {
        setViewsOnClickListener(R.id.btnReceiveGiftRank, R.id.btnSentGiftRank);
        ((TextView)fv(R.id.tvBack)).setTextColor(getResources().getColor(R.color.color_255_255_255));
        ((ImageView)fv(R.id.ivBack)).setImageResource(R.drawable.white_back);
        ((TextView)fv(R.id.tvTitle)).setTextColor(getResources().getColor(R.color.color_255_255_255));
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        if(arrayList == null) {
            arrayList = new ArrayList<>();
        }

        // Clearing first keeps the list at exactly two pages when the view is created again for
        // the same fragment.
        arrayList.clear();
        arrayList.add(new SentGiftRankFragment());
        arrayList.add(new ReceiveGiftRankFragment());
        viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return arrayList.get(position);
            }

            @Override
            public int getCount() {
                return arrayList == null ? 0 : arrayList.size();
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    setBtnBackgroundColor(R.id.btnSentGiftRank, R.id.btnReceiveGiftRank);
                } else {
                    setBtnBackgroundColor(R.id.btnReceiveGiftRank, R.id.btnSentGiftRank);
                }

                // Runs the page's own load check each time it becomes current.
                arrayList.get(position).isNeedGetData(getActivity());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        viewPager.setCurrentItem(0);
        // Called directly because selecting page 0 on a new pager already at 0 raises no
        // onPageSelected.
        arrayList.get(0).isNeedGetData(getActivity());
    }

    @Override
    public void updateUIText() {
        setTextByServerKey(R.id.tvBack, "pblc_btn_back");
        setTextByServerKey(R.id.tvTitle, "gftrnkng_ttl_giftranking");
        setTextByServerKey(R.id.btnReceiveGiftRank, "gftrnkng_btn_receivedgiftrank");
        setTextByServerKey(R.id.btnSentGiftRank, "gftrnkng_btn_sentgiftrank");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Button order is the reverse of page order: the received button goes to page 1, the sent
        // button to page 0.
        if(id == R.id.btnReceiveGiftRank) {
            viewPager.setCurrentItem(1);
            setBtnBackgroundColor(R.id.btnReceiveGiftRank, R.id.btnSentGiftRank);
        } else if (id == R.id.btnSentGiftRank) {
            viewPager.setCurrentItem(0);
            setBtnBackgroundColor(R.id.btnSentGiftRank, R.id.btnReceiveGiftRank);
        }
    }

    /**
     * The selected button gets the highlight drawable and the other text color; the unselected one
     * loses its background and turns white.
     */
    private void setBtnBackgroundColor(int selectId, int unselectId) {
        getView().findViewById(selectId).setBackgroundResource(R.drawable.bg_gift_send_receiver_btn);
        ((TextView) getView().findViewById(selectId)).setTextColor(getResources().getColor(R.color.color_255_93_114));
        getView().findViewById(unselectId).setBackgroundResource(0);
        ((TextView) getView().findViewById(unselectId)).setTextColor(getResources().getColor(R.color.color_255_255_255));
    }
}
