/*
 * Exposes the phone's own music library and playlists as a media server. Each browse and playlist
 * operation creates a task, attaches the caller's tag and returns whatever start() gives as the
 * Cancellable. Most of these tasks take the Context; the track search and browse tasks do not. A
 * content version string follows BrowseManager's generation counter: startListening seeds it and
 * subscribes, each generation change replaces it and notifies every ServerListener, and
 * stopListening unsubscribes. Identity rests on a constant device-type name. isTrackAvailable
 * checks a track against the file system and, once an address is set, against BrowseManager.
 */
package com.pribenix.akconnect.model.device;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.local.browse.BrowseManager;
import com.pribenix.akconnect.local.playlists.PlaylistItem;
import com.pribenix.akconnect.local.playlists.PlaylistManager;
import com.pribenix.akconnect.local.server.LocalWebServer;
import com.pribenix.akconnect.local.tasks.AddPlaylistItemsTask;
import com.pribenix.akconnect.local.tasks.CreatePlaylistTask;
import com.pribenix.akconnect.local.tasks.DeletePlaylistsTask;
import com.pribenix.akconnect.local.tasks.FilteredTrackListTask;
import com.pribenix.akconnect.local.tasks.PlaylistItemsTask;
import com.pribenix.akconnect.local.tasks.PlaylistsPageTask;
import com.pribenix.akconnect.local.tasks.RemovePlaylistItemsTask;
import com.pribenix.akconnect.local.tasks.RenamePlaylistTask;
import com.pribenix.akconnect.local.tasks.TrackListTask;
import com.pribenix.akconnect.model.BrowseCategory;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.media2.MusicTrack2;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.model.request.Cancellable;
import com.pribenix.akconnect.util.ListenerList;
import com.pribenix.akconnect.task.TaskListener;

import java.io.File;
import java.util.List;
import java.util.Set;

public class LocalServer implements Server2 {
    /**
     * Assigned once by the constructor; used to build most tasks and the device label.
     */
    private Context context;
    /**
     * Set by setAddress and returned by getAddress. Once non-null, it makes isTrackAvailable also
     * consult BrowseManager.
     */
    private String name = null;
    /**
     * Content version; null until startListening runs or the first generation change arrives.
     */
    private String id = null;
    private ListenerList<ServerListener> listeners = new ListenerList<>();
    /**
     * Held as one stored instance, so stopListening removes exactly the listener that
     * startListening added.
     */
    private BrowseManager.Listener volumeListener = new BrowseManager.Listener() {
        @Override
        public void onGenerationChanged(long generation) {
            // For example, generation 42 makes getContentVersion() return "42".
            id = String.valueOf(generation);
            notifyIdChanged();
        }
    };

    public LocalServer(Context context) {
        this.context = context;
    }

    /**
     * Listeners receive onContentChanged with the content version (the generation string).
     */
    private void notifyIdChanged() {
        for (ServerListener listener : listeners.getItems()) {
            listener.onContentChanged(this, getContentVersion());
        }
    }

    @Override
    public Cancellable browseRoot(Callback2<List<ContentObject>> callback, Object tag) {
        // Browsing the root runs the playlists page task.
        PlaylistsPageTask task = new PlaylistsPageTask(this.context, callback);
        task.setTag(tag);
        return task.start();
    }

    @Override
    public Cancellable browseChildren(ContentObject container, Callback2<List<MediaItem>> callback, Object tag) {
        PlaylistItemsTask task = new PlaylistItemsTask(this.context, container, callback);
        task.setTag(tag);
        return task.start();
    }

    @Override
    public Cancellable renameItem(ContentObject container, String newTitle, Callback2<Void> callback, Object tag) {
        RenamePlaylistTask task = new RenamePlaylistTask(this.context, container, newTitle, callback);
        task.setTag(tag);
        return task.start();
    }

    @Override
    public Cancellable addToPlaylist(ContentObject container, List<MediaItem> items, Callback2<Void> callback, Object tag) {
        AddPlaylistItemsTask task = new AddPlaylistItemsTask(this.context, container, items, callback);
        task.setTag(tag);
        return task.start();
    }

    @Override
    public Cancellable searchCategory(BrowseCategory category, String query, Callback2<List<ContentObject>> callback, Object tag) {
        FilteredTrackListTask task = new FilteredTrackListTask(category, query, callback);
        task.setTag(tag);
        return task.start();
    }

    @Override
    public Cancellable browse(String query, Callback2<List<ContentObject>> callback, Object tag) {
        TrackListTask task = new TrackListTask(query, callback);
        task.setTag(tag);
        return task.start();
    }

    @Override
    public Cancellable deleteItems(List<ContentObject> items, Callback2<Void> callback, Object tag) {
        DeletePlaylistsTask task = new DeletePlaylistsTask(this.context, items, callback);
        task.setTag(tag);
        return task.start();
    }

    @Override
    public Cancellable removeFromPlaylist(ContentObject playlist, List<MediaItem> items, Callback2<Void> callback, Object tag) {
        RemovePlaylistItemsTask task = new RemovePlaylistItemsTask(this.context, items, callback);
        task.setTag(tag);
        return task.start();
    }

    @Override
    public Cancellable createPlaylist(String id, Callback2<ContentObject> callback, Object tag) {
        CreatePlaylistTask task = new CreatePlaylistTask(this.context, id, callback);
        task.setTag(tag);
        return task.start();
    }

    @Override
    public void addListener(ServerListener listener) {
        listeners.addItem(listener);
    }

    /**
     * Ignores its argument. setAddress stores the value used by getAddress and isTrackAvailable.
     */
    @Override
    public void invalidate(String name) {
    }

    public void setAddress(String name) {
        this.name = name;
    }

    public void updatePlayOrderAsync(List<PlaylistItem> items, TaskListener<Void> listener) {
        // Delegates to PlaylistManager with this server's Context; completion is reported to the
        // given listener.
        PlaylistManager.updatePlayOrderAsync(context, items, listener);
    }

    @Override
    public boolean isActive() {
        // Always true; connect and disconnect are no-ops for this server.
        return true;
    }

    /**
     * Returns false for a null track, a null or empty file path, or a file that does not exist. If
     * no address was set through setAddress, an existing file is enough. Otherwise BrowseManager must
     * also know the track under the path built from getResourceUri().
     */
    public boolean isTrackAvailable(MusicTrack2 track) {
        if (track != null) {
            String data = track.getFilePath();
            if (data != null && !data.isEmpty()) {
                File file = new File(data);
                if (file.exists()) {
                    if (name != null) {
                        // Converts the track's resource URI to the path form that BrowseManager is
                        // queried with, then asks whether that track is known.
                        String label = LocalWebServer.getInstance().toTrackPath(track.getResourceUri());
                        return BrowseManager.getInstance().hasTrack(label);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getName() {
        // Constant for every instance, so all LocalServer objects compare equal and hash alike.
        return DeviceType.LOCAL_SERVER.getName();
    }

    @Override
    public void removeListener(ServerListener listener) {
        listeners.removeItem(listener);
    }

    @Override
    public DeviceType getType() {
        return DeviceType.LOCAL_SERVER;
    }

    @Override
    public String getId() {
        return context.getString(R.string.label_my_device, Build.MODEL);
    }

    @Override
    public String getAddress() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        // Matches another LocalServer or a String equal to the constant name; anything else,
        // including null, gives false.
        if (other != null) {
            if (other instanceof LocalServer) {
                return this.getName().equals(((LocalServer) other).getName());
            } else if (other instanceof String) {
                return this.getName().equals(other);
            }
        }
        return false;
    }

    @Override
    public int getIconResId() {
        return R.drawable.menu_device_local_icon;
    }

    @Override
    public void connect() {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    @Override
    public String getContentVersion() {
        // Null before startListening. After stopListening it keeps the last generation seen.
        return id;
    }

    @Override
    public Boolean isSearchable() {
        // Always searchable, returned as a boxed TRUE.
        return Boolean.TRUE;
    }

    /**
     * The id is seeded before subscribing, so getContentVersion() has a value before the first change
     * event.
     */
    public void startListening() {
        // start listening and setup initial generation
        id = String.valueOf(BrowseManager.getInstance().getGeneration());
        BrowseManager.getInstance().addListener(volumeListener);
    }

    public void stopListening() {
        // Later generation changes no longer reach id or the listeners.
        BrowseManager.getInstance().removeListener(volumeListener);
    }

    public @NonNull Set<String> getPlaylistNames() {
        // Read from PlaylistManager on each call using this server's Context.
        return PlaylistManager.getPlaylistNames(context);
    }
}
