package com.ixravio.ion.security;

import java.util.concurrent.Executor;

/** Executor that ignores the submitted task and runs the captured one directly. */
public final class CapturedTaskExecutor implements Executor {
    public final Runnable task;

    public CapturedTaskExecutor(Runnable task) {
        this.task = task;
    }

    @Override
    public void execute(Runnable ignored) {
        // Runs the captured task on the calling thread; the task passed in is never run.
        task.run();
    }
}
