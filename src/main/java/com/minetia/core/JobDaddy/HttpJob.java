/*
 * Runs one HTTP request as a job. startTask hands the RequestBean to HttpRequest on a new thread
 * and holds the calling thread until one of the request callbacks reports an outcome. Those
 * callbacks update the status, progress and response bean inherited from BaseJob, notify the job's
 * listeners, and clear the loop flag shared through a small HttpTaskLoopTurner holder. run, the
 * KittyJob entry point used by JobDaddy, calls startTask, so a pool thread stays occupied for the
 * whole request.
 */
package com.minetia.core.JobDaddy;

import android.content.Context;
import android.util.Log;

import com.minetia.core.http.HttpListener;
import com.minetia.core.http.HttpRequest;
import com.minetia.core.http.IResponseBean;
import com.minetia.core.http.RequestBean;
import com.minetia.core.task.ITaskType;

public class HttpJob extends BaseJob {

    private static final long serialVersionUID = -2114L;
    private RequestBean requestBean;
    public static final String TAG = "Core_HttpTask";

    public HttpJob(RequestBean requestBean) {
        super();
        this.setRequestBean(requestBean);
    }

    @Override
    public ITaskType getTaskType() {
        return ITaskType.ITask_HttpTask;
    }

    /**
     * Returns 0 when the request succeeded and -1 after a timeout, error, exception or connection
     * error.
     */
    @Override
    public int startTask(Context context, int taskID) {

        Log.v(TAG, "开始任务,此任务ID为:" + taskID);

        this.setTaskID(taskID);
        // Holder shared by the calling thread and the request callbacks; locals captured by the
        // anonymous classes must be final, so the changing flags live in this object.
        final HttpTaskLoopTurner turner = new HttpTaskLoopTurner();

        // Spins until a callback clears isShouldLoop; if no callback ever fires, this call does
        // not return.
        while (turner.isShouldLoop) {
            // isDo makes the request thread start only on the first pass through the loop.
            if (turner.isDo == false) {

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
                                            IResponseBean result) {
                                        Log.v(TAG, "此任务成功 ID为:" + taskID);
                                        // status is written before the volatile isShouldLoop, so
                                        // the waiting thread, which reads isShouldLoop first, also
                                        // sees the new status; the failure callbacks keep the same
                                        // order.
                                        turner.status = 0;
                                        turner.isShouldLoop = false;
                                        mStatus = Status_Success;
                                        notifySuccessToListener();

                                    }

                                    @Override
                                    public void onTimeOut(
                                            RequestBean requestBean,
                                            Exception e) {
                                        Log.v(TAG, "此任务超时 ID为:" + taskID);
                                        turner.status = -1;
                                        turner.isShouldLoop = false;
                                        mStatus = Status_Error;
                                        notifyErrorToListener();
                                    }

                                    @Override
                                    public void onError(
                                            RequestBean requestBean,
                                            IResponseBean result) {
                                        Log.v(TAG, "此任务错误 ID为:" + taskID);
                                        // Only the error path keeps the server's response on the
                                        // job, readable afterwards through getResponseBean.
                                        setResponseBean(result);
                                        turner.status = -1;
                                        turner.isShouldLoop = false;
                                        mStatus = Status_Error;
                                        notifyErrorToListener();
                                    }

                                    @Override
                                    public void onException(
                                            RequestBean requestBean,
                                            Exception error) {

                                        Log.v(TAG, "此任务异常 ID为:" + taskID);
                                        turner.status = -1;
                                        turner.isShouldLoop = false;
                                        mStatus = Status_Error;
                                        notifyErrorToListener();
                                    }

                                    @Override
                                    public void onConnectError(
                                            RequestBean requestBean, int code) {

                                        Log.v(TAG, "此任务连接错误 ID为:" + taskID);
                                        turner.status = -1;
                                        turner.isShouldLoop = false;
                                        mStatus = Status_Error;
                                        notifyErrorToListener();
                                    }
                                },
                                new HttpRequest.HttpRequestListener() {
                                    @Override
                                    public void onProgress(double rate) {
                                        // rate is a fraction scaled to a whole percent and
                                        // truncated: 0.425 gives 42, 1.0 gives 100.
                                        int r = (int) ((double) 100 * rate);
                                        setProgress(r);
                                        mStatus = Status_Running;
                                        notifyProgressToListener();
                                    }
                                });

                    }
                }).start();

                turner.isDo = true;
            }

        }

        return turner.status;
    }

    private class HttpTaskLoopTurner {
        boolean isDo = false;
        /**
         * Volatile because it is written on the request thread and polled on the calling thread.
         */
        volatile boolean isShouldLoop = true;
        /**
         * 0 for success, -1 for any failure; startTask returns this value.
         */
        int status = 0;
    }


    public RequestBean getRequestBean() {
        return requestBean;
    }

    public void setRequestBean(RequestBean requestBean) {
        this.requestBean = requestBean;
    }

    /**
     *         下面的为JobDaddy 要求实现的接口抽象方法
     */
    @Override
    public boolean isDone() {
        // Only a success counts as done; JobDaddy drops a finished job from its lists only when
        // this is true.
        return mStatus == Status_Success;
    }

    @Override
    public void run() {
        // No context is given, and the task id is set to 0 each time the job runs this way.
        startTask(null, 0);
    }

    @Override
    public int getJobType() {
        return 0;
    }

    @Override
    public void reset() {

    }

    @Override
    public void setTagObj(Object object) {

    }

    @Override
    public Object getTagObj() {
        return null;
    }
}
