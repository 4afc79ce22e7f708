/*
 * Removes tracks from a playlist in two requests: it first loads the playlist to read its ETag,
 * then builds a removal call naming the tracks by sort order joined with commas. Missing input, a
 * failed load or an absent ETag makes createCall return null without building the second call.
 * After delivery, onChangeContents runs only when status is still null.
 */
package com.pribenix.akconnect.streaming.tidal.request;

import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.streaming.tidal.items.TidalPlaylistItem;
import com.pribenix.akconnect.streaming.tidal.items.TrackItem;
import com.pribenix.akconnect.streaming.tidal.service.TidalPlaylist;
import com.pribenix.akconnect.streaming.tidal.service.TidalService;
import com.pribenix.akconnect.streaming.tidal.service.TidalServiceDelegate;
import com.pribenix.akconnect.streaming.tidal.service.TidalServiceHelper;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class PlaylistTrackRemoveRequest extends RequestTask<Void, Void> {
    private final ContentObject playlist;
    private final List<MediaItem> tracks;

    public PlaylistTrackRemoveRequest(@NonNull TidalServiceDelegate delegate, ContentObject playlist, List<MediaItem> tracks, Callback2<Void> callback) {
        super(delegate, callback);
        this.playlist = playlist;
        this.tracks = tracks;
    }

    @Override
    Call<Void> createCall(@NonNull TidalService service, @NonNull TidalServiceDelegate delegate) {
        // A null playlist or a null or empty track list ends here with no request.
        if (playlist == null || tracks == null || tracks.isEmpty()) return null;
        if (!(playlist instanceof TidalPlaylistItem)) return null;

        String itemId = ((TidalPlaylistItem)playlist).getUuid();

        if (itemId == null || itemId.isEmpty()) return null;

        // This local shadows the playlist field; from here on playlist is the loaded server copy,
        // while the field served only to get itemId.
        TidalPlaylist playlist = null;
        String eTag = null;

        try {
            Call<TidalPlaylist> call = service.getPlaylist(delegate.getSessionId(), itemId, delegate.getCountryCode());
            if (call != null) {
                Response<TidalPlaylist> playlistResponse = call.execute();
                if (playlistResponse.isSuccessful()) {
                    playlist = playlistResponse.body();

                    if (playlist != null) {
                        // The ETag header of the load response is sent with the removal request.
                        eTag = TidalServiceHelper.getETag(playlistResponse);
                    }
                } else {
                    recordError(playlistResponse);
                }
            }
        } catch (IOException ex) {
            recordException(ex);
        }

        // Both a body and an ETag are needed; a successful load without an ETag still stops here.
        if (playlist == null || eTag == null) return null;

        // comma-separated list of the tracks to remove from the playlist
        StringBuilder sb = new StringBuilder();
        TrackItem track;
        for (MediaItem item : tracks) {
            if (item instanceof TrackItem) {
                track = (TrackItem)item;
                if (sb.length() > 0) sb.append(",");
                // Tracks are sent by getSortOrder, not by track id; e.g. tracks with sort orders 3
                // and 7 give "3,7", and entries that are not TrackItem are skipped.
                sb.append(track.getSortOrder());
            }
        }
        // Nothing is sent when no entry was a TrackItem.
        if (sb.length() <= 0) return null;

        Call<Void> call = service.removePlaylistItems(delegate.getSessionId(), eTag, itemId, sb.toString());
        return call;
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
        boolean ret = super.deliverResult(result);
        // A null status means no error was recorded, so the delegate is told of the change only
        // after a removal without errors.
        if (status == null) {
            delegate.onChangeContents();
        }
        return ret;
    }
}
