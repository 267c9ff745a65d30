/*
 * Async chain step that ends in an already-cancelled future when the upstream Boolean is null.
 * Otherwise it wraps the callable in a PropagatingCallable that carries the upstream value and
 * submits it to the chain's executor.
 */
package raltalio;

import com.ixravio.ion.util.CallableChain;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Callable;

public final class PropagatingSubmitFunction<T> implements AsyncFunction<Boolean, T> {

    public final CallableChain chain;
    public final Callable<T> callable;

    public PropagatingSubmitFunction(CallableChain callableChain, Callable<T> callable) {
        this.chain = callableChain;
        this.callable = callable;
    }

    @Override
    public ListenableFuture<T> apply(Boolean enabled) {
        ListenableFuture<T> future;
        if (enabled == null) {
            future = Futures.<T>immediateCancelledFuture();
        } else {
            // Pass the previous result on to the wrapped callable.
            CallableChain.PropagatingCallable propagatingCallable = new CallableChain.PropagatingCallable((Callable) callable);
            // The upstream value is set on the wrapper before submission, so it is already in
            // place when the executor runs the task.
            propagatingCallable.enabled = enabled;
            future = chain.executor.submit(propagatingCallable);
        }
        return future;
    }
}
