/*
 * Runs each submitted task on the Android main thread by posting it to a Handler bound to the main
 * Looper.
 */
package com.ixravio.ion.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class UIExecutor implements Executor
{

    public final Handler mainHandler;

    public UIExecutor() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void execute(Runnable command) {
        // Returns at once; the task runs later, in queue order.
        mainHandler.post(command);
    }
}
