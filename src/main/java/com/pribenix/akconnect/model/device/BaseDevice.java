/*
 * Shared base for sources that are not reached over UPnP, such as the streaming device. It keeps
 * two listener lists: ServerListeners for content changes and DeviceListeners for session state.
 * Subclasses call notifyStateChanged when their session changes and notifyRevisionChanged when
 * content changes, and the latter bumps the revision before notifying. Equality and hashing both
 * read getName(), so subclasses must return a non-null name.
 */
package com.pribenix.akconnect.model.device;

import android.content.Context;
import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.error.StreamInfo;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.model.request.Cancellable;
import com.pribenix.akconnect.util.ListenerList;

/**
 * Base for non-UPnP sources. Identity is the name, and getContentVersion() is a revision counter that
 * changes on every content change.
 */
public abstract class BaseDevice implements Server2 {
    /**
     * Starts at 0, so getContentVersion() returns "0" until the first bump. After one invalidate()
     * and one notifyRevisionChanged() it reads "2".
     */
    private int revision = 0;

    private ListenerList<ServerListener> listeners = new ListenerList();

    private ListenerList<DeviceListener> stateListeners = new ListenerList();

    protected final Context context;

    BaseDevice(@NonNull Context context) {
        this.context = context;
    }

    public abstract Cancellable getStreamInfo(MediaItem mediaItem, Callback2<StreamInfo> callback);

    @Override
    public void addListener(ServerListener listener) {
        this.listeners.addItem(listener);
    }

    public void addStateListener(DeviceListener listener) {
        this.stateListeners.addItem(listener);
    }

    @Override
    public void invalidate(String name) {
        // Bumps the revision without notifying any ServerListener. The name argument is ignored,
        // so every invalidation changes the version of the whole device.
        incrementRevision();
    }

    /**
     * Package-private so that subclasses in this package can report session changes, as
     * TidalDevice.onSessionChanged does.
     */
    void notifyStateChanged(boolean isActive, boolean isLoggedIn) {
        for (DeviceListener listener : this.stateListeners.getItems()) {
            listener.onStateChanged(this, isActive, isLoggedIn);
        }
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void removeListener(ServerListener listener) {
        this.listeners.removeItem(listener);
    }

    public void removeStateListener(DeviceListener listener) {
        this.stateListeners.removeItem(listener);
    }

    @Override
    public String getAddress() {
        return null;
    }

    @Override
    public boolean equals(Object other) {
        // A String equal to getName() also counts as equal, so a device can be matched against a
        // bare name.
        if (other != null) {
            if (other instanceof BaseDevice) {
                return getName().equals(((BaseDevice) other).getName());
            } else if (other instanceof String) {
                return getName().equals(other);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashing by name keeps hashCode consistent with equals between two devices.
        return getName().hashCode();
    }

    @Override
    public String getContentVersion() {
        return String.valueOf(this.revision);
    }

    public abstract void connect2();

    public abstract void disconnect2();

    public abstract boolean isLoggedIn();

    protected void incrementRevision() {
        this.revision++;
    }

    void notifyRevisionChanged() {
        // The increment comes first so that each listener receives the updated version: at
        // revision 4, every listener is passed "5".
        incrementRevision();
        for (ServerListener listener : this.listeners.getItems()) {
            listener.onContentChanged(this, getContentVersion());
        }
    }
}
