/*
 * Callback2 that ignores every outcome, a base for callers that override only one method.
 */
package com.pribenix.akconnect.model.request;

public class SimpleCallback<T> implements Callback2<T> {

    @Override
    public void onSuccess(Cancellable<T> request, T result, Object userData) {}

    @Override
    public void onError(Cancellable<T> request, ApiError error, Object userData) {}
}
