/*
 * Runs a Callable as an AsyncTask on the shared thread pool and reports the outcome to a
 * TaskListener. setCallable and setListener are chained before execute. doInBackground records any
 * exception instead of throwing it, and onPostExecute then calls either onError or onSuccess. A
 * listener that also implements TaskAware is handed the task when it is set.
 */
package com.pribenix.akconnect.task;

import android.os.AsyncTask;

import com.pribenix.upnp.log.LogUtil;

import java.util.concurrent.Callable;

public class CallableTask<T> extends AsyncTask<Void, Void, T> {

    private final String logTag = LogUtil.getTag(CallableTask.class);

    private Callable<T> callable;
    private TaskListener<T> listener;
    /**
     * Non-null means the callable threw, and in that case the result passed on is null.
     */
    private Exception error;

    /**
     * Notifies observer about successfully finished background task.
     */
    private void onSuccess(T result) {
        if (listener != null) {
            listener.onSuccess(result);
        }
    }

    private boolean hasError() {
        return error != null;
    }

    /**
     * Notifies the listener about the error that occurred.
     */
    private void deliverError() {
        if (listener != null) {
            listener.onError(error);
        }
    }

    /**
     * Passes this task to the given listener if it implements {@link TaskAware}.
     *
     * @param listener TaskListener being assigned to this task
     */
    private void attachListener(TaskListener<T> listener) {
        if (listener instanceof TaskAware) {
            TaskAware<T> taskAware = (TaskAware<T>) listener;
            taskAware.attachTask(this);
        }
    }


    /**
     * Notifies the listener (if any) that this task was cancelled.
     */
    private void notifyCancelled() {
        if (listener != null) {
            listener.onCancelled();
        }
    }

    public CallableTask<T> setListener(TaskListener<T> listener) {
        this.listener = listener;
        attachListener(listener);
        return this;
    }

    public CallableTask<T> setCallable(Callable<T> callable) {
        this.callable = callable;
        return this;
    }


    @Override
    protected T doInBackground(Void... voids) {
        T result = null;
        try {
            // If no callable was set, the resulting NullPointerException is caught like any other
            // exception and reaches the listener through onError.
            result = callable.call();
        } catch (Exception e) {
            if (LogUtil.isEnabled()) {
                LogUtil.error(logTag, "Exception occurred while doing in background: " + e.getMessage());
            }
            e.printStackTrace();
            error = e;
        }
        return result;
    }

    @Override
    protected void onPostExecute(T result) {
        if (isCancelled()) {
            notifyCancelled();
        }
        if (hasError()) {
            deliverError();
        } else {
            // A null result from the callable still counts as success.
            onSuccess(result);
        }
    }

    @Override
    protected void onCancelled(T result) {
        notifyCancelled();
    }

    public void execute() {
        // Uses the shared thread pool, so several tasks can run at once rather than one after
        // another.
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }
}
