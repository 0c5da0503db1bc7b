/*
 * Static front end for tasks that TaskService runs. Tasks are registered in the
 * TaskService.TaskManagerUtil singleton, which is obtained through the application context. Add,
 * remove and reload requests reach the service as startService intents that carry the task ID
 * under a key naming the action. A separate static list, guarded by mLock, holds task listeners.
 */
package com.minetia.core.task;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * 任务管理类：负责任务的添加，删除，重载，以及任务监听器列表的管理
 * 
 * Task的更新放在TaskService中来更新
 */
@Deprecated
public class TaskManager {
    private static ArrayList<ITaskListener> taskListeners;
    private static ITaskListener defaultTaskListener;

    private static final String TAG = "Core_TaskManager";

    /**
     * Guards the creation, change and clearing of taskListeners; getTaskListeners does not take
     * this lock.
     */
    public static final Object mLock = new Object();

    public static void setDefaultTaskListener(ITaskListener tTaskListener) {
        defaultTaskListener = tTaskListener;
    }

    public static ITaskListener getDefaultTaskListener() {
        return defaultTaskListener;
    }

    public static ArrayList<ITask> getTasks(Context context) {
        ArrayList<ITask> list = new ArrayList<ITask>();
        // The loop walks runningTaskList by index, and keyAt followed by get(key) returns the
        // tasks in ascending ID order, the order SparseArray keeps its keys in.
        SparseArray<ITask> listArray = TaskService.TaskManagerUtil.getInstance(
                context.getApplicationContext()).runningTaskList;
        for (int i = 0; i < listArray.size(); i++) {
            int key = listArray.keyAt(i);
            // 获取key所对应的值
            list.add(listArray.get(key));
        }
        Log.v(TAG, "获取正在执行的队伍列表:" + list);
        return list;
    }

    /**
     * 说明 :添加一个Task的状态修改监听器
     * 
     * @param tListener
     */
    public static void addTaskListener(ITaskListener tListener) {
        synchronized (mLock) {
            if (taskListeners == null) {
                taskListeners = new ArrayList<ITaskListener>();
            }
            if (!taskListeners.contains(tListener)) {
                taskListeners.add(tListener);
            }
        }
    }

    /**
     * Returns the live list, not a copy. It is null before the first addTaskListener call and
     * after clearListeners.
     */
    public static ArrayList<ITaskListener> getTaskListeners() {
        return taskListeners;
    }

    public static void removeListener(ITaskListener tListener) {
        synchronized (mLock) {
            if (taskListeners != null) {
                taskListeners.remove(tListener);
            }
        }
    }

    public static void clearListeners() {
        synchronized (mLock) {
            if (taskListeners != null) {
                taskListeners.clear();
                // Setting the field to null makes the next addTaskListener call create a new list.
                taskListeners = null;
            }
        }
    }

    /**
     * 说明 :添加一个Task到 TaskService等待更新队列中
     * 
     * @param context
     * @param iTask
     */
    public static int addTask(Context context, ITask iTask) {
        // The ID comes from registering the task synchronously, so it is known here before the
        // service receives the intent below.
        int taskID = TaskService.TaskManagerUtil.getInstance(
                context.getApplicationContext()).addTask(iTask);

        Intent intent = new Intent(context, TaskService.class);
        intent.putExtra("key_add_taskid", taskID);
        context.startService(intent);
        return taskID;
    }

    /**
     * 说明 :用于初始化TaskManager
     * 
     * @param context
     */
    public static void init(Context context) {
        Log.v(TAG, "初始化TaskManager");
        // This intent carries no task extra, unlike the ones sent by addTask, removeTask and
        // reloadTask.
        context.startService(new Intent(context, TaskService.class));
    }

    public static void removeTask(Context context, int taskID) {
        Log.v(TAG, "删除一个Task" + " ID:" + taskID);
        Intent intent = new Intent(context, TaskService.class);
        // The task is not removed in this method. Its ID travels to TaskService under
        // key_remove_taskid and is handled there, as reloadTask does with key_reload_taskid.
        intent.putExtra("key_remove_taskid", taskID);
        context.startService(intent);
    }

    public static void reloadTask(Context context, int taskID) {
        Log.v(TAG, "重载一个Task" + " ID:" + taskID);
        Intent intent = new Intent(context, TaskService.class);
        intent.putExtra("key_reload_taskid", taskID);
        context.startService(intent);
    }
}
