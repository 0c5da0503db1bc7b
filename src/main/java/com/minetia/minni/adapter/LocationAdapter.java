/*
 * Shows each location's city and address and marks the row that matches the stored selection.
 * isSelected compares each row with the selection by identity, then by id, then by coordinates.
 * setSelectLocation only stores the value, so the caller must refresh the list to redraw the
 * marks.
 */
package com.minetia.minni.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.minetia.minni.beans.SearchLocationBean;
import com.minetia.minni.core.R;

/**
 * The locations the user added; the selected one carries the selected mark.
 */
public class LocationAdapter extends MyBaseAdapter<SearchLocationBean> {

    /**
     * May be null, in which case no row is marked.
     */
    private SearchLocationBean mSelectLocation;

    public LocationAdapter(Context context) {
        super(context);
    }

    public void setSelectLocation(SearchLocationBean selectLocation) {
        mSelectLocation = selectLocation;
    }

    public SearchLocationBean getSelectLocation() {
        return mSelectLocation;
    }

    /**
     * The selection is a stored copy, so it is matched by id, or by place when it has no id.
     */
    private boolean isSelected(SearchLocationBean bean) {
        if (mSelectLocation == null || bean == null) {
            return false;
        }
        // The same object is the quick case, checked before ids are compared.
        if (mSelectLocation == bean) {
            return true;
        }
        // When both ids are present, the decision rests on the ids alone, even if the coordinates
        // differ.
        if (mSelectLocation.getId() != null && bean.getId() != null) {
            return mSelectLocation.getId().equals(bean.getId());
        }
        // Uses exact double equality: 31.2304 against 31.2304 matches, but 31.2304 against
        // 31.23040001 does not.
        return mSelectLocation.getLatitude() == bean.getLatitude()
                && mSelectLocation.getLongitude() == bean.getLongitude();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.item_location, null);
            holder.tvCityName = (TextView) convertView.findViewById(R.id.tvCityName);
            holder.tvAddress = (TextView) convertView.findViewById(R.id.tvAddress);
            holder.ivSelect = (ImageView) convertView.findViewById(R.id.ivSelect);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SearchLocationBean bean = mDataList.get(position);
        holder.tvCityName.setText(bean.getCityName() == null ? "" : bean.getCityName());
        holder.tvAddress.setText(bean.getAddress() == null ? "" : bean.getAddress());
        // Both images are set because a recycled row may carry the previous row's mark.
        holder.ivSelect.setImageResource(isSelected(bean) ? R.drawable.selected_location : R.drawable.not_selected_location);
        return convertView;
    }

    class ViewHolder {
        TextView tvCityName;
        TextView tvAddress;
        ImageView ivSelect;
    }
}
