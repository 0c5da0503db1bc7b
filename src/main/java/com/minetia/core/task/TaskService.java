/*
 * Runs persisted background tasks from an Android service and keeps them in SharedPreferences, so
 * they outlast the service. TaskManagerUtil stores each task as Gson JSON plus an id-to-class-name
 * list, and it also holds in-memory running and failed arrays; the service and the utility share
 * one instance through the static taskManager field. A start intent can carry an add, remove or
 * reload id; an intent without one schedules a check that reloads failed tasks and starts polling.
 * Each task runs on its own thread, and list changes happen while holding the service's monitor.
 * The service stops itself once the stored list and the running list are both empty.
 */
package com.minetia.core.task;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class TaskService extends Service{
	
	public static final String TAG = "Core_TaskService";
	/**
	 * Intent extra keys, checked in the order add, remove, reload; only the first one present is
	 * handled, and -1 means absent.
	 */
	public static final String KEY_SERVICE_ADD_TASKID = "key_add_taskid";
	/**
	 * The what-code a task thread sends to the handler after a successful run.
	 */
	private static final int MSG_THREAD_OVER = 0;
	public static final String KEY_SERVICE_REMOVE_TASKID = "key_remove_taskid";
	public static final String KEY_SERVICE_RELOAD_TASKID = "key_reload_taskid";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		Log.v(TAG, "TaskService onCreate");
		// Creates or reuses the shared TaskManagerUtil before the handler exists, because execute
		// and the check runnable read both.
		taskManager = TaskManagerUtil.getInstance(getApplicationContext());
		// The handler is built on the thread running onCreate, the main thread, so MSG_THREAD_OVER
		// and the delayed posts run there.
		initHandler();
		super.onCreate();
	}
	
	/**
	 * Static so that TaskManagerUtil.getInstance can use it as the singleton slot; it outlives a
	 * single service instance.
	 */
	private static TaskManagerUtil taskManager;

	private Handler handler;
	private Handler.Callback callback;
	private Runnable checkRunable = null;
	
	public Runnable getCheckRunable() {
		if(checkRunable == null){
		checkRunable = new Runnable() {
			
			@Override
			public void run() {
				synchronized (TaskService.this) {
					taskManager.checkTasks();
					int size = taskManager.failTaskList.size();
					// reloadTask removes the id at index 0 before its thread starts, so each pass
					// shrinks the array by one. A failing reload can only put the id back after
					// this block releases the monitor, since that put is synchronized on the same
					// object.
					while(size > 0){
						Log.v(TAG, "(循环)taskService启动,2秒后检测发现失败队列中有任务 num:"+taskManager.failTaskList.size()+" 开始重载");
						reloadTask(taskManager.failTaskList.keyAt(0));
						size = taskManager.failTaskList.size();
					}
					if(taskManager.runningTaskList.size() == 0 && taskManager.getTaskClassList().size() > 0){
						// 如果正在执行队列为0,任务队列>0, 立即启动轮询
						Log.v(TAG, "taskService启动,2秒后检测发现运行队列=0,任务队列>0,开始启动轮询");
						// Calls startThreadNext once per stored task. Each execute takes the
						// monitor in turn and claims the lowest stored id not yet running, so
						// three stored ids start three different tasks.
						for(int i = 0 ; i < taskManager.getTaskClassList().size(); i++){
							startThreadNext();
						}
					} else {
						Log.v(TAG, "taskService启动,2秒后检测发现符合(运行队列>0或者任务队列==0),不启动轮询");
						stopServiceIfNeed();
					}
				}
			}
		};
		}
		return checkRunable;
	}
	
	private synchronized void deleteTask(int taskId) {
		Log.v(TAG, "开始删除任务，taskId:"+taskId);
		
		// Clears the id from both in-memory arrays and from storage; for an unknown id, removeTask
		// only returns false.
		taskManager.runningTaskList.remove(taskId);
		taskManager.failTaskList.remove(taskId);
		taskManager.removeTask(taskId);
		
		stopServiceIfNeed();
	}
	
	private synchronized void reloadTask(int reloadTaskId){
		Thread thread = new Thread(){
            
            public void run() {
                Log.v(TAG, "开始重载任务，taskId:"+reloadTaskId);
                // Reload uses the instance that execute left in runningTaskList, because failed
                // tasks stay there.
                ITask task = taskManager.runningTaskList.get(reloadTaskId);
                
                // With no running instance, the result stays 0 and the id is handled as a success
                // below, which removes it from storage.
                int result = 0;
				if(task != null){
					result = task.startTask(TaskService.this, reloadTaskId);
				}
                
                synchronized (TaskService.this) {
                    if(result == 0){
                    	Log.v(TAG, "执行任务成功，taskId:"+reloadTaskId);
                		taskManager.runningTaskList.remove(reloadTaskId);
                		taskManager.removeTask(reloadTaskId);
                		Log.v(TAG, "移除正在执行队伍中的此任务，队列情况:"+taskManager.runningTaskList);
                		stopServiceIfNeed();
                    } else {
                    	Log.v(TAG, "执行任务失败，taskId:"+reloadTaskId);
                    	// A failed task also stays in runningTaskList, so execute does not pick it
                    	// again until it is reloaded or deleted.
                    	taskManager.failTaskList.put(reloadTaskId, task);
                    }
                }
            };
		};
		// Removed before the thread can finish, so a failed reload can add it back and the check
		// loop sees the array shrink.
		taskManager.failTaskList.remove(reloadTaskId);
		thread.start();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "onStartCommand main:"+(Looper.getMainLooper() == Looper.myLooper()));
		if(intent != null){
			// -1 is the default for a missing extra, so a task id of -1 cannot be passed; addTask
			// hands out ids from 1 upward.
			int newTaskId = intent.getIntExtra(KEY_SERVICE_ADD_TASKID, -1);
			Log.v(TAG, "newTaskId:" + newTaskId);
			if(newTaskId != -1){
        		Log.v(TAG, "新加了任务");
        		// The new id itself is not used; execute picks whichever stored id is not yet
        		// running.
        		startThreadNext();
        		return super.onStartCommand(intent, flags, startId);
        	}
			newTaskId = intent.getIntExtra(KEY_SERVICE_REMOVE_TASKID, -1);
			if(newTaskId != -1){
				deleteTask(newTaskId);
				return super.onStartCommand(intent, flags, startId);
			}
			newTaskId = intent.getIntExtra(KEY_SERVICE_RELOAD_TASKID, -1);
			if(newTaskId != -1){
				reloadTask(newTaskId);
				return super.onStartCommand(intent, flags, startId);
			}
		}	
		// Reached for a null intent or one with none of the three ids; the check runs on the main
		// handler 3000 ms later.
		handler.postDelayed(getCheckRunable(), 3000L);
		return super.onStartCommand(intent, flags, startId);
	}
	
	private synchronized void execute() {
		Log.v(TAG, "startThreadNext调用 task num:" + taskManager.getTaskClassList().size()+",running num:"+taskManager.runningTaskList.size());
		
		// Nothing to start when there are no more stored ids than running ones, for example 2
		// stored and 2 running.
		if(taskManager.getTaskClassList().size() <= taskManager.runningTaskList.size()){
			return;
		}
		
		Log.v(TAG, "开始轮询任务");
		// 找到第一个尚未在执行队列中的任务
		int taskId = 0;
		// SparseArray keys are sorted, so the lowest free id wins. If the last index is also
		// running, the method returns instead of breaking.
		for(int i = 0 ; i < taskManager.getTaskClassList().size(); i++){
			taskId = taskManager.getTaskClassList().keyAt(i);
			if(taskManager.runningTaskList.get(taskId) == null){
				Log.v(TAG, "执行队列不包含任务，taskId:"+taskId);
				break;
			} else {
				Log.v(TAG, "执行队列已包含任务，taskId:"+taskId+" 略过");
				if(i == taskManager.getTaskClassList().size()-1){
					Log.v(TAG, "执行队列已包含所有要执行的任务, 轮询终止");
					stopServiceIfNeed();
					return;
				}
			}
		}
		
		// Deserializes a fresh instance. Null means the id had no JSON or failed to load, and it
		// has already been removed from storage.
		final ITask task = taskManager.getTaskById(taskId);
		if(task == null){
			Log.v(TAG, "任务队列中没有id:"+taskId+", 轮询终止");
			stopServiceIfNeed();
			return;
		}
		
		// Marked running while the monitor is still held, so a concurrent execute cannot claim the
		// same id.
		taskManager.runningTaskList.put(taskId, task);
		Log.v(TAG, "task id:"+taskId+"添加到正在执行队伍，队列情况:"+taskManager.runningTaskList.toString());
		final int taskId2 = taskId;
        Thread thread = new Thread(){
            
            public void run() {
            	Log.v(TAG, "taskId:"+taskId2+" 进入任务线程");
            	int result = 0;
                
				if(task != null){
					Log.v(TAG, "任务不为空, 开始执行任务，taskId:"+taskId2);
					result = task.startTask(TaskService.this, taskId2);
				}
                
                synchronized (TaskService.this) {
                    if(result == 0){
                    	Log.v(TAG, "执行任务成功，taskId:"+taskId2);
                		taskManager.runningTaskList.remove(taskId2);
            		
                		taskManager.removeTask(taskId2);
            		
                		Log.v(TAG, "移除正在执行队伍中的此任务，队列情况:"+taskManager.runningTaskList);
                    
                        // The main-thread handler, not this thread, decides whether to stop the
                        // service or poll again.
                        Message msg = handler.obtainMessage(MSG_THREAD_OVER);
                        msg.arg1 = taskId2;
                        msg.obj = this;
                        handler.sendMessage(msg);
                    } else {
                    	Log.v(TAG, "执行任务失败，taskId:"+taskId2);
                    	taskManager.failTaskList.put(taskId2, task);
                    }
                }
            };
        };
        thread.start();
	}
	
	private void startThreadNext(){
		// Runs execute on a new thread, so SharedPreferences reads and Gson work stay off the
		// caller, which for onStartCommand and the handler is the main thread.
		new Thread(new Runnable() {
            
            @Override
            public void run() {
                execute();
            }
        }).start();;
	}
	
	private void initHandler(){
		callback = new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				if(msg.what == MSG_THREAD_OVER){
					Log.v(TAG, "完成任务，taskId:"+msg.arg1);
					// After each success, the service either stops or polls for the next task 500
					// ms later, so these messages continue the chain one task at a time.
					boolean isStop = stopServiceIfNeed();
					if(!isStop){
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								startThreadNext();
								
							}
						}, 500);
					}
				}
				
				return false;
			}
		};
		
		handler = new Handler(callback);
	}

	protected synchronized boolean stopServiceIfNeed() {
		// Failed tasks stay in runningTaskList, so they keep the service alive until they are
		// reloaded successfully or deleted.
		if(taskManager.getTaskClassList().size() == 0 
				&& taskManager.runningTaskList.size() == 0){
			Log.v(TAG, "结束服务");
			stopSelf();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Persists tasks in a private SharedPreferences file. KEY_TASK_CLASS_LIST holds a Gson-encoded
	 * id-to-class-name array, and each task's JSON lives under Task_<id>; the running and failed
	 * arrays exist only in memory.
	 */
	public static class TaskManagerUtil {
		private SharedPreferences pref;
		private SparseArray<String> taskClassList;
		public static final String KEY_TASK_CLASS_LIST = "key_task_class_list";
		public static final String TASK_MANAGER_FILE_NAME = "task_manager_file";
		public SparseArray<ITask> runningTaskList;
		public SparseArray<ITask> failTaskList;
		
		private TaskManagerUtil(Context context) {
			pref = context.getSharedPreferences(TASK_MANAGER_FILE_NAME, Context.MODE_PRIVATE);
		}
		
		public static TaskManagerUtil getInstance(Context context){
			// The first Context passed builds the instance; later calls ignore their Context and
			// return the same object.
			if(taskManager == null){
				taskManager = new TaskManagerUtil(context);
				taskManager.runningTaskList = new SparseArray<ITask>();
				taskManager.failTaskList = new SparseArray<ITask>();
			}
			return taskManager;
		}
		
		public SparseArray<String> getTaskClassList() {
			// Loaded from preferences once and then cached; later changes go to this array first
			// and are then written back as JSON.
			if(taskClassList == null){
				String jsonString = pref.getString(KEY_TASK_CLASS_LIST, null);
				if(!TextUtils.isEmpty(jsonString)){
					Gson gson = new Gson(); 
					taskClassList = gson.fromJson(jsonString, new TypeToken<SparseArray<String>>(){}.getType());
				} else {
					taskClassList = new SparseArray<String>();
				}
			}
			Log.v(TAG, "TaskManagerUtil getTaskClassList num: " + taskClassList.size());
			return taskClassList;
		}

		public int addTask(ITask task){
			int id;
			SparseArray<String> taskClassArray = getTaskClassList();
			if(taskClassArray.size() == 0){
				Log.v(TAG, "TaskManagerUtil 之前不存在任务，把第一个任务的id设置为1");
				id = 1;
			} else {
				// The last key is the largest because keys are sorted: with ids {1, 4}, the new id
				// is 5.
				id = taskClassArray.keyAt(taskClassArray.size()-1)+1;
				Log.v(TAG, "TaskManagerUtil 之前存在任务,id设为:"+id);
			}
			// Returns -1 when the task is null or the id is already stored.
			boolean result = changeTask(1, id, task);
			if(result){
				Log.v(TAG, "TaskManagerUtil 添加成功 id:"+id);
				return id;
			}
			return -1;
		}
		
		public boolean removeTask(int id){
			return changeTask(2, id , null);		
		}
		
		/**
		 * Type 1 adds and type 2 removes; any other type returns false without touching storage.
		 */
		private boolean changeTask(int type, int taskid, ITask task){
			boolean result = false;
			switch (type) {
			case 1:
				result = addTask(taskid, task);
				break;
			case 2:
				result = removeTaskById(taskid);
				break;

			default:
				break;
			}
			return result;
		}
		
		private boolean addTask(int taskid, ITask task){
			Log.v(TAG, "TaskManagerUtil addTask : "+task+"  id:"+taskid);
			SparseArray<String> arr = getTaskClassList();
			if(task != null && arr.indexOfKey(taskid) < 0){
				Log.v(TAG, "TaskManagerUtil addTask : "+task+"  id:"+taskid+"不存在队列中,可以添加");
				Gson gsonTask = new Gson(); 
				// The state is saved as JSON and the concrete class name separately, because
				// getTaskById needs the class to deserialize it.
				String json = gsonTask.toJson(task);
				arr.put(taskid, task.getClass().getName());
				String classList = gsonTask.toJson(arr);
				
				SharedPreferences.Editor editor = pref.edit();
				editor.putString(getTaskKey(taskid), json);
				editor.putString(KEY_TASK_CLASS_LIST, classList);
				// apply updates the in-memory preferences at once and writes to disk
				// asynchronously.
				editor.apply();
				
				return true;
			} 
			Log.v(TAG, "TaskManagerUtil addTask : "+task+"  id:"+taskid+"存在队列中,不可以添加");
			return false;
		}
		
		private boolean removeTaskById(int taskid){
			Log.v(TAG, "TaskManagerUtil removeTaskById  id:"+taskid);
			SparseArray<String> arr = getTaskClassList();
			if(arr.indexOfKey(taskid) >= 0){
				Log.v(TAG, "TaskManagerUtil removeTaskById  id:"+taskid+"队列存在,可以移除");
				arr.remove(taskid);
				Gson gsonClassList = new Gson();
				String classList = gsonClassList.toJson(arr);
				
				SharedPreferences.Editor editor = pref.edit();
				// The task JSON and the class list change through one editor, so they are
				// committed together.
				editor.remove(getTaskKey(taskid));
				editor.putString(KEY_TASK_CLASS_LIST, classList);
				editor.apply();
				
				return true;
			}
			Log.v(TAG, "TaskManagerUtil removeTaskById  id:"+taskid+"队列不存在,不可以移除");
			return false;
			
		}
		
		private String getTaskKey(int id){
			return "Task_"+id;
		}
		public ITask getTaskById(int taskId){
			SparseArray<String> arr = getTaskClassList();
			if(arr.indexOfKey(taskId) >= 0){
				String jsonString = pref.getString(getTaskKey(taskId), null);
				if(!TextUtils.isEmpty(jsonString)){
					ITask task = null;
					try {
						Gson gson = new Gson();
						// The stored class name selects the concrete type. If deserializing fails,
						// the exception is printed, the id is removed like one with no JSON, and
						// null is returned.
						task = (ITask) gson.fromJson(jsonString, Class.forName(arr.get(taskId)));
						task.addListener(TaskManager.getDefaultTaskListener());//task add listener
					} catch (Exception e) {
						e.printStackTrace();
						changeTask(2, taskId, null);
					}						
					return task;
				}
				Log.v(TAG, "这个id对应的task内容为空 id:"+taskId);
				// An id that is listed but has no JSON is removed from the class list, so it is
				// not picked again.
				changeTask(2, taskId, null);
			}
			return null;
		}
		/**
		 * Removes each listed id whose JSON is empty or absent, keeping the class list and the
		 * per-task entries in step.
		 */
		public void checkTasks() {
			int taskId = -1;
			String jsonString = null;
			for(int i = 0; i < taskManager.getTaskClassList().size(); i++){
				taskId = taskManager.getTaskClassList().keyAt(i);
				if(getTaskClassList().indexOfKey(taskId) >= 0){
					jsonString = pref.getString(getTaskKey(taskId), null);
					if(TextUtils.isEmpty(jsonString)){
						Log.v(TAG, "这个id对应的task内容为空，删除这个任务 id:"+ taskId);
						changeTask(2, taskId, null);
					}
				}
			}
		}
	}

}
