/*
 * Watches connectivity and Wi-Fi hotspot broadcasts and tells a ConnectionListener when the
 * network type or the local IP address changes. The receiver only schedules a delayed message on a
 * main-looper Handler. That handler re-reads the network info and IP into NetworkState and calls
 * the listener only if either changed. start() takes a silent baseline snapshot before registering
 * the receiver. stop() unregisters, drops queued messages and resets the state, and the started
 * flag makes repeated start or stop calls no-ops.
 */
package com.pribenix.akconnect.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Locale;

import org.fourthline.cling.android.NetworkUtils;

import com.pribenix.akconnect.util.ServiceNames;
import com.pribenix.upnp.log.LogUtil;

public class NetworkMonitor {
	private final String tag = LogUtil.getTag(getClass());
	private Handler handler;
	private ConnectionListener listener;
	private Context context;
	private final int messageCode = 0;
	private NetworkState networkState = new NetworkState();
	private boolean started = false;
	/**
	 * Action for Wi-Fi access point state changes; it is used both in the intent filter and in the
	 * receiver's check.
	 */
	private final String wifiApStateAction = "android.net.wifi.WIFI_AP_STATE_CHANGED";
	
	public interface ConnectionListener {
		public void onStateChanged(boolean isConnected, String ip);
	}
	
	public NetworkMonitor(Context context, ConnectionListener listener) {
		super();
		this.context = context;
		this.listener = listener;
		// Bound to the main looper, so notifyListener and the listener callback run on the main
		// thread whatever thread builds the monitor.
		this.handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				switch (msg.what) {
					// Allowed as a case label because messageCode is a final int set to a
					// constant.
					case messageCode:
						notifyListener();
						break;
				}
			};
		};
	}
	
	// The IP is always re-read, even when the network itself did not change.
	private boolean updateNetworkState() {
		boolean changed = networkState.updateNetwork(NetworkUtils.getConnectedNetworkInfo(context));
		changed = !networkState.updateIp(ServiceNames.getLocalIpAddress()) ? changed : true;
		return changed;
	}
	
	// Debounces bursts of connectivity broadcasts into one update after 3 seconds.
	private void scheduleUpdate() {
		// Removing the queued message restarts the 3000 ms wait, so broadcasts at 0 s and 2 s
		// produce a single update at 5 s.
		handler.removeMessages(messageCode);
		handler.sendEmptyMessageDelayed(messageCode, 3000);
	}
	
	private void notifyListener() {
		// The state is updated even without a listener, which keeps it current for hasNetwork and
		// getIp.
		if(updateNetworkState() && listener != null) {
			listener.onStateChanged(networkState.isNetworkConnected(), networkState.getIp());
		}
	}
	
	public void start() {
		if(!started) {
			// Records the current network and IP as the baseline without notifying, so later
			// callbacks report only changes from it.
			updateNetworkState();
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(wifiApStateAction);
			context.registerReceiver(connectivityReceiver, filter);
			started = true;
		}
	}
	
	public void stop() {
		if(started) {
			try {
				context.unregisterReceiver(connectivityReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Prevents a pending debounced update from firing after stop.
			handler.removeCallbacksAndMessages(null);
			// With the state cleared, the next start() rebuilds its baseline from scratch.
			networkState.reset();
			started = false;
		}
	}
	
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(LogUtil.isEnabled()) LogUtil.warn(tag, String.format(Locale.US, "##### Received %s #####", action));
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) || wifiApStateAction.equals(action)) {
				scheduleUpdate();
			}
		}
	};
	
	public class NetworkState {
		private NetworkInfo networkInfo = null;
		private String ip = null;

		boolean isNetworkConnected() {
			return networkInfo != null && networkInfo.isConnected();
		}

		/**
		 * Returns true for none to some network, some to none, or a type change. Two infos of the
		 * same type, such as Wi-Fi to Wi-Fi, return false and keep the stored object, and both
		 * null also return false.
		 */
		boolean updateNetwork(NetworkInfo info) {
			boolean changed = true;
			if (networkInfo == null && info != null) {
				if(LogUtil.isEnabled()) LogUtil.error(tag, String.format(Locale.US, "##### NETWORK IS CONNECTED(%s)!! #####", info.getTypeName()));
				networkInfo = info;
			} else if (networkInfo != null) {
				if (info == null) {
					if(LogUtil.isEnabled()) LogUtil.error(tag, "##### NETWORK IS DISCONNECTED!! #####");
					networkInfo = info;
				} else if (networkInfo.getType() != info.getType()) {
					if(LogUtil.isEnabled()) LogUtil.error(tag, String.format(Locale.US, "##### NETWORK TYPE HAS BEEN CONNECTED(%s -> %s)!! #####",
							networkInfo.getTypeName(), info.getTypeName()));
					networkInfo = info;
				} else {
					if(LogUtil.isEnabled()) LogUtil.error(tag, "##### Network type is not changed... Just ignore. #####");
					changed = false;
				}
			} else {
				if(LogUtil.isEnabled()) LogUtil.error(tag, "##### Network type is not changed... Just ignore. #####");
				changed = false;
			}
			return changed;
		}

		boolean updateIp(String address) {
			boolean changed = true;
			// Treats an empty address as null, so "" and null count as the same IP.
			final String newIp = address == null || address.isEmpty() ? null : address;
			// Null to an address, or an address to a different one or to null, counts as a change;
			// an unchanged value or null to null does not.
			if (ip == null && newIp != null) {
				if(LogUtil.isEnabled()) LogUtil.error(tag, String.format(Locale.US, "##### IP has been changed(null -> %s)!! #####", newIp));
				ip = newIp;
			} else if (ip != null && !ip.equals(newIp)) {
				if(LogUtil.isEnabled()) LogUtil.error(tag, String.format(Locale.US, "##### IP has been changed(%s -> %s)!! #####", ip, newIp));
				ip = newIp; 
			} else {
				if(LogUtil.isEnabled()) LogUtil.error(tag, "##### IP is not changed... Just ignore. #####");
				changed = false;
			}
			return changed;
		}
		
		boolean hasIp() {
			return ip != null && !ip.isEmpty();
		}
		
		String getIp() {
			return ip;
		}
		
		void reset() {
			networkInfo = null;
			ip = null;
		}
	}
	
	public boolean hasNetwork() {
		return networkState.isNetworkConnected();
	}
	
	public boolean hasIp() {
		return networkState.hasIp();
	}
	
	/**
	 * The UPnP control point is started only while the device has an address.
	 */
	public boolean isUpnpDeviceEnabled() {
		return hasIp();
	}
	
	public String getIp() {
		return networkState.getIp();
	}
}
