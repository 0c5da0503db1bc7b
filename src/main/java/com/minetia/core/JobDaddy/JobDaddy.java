/*
 * Schedules KittyJob instances through one background HandlerThread. The public methods only post
 * messages, and mDispatchHandler applies them in order to a waiting queue and a list of unfinished
 * jobs. Waiting jobs are polled one message at a time and handed to a cached thread pool, and a
 * job that finishes as done is posted back as a done message. After each add, finish or cancel,
 * the unfinished list is written to a file in the cache directory, and a restore message reads it
 * back. Observers hear of every change through mLookHandler on the main thread. initDaddy must be
 * called first, since it sets the file path and clears earlier state.
 */
package com.minetia.core.JobDaddy;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.minetia.core.util.FileUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 任务管理家
 */
public class JobDaddy {
    //后台调度线程
    private static final HandlerThread workThread;

    static {
        // Started once when the class loads and never stopped; every dispatch message runs on it.
        workThread = new HandlerThread(JobDaddy.class.getName());
        workThread.start();
    }

    private final String TAG = JobDaddy.class.getSimpleName();
    private final boolean debug = true;

    //注册的观察者
    private final Set<DaddyLook> mObserver = new CopyOnWriteArraySet<DaddyLook>();
    //需要排队执行的任务列表
    private final Deque<KittyJob> jobsWaitingQueue = new LinkedList<KittyJob>();
    //所有等待或正在执行的任务，包括中途挂起的任务
    private final List<KittyJob> jobsRunningList = Collections.synchronizedList(new ArrayList<KittyJob>());
    //任务执行器
    private ExecutorService jobExecutor = Executors.newCachedThreadPool();

    private final String OUTPUT_NAME = "JobDaddy.out";
    /**
     * Empty until initDaddy sets it.
     */
    private String OUTPUT_PATH = "";

    //轮询拉取待执行任务
    private final int MSG_JOB_POLL = 18;
    //添加新任务
    private final int MSG_JOB_NEW = 19;
    //恢复任务
    private final int MSG_JOB_RESTORE = 20;
    //完成任务
    private final int MSG_JOB_DONE = 21;
    //重新开始任务
    private final int MSG_JOB_RESTART = 22;
    //取消任务
    private final int MSG_JOB_CANCEL = 23;

    /**
     * 队列调度器
     */
    private final Handler mDispatchHandler = new Handler(workThread.getLooper(), new Handler.Callback() {
        // This callback refers to mLookHandler, declared below; that works because it only runs
        // later, after both fields are set.
        @Override
        public boolean handleMessage(Message msg) {
            KittyJob job = (KittyJob) msg.obj;
            switch (msg.what) {
                case MSG_JOB_POLL://轮询拉取待执行任务，并执行

                    logs("轮询开始");

                    // Each poll starts at most one job and posts another poll, so the queue drains
                    // one message per job with other messages able to interleave; an empty queue
                    // ends the chain.
                    KittyJob pollJob = jobsWaitingQueue.poll();
                    if (null != pollJob) {
                        logs("轮询到任务,开始任务");
                        startDoJob(pollJob);
                        mDispatchHandler.sendEmptyMessage(MSG_JOB_POLL);
                    } else {
                        logs("轮询,没发现任务");
                    }
                    break;
                case MSG_JOB_NEW://添加一个新任务
                    logs("新任务:" + job.toString());

                    enqueueJobToLast(job);
                    // The file is rewritten once the job is in the list, so a job that has not run
                    // yet is still restored by a later restore message.
                    StoreJobsInNeed();

                    mLookHandler.obtainMessage(MSG_JOB_NEW, job).sendToTarget();
                    mDispatchHandler.sendEmptyMessage(MSG_JOB_POLL);

                    break;

                case MSG_JOB_RESTORE:
                    logs("还原任务");
                    // The file mirrors jobsRunningList, so it is read only while the list is
                    // empty; otherwise its jobs are already here and would run twice.
                    if (jobsRunningList.isEmpty()) {
                        ReStoreJobsInNeed();
                    }
                    // Observers get a copy, so later list changes on this thread do not alter what
                    // they iterate over.
                    mLookHandler.obtainMessage(MSG_JOB_RESTORE, new ArrayList<KittyJob>(jobsRunningList)).sendToTarget();
                    mDispatchHandler.sendEmptyMessage(MSG_JOB_POLL);

                    break;

                case MSG_JOB_DONE://完成任务
                    logs("任务完成:" + job.toString());

                    dequeueJob(job);
                    StoreJobsInNeed();

                    mLookHandler.obtainMessage(MSG_JOB_DONE, job).sendToTarget();

                    break;
                case MSG_JOB_RESTART:
                    logs("重新开始任务:" + job.toString());
                    // Any queued copy is removed and the job is put at the head, so it is the next
                    // one polled; the file is not rewritten here.
                    enqueueJobToFirst(job);
                    job.reset();
                    mDispatchHandler.sendEmptyMessage(MSG_JOB_POLL);

                    break;
                case MSG_JOB_CANCEL:
                    logs("取消任务:" + job.toString());
                    // Only the bookkeeping changes; a job already handed to the pool keeps
                    // running.
                    dequeueJob(job);
                    StoreJobsInNeed();

                    mLookHandler.obtainMessage(MSG_JOB_CANCEL, job).sendToTarget();

                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });

    /**
     * 观察者，主线程响应
     */
    private final Handler mLookHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        // Reuses the dispatcher's message codes to pick which DaddyLook callback to call.
        @Override
        public boolean handleMessage(Message msg) {
            KittyJob kitty;
            switch (msg.what) {
                case MSG_JOB_NEW:
                    kitty = (KittyJob) msg.obj;
                    // The observer set is copy-on-write, so observers can be added or removed
                    // during these loops.
                    for (DaddyLook look : mObserver) {
                        look.onNewJobIn(kitty);
                    }
                    break;
                case MSG_JOB_RESTORE:
                    for (DaddyLook look : mObserver) {
                        look.onOldJobRestore((List<KittyJob>) msg.obj);
                    }
                    break;
                case MSG_JOB_DONE:
                    kitty = (KittyJob) msg.obj;
                    for (DaddyLook look : mObserver) {
                        look.onJobDone(kitty);
                    }
                    break;
                case MSG_JOB_CANCEL:
                    kitty = (KittyJob) msg.obj;
                    for (DaddyLook look : mObserver) {
                        look.onJobCancel(kitty);
                    }
                    break;
            }
            return false;
        }
    });


    private JobDaddy() {
    }


    /**
     * 初始化
     */
    public void initDaddy(Context context) {
        // Cache directory from FileUtil joined with the file name.
        OUTPUT_PATH = FileUtil.getCacheDir(context) + File.separator + OUTPUT_NAME;
        logs("初始化任务爸爸, 序列化路径为:" + OUTPUT_PATH);
        //清除所有的缓存信息
        jobsWaitingQueue.clear();
        // These clears run on the caller's thread, not the dispatch thread.
        jobsRunningList.clear();
        // Observers are cleared too, so they must be registered after this call.
        mObserver.clear();
        //还原任务列表
        mDispatchHandler.sendEmptyMessage(MSG_JOB_RESTORE);
    }

    /**
     * 还原所有任务
     */
    public void restoreJob() {
        mDispatchHandler.sendEmptyMessage(MSG_JOB_RESTORE);
    }

    /**
     * 储存需要的未完成任务
     */
    private void StoreJobsInNeed() {
        try {
            logs("开始存储本次相应任务数据, 任务数据有" + jobsRunningList.size() + "条");
            // The whole file is rewritten each time from the current list, one object per job; a
            // job that fails to write is logged and the rest are still written.
            FileOutputStream fos = new FileOutputStream(OUTPUT_PATH);
            try {
                ObjectOutputStream os = new ObjectOutputStream(fos);
                for (KittyJob need : jobsRunningList) {
                    logs("存储任务:" + need.toString());
                    try {
                        os.writeObject(need);
                    } catch (IOException e) {
                        e.printStackTrace();
                        logs("存储任务失败:" + e.getMessage());
                    }
                }
                os.flush();
                os.close();
            } finally {
                fos.close();
            }
            logs("存储任务数据完成");
        } catch (IOException e1) {
            // Failures, including the empty path before initDaddy, are only printed.
            e1.printStackTrace();
        }
    }

    /**
     * 还原未完成任务
     */
    private void ReStoreJobsInNeed() {
        ObjectInputStream is;
        try {
            FileInputStream fis = new FileInputStream(OUTPUT_PATH);
            try {
                is = new ObjectInputStream(fis);
            } catch (IOException e) {
                fis.close();
                throw e;
            }
            Object obj = null;
            // Reads until readObject throws: obj stays null after end of stream or any other
            // exception, which ends the loop. Each restored job goes through enqueueJobToLast, so
            // it lands in both the list and the queue.
            do {
                obj = null;
                try {
                    obj = is.readObject();
                    if (obj != null) {
                        logs("还原任务:" + obj.toString());
                        enqueueJobToLast((KittyJob) obj);
                    }
                } catch (EOFException eof) {
                    logs("读取数据到头");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } while (obj != null);
            logs("还原任务完成 任务数据有:" + jobsWaitingQueue.size() + "条");
            is.close();
        } catch (IOException e) {
            // A missing file arrives here as FileNotFoundException, which is the usual case on
            // first run.
            logs("还原任务完成 本地之前没有存储任务数据");
            e.printStackTrace();
        }
    }

    /**
     * 入队操作,也就是进入队尾
     *
     * @param job
     */
    private void enqueueJobToLast(KittyJob job) {
        if (null != job) {
            // The list holds each job once by equals, but the queue gets the job on every call.
            if (!jobsRunningList.contains(job)) {
                jobsRunningList.add(job);
            }
            jobsWaitingQueue.offerLast(job);
        }
    }

    /**
     * 插队操作，也就是进入队首
     *
     * @param job
     */
    private void enqueueJobToFirst(KittyJob job) {
        if (null != job) {
            if (!jobsRunningList.contains(job)) {
                jobsRunningList.add(job);
            }
            // remove drops only the first equal entry.
            jobsWaitingQueue.remove(job);
            jobsWaitingQueue.offerFirst(job);
        }
    }

    /**
     * 出队列 不执行其任务 同时删除此任务
     *
     * @param job
     */
    private void dequeueJob(KittyJob job) {
        // Jobs leave the list only here, on cancel or done, so a job that ran without finishing
        // stays in the list and in the stored file.
        jobsRunningList.remove(job);
        jobsWaitingQueue.remove(job);
    }

    /**
     * 开始执行任务
     */
    private void startDoJob(final KittyJob job) {
        // The cached pool gives each polled job a thread at once, so jobs run in parallel rather
        // than one after another.
        jobExecutor.execute(new Runnable() {
            @Override
            public void run() {
                logs("开始执行任务:" + job.toString());
                job.run();
                // job.run holds this pool thread until the job returns; only a done job is posted
                // back, so the list change happens on the dispatch thread.
                if (job.isDone()) {
                    logs("任务:" + job.toString() + "执行成功");
                    mDispatchHandler.obtainMessage(MSG_JOB_DONE, job).sendToTarget();
                } else {
                    logs("任务:" + job.toString() + "执行不成功");
                }
            }
        });
    }

    /**
     * 获取爸爸实体
     */
    public static JobDaddy getInstance() {
        // The holder class is loaded, and the instance built, on the first call.
        return JobDaddySingletonInner.onlyDaddy;
    }

    private static class JobDaddySingletonInner {
        static final JobDaddy onlyDaddy = new JobDaddy();
    }


    /**
     * 添加一个任务
     *
     * @param job 将要加入的新任务
     */
    public void addJob(@NonNull KittyJob job) {
        mDispatchHandler.obtainMessage(MSG_JOB_NEW, job).sendToTarget();
    }

    /**
     * 取消一个任务
     *
     * @param job 将要取消的任务
     */
    public void cancelJob(@NonNull KittyJob job) {
        mDispatchHandler.obtainMessage(MSG_JOB_CANCEL, job).sendToTarget();
    }

    /**
     * 重启一个任务
     *
     * @param job 将要重启的任务
     */
    public void reStartJob(@NonNull KittyJob job) {
        mDispatchHandler.obtainMessage(MSG_JOB_RESTART, job).sendToTarget();
    }

    /**
     * 获取现在正在执行的任务
     *
     * @return 获取到的任务列表
     */
    public List<KittyJob> getRunningJobs() {
        // A snapshot copy; changes to it do not reach the scheduler.
        return new ArrayList<KittyJob>(jobsRunningList);
    }

    /**
     * 注册观察者
     */
    public void addObserver(DaddyLook look) {
        // A set, so the same observer is registered once.
        mObserver.add(look);
    }

    /**
     * 移除观察者
     *
     * @param look 将要移除的观察者
     */
    public void removeObserver(DaddyLook look) {
        mObserver.remove(look);
    }

    /**
     * 输出logs
     *
     * @param msg
     */
    private void logs(String msg) {
        // debug is a constant true, so every message is logged.
        if (debug) {
            Log.v(TAG, msg);
        }
    }

}
