package com.ixravio.ion.util;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * Holds a set of boolean callables and a single-threaded executor to run them on.
 */
public class CallableChain {
    public final Set<Callable<Boolean>> allTasks = new LinkedHashSet<Callable<Boolean>>();
    public final ListeningExecutorService executor;
    public final int numTasks;

    public CallableChain(int size) {
        executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
        numTasks = size;
    }

    /**
     * Wraps a callable so that a null result or a disabled flag yields false.
     */
    public static class PropagatingCallable implements Callable {
        public final Callable<Boolean> delegate;
        public Boolean enabled = Boolean.TRUE;

        public PropagatingCallable(Callable<Boolean> delegate) {
            this.delegate = delegate;
        }

        @Override
        public Object call() throws Exception {
            Boolean result = delegate.call();
            // Don't call the next result if the current call returns null
            // or we were disabled.
            if (result == null || !enabled) {
                return false;
            }
            return result;
        }
    }
}
