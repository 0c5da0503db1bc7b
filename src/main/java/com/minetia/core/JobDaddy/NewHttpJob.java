/*
 * Runs one HTTP request as a job and reports its outcome through the inherited status field and
 * listener notifications. startTask hands the stored RequestBean to the shared HttpRequest
 * instance with two callbacks. The before-request callback reports start, and progress marks the
 * job running. Success sets the done status, while timeout, error, exception and connect failures
 * all set the error status that isDone reads.
 */
package com.minetia.core.JobDaddy;

import android.content.Context;

import com.minetia.core.http.HttpListener;
import com.minetia.core.http.HttpRequest;
import com.minetia.core.http.IResponseBean;
import com.minetia.core.http.RequestBean;
import com.minetia.core.task.ITaskType;

public class NewHttpJob extends BaseJob {

    private static final long serialVersionUID = -2124l;
    /**
     * The request this job sends; set once in the constructor and passed to HttpRequest on each
     * startTask call.
     */
    private RequestBean requestBean;

    public NewHttpJob(RequestBean bean) {
        this.requestBean = bean;
    }

    @Override
    public void reset() {

    }

    @Override
    public boolean isDone() {
        // 1: done, 0: error, 2: running
        return mStatus == 1;
    }

    @Override
    public ITaskType getTaskType() {
        return ITaskType.ITask_HttpTask;
    }

    public void run() {
        // Starts with no Context and task id 0, so the job's task id becomes 0.
        startTask(null, 0);
    }

    @Override
    public int getJobType() {
        return 0;
    }

    @Override
    public Object getTagObj() {
        return null;
    }

    @Override
    public void setTagObj(Object obj) {

    }

    @Override
    public int startTask(Context context, int taskID) {
        // The id is stored before the request is issued, so it is already in place when the first
        // callback fires.
        setTaskID(taskID);
        HttpRequest.getInstance().request(requestBean, new HttpListener<IResponseBean>() {
            @Override
            public void onDoBeforeRequest(RequestBean requestBean) {
                notifyStartToListener();
            }

            @Override
            public void onSuccess(RequestBean requestBean, IResponseBean iResponseBean) {
                mStatus = 1;
                notifySuccessToListener();
            }

            @Override
            public void onTimeOut(RequestBean requestBean, Exception e) {
                mStatus = 0;
                notifyErrorToListener();
            }

            @Override
            public void onError(RequestBean requestBean, IResponseBean iResponseBean) {
                mStatus = 0;
                notifyErrorToListener();
            }

            @Override
            public void onException(RequestBean requestBean, Exception e) {
                mStatus = 0;
                notifyErrorToListener();
            }

            @Override
            public void onConnectError(RequestBean requestBean, int statusCode) {
                mStatus = 0;
                notifyErrorToListener();
            }
        }, new HttpRequest.HttpRequestListener() {
            @Override
            public void onProgress(double progress) {
                // Progress arrives as a fraction: 0.457 gives 45.7, which the int cast truncates
                // to 45.
                setProgress((int)(100 * progress));
                mStatus = 2;
                notifyProgressToListener();
            }
        });
        // Always returns 0 right away; the request's result arrives later through the callbacks
        // above, not through this value.
        return 0;
    }
}
