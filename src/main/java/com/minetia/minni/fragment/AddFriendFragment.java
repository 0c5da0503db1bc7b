/*
 * Hosts two friend-finding pages in a ViewPager, with a tab bar above them. Index 0 is a
 * FacebookFriendsFragment and index 1 is a ContactsFragment. Swipes, tab clicks and the start-up
 * choice all go through setCurrentItem and resetTabs, so the highlighted tab follows the shown
 * page. The "key_base_bean" argument decides which page opens first and whether that page is told
 * to fetch its friend list on first entry.
 */
package com.minetia.minni.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.minetia.minni.core.R;

import java.util.ArrayList;

/**
 * "Add Friends"添加好友
 */
public class AddFriendFragment extends BaseFragment {
	/**
	 * 2 opens contacts and flags it to load; 1 opens Facebook and flags it to load; any other
	 * value, default 0, opens Facebook without the flag.
	 */
	private int mFromRegisterType;

	private ViewPager viewPager;
	private ArrayList<FacebookFriendsFragment> arrayList;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_add_friend;
	}

	@Override
	protected void onViewCreated(View view) {
		// Arguments must be set before the view is created, because getArguments() is dereferenced
		// directly.
		mFromRegisterType = getArguments().getInt("key_base_bean", 0);
		setViewsOnClickListener(R.id.rlFacebook, R.id.rlContacts);
		viewPager = (ViewPager)view.findViewById(R.id.viewPager);
		// The list is kept across view recreations and cleared here, so each creation holds
		// exactly the two new pages and never duplicates.
		if(arrayList == null){
			arrayList = new ArrayList<FacebookFriendsFragment>();
		}
		arrayList.clear();

		FacebookFriendsFragment fragment1 = new FacebookFriendsFragment();
		arrayList.add(fragment1);
		// This add compiles only because ContactsFragment is a FacebookFriendsFragment. The list
		// order fixes the page indices that resetTabs and onClick rely on.
		arrayList.add(new ContactsFragment());
		viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				return arrayList.get(position);
			}

			@Override
			public int getCount() {
				return (null==arrayList ? 0 : arrayList.size());
			}
		});
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Keeps the tab styling in sync when the user swipes between pages.
				resetTabs(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// 类型为2时选中通讯录页，否则选中Facebook页
		if(mFromRegisterType == 2){
			viewPager.setCurrentItem(1);
			//第一次进入的的时候获取好友列表
			arrayList.get(1).setNeedGetData(true);
		}else{
			viewPager.setCurrentItem(0);
			if (mFromRegisterType == 1) {
				//第一次进入的的时候获取好友列表
				arrayList.get(0).setNeedGetData(true);
			}
		}
	}

	@Override
	public void updateUIText() {
		setTextByServerKey(R.id.tvBack, "pblc_btn_back");
		setTextByServerKey(R.id.tvTitle, "addfrnd_ttl_addfriend");
		setTextByServerKey(R.id.tvFacebook, "addfrnd_txt_facebook");
		setTextByServerKey(R.id.tvContacts, "addfrnd_txt_contacts");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// ViewPager reports no page selection when the page is already shown, so the tabs are
		// restyled directly after each click.
		if (id == R.id.rlFacebook){
			viewPager.setCurrentItem(0);
			resetTabs(0);
		}else if (id == R.id.rlContacts){
			viewPager.setCurrentItem(1);
			resetTabs(1);
		}
	}

	/**
	 * Position 0 gives the Facebook label color_93_93_93 and shows its underline. Any other
	 * position does the same for contacts. The other tab gets color_167_167_167 and an INVISIBLE
	 * underline, which keeps its layout space.
	 */
	private void resetTabs(int position){
		if(position == 0){
			((TextView) fv(R.id.tvFacebook)).setTextColor(getResources().getColor(R.color.color_93_93_93));
			fv(R.id.tabLine1).setVisibility(View.VISIBLE);

			((TextView) fv(R.id.tvContacts)).setTextColor(getResources().getColor(R.color.color_167_167_167));
			fv(R.id.tabLine2).setVisibility(View.INVISIBLE);
		}else{
			((TextView) fv(R.id.tvFacebook)).setTextColor(getResources().getColor(R.color.color_167_167_167));
			fv(R.id.tabLine1).setVisibility(View.INVISIBLE);

			((TextView) fv(R.id.tvContacts)).setTextColor(getResources().getColor(R.color.color_93_93_93));
			fv(R.id.tabLine2).setVisibility(View.VISIBLE);
		}
	}

}
