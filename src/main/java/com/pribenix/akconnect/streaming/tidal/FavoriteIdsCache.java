/*
 * Keeps a local copy of which playlists, albums, tracks and artists the user has marked as
 * favourite, as four sets of ids. refresh fetches the full id lists asynchronously through the
 * delegate's service, and onResponse swaps all four sets at once. In between, addFavorite and
 * removeFavorite patch the sets directly. The call field marks the one request whose answer still
 * counts, and callbacks from any other call are dropped. Set reads and writes are synchronized on
 * this object.
 */
package com.pribenix.akconnect.streaming.tidal;

import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.streaming.tidal.items.AlbumItem;
import com.pribenix.akconnect.streaming.tidal.items.ArtistItem;
import com.pribenix.akconnect.streaming.tidal.items.TidalPlaylistItem;
import com.pribenix.akconnect.streaming.tidal.items.TrackItem;
import com.pribenix.akconnect.streaming.tidal.service.TidalError;
import com.pribenix.akconnect.streaming.tidal.service.TidalFavoriteIds;
import com.pribenix.akconnect.streaming.tidal.service.TidalServiceDelegate;
import com.pribenix.akconnect.streaming.tidal.service.TidalServiceHelper;
import com.pribenix.upnp.log.LogUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class FavoriteIdsCache implements Callback<TidalFavoriteIds> {
    private final String logTag = LogUtil.getTag(this.getClass());

    private TidalServiceDelegate delegate = null;

    /**
     * The latest request: set by refresh, and cleared when its own response or failure arrives.
     */
    private Call<TidalFavoriteIds> call = null;
    private HashSet<String> playlistIds = new HashSet<>();
    private HashSet<String> albumIds = new HashSet<>();
    private HashSet<String> trackIds = new HashSet<>();
    private HashSet<String> artistIds = new HashSet<>();

    FavoriteIdsCache(TidalServiceDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Without a delegate nothing is fetched. An earlier request still running is cancelled;
     * because call is then replaced, that request's late callback fails the identity check and is
     * ignored.
     */
    void refresh() {
        if (delegate == null) {
            return;
        } else if (call != null) {
            cancelRequest();
        }

        call = delegate
                .getService()
                .getFavoriteIds(delegate.getSessionId(), delegate.getUserId());
        call.enqueue(this);
    }

    private static HashSet<String> toSet(List<String> ids) {
        // A missing list becomes an empty set, so after a successful response no set is null.
        return (ids != null) ? new HashSet<>(ids) : new HashSet<String>();
    }

    /**
     * Ids are keyed by item type; an item of any other ContentObject type is ignored, here and in
     * removeFavorite.
     */
    synchronized void addFavorite(ContentObject item) {
        if (item instanceof TidalPlaylistItem) {
            playlistIds.add(((TidalPlaylistItem)item).getUuid());
        } else if (item instanceof AlbumItem) {
            albumIds.add(((AlbumItem)item).getAlbumId());
        } else if (item instanceof ArtistItem) {
            artistIds.add(((ArtistItem)item).getId());
        } else if (item instanceof TrackItem) {
            trackIds.add(((TrackItem)item).getTrackId());
        }
    }

    synchronized boolean isPlaylistFavorite(String id) {
        return (playlistIds != null && playlistIds.contains(id));
    }

    /**
     * Cancels without clearing call; the field is cleared by the failure callback that
     * cancellation brings, when that call is still the current one.
     */
    void cancelRequest() {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    synchronized void removeFavorite(ContentObject item) {
        if (item instanceof TidalPlaylistItem) {
            playlistIds.remove(((TidalPlaylistItem)item).getUuid());
        } else if (item instanceof AlbumItem) {
            albumIds.remove(((AlbumItem)item).getAlbumId());
        } else if (item instanceof ArtistItem) {
            artistIds.remove(((ArtistItem)item).getId());
        } else if (item instanceof TrackItem) {
            trackIds.remove(((TrackItem)item).getTrackId());
        }
    }

    synchronized boolean isAlbumFavorite(String id) {
        return (albumIds != null && albumIds.contains(id));
    }

    synchronized boolean isTrackFavorite(String id) {
        return (trackIds != null && trackIds.contains(id));
    }

    synchronized boolean isArtistFavorite(String id) {
        return (artistIds != null && artistIds.contains(id));
    }

    @Override
    public void onFailure(Call<TidalFavoriteIds> call, Throwable e) {
        // Only failures of the current call are handled: a cancelled call is cleared quietly, and
        // any other failure is logged before clearing.
        if (this.call != call) {
            // do nothing
        } else {
            if (!this.call.isCanceled()) {
                if (LogUtil.isEnabled()) {
                    LogUtil.error(logTag, String.format(Locale.US, "onFailure - %s", e.toString()));
                }
            }

            this.call = null;
        }
    }

    @Override
    public void onResponse(Call<TidalFavoriteIds> call, Response<TidalFavoriteIds> response) {
        if (this.call != call) {
            // do nothing
            return;
        }

        // A successful body replaces all four sets wholesale, so local additions or removals made
        // while the request ran are overwritten. A null body or an error response leaves the sets
        // as they were.
        if (!this.call.isCanceled()) {
            if (response.isSuccessful()) {
                TidalFavoriteIds favoriteIds = response.body();
                if (favoriteIds != null) {
                    synchronized (this) {
                        playlistIds = toSet(favoriteIds.getPlaylists());
                        albumIds = toSet(favoriteIds.getAlbums());
                        trackIds = toSet(favoriteIds.getTracks());
                        artistIds = toSet(favoriteIds.getArtists());
                    }
                } else {
                    if (LogUtil.isEnabled()) {
                        LogUtil.error(logTag, "onResponse with no result");
                    }
                }
            } else {
                TidalError error = TidalServiceHelper.parseError(response);
                if (LogUtil.isEnabled()) {
                    LogUtil.error(
                            logTag,
                            String.format(
                                    Locale.US,
                                    "onResponse error(%s, %d-%d)",
                                    error.getUserMessage(),
                                    error.getStatus(),
                                    error.getSubStatus()));
                }
            }
        }

        // Cleared in every branch, including cancellation, so refresh then sees no request in
        // progress.
        this.call = null;
    }
}
