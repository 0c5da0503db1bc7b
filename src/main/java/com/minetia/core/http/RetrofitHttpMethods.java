/*
 * Builds a process-wide Retrofit client for a subclass named at run time, with a lenient Gson
 * converter, an RxJava call adapter and an OkHttp client that logs traffic. setSonClassNme must be
 * called with the subclass's fully qualified name before getInstance, which then creates that
 * subclass reflectively through its no-argument constructor. Services such as BaseClient come from
 * getRetrofit. toSubscribe runs their Observables off the calling thread and delivers the results
 * on the Android main thread.
 */
package com.minetia.core.http;

import android.util.Log;

import com.google.gson.GsonBuilder;

import java.lang.reflect.Constructor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public abstract class RetrofitHttpMethods {
    private static final String TAG = "RetrofitHttpMethods";

    public abstract String getBaseUrl();

    protected static volatile RetrofitHttpMethods INSTANCE;

    protected static String SON_CLASS_NAME;

    public static void setSonClassNme(String str) {
        SON_CLASS_NAME = str;
    }

    public boolean isDebugMode() {
        return true;
    }

    /**
     * createRetrofit runs here, before any subclass field initializer, so subclass overrides of
     * getBaseUrl and isDebugMode see the subclass's fields at their default values.
     */
    protected RetrofitHttpMethods() {
        // 创建Retrofit
        mRetrofit = createRetrofit();
    }

    private Retrofit createRetrofit() {
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        // The logger is always installed; isDebugMode() is checked on each message, and also when the
        // client is built to choose whether response bodies are logged.
        HttpLoggingInterceptor loggingInrceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                if (isDebugMode())
                    Log.i(TAG, message);
            }
        });
        loggingInrceptor.setLevel(isDebugMode() ? HttpLoggingInterceptor.Level.BODY
                : HttpLoggingInterceptor.Level.NONE);
        // Only the connect timeout is set, to DEFAULT_TIMEOUT seconds (10); the read and write
        // timeouts keep OkHttp's defaults.
        httpBuilder.connectTimeout(DEFAULT_TIMEOUT, UNIT).addInterceptor(
                loggingInrceptor);
        return new Retrofit.Builder()
                .client(httpBuilder.build())
                .addConverterFactory(
                        GsonConverterFactory.create(new GsonBuilder()
                                .setLenient().create()))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .baseUrl(getBaseUrl())
                .build();
    }

    protected Retrofit mRetrofit;

    public Retrofit getRetrofit() {
        return mRetrofit;
    }

    public Retrofit getRetrofit(String baseurl) {
        // Every call builds a new Retrofit that shares this one's client, converter and call
        // adapter and replaces only the base URL; the result is not cached.
        return mRetrofit.newBuilder().baseUrl(baseurl).build();
    }

    private static final int DEFAULT_TIMEOUT = 10;
    private static final TimeUnit UNIT = TimeUnit.SECONDS;

    /**
     * 原样返回响应的映射函数
     *
     * @param <T>
     */
    public static class HttpResultFunc<T> implements Func1<BasicResponse<T>, BasicResponse<T>> {
        @Override
        public BasicResponse<T> call(BasicResponse<T> httpResult) {
            return httpResult;
        }
    }

    /**
     * Returns null if no subclass name has been set, or if reflection fails, because the exception
     * is only printed and INSTANCE stays null; a later call then tries again. The second null
     * check inside the lock, on the volatile INSTANCE, keeps concurrent first calls from creating
     * two instances.
     */
    public static RetrofitHttpMethods getInstance() {
        if (SON_CLASS_NAME == null) {
            Log.e("Exception", "RetrofitHttpMethods son class name not set!!!");
            return null;
        }
        if (INSTANCE == null) {
            synchronized (TAG) {
                if (INSTANCE == null) {
                    try {
                        Class<?> clazz = Class.forName(SON_CLASS_NAME);
                        Constructor cons = clazz.getDeclaredConstructor();
                        cons.setAccessible(true);
                        INSTANCE = (RetrofitHttpMethods) cons.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
        return INSTANCE;
    }

    public <T> void toSubscribe(Observable<T> o, Subscriber<T> s) {

        // The subscription runs on the io pool, so the request never runs on the caller's thread,
        // while observeOn moves each onNext, onError and onCompleted to the main thread.
        o.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s);
    }

    public interface BaseClient {

        @GET
        @Streaming
        Observable<ResponseBody> GET_BIGFILE(@Url String url);

        @GET
        Observable<ResponseBody> GET(@Url String url);
    }
}
