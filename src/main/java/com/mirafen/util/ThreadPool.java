package com.mirafen.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks later on daemon worker threads, in the order given. Up to the minimum count of
 * threads work at once; the maximum bounds the pool should more be allowed. Idle threads end
 * after a while, and killThreads ends them at once; later tasks start new ones.
 */
public class ThreadPool implements TaskExecutor
{
    private final int minThreads;
    private final int maxThreads;
    private ThreadPoolExecutor executor;

    public ThreadPool(int minThreads, int maxThreads)
    {
        this.minThreads = Math.max(1, minThreads);
        this.maxThreads = Math.max(this.minThreads, maxThreads);
    }

    public synchronized void invokeLater(Runnable task)
    {
        if (executor == null || executor.isShutdown()) {
            ThreadFactory daemons = new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "ThreadPool worker");
                    t.setDaemon(true);
                    return t;
                }
            };
            executor = new ThreadPoolExecutor(minThreads, maxThreads, 5, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), daemons);
            executor.allowCoreThreadTimeOut(true);
        }
        executor.execute(task);
    }

    /**
     * Stops the workers and drops the tasks not yet started.
     */
    public synchronized void killThreads()
    {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
