/*
 * Lists the records of one GiftHistoryBean, as gifts received when the type is 1 or gifts sent
 * otherwise; rows come from mGiftHistory, not the base data list. For each record it looks up the
 * gift definition by resource name on the current user, then shows the other party's avatar and
 * name, the gift text with the gift name in a highlight colour, the gift image from a CDN, an
 * optional luck bonus, and the time. Tapping the avatar opens that party's profile page.
 */
package com.minetia.minni.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minetia.minni.BaseApplication;
import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.beans.BaseBean;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.GiftDefine;
import com.minetia.minni.beans.GiftHistoryBean;
import com.minetia.minni.core.R;
import com.minetia.minni.fragment.UserProfileFragment;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.utils.Utils;

import java.util.HashMap;

public class GiftAdapter extends MyBaseAdapter<BaseBean> {

    /**
     * 1 shows received gifts with the sender; any other value shows sent gifts with the recipient.
     */
    private int mType;

    private GiftHistoryBean mGiftHistory;// 最近赠送记录


    public GiftAdapter(Context context) {
        super(context);
    }


    /**
     * Replaces history and mode together and refreshes; until this is first called, getCount
     * returns 0.
     */
    public void setGiftHistory(GiftHistoryBean history, int type) {
        mGiftHistory = history;
        mType = type;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        if(mGiftHistory == null) {
            return 0;
        }

        // A history with null records counts as empty, so no row is ever requested for it.
        return mGiftHistory.getGiftRecords() == null ? 0 : mGiftHistory.getGiftRecords().size() ;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.layout_gift_item, null);
            holder.tvUserName = (TextView) convertView.findViewById(R.id.tvUserName);
            holder.ivGift = (ImageView) convertView.findViewById(R.id.ivGift);
            holder.ivAvater = (ImageView) convertView.findViewById(R.id.ivAvater);
            holder.tvGiftInfo = (TextView) convertView.findViewById(R.id.tvGiftInfo);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            holder.llLuck = convertView.findViewById(R.id.llLuck);
            holder.ivLuck = (ImageView) convertView.findViewById(R.id.ivLuck);
            holder.tvLuck = (TextView) convertView.findViewById(R.id.tvLuck);
            holder.llLevel = (LinearLayout) convertView.findViewById(R.id.llLevel);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        GiftHistoryBean item = mGiftHistory;
        BasicUser user = null;
        String giftInfo = "";
        // The gift definition looked up next may be null; the text is then formatted with an empty
        // gift name.
        GiftHistoryBean.GiftRecord record = item.getGiftRecords().get(position);
        // 礼物定义
        GiftDefine gift = DataManager.getInstance().getBasicCurUser().getGiftDefineByGiftId(record.getResourceName());

        // 收到
        if (mType == 1) {
            user = record.getFromUserBean();
            giftInfo = String.format(getTextFromKey("mygft_txt_sentyougift"), gift == null ? "" : gift.getName());
        } else {
            user = record.getToUserBean();
            giftInfo = String.format(getTextFromKey("mygft_txt_sentmygift"), gift == null ? "" : gift.getName());
        }

        Utils.setCertifiedUser(user, holder.tvUserName, Utils.getUserNick(user), holder.llLevel);
        // Without a definition the whole text stays grey and the default avatar drawable stands in
        // for the gift image.
        if (gift == null) {
            holder.tvGiftInfo.setText(giftInfo);
            holder.tvGiftInfo.setTextColor(mContext.getResources().getColor(R.color.color_187_187_187));
            holder.ivGift.setImageResource(R.drawable.default_avatar);
        } else {
            Utils.setSubText(holder.tvGiftInfo, giftInfo, gift.getName(),
                    mContext.getResources().getColor(R.color.color_187_187_187),mContext.getResources().getColor(R.color.color_254_197_74));
            // China builds pass the China CDN URL as the first URL argument and the default CDN
            // second; other builds swap those two, and the third is the default CDN URL in both.
            // The same gift.getImg() path is appended to each base.
            if (((BaseApplication) mContext.getApplicationContext()).isChinaVersion()) {
                Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_avatar,
                        DataManager.getInstance().getCdnURL_cn() + gift.getImg(),
                        DataManager.getInstance().getCdnURL() + gift.getImg(),DataManager.getInstance().getCdnURL() + gift.getImg(), holder.ivGift);
            } else {
                Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_avatar,
                        DataManager.getInstance().getCdnURL() + gift.getImg(),
                        DataManager.getInstance().getCdnURL_cn() + gift.getImg(),DataManager.getInstance().getCdnURL() + gift.getImg(), holder.ivGift);
            }
        }
        // 设置运势值
        if (gift != null  && gift.getScore() != null && !gift.getScore().isEmpty()) {
            // Only the first key found in the order fortune, career, health, peach picks the
            // colour, icon and amount; e.g. {career: 5, health: 3} shows the work icon with "5" in
            // the pblc_txt_add format. A map with none of them uses the helpluck value.
            holder.llLuck.setVisibility(View.VISIBLE);
            HashMap<String,String> scoreList = gift.getScore();
            //财
            if (scoreList.containsKey("fortune")) {
                holder.tvLuck.setTextColor(mContext.getResources().getColor(R.color.color_245_166_35));
                holder.ivLuck.setImageResource(R.drawable.present_money);
                holder.tvLuck.setText(String.format(getTextFromKey("pblc_txt_add"), scoreList.get("fortune")));
            } else if (scoreList.containsKey("career")) {
                //事业
                holder.tvLuck.setTextColor(mContext.getResources().getColor(R.color.color_74_144_226));
                holder.ivLuck.setImageResource(R.drawable.present_work);
                holder.tvLuck.setText(String.format(getTextFromKey("pblc_txt_add"), scoreList.get("career")));

            } else if (scoreList.containsKey("health")) {
                //健康
                holder.tvLuck.setTextColor(mContext.getResources().getColor(R.color.color_80_227_194));
                holder.ivLuck.setImageResource(R.drawable.present_health);
                holder.tvLuck.setText(String.format(getTextFromKey("pblc_txt_add"), scoreList.get("health")));
            } else if (scoreList.containsKey("peach")) {
                //桃花
                holder.tvLuck.setTextColor(mContext.getResources().getColor(R.color.color_253_116_146));
                holder.ivLuck.setImageResource(R.drawable.present_love);
                holder.tvLuck.setText(String.format(getTextFromKey("pblc_txt_add"), scoreList.get("peach")));
            } else {
                //助运
                holder.tvLuck.setTextColor(mContext.getResources().getColor(R.color.color_255_143_252));
                holder.ivLuck.setImageResource(R.drawable.present_lucky);
                holder.tvLuck.setText(String.format(getTextFromKey("pblc_txt_add"), scoreList.get("helpluck")));
            }
        } else {
            // Hidden when there is no definition or score map, so a recycled row does not keep an
            // earlier luck line.
            holder.llLuck.setVisibility(View.GONE);
        }

        // 时间
        holder.tvTime.setText(Utils.getTimeStrDateAndHour(record.getCreateTime()));

        // 头像
        Utils.loadUserAvater(user, holder.ivAvater, R.drawable.default_avatar);
        // The tagged user is the sender or recipient chosen by mType, so the profile opened
        // matches the name shown on the row.
        holder.ivAvater.setTag(R.id.tag, user);
        holder.ivAvater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转资料界面
                if (v.getTag(R.id.tag) != null) {
                    BasicUser u = (BasicUser) v.getTag(R.id.tag);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("User", u);
                    ((BaseActivity) mContext).gotoPager(UserProfileFragment.class, bundle);
                }
            }
        });

        return convertView;
    }

    class ViewHolder {
        TextView tvUserName;
        ImageView ivGift;
        ImageView ivAvater;
        TextView tvGiftInfo;
        TextView tvTime;
        View llLuck;
        ImageView ivLuck;
        TextView tvLuck;
        LinearLayout llLevel;
    }

}
