/*
 * Fetches one artist's biography and passes it on to the caller's callback. createCall builds the
 * request from the app token, the artist id and the delegate's country code, and handleBody hands
 * the decoded body straight to onSuccess with this request and its tag.
 */
package com.pribenix.akconnect.streaming.tidal.request;

import android.content.Context;
import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.streaming.tidal.service.TidalBiography;
import com.pribenix.akconnect.streaming.tidal.service.TidalService;
import com.pribenix.akconnect.streaming.tidal.service.TidalServiceDelegate;

import retrofit2.Call;

public class BiographyRequest extends CallbackRequestTask<TidalBiography, TidalBiography> {
    private String artistId = null;

    public BiographyRequest(@NonNull Context context, @NonNull TidalServiceDelegate delegate, String artistId, Callback2<TidalBiography> callback) {
        super(context, delegate, callback);
        this.artistId = artistId;
    }

    @Override
    protected Call<TidalBiography> createCall(@NonNull TidalService service, @NonNull TidalServiceDelegate delegate) {
        // artistId is sent as given; the constructor accepts null and nothing here checks it.
        return service.getBiography(delegate.getAppToken(), artistId, delegate.getCountryCode());
    }

    @Override
    void handleBody(@NonNull TidalBiography body) {
        Callback2<TidalBiography> callback = getCallback();
        // Without a callback the biography is dropped with no notice.
        if (callback != null) callback.onSuccess(this, body, getTag());
    }
}
