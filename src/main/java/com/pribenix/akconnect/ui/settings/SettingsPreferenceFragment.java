package com.pribenix.akconnect.ui.settings;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.XmlRes;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.view.View;

import com.pribenix.akconnect.R;
import com.pribenix.upnp.log.LogUtil;

/**
 * Preference fragment. This is the basic preference fragment.
 * Leaf node of the fragment hierachy.
 */
public abstract class SettingsPreferenceFragment extends SettingsHostFragment implements PreferenceListFragment.OnSubFragmentRequestListener {
    /**
     * Taken from the child list on first start; until then findPreferenceByKey returns null.
     */
    private PreferenceScreen preferenceScreen = null;
    private boolean initialized = false;

    private PreferenceListFragment findPreferenceFragment() {
        Fragment f = getChildFragmentManager().findFragmentById(R.id.content_container);
        // Null when the container is empty or holds another kind of fragment.
        return (f instanceof PreferenceListFragment)? (PreferenceListFragment)f : null;
    }

    /**
     * Subclasses should give additional information associated to the fragment.
     */
    protected abstract void onInitPreferences();

    /**
     * Get the XML res id about the preferences.
     * Subclasses should return a valid preference res id.
     *
     * @return preference xml res id
     */
    @XmlRes
    protected abstract int getPreferenceXmlResId();

    @Override
    protected Fragment createContentFragment() {
        PreferenceListFragment f = PreferenceListFragment.newInstance(getPreferenceXmlResId());
        // Covers a newly made child only; a child restored from saved state is not made here, so
        // onViewCreated sets the listener again.
        f.setListener(this);
        return f;
    }

    /**
     * Find a preference by the key.
     *
     * @param key key
     * @return (null for invalid) preference
     */
    protected Preference findPreferenceByKey(@NonNull String key) {
        return (preferenceScreen != null)? preferenceScreen.findPreference(key) : null;
    }

    /*************************************************************
     Fragment life-cycles
     *************************************************************/
    @Override
    public void onStart() {
        super.onStart();

        // Runs onInitPreferences at most once per view creation.
        if (!initialized) {
            PreferenceListFragment f = findPreferenceFragment();
            if (f != null) {
                preferenceScreen = f.getPreferenceScreen();
                if (LogUtil.isEnabled()) LogUtil.warn(tag, "###### Initialize Preferences ######");
                onInitPreferences();
            }

            // Set even when no child was found, so a missing child skips init until the next
            // onViewCreated.
            initialized = true;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);

        // Set the listener
        PreferenceListFragment f = findPreferenceFragment();
        if (f != null) {
            f.setListener(this);
        }

        // Initialize the preferences again on the next start
        initialized = false;
    }
}
