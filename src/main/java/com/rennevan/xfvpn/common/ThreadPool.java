/*
 * Hands each task to one lazily created, process-wide cached thread pool. That pool reuses idle
 * threads, otherwise starts a new one, and has no upper bound.
 */
package com.rennevan.xfvpn.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared background pool.
 */
public class ThreadPool {
    private static ThreadPool instance;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static synchronized ThreadPool getInstance() {
        if (instance == null) {
            instance = new ThreadPool();
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
