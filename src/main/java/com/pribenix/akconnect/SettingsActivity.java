/*
 * Shows the settings screens as fragments swapped in one container, starting from the main
 * settings fragment. A new screen from a host fragment slides in and goes on the back stack. The
 * back key first leaves alone a host fragment that can still go back, then pops one stacked
 * screen, and with nothing left returns to the main UI.
 */
package com.pribenix.akconnect;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pribenix.akconnect.ui.settings.MainSettingsFragment;
import com.pribenix.akconnect.ui.settings.SettingsHostFragment;

public class SettingsActivity extends VolumeActivity implements SettingsHostFragment.SettingsHostListener {
	
	private Fragment getContentFragment(){
		FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentById(R.id.settings_content_container);
		return f;
	}
	
	@Override
	public void onContentChanged(@NonNull Fragment frag) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction tx = fm.beginTransaction();
		// The last two animations play when this entry is popped, so going back slides the other
		// way.
		tx.setCustomAnimations(
				R.anim.enter_from_right, R.anim.exit_to_left,
				R.anim.enter_from_left, R.anim.exit_to_right);
		tx.replace(R.id.settings_content_container, frag);
		tx.addToBackStack(null);
		tx.commit();
	}

	public void handleBackPress() {
		// Go to main UI
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing main activity to the front and closes
		// whatever sits above it, rather than stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.no_change, R.anim.exit_dialog);
	}

	@Override
	public void popToRoot() {
		Fragment frag = getContentFragment();
		// When the shown fragment is a host that reports it can still go back, nothing happens
		// here.
		if( frag == null || !(frag instanceof SettingsHostFragment) || ((SettingsHostFragment) frag).canGoBack() == false ) {
			// Pops a single level; false means the back stack was empty, which is the only case
			// that leaves the activity.
			if( getSupportFragmentManager().popBackStackImmediate() == false ) {
				handleBackPress();
			}
		}
	}

	@Override
	public void onBackPressed() {
		popToRoot();
	}
	
	// Activity life cycle
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_settings);
		
		FragmentManager fm = getSupportFragmentManager();
		// Only on a fresh start, since the fragment manager restores the shown fragment after
		// recreation.
		if( savedInstanceState == null ) {
			Fragment frag = MainSettingsFragment.newInstance();
			fm.beginTransaction()
				.replace(R.id.settings_content_container, frag)
				.commit();
		}
		else {
			// do nothing. Fragment manager will automatically restore frags if there's any
		}
	}
}
