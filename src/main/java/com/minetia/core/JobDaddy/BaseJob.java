/*
 * Gives jobs a shared listener registry and status tracking. Subclasses set mStatus and mProgress,
 * then call the notify methods, which deliver start, progress, success or error callbacks to every
 * registered ITaskListener. A listener added late is first told the current state, so it does not
 * miss a result that came before it registered. Task id, tag and response bean are plain stored
 * values.
 */
package com.minetia.core.JobDaddy;

import android.graphics.Bitmap;
import android.util.Log;

import com.minetia.core.http.IResponseBean;
import com.minetia.core.task.ITask;
import com.minetia.core.task.ITaskListener;

import java.util.ArrayList;

public abstract class BaseJob implements ITask,KittyJob{
	private static final long serialVersionUID = -2113L;
	/**
	 * Transient, so it is left out when the job is serialized and is null after reading back;
	 * getListeners rebuilds it on demand.
	 */
	protected transient ArrayList<ITaskListener> listeners;
	protected IResponseBean mResponseBean;
	//任务里的进度
	protected int mProgress = 0;
    //任务的状态
	protected final int Status_None = -1;
	protected final int Status_Error = 0;
	protected final int Status_Success = 1;
	protected final int Status_Running = 2;

	protected int mStatus = Status_None;
	protected String Tag;

	private synchronized ArrayList<ITaskListener> getListeners()
	{
		if(listeners == null)
		{
			listeners = new ArrayList<ITaskListener>();
		}
		return listeners;
	}

	/**
	 * The notify methods loop over this copy, so a listener that registers another during a
	 * callback does not disturb the loop.
	 */
	private synchronized ArrayList<ITaskListener> copyListeners()
	{
		return new ArrayList<ITaskListener>(getListeners());
	}
	@Override
	public void addListener(ITaskListener taskListener) {
		if(taskListener == null)
		{
			return;
		}
		// The current state is replayed to the newcomer before it is registered: a job at
		// Status_Running with mProgress 40 calls progress(this, 40) on it right away.
		if(mStatus == Status_Error)
		{
			taskListener.error(this);
		}else if(mStatus == Status_Success)
		{
			taskListener.success(this);
		}else if(mStatus == Status_Running)
		{
			taskListener.progress(this, mProgress);
		}
		synchronized (this) {
			// contains uses equals, so a listener already registered is not added twice, though it
			// still receives the replay above.
			if(!getListeners().contains(taskListener))
			{
			    getListeners().add(taskListener);
			}
		}
        Log.v("BaseTask", "addListener" + taskListener.toString() + " task "
                + this.toString());
	}

	protected void notifyErrorToListener()
	{
        for (ITaskListener taskListener : copyListeners()) {
			if (taskListener != null)
            {
				taskListener.error(this);
				Log.v("BaseTask", "notifyErrorToListener"
						+ taskListener.toString() + " task " + this.toString());
			}
        }
	}
	protected void notifySuccessToListener()
	{
        for (ITaskListener taskListener : copyListeners()) {
            if (taskListener != null) {
                taskListener.success(this);
            }
		}
    }

	protected void notifyProgressToListener()
	{
        for (ITaskListener taskListener : copyListeners()) {
            if (taskListener != null) {
                taskListener.progress(this, mProgress);
			}
        }
	}

	protected void notifyStartToListener()
	{
        for (ITaskListener taskListener : copyListeners()) {
			if (taskListener != null) {
				taskListener.start(this);
			}
		}
	}
	protected int getProgress() {
		return mProgress;
	}
	
	protected void setProgress(int progress) {
		this.mProgress = progress;
	}
	protected int taskID;
	@Override
	public int getTaskID() {
		return taskID;
	}
	protected void setTaskID(int id)
	{
		this.taskID = id;
	}
	@Override
	public void setResponseBean(IResponseBean response) {
		mResponseBean = response;
	}
	@Override
	public IResponseBean getResponseBean() {
		return mResponseBean;
	}
	@Override
	public void setTag(String tag) {
		Tag = tag;
	}
	@Override
	public String getTag() {
		return Tag;
	}
	@Override
	public String toString() {
		// Values run together without separators, e.g. "taskID:3status:1hashCode:" followed by the
		// hash.
		return "taskID:" + taskID + "status:" + mStatus + "hashCode:" + hashCode();
	}
	@Override
	public Bitmap getTaskICON() {
		// Base jobs have no icon.
		return null;
	}
}
