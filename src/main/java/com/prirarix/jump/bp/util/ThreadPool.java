package com.prirarix.jump.bp.util;

public interface ThreadPool {

    /**
     * Runs the task on a pool thread named threadName while it runs.
     */
    void exec(Runnable task, String threadName);
}
