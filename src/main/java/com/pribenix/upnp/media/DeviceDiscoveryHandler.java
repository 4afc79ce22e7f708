/*
 * Tracks UPnP devices of one kind, screening each through a subclass-supplied DeviceFilter and
 * posting adds, removes and selection changes to DeviceListeners on the main thread. start
 * registers the shared DefaultDeviceCallback with the host's controller; stop clears the selection
 * and unregisters it. The selectedDevices monitor guards the selection, pendingDevices and
 * discoveryActive changes. setActive(true) copies the selection into pendingDevices and arms a
 * five-minute timeout: each selected device seen again is struck off and the wait ends when none
 * remain, while a timeout drops the still-missing devices from the selection.
 */
package com.pribenix.upnp.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pribenix.upnp.ControlPointAccess;
import com.pribenix.upnp.UpnpHost;
import com.pribenix.upnp.device.DeviceInfo;
import com.pribenix.upnp.log.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DeviceDiscoveryHandler implements DiscoveryHandler {

	private final String logTag = LogUtil.getTag(getClass());
	
	protected final int minimumDevices = 0;
	/**
	 * 5 * 60 * 1000 = 300000 ms, the wait armed by startTimer.
	 */
	protected final int discoveryIntervalMillis = 5 * 60 * 1000;
	
	protected UpnpHost upnpHost = null;
	protected DefaultDeviceCallback callback = null;
	protected ArrayList<DeviceListener> listeners = new ArrayList<DeviceListener>();
	
	protected List<DeviceInfo> selectedDevices = new ArrayList<DeviceInfo>();
	/**
	 * Starts as a copy of selectedDevices on setActive(true) and only shrinks as those devices are
	 * reported again.
	 */
	protected List<DeviceInfo> pendingDevices = new ArrayList<DeviceInfo>();
	
	protected Handler mainHandler = null;
	/**
	 * True only while a setActive(true) wait is running; set and cleared under the selectedDevices
	 * lock.
	 */
	protected AtomicBoolean discoveryActive = new AtomicBoolean();
	
	protected DiscoveryTimeoutHandler timeoutHandler = null;
	
	public DeviceDiscoveryHandler(UpnpHost upnpHost) {
		this.upnpHost = upnpHost;
		this.mainHandler = new Handler(Looper.getMainLooper());
		this.timeoutHandler = new DiscoveryTimeoutHandler(Looper.getMainLooper());
	}

	@Override
	public void start() {
		if (upnpHost != null) {
			ControlPointAccess access = upnpHost.getController();
			if (access != null) {
				access.addObserver(getCallback());
			}
		}
	}
	
	@Override
	public void addListener(DeviceListener listener) {
		synchronized(listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}
	
	public void setSelectedDevice(DeviceInfo device) {
		synchronized(selectedDevices) {
			List<DeviceInfo> devices = null;
			if (device != null) {
				devices = new ArrayList<DeviceInfo>();
				devices.add(device);
			}
			setSelectedDevices(devices);
		}
	}
	
	public void setSelectedDevices(List<DeviceInfo> devices) {
		synchronized(selectedDevices) {
			boolean needUpdate = false;
			
			// Comparison is by position: selected [A, B] and new [B, A] differ at index 0, so the
			// list is replaced and listeners notified; an identical list changes nothing.
			if (devices != null && devices.size() != 0) {
				if (selectedDevices.size() == devices.size()) {
					for (int i = 0; i < devices.size(); i++) {
						if (!selectedDevices.get(i).equals(devices.get(i))) {
							needUpdate = true;
							break;
						}
					}
				} else {
					needUpdate = true;
				}
				
				if (needUpdate) {
					selectedDevices.clear();
					selectedDevices.addAll(devices);
				}
			} else {
				// A null or empty list clears a non-empty selection; clearing an already empty one
				// is not a change.
				if (!selectedDevices.isEmpty()) {
					selectedDevices.clear();
					needUpdate = true;
				}
			}
			
			if (needUpdate) {
				if (discoveryActive.get()) {
					if (LogUtil.isEnabled()) {
						LogUtil.info(logTag, "Device Selection is changed. Remove SELECT_LOCAL_DEVICE message.");
					}
					setActive(false);
				}
				// The live selectedDevices list is passed and only copied to an array when the
				// posted runnable runs, so listeners see its contents at that later moment.
				notifySelectionChanged(selectedDevices);
			}
		}
	}
	public void setActive(boolean active) {
		synchronized(selectedDevices) {
			if (active) {
				// Activating with no selection does nothing: no flag, no timer.
				if (selectedDevices.size() > 0) {
					pendingDevices.clear();
					pendingDevices.addAll(selectedDevices);
					discoveryActive.set(active);
					startTimer();
				}
			} else {
				pendingDevices.clear();
				discoveryActive.set(active);
				stopTimer();
			}
		}
	}
	
	@Override
	public void stop() {
		// Clearing the selection first also cancels any active wait and posts a null selection
		// before the callback is unregistered.
		setSelectedDevice(null);
		if (upnpHost != null) {
			ControlPointAccess access = upnpHost.getController();
			if (access != null) {
				access.removeObserver(getCallback());
			}
		}
	}
	
	@Override
	public void removeListener(DeviceListener listener) {
		synchronized(listeners) {
			listeners.remove(listener);
		}
	}

	protected void notifyDeviceAdded(final DeviceInfo device) {
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				synchronized(listeners) {
					for (DeviceListener l : listeners) {
						l.onDeviceAdded(device);
					}
				}
			}
		});
	}
	
	
	protected void notifySelectionChanged(final List<DeviceInfo> devices) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized(listeners) {
					DeviceInfo[] array = null;
					// An empty or null selection reaches listeners as a null array, not an empty
					// one.
					if (devices != null && devices.size() > 0) {
						array = devices.toArray(new DeviceInfo[devices.size()]);
					}
					for (DeviceListener l : listeners) {
						l.onDevicesChanged(array);
					}
				}
			}
		});
	}
	
	/**
	 * Built once and reused, so stop() hands removeObserver the same callback start() registered.
	 */
	public DeviceCallback getCallback() {
		if (callback == null) {
			callback = new DefaultDeviceCallback();
		}
		return callback;
	}
	
	protected class DefaultDeviceCallback implements DeviceCallback {
		
		public void deviceAdded(DeviceInfo device) {
			// Devices not yet fully hydrated or rejected by the filter are ignored; listeners hear
			// of every accepted device, selected or not.
			if (device != null && device.isFullyHydrated() && isDeviceUsable(device)) {
				if (LogUtil.isEnabled()) {
					LogUtil.debug(logTag, "deviceAdded", device.toString());
				}
				
				notifyDeviceAdded(device);

				synchronized (selectedDevices) {
					if (discoveryActive.get()) {
						// Matching uses DeviceInfo.equals, since RegistryListenerAdapter wraps
						// each event in a new DeviceInfo. Example: pending [A, B]; A arrives
						// leaving [B] and the wait goes on; B leaves [] and setActive(false) stops
						// the timer.
						pendingDevices.remove(device);
						if (pendingDevices.size() > 0) {
							// continue.
						} else {
							if (LogUtil.isEnabled()) {
								LogUtil.info(logTag, "Discovered selected device! Cancel device handler.");
							}
							setActive(false); // Cancel discovering, if previously active handler is discovered.
						}
					}
				}
			}
		};
		
		public void deviceRemoved(DeviceInfo device) {
			if (device != null && isDeviceUsable(device)) {
				if (LogUtil.isEnabled()) {
					LogUtil.debug(logTag, "deviceRemoved", device.toString());
				}

				notifyDeviceRemoved(device);
				// During an active wait removals leave the selection alone and the timeout
				// decides; otherwise a removed selected device is dropped and listeners get the
				// shorter selection.
				if (!discoveryActive.get()) {
					synchronized (selectedDevices) {
						if (selectedDevices.size() > 0) {
							if (selectedDevices.remove(device)) {
								// selected device is removed. change selection event should be called, if device is removed.
								notifySelectionChanged(selectedDevices);
							}
						}
					}
				}
			}
		};
	}

	protected void notifyDeviceRemoved(final DeviceInfo device) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized(listeners) {
					for (DeviceListener l : listeners) {
						l.onDeviceRemoved(device);
					}
				}
			}
		});
	}

	protected void startTimer() {
		
		// Removing any earlier message 0 first keeps a single timeout pending, so re-activation
		// restarts the full 300000 ms.
		timeoutHandler.removeMessages(0);
		timeoutHandler.sendEmptyMessageDelayed(0, discoveryIntervalMillis);
		if (LogUtil.isEnabled()) {
			LogUtil.info(logTag, "Start Device Discovery Timer...");
		}
	}

	private class DiscoveryTimeoutHandler extends Handler {

        public DiscoveryTimeoutHandler(Looper mainLooper) {
			super(mainLooper);
		}

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    if (LogUtil.isEnabled()) {
                        LogUtil.error(logTag, "Discovery Timeout! Change Selected Devices!");
                    }

                    // change selection.
                    synchronized (selectedDevices) {
                        // Equal sizes mean no selected device reappeared, so the whole selection
                        // is cleared. Otherwise only the missing ones go: selected [A, B, C] with
                        // pending [C] becomes [A, B] with one notification.
                        if (selectedDevices.size() > 0 && pendingDevices.size() > 0) {
                            if (selectedDevices.size() == pendingDevices.size()) {
                                setSelectedDevice(null);
                            } else {
                                boolean changed = false;
                                for (DeviceInfo info : pendingDevices) {
                                    if (selectedDevices.remove(info)) {
                                        changed = true;
                                    }
                                }
                                if (changed) {
                                    notifySelectionChanged(selectedDevices);
                                }
                            }
                        }

                        setActive(false);
                    }
                    break;
            }
        }
    }

	protected boolean isDeviceUsable(DeviceInfo device) {
		DeviceFilter filter = createFilter();
			
		boolean usable;
		// A null filter accepts every device; a filter that throws has its stack trace printed and
		// the device counts as unusable.
		if (filter == null) {
			usable = true;
		} else {
			filter.setDevice(device);
			try {
				Boolean result = filter.isSupported();
				usable = result.booleanValue();
			} catch (Exception e) {
				e.printStackTrace();
				usable = false;
			}
		}
		
		return usable;
	}
	
	protected abstract DeviceFilter createFilter();

	protected void stopTimer() {
		timeoutHandler.removeMessages(0);
	}

}
