/*
 * Shows a ranked list of stars for one star type, with a horizontal selector to switch between
 * types. The type list and the starting index come from the fragment arguments. Choosing a type
 * recolors the page background, loads its top photo and fills two columns with star cards. Each
 * type's stars are fetched from the server once, using the chosen location or the stored
 * coordinates. The result is then kept on the type bean and reused on later visits. The columns
 * are balanced by summed image aspect ratio, and card views are recycled between switches.
 */
package com.minetia.minni.fragment;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.minetia.minni.BaseApplication;
import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.Picture;
import com.minetia.minni.beans.SearchLocationBean;
import com.minetia.minni.beans.StarBean;
import com.minetia.minni.beans.StarTypeBean;
import com.minetia.minni.core.R;
import com.minetia.minni.http.HttpMethods;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.utils.Preferences;
import com.minetia.minni.utils.Utils;
import com.minetia.minni.widget.RatioImageView;
import com.minetia.minni.widget.SelectItemHorizontalScrollView;

import java.util.ArrayList;

public class StarsDetailFragment extends BaseFragment{
    /**
     * Each entry caches its fetched stars through setList, so the objects are shared state between
     * fetches and redraws.
     */
    private ArrayList<StarTypeBean> mStarTypes;
    /**
     * This is the position currently shown. It is used to skip a reload when the same item fires
     * again and to choose the top photo.
     */
    private int mLastSelected;
    private int mSelectedPos = 0;

    protected int getLayoutId() {
        return R.layout.fragment_stars_detail;
    }

    protected void onViewCreated(View rootView) {
        mStarTypes = (ArrayList<StarTypeBean>) getArguments().getSerializable("key_base_bean");
        mSelectedPos = getArguments().getInt("key_base_bean_1", 0);
        mLastSelected = mSelectedPos;
        // mSelectedPos must be read before this call. The initial stars load here, while the
        // selector is centered later by a delayed task.
        getStars(mStarTypes.get(mSelectedPos));

        resetStarTypesView();
    }

    @Override
    public void updateUIText() {
        // The title and back labels are cleared, leaving only the white back icon.
        setImage(R.id.ivBack, R.drawable.white_back);
        setText(R.id.tvTitle, "");
        setText(R.id.tvBack, "");
    }

    private void resetStarTypesView(){
        final SelectItemHorizontalScrollView hsStarTypes = (SelectItemHorizontalScrollView) fv(R.id.hsStarTypes);
        hsStarTypes.addStarTypeTextViews(mStarTypes);
        // The selector is centered after a 500 ms delay. If the fragment's view is gone by then,
        // the task does nothing.
        hsStarTypes.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(getView() == null){
                    return;
                }
                hsStarTypes.selectItemToCenter(mSelectedPos + 1);
            }
        }, 500);
        hsStarTypes.setOnSelectItemChangeListener(new SelectItemHorizontalScrollView.OnSelectItemChangeListener() {
            @Override
            public void onItemChange(int position, Object[] objs) {
                // A fetch happens only when the position changes. The top photo is refreshed on
                // every callback.
                if(mLastSelected != position){
                    getStars(mStarTypes.get(position));
                }
                mLastSelected = position;

                resetTopPhoto();
            }
        });
    }

    private void resetTopPhoto(){
        String cdnUrl1;
        String cdnUrl2;

        boolean isChina = ((BaseApplication) getActivity().getApplicationContext()).isChinaVersion();

        // The regional CDN is tried first and the other one second. The third URL always uses
        // getCdnURL().
        if (isChina) {
            cdnUrl1 = DataManager.getInstance().getCdnURL_cn() + mStarTypes.get(mLastSelected).getPhoto();
            cdnUrl2 = DataManager.getInstance().getCdnURL() + mStarTypes.get(mLastSelected).getPhoto();
        } else {
            cdnUrl1 = DataManager.getInstance().getCdnURL() + mStarTypes.get(mLastSelected).getPhoto();
            cdnUrl2 = DataManager.getInstance().getCdnURL_cn() + mStarTypes.get(mLastSelected).getPhoto();
        }

        Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_avatar, cdnUrl1, cdnUrl2, DataManager.getInstance().getCdnURL() + mStarTypes.get(mLastSelected).getPhoto(), (ImageView) fv(R.id.ivStarLogo));
    }

    private void getStars(final StarTypeBean starTypeBean){
        String colorStr = starTypeBean.getColor();
        if (!TextUtils.isEmpty(colorStr)) {
            try {
                // A missing "#" is added, so "FF8800" becomes "#FF8800". Any value that fails to
                // parse falls back to the default color.
                getView().setBackgroundColor(Color.parseColor(colorStr.startsWith("#")?colorStr:("#" + colorStr)));
            } catch (Exception e) {
                getView().setBackgroundColor(getResources().getColor(R.color.color_17_66_80));
            }
        } else {
            getView().setBackgroundColor(getResources().getColor(R.color.color_17_66_80));
        }

        // A cached list skips the network. An empty list also counts as cached, so such a type is
        // never requested again.
        if(starTypeBean.getList() != null){
            resetStars(starTypeBean.getList());
            return ;
        }

        double lantitude = 0;
        double longtitude = 0;
        BasicUser vip = DataManager.getInstance().getBasicCurUser();
        SearchLocationBean sx = DataManager.getInstance().getSelectLocation();
        // The selected location is used only for users above member level 0 who have picked one.
        // Otherwise the stored preferences are used, and missing values parse as 0.0.
        if (vip.getMemberLevel() >0 && sx != null) {
            lantitude = sx.getLatitude();
            longtitude = sx.getLongitude();
        } else {
            lantitude = Double.parseDouble(Preferences.getInstacne().getValues("latitude", "0"));
            longtitude = Double.parseDouble(Preferences.getInstacne().getValues("longitude", "0"));
        }

        HttpMethods.getInstance().getStars(starTypeBean.getId(), lantitude, longtitude
                , new ProgressSubscriber<>(new SubscriberOnNextListener<ArrayList<StarBean>>() {
                    @Override
                    public void onNext(ArrayList<StarBean> starBeans, long requestId) {
                        // A null reply is stored as an empty list, so the type stays cached.
                        if(starBeans == null){
                            starBeans = new ArrayList<StarBean>();
                        }
                        starTypeBean.setList(starBeans);
                        resetStars(starBeans);
                    }
                }, getActivity()
                        , (BaseActivity) getActivity()));
    }

    private void resetStars(ArrayList<StarBean> starBeans){
        LinearLayout ll_left = (LinearLayout) fv(R.id.ll_stars_1);
        LinearLayout ll_right = (LinearLayout) fv(R.id.ll_stars_2);

        // Every existing card is hidden first. Cards that are reused are made visible again in
        // resetItemView, and the extra ones stay hidden.
        for(int i = 0 ; i < ll_left.getChildCount(); i++){
            ll_left.getChildAt(i).setVisibility(View.GONE);
        }
        for(int i = 0 ; i < ll_right.getChildCount(); i++){
            ll_right.getChildAt(i).setVisibility(View.GONE);
        }

        if(starBeans == null || starBeans.isEmpty()){
            return ;
        }

        // Each column's tag holds the index of its next card to fill. It restarts at 0 on every
        // redraw.
        ll_left.setTag(0);
        ll_right.setTag(0);
        float lenghtLeft = 0;
        float lenghtRight = 0;
        for(int i = 0; i < starBeans.size(); i++){
            // Each star goes to the shorter column, and ties go left. For example, ratios 1.5, 1.0
            // and 0.8 give left 1.5, then right 1.0, then right 1.8.
            if(lenghtLeft <= lenghtRight){
                lenghtLeft += resetItemView(ll_left, i, starBeans.get(i));
            }else{
                lenghtRight += resetItemView(ll_right, i, starBeans.get(i));
            }
        }
    }

    private float resetItemView(LinearLayout ll_parent, int pos, StarBean bean){
        // An existing child at this index is reused. Only when the column has run out of children
        // is a new card inflated and appended.
        int nextChild = (int) ll_parent.getTag();
        View starView;
        if(ll_parent.getChildCount() > nextChild){
            starView = ll_parent.getChildAt(nextChild);
            starView.setVisibility(View.VISIBLE);
        }else{
            starView = LayoutInflater.from(getActivity()).inflate(R.layout.item_star_info, null);
            ll_parent.addView(starView);
        }
        nextChild += 1;
        ll_parent.setTag(nextChild);

        ((TextView) starView.findViewById(R.id.tvRank)).setText(String.valueOf(pos + 1));
        ((TextView) starView.findViewById(R.id.tvStarName)).setText(bean.getName());
        ((TextView) starView.findViewById(R.id.tvMatch)).setText(Utils.getMatchScoreValue(bean.getTodayScore()) + "%");

        RatioImageView ivStar = (RatioImageView) starView.findViewById(R.id.ivStar);
        // Without a picture, a square default avatar is shown but 0 is returned, so the column's
        // tracked length does not grow.
        if(bean.getPicture() == null || bean.getPicture().isEmpty()){
            Glide.clear(ivStar);
            ivStar.setRatio(1.0f);
            ivStar.setImageResource(R.drawable.default_avatar);
            return 0;
        }

        Picture picture = bean.getPicture().get(0);
        // The ratio is height divided by width. Float division by zero throws nothing, and the
        // check below replaces the result with 1.0. Values under 0.8 are raised to 0.8, so 600
        // tall by 1000 wide gives 0.6, which becomes 0.8.
        float ratio = 1.0f * picture.getHeight() / picture.getWidth();
        if(picture.getWidth() == 0 || picture.getHeight() == 0)
            ratio = 1.0f;
        ratio = ratio < 0.8f ? 0.8f : ratio;
        ivStar.setRatio(ratio);
        Utils.loadPicture(picture, ivStar, R.drawable.default_avatar);
        return ratio;
    }

    @Override
    public void onClick(View v) {
    }
}
