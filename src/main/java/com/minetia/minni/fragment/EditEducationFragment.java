/*
 * Edits an education text that is handed over through DataManager's shared object slot. The
 * incoming value is read into the field and the slot is cleared. The result is written back to the
 * slot just before goBack, from either the save button or a tapped list row. Facebook education
 * entries are fetched in getData and listed with an extra "none" row at the end. Subclasses
 * override getData and updateUIText to reuse this flow for other fields.
 */
package com.minetia.minni.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.adapter.SelectFbEducationAdapter;
import com.minetia.minni.core.R;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.utils.Constants;

import java.util.ArrayList;

public class EditEducationFragment extends BaseFragment {
	/**
	 * Value passed in through DataManager; null or empty shows as an empty field.
	 */
	private String mDefaultText;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_edit_education;
	}

	@Override
	public Constants.PHONE_FRAGMENT_UI_POSITION getFragmentPhoneUIPostion() {
		return Constants.PHONE_FRAGMENT_UI_POSITION.PHONE_FRAGMENT_UI_ALONE_POSITION_TWO;
	}

	@Override
	protected void onViewCreated(View view) {
		mDefaultText = (String) DataManager.getInstance().getObject();
		((TextView) view.findViewById(R.id.et))
				.setText(TextUtils.isEmpty(mDefaultText) ? "" : mDefaultText);
		// Cleared right after reading, so on return the slot holds only what this page writes.
		DataManager.getInstance().setObject(null);
		view.findViewById(R.id.topLayout).setBackgroundColor(
				getResources().getColor(R.color.color_255_255_255));
		view.findViewById(R.id.btnRight).setVisibility(View.VISIBLE);
		setViewsOnClickListener(new int[] { R.id.btnRight });
		// Input is capped at 100 characters.
		setEditTextMaxLength(R.id.et, 100);
		// Called last, after the views are set up; subclasses replace it to load a different list.
		getData();
	}

	@Override
	public void updateUIText() {
		setTextByServerKey(R.id.tvBack, "pblc_btn_back");
		setTextByServerKey(R.id.tvTitle, "slctedctn_ttl_education");
		setTextByServerKey(R.id.tvRight, "pblc_btn_save");
		setTextByServerKey(R.id.tvFacebookMsg,
				"slctedctn_txt_educationfromfb");
		setEditTextHintByServerKey(R.id.et,
				"slctedctn_txt_inputeducation");
		((ImageView) getView().findViewById(R.id.ivIcon))
				.setImageResource(R.drawable.grey_university);
	}

	protected void getData() {
		MemberShipManager.getInstance().getFacebookEducations(
				getActivity(),
				new ProgressSubscriber<ArrayList<String>>(
						new SubscriberOnNextListener<ArrayList<String>>() {
							@Override
							public void onNext(ArrayList<String> list,
									long updateElapsedTime) {
								setAdapter(list);
							}

						}, getActivity(), true, (BaseActivity) getActivity()));
	}

	protected void setAdapter(ArrayList<String> list) {
		// The fetch callback can arrive after the view is gone; then nothing is built.
		if (getView() == null) {
			return;
		}
		if (list == null) {
			list = new ArrayList<>();
		}
		// Appends a "none" entry to the given list, so the last position is always that entry; a
		// null list yields only this entry.
		list.add(this.getTextFromKey("slctedctn_txt_none"));
		getView().findViewById(R.id.rl).setVisibility(View.VISIBLE);
		final SelectFbEducationAdapter adapter = new SelectFbEducationAdapter(
				getActivity());
		// -1 leaves no row checked at first.
		adapter.setCheckPos(-1);
		ListView listView = (ListView) getView().findViewById(R.id.listView);
		listView.setVisibility(View.VISIBLE);
		listView.setAdapter(adapter);
		adapter.setDataList(list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				adapter.setCheckPos(position);
				String text = "";
				// The last row is the "none" entry and gives an empty text. With 3 fetched entries
				// the count is 4, so position 3 clears the field.
				if (position < adapter.getCount() - 1) {
					text = (String) adapter.getItem(position);
				}
				((TextView) getView().findViewById(R.id.et)).setText(text);
				DataManager.getInstance().setObject(text);
				goBack();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Saves whatever is typed, even empty text, and returns.
		if (v.getId() == R.id.btnRight) {
			String text = ((EditText) getView().findViewById(R.id.et))
					.getText().toString();
			DataManager.getInstance().setObject(text);
			goBack();
		}
	}
}
