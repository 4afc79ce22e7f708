/*
 * Builds the About settings page. It supplies the about preference XML and fills the version-info
 * summary when the base class initializes preferences. Taps on the privacy policy, terms of
 * service and open-source license entries each become a web settings page showing a bundled HTML
 * asset, which is passed to the hosting activity through notifyContentChanged. The title is set in
 * onCreate, before the base class writes it into the header in onViewCreated.
 */
package com.pribenix.akconnect.ui.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.util.DisplayUtils;
import com.pribenix.upnp.log.AppUtil;
import com.pribenix.upnp.log.LogUtil;

import java.util.Locale;

/**
 * Settings of application information
 */
public class AboutSettingsFragment extends SettingsPreferenceFragment {

    public static AboutSettingsFragment newInstance() {
        return new AboutSettingsFragment();
    }

    /*************************************************************
     Preference fragment events
     *************************************************************/
    @Override
    protected int getPreferenceXmlResId() {
        return R.xml.settings_about;
    }

    @Override
    protected void onInitPreferences() {
        //////////////////////////////////////////////////
        //  Version info
        //
        Preference pref = findPreferenceByKey("SettingsVersionInfo");
        // findPreferenceByKey returns null when the preference screen is not yet known or the XML
        // has no such key, and in that case the summary is left unset.
        if (pref != null) {
            String version = AppUtil.getAppVersionName(getContext());
            if (LogUtil.isEnabled()) {
                // When logging is on, the version code is appended. For example, name "1.2.0" and
                // code 37 give "1.2.0 (37)". Locale.US keeps the digits ASCII.
                version += String.format(Locale.US, " (%d)", AppUtil.getAppVersionCode(getContext()));
            }

            pref.setSummary(version);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle saved) {
        super.onCreate(saved);

        // Set the title
        title = getString(R.string.settings_about_app_l);
    }

    /*************************************************************
     Privacy policy, terms service event handlers
     *************************************************************/
    @Override
    public boolean onSubFragmentRequested(PreferenceFragmentCompat caller, Preference pre) {
        boolean ret = false;
        // getString needs an attached context, so a detached fragment reports every request as
        // unhandled.
        if (getContext() != null) {
            String key = pre.getKey();
            if ("SettingsPrivacyPolicy".equals(key)) {
                // privacy policy
                ret = true;
                notifyContentChanged(WebSettingsFragment.newInstance(R.string.settings_privacy_policy,
                        DisplayUtils.getAssetUrl(getString(R.string.asset_privacy_policy_html))));
            } else if ("SettingsTermsService".equals(key)) {
                // terms service
                ret = true;
                notifyContentChanged(WebSettingsFragment.newInstance(R.string.settings_terms_service,
                        DisplayUtils.getAssetUrl(getString(R.string.asset_terms_service_html))));
            } else if ("SettingsOpenSourceLicense".equals(key)) {
                // open source license
                ret = true;
                notifyContentChanged(WebSettingsFragment.newInstance(R.string.settings_open_source_license,
                        DisplayUtils.getAssetUrl(getString(R.string.asset_open_source_license_html))));
            }
        }

        // Any other key returns false, which PreferenceListFragment passes back as "not handled".
        return ret;
    }
}
