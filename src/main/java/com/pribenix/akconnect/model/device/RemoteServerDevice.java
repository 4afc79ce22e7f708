/*
 * Represents a UPnP media server whose browse results are cached through BrowseCacheHelper.
 * connect() drops stale cache records, asks the server for its search capabilities and subscribes
 * to ContentDirectory events. Each SystemUpdateID event is checked against the cached device
 * record, and a changed ID clears that server's cached objects and notifies the ServerListeners.
 * The content version combines the last accepted SystemUpdateID with a local count of
 * invalidations. disconnect() cancels the pending capability request and ends the subscription.
 */
package com.pribenix.akconnect.model.device;

import android.content.Context;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.control.action.BrowseAction;
import com.pribenix.akconnect.control.action.BrowseByClassAction;
import com.pribenix.akconnect.control.action.SearchCapabilitiesAction;
import com.pribenix.akconnect.model.BrowseCategory;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.request.ApiError;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.model.request.Cancellable;
import com.pribenix.akconnect.util.ListenerList;
import com.pribenix.upnp.UpnpHost;
import com.pribenix.upnp.subscription.contentdirectory.ContentDirectoryListener;
import com.pribenix.upnp.subscription.contentdirectory.ContentDirectorySubscriber;
import com.pribenix.upnp.device.DeviceInfo;
import com.pribenix.upnp.provider.BrowseCacheHelper;
import com.pribenix.upnp.log.LogUtil;

import java.util.List;
import java.util.Locale;

public class RemoteServerDevice extends AbstractDevice implements Server2 {
    private final String logTag = LogUtil.getTag(RemoteServerDevice.class);

    /**
     * Null until the capability request answers, then true or false. isSearchable() returns it
     * unchanged, so callers must treat null as unknown.
     */
    private Boolean searchable = null;

    /**
     * The capability request in flight. Its callbacks compare themselves against this field to
     * ignore answers from a request that has since been replaced.
     */
    private Cancellable searchRequest = null;

    /**
     * The last SystemUpdateID accepted from the server; it forms the first part of the content
     * version.
     */
    private long systemUpdateId = 0;

    /**
     * The number of invalidations since the ID last changed; it is reset to 0 whenever a new ID is
     * stored.
     */
    private long updateCount = 0;

    private ContentDirectorySubscriber subscription = null;

    private ListenerList<ServerListener> listeners = new ListenerList();

    private ContentDirectoryListener subscriptionListener = new ContentDirectoryListener() {
        @Override
        public void onSystemUpdateId(DeviceInfo deviceInfo, long systemUpdateId, Object tag) {
            if (LogUtil.isEnabled()) {
                LogUtil.error(RemoteServerDevice.this.logTag, String.format(Locale.US, "##### Received SystemUpdateID(%d, %s) #####", new Object[]{Long.valueOf(systemUpdateId), RemoteServerDevice.this.getId()}));
            }
            RemoteServerDevice.this.updateSystemUpdateId(deviceInfo, systemUpdateId);
        }

        @Override
        public void onFailed(DeviceInfo deviceInfo, Exception e, String message, Object tag) {
            if (LogUtil.isEnabled()) {
                LogUtil.info(RemoteServerDevice.this.logTag, String.format(Locale.US, "##### Stopped Subscription (%s) #####", new Object[]{RemoteServerDevice.this.getId()}));
            }
        }

        @Override
        public void onEstablished(DeviceInfo deviceInfo, Object tag) {
            if (LogUtil.isEnabled()) {
                LogUtil.info(RemoteServerDevice.this.logTag, String.format(Locale.US, "##### Started Subscription (%s) #####", new Object[]{RemoteServerDevice.this.getId()}));
            }
        }
    };

    public RemoteServerDevice(Context context, UpnpHost upnpHost, DeviceInfo device) {
        super(context, upnpHost, device);
        // Seeds the in-memory SystemUpdateID from the cache record, so getContentVersion() reflects
        // cached state before any event arrives.
        BrowseCacheHelper.DeviceRecord record = BrowseCacheHelper.getDevice(getContext(), getDevice().getUdn());
        if (record != null) {
            this.systemUpdateId = record.getSystemUpdateId();
        }
    }

    // Stores the reported SystemUpdateID; a changed ID clears the cached objects and notifies listeners.
    private void updateSystemUpdateId(DeviceInfo device, long systemUpdateId) {
        int notify = 0;
        int update = 1;
        // Events for any other device are ignored.
        if (getDevice().equals(device)) {
            String name = getName();
            String address = getAddress();
            BrowseCacheHelper.DeviceRecord record = BrowseCacheHelper.getDevice(getContext(), name);
            // A device with no record gets one and adopts the ID with the count reset, without
            // clearing objects or notifying listeners.
            if (record == null) {
                BrowseCacheHelper.insertDevice(getContext(), name, address, systemUpdateId);
            } else {
                // Example: the record holds ID 5 at the same address. An event with 5 changes
                // nothing beyond rewriting the record. An event with 6 deletes the cached objects,
                // stores 6, resets the count and notifies listeners with "6-0".
                if (record.matches(address, systemUpdateId)) {
                    update = 0;
                } else {
                    BrowseCacheHelper.deleteObjects(getContext(), name);
                    notify = 1;
                }
                BrowseCacheHelper.updateDevice(getContext(), name, address, systemUpdateId);
                // In both branches notify and update already hold equal values here, so the
                // exchange keeps them as they are: (0,0) when the record matches and (1,1) when it
                // does not.
                int swapped = notify;
                notify = update;
                update = swapped;
            }
            if (update != 0) {
                this.systemUpdateId = systemUpdateId;
                this.updateCount = 0;
            }
            if (notify != 0) {
                notifyContentChanged();
            }
        }
    }

    /**
     * Listeners receive the new content version. It changes whenever the ID or the update count changes.
     */
    private void notifyContentChanged() {
        for (ServerListener listener : this.listeners.getItems()) {
            listener.onContentChanged(this, getContentVersion());
        }
    }

    /**
     * Removes stale device records across the whole cache and then refreshes the search
     * capability; this runs on every connect().
     */
    private void clearCache() {
        BrowseCacheHelper.deleteStaleDevices(getContext());
        requestSearchCapabilities();
    }

    /**
     * The subscriber is created only once. Its listener is set before start(), so SystemUpdateID
     * events reach updateSystemUpdateId().
     */
    private void startSubscription() {
        if (this.subscription == null) {
            this.subscription = new ContentDirectorySubscriber();
            this.subscription.setListener(this.subscriptionListener);
            this.subscription.start(getControlPoint(), getDevice());
        }
    }

    private void stopSubscription() {
        if (this.subscription != null) {
            this.subscription.stop();
            this.subscription = null;
        }
    }

    private void requestSearchCapabilities() {
        // A new request cancels any pending one, so only the latest answer can be stored.
        if (this.searchRequest != null) {
            this.searchRequest.cancel();
        }
        this.searchRequest = new SearchCapabilitiesAction(getContext(), getControlPoint(), getDevice(), new Callback2<Boolean>() {
            @Override
            public void onError(Cancellable<Boolean> request, ApiError error, Object tag) {
                if (RemoteServerDevice.this.searchRequest == request) {
                    // An error leaves a known answer from an earlier request in place and only
                    // turns an unknown value into false. The request field is then cleared, so
                    // disconnect() has nothing to cancel.
                    if (RemoteServerDevice.this.searchable == null) {
                        RemoteServerDevice.this.searchable = Boolean.valueOf(false);
                        if (LogUtil.isEnabled()) {
                            LogUtil.info(RemoteServerDevice.this.logTag, "requestSearchCapabilities", String.format(Locale.US, "%s is not searchable.", new Object[]{RemoteServerDevice.this.getId()}));
                        }
                    }
                    RemoteServerDevice.this.searchRequest = null;
                }
            }

            @Override
            public void onSuccess(Cancellable<Boolean> request, Boolean isSearchable, Object tag) {
                // On success the answer overwrites any earlier value; the request field is left
                // set.
                if (RemoteServerDevice.this.searchRequest == request) {
                    RemoteServerDevice.this.searchable = isSearchable;
                    if (LogUtil.isEnabled()) {
                        LogUtil.info(RemoteServerDevice.this.logTag, "requestSearchCapabilities", String.format(Locale.US, "%s is %s", new Object[]{RemoteServerDevice.this.getId(), RemoteServerDevice.this.searchable.booleanValue() ? "searchable." : "not searchable."}));
                    }
                }
            }
        }).start();
    }

    @Override
    public Cancellable browseRoot(Callback2<List<ContentObject>> callback, Object tag) {
        return null;
    }

    @Override
    public Cancellable browseChildren(ContentObject parent, Callback2<List<MediaItem>> callback, Object tag) {
        return null;
    }

    @Override
    public Cancellable renameItem(ContentObject object, String name, Callback2<Void> callback, Object tag) {
        return null;
    }

    @Override
    public Cancellable addToPlaylist(ContentObject parent, List<MediaItem> resources, Callback2<Void> callback, Object tag) {
        return null;
    }

    /**
     * Category search is sent as a BrowseByClassAction scoped to objectId, with the caller's tag
     * attached.
     */
    @Override
    public Cancellable searchCategory(BrowseCategory category, String objectId, Callback2<List<ContentObject>> callback, Object tag) {
        BrowseByClassAction action = new BrowseByClassAction(getContext(), getControlPoint(), getDevice(), category, objectId, callback);
        action.setTag(tag);
        return action.start();
    }

    @Override
    public Cancellable browse(String query, Callback2<List<ContentObject>> callback, Object tag) {
        BrowseAction action = new BrowseAction(getContext(), getControlPoint(), getDevice(), query, callback);
        action.setTag(tag);
        return action.start();
    }

    @Override
    public Cancellable deleteItems(List<ContentObject> items, Callback2<Void> callback, Object tag) {
        return null;
    }

    @Override
    public void addListener(ServerListener listener) {
        this.listeners.addItem(listener);
    }

    /**
     * A null name drops all cached objects for this server. Any other value drops the children
     * under that name. Either way the count bump changes getContentVersion().
     */
    @Override
    public void invalidate(String name) {
        if (name == null) {
            BrowseCacheHelper.deleteObjects(getContext(), getName());
        } else {
            BrowseCacheHelper.deleteChildren(getContext(), getName(), name);
        }
        // No listener is notified here; the new count appears the next time getContentVersion() is
        // read.
        this.updateCount++;
    }

    @Override
    public Cancellable removeFromPlaylist(ContentObject parent, List<MediaItem> resources, Callback2<Void> callback, Object tag) {
        return null;
    }

    @Override
    public Cancellable createPlaylist(String id, Callback2<ContentObject> callback, Object tag) {
        return null;
    }

    @Override
    public void removeListener(ServerListener listener) {
        this.listeners.removeItem(listener);
    }

    @Override
    public DeviceType getType() {
        return DeviceType.REMOTE_SERVER;
    }

    @Override
    public int getIconResId() {
        int resId = super.getIconResId();
        if (resId == 0) {
            return R.drawable.menu_device_default_library_icon;
        }
        return resId;
    }

    @Override
    public void connect() {
        // The cache cleanup and a fresh capability request come before the subscription, so
        // searchability is asked for again on every connect.
        clearCache();
        startSubscription();
    }

    @Override
    public void disconnect() {
        // The pending capability request is cancelled and dropped, so no late answer is matched
        // against it.
        if (this.searchRequest != null) {
            this.searchRequest.cancel();
            this.searchRequest = null;
        }
        stopSubscription();
    }

    /**
     * Example: SystemUpdateID 42 after 3 invalidations gives "42-3"; a later ID of 50 resets it to
     * "50-0".
     */
    @Override
    public String getContentVersion() {
        return systemUpdateId + "-" + updateCount;
    }

    @Override
    public Boolean isSearchable() {
        return searchable;
    }
}
