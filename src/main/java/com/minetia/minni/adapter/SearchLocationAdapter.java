/*
 * Fills each row with a found place's city and address, showing empty text where either is null,
 * with the same view holder reuse as the other list adapters.
 */
package com.minetia.minni.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minetia.minni.beans.SearchLocationBean;
import com.minetia.minni.core.R;

/**
 * Places found by the map search: city and address.
 */
public class SearchLocationAdapter extends MyBaseAdapter<SearchLocationBean> {

    public SearchLocationAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates only when no recycled row is given; otherwise the stored holder is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.item_search_location, null);
            holder.tvCityName = (TextView) convertView.findViewById(R.id.tvCityName);
            holder.tvAddress = (TextView) convertView.findViewById(R.id.tvAddress);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SearchLocationBean bean = mDataList.get(position);
        holder.tvCityName.setText(bean.getCityName() == null ? "" : bean.getCityName());
        holder.tvAddress.setText(bean.getAddress() == null ? "" : bean.getAddress());
        return convertView;
    }

    class ViewHolder {
        TextView tvCityName;
        TextView tvAddress;
    }
}
