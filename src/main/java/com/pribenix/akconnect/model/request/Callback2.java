/*
 * Receives a request's outcome with the caller's userData; ApiRequest calls onError with a null
 * error to signal that the request ended.
 */
package com.pribenix.akconnect.model.request;

public interface Callback2<T> {

    void onSuccess(Cancellable<T> request, T result, Object userData);
    void onError(Cancellable<T> request, ApiError error, Object userData);
}
