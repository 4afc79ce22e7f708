/*
 * Shows a volume panel as its own activity that slides into view, steps the player volume on each
 * hardware volume key, and slides away and finishes after two seconds without input. Volume values
 * arrive through the intent or saved state, with -1 meaning unknown, and loadVolumeState fills the
 * unknown ones from the playback controller before each step. One animator at a time is tracked in
 * currentAnimator; its end listener either arms the hide timer or finishes the activity. A static
 * flag keeps show() from starting a second dialog while one exists.
 */
package com.pribenix.akconnect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.model.PlaybackController;
import com.pribenix.akconnect.model.StatusNotifier;
import com.pribenix.akconnect.model.ValueRange;
import com.pribenix.akconnect.ui.view.VolumeView;
import com.pribenix.upnp.log.LogUtil;

import java.util.Locale;

public class VolumeDialog extends AppCompatActivity
	implements View.OnClickListener, PlaybackController.TransportListener {
	
	/**
	 * Set by show() before the activity exists and again in onCreate; cleared only in onDestroy.
	 */
	private static boolean showing = false;
	
	private final String tag = LogUtil.getTag(getClass());
	
	private final int animDuration = 150;
	/**
	 * Target Y for the slide-in.
	 */
	private final int initialOffset = 0;
	private final int hideDelay = 2000;
	
	private VolumeView rootView = null;
	private View volumePanel = null;
	private Animator currentAnimator = null;

	/**
	 * Last window focus reported by onWindowFocusChanged, read in onStop.
	 */
	private boolean hasFocus = false;

	private int currentVolume = -1, minVolume = -1, maxVolume = -1;
	
	private VolumeHideHandler hideHandler = null;
	
	/**
	 * Any status event passed here hides the panel, and the end of that slide finishes the
	 * activity.
	 */
	private StatusNotifier.StatusListener eventListener = new StatusNotifier.StatusListener() {
		@Override
		public boolean matches(StatusNotifier.Status status) {
			hidePanel();
			return false;
		}
	};

	/**
	 * Only fields still negative are fetched, so values given by the intent are kept. Success
	 * needs a known current and max volume; the minimum is not checked.
	 */
	private boolean loadVolumeState(){
		PlaybackController pbCon = AkConnectManager.getInstance().getPlaybackController();

		// current volume
		if( currentVolume < 0 ) {
			Integer vol = pbCon.getVolume();
			if( vol != null ){
				currentVolume = vol.intValue();
			}
		}

		// volume min/max value
		if( minVolume < 0 || maxVolume < 0 ){
			ValueRange valueRange = pbCon.getVolumeRange();
			if( valueRange != null ) {
				minVolume = valueRange.getMin();
				maxVolume = valueRange.getMax();
			}
		}

		return currentVolume >= 0 && maxVolume >= 0;
	}

	/**
	 * Synchronized so two callers cannot both see showing as false and start two dialogs; returns
	 * false when one is already up.
	 */
	public static synchronized boolean show(final Context context, final int currentVol, final int minVol, final int maxVol){
		if( showing ){
			return false;
		}
		else {
			Intent volIntent = new Intent(context, VolumeDialog.class);
			volIntent.putExtra("CurrentVolume", currentVol);
			volIntent.putExtra("MinVolume", minVol);
			volIntent.putExtra("MaxVolume", maxVol);
			context.startActivity(volIntent);
			showing = true;
			return true;
		}
	}
	
	private void volumeUp(){
		if( LogUtil.isEnabled() ) {
			LogUtil.info(tag, "###### setVolumeUp ######");
		}

		if( loadVolumeState() ) {
			// increase volume by 1
			currentVolume = Math.min(currentVolume + 1, maxVolume);
			AkConnectManager.getInstance().getPlaybackController().setVolume(currentVolume);

			// show panel
			showPanel();
		}
	}
	
	private void volumeDown(){
		if( LogUtil.isEnabled() ) {
			LogUtil.info(tag, "###### setVolumeDown ######");
		}

		if( loadVolumeState() ) {
			// decrease volume by 1
			currentVolume = Math.max(currentVolume - 1, minVolume);
			AkConnectManager.getInstance().getPlaybackController().setVolume(currentVolume);

			// show panel
			showPanel();
		}
	}
	
	private void showPanel(){
		if( rootView != null && volumePanel != null ){
			rootView.updateVolume(currentVolume, maxVolume);
			// Only a hidden panel gets the slide-in; its end arms the hide timer.
			if( volumePanel.getVisibility() != View.VISIBLE ){
				cancelAnimation();

				volumePanel.setVisibility(View.VISIBLE);
				Animator anim = ObjectAnimator.ofFloat(volumePanel, View.Y, initialOffset);
				anim.setDuration(animDuration);
				anim.setInterpolator(new DecelerateInterpolator());
				anim.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						currentAnimator = null;
						scheduleHide();
					}
				});
				anim.start();
				currentAnimator = anim;
			}
			else if( currentAnimator == null ) {
				scheduleHide();
			}
		}
	}
	
	private void scheduleHide(){
		// Removing first keeps a single pending message, so each call restarts the full hideDelay.
		hideHandler.removeMessages(VolumeHideHandler.HIDE_MESSAGE);
		hideHandler.sendEmptyMessageDelayed(VolumeHideHandler.HIDE_MESSAGE, hideDelay);
	}
	
	private void hidePanel(){
		if( volumePanel != null && volumePanel.getVisibility() == View.VISIBLE ) {
			hideHandler.removeMessages(VolumeHideHandler.HIDE_MESSAGE);
			cancelAnimation();
			
			// Moving to minus its height puts the panel fully above the target position, e.g. a
			// 120-pixel panel ends at Y -120.
			final int offset = volumePanel.getHeight();
			Animator anim = ObjectAnimator.ofFloat(volumePanel, View.Y, -offset);
			anim.setDuration(animDuration);
			anim.setInterpolator(new DecelerateInterpolator());
			anim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					currentAnimator = null;
					finishSilently();
				}
			});
			anim.start();
			currentAnimator = anim;
		}
	}
	
	private void cancelAnimation(){
		if( currentAnimator != null ){
			// Listeners are removed before cancel because cancel also runs onAnimationEnd, which
			// would otherwise arm the hide timer or finish the activity.
			currentAnimator.removeAllListeners();
			currentAnimator.cancel();
			currentAnimator = null;
		}
	}
	
	private class VolumeHideHandler extends Handler {
		final public static int HIDE_MESSAGE = 0;
		public VolumeHideHandler(Looper looper){
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			switch( msg.what ) {
			case HIDE_MESSAGE:
				hidePanel();
				break;
			}
		}
	}

	@Override
	public void onVolumeChanged(int volume) {
	}

	private void finishSilently() {
		finish();
		// no_change on both sides keeps any window animation from playing as the activity closes.
		overridePendingTransition(R.anim.no_change, R.anim.no_change);
	}

	// onBackPressed
	@Override
	public void onBackPressed() {
		// Back slides the panel out instead of finishing at once; the activity finishes when the
		// slide ends.
		hidePanel();
	}
	
	// OnClickListener
	@Override
	public void onClick(View v) {
		// A tap on the full-screen root outside the panel dismisses it; a tap on the panel
		// restarts the hide timer unless a slide is running.
		if( v == rootView ){
			hidePanel();
		}
		else if( v == volumePanel ){
			if( currentAnimator == null ) {
				scheduleHide();
			}
		}
	}
	
	// Activity Life cycle
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set content view
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rootView = new VolumeView(this);
		rootView.setLayoutParams(params);
		rootView.setOnClickListener(this);
		setContentView(rootView);
		
		volumePanel = rootView.getVolumeView();
		if( volumePanel != null ){
			volumePanel.setOnClickListener(this);
			// Starts hidden so onResume finds it not visible and plays the slide-in.
			volumePanel.setVisibility(View.INVISIBLE);
		}
		
		// Saved state wins over the intent, so a recreated dialog keeps the volume it changed, not
		// the one it was launched with.
		if( savedInstanceState != null ) {
			currentVolume = savedInstanceState.getInt("CurrentVolume", -1);
			minVolume = savedInstanceState.getInt("MinVolume", -1);
			maxVolume = savedInstanceState.getInt("MaxVolume", -1);
		}
		else {
			Intent intent = getIntent();
			if (intent != null) {
				currentVolume = intent.getIntExtra("CurrentVolume", -1);
				minVolume = intent.getIntExtra("MinVolume", -1);
				maxVolume = intent.getIntExtra("MaxVolume", -1);
			}
		}

		// register broadcast receiver
		IntentFilter filter = new IntentFilter("com.pribenix.akconnect.noti.exit");
		// Paired with unregisterReceiver in onDestroy; the exit broadcast finishes the dialog
		// directly.
		registerReceiver(exitReceiver, filter);
		
		// onCreate runs on the main thread, so timer messages and hidePanel run there as well.
		hideHandler = new VolumeHideHandler(Looper.myLooper());

		// Covers starts that did not go through show().
		showing = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if( LogUtil.isEnabled() ){
			LogUtil.info(tag, String.format(Locale.US, "##### onDestroy %s #####", getClass().getSimpleName()));
		}

		// remove message
		unregisterReceiver(exitReceiver);
		hideHandler.removeCallbacksAndMessages(null);

		// Lets show() open a new dialog again.
		showing = false;
	}
	
	// onKeyDown
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean intercepted = false;
		if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ){
			if( LogUtil.isEnabled() ){
				LogUtil.error(tag, "###### onKeyDown: KEYCODE_VOLUME_DOWN ######");
			}
			volumeDown();
			// Returning true keeps the default key handling from also acting on the volume keys.
			intercepted = true;
		}
		else if( keyCode == KeyEvent.KEYCODE_VOLUME_UP ){
			if( LogUtil.isEnabled() ){
				LogUtil.error(tag, "###### onKeyDown: KEYCODE_VOLUME_UP ######");
			}
			volumeUp();
			intercepted = true;
		}
		else {
			intercepted = super.onKeyDown(keyCode, event);
		}
		return intercepted;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if( LogUtil.isEnabled() ){
			LogUtil.info(tag, String.format(Locale.US, "##### onPause %s #####", getClass().getSimpleName()));
		}
		// Listeners are held only while resumed; onResume adds them back.
		AkConnectManager.getInstance().getPlaybackController().removeTransportListener(this);
		StatusNotifier.getInstance().removeListener(eventListener);
	}
	
	@Override
	protected void onResume(){
		super.onResume();

		if( LogUtil.isEnabled() ){
			LogUtil.info(tag, String.format(Locale.US, "##### onResume %s #####", getClass().getSimpleName()));
		}

		// Make sure volume panel is visible
		if( volumePanel.getVisibility() != View.VISIBLE ){
			showPanel();
		}

		AkConnectManager.getInstance().getPlaybackController().addTransportListener(this);
		StatusNotifier statusNoti = StatusNotifier.getInstance();
		statusNoti.addListener(eventListener);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if( LogUtil.isEnabled() ){
			LogUtil.info(tag, String.format(Locale.US, "##### onSaveInstanceState %s #####", getClass().getSimpleName()));
		}

		outState.putInt("CurrentVolume", currentVolume);
		outState.putInt("MinVolume", minVolume);
		outState.putInt("MaxVolume", maxVolume);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if( LogUtil.isEnabled() ){
			LogUtil.info(tag, String.format(Locale.US, "##### onStart %s #####", getClass().getSimpleName()));
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if( LogUtil.isEnabled() ){
			LogUtil.info(tag, String.format(Locale.US, "##### onStop %s #####", getClass().getSimpleName()));
		}
		// When the window had lost focus before stopping, the dialog closes instead of lingering
		// in the background.
		if( ! hasFocus ){
			finishSilently();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if( LogUtil.isEnabled() ){
			LogUtil.info(tag, String.format(Locale.US, "##### onWindowFocusChanged %s(hasFocus: %s) #####",
					getClass().getSimpleName(), (hasFocus ? "true" : "false")));
		}
		this.hasFocus = hasFocus;
	}

	// broadcast receiver
	private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Close itself by notification
			if( "com.pribenix.akconnect.noti.exit".equals(action) ){
				// Finishes directly with the default transition, without the slide-out.
				finish();
			}
		}
	};
}
