package com.pribenix.akconnect.task;

/**
 * A listener implementing this gets its task as soon as setListener is called.
 */
public interface TaskAware<T> {

    /**
     * Called with the task that this listener has been set on.
     */
    void attachTask(CallableTask<T> task);
}
