/*
 * Subscribes to an RxJava 1 request and turns each BasicResponse into a callback. Successful
 * responses pass their data and timestamp to a SubscriberOnNextListener, and failures go to an
 * OnHttpErrorListener as connection or server errors. While a request runs, it shows and hides a
 * loading dialog by sending messages to its own Handler, which acts only when the context is a
 * BaseActivity. On a non-network error it can resubscribe once to the saved Observable through
 * HttpMethods. The retry uses a fresh subscriber carrying the same listeners, dialog flag, data
 * type and retry count.
 */
package com.minetia.minni.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.minetia.core.http.BasicResponse;
import com.minetia.core.util.NetUtil;
import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.beans.BaseBean;
import com.minetia.minni.interfaces.OnHttpErrorListener;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.utils.Utils;
import com.google.gson.Gson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;

/**
 * 用于在Http请求开始时，自动显示一个ProgressDialog 在Http请求结束是，关闭ProgressDialog 调用者自己对请求数据进行处理
 */
public class ProgressSubscriber<T> extends Subscriber<T> implements ProgressCancelListener {

    private SubscriberOnNextListener mSubscriberOnNextListener;
    private Context context;
    /**
     * Defaults to true, so only the constructors that take showDialog can turn the dialog off.
     */
    private boolean isShowDialog=true;
    public static final int SHOW_PROGRESS_DIALOG=1;
    public static final int DISMISS_PROGRESS_DIALOG=2;
    private OnHttpErrorListener mErrorListener;
    /**
     * Counts the retries already made. onError retries only while this is below 1, so there is at
     * most one retry unless setRetry presets a higher value.
     */
    private int mRetryTime = 0;
    /**
     * The request to resubscribe on retry; when it is null, onError reports the error instead of
     * retrying.
     */
    private Observable mObservable;
    /**
     * Target type for the data field, such as ArrayList<StarBean>. onNext uses it when data is
     * neither null nor a BaseBean.
     */
    private Type mDatatType;

    public ProgressSubscriber(SubscriberOnNextListener mSubscriberOnNextListener, Context context, OnHttpErrorListener errorListener) {
        this.mSubscriberOnNextListener = mSubscriberOnNextListener;
        this.context = context;
        mErrorListener = errorListener;
    }

    /**
     * 构造
     * @param mSubscriberOnNextListener
     * @param context
     * @param showDialog 标记点击事件是否有对话框，默认有。
     */
    public ProgressSubscriber(SubscriberOnNextListener mSubscriberOnNextListener, Context context, boolean showDialog) {
        this.mSubscriberOnNextListener = mSubscriberOnNextListener;
        this.context = context;
        isShowDialog = showDialog;

    }

    /**
     * 构造
     * @param mSubscriberOnNextListener
     * @param context
     * @param showDialog 标记点击事件是否有对话框，默认有。
     */
    public ProgressSubscriber(SubscriberOnNextListener mSubscriberOnNextListener, Context context, boolean showDialog, OnHttpErrorListener errorListener) {
        this.mSubscriberOnNextListener = mSubscriberOnNextListener;
        this.context = context;
        isShowDialog = showDialog;
        mErrorListener = errorListener;
    }

    /**
     * 设置data类
     * @param datatType
     * @return 链式调用
     */
    public ProgressSubscriber<T> setDataClass(Type datatType) {
        mDatatType = datatType;
        return this;
    }

    public void setObservable(Observable observable) {
        mObservable = observable;
    }

    @Override
    public void onStart() {
        if (isShowDialog) {
            // Sending through mHandler moves the dialog call onto the handler's thread, whatever
            // thread onStart runs on.
            mHandler.obtainMessage(SHOW_PROGRESS_DIALOG).sendToTarget();
        }

    }

    /**
     * 完成，隐藏ProgressDialog
     */
    @Override
    public void onCompleted() {
        if (isShowDialog) {
            mHandler.obtainMessage(DISMISS_PROGRESS_DIALOG).sendToTarget();
        }
    }

    /**
     * 设置重试次数
     * @param time
     */
    public void setRetry(int time) {
        mRetryTime = time;
    }

    /**
     * 对错误进行统一处理
     * 隐藏ProgressDialog
     *
     * @param e
     */
    @Override
    public  void onError(Throwable e) {
        Log.e("aaaaaaaa", "errorCode: " + e.toString());
        try {
            if (isShowDialog) {
                mHandler.obtainMessage(DISMISS_PROGRESS_DIALOG).sendToTarget();
            }

            // Network-type failures, and any error raised while the device is offline, are
            // reported at once and never retried.
            if (e != null && (
                    e instanceof UnknownHostException
                            || e instanceof JSONException
                            || e instanceof HttpException
                            || e instanceof SocketTimeoutException
                            || e instanceof ConnectException
                            || e instanceof SocketException
                            || e instanceof TimeoutException
                            || !NetUtil.isConnected(context))) {
                if (mErrorListener != null) {
                    mErrorListener.onConnectError(e);
                }
                return;
            }

            // The post-increment compares before adding. Starting at 0, the first failure tests 0
            // < 1, becomes 1 and retries. The retry subscriber inherits 1, so its failure tests 1
            // < 1 and is reported.
            if (!(mRetryTime++ < 1)) {
                if (mErrorListener != null) {
                    mErrorListener.onConnectError(e);
                }
                return ;
            }

            if (mObservable == null) {
                if (mErrorListener!=null){
                    mErrorListener.onConnectError(e);
                }
            }else{
                // A fresh subscriber is needed because a Subscriber that has received onError is
                // finished. It copies the listeners, the dialog flag, the retry count and the data
                // type.
                ProgressSubscriber subscriber = new ProgressSubscriber<T>(mSubscriberOnNextListener, context, isShowDialog, mErrorListener);
                subscriber.setRetry(mRetryTime);
                subscriber.setDataClass(mDatatType);
                HttpMethods.getInstance().toSubscribe(mObservable,subscriber);
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Hides the dialog and reports errorCode as a server error with an empty message.
     */
    public void onHandleError(String errorCode) {
        try {
            if (isShowDialog) {
                mHandler.obtainMessage(DISMISS_PROGRESS_DIALOG).sendToTarget();
            }
            if (mErrorListener != null) {
                mErrorListener.onServerError(errorCode, "");
            }
        } catch (Exception e) {
        }
    }

    /**
     * 将onNext方法中的返回结果交给Activity处理。
     *
     * @param t 创建Subscriber时的泛型
     */
    @Override
    public void onNext(T t) {
        // Assumes T is a BasicResponse; any other emission throws ClassCastException here.
        BasicResponse basicResponse = (BasicResponse) t;
        // The server timestamp is stored for every response, successful or not, before the branch
        // below.
        Utils.saveServerTime(basicResponse.getTimestamp());
        if (basicResponse.isSuccess()) {
            if (mSubscriberOnNextListener != null) {
                Object data = basicResponse.getData();
                // Routes data as follows: null passes as null and a BaseBean passes unchanged.
                // Otherwise, a set mDatatType triggers a reparse, and without one the raw data
                // object passes through.
                if (data == null) {
                    mSubscriberOnNextListener.onNext(null,basicResponse.getTimestamp());
                } else if(data instanceof BaseBean){
                    mSubscriberOnNextListener.onNext(basicResponse.getData(),basicResponse.getTimestamp());
                }else if(mDatatType!=null){
                    Gson gson = new Gson();
                    ParameterizedType type = type(BasicResponse.class, mDatatType);
                    // Reparses the whole envelope from basicResponse.toString(). This path works
                    // only if toString yields JSON that Gson can read as a BasicResponse of
                    // mDatatType.
                    BasicResponse<T> t2 = gson.fromJson(basicResponse.toString(), type);
                    mSubscriberOnNextListener.onNext(t2.getData(),basicResponse.getTimestamp());
                }else{
                    mSubscriberOnNextListener.onNext(data,basicResponse.getTimestamp());
                }
            }
        } else {
            // The error listener hears of every failed response first; the error-code check below
            // follows.
            onServerError(basicResponse.getErrorCode(), basicResponse.getErrorMessage());
            try {
                // For this error code, data is expected to be a Long and is saved through
                // DataManager. A missing code or a different data type throws, and the exception
                // is ignored.
                if(basicResponse.getErrorCode().equals("GB3305126")){
                    DataManager.getInstance().saveCanLikeTimeStamp((Long) basicResponse.getData());
                }
            }catch (Exception ex){

            }
        }
    }

    public void onServerError(String errorCode, String errorInfo) {
        try {
            if (mErrorListener != null) {
                mErrorListener.onServerError(errorCode, errorInfo);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a runtime generic type so Gson can parse nested type arguments. For example,
     * type(BasicResponse.class, listType) stands for BasicResponse<listType> with no owner type.
     */
    private ParameterizedType type(final Class raw, final Type... args) {
        return new ParameterizedType() {
            public Type getRawType() {
                return raw;
            }

            public Type[] getActualTypeArguments() {
                return args;
            }

            public Type getOwnerType() {
                return null;
            }
        };
    }

    @Override
    public void onCancelProgress() {
        stop();
    }

    /**
     * Unsubscribes only once, but the dismiss message is sent on every call while the dialog is
     * enabled.
     */
    public void stop() {
        if (!isUnsubscribed()) {
            unsubscribe();
        }
        if (isShowDialog){
                mHandler.obtainMessage(DISMISS_PROGRESS_DIALOG).sendToTarget();
        }
    }

    public void handleShowProgressDialog(){
        if (isShowDialog) {
            mHandler.obtainMessage(SHOW_PROGRESS_DIALOG).sendToTarget();
        }
    }
    public  void handleDismissProgressDialog(){
        if (isShowDialog) {
           mHandler.obtainMessage(DISMISS_PROGRESS_DIALOG).sendToTarget();
        }
    }

    /**
     * The field initializer runs during construction, so this Handler binds to the Looper of the
     * thread that creates the subscriber.
     */
    private Handler mHandler= new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Contexts that are not a BaseActivity get no dialog. A null context passes this
            // check, but the cast call below then throws, and the catch ignores it.
            if (context!=null&&!(context instanceof BaseActivity)){
                return;
            }
            try {
                switch (msg.what){
                    case SHOW_PROGRESS_DIALOG:
                        ((BaseActivity)context).showLoadingDialog("",null,true);
                        break;
                    case DISMISS_PROGRESS_DIALOG:
                        ((BaseActivity)context).hideLoadingDialog();
                        break;

                    default:break;
                }
            }catch (Exception e){

            }



        }
    };

}
