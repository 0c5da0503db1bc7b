/*
 * Runs RequestBean requests through Retrofit and RxJava, choosing a path by HTTP method. GET goes
 * through parseResponse, which decodes the JSON body into the bean's response class on an IO
 * thread and reports on the main thread. GET_FILE starts a DownloadTask that resumes into a ".tmp"
 * file using a Range header, reports progress through ProgressInterceptor, and renames the file on
 * success. Download subscriptions are kept by URL in mSubscriptions so stop can unsubscribe them;
 * GET subscriptions are not recorded, so stop reaches downloads only.
 */
package com.minetia.core.http;

import android.util.Log;

import com.minetia.core.util.FileUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class RetrofitHttpClient implements IHttpClient {
    private static final String TAG = "RetrofitHttpClient";
    private Retrofit mPrototype;
    /**
     * Keyed by request URL: a later download of the same URL replaces the earlier entry, and
     * entries are removed on completion or error.
     */
    private HashMap<String,Subscription> mSubscriptions = new HashMap<>();
    public RetrofitHttpClient() {
        // Every call passes a full URL through @Url, which replaces the base URL, so the base only
        // satisfies the builder's requirement.
        mPrototype = new Retrofit.Builder().
                addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create())).
                addCallAdapterFactory(RxJavaCallAdapterFactory.create()).
                baseUrl("http://example.com").build();//baseurl必须填写,否则会发生异常
    }


    /**
     * Returns a fresh builder on each call, with a 10-second connect timeout and BASIC logging
     * routed to logs; DownloadTask overrides the connect timeout afterwards.
     */
    private OkHttpClient.Builder clientBuilder() {
        return new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() { //打印retrofit日志
                    @Override
                    public void log(String message) {
                        logs("log:" + message);
                    }
                }).setLevel(HttpLoggingInterceptor.Level.BASIC));
    }




    @Override
    public <T> void execute(RequestBean params, IHttpClientListener<T> listener) {
        // GET runs on the prototype's default client, without the logging interceptor; GET_FILE
        // builds its own client inside DownloadTask.
        switch (params.getHttpMethod()) {
            case GET:
                parseResponse(mPrototype.create(BaseFuc.class).GET(params.getUrl()), params, listener);
                break;
            case GET_FILE:
                new DownloadTask<>(params,listener).start();
                break;
        }
    }

    @Override
    public boolean isAvaliable(RequestBean bean) {
        return true;
    }

    /**
     * Returns false when bean is null or no subscription is recorded for its URL, which includes
     * downloads that already finished or failed, since both paths remove the entry.
     */
    @Override
    public boolean stop(RequestBean bean) {
        if(bean == null)
            return false;
        Subscription subscription = mSubscriptions.get(bean.getUrl());
        if(subscription !=null) {
            subscription.unsubscribe();
            logs("停止任务:" + bean.getUrl() + " result:" + subscription.isUnsubscribed());
            return subscription.isUnsubscribed();
        }
        logs("停止任务:" + bean.getUrl() + " result:" + false);
        return false;
    }

    interface BaseFuc {

        @GET
        Observable<Response<ResponseBody>> GET(@Url String url);


        @Streaming
        @GET
        Observable<Response<ResponseBody>> download(@Header("Range") String range, @Url String url);
    }

    class DownloadTask<T> extends RetrofitClientTask<T> {

        public DownloadTask(RequestBean requestBean, IHttpClientListener<T> listener) {
            super(requestBean, listener);
        }

        /**
         * Each start deletes any finished file, measures the tmp file and requests the rest from
         * that offset; for example, a 4000-byte tmp file gives "bytes=4000-" and the interceptor
         * starts counting at 4000.
         */
        @Override
        public void start() {
            // Set by DownloadBuilder.setDesFilePath; a null path throws here, before any request
            // is made.
            String filePath = (String) mRequestBean.getParamInfos().get("KEY_REQUEST_RESPONSE_STOREPATH");
            File destFile = new File(filePath);
            // Removing the old file first keeps the final rename from colliding with it.
            if(destFile.exists()) {
                logs("存在已下载文件, 删除~:" + destFile.delete());
            }
            File tmpFile = new File(tmpFilePath(filePath));
            logs("下载文件 tmp文件大小:" + tmpFile.length());

            // A new Retrofit and client are built per attempt so the interceptor and Range header
            // match the current tmp length.
            parseDownloadResponse(mPrototype.newBuilder()
                            .client(clientBuilder()
                                    .connectTimeout(mTimeOutDuration, TimeUnit.SECONDS)
                                    .readTimeout(mTimeOutDuration, TimeUnit.SECONDS)
                                    .addNetworkInterceptor(new ProgressInterceptor(tmpFile.length(), mListener))
                                    .build())
                            .build()
                            .create(BaseFuc.class)
                            .download(configRangeHeader(tmpFile),mRequestBean.getUrl()),
                    mRequestBean, mListener);
        }


        /**
         * The body is written inside flatMap, so the one response is emitted only after the file
         * is in place. The listener then receives onSuccess(null), because the result is the file
         * on disk.
         */
        private <T> void parseDownloadResponse(Observable<Response<ResponseBody>> down, final RequestBean requestBean, final IHttpClientListener<T> listener) {
            // This observeOn makes the disk write in flatMap run on an IO thread.
            Subscription subscription = down
                    .observeOn(Schedulers.io())
                    .flatMap(new Func1<Response<ResponseBody>, Observable<Response<ResponseBody>>>() {
                        @Override
                        public Observable<Response<ResponseBody>> call(final Response<ResponseBody> response) {
                            return Observable.unsafeCreate(new Observable.OnSubscribe<Response<ResponseBody>>() {
                                @Override
                                public void call(Subscriber<? super Response<ResponseBody>> subscriber) {
                                    logs("onNext");
                                    try {
                                        String filePath = (String) requestBean.getParamInfos().get("KEY_REQUEST_RESPONSE_STOREPATH");
                                        // A 200 reply ignored the Range and carries the whole file,
                                        // so the tmp file starts over.
                                        if (response.code() == 200) {
                                            new File(tmpFilePath(filePath)).delete();
                                        }
                                        writeResponseBodyToDisk(response.body(), filePath);
                                    } catch (Exception e) {
                                        // Only a socket timeout is retried, by calling start
                                        // again, which resumes from the tmp length. The new
                                        // subscription replaces this one in mSubscriptions, and
                                        // this subscriber gets no further event. With the
                                        // builder's 3 retries, up to 3 restarts happen before the
                                        // error is passed on.
                                        if (e instanceof SocketTimeoutException) {
                                            if (mTimesToRetry > 0) {
                                                logs("超时重试:" + mRequestBean.getUrl());
                                                start();
                                                mTimesToRetry--;
                                                return;
                                            }
                                        }
                                        // Any other error, or a timeout after the retries run out,
                                        // reaches onError.
                                        e.printStackTrace();
                                        subscriber.onError(e);
                                        return;
                                    }
                                    logs("下载成功!");
                                    subscriber.onNext(response);
                                    subscriber.onCompleted();
                                }
                            });

                        }
                    })
                    //回到主线程去处理请求成功后的结果
                    .observeOn(AndroidSchedulers.mainThread())
                    // 在IO线程中执行请求
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Subscriber<Response<ResponseBody>>() {
                        @Override
                        public void onCompleted() {
                            // Removing the entry makes a later stop for this URL return false.
                            mSubscriptions.remove(requestBean.getUrl());
                            logs("onCompleted");
                        }

                        @Override
                        public void onError(Throwable e) {
                            mSubscriptions.remove(requestBean.getUrl());
                            logs("onError: " + e.toString());
                            if(listener != null) {
                                listener.onError(e);
                            }
                        }

                        @Override
                        public void onNext(Response<ResponseBody> response) {
                            if(listener != null) {
                                listener.onSuccess(null);
                            }
                        }
                    });
            // Recorded after subscribe returns; stop looks this entry up by URL.
            mSubscriptions.put(requestBean.getUrl(),subscription);//记录订阅,以便停止任务
        }

        /**
         * Appends when a tmp file exists, which is the resumed case, and otherwise writes a new
         * one. writeAll pulls the whole source, and that pull drives the ProgressInterceptor
         * counts. A failed rename throws, so the subscriber gets onError instead of success.
         */
        private void writeResponseBodyToDisk(ResponseBody body, String filePath) throws Exception {
            logs("获取到response 长度是:" + body.contentLength());
            File file = new File(tmpFilePath(filePath));
            BufferedSink sink;
            if (file.exists()) {
                sink = Okio.buffer(Okio.appendingSink(file));
            } else {
                // File.canWrite is false for a file that does not exist, so in this branch the
                // call always runs.
                if (!file.canWrite()) {
                    FileUtil.createFileIfNeed(file.getPath());
                }
                sink = Okio.buffer(Okio.sink(file));
            }
            sink.writeAll(body.source());
            sink.close();
            File targetFile = new File(filePath);
            if(!file.renameTo(targetFile)) {
                throw new Exception("重命名失败:" + filePath);
            }

        }
    }

    class NormalTask<T> extends RetrofitClientTask<T> {

        public NormalTask(RequestBean requestBean, IHttpClientListener<T> listener) {
            super(requestBean, listener);
        }


        @Override
        public void start() {

        }


    }

    /**
     * Defaults are 2 retries and 15 seconds, replaced by the bean's param-info values when
     * present; beans from the builders carry 3 and 20. Those values must be Integer, given the
     * casts.
     */
    private abstract class RetrofitClientTask<ResponseClz> {
        protected int mTimesToRetry = 2;
        protected int mTimeOutDuration = 15;
        protected RequestBean mRequestBean;
        protected IHttpClientListener<ResponseClz> mListener;
        public RetrofitClientTask(RequestBean requestBean, IHttpClientListener<ResponseClz> listener) {
            this.mTimesToRetry = this.mTimesToRetry;
            this.mRequestBean = requestBean;
            mListener = listener;
            if(mRequestBean.getParamInfos().get("KEY_REQUEST_TIME_OUT")!=null) {
                mTimeOutDuration = (Integer) mRequestBean.getParamInfos().get("KEY_REQUEST_TIME_OUT");
            }
            if(mRequestBean.getParamInfos().get("KEY_REQUEST_TIME_OUT_RETRY_TIMES") != null) {
                mTimesToRetry = (Integer) mRequestBean.getParamInfos().get("KEY_REQUEST_TIME_OUT_RETRY_TIMES");
            }
        }
        public abstract void start();
    }

    /**
     * On a 206 reply the server's contentLength is only the remaining bytes, so the total is
     * already-downloaded plus remaining; a full 200 reply counts from 0. For example, tmp 4000
     * plus remaining 6000 gives 10000; after 1000 more bytes are read, progress is 5000/10000,
     * which is 50. onProgress runs on the thread reading the body, not the main thread.
     */
    private class ProgressInterceptor implements Interceptor {
        /**
         * Starts at the tmp length and grows with each read; mTotalLeftLength becomes the expected
         * total once the response arrives.
         */
        private long mTotalReaded = 0;
        private IHttpClientListener listener;
        private long mTotalLeftLength = 0;

        public ProgressInterceptor(long aleradyLength, IHttpClientListener listener) {
            mTotalReaded = aleradyLength;
            this.listener = listener;
        }

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            logs("intercept");
            final okhttp3.Response response = chain.proceed(chain.request());
            if (response.code() == 200) {
                mTotalReaded = 0;
            }
            mTotalLeftLength = response.body().contentLength();
            mTotalLeftLength+=mTotalReaded;
            return response.newBuilder().body(new ResponseBody() {
                @Override
                public MediaType contentType() {
                    return response.body().contentType();
                }

                @Override
                public long contentLength() {
                    return response.body().contentLength();
                }

                @Override
                public BufferedSource source() {
                    return Okio.buffer(new ForwardingSource(response.body().source()) {
                        @Override
                        public long read(Buffer sink, long byteCount) throws IOException {
                            long bytesRead = super.read(sink, byteCount);
                            mTotalReaded += bytesRead;
                            if (listener != null) {
                                listener.onProgress((int) (mTotalReaded * 1.0f / mTotalLeftLength * 100));
                                Log.v("Progress", "progress:" + (int) (mTotalReaded * 1.0f / mTotalLeftLength * 100));
                            }
                            return bytesRead;
                        }
                    });
                }
            }).build();
        }
    }


    private void logs(String log) {
        Log.v(TAG,log);
    }

    /**
     * The JSON body is read into the bean's response class. A parse error, like a network error,
     * reaches listener.onError on the main thread, and onSuccess is not called.
     */
    private <T> void parseResponse(Observable<Response<ResponseBody>> observable, final RequestBean requestBean, final IHttpClientListener<T> listener) {
        // The Gson adapter is looked up for the bean's response class; Exceptions.propagate wraps
        // checked read errors so they can leave map and reach onError.
        observable.map(new Func1<Response<ResponseBody>,T>() {
            @Override
            public T call(Response<ResponseBody> response) {
                Gson gson = new Gson();
                T result = null;
                try {
                    result = (T) gson.getAdapter(TypeToken.get(requestBean.getResponseClass()))
                            .read(gson.newJsonReader(response.body().charStream()));
                } catch (Exception e) {
                    e.printStackTrace();
                    throw Exceptions.propagate(e);
                }
                return result;
            }
        }).observeOn(AndroidSchedulers.mainThread())
                // 在IO线程中执行请求
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<T>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // The listener is called without a null check here, so a GET request needs
                        // a non-null listener.
                        listener.onError(e);
                    }

                    @Override
                    public void onNext(T o) {
                        listener.onSuccess(o);
                    }
                });
    }

    /**
     * For example "/data/x.bin" maps to "/data/x.bin.tmp"; writes go here until the rename.
     */
    private String tmpFilePath(String targetPath) {
        return targetPath+".tmp";
    }

    /**
     * Asks for an open-ended range from the current tmp length, or from byte 0 when no tmp file
     * exists.
     */
    private String configRangeHeader(File file) {
        if(file.exists()) {
            return "bytes="+ file.length()+"-";
        } else {
            return "bytes=0-";
        }
    }
}
