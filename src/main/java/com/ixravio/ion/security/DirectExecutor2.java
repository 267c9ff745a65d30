package com.ixravio.ion.security;

import java.util.concurrent.Executor;

/** Executor that ignores the submitted task and runs the captured one directly. */
public final class DirectExecutor2 implements Executor {
    public final Runnable task;

    public DirectExecutor2(Runnable task) {
        this.task = task;
    }

    @Override
    public void execute(Runnable ignored) {
        Runnable task = this.task;
        int defaultFlag = TenantManagementActivity.defaultFlag;
        task.run();
    }
}
