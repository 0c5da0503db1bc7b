/*
 * Adds push registration and periodic location to the home screen. onCreate starts JPush and an
 * AMap location client. onResume restarts the client or builds a new one, and keeps sending the
 * push registration ID to the membership service until one call succeeds. onPause stops location
 * and onDestroy releases the client. Each successful fix saves the city and coordinates to
 * preferences, and the first fix leads to a server location update, repeated on later fixes until
 * an update succeeds.
 */
package com.minetia.minni.activity;

import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.minetia.common.membership_v2.GBMemberShip_V2;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.interfaces.OnHttpErrorListener;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.utils.Preferences;

public class HomeActivity extends BaseHomeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //极光推送
        JPushInterface.init(getApplicationContext());

        startLocation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The client is null only before startLocation or after onDestroy; otherwise the client
        // stopped in onPause restarts with its existing options.
        if (mLocationClient == null) {
            startLocation();
        } else {
            mLocationClient.startLocation();
        }

        // The ID is sent until a call succeeds; the flag is set only in onNext, so a failed call,
        // or an ID that is still empty, is retried on a later resume.
        if (!Preferences.getInstacne().getBoolByKey("hadSetPushToken")) {
            String registrationID = JPushInterface.getRegistrationID(getApplicationContext());
            if (!registrationID.isEmpty()) {
                MemberShipManager.getInstance().pushOn(registrationID, GBMemberShip_V2.MemberShipPushServerType.GetObject(3), new ProgressSubscriber(new SubscriberOnNextListener() {
                    @Override
                    public void onNext(Object o, long dataTime) {
                        Preferences.getInstacne().setValues("hadSetPushToken", true);
                    }
                }, HomeActivity.this, false, HomeActivity.this));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
        }
    }

    @Override
    public void onDestroy() {
        // Released and set to null so no later call reaches a destroyed client.
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
        super.onDestroy();
    }

    /**
     * Created in startLocation and set back to null in onDestroy.
     */
    public AMapLocationClient mLocationClient = null;
    public AMapLocationClientOption mLocationOption = null;

    /**
     * 定位
     */
    private void startLocation() {
//初始化定位
        mLocationClient = new AMapLocationClient(getApplicationContext());
//设置定位回调监听
        mLocationClient.setLocationListener(mLocationListener);

        mLocationOption = new AMapLocationClientOption();
//设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

        // Repeat interval of 100000 ms, so a new fix is requested about every 100 s.
        mLocationOption.setInterval(100000);

//给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);

        mLocationClient.startLocation();
    }

    //定位回调
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (amapLocation != null) {
                // Error code 0 is a successful fix; coordinates are stored as strings, e.g. a
                // latitude of 31.23 is saved as "31.23".
                if (amapLocation.getErrorCode() == 0) {
                    Preferences.getInstacne().setValues("currentLocation", amapLocation.getCity());
                    Preferences.getInstacne().setValues("latitude", String.valueOf(amapLocation.getLatitude()));
                    Preferences.getInstacne().setValues("longitude", String.valueOf(amapLocation.getLongitude()));

                    // mIsHadUploadLoction is set only in onNext, so a failed upload, whose errors
                    // are ignored below, is retried on the next fix; it is set even when no user
                    // comes back.
                    if (!mIsHadUploadLoction) {
                        MemberShipManager.getInstance().updateUserLocationByToken(new ProgressSubscriber(new SubscriberOnNextListener<BasicUser>() {

                            @Override
                            public void onNext(BasicUser user, long dataTime) {
                                if (user != null) {
                                    //缓存用户信息
                                    DataManager.getInstance().saveMyUserInfo(user);
                                }
                                mIsHadUploadLoction = true;
                            }
                        }, HomeActivity.this, false, new OnHttpErrorListener() {
                            @Override
                            public void onConnectError(Throwable throwable) {
                            }

                            @Override
                            public void onServerError(String errorCode, String message) {
                            }
                        }).setDataClass(BasicUser.class));
                    }
                }
            }
        }
    };
}
