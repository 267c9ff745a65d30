/*
 * Guava AsyncFunction that, once an upstream Boolean arrives, either cancels the next step or runs
 * the stored callable on the chain's executor. A null input gives an already-cancelled future,
 * while both true and false submit the callable.
 */
package raltalio;

import com.ixravio.ion.util.CallableChain;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Callable;

public final class CancelOrSubmitFunction<T> implements AsyncFunction<Boolean, T> {

    public final CallableChain chain;
    public final Callable<T> callable;

    public CancelOrSubmitFunction(CallableChain callableChain, Callable<T> callable) {
        this.chain = callableChain;
        this.callable = callable;
    }

    @Override
    public ListenableFuture<T> apply(Boolean enabled) {
        return (enabled == null)
                ? Futures.<T>immediateCancelledFuture()
                : chain.executor.submit(callable);
    }
}
