/*
 * Holds the callback and the tag that a request hands back as userData. Either may be null, so
 * users of getCallback must check it as ApiRequest does, and setCallback can replace the callback
 * at any time.
 */
package com.pribenix.akconnect.model.request;

import android.support.annotation.Nullable;

public abstract class CallbackRequest<T> implements Cancellable<T> {

    private Object tag = null;

    @Nullable
    protected Callback2<T> getCallback() {
        return callback;
    }

    private Callback2<T> callback = null;

    public CallbackRequest(final Callback2<T> callback) {
        super();
        setCallback(callback);
    }

    public void setCallback(Callback2<T> callback) {
        this.callback = callback;
    }

    @Nullable
    protected Object getTag() {
        return tag;
    }

    public void setTag(final Object userData) {
        this.tag = userData;
    }
}
