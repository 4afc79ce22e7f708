/*
 * Ends the current session by calling logout with the delegate's session id. On code 0 the
 * delegate is told it is logged out before the base class delivers the result to the callback, the
 * reverse of the order FavoriteRemoveRequest uses.
 */
package com.pribenix.akconnect.streaming.tidal.request;

import android.content.Context;
import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.streaming.tidal.service.TidalService;
import com.pribenix.akconnect.streaming.tidal.service.TidalServiceDelegate;

import retrofit2.Call;

public class LogoutRequest extends CallbackRequestTask<Void, Void> {

    public LogoutRequest(Context context, @NonNull TidalServiceDelegate delegate, Callback2<Void> callback) {
        super(context, delegate, callback);
    }

    @Override
    protected Call<Void> createCall(@NonNull TidalService service, @NonNull TidalServiceDelegate delegate) {
        return service.logout(delegate.getSessionId());
    }

    @Override
    void deliverResult(int code, int retryable, String message) {
        if (code == 0) {
            // success
            delegate.onLoggedOut(true);
        }
        super.deliverResult(code, retryable, message);
    }

    @Override
    void handleBody(@NonNull Void body) {
    }

}
