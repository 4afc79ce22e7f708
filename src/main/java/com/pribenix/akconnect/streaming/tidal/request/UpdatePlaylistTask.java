/*
 * Sends a title and description update for a playlist through the service, using the delegate's
 * session id. It acts only on TidalPlaylistItem instances. The response has no body, so nothing is
 * handled on success.
 */
package com.pribenix.akconnect.streaming.tidal.request;

import android.content.Context;
import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.streaming.tidal.items.TidalPlaylistItem;
import com.pribenix.akconnect.streaming.tidal.service.TidalService;
import com.pribenix.akconnect.streaming.tidal.service.TidalServiceDelegate;

import retrofit2.Call;

public class UpdatePlaylistTask extends CallbackRequestTask<Void,Void> {

    private final ContentObject playlist;
    private final String title;
    private final String description;

    public UpdatePlaylistTask(@NonNull Context context, @NonNull TidalServiceDelegate delegate, ContentObject item, String title, String description, Callback2<Void> callback) {
        super(context, delegate, callback);

        this.playlist = item;
        this.title = title;
        this.description = description;
    }

    /**
     * The response type is Void, so there is nothing to extract.
     */
    @Override
    void handleBody(@NonNull Void aVoid) {
    }

    /**
     * Returns null, so no call is made, when the item is null or not a TidalPlaylistItem.
     * Otherwise the playlist is addressed by its uuid.
     */
    @Override
    protected Call<Void> createCall(@NonNull TidalService service, @NonNull TidalServiceDelegate delegate) {
        if (playlist == null ||
            !(playlist instanceof TidalPlaylistItem))
            return null;

        return service.updatePlaylist(delegate.getSessionId(), ((TidalPlaylistItem)playlist).getUuid(), title, description);
    }
}
