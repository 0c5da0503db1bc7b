/*
 * Runs file downloads with at most MAX_DOWNLOAD_SIZE tasks active at once, keyed by URL in
 * mDownloadInfos, and holds any extra tasks in a FIFO waiting list. A handler on the main looper
 * starts, restarts and promotes tasks. A single background poller checks every five seconds: it
 * drops finished tasks and asks the handler to restart stalled ones. notifyDownloadInfo passes
 * progress to listeners and frees slots on completion or on the not-found size. mDownloadInfos is
 * created only inside addDownloadFile, so that call must come before the handler, the poller or
 * notifyDownloadInfo touch the map.
 */
package com.minetia.core.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("HandlerLeak")
public class DownloadFileManager {
    private static final String TAG = "DownloadFileManager";
    /**
     * Sentinel file size passed to notifyDownloadInfo when the remote file was not found; it
     * removes the task and detaches each listener after a single call.
     */
    public static final long NO_FOUND_FILE_SIZE = -404;
    /**
     * Base directory under external storage; getFilePath appends the package name and a download
     * folder to it.
     */
    public static final String SD_PATH = Environment.getExternalStorageDirectory() + "/Android/data/";
    public static final String ADD_IN_LAST_DOWNLOAD_FILE = ".download";
    /**
     * Used only to guard creation of the singleton in getInstance.
     */
    private static Object mLockObject = new Object();
    private static DownloadFileManager mDownloadFileManager;
    /**
     * Active tasks keyed by download URL; its size is compared with MAX_DOWNLOAD_SIZE to decide
     * whether a new task runs now or waits.
     */
    private ConcurrentHashMap<String, DownloadFileTask> mDownloadInfos;
    /**
     * 最大允许正在下载的文件数
     */
    private static int MAX_DOWNLOAD_SIZE = 3;
    /**
     * 等待下载队列
     */
    private ArrayList<DownloadFileTask> mWaitDownloadInfos;
    /**
     * Created on the first addDownloadListener call; the same listener is never added twice.
     */
    private ArrayList<DownloadListener> mDownloadListeners;
    /**
     * True while a poller thread exists; it is checked under the monitor in
     * startLoopCheckIsNeedDownloadAgain, so only one poller runs, and it is cleared when that
     * thread ends.
     */
    private boolean mIsLoop = false;

    /**
     * Handled by the final else branch, which calls startDownload on the task in msg.obj.
     */
    private static final int MSG_DOWNLOAD_START = 0;
    /**
     * Sent by the poller for a task whose isNeedRestart returned true.
     */
    private static final int MSG_DOWNLOAD_THREAD_RESTART = 1;
    /**
     * 添加等待下载的任务
     */
    private static final int MSG_ADD_WAIT_DOWNLOAD_TASK = 2;

    /**
     * Bound to the main looper, so every startDownload and restartDownloadThread sent through
     * messages runs on the main thread, and each message then makes sure the poller is running.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(android.os.Message msg) {
            DownloadFileTask downloadFileTask = null;
            if (msg.what == MSG_DOWNLOAD_THREAD_RESTART) {
                downloadFileTask = (DownloadFileTask) msg.obj;
                // The stalled task still counts in the map, so with 3 running and a cap of 3 this
                // test fails. The task is then removed (leaving 2), reset and appended to the wait
                // list, and the head of the list is promoted. If nothing else was waiting, the
                // stalled task itself is started again.
                if (mDownloadInfos.size() < MAX_DOWNLOAD_SIZE) {
                    downloadFileTask.restartDownloadThread();
                } else {
                    mDownloadInfos.remove(downloadFileTask.getDownloadUrl());
                    downloadFileTask.setStateInit();
                    getWaitDownloadInfos().add(downloadFileTask);
                    while ((mDownloadInfos.size() < MAX_DOWNLOAD_SIZE) && (!getWaitDownloadInfos().isEmpty())) {
                        downloadFileTask = getWaitDownloadInfos().remove(0);
                        mDownloadInfos.put(downloadFileTask.getDownloadUrl(), downloadFileTask);
                        downloadFileTask.startDownload();
                    }
                }
            } else if (msg.what == MSG_ADD_WAIT_DOWNLOAD_TASK) {
                // Promotes waiting tasks in FIFO order until the cap is reached or the list is
                // empty; extra copies of this message just find nothing to do.
                while ((mDownloadInfos.size() < MAX_DOWNLOAD_SIZE) && (!getWaitDownloadInfos().isEmpty())) {
                    downloadFileTask = getWaitDownloadInfos().remove(0);
                    mDownloadInfos.put(downloadFileTask.getDownloadUrl(), downloadFileTask);
                    downloadFileTask.startDownload();
                }
            } else {
                downloadFileTask = (DownloadFileTask) msg.obj;
                downloadFileTask.startDownload();
            }
            // 开始循环检查是否需要重新下载文件
            startLoopCheckIsNeedDownloadAgain();
        };
    };

    private DownloadFileManager() {
    }

    /**
     * Double-checked creation on mLockObject, so concurrent first calls build one instance.
     */
    public static DownloadFileManager getInstance() {
        if (mDownloadFileManager == null) {
            synchronized (mLockObject) {
                if (mDownloadFileManager == null) {
                    mDownloadFileManager = new DownloadFileManager();
                }
            }
        }
        return mDownloadFileManager;
    }

    /**
     * Yields SD_PATH + package name + "/download/" + filename, creating the directory first if
     * needed; the mkdirs result is not checked.
     */
    public String getFilePath(Context context, String filename) {
        File dir = new File(SD_PATH + context.getPackageName() + "/download");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir + "/" + filename;
    }


    public void addDownloadListener(DownloadListener downloadListener) {
        if (mDownloadListeners == null) {
            mDownloadListeners = new ArrayList<DownloadListener>();
        }
        if (!mDownloadListeners.contains(downloadListener)) {
            mDownloadListeners.add(downloadListener);
        }
    }

    public void clearDownloadListener() {
        if (mDownloadListeners != null) {
            mDownloadListeners.clear();
        }
    }

    public void removeDownloadListener(DownloadListener downloadListener) {
        if (mDownloadListeners != null) {
            mDownloadListeners.remove(downloadListener);
        }
    }

    public void notifyDownloadInfo(String filename, String url, long filesize, long downsize) {
        if (filesize == NO_FOUND_FILE_SIZE) {
            // The not-found task leaves the active map and a promotion is requested, even when no
            // listeners are registered.
            mDownloadInfos.remove(url);
            // 添加等待下载的线程进入下载队列
            mHandler.sendEmptyMessage(MSG_ADD_WAIT_DOWNLOAD_TASK);
        }
        if (mDownloadListeners == null || mDownloadListeners.isEmpty()) {
            return;
        }
        int index = 0;
        DownloadListener downloadListener = null;
        // The index advances only for live listeners: null entries and listeners detached after a
        // not-found call are removed in place, so the next listener moves into the same index.
        while (index < mDownloadListeners.size()) {
            downloadListener = mDownloadListeners.get(index);
            if (downloadListener == null) {
                mDownloadListeners.remove(index);
                continue;
            }
            if (filesize == NO_FOUND_FILE_SIZE) {
                downloadListener.notifyDownloadInfo(filename, url, NO_FOUND_FILE_SIZE, downsize);
                mDownloadListeners.remove(index);
                mDownloadInfos.remove(url);
                // 添加等待下载的线程进入下载队列
                mHandler.sendEmptyMessage(MSG_ADD_WAIT_DOWNLOAD_TASK);
                continue;
            }else {
                downloadListener.notifyDownloadInfo(filename, url, filesize, downsize);
                // Treated as complete when downsize reaches filesize, e.g. 1000 of 1000 bytes. The
                // URL is dropped from the map and its first match is dropped from the wait list,
                // and the loop breaks right after that removal. A promotion is requested once for
                // each listener notified.
                if (downsize >= filesize) {
                    mDownloadInfos.remove(url);
                    for (DownloadFileTask dft : getWaitDownloadInfos()) {
                        if (dft.getDownloadUrl().equals(url)) {
                            getWaitDownloadInfos().remove(dft);
                            break;
                        }
                    }
                    // 添加等待下载的线程进入下载队列
                    mHandler.sendEmptyMessage(MSG_ADD_WAIT_DOWNLOAD_TASK);
                }
            }
            index++;
        }
    }


    /**
     * Same as the full overload with isRestart false, so an already active URL is ignored.
     */
    public void addDownloadFile(Context context, String filename, String url, String path, int threadSize) {
        addDownloadFile(context, filename, url, path, threadSize, false);
    }

    /**
     * Creates the waiting list on first use.
     */
    private ArrayList<DownloadFileTask> getWaitDownloadInfos() {
        if (mWaitDownloadInfos == null) {
            if (mWaitDownloadInfos == null) {
                mWaitDownloadInfos = new ArrayList<DownloadFileTask>();
            }
        }
        return mWaitDownloadInfos;
    }

    /**
     * 添加下载任务
     * @param context 上下文对象
     * @param filename 本地文件名称
     * @param url 下载地址
     * @param path 下载文件存放的目录
     * @param threadSize 下载使用的线程数量
     * @param isRestart 是否重新开始下载
     */
    public void addDownloadFile(Context context, String filename, String url, String path, int threadSize, final boolean isRestart) {
        if (url == null) {
            Log.e(TAG, "download url is null!!!");
            return;
        }
        // Lazily creates the active map, which every other method relies on.
        if (mDownloadInfos == null) {
            mDownloadInfos = new ConcurrentHashMap<String, DownloadFileTask>();
        }
        // An active URL is ignored unless isRestart is set; a restart builds a fresh task that
        // replaces the map entry under the same URL.
        if (mDownloadInfos.containsKey(url)) {
            // 存在下载已经取出则重新下载
            if (!isRestart) {
                return;
            }
        } else {
            // 不存在下载任务则需要判断下载的任务是否超出最大下载数
            if (mDownloadInfos.size() >= MAX_DOWNLOAD_SIZE) {
                for (DownloadFileTask dft : getWaitDownloadInfos()) {
                    // 如果已经存在则放到第一位
                    if (dft.getDownloadUrl().equals(url)) {
                        getWaitDownloadInfos().remove(dft);
                        getWaitDownloadInfos().add(0, dft);
                        return;
                    }
                }
                // 不存在则存放在等待下载列表中
                DownloadFileTask dft = new DownloadFileTask(context.getApplicationContext(), filename, url, path, threadSize);
                getWaitDownloadInfos().add(dft);
                return;
            }
        }
        // The task gets the application context, not the caller's context.
        final DownloadFileTask downloadFileTask = new DownloadFileTask(context.getApplicationContext(), filename, url, path, threadSize);
        // 添加下载任务到下载列表中
        mDownloadInfos.put(url, downloadFileTask);
        // 判断是否在main线程上
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // main 线程上新建一个线程进行初始化
            new Thread(new Runnable() {
                public void run() {
                    if (!isRestart) {
                        downloadFileTask.initDownloadInfo();
                    } else {
                        downloadFileTask.initRestartDownloadFile();
                    }
                    // 如果不是重新下载而且文件已经下载完成，则从下载列表中移除
                    if (!isRestart && downloadFileTask.isDownloadComplete()) {
                        mDownloadInfos.remove(downloadFileTask.getDownloadUrl());
                        // 添加等待下载的线程进入下载队列
                        mHandler.sendEmptyMessage(MSG_ADD_WAIT_DOWNLOAD_TASK);
                    } else {
                        android.os.Message msg = new android.os.Message();
                        msg.obj = downloadFileTask;
                        msg.what = MSG_DOWNLOAD_START;
                        mHandler.sendMessage(msg);
                    }
                };
            }).start();
        } else {
            if (!isRestart) {
                downloadFileTask.initDownloadInfo();
            } else {
                downloadFileTask.initRestartDownloadFile();
            }
            if (!isRestart && downloadFileTask.isDownloadComplete()) {
                mDownloadInfos.remove(downloadFileTask.getDownloadUrl());
                // 添加等待下载的线程进入下载队列
                mHandler.sendEmptyMessage(MSG_ADD_WAIT_DOWNLOAD_TASK);
            } else {
                downloadFileTask.startDownload();
                // 开始循环检查是否需要重新下载文件
                startLoopCheckIsNeedDownloadAgain();
            }
        }
    }

    /**
     * 开始循环检查是否需要再次开始下载
     */
    private synchronized void startLoopCheckIsNeedDownloadAgain() {
        if (mIsLoop) {
            return;
        }
        mIsLoop = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (mIsLoop) {
                        Thread.sleep(5 * 1000);
                        // Iterating the ConcurrentHashMap while other threads add or remove
                        // entries is allowed. Completed keys are collected and removed only after
                        // the pass ends.
                        Set<Map.Entry<String, DownloadFileTask>> set = mDownloadInfos.entrySet();
                        Iterator<Map.Entry<String, DownloadFileTask>> iterator = set.iterator();
                        ArrayList<String> downloadCompletes = null;
                        DownloadFileTask item;
                        Map.Entry<String, DownloadFileTask> entry;
                        while (iterator.hasNext()) {
                            entry = iterator.next();
                            item = entry.getValue();
                            if (item.isDownloadComplete()) {
                                if (downloadCompletes == null) {
                                    downloadCompletes = new ArrayList<String>();
                                }
                                downloadCompletes.add(entry.getKey());
                            } else if (item.isNeedRestart()) {
                                android.os.Message msg = new android.os.Message();
                                msg.obj = item;
                                msg.what = MSG_DOWNLOAD_THREAD_RESTART;
                                mHandler.sendMessage(msg);
                            }
                        }
                        // 如果有下载完成的则需要添加等待下载的
                        if (downloadCompletes != null) {
                            for (String key : downloadCompletes) {
                                mDownloadInfos.remove(key);
                            }
                            downloadCompletes.clear();
                            // 添加等待下载的线程进入下载队列
                            mHandler.sendEmptyMessage(MSG_ADD_WAIT_DOWNLOAD_TASK);
                        }
                        // The poller stops once no tasks are active; the next handler message or
                        // direct start launches a new one.
                        if (mDownloadInfos == null || mDownloadInfos.isEmpty()) {
                            mIsLoop = false;
                            return;
                        }
                    }
                } catch (Exception e) {
                } finally {
                    // Any exception ends the thread, including an interrupt during sleep; clearing
                    // the flag here lets a later call start a new poller.
                    mIsLoop = false;
                }
            };
        }).start();
    }
}
