/*
 * Runs submitted tasks one at a time on a single-worker pool whose work queue holds ten tasks.
 * Tasks the pool refuses are parked in an unbounded side queue, and a scheduler thread moves one
 * parked task back into the pool every 10 ms. Callers share one instance from getInstance and
 * submit through addExecuteTask.
 */
package com.ellelor.communication.utils;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class is about pool of thread with 1 thread in it.
 */
public class DataThreadPoolManager {
    private static final String TAG = "DataThreadPoolManager";

    private static final int CORE_POOL_SIZE = 1;
    private static final int MAX_POOL_SIZE = 1;
    private static final int KEEP_ALIVE_TIME = 0;
    private static final int WORK_QUEUE_SIZE = 10;
    private static final int TASK_QOS_PERIOD = 10;

    Queue<Runnable> taskQueue = new ConcurrentLinkedQueue<Runnable>();

    final RejectedExecutionHandler handler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // Instead of throwing, a refused task is parked here for the periodic drain to retry.
            taskQueue.offer(r);
        }

    };

    final Runnable accessBufferThread = new Runnable() {
        @Override
        public void run() {
            if (hasMoreAcquire()) {
                Runnable task = taskQueue.poll();
                if (task != null) {
                    // If the pool is still full, execute calls the handler again, which re-queues
                    // the task at the tail.
                    threadPool.execute(task);
                }
            }

        }
    };

    /**
     * The instance is created on the first getInstance call, and class initialization makes that
     * creation happen once across threads.
     */
    private static class SingletonHolder {
        private static final DataThreadPoolManager INSTANCE = new DataThreadPoolManager();
    }

    final ThreadPoolExecutor threadPool;

    final ScheduledExecutorService scheduler;

    final ScheduledFuture<?> taskHandler;

    private DataThreadPoolManager() {
        threadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
                KEEP_ALIVE_TIME, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(WORK_QUEUE_SIZE), handler);

        scheduler = Executors.newScheduledThreadPool(1);
        // Each 10 ms tick moves at most one parked task, so the drain rate is capped at about 100
        // tasks per second.
        taskHandler = scheduler.scheduleAtFixedRate(accessBufferThread, 0,
                TASK_QOS_PERIOD, TimeUnit.MILLISECONDS);
    }

    public static final DataThreadPoolManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private boolean hasMoreAcquire() {
        return !taskQueue.isEmpty();
    }

    public void addExecuteTask(Runnable task) {
        if (task != null) {
            threadPool.execute(task);
            Log.v(TAG,
                    "add a task and execute and active thread num = " + threadPool.getActiveCount());
        }
    }
}
