/*
 * Loads the user's playlists in pages through TidalBrowser, handing each page to the callback as
 * it arrives and requesting the next one itself. The first page asks for 50 items and later pages
 * for 100, with offset and limit kept on the object between requests. Loading ends with
 * callback.onError, carrying the last error only when its code is non-zero, otherwise null.
 */
package com.pribenix.akconnect.streaming.tidal.request;

import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.request.ApiRequest;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.streaming.tidal.service.TidalBrowser;
import com.pribenix.akconnect.streaming.tidal.service.TidalServiceDelegate;

import java.util.List;

public class PlaylistsPageLoader extends ApiRequest<List<ContentObject>> {
    private TidalServiceDelegate serviceDelegate;
    private final int initialPageSize = 50;
    private final int maxPageSize = 100;
    private int offset = 0;
    private int limit = initialPageSize;

    private TidalServiceException lastError = null;

    public PlaylistsPageLoader(@NonNull TidalServiceDelegate serviceDelegate, Callback2<List<ContentObject>> callback) {
        super(callback);
        lastError = null;
        this.serviceDelegate = serviceDelegate;
    }

    public List<ContentObject> loadPlaylists() throws Exception {
        // Each page gets a fresh error object with code 0 passed to getMyPlaylists; only a
        // non-zero code at the end is reported.
        lastError = new TidalServiceException(0, 0, null);
        TidalBrowser browser = TidalBrowser.getInstance();
        return browser.getMyPlaylists(serviceDelegate, offset, limit, lastError);
    }

    @Override
    public void onError(Exception e) {
        task = null; // dequeue
        Callback2<List<ContentObject>> callback = getCallback();
        // The passed exception is not forwarded; the callback receives a default
        // TidalServiceException with code 500 and sub-code 999.
        TidalServiceException error = new TidalServiceException();
        if (callback != null) callback.onError(this, error, getTag());
    }

    @Override
    public void onSuccess(List<ContentObject> playlists) {
        deliverPlaylists(playlists);
    }

    public void deliverPlaylists(List<ContentObject> playlists) {
        task = null; // dequeue
        if (playlists != null && playlists.size() > 0) {
            Callback2<List<ContentObject>> callback = getCallback();
            if (callback != null) callback.onSuccess(this, playlists, getTag());

            // keep fetching while full pages come back.
            if (playlists.size() >= limit) {
                offset += playlists.size();
                limit = maxPageSize;
                // Returning here skips the end-of-loading callback until a short or empty page
                // arrives.
                execute2();
                return;
            }
        }

        // no more loading.
        Callback2<List<ContentObject>> callback = getCallback();
        // A null error tells the callback that loading finished without a recorded failure.
        if (callback != null) callback.onError(this, (lastError != null && lastError.getCode() != 0) ? lastError : null, getTag());
    }

    @Override
    public List<ContentObject> call() throws Exception {
        return loadPlaylists();
    }
}
