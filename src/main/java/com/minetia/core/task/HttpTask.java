/*
 * Runs one HTTP request as a task. startTask starts a worker thread that calls
 * HttpRequest.httpRequest, and it holds the calling thread until one of the request callbacks
 * reports an outcome. Each callback records the result in a shared httpTaskLoopTurner, sets the
 * inherited mStatus and notifies the task's listeners. startTask then returns 0 for success, or -1
 * for a timeout, error, exception or connection error.
 */
package com.minetia.core.task;

import android.content.Context;
import android.util.Log;

import com.minetia.core.http.HttpListener;
import com.minetia.core.http.HttpRequest;
import com.minetia.core.http.IResponseBean;
import com.minetia.core.http.RequestBean;

public class HttpTask extends BaseTask {

    private RequestBean requestBean;
    public static final String TAG = "Core_HttpTask";

    public HttpTask(RequestBean requestBean) {
        setRequestBean(requestBean);
    }

    @Override
    public ITaskType getTaskType() {
        return ITaskType.ITask_HttpTask;
    }

    @Override
    public int startTask(Context context, final int taskID) {
        Log.v(TAG, "开始任务,此任务ID为:" + taskID);
        setTaskID(taskID);
        // The turner is the only state shared between this thread and the request thread, and a
        // fresh one per call means each startTask waits on its own request.
        final httpTaskLoopTurner turner = new httpTaskLoopTurner();
        // This loop busy-waits with no sleep and ends only when a callback sets isShouldLoop to
        // false, so the calling thread stays here until the request reports an outcome.
        while (turner.isShouldLoop) {
            // isDo is set before the thread starts, so later passes through the loop skip this
            // branch and exactly one request thread is launched per call.
            if (!turner.isDo) {
                turner.isDo = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HttpRequest.httpRequest(requestBean,
                                new HttpListener<IResponseBean>() {

                                    @Override
                                    public void onDoBeforeRequest(
                                            RequestBean requestBean) {
                                        notifyStartToListener();
                                    }

                                    @Override
                                    public void onSuccess(
                                            RequestBean requestBean,
                                            IResponseBean response) {
                                        Log.v(TAG, "此任务成功 ID为:" + taskID);
                                        turner.status = 0;
                                        turner.isShouldLoop = false;
                                        // mStatus is set before notifying, so listeners that read
                                        // the status, and listeners added later through
                                        // addListener, see Status_Success.
                                        mStatus = Status_Success;
                                        notifySuccessToListener();
                                    }

                                    @Override
                                    public void onTimeOut(
                                            RequestBean requestBean,
                                            Exception t) {
                                        Log.v(TAG, "此任务超时 ID为:" + taskID);
                                        // status is written before isShouldLoop is cleared; in the
                                        // other order the loop could exit and return the initial 0
                                        // instead of -1. Each failure callback keeps the same
                                        // order.
                                        turner.status = -1;
                                        turner.isShouldLoop = false;
                                        mStatus = Status_Error;
                                        notifyErrorToListener();
                                    }

                                    @Override
                                    public void onError(RequestBean requestBean,
                                            IResponseBean response) {
                                        Log.v(TAG, "此任务错误 ID为:" + taskID);
                                        // Only this failure path stores the server's response,
                                        // where listeners can read it through getResponseBean.
                                        // Timeouts, exceptions and connection errors leave
                                        // whatever bean was set before.
                                        setResponseBean(response);
                                        turner.status = -1;
                                        turner.isShouldLoop = false;
                                        mStatus = Status_Error;
                                        notifyErrorToListener();
                                    }

                                    @Override
                                    public void onException(
                                            RequestBean requestBean,
                                            Exception t) {
                                        Log.v(TAG, "此任务异常 ID为:" + taskID);
                                        turner.status = -1;
                                        turner.isShouldLoop = false;
                                        mStatus = Status_Error;
                                        notifyErrorToListener();
                                    }

                                    @Override
                                    public void onConnectError(
                                            RequestBean requestBean,
                                            int erroeCode) {
                                        Log.v(TAG, "此任务连接错误 ID为:" + taskID);
                                        turner.status = -1;
                                        turner.isShouldLoop = false;
                                        mStatus = Status_Error;
                                        notifyErrorToListener();
                                    }
                                }, new HttpRequest.HttpRequestListener() {

                                    @Override
                                    public void onProgress(double progress) {
                                        // The value is scaled by 100 and truncated by the cast, so
                                        // 0.456 becomes 45.6 and then 45. Marking the task as
                                        // running means a listener added now has this progress
                                        // replayed to it.
                                        setProgress((int) (progress * 100));
                                        mStatus = Status_Running;
                                        notifyProgressToListener();
                                    }
                                });
                    }
                }).start();
            }
        }
        return turner.status;
    }

    // 标志由请求线程写入，由startTask中的循环读取
    private class httpTaskLoopTurner {
        volatile boolean isDo = false;
        volatile boolean isShouldLoop = true;

        volatile int status = 0;
    }

    public RequestBean getRequestBean() {
        return requestBean;
    }

    public void setRequestBean(RequestBean requestBean) {
        this.requestBean = requestBean;
    }

}
