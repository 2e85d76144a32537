/*
 * One app-wide cached thread pool: execute hands work to it, reusing idle threads and creating new
 * ones when none are free; this class offers no way to shut it down.
 */
package com.pelronor.hybird.module.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadManager {

    private static final ThreadManager INSTANCE = new ThreadManager();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private ThreadManager() {
    }

    public static ThreadManager getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
