/*
 * Shares one process-wide single-thread executor, so queued background tasks, such as OtaDatabase
 * downloads, run one at a time in submission order.
 */
package com.zentalia.lpvr.avslib.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @desc: 后台任务线程
 */
public class TaskExecutor {

    private static final TaskExecutor instance = new TaskExecutor();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static TaskExecutor getInstance() {
        return instance;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
