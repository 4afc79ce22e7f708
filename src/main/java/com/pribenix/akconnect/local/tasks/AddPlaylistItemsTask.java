/*
 * Request that appends media items to a playlist through PlaylistManager.addItems; call() runs
 * addItems, which returns null on success and reports every failure as an exception.
 */
package com.pribenix.akconnect.local.tasks;

import android.content.Context;

import com.pribenix.akconnect.local.playlists.PlaylistManager;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.request.Callback2;

import java.util.List;

/**
 * Task that adds playlist members to the specified playlist.
 */
public class AddPlaylistItemsTask extends ContextTask {

    private final ContentObject playlist;
    private final List<MediaItem> items;

    public AddPlaylistItemsTask(Context context, ContentObject playlist, List<MediaItem> items, Callback2<Void> callback) {
        super(context, callback);
        this.playlist = playlist;
        this.items = items;
    }

    /**
     * Before touching PlaylistManager, rejects a null playlist, a null or empty item list, and a
     * playlist whose object id is null or empty. A false result from addItems is also thrown, so
     * failure never comes back as a normal null return.
     */
    public Void addItems() throws Exception {
        if ( playlist == null || items == null || items.isEmpty() ) throw new Exception("Cannot add items into the playlist");
        String playlistId = playlist.getObjectId();
        if ( playlistId == null || playlistId.isEmpty() ) throw new Exception("Invalid playlist ID");
        if ( !PlaylistManager.addItems(context, playlistId, items) ) throw new Exception("Failed to add playlist members");
        return null;
    }

    @Override
    public Object call() throws Exception {
        return addItems();
    }
}
