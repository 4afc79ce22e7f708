/*
 * Playback settings page bound to AppPreferences. It has two controls: a check list choosing where
 * now-playing items are placed (top, bottom or current song), and a checkbox for showing the
 * placement popup. onInitPreferences reads the stored values into both widgets and registers this
 * fragment as their listener. The two listener callbacks then write each change straight back. The
 * page opens no subpages.
 */
package com.pribenix.akconnect.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.model.AppPreferences;
import com.pribenix.akconnect.model.Placement;

import java.util.ArrayList;

/**
 * Settings of playback
 */
public class PlaybackSettingsFragment extends SettingsPreferenceFragment
        implements CheckBoxPreference.OnCheckedChangeListener, CheckListPreference.SelectionChangeListener {

    public static PlaybackSettingsFragment newInstance() {
        PlaybackSettingsFragment f = new PlaybackSettingsFragment();
        return f;
    }

    @Override
    protected int getPreferenceXmlResId() {
        return R.xml.settings_playback;
    }

    @Override
    protected void onInitPreferences() {
        Context ctx = getContext();

        //////////////////////////////////////////////////
        //  Now play location
        //
        Preference pref = findPreferenceByKey("SettingsNowplayLocation");
        // instanceof is also false for null, so a missing preference is skipped.
        if (pref instanceof CheckListPreference) {
            // If fromValue maps the stored value to anything other than the three listed
            // placements (onSelectionChanged treats null as invalid), all three comparisons are
            // false and no item starts checked.
            Placement placement = Placement.fromValue(AppPreferences.getNowPlayLocation(ctx));
            ArrayList<CheckListPreference.ListItem> items = new ArrayList<>();
            // Each item's id is the Placement's int value. onSelectionChanged reads it back with
            // getId and stores it as is.
            items.add(new CheckListPreference.ListItem(Placement.TOP.getValue(), getString(R.string.settings_nowplay_add_to_top), placement == Placement.TOP));
            items.add(new CheckListPreference.ListItem(Placement.BOTTOM.getValue(), getString(R.string.settings_nowplay_add_to_bottom), placement == Placement.BOTTOM));
            items.add(new CheckListPreference.ListItem(Placement.CURRENT_SONG.getValue(), getString(R.string.settings_nowplay_add_to_current), placement == Placement.CURRENT_SONG));
            ((CheckListPreference)pref).setItems(items);
            ((CheckListPreference) pref).setSelectionListener(this);
        }

        pref = findPreferenceByKey("SettingsShowNowplayLocationPopup");
        if (pref instanceof CheckBoxPreference) {
            boolean checked = AppPreferences.isNowPlayLocationPopupShown(getContext());
            ((CheckBoxPreference)pref).setChecked(checked);
            ((CheckBoxPreference)pref).setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle saved) {
        super.onCreate(saved);

        // Set the title
        title = getString(R.string.settings_playback);
    }

    /*************************************************************
     Event handlers
     *************************************************************/
    @Override
    public boolean onSubFragmentRequested(PreferenceFragmentCompat caller, Preference pre) {
        // This page has no subpages, so every request is reported as unhandled.
        return false;
    }

    @Override
    public void onCheckedChanged(Preference pre, boolean checked) {
        // Each toggle is saved immediately, with no batching.
        AppPreferences.setNowPlayLocationPopup(getContext(), checked);
    }

    @Override
    public boolean onSelectionChanged(CheckListPreference pre, CheckListPreference.ListItem prev, CheckListPreference.ListItem item) {
        boolean handled = false;

        int itemId = item.getId();
        // Handle only the valid item
        if (Placement.fromValue(itemId) != null) {
            handled = true;
            AppPreferences.setNowPlayLocation(getContext(), itemId);
        }

        return handled;
    }
}
