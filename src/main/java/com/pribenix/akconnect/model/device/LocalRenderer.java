/*
 * Plays on the phone itself by binding to MediaPlaybackService and driving it through the
 * PlaybackController binder. start binds and marks the renderer bound. onServiceConnected then
 * stores the controller, copies its volume range, pushes the current volume and mute state to
 * listeners, and registers for service events; stop removes that registration and unbinds. Each
 * command builds a task over the controller, tags it and starts it under the object lock,
 * returning it as the Cancellable, or null while no controller is held. Service events are logged
 * when logging is on and passed to every RendererListener. A dropped connection clears the
 * controller and rebinds while still bound.
 */
package com.pribenix.akconnect.model.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.local.player.MediaPlaybackService;
import com.pribenix.akconnect.local.player.PlaybackController;
import com.pribenix.akconnect.local.player.PlaybackListener;
import com.pribenix.akconnect.local.tasks.GetCurrentTrackTask;
import com.pribenix.akconnect.local.tasks.GetPositionTask;
import com.pribenix.akconnect.local.tasks.GetProgressTask;
import com.pribenix.akconnect.local.tasks.GetStatusTask;
import com.pribenix.akconnect.local.tasks.IsPlayingTask;
import com.pribenix.akconnect.local.tasks.PauseTask;
import com.pribenix.akconnect.local.tasks.PlayTask;
import com.pribenix.akconnect.local.tasks.PlayTrackTask;
import com.pribenix.akconnect.local.tasks.SeekTask;
import com.pribenix.akconnect.local.tasks.SetVolumeTask;
import com.pribenix.akconnect.local.tasks.StopTask;
import com.pribenix.akconnect.model.ValueRange;
import com.pribenix.akconnect.model.error.PlaybackInfo;
import com.pribenix.akconnect.model.error.TimeInfo;
import com.pribenix.akconnect.model.error.TrackInfo;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.request.Cancellable;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.util.ListenerList;
import com.pribenix.upnp.log.LogUtil;

import java.util.Locale;

public class LocalRenderer implements ServiceConnection, PlaybackListener, Renderer {
    private final String tag = LogUtil.getTag(getClass());
    /**
     * Defaults to 0 to 100 in steps of 1 until the service supplies its own range. getVolumeRange
     * hands out this same instance, which onServiceConnected updates through set.
     */
    private final ValueRange volumeRange =new ValueRange(0, 100, 1);
    private final Context context;
    /**
     * Address text stored by setAddress and returned by getAddress; null until set. It has no link
     * to getName, which is fixed.
     */
    private String name = null;
    /**
     * True between start and stop. It decides whether unbindService releases the binding and
     * whether a lost connection is rebound.
     */
    private boolean bound = false;

    /**
     * Null until the service connects, and again after stop or a disconnect. It is written under
     * the object lock, the same lock the command methods take.
     */
    private PlaybackController service = null;
    private ListenerList<RendererListener> listeners = new ListenerList<>();

    public LocalRenderer(Context context) {
        this.context = context;
    }

    private void notifyVolumeChanged(int position) {
        for (RendererListener listener : listeners.getItems()) {
            listener.onVolumeChanged(this, position);
        }
    }

    private void notifyMediaInfoChanged(TrackInfo info) {
        for (RendererListener listener : listeners.getItems()) {
            listener.onTrackChanged(this, info);
        }
    }

    private void notifyStatusChanged(PlaybackInfo info) {
        for (RendererListener listener : listeners.getItems()) {
            listener.onStateChanged(this, info);
        }
    }

    private void notifyMuteChanged(boolean isMuted) {
        for (RendererListener listener : listeners.getItems()) {
            listener.onMuteChanged(this, isMuted);
        }
    }

    private void bindService() {
        Intent intent = new Intent(context, MediaPlaybackService.class);
        // BIND_AUTO_CREATE creates the service if needed. The controller arrives later through
        // onServiceConnected, not from this call.
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Releases the binding whenever start() made one, even if no controller is held yet. The
     * listener is removed before the connection is released, so the service drops this renderer first.
     */
    private void unbindService() {
        if (service != null) {
            service.removeListener(this);
            service = null;
        }
        if (bound) {
            context.unbindService(this);
        }
    }

    @Override
    public Cancellable setVolume(int volume, Callback2<Void> callback, Object tag) {
        // The lock keeps the service check and the task start consistent with onServiceConnected,
        // onServiceDisconnected and stop, which change service under the same lock. When not
        // connected this returns null and the callback is never invoked.
        synchronized (this) {
            SetVolumeTask task = null;
            if (service != null) {
                task = new SetVolumeTask(service, volume, callback);
                task.setTag(tag);
                task.start();
            }
            return task;
        }
    }

    @Override
    public Cancellable seek(long position, Callback2<Void> callback, Object tag) {
        synchronized (this) {
            SeekTask task = null;
            if (service != null) {
                task = new SeekTask(service, position, callback);
                task.setTag(tag);
                task.start();
            }
            return task;
        }
    }

    @Override
    public Cancellable play(Callback2<Void> callback, Object tag) {
        synchronized (this) {
            PlayTask task = null;
            if (service != null) {
                task = new PlayTask(service, callback);
                task.setTag(tag);
                task.start();
            }
            return task;
        }
    }

    @Override
    public Cancellable setMedia(MediaItem info, Callback2<Void> callback, Object tag) {
        synchronized (this) {
            PlayTrackTask task = null;
            if (service != null) {
                task = new PlayTrackTask(service, info, callback);
                task.setTag(tag);
                task.start();
            }
            return task;
        }
    }

    @Override
    public void onVolumeChanged(int volume) {
        if (LogUtil.isEnabled()) {
            LogUtil.error(tag, String.format(Locale.US, "##### Received Volume Event(Local Renderer) (%d) #####",
                    volume));
        }
        notifyVolumeChanged(volume);
    }

    @Override
    public void onPlaybackInfoChanged(TrackInfo trackInfo) {
        if (LogUtil.isEnabled()) {
            // Each step of the title lookup is null-checked, so a null TrackInfo or detail logs
            // "null" instead of throwing. The event is forwarded even when trackInfo is null.
            String title2 = trackInfo != null && trackInfo.getDetail() != null
                    && trackInfo.getDetail().getTitle() != null ?
                    trackInfo.getDetail().getTitle() : "null";
            String title3 = trackInfo != null && trackInfo.getTitle() != null
                    ? trackInfo.getTitle() : "null";
            LogUtil.error(tag, String.format(Locale.US, "##### Received MediaInfo Event(Local Renderer) (%s, %s) #####",
                    title2, title3));
        }
        notifyMediaInfoChanged(trackInfo);
    }

    @Override
    public void onStatusChanged(PlaybackInfo playbackInfo) {
        if (LogUtil.isEnabled()) {
            String state = playbackInfo != null && playbackInfo.getState() != null ?
                    playbackInfo.getState().name() : "null";
            String status = playbackInfo != null && playbackInfo.getStatus() != null ?
                    playbackInfo.getStatus().name() : "null";
            LogUtil.error(tag, String.format(Locale.US, "##### Received TransportInfo Event(Local Renderer) (%s, %s) #####",
                    state, status));
        }
        notifyStatusChanged(playbackInfo);
    }

    @Override
    public void addListener(RendererListener listener) {
        listeners.addItem(listener);
    }

    public void setAddress(String name) {
        this.name = name;
    }

    @Override
    public void onMuteChanged(boolean isOn) {
        if (LogUtil.isEnabled()) {
            LogUtil.error(tag, String.format(Locale.US, "##### Received Mute Event(Local Renderer) (%s) #####",
                    isOn ? "On" : "Off"));
        }
        notifyMuteChanged(isOn);
    }

    @Override
    public boolean isActive() {
        // Always true, whether or not the service is connected; isReady is the check for a held
        // controller.
        return true;
    }

    @Override
    public Cancellable pause(Callback2<Void> callback, Object tag) {
        synchronized (this) {
            StopTask task = null;
            if (service != null) {
                task = new StopTask(service, callback);
                task.setTag(tag);
                task.start();
            }
            return task;
        }
    }

    @Override
    public String getName() {
        // Constant for every instance, so equals and hashCode treat all LocalRenderer objects as
        // one device.
        return DeviceType.LOCAL_RENDERER.getName();
    }

    @Override
    public void removeListener(RendererListener listener) {
        listeners.removeItem(listener);
    }

    @Override
    public Cancellable stop(Callback2<Void> callback, Object tag) {
        synchronized (this) {
            PauseTask task = null;
            if (service != null) {
                task = new PauseTask(service, callback);
                task.setTag(tag);
                task.start();
            }
            return task;
        }
    }

    @Override
    public DeviceType getType() {
        return DeviceType.LOCAL_RENDERER;
    }

    @Override
    public Cancellable getTrackInfo(Callback2<TrackInfo> callback, Object tag) {
        synchronized (this) {
            GetCurrentTrackTask task = null;
            if (service != null) {
                task = new GetCurrentTrackTask(service, callback);
                task.setTag(tag);
                task.start();
            }
            return task;
        }
    }

    @Override
    public String getId() {
        // Localized label filled with the handset's Build.MODEL as the format argument.
        return context.getString(R.string.label_my_device, Build.MODEL);
    }

    @Override
    public Cancellable getTimeInfo(Callback2<TimeInfo> callback, Object tag) {
        synchronized (this) {
            GetStatusTask task = null;
            if (service != null) {
                task = new GetStatusTask(service, callback);
                task.setTag(tag);
                task.start();
            }
            return task;
        }
    }

    @Override
    public String getAddress() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        // Matches any LocalRenderer, or a String equal to the constant name. Because getName never
        // varies, two LocalRenderer objects always compare equal.
        if (other != null) {
            if (other instanceof LocalRenderer) {
                return this.getName().equals(((LocalRenderer) other).getName());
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
    public Cancellable getPlaybackInfo(Callback2<PlaybackInfo> callback, Object tag) {
        synchronized (this) {
            GetProgressTask task = null;
            if (service != null) {
                task = new GetProgressTask(service, callback);
                task.setTag(tag);
                task.start();
            }
            return task;
        }
    }

    @Override
    public Cancellable getVolume(Callback2<Integer> callback, Object tag) {
        synchronized (this) {
            GetPositionTask task = null;
            if (service != null) {
                task = new GetPositionTask(service, callback);
                task.setTag(tag);
                task.start();
            }
            return task;
        }
    }

    /**
     * Nothing to do here; the link to the playback service is opened by start and closed by stop.
     */
    @Override
    public void connect() {
    }

    @Override
    public Cancellable isMuted(Callback2<Boolean> callback, Object tag) {
        synchronized (this) {
            IsPlayingTask task = null;
            if (service != null) {
                task = new IsPlayingTask(service, callback);
                task.setTag(tag);
                task.start();
            }
            return task;
        }
    }

    /**
     * Likewise empty; stop releases the binding.
     */
    @Override
    public void disconnect() {
    }

    @Override
    public int hashCode() {
        // Consistent with equals: every instance hashes the same constant name.
        return getName().hashCode();
    }

    public void start() {
        synchronized (this) {
            // bound is set inside the lock right after bindService, so onServiceDisconnected,
            // which takes the same lock, sees it before deciding to rebind.
            bindService();
            bound = true;
        }
    }

    public void stop() {
        synchronized (this) {
            // unbindService still reads bound as true here, so the binding is released before the
            // flag is cleared. Clearing it also stops onServiceDisconnected from rebinding.
            unbindService();
            bound = false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        synchronized (this) {
            // The binder delivered for MediaPlaybackService is used directly as the controller.
            service = (PlaybackController) binder;
            if (service != null) {
                ValueRange range =service.getVolumeRange();
                // A null range from the service leaves the previous values in place, which are 0
                // to 100 step 1 at first.
                if (range != null) {
                    volumeRange.set(
                            range.getMin(), range.getMax(), range.getStep());
                }
            }
        }
        // Runs after the lock is released, so listener callbacks do not run while this renderer's
        // lock is held. Listeners first receive the current volume and mute state, and only then
        // does this renderer subscribe to later changes.
        if (service != null) {
            notifyVolumeChanged(service.getVolume());
            notifyMuteChanged(service.isMuted());
            service.addListener(this);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        synchronized (this) {
            // After a lost connection, commands return null until a new controller arrives. While
            // still bound, a new bind is requested so that onServiceConnected can restore the
            // controller.
            service = null;
            if (bound) {
                bindService();
            }
        }
    }

    @Override
    public ValueRange getVolumeRange() {
        return volumeRange;
    }

    @Override
    public synchronized boolean isReady() {
        return service != null;
    }
}
