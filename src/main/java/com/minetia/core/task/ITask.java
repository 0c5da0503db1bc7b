/*
 * Task contract: started with a context and a numeric id, observed through listeners, tagged, and
 * holding a response bean, an icon and a type.
 */
package com.minetia.core.task;

import android.content.Context;
import android.graphics.Bitmap;

import com.minetia.core.http.IResponseBean;

public interface ITask {

    int startTask(Context context, int taskID);

    void addListener(ITaskListener listener);

    int getTaskID();

    void setTag(String tag);

    String getTag();

    void setResponseBean(IResponseBean bean);

    IResponseBean getResponseBean();

    Bitmap getTaskICON();

    ITaskType getTaskType();
}
