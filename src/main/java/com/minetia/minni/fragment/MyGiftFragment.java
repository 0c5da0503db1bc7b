/*
 * Shows a gift screen with a white title bar and a ViewPager of two child pages: received gifts at
 * position 0 and sent gifts at position 1. The same class serves HelpLuckFragment, since
 * onViewCreated checks whether this is that subclass and passes the flag to both pages. The two
 * buttons and page swipes keep the highlight on the matching button, and each page selection asks
 * that page to load through isNeedGetData. The right button opens the gift ranking.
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
 * 我的礼物
 */
public class MyGiftFragment extends BaseFragment {
    private boolean mIsHelpLuckGift;
    private ViewPager viewPager;
    /**
     * Holds both pages. The element type is ReceiveGiftFragment, so setHelpLuckGift must return a
     * type assignable to it for the SentGiftFragment line to compile. The list is kept across view
     * recreations but is cleared and refilled with new page instances each time.
     */
    private ArrayList<ReceiveGiftFragment> arrayList;


    @Override
    public Constants.PHONE_FRAGMENT_UI_POSITION getFragmentPhoneUIPostion() {
        return Constants.PHONE_FRAGMENT_UI_POSITION.PHONE_FRAGMENT_UI_ALONE_POSITION_TWO;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my_gift;
    }

    @Override
    protected void onViewCreated(View rootView) {
        mIsHelpLuckGift = this instanceof HelpLuckFragment;
        setViewsOnClickListener(new int[]{R.id.btnSentGift, R.id.btnReceiveGift, R.id.btnRight});
        ((TextView) fv(R.id.tvBack)).setTextColor(getResources().getColor(R.color.color_255_255_255));
        ((ImageView) fv(R.id.ivBack)).setImageResource(R.drawable.white_back);
        ((TextView) fv(R.id.tvTitle)).setTextColor(getResources().getColor(R.color.color_255_255_255));
        setViewVisible(R.id.btnRight);
        ((TextView) fv(R.id.tvRight)).setTextColor(getResources().getColor(R.color.color_255_255_255));
        final ImageView ivRight = ((ImageView) fv(R.id.ivRight));
        ivRight.setVisibility(View.VISIBLE);
        ivRight.setImageResource(R.drawable.white_crown);

        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        if (arrayList == null) {
            arrayList = new ArrayList<ReceiveGiftFragment>();
        }
        arrayList.clear();
        arrayList.add(new ReceiveGiftFragment().setHelpLuckGift(mIsHelpLuckGift));
        arrayList.add(new SentGiftFragment().setHelpLuckGift(mIsHelpLuckGift));
        // Uses the child fragment manager so the pages belong to this fragment, and getItem
        // returns the list's own instances by position.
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
            public void onPageSelected(int position) {
                if (position == 0) {
                    setBtnBackgroundColor(R.id.btnReceiveGift, R.id.btnSentGift);
                } else {
                    setBtnBackgroundColor(R.id.btnSentGift, R.id.btnReceiveGift);
                }
                // Each selection, whether by swipe or by button, triggers that page's data check.
                arrayList.get(position).isNeedGetData(getActivity());
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // Setting item 0 while 0 is already current does not fire onPageSelected, so the next line
        // calls the first page's data check directly.
        viewPager.setCurrentItem(0);
        arrayList.get(0).isNeedGetData(getActivity());
    }


    @Override
    public void updateUIText() {
        setTextByServerKey(R.id.tvBack, "pblc_btn_back");
        setTextByServerKey(R.id.tvTitle, "mygft_txt_mygift");
        setTextByServerKey(R.id.tvRight, "mygft_btn_rank");
        setTextByServerKey(R.id.btnReceiveGift, "mygft_btn_receivedgift");
        setTextByServerKey(R.id.btnSentGift, "mygft_btn_sentgift");
    }


    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btnRight) {
            gotoPager(RankingGiftFragment.class, null);
        } else if (id == R.id.btnReceiveGift) {
            // Setting the item also fires onPageSelected, which repeats the highlight and asks the
            // page for data.
            viewPager.setCurrentItem(0);
            setBtnBackgroundColor(R.id.btnReceiveGift, R.id.btnSentGift);
        } else if (id == R.id.btnSentGift) {
            viewPager.setCurrentItem(1);
            setBtnBackgroundColor(R.id.btnSentGift, R.id.btnReceiveGift);
        }
    }

    /**
     * Gives btnId1 the selected background and highlight color, and resets btnId2 to no background
     * and white text. Both ids must be TextViews inside this fragment's view.
     */
    private void setBtnBackgroundColor(int btnId1, int btnId2) {
        getView().findViewById(btnId1).setBackgroundResource(R.drawable.bg_gift_send_receiver_btn);
        ((TextView) getView().findViewById(btnId1)).setTextColor(getResources().getColor(R.color.color_255_93_114));
        getView().findViewById(btnId2).setBackgroundResource(0);
        ((TextView) getView().findViewById(btnId2)).setTextColor(getResources().getColor(R.color.color_255_255_255));
    }


}
