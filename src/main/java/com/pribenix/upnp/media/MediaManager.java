/*
 * Owns one DiscoveryHandler per enabled MediaType, built in the constructor through overridable
 * factories, plus holders for the current server, renderer and recorder devices. By default the
 * server and renderer handlers exist and the recorder handler does not. start starts every
 * handler, then asks the control point to search. stop releases each held device before stopping
 * the handlers: StopListeners are told, the device is removed from the registry, and the holder is
 * refreshed and cleared.
 */
package com.pribenix.upnp.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pribenix.upnp.ControlPointAccess;
import com.pribenix.upnp.UpnpHost;
import com.pribenix.upnp.device.DeviceHolder;
import com.pribenix.upnp.device.DeviceTag;
import com.pribenix.upnp.log.LogUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import org.fourthline.cling.controlpoint.ControlPoint;

public abstract class MediaManager implements MediaController {

	private final String logTag = LogUtil.getTag(getClass());
	
	enum MediaType {
		MEDIA_SERVER,
		MEDIA_RENDERER,
		RECORDER
	}
	private final int timeoutMillis = 5000;
	protected Context context = null;
	protected UpnpHost upnpHost = null;
	/**
	 * Only enabled types get an entry, so getServerHandler or getRendererHandler return null for a
	 * disabled type.
	 */
	protected Map<MediaType, DiscoveryHandler> handlers = new EnumMap<MediaType, DiscoveryHandler>(MediaType.class);
	
	protected ArrayList<StopListener> lifecycleListeners = new ArrayList<StopListener>();
	
	/**
	 * A null holder means that role is stopped; the stop methods clear it.
	 */
	protected DeviceHolder mediaServer = null;
	protected DeviceHolder mediaRenderer = null;
	protected DeviceHolder recorder = null;
	
	protected Handler handler = null;
	
	public MediaManager(Context context, UpnpHost upnpHost) {
		this.context = context;
		this.upnpHost = upnpHost;
		
		this.handler = new Handler(Looper.getMainLooper());
		
		// Runs inside the constructor after upnpHost is set, since handlers take it; subclass
		// overrides of the factories and is*Enabled run before the subclass's own fields are
		// initialised, so they must not rely on them.
		createHandlers();
	}
	
	protected void createHandlers() {
		for (MediaType type : MediaType.values()) {
			DiscoveryHandler handler = null;
			switch (type) {
			case MEDIA_SERVER:
				handler = createMediaServerHandler();
				break;
				
			case MEDIA_RENDERER:
				handler = createMediaRendererHandler();
				break;
				
			case RECORDER:
				handler = createRecorderHandler();
				break;
			}
			
			// A null from a factory leaves that type out of the map.
			if (handler != null) {
				handlers.put(type, handler);
			}
		}
	}
	
	@Override
	public void start() {
		// Handlers register their device callbacks before the search goes out, so responses to it
		// reach them.
		startHandlers();
		search();
	}
	
	protected void startHandlers() {
		DiscoveryHandler handler;
		// EnumMap iterates keys in declaration order: server, renderer, then recorder.
		for (MediaType key : handlers.keySet()) {
			handler = handlers.get(key);
			if (handler != null) {
				handler.start();
			}
		}
	}

	public void stop() {
		// Holders are released before the handlers stop, each under this object's lock.
		stopMediaServer();
		stopMediaRenderer();
		stopRecorder();
		
		stopHandlers();
	}

	protected void stopHandlers() {
		DiscoveryHandler handler;
		for (MediaType key : handlers.keySet()) {
			handler = handlers.get(key);
			if (handler != null) {
				handler.stop();
			}
		}
	}
	
	@Override
	public void search() {
		if (upnpHost != null) {
			ControlPointAccess access = upnpHost.getController();
			// Searching is skipped when there is no controller, its service is not running or it
			// has no control point.
			if (access != null && access.isRunning()) {
				ControlPoint controlPoint = access.getControlPoint();
				if (controlPoint != null) {
					// Cling's no-argument search is not limited to one device type.
					controlPoint.search();
				}
			}
		}
	}

	

	public synchronized void stopMediaServer() {
		if (LogUtil.isEnabled()) {
			LogUtil.debug(logTag, "Stop Media Server!");
		}
		
		// Calling again after a stop only logs a warning.
		if (mediaServer == null) {
			if (LogUtil.isEnabled()) {
				LogUtil.warn(logTag, "Media Server is already stopped.");
			}
		} else {
			// Listeners are told first. Then removeDevice removes the device from the registry, and
			// it is refreshed and released.
			notifyServerStopping();
			
			if (upnpHost != null) {
				ControlPointAccess access = upnpHost.getController();
				if (access != null) {
					access.removeDevice(mediaServer.getDevice());
				}
			}
			
			mediaServer.refresh();
			mediaServer = null;
		}
	}
	
	public synchronized void stopMediaRenderer() {
		if (LogUtil.isEnabled()) {
			LogUtil.debug(logTag, "Stop Media Renderer!");
		}
		
		if (mediaRenderer == null) {
			if (LogUtil.isEnabled()) {
				LogUtil.warn(logTag, "Media Renderer is already stopped.");
			}
		} else {
			// Same order as stopMediaServer: listeners first, then registry removal, refresh and
			// clearing.
			notifyRendererStopping();

			if (upnpHost != null) {
				ControlPointAccess access = upnpHost.getController();
				if (access != null) {
					access.removeDevice(mediaRenderer.getDevice());
				}
			}

			mediaRenderer.refresh();
			mediaRenderer = null;
		}
	}
	
	public synchronized void stopRecorder() {
		if (LogUtil.isEnabled()) {
			LogUtil.debug(logTag, "Stop Recorder!");
		}
		
		if (recorder == null) {
			if (LogUtil.isEnabled()) {
				LogUtil.warn(logTag, "Recorder is already stopped.");
			}
		} else {
			notifyRecorderStopping();

			if (upnpHost != null) {
				ControlPointAccess access = upnpHost.getController();
				if (access != null) {
					access.removeDevice(recorder.getDevice());
				}
			}
			recorder.refresh();
			recorder = null;
		}
	}

	private DeviceTag serverCallback = new DeviceTag() {
	};
	
	private DeviceTag rendererCallback = new DeviceTag() {
	};

	private DeviceTag recorderCallback = new DeviceTag() {
	};
	
	@Override
	public DiscoveryHandler getServerHandler() {
		return handlers.get(MediaType.MEDIA_SERVER);
	}

	@Override
	public DiscoveryHandler getRendererHandler() {
		return handlers.get(MediaType.MEDIA_RENDERER);
	}

	protected DiscoveryHandler createMediaServerHandler() {
		return isMediaServerEnabled() ? new MediaServerHandler(upnpHost) : null;
	}
	
	protected DiscoveryHandler createMediaRendererHandler() {
		return isMediaRendererEnabled() ? new MediaRendererHandler(upnpHost) : null;
	}
	
	protected DiscoveryHandler createRecorderHandler() {
		return isRecorderEnabled() ? new RecorderHandler(upnpHost) : null;
	}
	
	protected boolean isMediaServerEnabled() {
		return true;
	}
	
	protected boolean isMediaRendererEnabled() {
		return true;
	}

	/**
	 * Off by default, so no RecorderHandler exists unless a subclass returns true.
	 */
	protected boolean isRecorderEnabled() {
		return false;
	}
	
	/**
	 * StopListeners run on the caller's thread with the list lock held and, from the stop methods,
	 * this manager's lock too.
	 */
	protected void notifyServerStopping() {
		synchronized(lifecycleListeners) {
			for (StopListener l : lifecycleListeners) {
				l.beforeServerStop();
			}
		}
	}
	
	protected void notifyRendererStopping() {
		synchronized(lifecycleListeners) {
			for (StopListener l : lifecycleListeners) {
				l.beforeRendererStop();
			}
		}
	}
	
	protected void notifyRecorderStopping() {
		synchronized(lifecycleListeners) {
			for (StopListener l : lifecycleListeners) {
				l.beforeRecorderStop();
			}
		}
	}
}
