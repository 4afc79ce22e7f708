/*
 * Presents a streaming account as a browsable device by handing browsing, search, stream lookup
 * and playlist editing to one TidalStreamingService built in the constructor. The service reports
 * back through this object as its state listener. Session changes become DeviceListener calls, and
 * content changes become a revision bump followed by ServerListener calls. connect and disconnect
 * do nothing, and searchability follows the login and subscription state.
 */
package com.pribenix.akconnect.model.device;

import android.content.Context;
import android.support.annotation.NonNull;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.model.BrowseCategory;
import com.pribenix.akconnect.model.error.StreamInfo;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.model.request.Cancellable;
import com.pribenix.akconnect.streaming.tidal.TidalStreamingService;
import com.pribenix.akconnect.streaming.tidal.items.TrackItem;

import java.util.List;

public class TidalDevice extends BaseDevice implements TidalStreamingService.TidalStateListener {
    /**
     * Created once per device with this device as its listener, so its callbacks arrive in
     * onSessionChanged and onContentsChanged.
     */
    private final TidalStreamingService client;

    public TidalDevice(@NonNull Context context) {
        super(context);
        this.client = new TidalStreamingService(context, this);
    }

    @Override
    public Cancellable browseRoot(Callback2<List<ContentObject>> callback, Object tag) {
        return this.client.fetchPlaylists(callback, tag);
    }

    @Override
    public Cancellable getStreamInfo(MediaItem media, Callback2<StreamInfo> callback) {
        // Anything other than a TrackItem, including null, gets null instead of a request, so
        // callers must handle a missing Cancellable.
        if (media == null || !(media instanceof TrackItem)) {
            return null;
        }
        return this.client.fetchStreamInfo((TrackItem) media, callback);
    }

    @Override
    public Cancellable browseChildren(ContentObject object, Callback2<List<MediaItem>> callback, Object tag) {
        return null;
    }

    @Override
    public Cancellable renameItem(ContentObject object, String name, Callback2<Void> callback, Object tag) {
        return this.client.renamePlaylist(object, name, callback, tag);
    }

    /**
     * Adding tracks, removing tracks, renaming and deleting playlists each pass straight to the
     * matching service call with the caller's tag.
     */
    @Override
    public Cancellable addToPlaylist(ContentObject playlist, List<MediaItem> tracks, Callback2<Void> callback, Object tag) {
        return this.client.addTracksToPlaylist(playlist, tracks, callback, tag);
    }

    @Override
    public Cancellable searchCategory(BrowseCategory category, String filter, Callback2<List<ContentObject>> callback, Object tag) {
        return this.client.search(category, filter, callback, tag);
    }

    @Override
    public Cancellable browse(String filter, Callback2<List<ContentObject>> callback, Object tag) {
        return this.client.browse(filter, callback, tag);
    }

    public Cancellable createPlaylist(String title, String description, Callback2<ContentObject> callback, Object tag) {
        return this.client.createPlaylist(title, description, callback, tag);
    }

    @Override
    public Cancellable deleteItems(List<ContentObject> favorites, Callback2<Void> callback, Object tag) {
        return this.client.deletePlaylists(favorites, callback, tag);
    }

    @Override
    public Cancellable removeFromPlaylist(ContentObject playlist, List<MediaItem> tracks, Callback2<Void> callback, Object tag) {
        return this.client.removeTracksFromPlaylist(playlist, tracks, callback, tag);
    }

    @Override
    public Cancellable createPlaylist(String id, Callback2<ContentObject> callback, Object tag) {
        // The playlist is created with no description.
        return createPlaylist(id, null, callback, tag);
    }

    /**
     * The name is fixed by the device type, so under BaseDevice's name-based identity every
     * TidalDevice equals every other and hashes alike.
     */
    @Override
    public String getName() {
        return DeviceType.TIDAL.getName();
    }

    /**
     * Forwards the service's session state to the DeviceListeners unchanged.
     */
    @Override
    public void onSessionChanged(boolean isActive, boolean isLoggedIn) {
        notifyStateChanged(isActive, isLoggedIn);
    }

    @Override
    public DeviceType getType() {
        return DeviceType.TIDAL;
    }

    /**
     * The id comes from a localized string resource, so it can differ from getName().
     */
    @Override
    public String getId() {
        return this.context.getString(R.string.tidal_name);
    }

    @Override
    public int getIconResId() {
        return R.drawable.menu_device_tidal_icon;
    }

    @Override
    public void connect() {
    }

    @Override
    public void disconnect() {
    }

    /**
     * Returns true only when the user is logged in and subscription info is present. Otherwise it
     * returns null (unknown), never false.
     */
    @Override
    public Boolean isSearchable() {
        return this.client.isLoggedIn() && this.client.getSubscriptionInfo() != null ? Boolean.valueOf(true) : null;
    }

    @Override
    public void connect2() {
    }

    @Override
    public void disconnect2() {
    }

    @Override
    public boolean isLoggedIn() {
        return this.client.isLoggedIn();
    }

    public TidalStreamingService getClient() {
        return this.client;
    }

    public String getUsername() {
        return this.client.getUsername();
    }

    @Override
    public void onContentsChanged() {
        // Content changes bump the revision and notify server listeners with the new content version.
        notifyRevisionChanged();
    }
}
