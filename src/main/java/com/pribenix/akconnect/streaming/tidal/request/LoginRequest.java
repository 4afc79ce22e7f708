/*
 * Signs in with a username and password, then fetches the account's subscription before the
 * session is accepted. login runs the base call, which sends createCall's login request and
 * returns the body unchanged through parseResult, then requests subscription info with the
 * returned session and user ids. A failed subscription request nulls the login result, and the
 * delegate hears onLoggedIn and onUpdateSubscriptionInfo only when both steps yield data.
 */
package com.pribenix.akconnect.streaming.tidal.request;

import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.streaming.tidal.service.TidalLoginInfo;
import com.pribenix.akconnect.streaming.tidal.service.TidalService;
import com.pribenix.akconnect.streaming.tidal.service.TidalServiceDelegate;
import com.pribenix.akconnect.streaming.tidal.service.TidalSubscriptionInfo;

import retrofit2.Call;
import retrofit2.Response;

public class LoginRequest extends RequestTask<TidalLoginInfo, TidalLoginInfo> {
    private final String username;
    private final String password;

    public LoginRequest(@NonNull TidalServiceDelegate delegate, @NonNull String username, @NonNull String password, Callback2<TidalLoginInfo> callback) {
        super(delegate, callback);
        this.username = username;
        this.password = password;
    }

    public TidalLoginInfo login() throws Exception {
        TidalLoginInfo info = super.call();
        TidalSubscriptionInfo subscriptionInfo = null;
        // The subscription step runs only when the base call returned info and status is still
        // null.
        if (info != null && status==null) {
            Call<TidalSubscriptionInfo> subscriptionCall = delegate.getService().getSubscription(info.getSessionId(), info.getUserId());
            if (subscriptionCall != null) {
                try {
                    Response<TidalSubscriptionInfo> response = subscriptionCall.execute();
                    if (response.isSuccessful()) {
                        subscriptionInfo = response.body();
                    }
                    else {
                        recordError(response);
                        info = null; // same as failed to login
                    }
                }
                catch (Exception e) {
                    recordException(e);
                    info = null; // same as failed to login
                }
            }
        }
        // A null subscription call, or a successful response with a null body, returns info to the
        // caller while leaving the delegate untold.
        if (info != null && subscriptionInfo != null) {
            delegate.onLoggedIn(info);
            delegate.onUpdateSubscriptionInfo(subscriptionInfo);
        }
        return info;
    }

    @Override
    protected Call<TidalLoginInfo> createCall(@NonNull TidalService service, @NonNull TidalServiceDelegate delegate) {
        return service.login(delegate.getAppToken(), username, password);
    }

    @Override
    TidalLoginInfo parseResult(@NonNull TidalLoginInfo body) {
        return body;
    }

    @Override
    public TidalLoginInfo call() throws Exception {
        // Routing call through login makes running the task perform both steps.
        return login();
    }
}
