/*
 * Shows an AMap map where the user finds a place by keyword search or by tapping the map, while a
 * location client sends high-accuracy fixes continuously. Successful fixes are kept in
 * mMapLocation. During the first five seconds they also centre the camera, and one fix goes to the
 * map's location layer. Keyword searches run as POI queries whose results become
 * SearchLocationBean rows in the base class's adapter. A tap is reverse-geocoded into a bean that
 * is marked on the map and stored as mSelectLocation. The fragment forwards its lifecycle calls to
 * the MapView.
 */
package com.minetia.minni.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.minetia.minni.BaseApplication;
import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.beans.SearchLocationBean;
import com.minetia.minni.utils.Constants;
import com.minetia.minni.utils.Preferences;
import com.minni.com.R;

import java.util.ArrayList;

public class MapFragment extends BaseMapFragment implements LocationSource,
        AMapLocationListener, PoiSearch.OnPoiSearchListener, AMap.OnMapClickListener {
    private MapView mMapView;
    private AMap mAMap;
    private OnLocationChangedListener mOnLocationChangedListener;
    private AMapLocationClient mLocationClient;
    private AMapLocationClientOption mLocationOption;
    /**
     * True until the first successful fix has been passed to the map's location listener; reset in
     * onViewCreated.
     */
    private boolean mIsFirstLoc;
    /**
     * The time the location client was last started. Fixes that arrive within 5000 ms of it move
     * the camera.
     */
    private long mStartTime;
    /**
     * Set while the first, city-free POI query is pending, so an empty result triggers one retry
     * limited to the stored city.
     */
    private boolean mIsInSearchQuery1;
    /**
     * The last fix with error code 0, used by the my-location button to recentre.
     */
    private AMapLocation mMapLocation;

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_map;
    }

    @Override
    public Constants.PHONE_FRAGMENT_UI_POSITION getFragmentPhoneUIPostion() {
        return Constants.PHONE_FRAGMENT_UI_POSITION.PHONE_FRAGMENT_UI_ALONE_POSITION_TWO;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewCreated(view);
        mMapView = (MapView) view.findViewById(R.id.map);
        mMapView.onCreate(savedInstanceState);
        mIsFirstLoc = true;
        // Cleared so that initMap fetches the map of this newly created MapView.
        mAMap = null;
        initMap();
        initLocationClient();

        view.findViewById(R.id.ivMyLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the first successful fix this is null and the button does nothing.
                if (mMapLocation != null) {
                    mAMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(mMapLocation.getLatitude(),
                            mMapLocation.getLongitude())));
                }
            }
        });
    }

    @Override
    protected void doSearchQuery(String text) {
        // The first attempt searches the keyword with no city limit; only page 0, with up to 20
        // results, is requested.
        mIsInSearchQuery1 = true;
        PoiSearch.Query query = new PoiSearch.Query(text, "", "");
        query.setPageSize(20);
        query.setPageNum(0);
        PoiSearch poiSearch = new PoiSearch(getActivity(), query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch
                .searchPOIAsyn();
    }

    /**
     * Fallback query: the same keyword, limited to the city string stored under currentLocation in
     * Preferences.
     */
    protected void doSearchQuery2(String text) {
        PoiSearch.Query query = new PoiSearch.Query(text, "", Preferences
                .getInstacne().getStringByKey("currentLocation"));
        query.setPageSize(20);
        query.setPageNum(0);
        PoiSearch poiSearch = new PoiSearch(getActivity(), query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch
                .searchPOIAsyn();
    }

    private void initLocationClient() {
        // Any existing client is stopped and destroyed first, so a recreated view does not leave
        // two clients delivering fixes.
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        mLocationClient = new AMapLocationClient(BaseApplication.getAppContext());
        mLocationClient.setLocationListener(this);
        mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setNeedAddress(true);
        // Fixes repeat every 2000 ms, include address data and refuse mock locations.
        mLocationOption.setOnceLocation(false);
        mLocationOption.setWifiActiveScan(true);
        mLocationOption.setMockEnable(false);
        mLocationOption.setInterval(2000);
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.startLocation();
        mStartTime = System.currentTimeMillis();
    }

    /**
     * 初始化AMap对象
     */
    private void initMap() {
        // Configures the map once per MapView. The fragment becomes its location source and click
        // listener, the built-in zoom and my-location buttons are hidden, and the location layer
        // is turned on.
        if (mAMap == null) {
            mAMap = mMapView.getMap();
            UiSettings settings = mAMap.getUiSettings();
            settings.setZoomControlsEnabled(false);
            mAMap.setLocationSource(this);
            settings.setMyLocationButtonEnabled(false);

            mAMap.setMyLocationEnabled(true);

            mAMap.setOnMapClickListener(this);
            mAMap.setMyLocationType(1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView needs the host's lifecycle calls forwarded; the null check covers calls made
        // before the view exists.
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
        ((BaseActivity) getActivity()).hideLoadingDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        // The map passes in the listener that feeds its location layer; onLocationChanged forwards
        // at most one fix to it.
        mOnLocationChangedListener = listener;
    }

    @Override
    public void deactivate() {
        mOnLocationChangedListener = null;
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        if (location != null) {
            if (location.getErrorCode() == 0) {
                mMapLocation = location;
                // Only fixes within 5000 ms of startLocation move the camera. With the 2000 ms
                // interval, fixes at about 2000 and 4000 ms recentre, but one at 6000 ms does not,
                // so the user can then pan freely.
                if (System.currentTimeMillis() - mStartTime < 5000) {
                    mAMap.moveCamera(CameraUpdateFactory.zoomTo(mAMap.getMaxZoomLevel() - 3));
                    mAMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(location.getLatitude(),
                            location.getLongitude())));
                    // Only the first qualifying fix reaches the location layer, because
                    // mIsFirstLoc then turns false.
                    if (mOnLocationChangedListener != null && mIsFirstLoc) {
                        mIsFirstLoc = false;
                        mOnLocationChangedListener.onLocationChanged(location);
                    }
                }
            } else {
                // Failed fixes are only logged, and mMapLocation keeps the previous good fix.
                String errText = "location Error, ErrCode:" + location.getErrorCode() + ", errInfo:"
                        + location.getErrorInfo();
                Log.e("AmapError", errText);
            }
        }
    }

    @Override
    public void onPoiSearched(PoiResult poiResult, int resultCode) {
        // Results can arrive after the fragment has been detached, and then there is no activity
        // to update.
        if (getActivity() == null) {
            return;
        }
        if (resultCode == AMapException.CODE_AMAP_SUCCESS) {
            if (poiResult != null && poiResult.getQuery() != null) {// 搜索poi的结果
                final ArrayList<PoiItem> poiItems = poiResult.getPois();
                // An empty first search retries once in the stored city and returns early, so the
                // loading dialog stays up until the second search reports. The flag is cleared
                // first, so the retry cannot repeat.
                if ((poiItems == null || poiItems.isEmpty()) && mIsInSearchQuery1) {
                    mIsInSearchQuery1 = false;
                    doSearchQuery2(mLastKeyWord);
                    return;
                }
                // The list and markers are rebuilt on the UI thread. Old results and all map
                // markers are cleared first.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getSearchLocations().clear();
                        mAMap.clear();
                        if (poiItems != null && poiItems.size() > 0) {
                            for (PoiItem item : poiItems) {
                                SearchLocationBean bean = new SearchLocationBean();
                                bean.setCityName(item.getCityName());
                                // When province and city differ, the parts are joined without
                                // separators. When they are the same, the city, district and item
                                // text are joined with spaces.
                                if (!item.getProvinceName().equals(item.getCityName()))
                                    bean.setAddress(item.getProvinceName() + item.getCityName()
                                        + item.getAdName() + item);
                                else
                                    bean.setAddress(item.getCityName() + " " + item.getAdName() + " " + item);
                                bean.setLatitude(item.getLatLonPoint().getLatitude());
                                bean.setLongitude(item.getLatLonPoint().getLongitude());
                                getSearchLocations().add(bean);
                            }
                            showOrHideLocations(true, true);
                            getAdapter().setDataList(getSearchLocations());
                        } else {
                            getAdapter().setDataList(null);
                            showOrHideLocations(true, false);
                        }

                    }
                });
            }
        }
        // Runs for every outcome except the retry, including failed result codes, so the loading
        // dialog always closes.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((BaseActivity) getActivity()).hideLoadingDialog();
            }
        });
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int resultCode) {

    }

    @Override
    public void showSelectLocation(SearchLocationBean bean) {
        // Clearing the map keeps a single marker. The chosen place is then centred at three zoom
        // levels below the maximum.
        mAMap.clear();
        LatLng latLngSelect = new LatLng(bean.getLatitude(), bean.getLongitude());
        MarkerOptions options = new MarkerOptions();
        options.position(latLngSelect);
        options.title(bean.getCityName()).snippet(bean.getAddress());
        options.draggable(false);
        options.setFlat(true);
        mAMap.addMarker(options);
        mAMap.moveCamera(CameraUpdateFactory.zoomTo(mAMap.getMaxZoomLevel() - 3));
        mAMap.moveCamera(CameraUpdateFactory.changeLatLng(latLngSelect));
    }

    @Override
    public void onMapClick(final LatLng latLngSelect) {
        // A tap starts an asynchronous reverse geocode of the point with radius 500. A failed or
        // empty result is dropped, and the previous selection stays.
        GeocodeSearch search = new GeocodeSearch(getActivity());
        search.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                if (i != AMapException.CODE_AMAP_SUCCESS || regeocodeResult == null || regeocodeResult.getRegeocodeAddress() == null) {
                    return;
                }
                SearchLocationBean bean = new SearchLocationBean();
                bean.setLatitude(latLngSelect.latitude);
                bean.setLongitude(latLngSelect.longitude);
                bean.setCityName(regeocodeResult.getRegeocodeAddress().getCity());
                bean.setAddress(regeocodeResult.getRegeocodeAddress().getFormatAddress());
                showSelectLocation(bean);
                // The selection keeps the tapped coordinates, with the city and formatted address
                // from the geocoder.
                mSelectLocation = bean;
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

            }
        });
        LatLonPoint latLonPoint = new LatLonPoint(latLngSelect.latitude, latLngSelect.longitude);
        search.getFromLocationAsyn(new RegeocodeQuery(latLonPoint, 500, "autonavi"));
    }
}
