/*
 * Holds a splash screen while the connection manager starts, then moves on to the main UI. It goes
 * to the player instead when the launching intent asks for it and no tutorial or permission screen
 * is due. If the manager is already connected, the choice is made at once in onCreate. If setup
 * registers for control point events, the choice waits for onConnected; otherwise the main UI is
 * reached through a delayed handler message.
 */
package com.pribenix.akconnect;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.model.AppPreferences;
import com.pribenix.akconnect.model.ServiceController;
import com.pribenix.upnp.ServiceLifecycleListener;
import com.pribenix.upnp.log.LogUtil;

public class SplashActivity extends AppCompatActivity implements ServiceLifecycleListener {
	
	/**
	 * Static, so it reports whether any splash instance is between onCreate and onDestroy.
	 */
	private static boolean running = false;
	
	private final String tag = LogUtil.getTag(this.getClass());
	
	public static boolean isRunning(){
		return running;
	}
	
	private final int messageCode = 1;
	private final int splashDelay = 1000;
	private SplashHandler handler = null;
	
	/**
	 * Ready means connected and, when UPnP is enabled, with its control point already running; a
	 * missing controller counts as not ready.
	 */
	private boolean isReadyToStart(){
		ServiceController svcCon = AkConnectManager.getInstance();
		if( svcCon != null && svcCon.isConnected() ){
			if( svcCon.getNetworkMonitor().isUpnpDeviceEnabled() && svcCon.getControlPointAccess().isRunning() == false ){
				return false;
			}
			else {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The lifecycle listener is added only when UPnP is enabled, and the return value tells
	 * onCreate whether onConnected will pick the destination.
	 */
	private boolean startSetup(){
		boolean startedDiscovery = false;
		AkConnectManager.initialize(getApplicationContext());
		ServiceController svcCon = AkConnectManager.getInstance();
		svcCon.startDiscovery();
		if( svcCon.getNetworkMonitor().isUpnpDeviceEnabled() ){
			svcCon.getControlPointAccess().addLifecycleListener(this);
			startedDiscovery = true;
		}
		return startedDiscovery;
	}
	
	private void scheduleMainStart(){
		// Skipping when a message is already pending keeps repeated calls from launching the main
		// UI twice.
		if( ! handler.hasMessages(messageCode) ){
			handler.sendEmptyMessageDelayed(messageCode, splashDelay);
		}
	}

	private class SplashHandler extends Handler {
		public SplashHandler(Looper looper){
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			switch( msg.what ){
			case messageCode:
				goToMain();
				break;
			}
		}
	}
	
	private void goToMain(){
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	private void goToPlayer(){
		Intent intent = new Intent(this, PlayerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		// Placed right after startActivity so the player slides up from the bottom instead of
		// using the default transition.
		overridePendingTransition(R.anim.enter_from_bottom_dialog, R.anim.no_change);
		finish();
	}

	@Override
	public void onBackPressed() {
		// do nothing when user presses the back button
	}

	// Activity Life cycle
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if( LogUtil.isEnabled() ){
			LogUtil.info(tag, "##### onCreate SplashActivity(" + String.valueOf(savedInstanceState) + ") #####");
		}
		
		// Bound to the main looper, so goToMain runs on the UI thread.
		handler = new SplashHandler(Looper.getMainLooper());

		boolean showPlayer = getIntent().getBooleanExtra("com.pribenix.akconnect.noti.showPlayer", false);
		
		boolean ready2S = isReadyToStart();
		if( ready2S ){
			// Go to appropriate activity
			if( showPlayer && !AppPreferences.shouldShowTutorialOrPermission(this) ) {
				// show player UI
				goToPlayer();
			}
			else {
				// show main UI
				goToMain();
			}
		}
		else {
			// We should finish starting up
			// Launch destination will be determined in callback methods
			boolean setupStarted = startSetup();
			// No lifecycle callback is registered, so the destination is chosen here: the player
			// at once, or the main UI after splashDelay (1000 ms).
			if( ! setupStarted ) {
				if( showPlayer && !AppPreferences.shouldShowTutorialOrPermission(this)  ) {
					goToPlayer();
				}
				else {
					scheduleMainStart();
				}
			}
		}
		
		AkConnectManager.getInstance().getContentLoader().reload();
		
		running = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if( LogUtil.isEnabled() ){
			LogUtil.info(tag, "##### onDestroy SplashActivity #####");
		}
		if( handler != null ){
			// Drops a pending start message so goToMain cannot fire after the activity is gone.
			handler.removeCallbacksAndMessages(null);
		}
		// Undoes the registration made in startSetup, which only happens when UPnP is enabled.
		AkConnectManager.getInstance().getControlPointAccess().removeLifecycleListener(this);
		running = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if( LogUtil.isEnabled() ){
			LogUtil.info(tag, "##### onRestart SplashActivity #####");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if( LogUtil.isEnabled() ){
			LogUtil.info(tag, "##### onResume SplashActivity #####");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if( LogUtil.isEnabled() ){
			LogUtil.info(tag, "##### onStart SplashActivity #####");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if( LogUtil.isEnabled() ){
			LogUtil.info(tag, "##### onStop SplashActivity #####");
		}
	}

	/**
	 * Empty; of the lifecycle callbacks, only onConnected moves the splash forward.
	 */
	@Override
	public void onStart2() {
	}

	@Override
	public void onConnected() {
		// The same destination rule as in onCreate.
		if( getIntent().getBooleanExtra("com.pribenix.akconnect.noti.showPlayer", false) && !AppPreferences.shouldShowTutorialOrPermission(this) ) {
			goToPlayer();
		}
		else {
			goToMain();
		}
	}

	@Override
	public void onStopping() {
	}

	@Override
	public void onShutdown() {
	}
	
}
