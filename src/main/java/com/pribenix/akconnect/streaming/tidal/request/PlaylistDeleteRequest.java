/*
 * Deletes a list of the user's playlists one at a time, synchronously inside createCall, which
 * returns null on every path. Only TidalPlaylistItem entries are sent; other entries are skipped.
 * The first failed delete records the error and stops, leaving later playlists untouched, while
 * removedAny remembers whether any delete succeeded so deliverResult can tell the delegate its
 * contents changed.
 */
package com.pribenix.akconnect.streaming.tidal.request;

import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.streaming.tidal.items.TidalPlaylistItem;
import com.pribenix.akconnect.streaming.tidal.service.TidalService;
import com.pribenix.akconnect.streaming.tidal.service.TidalServiceDelegate;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class PlaylistDeleteRequest extends RequestTask<Void, Void> {
    private final List<ContentObject> playlists;
    /**
     * Set by the first successful delete and never cleared, so it stays true for any later run of
     * this object.
     */
    private boolean removedAny = false;

    public PlaylistDeleteRequest(@NonNull TidalServiceDelegate delegate, List<ContentObject> playlists, Callback2<Void> callback) {
        super(delegate, callback);
        this.playlists = playlists;
    }

    @Override
    Call<Void> createCall(@NonNull TidalService service, @NonNull TidalServiceDelegate delegate) {
        // each playlist is deleted here directly, so no call is returned.
        if (playlists == null || playlists.isEmpty()) return null;

        String sessionId = delegate.getSessionId();
        for (ContentObject obj : playlists) {
            if (obj instanceof TidalPlaylistItem) {
                Call<Void> call = service.deletePlaylist(sessionId, ((TidalPlaylistItem) obj).getUuid());
                try {
                    Response<Void> response = call.execute();
                    if (response.isSuccessful()) {
                        if (!removedAny) removedAny = true;
                    }
                    else {
                        recordError(response);
                        // Deletes done before this failure stay done, and removedAny still leads
                        // to onChangeContents.
                        return null;
                    }
                }
                catch (Exception e) {
                    recordException(e);
                    return null;
                }
            }
        }

        return null;
    }

    @Override
    Void parseResult(@NonNull Void body) {
        return body;
    }

    @Override
    protected boolean deliverResult(Void result) {
        return onSuccessResult(result);
    }

    protected boolean onSuccessResult(Void result) {
        boolean delivered = super.deliverResult(result);
        // Runs after the base delivery, so the callback sees the result before the delegate is
        // told of the change.
        if (removedAny) {
            delegate.onChangeContents();
        }
        return delivered;
    }
}
