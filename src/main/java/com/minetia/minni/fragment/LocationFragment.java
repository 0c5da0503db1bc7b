/*
 * Lets the user keep a list of saved locations and pick one as active, or fall back to the current
 * location. Saved beans and the stored selection come from DataManager into one lazily created
 * LocationAdapter in updateUIText. Swipe-delete, row taps and the current-location row each update
 * the adapter's selection and DataManager's stored selection together. Each then refreshes the
 * current-location icon and calls uploadLocation, which sends the change and asks the activity to
 * search matching users again. The add row opens MapFragment.
 */
package com.minetia.minni.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.adapter.LocationAdapter;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.SearchLocationBean;
import com.minetia.minni.core.R;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.utils.Preferences;
import com.minetia.minni.utils.Utils;
import com.minetia.minni.widget.RefreshSwipeMenuListView;
import com.minetia.minni.widget.library.SwipeMenu;
import com.minetia.minni.widget.library.SwipeMenuCreator;
import com.minetia.minni.widget.library.SwipeMenuItem;

import java.util.ArrayList;

public class LocationFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_location;
    }

    @Override
    protected void onViewCreated(View contentView) {
        setViewsOnClickListener(R.id.llAddNewLocation, R.id.llCurrent);
        RefreshSwipeMenuListView listView = (RefreshSwipeMenuListView) fv(R.id.listView);
        listView.setPullRefreshEnable(false);
        listView.setAdapter(getLocationAdapter());

        // swipe menu with a single delete item
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem openItem = new SwipeMenuItem(getActivity());
                openItem.setBackground(new ColorDrawable(getResources().getColor(R.color.color_253_116_146)));
                // The delete button is 68 dp wide, converted to pixels for this device.
                openItem.setWidth(Utils.dip2px(getActivity(), 68));
                openItem.setTitle(getTextFromKey("pblc_btn_delete"));
                openItem.setTitleSize(17);
                openItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(openItem);
            }
        };
        // set creator
        listView.setMenuCreator(creator);

        // delete the swiped location
        listView.setOnMenuItemClickListener(new RefreshSwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The creator adds a single item, so index 0 is the delete button.
                if (index == 0) {
                    ArrayList<SearchLocationBean> beans = getLocationAdapter().getDatas();
                    if (beans != null) {
                        // The bean at the swiped position is removed from the adapter's list, and
                        // the shortened list is then saved and redrawn.
                        SearchLocationBean bean = (SearchLocationBean) beans.remove(position);
                        SearchLocationBean selectBean = DataManager.getInstance().getSelectLocation();
                        // If the deleted bean was the active one, the selection is cleared in both
                        // the adapter and DataManager before uploadLocation runs.
                        if (selectBean != null && selectBean.getId().equals(bean.getId())) {
                            getLocationAdapter().setSelectLocation(null);
                            DataManager.getInstance().saveSelectLocation(null);
                            uploadLocation();
                        }
                        DataManager.getInstance().saveAddLocations(beans);
                        getLocationAdapter().notifyDataSetChanged();
                        resetCurrentLocation();
                    }
                }
            }
        });

        // select an added location (position 0 is the list header)
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header, so a tap at position n maps to adapter item n-1; for
                // example, position 3 is item 2.
                if (position > 0 ) {
                    SearchLocationBean bean = (SearchLocationBean) getLocationAdapter().getItem(position - 1);
                    // Tapping the bean that is already selected returns early, so nothing is
                    // uploaded again. The id comparison is null-safe.
                    if (getLocationAdapter().getSelectLocation() != null
                        && TextUtils.equals(getLocationAdapter().getSelectLocation().getId(), bean.getId())) {
                        return;
                    }
                    DataManager.getInstance().saveSelectLocation(bean);

                    getLocationAdapter().setSelectLocation(bean);
                    getLocationAdapter().notifyDataSetChanged();
                    resetCurrentLocation();

                    uploadLocation();
                }
            }
        });

        resetCurrentLocation();
    }

    /**
     * Sends the location update through MemberShipManager, with the reply parsed as BasicUser and
     * then ignored by the empty onNext. It then asks the host to search matching users again. The
     * host must be a BaseActivity, because getActivity() is cast to it.
     */
    private void uploadLocation() {
        MemberShipManager.getInstance().updateUserLocationByToken(
                new ProgressSubscriber(new SubscriberOnNextListener() {
                    @Override
                    public void onNext(Object data, long processTime) {
                    }
                }, getActivity(), false, (BaseActivity) getActivity())

                        .setDataClass(BasicUser.class));
        ((BaseActivity) getActivity()).notifyNeedResearchMatchingUsers(0);
    }

    /**
     * The current-location icon shows as selected exactly when DataManager holds no selected saved
     * location.
     */
    private void resetCurrentLocation() {
        ImageView imageView = (ImageView) fv(R.id.ivCurrentLocation);
        imageView.setImageResource(DataManager.getInstance().getSelectLocation() == null ?
                R.drawable.selected_location : R.drawable.not_selected_location);
    }

    private LocationAdapter mLocationAdapter;
    /**
     * The adapter is built on first use and the same instance is returned afterwards, so the list
     * view and the data loaded in updateUIText share it.
     */
    private LocationAdapter getLocationAdapter() {
        if (mLocationAdapter == null) {
            mLocationAdapter = new LocationAdapter(getActivity());
        }
        return mLocationAdapter;
    }

    @Override
    public void updateUIText() {
        setTextByServerKey(R.id.tvBack, "pblc_btn_back");
        setTextByServerKey(R.id.tvTitle, "lctn_ttl_location");
        setTextByServerKey(R.id.tvCurrent, "lctn_txt_currentlocation");
        setTextByServerKey(R.id.tvAdded, "lctn_txt_addedlocation");
        setTextByServerKey(R.id.tvAddNewLocation, "lctn_txt_addnewlocation");
        setText(R.id.tvCurrentLocation, Preferences.getInstacne().getStringByKey("currentLocation"));
        setTextByServerKey(R.id.tvTips, "lctn_txt_addressreminder");

        // Each text refresh reloads the selection and the saved list from DataManager into the
        // adapter.
        getLocationAdapter().setSelectLocation(DataManager.getInstance().getSelectLocation());
        getLocationAdapter().setDataList(DataManager.getInstance().getAddLocations());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.llAddNewLocation) {
            try {
                // The map screen is looked up by class name at run time. If the lookup fails, only
                // a stack trace is printed.
                gotoPager(Class.forName("com.minetia.minni.fragment.MapFragment"), null);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.llCurrent) {
            // When no saved location is selected, the current location is already active and the
            // tap does nothing. Otherwise the selection is cleared everywhere and uploaded.
            if (getLocationAdapter().getSelectLocation() == null) {
                return;
            }
            getLocationAdapter().setSelectLocation(null);
            getLocationAdapter().notifyDataSetChanged();

            DataManager.getInstance().saveSelectLocation(null);
            resetCurrentLocation();
            uploadLocation();
            ((BaseActivity) getActivity()).notifyNeedResearchMatchingUsers(0);
        }
    }
}
