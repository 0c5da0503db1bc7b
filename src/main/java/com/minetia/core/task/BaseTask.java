/*
 * Keeps a task's status, progress and listener list, and passes status changes on to the
 * listeners. Subclasses set mStatus and mProgress and then call one of the notify methods.
 * addListener replays the current status to a listener that joins late, so that listener does not
 * miss an outcome that has already happened.
 */
package com.minetia.core.task;

import android.graphics.Bitmap;
import android.util.Log;

import com.minetia.core.http.IResponseBean;

import java.util.ArrayList;

public abstract class BaseTask implements ITask{
    
    protected int taskID;
    protected String Tag;
    protected final int Status_None = -1;
    protected final int Status_Error = 0;
    protected final int Status_Success = 1;
    protected final int Status_Running = 2;

    /**
     * Holds one of the four Status_ constants. It starts at Status_None, for which addListener
     * replays nothing.
     */
    protected int mStatus = Status_None;
    protected int mProgress = 0;

    protected IResponseBean mResponseBean;

    protected ArrayList<ITaskListener> listeners = new ArrayList<ITaskListener>();

    /**
     * A null listener is ignored and a duplicate is not added twice, but the replay below still
     * runs for a duplicate, so it receives the current state again. The status is read inside the
     * lock, and the callbacks run outside it, so a listener may call back into this task.
     */
    public void addListener(ITaskListener tListener) {
        if (tListener == null) {
            return;
        }
        int status;
        synchronized (listeners) {
            status = mStatus;
            if (!listeners.contains(tListener)) {
                listeners.add(tListener);
            }
        }
        if (status == Status_Error) {
            tListener.error(this);
        } else if (status == Status_Success) {
            tListener.success(this);
        } else if (status == Status_Running) {
            tListener.progress(this, mProgress);
        }

        Log.v("BaseTask", "addListener" + tListener.toString()
                + " task " + this.toString());
    }

    /**
     * Notification iterates over this copy, so a callback that calls addListener does not change
     * the list being iterated and cannot cause a ConcurrentModificationException.
     */
    private ArrayList<ITaskListener> snapshotListeners() {
        synchronized (listeners) {
            return new ArrayList<ITaskListener>(listeners);
        }
    }

    protected void notifyErrorToListener() {
        for (ITaskListener l : snapshotListeners()) {
            if (l != null) {
                l.error(this);
                Log.v("BaseTask", "notifyErrorToListener" + l.toString()
                        + " task " + this.toString());
            }

        }
    }

    protected void notifySuccessToListener() {
        for (ITaskListener l : snapshotListeners()) {
            if (l != null) {
                l.success(this);
            }
        }
    }

    protected void notifyProgressToListener() {
        for (ITaskListener l : snapshotListeners()) {
            if (l != null) {
                l.progress(this, mProgress);
            }

        }
    }

    protected void notifyStartToListener() {
        for (ITaskListener l : snapshotListeners()) {
            if (l != null) {
                l.start(this);
            }

        }
    }

    protected int getProgress() {
        return mProgress;
    }

    protected void setProgress(int progress) {
        this.mProgress = progress;
    }

    public Bitmap getTaskICON() {
        return null;
    };

    public int getTaskID() {
        return taskID;
    }

    protected void setTaskID(int taskID) {
        this.taskID = taskID;
    }

    public String getTag() {
        return Tag;
    }

    public void setTag(String tag) {
        Tag = tag;
    }

    public void setResponseBean(IResponseBean bean){
        this.mResponseBean = bean;
    }

    public IResponseBean getResponseBean(){
        return mResponseBean;
    }

    @Override
    public String toString() {
        return "taskID:"+taskID+"status:"+mStatus+"hashCode:"+hashCode();
    }

}
