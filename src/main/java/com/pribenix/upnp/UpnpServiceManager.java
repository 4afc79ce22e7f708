/*
 * Binds to the AKUpnpService Android service and reports its lifecycle to
 * ServiceLifecycleListeners. start binds and passes an HTTP port, taken from the settings or else
 * 5500, in the bind intent. Once the binder arrives, the host's MediaController is started and
 * listeners get onConnected. stop empties the registry, stops the media controller, tells
 * listeners, then unbinds. A receiver for the SHUTDOWN_COMPLETE broadcast clears the bound flag,
 * notifies listeners and binds again if a start was requested after the last stop.
 */
package com.pribenix.upnp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pribenix.upnp.log.LogUtil;
import com.pribenix.upnp.media.DeviceCallback;
import com.pribenix.upnp.media.MediaController;
import com.pribenix.upnp.media.RegistryListenerAdapter;
import com.pribenix.upnp.uri.UpnpConfig;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;

public class UpnpServiceManager implements ControlPointAccess {

	protected final String logTag = LogUtil.getTag(getClass());
	
	protected Context context = null;
	protected UpnpHost upnpHost = null;
	protected UpnpConfig settings = null;
	protected AndroidUpnpService upnpService = null;
	/**
	 * Guarded by its own monitor and free of duplicates; callbacks run on the notifying thread
	 * with this lock held.
	 */
	protected ArrayList<ServiceLifecycleListener> listeners = new ArrayList<ServiceLifecycleListener>();
	
	/**
	 * True from start() until stop(); the shutdown receiver reads it to decide whether to bind
	 * again.
	 */
	protected AtomicBoolean startRequested = new AtomicBoolean();
	/**
	 * Set right after bindService is called and cleared only on disconnect or the shutdown
	 * broadcast, not by stop(), so a start() after stop() waits for that broadcast.
	 */
	protected AtomicBoolean serviceBound = new AtomicBoolean();
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			if (LogUtil.isEnabled()) {
				LogUtil.debug(logTag, "onServiceConntected", "UPnP Service is connected!");
			}
			
			// upnpService is assigned before the media manager starts, so calls it makes back into
			// this manager, such as addObserver or getControlPoint, see a connected service.
			upnpService = (AndroidUpnpService)iservice;
			if (upnpService != null) {
				if (upnpHost != null) {
					MediaController manager = upnpHost.getMediaManager();
					if (manager != null) {
						manager.start();
					}
				}
				notifyServiceConnected();
			}
			
		}
		
		public void onServiceDisconnected(ComponentName className) {
			if (LogUtil.isEnabled()) {
				LogUtil.debug(logTag, "onServiceDisconnected",  "UPnP Service is disconnected!");
			}
			// Cleared first, so the stop() below finds no service: it only resets startRequested
			// and logs, skipping registry cleanup and unbinding.
			upnpService = null;
			serviceBound.set(false);
			
			stop();
		}
		
	};

	public UpnpServiceManager(Context context, UpnpHost upnpHost) {
		this.context = context;
		this.upnpHost = upnpHost;
		if (this.upnpHost != null) {
			this.settings = this.upnpHost.getSettings();
		}
		
		IntentFilter filter = new IntentFilter("com.pribenix.upnp.action.SHUTDOWN_COMPLETE");
		// shutdownReceiver is declared further down, but field initialisers run before the
		// constructor body, so it is already set here; it stays registered until finalize.
		this.context.registerReceiver(shutdownReceiver, filter);
	}

	private BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pribenix.upnp.action.SHUTDOWN_COMPLETE".equals(action)) {
				if (LogUtil.isEnabled()) {
					LogUtil.error(logTag, "##### UPnP Service is shut down completely!! #####");
				}
				serviceBound.set(false);
				
				notifyShutdownComplete();
				
				// Replays a start() that arrived while the old binding was still counted as bound.
				if (startRequested.get()) {
					start();
				}
			}
		}
		
	};

	@Override
	public void addObserver(DeviceCallback callback) {
		if (upnpService != null) {
			RegistryListenerAdapter adapter = new RegistryListenerAdapter(callback);
			upnpService.getRegistry().addListener(adapter);
			// Devices that reached the registry before this observer are reported too.
			for (RemoteDevice device : upnpService.getRegistry().getRemoteDevices()) {
				adapter.remoteDeviceAdded(upnpService.getRegistry(), device);
			}
		}
	}

	@Override
	public void addLifecycleListener(ServiceLifecycleListener listener) {
		synchronized(listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	// Removes the given device from the registry.
	@Override
	public void removeDevice(Device device) {
		if (upnpService != null) {
			// Cling's registry has separate overloads for local and remote devices; any other
			// Device subtype is ignored, as is every call while disconnected.
			if (device instanceof LocalDevice) {
				upnpService.getRegistry().removeDevice((LocalDevice) device);
			} else if (device instanceof RemoteDevice) {
				upnpService.getRegistry().removeDevice((RemoteDevice) device);
			}
		}
	}

	/**
	 * True from the service connection until stop() or a disconnect.
	 */
	@Override
	public synchronized boolean isRunning() {
		return upnpService != null;
	}

	@Override
	public ControlPoint getControlPoint() {
		return upnpService != null ? upnpService.getControlPoint() : null;
	}

	@Override
	public void removeObserver(DeviceCallback callback) {
		if (upnpService != null) {
			// A new adapter is passed, so removal can only match the one added in addObserver
			// through RegistryListenerAdapter's equals and hashCode, which compare the wrapped
			// callback.
			upnpService.getRegistry().removeListener(new RegistryListenerAdapter(callback));
		}
	}

	@Override
	public void removeLifecycleListener(ServiceLifecycleListener listener) {
		synchronized(listeners) {
			listeners.remove(listener);
		}
	}
	
	@Override
	public synchronized void start() {
		startRequested.set(true); // even if the service is already started, just followed.
		if (!serviceBound.get()) {
			if (LogUtil.isEnabled()) {
				LogUtil.error(logTag, "##### Start UPnP service!! #####");
			}

			// Default HTTP port when no settings object exists; otherwise settings.getPort() is
			// sent under the upnp_http_port extra.
			int port = 5500;
			if (settings != null) {
				port = settings.getPort();
			}
			
			Intent service = new Intent(context, getServiceClass());
			service.putExtra("upnp_http_port", port);
			context.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
			serviceBound.set(true);
			
			// onStart2 fires right after the bind request, before the service connects;
			// onConnected follows later from serviceConnection.
			notifyStarted();
		} else {
			if (LogUtil.isEnabled()) {
				LogUtil.error(logTag, "##### UPnP Service is running already!! #####");
			}
		}
	}
	
	@Override
	public synchronized void stop() {
		startRequested.set(false);
		if (upnpService != null) {
			if (LogUtil.isEnabled()) {
				LogUtil.error(logTag, "##### Stop UPnP Service!! #####");
			}
			
			// The registry is emptied and listeners are told while the service is still bound, so
			// onStopping callbacks can still reach it; unbinding comes last.
			upnpService.getRegistry().removeAllLocalDevices();
			upnpService.getRegistry().removeAllRemoteDevices();
			
			if (upnpHost != null) {
				MediaController manager = upnpHost.getMediaManager();
				if (manager != null) {
					manager.stop();
				}
			}
			
			notifyStopped();
			
			context.unbindService(serviceConnection);
			upnpService = null;
		} else {
			if (LogUtil.isEnabled()) {
				LogUtil.error(logTag, "##### UPnP Service is stopped already!! #####");
			}
		}
	}
	
	/**
	 * Overridable to bind a subclass of AKUpnpService instead.
	 */
	protected Class<? extends AKUpnpService> getServiceClass() {
		return AKUpnpService.class;
	}
	
	protected void notifyStarted() {
		synchronized(listeners) {
			for (ServiceLifecycleListener l : listeners) {
				l.onStart2();
			}
		}
	}
	
	/**
	 * The shutdown receiver is unregistered only when the garbage collector finalizes this object.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		this.context.unregisterReceiver(shutdownReceiver);
	}

	protected void notifyServiceConnected() {
		synchronized(listeners) {
			for (ServiceLifecycleListener l : listeners) {
				l.onConnected();
			}
		}
	}

	protected void notifyStopped() {
		synchronized(listeners) {
			for (ServiceLifecycleListener l : listeners) {
				l.onStopping();
			}
		}
	}
	
	protected void notifyShutdownComplete() {
		synchronized(listeners) {
			for (ServiceLifecycleListener l : listeners) {
				l.onShutdown();
			}
		}
	}
}
