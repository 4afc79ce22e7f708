package com.pribenix.akconnect.ui.settings;

import android.os.Bundle;
import android.support.annotation.XmlRes;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.pribenix.upnp.log.LogUtil;

/**
 * Preference list fragment.
 * Constructs the preference tree with an XML resource.
 * Responds for the preference implicit termination request notification.
 */
public class PreferenceListFragment extends PreferenceFragmentCompat
        implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    private final String tag = LogUtil.getTag(getClass());
    /**
     * Not kept across recreation; null until the host sets it again, and until then requests
     * report unhandled.
     */
    private OnSubFragmentRequestListener listener = null;

    /**
     * Listeners to handle the sub-child fragment from this preference
     */
    interface OnSubFragmentRequestListener {
        /**
         * Called when the sub-child fragment is requested by an implicit termination preference.
         *
         * @param caller preference fragment which requested
         * @param pref preference
         * @return true if handled
         */
        boolean onSubFragmentRequested(PreferenceFragmentCompat caller, Preference pref);
    }

    /**
     * Construct an instance of this preference fragment.
     *
     * @param preferenceResId preference XML res id
     * @return instance
     */
    public static PreferenceListFragment newInstance(@XmlRes int preferenceResId) {
        // Pass the res id
        Bundle arg = new Bundle();
        // Key must match the one read in onCreatePreferences.
        arg.putInt("ArgPreferenceResId", preferenceResId);

        PreferenceListFragment f = new PreferenceListFragment();
        // Arguments outlive recreation, unlike fields, so the res id is passed this way.
        f.setArguments(arg);

        return f;
    }

    /**
     * Set the sub-fragment request listener
     *
     * @param listener listener
     */
    void setListener(OnSubFragmentRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public Fragment getCallbackFragment() {
        // Routes preference fragment starts to this fragment's onPreferenceStartFragment.
        return this;
    }

    @Override
    public void onCreatePreferences(Bundle saved, String rootKey) {
        if (LogUtil.isEnabled()) {LogUtil.warn(tag, "===== onCreatePreferences PreferenceFragment");}

        Bundle arg = getArguments();
        // Without arguments no preferences are added.
        if (arg != null) {
            addPreferencesFromResource(arg.getInt("ArgPreferenceResId"));
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // Without a listener the request is reported unhandled.
        return (listener != null)? listener.onSubFragmentRequested(caller, pref) : false;
    }
}
