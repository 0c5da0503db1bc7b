/*
 * Reuses the education editing page for occupation: only the texts and icon change, and Facebook
 * work entries are fetched instead of education ones.
 */
package com.minetia.minni.fragment;

import android.widget.ImageView;

import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.core.R;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.managers.MemberShipManager;

import java.util.ArrayList;

public class EditJobFragment extends EditEducationFragment {
	@Override
	public void updateUIText() {
		setTextByServerKey(R.id.tvBack, "pblc_btn_back");
		setTextByServerKey(R.id.tvTitle, "slctoccptn_ttl_occupation");
		setTextByServerKey(R.id.tvRight, "pblc_btn_save");
		setTextByServerKey(R.id.tvFacebookMsg, "slctoccptn_txt_ccupationfromfb");
		setEditTextHintByServerKey(R.id.et, "slctoccptn_txt_inputoccupation");
		((ImageView) getView().findViewById(R.id.ivIcon))
				.setImageResource(R.drawable.grey_job);
	}

	@Override
	protected void getData() {
		// Results go through the inherited setAdapter, so the "none" row and tap-to-return behave
		// the same as for education.
		MemberShipManager.getInstance().getFacebookWorks(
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
}
