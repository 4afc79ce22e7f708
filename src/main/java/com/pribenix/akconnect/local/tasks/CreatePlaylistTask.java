/*
 * Request whose call() creates a playlist with the given name and returns the ContentObject that
 * PlaylistManager produces.
 */
package com.pribenix.akconnect.local.tasks;

import android.content.Context;

import com.pribenix.akconnect.local.playlists.PlaylistManager;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.request.Callback2;

/**
 * Creates a new playlist in phone's content providers.
 */
public class CreatePlaylistTask extends ContextTask {

    private final String playlistName;

    public CreatePlaylistTask(Context context, String playlistName, Callback2<ContentObject> callback) {
        super(context, callback);
        this.playlistName = playlistName;
    }

    /**
     * A null or empty name throws IllegalArgumentException before any provider work. A null result
     * from createPlaylist becomes an Exception, so a normal return is never null.
     */
    public ContentObject createPlaylist() throws Exception {
        if ( playlistName == null || playlistName.isEmpty() ) throw new IllegalArgumentException();
        ContentObject playlist = PlaylistManager.createPlaylist(context, playlistName);
        if ( playlist == null ) throw new Exception("Failed to add a new playlist");
        return playlist;
    }

    @Override
    public Object call() throws Exception {
        return createPlaylist();
    }
}
