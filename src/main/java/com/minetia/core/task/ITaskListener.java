/*
 * Callbacks for task start, integer progress, success and error.
 */
package com.minetia.core.task;

public interface ITaskListener {

    void start(ITask task);

    void progress(ITask task, int progress);

    void success(ITask task);

    void error(ITask task);
}
