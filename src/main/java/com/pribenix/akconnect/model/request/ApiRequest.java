/*
 * Base for an asynchronous request that is its own Callable and its own TaskListener: start hands
 * this object to a new CallableTask, which runs call() and reports back through onSuccess, onError
 * or onCancelled. A result goes to the callback's onSuccess and is followed by onError with a null
 * error as the end signal; an exception becomes an ApiError with code -1. The task field is
 * non-null only while a task runs, which keeps execute2 from starting a second one.
 */
package com.pribenix.akconnect.model.request;

import com.pribenix.akconnect.task.CallableTask;
import com.pribenix.akconnect.task.TaskListener;

import java.util.concurrent.Callable;

public abstract class ApiRequest<T> extends CallbackRequest<T>
        implements TaskListener<T>, Callable<T> {

    protected CallableTask<T> task = null;

    public ApiRequest(final Callback2<T> callback) {
        super(callback);
    }

    @Override
    public void onError(Exception e) {
        task = null;
        // A subclass returning false from shouldReportError ends the request with no callback.
        if (shouldReportError(e)) {
            final Callback2<T> callback = getCallback();
            if (callback != null) {
                callback.onError(this,
                        new ApiError(-1, e.getLocalizedMessage()),
                        getTag());
            }
        }
    }

    @Override
    public void onSuccess(T result) {
        task = null;
        // A subclass returning false from deliverResult suppresses the end signal.
        if (deliverResult(result)) {
            Callback2<T> callback = getCallback();
            if (callback != null) {
                // a null error reports that the request has finished
                callback.onError(this, null, getTag());
            }
        }
    }

    @Override
    public void onCancelled() {
        // Cancellation sends nothing to the callback.
        task = null;
    }

    protected boolean deliverResult(T result) {
        final Callback2<T> callback = getCallback();
        if (callback != null) {
            callback.onSuccess(this, result, getTag());
        }
        return true;
    }

    protected boolean shouldReportError(final Exception e) {
        return true;
    }

    @Override
    public void cancel() {
        // Before start or after the task finished, task is null and cancel does nothing.
        if (task != null) {
            task.cancel(true);
        }
    }

    public Cancellable<T> start() {
        execute2();
        return this;
    }

    protected void execute2() {
        // A second start while running returns this without a new task.
        if (task == null) {
            task = new CallableTask<T>()
                    .setCallable(this)
                    .setListener(this);
            task.execute();
        }
    }
}
