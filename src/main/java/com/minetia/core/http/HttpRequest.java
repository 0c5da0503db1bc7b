/*
 * Runs HTTP requests described by a RequestBean and reports the outcome through HttpListener
 * callbacks, along two separate paths. The static httpRequest path blocks the calling thread. It
 * serves a cached body when allowed; otherwise it calls HttpUtil, parses the body with
 * analyzeData, caches successful bodies and retries failures through onFailed within the request's
 * needRequestTime budget. The instance request path on the singleton reads the caches and hands
 * the work to the first client registered by init. For downloads it checks the stored file's MD5
 * on a small thread pool and delivers that verdict on the main thread.
 */
package com.minetia.core.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.minetia.core.cache.GBCommonCache;
import com.minetia.core.cache.ICache;
import com.minetia.core.util.FileUtil;
import com.minetia.core.util.MD5Util;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP请求的封装类 使用同步方式阻塞线程访问
 */
public class HttpRequest {
    /**
     * Singleton holding the cache and client lists that init fills and that request and cancel
     * read; the static path uses none of its lists.
     */
    private static final HttpRequest INSTANCE = new HttpRequest();
    /**
     * Empty until init runs; request reads only the first entry that reports String support.
     */
    private final ArrayList<ICache> mCaches = new ArrayList<ICache>();
    /**
     * Tried in order by request and cancel; the first whose isAvaliable accepts the request
     * handles it.
     */
    private final ArrayList<IHttpClient> mClients = new ArrayList<IHttpClient>();
    /**
     * Used only to run FileChecker, so hashing a download happens off the thread that delivered
     * the client's success callback.
     */
    private final ExecutorService executors = Executors.newFixedThreadPool(3);
    /**
     * Bound to the main looper, so each FileChecker verdict, and the listener calls it triggers,
     * runs on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());


    /**
     * Created lazily by getCache and used only by the static path, separately from mCaches.
     */
    private static GBCommonCache mCache;
    private static String TAG = "HttpRequest";

    /**
     * Gets percentages from the static form-post path, and the client's int progress widened to
     * double from request.
     */
    public static interface HttpRequestListener {
        public void onProgress(double percent);
    }


    /**
     * Must run before getInstance().request or cancel, since both iterate lists that start empty.
     * Each call appends another cache and client, but request still uses only the first accepting
     * one of each.
     */
    public static void init(Context context) {
        INSTANCE.mCaches.add(GBCommonCache.get(new File(FileUtil.getCacheDirFile(context), "httpCache"), 1024 * 1024 * 5, 200));

        INSTANCE.mClients.add(new RetrofitHttpClient());

    }

    public static HttpRequest getInstance() {
        return INSTANCE;
    }

    /**
     * 异步请求 在新线程中执行请求
     */
    public static <T extends IResponseBean> Thread httpAsyncRequest(final RequestBean request, final HttpListener<T> httpListener) {
        // Starts a new thread per call rather than using the executor pool; the returned Thread
        // lets the caller interrupt the blocking request during retry sleeps.
        Thread mThread = new Thread() {
            public void run() {
                httpRequest(request, httpListener);
            }
        };
        mThread.start();

        return mThread;
    }


    /**
     * A non-static inner class, so code outside HttpRequest needs an enclosing instance to
     * construct it; request passes it to onException when a download fails its MD5 check.
     */
    public class FileInvalidException extends Exception {
        public FileInvalidException(String msg) {
            super(msg);
        }
    }


    /**
     * Hashes the file at mfilePath, compares the result with mMD5 and posts the verdict to the
     * main thread; each subclass decides what pass or fail means in isFileValid.
     */
    private abstract class FileChecker implements Runnable {


        private String mfilePath;
        private String mMD5;

        public FileChecker(String filePath, String MD5) {
            mfilePath = filePath;
            mMD5 = MD5;
        }


        @Override
        public void run() {
            try {
                InputStream input = new FileInputStream(mfilePath);
                String md5 = MD5Util.md5(input);


                // String.equals is exact, so the expected MD5 must have the same case and format
                // that MD5Util.md5 returns, or a correct file fails.
                if (!md5.equals(mMD5)) {
                    logs("校验失败 path:" + mfilePath + " 本地文件MD5:" + md5 + " 目标文件MD5:" + mMD5);
                    // Thrown only to reach the catch block, so a mismatch and a missing or
                    // unreadable file both end in isFileValid(false).
                    throw new Exception("file md5 not match!");
                } else {
                    logs("校验成功 path:" + mfilePath + " 本地文件MD5:" + md5 + " 目标文件MD5:" + mMD5);
                }

                // Posted rather than called directly, so isFileValid runs on the main looper and
                // not on the pool thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        isFileValid(true);
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        isFileValid(false);
                    }
                });

            }
        }

        public abstract void isFileValid(boolean isValid);
    }


    /**
     * The cast binds the call to the HttpListener overload, which still recognises HttpListenerX
     * and calls onSuccessFromCache on cache hits.
     */
    public static <T extends IResponseBean> void httpRequest(final RequestBean request, final HttpListenerX<T> httpListenerX, final HttpRequestListener figureListener) {
        HttpRequest.httpRequest(request, (HttpListener<T>) httpListenerX, figureListener);
    }

    public static <T extends IResponseBean> void httpRequest(final RequestBean request, final HttpListener<T> httpListener) {
        HttpRequest.httpRequest(request, httpListener, null);

    }

    public static <T extends IResponseBean> void httpRequest(final RequestBean request, final HttpListenerX<T> httpListenerX) {
        HttpRequest.httpRequest(request, httpListenerX, null);
    }

    /**
     * Unlike the static path, this hands the network work to a registered IHttpClient and reports
     * through that client's callbacks. It reads the cache but never writes it, does no retrying,
     * and gets an already typed response from the client.
     */
    public <T extends IResponseBean> void request(final RequestBean request, final HttpListener<T> httpListener, final HttpRequestListener requestListener) {
        if (httpListener != null) {
            httpListener.onDoBeforeRequest(request);
        }
        //请求时间若为0，则进行第一次请求 该请求一定要进行
        if (request.getNeedRequestTime() == 0 || request.getRequestTime() == 0) {
            request.setNeedRequestTime(request.getRequestTime());
        }
        logs("请求Url:" + request.getUrl() + "\t请求体body:" + request.getData());

        if (request.isCache() && !request.isRefreshCache()) {
            String response = null;
            // The break follows the first String-capable cache even when it misses, so later
            // caches are never consulted.
            for (ICache cache : mCaches) {
                if (cache.isAvaliable(String.class)) {
                    response = cache.getValue(String.class, request.getCacheKey());
                    break;
                }
            }
            if (response != null) {
                IResponseBean responseBean = analyzeData(response, request.getResponseClass());
                logs("(缓存)请求成功Url:" + request.getUrl() + " 结果为成功:" + responseBean);

                // HttpListenerX listeners learn that the result came from the cache; plain
                // listeners get an ordinary onSuccess.
                if (httpListener != null && HttpListenerX.class.isInstance(httpListener)) {
                    HttpListenerX<T> httpListenerX = (HttpListenerX<T>) httpListener;
                    httpListenerX.onSuccessFromCache(request, (T) responseBean);
                } else if (httpListener != null) {
                    httpListener.onSuccess(request, (T) responseBean);
                }
                return;
            }
        }


        // If no client accepts the request, the loop ends without a result callback; the listener
        // sees only onDoBeforeRequest.
        for (IHttpClient client : mClients) {
            if (client.isAvaliable(request)) {
                client.execute(request, new IHttpClientListener<T>() {
                    @Override
                    public void onError(final Throwable e) {
                        if (httpListener != null) {
                            httpListener.onException(request, (Exception) e);
                        }
                    }

                    @Override
                    public void onProgress(final int progress) {
                        if (requestListener != null) {
                            requestListener.onProgress(progress);
                        }
                    }

                    @Override
                    public void onSuccess(final T response) {
                        // A GET_FILE result carrying an expected MD5 in paramInfos is held back
                        // until FileChecker has checked the stored file; without that entry it is
                        // reported at once.
                        if (request.getHttpMethod() == RequestBean.HttpMethod.GET_FILE) {
                            final String filePath = (String) request.getParamInfos().get("KEY_REQUEST_RESPONSE_STOREPATH");
                            final String md5 = (String) request.getParamInfos().get("KEY_REQUEST_RESPONSE_MD5_VAILD");
                            if (md5 != null) {
                                executors.execute(new FileChecker(filePath, md5) {
                                    @Override
                                    public void isFileValid(boolean isValid) {
                                        if (isValid) {
                                            if (httpListener != null) {
                                                httpListener.onSuccess(request, response);
                                            }
                                        } else {
                                            if (httpListener != null) {
                                                // The bad download is removed before the exception
                                                // is reported, so the store path no longer holds it
                                                // when onException runs.
                                                new File(filePath).delete(); //删除目标文件
                                                httpListener.onException(request, new FileInvalidException("文件错误"));
                                            }
                                        }
                                    }
                                });

                                // Returns so the onSuccess below is skipped; the FileChecker
                                // verdict sends the only outcome callback.
                                return;
                            }
                        }

                        if (httpListener != null) {
                            httpListener.onSuccess(request, response);
                        }
                    }
                });
                // Only the first accepting client executes the request.
                break;
            }
        }
    }

    /**
     * Asks each accepting client in turn to stop the request and returns true at the first that
     * does. It returns false when none accepts or none stops it.
     */
    public boolean cancel(RequestBean request) {
        for (IHttpClient client : mClients) {
            if (client.isAvaliable(request) && client.stop(request)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blocks through the whole exchange, including retries and backoff sleeps, because onFailed
     * re-enters this method recursively; each retry repeats onDoBeforeRequest and the cache
     * lookup.
     */
    public static <T extends IResponseBean> void httpRequest(final RequestBean request, final HttpListener<T> httpListener, final HttpRequestListener requestListener) {
        if (httpListener != null) {
            httpListener.onDoBeforeRequest(request);
        }
        //请求时间若为0，则进行第一次请求 该请求一定要进行
        if (request.getNeedRequestTime() == 0 || request.getRequestTime() == 0) {
            // Example: requestTime 3 with needRequestTime 0 gives a budget of 3. A budget already
            // counting down, say 2, is kept because both values are non-zero, which lets retries
            // keep their progress.
            request.setNeedRequestTime(request.getRequestTime());
        }
        logs("请求Url:" + request.getUrl() + "\t请求体body:" + request.getData());
        if (request.isCache() && !request.isRefreshCache()) {
            // Reads through the static mCache from getCache, not through the caches registered by
            // init.
            String response = getResponseFromCache(request);
            if (response != null) {
                IResponseBean responseBean = analyzeData(response, request.getResponseClass());
                logs("(缓存)请求成功Url:" + request.getUrl() + " 结果为成功:" + responseBean);

                if (HttpListenerX.class.isInstance(httpListener)) {
                    HttpListenerX<T> httpListenerX = (HttpListenerX<T>) httpListener;
                    httpListenerX.onSuccessFromCache(request, (T) responseBean);
                } else if (httpListener != null) {
                    httpListener.onSuccess(request, (T) responseBean);
                }
                return;
            }
        }


        int errorCode;
        HttpUtil util = new HttpUtil();
        if (request.getHttpMethod() == RequestBean.HttpMethod.POST) {
            logs("请求体方式:POST");
            HashMap<String, Object> paramInfos = new HashMap<String, Object>();
            paramInfos.put("KEY_REQUEST_CONTENT_URL", request.getUrl());
            paramInfos.put("KEY_REQUEST_TIME_OUT", request.getTimeout());
            paramInfos.put("KEY_REQUEST_CONTENT_TYPE", request.getAppType());
            paramInfos.put("KEY_REQUEST_DATA", request.getData());
            // A RequestFileBean also passes its file path under the store-path key.
            if (request instanceof RequestFileBean) {
                logs("\nPOST->下载");
                paramInfos.put("KEY_REQUEST_RESPONSE_STOREPATH", ((RequestFileBean) request).getFilePath());
            } else {
                logs("\nPOST->常规");
            }
            errorCode = util.httpPost(paramInfos);
        } else if (request.getHttpMethod() == RequestBean.HttpMethod.POST_FORM_WITH_PROGRESS || request.getHttpMethod() == RequestBean.HttpMethod.POST_FORM) {
            logs("请求体方式:POST_FORM_WITH_PROGRESS");
            HashMap<String, Object> paramInfos = new HashMap<String, Object>();
            paramInfos.put("KEY_REQUEST_CONTENT_URL", request.getUrl());
            paramInfos.put("KEY_REQUEST_TIME_OUT", request.getTimeout());
            paramInfos.put("KEY_REQUEST_DATA", request.getData());
            paramInfos.put("KEY_REQUEST_FORM_UPLOADS", request.getUploadNodes());


            errorCode = util.httpFormPostFileWithProgress(paramInfos, new HttpUtil.httpUtilListener() {
                @Override
                public void onProgress(double percernt) {
                    if (requestListener != null) {
                        requestListener.onProgress(percernt);
                    }
                }
            });
        } else {
            // Every other method, GET_FILE included, goes through httpGet; this path makes no MD5
            // check.
            HashMap<String, Object> paramInfos = new HashMap<String, Object>();
            paramInfos.put("KEY_REQUEST_CONTENT_URL", request.getUrl());
            paramInfos.put("KEY_REQUEST_TIME_OUT", request.getTimeout());
            logs("请求体方式:GET");
            if (request instanceof RequestFileBean) {
                paramInfos.put("KEY_REQUEST_RESPONSE_STOREPATH", ((RequestFileBean) request).getFilePath());
            }
            errorCode = util.httpGet(paramInfos);
        }


        // Code 0 leads to parsing; 1 to onConnectError with the HTTP status; 2 to onException; 3
        // to onTimeOut or onException, by exception type. Codes 1 to 3 first pass through onFailed
        // for a retry, and any other value matches no branch, so no callback fires.
        if (errorCode == 0) {
            // http请求成功
            request.setNeedRequestTime(request.getRequestTime());
            // 取解析类型，拿到解析类 [分析Response]
            IResponseBean responseBean = analyzeData(util.getResponseStr(), request.getResponseClass());
            // 成功
            if (responseBean == null) {
                // analyzeData yields null when Gson returns null, as for a null body, or when the
                // bean cannot be instantiated.
                if (httpListener != null) {
                    logs(request.getUrl() + "请求成功,结果无法解析");
                    httpListener.onException(request, new Exception("empty or unparseable response"));
                }
            } else if (responseBean.isSuccess()) {
                if (httpListener != null) {
                    logs("请求成功Url:" + request.getUrl() + " 结果为成功:" + responseBean);
                    httpListener.onSuccess(request, (T) responseBean);
                    // The raw body, not the parsed bean, is cached, and only for an isSuccess
                    // result with a listener present; a later cache hit is parsed again by
                    // analyzeData.
                    if (request.isCache()) {
                        logs("本次请求结果会进行缓存");
                        putResponseToCache(request, util.getResponseStr());
                    }
                }
            } else {
                if (httpListener != null) {
                    logs(request.getUrl() + "请求成功,结果为失败:" + responseBean.getErrorCode() + responseBean.getErrorMessage());
                    httpListener.onError(request, (T) responseBean);
                }
            }
        } else if (errorCode == 1) {
            // A true result means onFailed has already re-run the request and that attempt reports
            // for itself. Example: a budget of 3 allows three attempts, and after the third
            // failure the budget drops from 1 to 0.
            if (!onFailed(request, httpListener)) {
                // 超出处理范围
                request.setNeedRequestTime(request.getNeedRequestTime() - 1);
                request.addFailedTime();
                if (httpListener != null) {
                    logs(request.getUrl() + "连接错误,statusCode: " + util.getStatus());
                    httpListener.onConnectError(request, util.getStatus());
                }
            }

        } else if (errorCode == 2) {
            if (!onFailed(request, httpListener)) {
                // 超出处理范围
                request.setNeedRequestTime(request.getNeedRequestTime() - 1);
                request.addFailedTime();
                if (httpListener != null) {
                    logs(request.getUrl() + "请求异常:" + util.getE());
                    httpListener.onException(request, util.getE());
                }
            }
        } else if (errorCode == 3) {
            if (!onFailed(request, httpListener)) {
                // 超出处理范围
                request.setNeedRequestTime(request.getNeedRequestTime() - 1);
                request.addFailedTime();
                if (httpListener != null) {
                    // Only a SocketTimeoutException counts as a timeout; other code-3 exceptions
                    // go to onException.
                    if (util.getE() instanceof SocketTimeoutException) {
                        logs(request.getUrl() + "请求超时:" + util.getE());
                        httpListener.onTimeOut(request, util.getE());
                    } else {
                        logs(request.getUrl() + "请求异常:" + util.getE());
                        httpListener.onException(request, util.getE());
                    }
                }
            }
        }

    }

    /**
     * Retries recursively through the two-argument httpRequest, so a retry drops the caller's
     * progress listener and adds stack depth on the same thread. Budgets above 1 retry at once
     * without sleeping, and any budget other than -1 that is not above 1 returns false.
     */
    protected static <T extends IResponseBean> boolean onFailed(final RequestBean request, final HttpListener<T> httpListener) {
        // A budget of -1 retries until the thread is interrupted; only then are the error callbacks reached.
        if (request.getNeedRequestTime() == -1) {
            // 无限请求
            request.addFailedTime();
            long time;
            // Example: the backoff grows one second per recorded failure up to one minute, so
            // failedTime 3 sleeps 3000 ms and failedTime 75 sleeps 60000 ms.
            if (request.getFailedTime() < 60) {
                time = request.getFailedTime() * 1000;
            } else {
                time = 1000 * 60;
            }
            try {
                Thread.sleep(time);
            } catch (InterruptedException e) {
                // An interrupt keeps the thread's interrupt flag set and ends the retrying.
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return false;
            }
            httpRequest(request, httpListener);
            return true;
        } else if (request.getNeedRequestTime() > 1) {
            // 剩余请求次数递减
            request.setNeedRequestTime(request.getNeedRequestTime() - 1);
            httpRequest(request, httpListener);
            return true;
        }
        return false;
    }

    /**
     * 解析json数据
     */
    @SuppressWarnings("unchecked")
    protected static <T extends IResponseBean> T analyzeData(String str, Class<?> clazz) {
        // The requested class picks the handling: file and string beans wrap the raw text and need
        // a newInstance-reachable no-argument constructor, yielding null when that fails; other
        // classes are parsed as JSON.
        if (FileResponseBean.class.isAssignableFrom(clazz)) {
            Object object = null;
            try {
                // Boolean.valueOf is true only for the text true in any letter case, so "TRUE"
                // marks success while "ok", "1" or null do not.
                object = clazz.newInstance();
                ((FileResponseBean) object).setSuccess(Boolean.valueOf(str));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return (T) object;
        } else if (StringResponseBean.class.isAssignableFrom(clazz)) {
            Object object = null;
            try {
                // The body is stored unparsed, so any text, even an empty string, gives a bean
                // once instantiation succeeds.
                object = clazz.newInstance();
                ((StringResponseBean) object).setResponseData(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return (T) object;
        } else {
            Gson gson = new Gson();
            IResponseBean object = null;
            try {
                object = (T) gson.fromJson(str, clazz);
            } catch (Exception e) {
                try {
                    // On malformed JSON a default-constructed bean replaces null, so the caller's
                    // isSuccess check judges that bean's default state instead of reporting the
                    // body as unparseable.
                    object = (T) clazz.newInstance();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            return (T) object;
        }
    }

    public static boolean isAtHome() {
        HttpUtil util = new HttpUtil();
        return util.isAtHome();
    }

    /**
     * Built from the first request's context; once mCache is set, later contexts are ignored.
     */
    private static GBCommonCache getCache(Context context) {
        if (mCache == null) {
            mCache = GBCommonCache.get(new File(FileUtil.getCacheDirFile(context), "httpCache"), 1024 * 1024 * 5, 200);
        }
        return mCache;
    }

    /**
     * Stored under the request's cache key for its cache validity time.
     */
    private static void putResponseToCache(RequestBean request, String response) {
        getCache(request.getContext()).put(request.getCacheKey(), response, request.getCacheVaildTime());
    }

    private static String getResponseFromCache(RequestBean request) {
        return getCache(request.getContext()).getAsString(request.getCacheKey());
    }

    /**
     * True whenever a string is stored under the request's cache key, regardless of isCache or
     * isRefreshCache.
     */
    public static boolean hasCache(RequestBean request) {
        if (getResponseFromCache(request) != null) {
            return true;
        }

        return false;
    }

    /**
     * While this stays false, logs does nothing; when it is true, URLs and request bodies go to
     * the verbose log.
     */
    private static boolean debug = false;

    private static void logs(String msg) {
        if (debug) {
            Log.v(TAG, msg);
        }
    }
}
