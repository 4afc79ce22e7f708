/*
 * Request that renames one playlist through PlaylistManager.renamePlaylist and returns null from
 * call().
 */
package com.pribenix.akconnect.local.tasks;

import android.content.Context;

import com.pribenix.akconnect.local.playlists.PlaylistManager;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.request.Callback2;

/**
 * Changes the name of the specified playlist.
 */
public class RenamePlaylistTask extends ContextTask {
    
    private final ContentObject playlist;
    private final String newName;

    public RenamePlaylistTask(Context context, ContentObject playlist, String newName, Callback2<Void> callback) {
        super(context, callback);
        this.playlist = playlist;
        this.newName = newName;
    }
    
    /**
     * No checks happen here: playlist and newName go to PlaylistManager as given, and only its
     * false result becomes an exception.
     */
    public Void renamePlaylist() throws Exception {
        if ( !PlaylistManager.renamePlaylist(context, playlist, newName) ) throw new Exception("Failed to rename playlist");
        return null;
    }

    @Override
    public Object call() throws Exception {
        return renamePlaylist();
    }

}
