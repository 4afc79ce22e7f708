/*
 * Serves as the app's entry point to the Tidal streaming service and as the delegate that its
 * request and task objects call back into. Each public operation builds a request object with this
 * service as delegate, attaches the caller's tag, starts it and returns its Cancellable. Those
 * objects read the session, country code and sort settings through the getters. They report
 * results through the on-callbacks, which update the TidalSessionStore and the FavoriteIdsCache
 * and then inform the TidalStateListener. isFavorite answers from that cache, so it is only as
 * current as the last refresh plus local add and remove updates.
 */
package com.pribenix.akconnect.streaming.tidal;

import android.content.Context;
import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.BrowseCategory;
import com.pribenix.akconnect.model.error.StreamInfo;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.model.request.Cancellable;
import com.pribenix.akconnect.streaming.tidal.items.AlbumItem;
import com.pribenix.akconnect.streaming.tidal.items.ArtistItem;
import com.pribenix.akconnect.streaming.tidal.items.TidalPlaylistItem;
import com.pribenix.akconnect.streaming.tidal.items.TrackItem;
import com.pribenix.akconnect.streaming.tidal.request.AddFavoriteTask;
import com.pribenix.akconnect.streaming.tidal.request.AddPlaylistItemsTask;
import com.pribenix.akconnect.streaming.tidal.request.BiographyRequest;
import com.pribenix.akconnect.streaming.tidal.request.ContributorsRequest;
import com.pribenix.akconnect.streaming.tidal.request.CreatePlaylistTask;
import com.pribenix.akconnect.streaming.tidal.request.PlaylistDeleteRequest;
import com.pribenix.akconnect.streaming.tidal.request.FavoriteRemoveRequest;
import com.pribenix.akconnect.streaming.tidal.request.LoadBrowseTask;
import com.pribenix.akconnect.streaming.tidal.request.LoginRequest;
import com.pribenix.akconnect.streaming.tidal.request.LogoutRequest;
import com.pribenix.akconnect.streaming.tidal.request.PlaylistTrackRemoveRequest;
import com.pribenix.akconnect.streaming.tidal.request.PlaylistsPageLoader;
import com.pribenix.akconnect.streaming.tidal.request.StreamUrlRequest;
import com.pribenix.akconnect.streaming.tidal.request.TidalSearchTask;
import com.pribenix.akconnect.streaming.tidal.request.UpdatePlaylistTask;
import com.pribenix.akconnect.streaming.tidal.service.TidalBiography;
import com.pribenix.akconnect.streaming.tidal.service.TidalBrowser;
import com.pribenix.akconnect.streaming.tidal.service.TidalLoginInfo;
import com.pribenix.akconnect.streaming.tidal.service.TidalService;
import com.pribenix.akconnect.streaming.tidal.service.TidalServiceDelegate;
import com.pribenix.akconnect.streaming.tidal.service.TidalServiceHelper;
import com.pribenix.akconnect.streaming.tidal.service.TidalSortDirection;
import com.pribenix.akconnect.streaming.tidal.service.TidalSortOption;
import com.pribenix.akconnect.streaming.tidal.service.TidalSortOrder;
import com.pribenix.akconnect.streaming.tidal.service.TidalSoundQuality;
import com.pribenix.akconnect.streaming.tidal.service.TidalSubscription;
import com.pribenix.akconnect.streaming.tidal.service.TidalSubscriptionInfo;
import com.pribenix.akconnect.streaming.tidal.service.TidalTreeManager;

import java.util.List;
import java.util.Map;

public class TidalStreamingService implements TidalServiceDelegate {
    /**
     * onSessionChanged comes from onLoggedIn with true and true, and from onLoggedOut with false
     * and the caller's flag. onContentsChanged follows each onChangeContents once the favourites
     * refresh has been started.
     */
    public interface TidalStateListener {
        void onSessionChanged(boolean loggedIn, boolean notifyRequired);
        void onContentsChanged();
    }

    private final String appToken = "YOUR_TIDAL_APP_TOKEN";

    private Context context = null;
    private final TidalSessionStore sessionStore;
    /**
     * One cache for the service's lifetime. It is refreshed by browsing the favourites group, by
     * onChangeContents and by onUpdateSubscriptionInfo, and patched by onAddFavorite and
     * onRemoveFavorite.
     */
    private final FavoriteIdsCache favorites;

    /**
     * May be null; every call to it is guarded.
     */
    private TidalStateListener listener = null;

    /**
     * The favourites cache takes this service as its delegate, so its requests use this object's
     * session id, user id and service. TidalBrowser is initialized on every construction.
     */
    public TidalStreamingService(@NonNull Context context, TidalStateListener listener) {
        this.context = context;
        this.sessionStore = new TidalSessionStore(context);
        this.listener = listener;
        this.favorites = new FavoriteIdsCache(this);

        TidalBrowser.initialize(context);
    }

    private void notifyListener(boolean isConnected, boolean notifyRequired) {
        if (listener != null) {
            listener.onSessionChanged(isConnected, notifyRequired);
        }
    }

    public Cancellable logout(Callback2<Void> callback) {
        return new LogoutRequest(context, this, callback).start();
    }

    public Cancellable fetchPlaylists(Callback2<List<ContentObject>> callback, Object tag) {
        PlaylistsPageLoader loader = new PlaylistsPageLoader(this, callback);
        loader.setTag(tag);

        return loader.start();
    }

    public Cancellable addFavorite(ContentObject item, Callback2<Void> callback, Object tag) {
        AddFavoriteTask addFavoriteTask = new AddFavoriteTask(context, this, item, callback);
        addFavoriteTask.setTag(tag);

        return addFavoriteTask.start();
    }

    public Cancellable renamePlaylist(
            ContentObject item, String title, Callback2<Void> callback, Object tag) {
        // Passes null as the description, leaving its treatment to UpdatePlaylistTask; the title
        // is the only detail given.
        return updatePlaylistDetails(item, title, null, callback, tag);
    }

    public Cancellable updatePlaylistDetails(
            ContentObject item, String title, String description,
            Callback2<Void> callback, Object tag) {
        UpdatePlaylistTask updatePlaylistTask =
                new UpdatePlaylistTask(context, this, item, title, description, callback);
        updatePlaylistTask.setTag(tag);

        return updatePlaylistTask.start();
    }

    public Cancellable addTracksToPlaylist(
            ContentObject item, List<MediaItem> items, Callback2<Void> callback, Object tag) {
        AddPlaylistItemsTask addPlaylistItemsTask =
                new AddPlaylistItemsTask(this, item, items, callback);
        addPlaylistItemsTask.setTag(tag);

        return addPlaylistItemsTask.start();
    }

    public Cancellable search(
            BrowseCategory category, String query, Callback2<List<ContentObject>> callback, Object tag) {
        TidalSearchTask task = new TidalSearchTask(this, category, query, callback);
        task.setTag(tag);

        return task.start();
    }

    public Cancellable deletePlaylists(List<ContentObject> items, Callback2<Void> callback, Object tag) {
        PlaylistDeleteRequest deleteRequest = new PlaylistDeleteRequest(this, items, callback);
        deleteRequest.setTag(tag);

        return deleteRequest.start();
    }

    public Cancellable createPlaylist(
            String title, String description, Callback2<ContentObject> callback, Object tag) {
        CreatePlaylistTask createPlaylistTask =
                new CreatePlaylistTask(context, this, title, description, callback);
        createPlaylistTask.setTag(tag);

        return createPlaylistTask.start();
    }

    public Cancellable browse(String browseId, Callback2<List<ContentObject>> callback, Object tag) {
        // Unlike the other operations, browsing first checks the session and returns null when
        // logged out. The callback is then never called, so callers must handle a null
        // Cancellable.
        if (!isLoggedIn()) {
            return null;
        }

        // Opening the favourites group also starts a favourites refresh beside the browse request;
        // the two run independently and either may finish first.
        if (TidalTreeManager.TidalTreeGroup.MY_FAVORITES.getId().equals(browseId)) {
            favorites.refresh();
        }

        LoadBrowseTask task = new LoadBrowseTask(this, browseId, callback);
        task.setTag(tag);

        return task.start();
    }

    public Cancellable login(@NonNull String username, @NonNull String password, Callback2<TidalLoginInfo> callback) {
        // The username is stored before the request runs, so it stays stored even if the login
        // fails.
        sessionStore.setUsername(username);

        LoginRequest request = new LoginRequest(this, username, password, callback);
        return request.start();
    }

    public Cancellable getBiography(
            @NonNull ArtistItem artist, Callback2<TidalBiography> callback, Object tag) {
        BiographyRequest request = new BiographyRequest(context, this, artist.getId(), callback);
        request.setTag(tag);

        return request.start();
    }

    public Cancellable fetchStreamInfo(@NonNull TrackItem track, Callback2<StreamInfo> callback) {
        String id = track.getTrackId();
        // A track without an id gets null back and no request is started, so the callback is never
        // called.
        return (id == null ? null : new StreamUrlRequest(this, id, callback).start());
    }

    public Cancellable getCredits(
            @NonNull TrackItem track, Callback2<Map<String, List<String>>> callback, Object tag) {
        // Unlike fetchStreamInfo, the track id is passed on without a null check.
        ContributorsRequest request = new ContributorsRequest(this, track.getTrackId(), callback);
        request.setTag(tag);

        return request.start();
    }

    public String getUsername() {
        return sessionStore.getUsername();
    }

    public void setSoundQuality(@NonNull TidalSoundQuality quality) {
        sessionStore.setSoundQuality(quality);
    }

    /**
     * Dispatches on the same four types as FavoriteIdsCache, each with its own id getter; any
     * other item is never a favourite.
     */
    public boolean isFavorite(ContentObject item) {
        if (item instanceof TidalPlaylistItem) {
            return favorites.isPlaylistFavorite(((TidalPlaylistItem)item).getUuid());
        } else if (item instanceof AlbumItem) {
            return favorites.isAlbumFavorite(((AlbumItem)item).getAlbumId());
        } else if (item instanceof ArtistItem) {
            return favorites.isArtistFavorite(((ArtistItem)item).getId());
        } else if (item instanceof TrackItem) {
            return favorites.isTrackFavorite(((TrackItem)item).getTrackId());
        }

        return false;
    }

    public Cancellable removeFavorite(ContentObject item, Callback2<Void> callback, Object tag) {
        FavoriteRemoveRequest removeRequest = new FavoriteRemoveRequest(context, this, item, callback);
        removeRequest.setTag(tag);

        return removeRequest.start();
    }

    /**
     * The callback is a raw Callback2, so its result type is not checked at compile time.
     */
    public Cancellable removeTracksFromPlaylist(
            ContentObject contentObject, List<MediaItem> mediaItems,
            Callback2 callback, Object tag) {
        PlaylistTrackRemoveRequest removeRequest =
                new PlaylistTrackRemoveRequest(this, contentObject, mediaItems, callback);
        removeRequest.setTag(tag);

        return removeRequest.start();
    }

    public TidalSubscription.TidalSubscriptionType getSubscriptionType() {
        return sessionStore.getSubscriptionType();
    }

    @Override
    @NonNull
    public String getAppToken() {
        return appToken;
    }

    @Override
    public String getCountryCode() {
        return sessionStore.getCountryCode();
    }

    @Override
    @NonNull
    public TidalService getService() {
        // Obtained from TidalServiceHelper on every call; FavoriteIdsCache.refresh calls this once
        // per refresh.
        return TidalServiceHelper.createService(TidalService.class);
    }

    @Override
    public String getSessionId() {
        return sessionStore.getSessionId();
    }

    @Override
    public TidalSortDirection getSortDirection(TidalSortOption item) {
        return sessionStore.getSortDirection(item);
    }

    @Override
    public TidalSortOrder getSortOrder(TidalSortOption item) {
        return sessionStore.getSortOrder(item);
    }

    @Override
    public TidalSoundQuality getSoundQuality() {
        return sessionStore.getSoundQuality();
    }

    @Override
    public TidalSubscriptionInfo getSubscriptionInfo() {
        return sessionStore.getSubscriptionInfo();
    }

    @Override
    public String getUserId() {
        return sessionStore.getUserId();
    }

    @Override
    public boolean isLoggedIn() {
        // Logged in means stored login info exists and its own validate() accepts it; browse
        // relies on this check.
        TidalLoginInfo loginInfo = sessionStore.getLoginInfo();
        return (loginInfo != null && loginInfo.validate());
    }

    @Override
    public void onAddFavorite(ContentObject item) {
        // Updates the local cache only; no request is made.
        favorites.addFavorite(item);
    }

    @Override
    public void onChangeContents() {
        // The refresh is only started here, so the listener is told before the new ids arrive.
        favorites.refresh();
        if (listener != null) {
            listener.onContentsChanged();
        }
    }

    @Override
    public void onLoggedIn(TidalLoginInfo loginInfo) {
        // Login info is stored before the listener is called, so isLoggedIn already returns true
        // inside onSessionChanged, provided validate() accepts it.
        sessionStore.setLoginInfo(loginInfo);

        notifyListener(true, true);
    }

    @Override
    public void onLoggedOut(boolean notifyRequired) {
        // Both login and subscription info are cleared before the listener runs, so isLoggedIn is
        // false inside onSessionChanged.
        sessionStore.setLoginInfo(null);
        sessionStore.setSubscriptionInfo(null);

        notifyListener(false, notifyRequired);
    }

    @Override
    public void onRemoveFavorite(ContentObject item) {
        favorites.removeFavorite(item);
    }

    @Override
    public void onUpdateSubscriptionInfo(TidalSubscriptionInfo subscriptionInfo) {
        // A new subscription triggers a fresh fetch of favourite ids with the current session.
        sessionStore.setSubscriptionInfo(subscriptionInfo);

        favorites.refresh();
    }
}
