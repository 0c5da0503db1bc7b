/*
 * Task kinds; only the HTTP task kind is defined.
 */
package com.minetia.core.task;

public enum ITaskType {
    ITask_HttpTask
}
