/*
 * Removes one item from the signed-in user's favorites, choosing the playlist, album, artist or
 * track endpoint by the item's runtime type and sending the session and user ids from the
 * delegate. After the base class delivers the result, a zero code also tells the delegate which
 * item was removed.
 */
package com.pribenix.akconnect.streaming.tidal.request;

import android.content.Context;
import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.streaming.tidal.items.AlbumItem;
import com.pribenix.akconnect.streaming.tidal.items.ArtistItem;
import com.pribenix.akconnect.streaming.tidal.items.TidalPlaylistItem;
import com.pribenix.akconnect.streaming.tidal.items.TrackItem;
import com.pribenix.akconnect.streaming.tidal.service.TidalService;
import com.pribenix.akconnect.streaming.tidal.service.TidalServiceDelegate;

import retrofit2.Call;

public class FavoriteRemoveRequest extends CallbackRequestTask<Void, Void> {
    private ContentObject favoriteItem = null;

    public FavoriteRemoveRequest(Context context, @NonNull TidalServiceDelegate delegate, ContentObject item, Callback2<Void> callback) {
        super(context, delegate, callback);
        favoriteItem = item;
    }

    @Override
    protected Call<Void> createCall(@NonNull TidalService service, @NonNull TidalServiceDelegate delegate) {
        Call<Void> call = null;
        // Playlists are keyed by UUID, the other kinds by their own id getter; an item of any
        // other type leaves call null, so no request is built.
        if (favoriteItem instanceof TidalPlaylistItem) {
            String itemId = ((TidalPlaylistItem)favoriteItem).getUuid();
            call = service.removeFavoritePlaylists(delegate.getSessionId(), delegate.getUserId(), itemId);
        }
        else if (favoriteItem instanceof AlbumItem) {
            String itemId = ((AlbumItem)favoriteItem).getAlbumId();
            call = service.removeFavoriteAlbums(delegate.getSessionId(), delegate.getUserId(), itemId);
        }
        else if (favoriteItem instanceof ArtistItem) {
            String itemId = ((ArtistItem)favoriteItem).getId();
            call = service.removeFavoriteArtists(delegate.getSessionId(), delegate.getUserId(), itemId);
        }
        else if (favoriteItem instanceof TrackItem) {
            String itemId = ((TrackItem)favoriteItem).getTrackId();
            call = service.removeFavoriteTracks(delegate.getSessionId(), delegate.getUserId(), itemId);
        }
        return call;
    }

    @Override
    void deliverResult(int code, int retryable, String message) {
        super.deliverResult(code, retryable, message);
        // Code 0 is treated as success, and the delegate is notified only after the base delivery
        // has run.
        if (code == 0) {
            delegate.onRemoveFavorite(favoriteItem);
        }
    }

    @Override
    void handleBody(@NonNull Void body) {
    }

}
