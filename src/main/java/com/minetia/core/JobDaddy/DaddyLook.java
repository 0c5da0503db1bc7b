/*
 * Callbacks that JobDaddy delivers on the main thread as jobs are added, restored, finished or
 * cancelled.
 */
package com.minetia.core.JobDaddy;

import java.util.List;

public interface DaddyLook {

    //新任务加入时
    void onNewJobIn(KittyJob newJob);

    //恢复task
    void onOldJobRestore(List<KittyJob> oldJobs);

    //任务完成
    void onJobDone(KittyJob finishedJob);

    //任务被取消
    void onJobCancel(KittyJob cancelledJob);


}
