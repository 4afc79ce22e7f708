package com.pribenix.akconnect.task;

/**
 * Outcome callbacks for a CallableTask, run on the main thread from onPostExecute.
 */
public interface TaskListener<T> {

    /**
     * Invoked when execution of the background task has finished in success.
     */
    void onSuccess(T result);

    /**
     * Invoked when execution of the background task has finished in failure due to an error.
     */
    void onError(Exception exception);

    /**
     * Invoked when the background task has been cancelled.
     */
    void onCancelled();
}
