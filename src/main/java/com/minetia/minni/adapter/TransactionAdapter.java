/*
 * Renders transaction history rows in one of two modes chosen at construction: a coin ledger or a
 * list of paid orders. Lists passed in are sorted in place, descending by the string form of their
 * creation time, before the base adapter receives them. getView then picks each row's label, price
 * text, colour and order-number visibility from the mode, the bean's subtype, and its trade type
 * or resource name. The time column is filled the same way in both modes.
 */
package com.minetia.minni.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minetia.minni.beans.BaseBean;
import com.minetia.minni.beans.NoMoneyTransactionBean;
import com.minetia.minni.beans.SubscriptionBean;
import com.minetia.minni.beans.TransactionBean;
import com.minetia.minni.core.R;
import com.minetia.minni.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TransactionAdapter extends MyBaseAdapter<BaseBean> {


    /**
     * Fixed for the adapter's lifetime; true shows coin gains and spends, false shows paid orders
     * with currency prices and trading codes.
     */
    private boolean mIsCoinOrder;

    public TransactionAdapter(Context context, boolean isCoinOrder) {
        super(context);
        mIsCoinOrder = isCoinOrder;
    }

    @Override
    public void setDataList(final ArrayList<BaseBean> mDataList) {
        if(!mDataList.isEmpty()){
            // Compares o2 to o1, so larger creation-time strings come first; "1700000000500" sorts
            // before "1700000000100".
            Collections.sort(mDataList, new Comparator<BaseBean>() {
                @Override
                public int compare(BaseBean o1, BaseBean o2) {
                    return String.valueOf(o2.getCreateTime()).compareTo(String.valueOf(o1.getCreateTime()));
                }
            });
        }
        super.setDataList(mDataList);
    }

    @Override
    public void addDatas(ArrayList<BaseBean> mDatas) {
        // Only the appended batch is sorted, so rows already in the list are not reordered against
        // the new ones.
        if(!mDatas.isEmpty()){
            Collections.sort(mDatas, new Comparator<BaseBean>() {
                @Override
                public int compare(BaseBean o1, BaseBean o2) {
                    return String.valueOf(o2.getCreateTime()).compareTo(String.valueOf(o1.getCreateTime()));
                }
            });
        }
        super.addDatas(mDatas);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.transaction_item, null);
            holder.tvOrderNo = (TextView) convertView.findViewById(R.id.tvOrderNo);
            holder.tvOrderInfo = (TextView) convertView.findViewById(R.id.tvOrderInfo);
            holder.tvOrderTime = (TextView) convertView.findViewById(R.id.tvOrderTime);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BaseBean bean = mDataList.get(position);
        String orderInfo = "";
        String price = "";

        if(mIsCoinOrder){
            // Coin mode uses the larger price text and hides the order number at the end of this
            // branch.
            holder.tvPrice.setTextSize(22);
            if(bean instanceof NoMoneyTransactionBean){
                NoMoneyTransactionBean tempBean = (NoMoneyTransactionBean)bean;
                // Trade type 1 shows a daily coin award as "+value" in green, taken from the first
                // resource.
                if(tempBean.getTradeType() == 1){
                    NoMoneyTransactionBean.Resource resource = tempBean.getResourceDtos().get(0);
                    orderInfo = String.format(getTextFromKey("trnsctn_txt_dailyaward"), getTextFromKey("minni_coins_name"));

                    price = "+" + String.valueOf(resource.getValue());
                    holder.tvPrice.setTextColor(mContext.getResources().getColor(R.color.color_126_211_33));
                }else  if(tempBean.getTradeType() == 12 ){
                    NoMoneyTransactionBean.Resource fromResource = tempBean.getFrom().get(0);
                    NoMoneyTransactionBean.Resource toResource = tempBean.getTo().get(0);
                    orderInfo = String.format(getTextFromKey("trnsctn_txt_purchased"), getTextFromKey(toResource.getResourceName() + "_name"));
                    price = "-"+String.valueOf(fromResource.getValue());
                    holder.tvPrice.setTextColor(mContext.getResources().getColor(R.color.color_255_93_114));
                }
            }else if(bean instanceof TransactionBean){
                TransactionBean tempBean = (TransactionBean)bean;
                TransactionBean.Resource resource = (TransactionBean.Resource)tempBean.getResources().get(0);
                String resourceName = resource.getResourceName();
                // For en_US a space follows the count and another precedes the coin name; other
                // languages join count and name directly.
                String value = String.valueOf(resource.getValue()) + (Utils.getLanguage().equals("en_US")?" ":"");
                // Only "minni_coins" gets a label and "+value" price here; any other resource name
                // leaves both empty, while the colour is set to green either way.
                if(resourceName.equals("minni_coins")){
                    orderInfo = String.format(getTextFromKey("trnsctn_txt_purchased"), value +(Utils.getLanguage().equals("en_US")?(" " + getTextFromKey("minni_coins_name")):(getTextFromKey("minni_coins_name")) ) );
                    price = "+"+String.valueOf(resource.getValue());
                }
                holder.tvPrice.setTextColor(mContext.getResources().getColor(R.color.color_126_211_33));
            }
            holder.tvOrderNo.setVisibility(View.GONE);
        }else{
            // Paid orders show a grey, smaller price and a visible trading code.
            holder.tvPrice.setTextSize(19);
            holder.tvPrice.setTextColor(mContext.getResources().getColor(R.color.color_167_167_167));
            holder.tvOrderNo.setVisibility(View.VISIBLE);
            if(bean instanceof TransactionBean){
                TransactionBean tempBean = (TransactionBean)bean;
                TransactionBean.Resource resource = (TransactionBean.Resource)tempBean.getResources().get(0);
                String resourceName = resource.getResourceName();
                String value = String.valueOf(resource.getValue())+ (Utils.getLanguage().equals("en_US")?" ":"");
                if(resourceName.equals("minni_coins")){
                    orderInfo = String.format(getTextFromKey("trnsctn_txt_purchased"), value +(Utils.getLanguage().equals("en_US")?(" " + getTextFromKey("minni_coins_name")):(getTextFromKey("minni_coins_name"))));
                }else if(resourceName.equals("minni_boost")){
                    orderInfo = String.format(getTextFromKey("trnsctn_txt_purchased"), value+(Utils.getLanguage().equals("en_US")?(" " + getTextFromKey("minni_boost_name")):(getTextFromKey("minni_boost_name"))));
                }else if(resourceName.equals("pad_member") || resourceName.equals("pad_membercn")){
                    // Memberships pick the singular month text when the value is 1 and the plural
                    // one otherwise, formatted with the count. A value of 3 on "pad_member" gives
                    // the months text with "3", followed by the member name.
                    orderInfo = String.format(getTextFromKey("trnsctn_txt_purchased"),(String.format(getTextFromKey(resource.getValue()==1?"bcmvip_txt_month":"bcmvip_txt_months") + "", String.valueOf(resource.getValue()))) +(Utils.getLanguage().equals("en_US")?(" " + getTextFromKey("pad_member_name")):(getTextFromKey("pad_member_name"))));
                }else if(resourceName.equals("mll_member")){
                    orderInfo = String.format(getTextFromKey("trnsctn_txt_purchased"),(String.format(getTextFromKey(resource.getValue()==1?"bcmvip_txt_month":"bcmvip_txt_months") + "", String.valueOf(resource.getValue()))) +(Utils.getLanguage().equals("en_US")?(" " + getTextFromKey("mll_member_name")):(getTextFromKey("mll_member_name"))));
                }else if (resourceName.equals("yuncheng_2018")) {
                    // These yearly items are labelled by name only, with no count, through the
                    // static Utils text lookup.
                    orderInfo = String.format(getTextFromKey("trnsctn_txt_purchased"), Utils.getTextFromKey("yuncheng_2018_name"));
                } else if (resourceName.equals("yuncheng_2019")) {
                    orderInfo = String.format(getTextFromKey("trnsctn_txt_purchased"), Utils.getTextFromKey("yuncheng_2019_name"));
                }
                // Price is currency type and amount joined by a space, such as "USD 9.99";
                // unrecognised resource names still get a price and trading code but an empty
                // label.
                price = tempBean.getCurrencyType()+" "+tempBean.getCurrencyValue();
                holder.tvOrderNo.setText(String.format(getTextFromKey("trnsctn_txt_tradingcode"), tempBean.getTranNo()));
            }else if(bean instanceof SubscriptionBean){
                SubscriptionBean tempBean = (SubscriptionBean)bean;
                // A subscription carries a single resource rather than a list, so there is no
                // index lookup here.
                SubscriptionBean.Resource resource = tempBean.getResources();
                String resourceName = resource.getResourceName();
                String value = String.valueOf(resource.getValue())+ (Utils.getLanguage().equals("en_US")?" ":"");
                if(resourceName.equals("minni_coins")){
                    // Unlike the TransactionBean branch, names are appended without an extra en_US
                    // space, relying only on the space after the count.
                    orderInfo = String.format(getTextFromKey("trnsctn_txt_purchased"), value+getTextFromKey("minni_coins_name"));
                }else if(resourceName.equals("minni_boost")){
                    orderInfo = String.format(getTextFromKey("trnsctn_txt_purchased"), value+getTextFromKey("minni_boost_name"));
                }else if(resourceName.equals("pad_member") || resourceName.equals("pad_membercn")){
                    orderInfo = String.format(getTextFromKey("trnsctn_txt_purchased"),(String.format(getTextFromKey(resource.getValue()==1?"bcmvip_txt_month":"bcmvip_txt_months"), String.valueOf(resource.getValue())) +getTextFromKey("pad_member_name")));
                }else if(resourceName.equals("mll_member")){
                    orderInfo = String.format(getTextFromKey("trnsctn_txt_purchased"),(String.format(getTextFromKey(resource.getValue()==1?"bcmvip_txt_month":"bcmvip_txt_months"), String.valueOf(resource.getValue())) +getTextFromKey("mll_member_name")));
                }
                price = tempBean.getCurrencyType()+" "+tempBean.getCurrencyValue();
                holder.tvOrderNo.setText(String.format(getTextFromKey("trnsctn_txt_tradingcode"), tempBean.getTranNo()));
            }
        }



        // Label and price default to empty strings, so any branch that matched nothing shows blank
        // text instead of keeping a recycled row's old values.
        holder.tvOrderInfo.setText(orderInfo);
        holder.tvPrice.setText(price);
        holder.tvOrderTime.setText(Utils.getTimeStrDateAndHour2(bean.getCreateTime()));

        return convertView;
    }


    class ViewHolder {
        TextView tvOrderNo;
        TextView tvOrderInfo;
        TextView tvOrderTime;
        TextView tvPrice;
    }
}
