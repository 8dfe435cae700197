package com.mirafen.util;

/**
 * Something that runs tasks later, on another thread (the group's ThreadPool), under the name that
 * the data filter uses to schedule its updates.
 */
public interface TaskExecutor
{
    /**
     * Queues task to run once on a worker thread.
     */
    void invokeLater(Runnable task);
}
