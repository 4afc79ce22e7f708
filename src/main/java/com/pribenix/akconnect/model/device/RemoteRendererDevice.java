/*
 * Drives a UPnP media renderer. Each control call (play, pause, stop, seek, volume, set media and
 * the queries) is sent as a one-off action against this device's control point and returned as a
 * Cancellable. connect() first reads the renderer's volume range and then opens AVTransport and
 * RenderingControl event subscriptions. Their LastChange events are decoded into track,
 * playback-state, volume and mute notifications for the registered RendererListeners. disconnect()
 * stops both subscriptions, and isReady() reports whether the AVTransport one is in place.
 */
package com.pribenix.akconnect.model.device;

import android.content.Context;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.control.action.MediaInfoAction;
import com.pribenix.akconnect.control.action.PauseAction;
import com.pribenix.akconnect.control.action.PlayAction;
import com.pribenix.akconnect.control.action.PositionInfoAction;
import com.pribenix.akconnect.control.action.QueryFlagAction;
import com.pribenix.akconnect.control.action.QueryIntegerAction;
import com.pribenix.akconnect.control.action.SeekAction;
import com.pribenix.akconnect.control.action.SetAudioItemAction;
import com.pribenix.akconnect.control.action.SetVolumeAction;
import com.pribenix.akconnect.control.action.StopAction;
import com.pribenix.akconnect.control.action.TransportInfoAction;
import com.pribenix.akconnect.playback.MediaInfoWrapper;
import com.pribenix.akconnect.playback.TransportInfoWrapper;
import com.pribenix.akconnect.model.ValueRange;
import com.pribenix.akconnect.model.error.PlaybackInfo;
import com.pribenix.akconnect.model.error.TimeInfo;
import com.pribenix.akconnect.model.error.TrackInfo;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.model.request.Cancellable;
import com.pribenix.akconnect.util.ListenerList;
import com.pribenix.upnp.UpnpHost;
import com.pribenix.upnp.rendering.GetVolumeCommand;
import com.pribenix.upnp.subscription.avtransport.AVTransportListener;
import com.pribenix.upnp.subscription.avtransport.AVTransportSubscriber;
import com.pribenix.upnp.subscription.renderingcontrol.RenderingControlListener;
import com.pribenix.upnp.subscription.renderingcontrol.RenderingControlSubscriber;
import com.pribenix.upnp.event.avtransport.AvTransportState;
import com.pribenix.upnp.event.renderingcontrol.RenderingControlState;
import com.pribenix.upnp.device.DeviceInfo;
import com.pribenix.upnp.log.LogUtil;

import java.util.Locale;

import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.TransportState;
import org.fourthline.cling.support.model.TransportStatus;

public class RemoteRendererDevice extends AbstractDevice implements Renderer {
    private final String logTag = LogUtil.getTag(this.getClass());

    /**
     * Defaults to 0–100 in steps of 1. connect() overwrites it in place with the renderer's
     * reported range, and getVolumeRange() hands out this same instance, so a caller holding it
     * sees the update.
     */
    private final ValueRange volumeRange = new ValueRange(0, 100, 1);

    /**
     * Non-null from startSubscriptions() until stopSubscriptions(), and this field alone decides
     * isReady().
     */
    private AVTransportSubscriber avTransportSubscription = null;

    /**
     * Has the same lifecycle as the AVTransport subscriber, but it has no effect on isReady().
     */
    private RenderingControlSubscriber renderingControlSubscription = null;

    /**
     * Receives every event decoded from both subscriptions; this device is passed as the source.
     */
    private ListenerList<RendererListener> listeners = new ListenerList();

    /**
     * Handles AVTransport events. Start and failure are only logged, while LastChange is turned
     * into track and playback-state notifications.
     */
    private AVTransportListener avTransportListener = new AVTransportListener() {
        @Override
        public void onFailed(DeviceInfo deviceInfo, Exception e, String message, Object tag) {
            // Only logs. The subscriber field stays set, so isReady() stays true and
            // startSubscriptions() does not replace it until disconnect() clears it.
            if (LogUtil.isEnabled()) {
                LogUtil.info(RemoteRendererDevice.this.logTag, String.format(Locale.US, "##### Stopped AVTransport Subscription (%s) #####", new Object[]{RemoteRendererDevice.this.getId()}));
            }
        }

        @Override
        public void onEstablished(DeviceInfo deviceInfo, Object tag) {
            if (LogUtil.isEnabled()) {
                LogUtil.info(RemoteRendererDevice.this.logTag, String.format(Locale.US, "##### Started AVTransport Subscription (%s) #####", new Object[]{RemoteRendererDevice.this.getId()}));
            }
        }

        @Override
        public void onLastChange(DeviceInfo deviceInfo, LastChange lastChange, Object tag) {
            if (LogUtil.isEnabled()) {
                LogUtil.error(RemoteRendererDevice.this.logTag, String.format(Locale.US, "##### Received AVTransport LastChange (%s) #####", new Object[]{RemoteRendererDevice.this.getId()}));
            }
            // Each LastChange is parsed on its own, and fields the event leaves out come back null
            // and are skipped below. A partial event therefore sends only the notifications it has
            // data for.
            AvTransportState state = new AvTransportState(lastChange);
            DIDLObject didl = state.getCurrentUriMetaData();
            if (didl != null) {
                String address = state.getCurrentUri();
                // When the event carries metadata but its current URI is null or empty, the URL of
                // the first DIDL resource is used instead. If there is no resource either, the
                // address stays null or empty and is passed on as it is.
                if (address == null || address.isEmpty()) {
                    Res resource = didl.getFirstResource();
                    if (resource != null) {
                        address = resource.getValue();
                    }
                }
                RemoteRendererDevice.this.notifyMediaChanged(new MediaInfoWrapper(address, didl));
            }
            TransportState transportState = state.getTransportState();
            // Playback state is reported only when the event names a transport state. The status
            // may still be null and is wrapped as it is.
            if (transportState != null) {
                TransportStatus status = state.getTransportStatus();
                RemoteRendererDevice.this.onStatusChanged(new TransportInfoWrapper(transportState, status));
            }
        }
    };

    /**
     * Handles RenderingControl events; only LastChange produces notifications.
     */
    private RenderingControlListener renderingControlListener = new RenderingControlListener() {
        @Override
        public void onFailed(DeviceInfo deviceInfo, Exception e, String message, Object tag) {
            if (LogUtil.isEnabled()) {
                LogUtil.info(RemoteRendererDevice.this.logTag, String.format(Locale.US, "##### Stopped RenderingControl Subscription (%s) #####", new Object[]{RemoteRendererDevice.this.getId()}));
            }
        }

        @Override
        public void onEstablished(DeviceInfo deviceInfo, Object tag) {
            if (LogUtil.isEnabled()) {
                LogUtil.info(RemoteRendererDevice.this.logTag, String.format(Locale.US, "##### Started RenderingControl Subscription (%s) #####", new Object[]{RemoteRendererDevice.this.getId()}));
            }
        }

        @Override
        public void onLastChange(DeviceInfo deviceInfo, LastChange lastChange, Object tag) {
            if (LogUtil.isEnabled()) {
                LogUtil.error(RemoteRendererDevice.this.logTag, String.format(Locale.US, "##### Received RenderingControl LastChange (%s) #####", new Object[]{RemoteRendererDevice.this.getId()}));
            }
            RenderingControlState state = new RenderingControlState(lastChange);
            // Volume and mute are checked separately, so an event carrying only one of them fires
            // only that callback. For example, a change to volume 30 alone calls
            // onVolumeChanged(this, 30) and never reaches onMuteChanged.
            Integer volume = state.getVolume();
            if (volume != null) {
                RemoteRendererDevice.this.notifyVolumeChanged(volume.intValue());
            }
            Boolean muted = state.getMute();
            if (muted != null) {
                RemoteRendererDevice.this.notifyMuteChanged(muted.booleanValue());
            }
        }
    };

    public RemoteRendererDevice(Context context, UpnpHost upnpHost, DeviceInfo device) {
        super(context, upnpHost, device);
    }

    /**
     * The four notify helpers each walk the current RendererListener list and pass this device as
     * the source of the event.
     */
    private void notifyVolumeChanged(int volume) {
        for (RendererListener listener : this.listeners.getItems()) {
            listener.onVolumeChanged(this, volume);
        }
    }

    private void notifyMediaChanged(TrackInfo info) {
        for (RendererListener listener : this.listeners.getItems()) {
            listener.onTrackChanged(this, info);
        }
    }

    private void onStatusChanged(PlaybackInfo status) {
        for (RendererListener listener : this.listeners.getItems()) {
            listener.onStateChanged(this, status);
        }
    }

    private void notifyMuteChanged(boolean muted) {
        for (RendererListener listener : this.listeners.getItems()) {
            listener.onMuteChanged(this, muted);
        }
    }

    /**
     * Each subscriber is created only when its field is null, so a second connect() opens no
     * duplicate subscriptions. The listener is attached before start(), so events that arrive
     * right after start already have a handler.
     */
    private void startSubscriptions() {
        if (this.avTransportSubscription == null) {
            this.avTransportSubscription = new AVTransportSubscriber();
            this.avTransportSubscription.setListener(this.avTransportListener);
            this.avTransportSubscription.start(getControlPoint(), getDevice());
        }
        if (this.renderingControlSubscription == null) {
            this.renderingControlSubscription = new RenderingControlSubscriber();
            this.renderingControlSubscription.setListener(this.renderingControlListener);
            this.renderingControlSubscription.start(getControlPoint(), getDevice());
        }
    }

    /**
     * Stops and nulls each subscriber, so a later connect() creates fresh ones. A subscriber that
     * is already null is left alone.
     */
    private void stopSubscriptions() {
        if (this.avTransportSubscription != null) {
            this.avTransportSubscription.stop();
            this.avTransportSubscription = null;
        }
        if (this.renderingControlSubscription != null) {
            this.renderingControlSubscription.stop();
            this.renderingControlSubscription = null;
        }
    }

    /**
     * Every control method follows one pattern: it builds an action bound to the context, control
     * point and device, attaches the caller's tag, and returns the Cancellable from start(). The
     * outcome arrives through the callback.
     */
    @Override
    public Cancellable setVolume(int volume, Callback2<Void> callback, Object tag) {
        SetVolumeAction action = new SetVolumeAction(getContext(), getControlPoint(), getDevice(), volume, callback);
        action.setTag(tag);
        return action.start();
    }

    @Override
    public Cancellable seek(long position, Callback2<Void> callback, Object tag) {
        SeekAction action = new SeekAction(getContext(), getControlPoint(), getDevice(), position, callback);
        action.setTag(tag);
        return action.start();
    }

    @Override
    public Cancellable play(Callback2<Void> callback, Object tag) {
        PlayAction action = new PlayAction(getContext(), getControlPoint(), getDevice(), callback);
        action.setTag(tag);
        return action.start();
    }

    @Override
    public Cancellable setMedia(MediaItem item, Callback2<Void> callback, Object tag) {
        SetAudioItemAction action = new SetAudioItemAction(getContext(), getControlPoint(), getDevice(), item, callback);
        action.setTag(tag);
        return action.start();
    }

    @Override
    public void addListener(RendererListener listener) {
        this.listeners.addItem(listener);
    }

    @Override
    public Cancellable pause(Callback2<Void> callback, Object tag) {
        PauseAction action = new PauseAction(getContext(), getControlPoint(), getDevice(), callback);
        action.setTag(tag);
        return action.start();
    }

    @Override
    public void removeListener(RendererListener listener) {
        this.listeners.removeItem(listener);
    }

    @Override
    public Cancellable stop(Callback2<Void> callback, Object tag) {
        StopAction action = new StopAction(getContext(), getControlPoint(), getDevice(), callback);
        action.setTag(tag);
        return action.start();
    }

    @Override
    public DeviceType getType() {
        return DeviceType.REMOTE_RENDERER;
    }

    @Override
    public Cancellable getTrackInfo(Callback2<TrackInfo> callback, Object tag) {
        MediaInfoAction action = new MediaInfoAction(getContext(), getControlPoint(), getDevice(), callback);
        action.setTag(tag);
        return action.start();
    }

    @Override
    public Cancellable getTimeInfo(Callback2<TimeInfo> callback, Object tag) {
        PositionInfoAction action = new PositionInfoAction(getContext(), getControlPoint(), getDevice(), callback);
        action.setTag(tag);
        return action.start();
    }

    @Override
    public int getIconResId() {
        // A result of 0 means the superclass supplied no icon for this device, so the generic
        // speaker icon is used.
        int resId = super.getIconResId();
        if (resId == 0) {
            return R.drawable.menu_device_default_speaker_icon;
        }
        return resId;
    }

    @Override
    public Cancellable getPlaybackInfo(Callback2<PlaybackInfo> callback, Object tag) {
        TransportInfoAction action = new TransportInfoAction(getContext(), getControlPoint(), getDevice(), callback);
        action.setTag(tag);
        return action.start();
    }

    /**
     * Volume is read with QueryIntegerAction and mute (in isMuted) with QueryFlagAction. Both are
     * one-off actions like the control methods and do not use the values carried by subscription
     * events.
     */
    @Override
    public Cancellable getVolume(Callback2<Integer> callback, Object tag) {
        QueryIntegerAction action = new QueryIntegerAction(getContext(), getControlPoint(), getDevice(), callback);
        action.setTag(tag);
        return action.start();
    }

    @Override
    public void connect() {
        // The range is fetched before the subscriptions start, and a null result leaves the
        // current range in place (initially 0–100 step 1). For example, a reported range of 0–60
        // step 2 replaces all three values in the shared object.
        ValueRange range = new GetVolumeCommand(getContext(), getControlPoint(), getDevice()).getVolumeRange();
        if (range != null) {
            this.volumeRange.set(range.getMin(), range.getMax(), range.getStep());
        }
        startSubscriptions();
    }

    @Override
    public Cancellable isMuted(Callback2<Boolean> callback, Object tag) {
        QueryFlagAction action = new QueryFlagAction(getContext(), getControlPoint(), getDevice(), callback);
        action.setTag(tag);
        return action.start();
    }

    @Override
    public void disconnect() {
        stopSubscriptions();
    }

    @Override
    public ValueRange getVolumeRange() {
        return this.volumeRange;
    }

    /**
     * True from connect() until disconnect(), because only the presence of the AVTransport
     * subscriber is checked, not whether its events are flowing.
     */
    @Override
    public boolean isReady() {
        return this.avTransportSubscription != null;
    }
}
