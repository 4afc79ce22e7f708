package com.pribenix.akconnect.model.request;

/**
 * Handle for an asynchronous request that can be cancelled.
 */
public interface Cancellable<T> {

    /**
     * Cancels the request.
     */
    void cancel();
}
