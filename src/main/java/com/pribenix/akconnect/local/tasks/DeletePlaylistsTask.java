/*
 * Request that deletes a list of playlists through PlaylistManager.deletePlaylists and returns
 * null from call().
 */
package com.pribenix.akconnect.local.tasks;

import android.content.Context;

import com.pribenix.akconnect.local.playlists.PlaylistManager;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.request.Callback2;

import java.util.List;

/**
 * Deletes specified playlists in phone's content providers.
 */
public class DeletePlaylistsTask extends ContextTask {

    private final List<ContentObject> playlists;

    public DeletePlaylistsTask(Context context, List<ContentObject> playlists, Callback2<Void> callback) {
        super(context, callback);
        this.playlists = playlists;
    }

    /**
     * A null or empty list counts as nothing to delete and succeeds without calling
     * PlaylistManager, unlike the add and remove tasks, which throw on empty input. Only a false
     * result from deletePlaylists raises.
     */
    public Void deletePlaylists() throws Exception {
        if ( playlists != null && !playlists.isEmpty() ) {
            if ( !PlaylistManager.deletePlaylists(context, playlists) ) throw new Exception("Failed to delete playlists");
        }
        return null;
    }

    @Override
    public Object call() throws Exception {
        return deletePlaylists();
    }

}
