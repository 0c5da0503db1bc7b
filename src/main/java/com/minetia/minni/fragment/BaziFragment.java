/*
 * Fetches the current user's bazi data from the server when the view is created, then renders two
 * cards of text, one for today and one for the user's birth data, plus the server's score. The
 * request sends the stored user's birth date and gender. The callback fills the layout only while
 * the view still exists.
 */
package com.minetia.minni.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.BaziBean;
import com.minetia.minni.core.R;
import com.minetia.minni.http.HttpMethods;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.utils.Utils;

import java.util.ArrayList;

public class BaziFragment extends BaseFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bazi;
    }

    @Override
    protected void onViewCreated(View view) {
        getBazi();
    }

    @Override
    public void updateUIText() {
        setText(R.id.tvTitle,"生辰八字");

    }

    @Override
    public void onClick(View v) {

    }

    private void getBazi(){
        BasicUser basicUser= DataManager.getInstance().getBasicCurUser();
        ProgressSubscriber<BaziBean> progressSubscriber=new ProgressSubscriber<BaziBean>(
                new SubscriberOnNextListener<BaziBean>() {
            @Override
            public void onNext(BaziBean baziBean, long time) {
                if (getView()==null){
                    return;
                }
                // Nothing is drawn unless both the user's results and today's results are
                // non-empty.
                if (baziBean!=null) {

                    ArrayList<String> yearDatas = baziBean.getBazi().getStringResult();
                    if (yearDatas != null && !yearDatas.isEmpty()){
                        ArrayList<String> todayDatas = baziBean.getToday().getStringResult();
                        if (todayDatas != null && !todayDatas.isEmpty()){
                            // Each card is inserted at index 0, so adding today's card first and
                            // the user's card second leaves the user's card on top.
                            initBazi(todayDatas,false);
                            initBazi(yearDatas,true);

                            setText(R.id.tvServerScore,"服务器计算得分: "+String.valueOf(baziBean.getScore()));
                        }
                    }
                }
            }
        },getActivity(), (BaseActivity) getActivity());
        HttpMethods.getInstance().bazi(progressSubscriber,basicUser.getBirthDate(),basicUser.getGender());
    }

    private void initBazi(ArrayList<String> data,boolean isUserData){
        if (data==null||data.isEmpty()){
            return;
        }
        LinearLayout rootView= (LinearLayout) fv(R.id.rootView);
        View itemView= LayoutInflater.from(getActivity()).inflate(R.layout.layout_bazi_item,null);
        if (isUserData) {
            BasicUser basicUser = DataManager.getInstance().getBasicCurUser();
            String gender = basicUser.getGender();
            // Any gender other than the string male gets the woman label.
            setText((TextView) itemView.findViewById(R.id.tvSex2), "(" + getTextFromKey(gender.equals("male") ? "pblc_txt_man" : "pblc_txt_woman") + ")");
            setText((TextView) itemView.findViewById(R.id.tvBirthday),basicUser.getBirthDate());
        }else {
            setText((TextView) itemView.findViewById(R.id.tvSex2), "");
            // The today card shows the current time where a birth date would go, and an empty
            // gender label.
            setText((TextView) itemView.findViewById(R.id.tvBirthday), Utils.getTimeStrDateAndHour(System.currentTimeMillis()));
        }

        rootView.addView(itemView,0);
        int size=data.size();
        // Entry i goes to the view whose id name is tv(i+1), found by name at runtime; entries
        // from index 44 on are not shown, so a 50-entry list fills tv1 to tv44.
        for (int i=0;i<size;i++){
            if (i<44) {
                setText((TextView) itemView.findViewById(getResources().getIdentifier("tv" + (i + 1), "id", getActivity().getPackageName())), data.get(i));
            }
        }

    }
}
