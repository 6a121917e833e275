/*
 * Runs each task on an unbounded cached pool of daemon threads, renaming the worker thread while
 * the task runs.
 */
package com.prirarix.jump.bp.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A ThreadPool over java.util.concurrent.
 */
public class Jdk15ThreadPool implements ThreadPool {

    /**
     * Daemon threads do not hold the JVM open, so pending tasks can be dropped at exit.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void exec(final Runnable task, final String threadName) {
        this.executor.execute(() -> {
            Thread thread = Thread.currentThread();
            String name = thread.getName();
            thread.setName(threadName);
            try {
                task.run();
            }
            finally {
                // The name is restored even if the task throws, because cached threads are reused
                // by later tasks.
                thread.setName(name);
            }
        });
    }
}
