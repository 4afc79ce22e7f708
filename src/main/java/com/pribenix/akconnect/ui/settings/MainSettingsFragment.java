/*
 * Top-level settings page. It loads the main preference XML and needs no runtime initialization.
 * It maps taps on the playback, Tidal and about entries to their page fragments, which reach the
 * hosting activity through notifyContentChanged. Any other key, or a detached fragment, returns
 * false.
 */
package com.pribenix.akconnect.ui.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.pribenix.akconnect.R;

/**
 * Main settings page.
 */
public class MainSettingsFragment extends SettingsPreferenceFragment {
    public static MainSettingsFragment newInstance() {
        MainSettingsFragment f = new MainSettingsFragment();
        return f;
    }

    /*************************************************************
     Preference fragment events
     *************************************************************/
    @Override
    protected int getPreferenceXmlResId() {
        return R.xml.settings;
    }

    @Override
    protected void onInitPreferences() {
    }

    @Override
    public void onCreate(@Nullable Bundle saved) {
        super.onCreate(saved);

        // Set the title
        title = getString(R.string.menu_settings_l);
    }

    /*************************************************************
     Provides sub-fragment request listener overriding
     *************************************************************/
    @Override
    public boolean onSubFragmentRequested(PreferenceFragmentCompat caller, Preference pre) {
        boolean ret = false;
        // getString and the subpages need an attached context, so without one every request is
        // reported as unhandled.
        if (getContext() != null) {
            String key = pre.getKey();
            if ("SettingsPlayback".equals(key)) {
                // playback
                ret = true;
                notifyContentChanged(PlaybackSettingsFragment.newInstance());
            } else if ("SettingsTidal".equals(key)) {
                // tidal
                ret = true;
                notifyContentChanged(TidalSettingsFragment.findPreferenceFragment());
            } else if ("SettingsAbout".equals(key)) {
                // about
                ret = true;
                notifyContentChanged(AboutSettingsFragment.newInstance());
            }
        }

        return ret;
    }
}
