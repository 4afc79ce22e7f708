/*
 * Shows the TIDAL account settings: the subscription name, a login/logout row and a sound-quality
 * list. onInitPreferences looks up the three preferences by key, registers this fragment as their
 * listener, gets the streaming client from the TIDAL device in AkConnectManager, and then fills
 * the rows through updateViews. The login row's button opens either a login dialog or a logout
 * confirmation, depending on isLoggedIn. Both dialogs end by refreshing the rows on the UI thread.
 * Logout is an asynchronous request held in pendingRequest, so only the most recent request's
 * result reaches the screen.
 */
package com.pribenix.akconnect.ui.settings;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.model.device.BaseDevice;
import com.pribenix.akconnect.model.device.DeviceType;
import com.pribenix.akconnect.model.device.TidalDevice;
import com.pribenix.akconnect.model.request.ApiError;
import com.pribenix.akconnect.model.request.Cancellable;
import com.pribenix.akconnect.model.request.SimpleCallback;
import com.pribenix.akconnect.streaming.tidal.TidalStreamingService;
import com.pribenix.akconnect.streaming.tidal.service.TidalSoundQuality;
import com.pribenix.akconnect.streaming.tidal.service.TidalSubscription;
import com.pribenix.akconnect.ui.dialog.AlertDialogFragment;
import com.pribenix.akconnect.ui.dialog.BaseDialogFragment;
import com.pribenix.akconnect.ui.dialog.SelectionDialog;
import com.pribenix.akconnect.ui.dialog.TidalLoginDialog;
import com.pribenix.akconnect.ui.view.CustomToast;

import java.util.ArrayList;

public class TidalSettingsFragment extends SettingsPreferenceFragment
        implements CheckListPreference.SelectionChangeListener, TextButtonPreference.OnButtonClickListener {

    /**
     * These tags name the dialogs in the child fragment manager. They stop a second copy from
     * being shown, and onViewCreated uses them to find dialogs that come back on their own.
     */
    private final String loginDialogTag = "TidalLoginDialog";
    private final String logoutDialogTag = "TidalLogoutAlertDialog";

    private Preference subscriptionPreference = null;
    private Preference loginInfoPreference = null;
    private Preference audioQualityPreference = null;

    /**
     * Stays null when no TIDAL device is registered. Every entry point checks it, so in that case
     * the screen shows its defaults and ignores input.
     */
    private TidalStreamingService tidalManager = null;
    /**
     * Holds the logout request in flight. Its callback compares itself to this field by identity.
     */
    private Cancellable<Void> pendingRequest = null;

    /**
     * Ignores the selected item and only refreshes the rows. With false, the quality list is still
     * rebuilt when the user is now logged in.
     */
    private SelectionDialog.SelectionListener loginListener = new SelectionDialog.SelectionListener() {
        @Override
        public void onSelected(BaseDevice item) {
            Activity activity = getActivity();
            if (activity != null) {
                // The work is posted with runOnUiThread because it changes preference views.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateViews(false);
                    }
                });
            }
        }
    };

    private AlertDialogFragment.AlertActionListener logoutListener = new AlertDialogFragment.AlertActionListener() {
        @Override
        public boolean onItemClick(AlertDialogFragment dialog, int position) {
            return false;
        }

        @Override
        public boolean onButtonClick(AlertDialogFragment dialog, BaseDialogFragment.ButtonType buttonType) {
            // Only the positive (logout) button starts a request; cancel closes the dialog and
            // does nothing else.
            if (buttonType == BaseDialogFragment.ButtonType.POSITIVE_BUTTON && tidalManager != null) {
                pendingRequest = tidalManager.logout(new SimpleCallback<Void>() {
                    @Override
                    public void onSuccess(Cancellable<Void> newRequest, Void result, Object tag) {
                        // A success is sent through onError with a null error, so both outcomes
                        // share one path. The null error is what later selects the "logout done"
                        // toast.
                        onError(newRequest, null, tag);
                    }

                    @Override
                    public void onError(Cancellable<Void> newRequest, ApiError error, Object tag) {
                        // ignore results of requests that are no longer the current one
                        if (pendingRequest == newRequest) {
                            // Cleared before the UI work is posted, so a repeated callback for the
                            // same request no longer matches.
                            pendingRequest = null;

                            // getActivity is null once the fragment is detached. The result is
                            // then dropped, but pendingRequest is already cleared.
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoading();
                                        updateViews(false);

                                        if (error == null) {
                                            CustomToast.showResourceMessage(getContext(),
                                                    R.string.tidal_logout_done_message, 1);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
                // When logout returns no request, no loading indicator is shown, so hideLoading is
                // only reached for a request that was started.
                if (pendingRequest != null) {
                    showLoading();
                }
            }
            return false;
        }
    };

    /**
     * Refreshes every row from the client's current state. The quality list is rebuilt when logged
     * in, or when updateSoundQuality is true. For example, logged out with false updates only the
     * subscription and login rows.
     */
    private void updateViews(boolean updateSoundQuality) {
        if (tidalManager != null) {
            boolean loggedIn = tidalManager.isLoggedIn();
            TidalSubscription.TidalSubscriptionType subscriptionType = tidalManager.getSubscriptionType();

            if (subscriptionPreference != null) {
                // With no subscription type, the summary is set to null and the row shows no
                // value.
                String subscribedItem = (subscriptionType != null ? subscriptionType.getName() : null);
                subscriptionPreference.setSummary(subscribedItem);
            }

            if (loginInfoPreference != null) {
                if (loggedIn) {
                    // Logged in, the row shows the account's user name and its button offers logout.
                    // Logged out, it shows the username label and a login button.
                    loginInfoPreference.setTitle(tidalManager.getUsername());
                    if (loginInfoPreference instanceof TextButtonPreference) {
                        ((TextButtonPreference)loginInfoPreference).setText(getString(R.string.tidal_logout));
                    }
                } else {
                    loginInfoPreference.setTitle(getString(R.string.tidal_username));
                    if (loginInfoPreference instanceof TextButtonPreference) {
                        ((TextButtonPreference)loginInfoPreference).setText(getString(R.string.tidal_login));
                    }
                }
            }

            if (updateSoundQuality || loggedIn) {
                if (audioQualityPreference != null && audioQualityPreference instanceof CheckListPreference) {
                    ArrayList<CheckListPreference.ListItem> soundQualities = new ArrayList<>();

                    TidalSoundQuality currentSoundQuality = tidalManager.getSoundQuality();
                    // the available qualities depend on the subscription of the logged in user
                    if (loggedIn && subscriptionType != TidalSubscription.TidalSubscriptionType.HIFI) {
                        // Logged in with PREMIUM lists NORMAL and HIGH. Logged in with any other
                        // type except HIFI, including null, lists only NORMAL. Logged out, or
                        // HIFI, lists all three. Each item is checked when it equals the current
                        // quality. If the current quality is not offered (for example HIFI on
                        // PREMIUM), no item is checked.
                        if (subscriptionType == TidalSubscription.TidalSubscriptionType.PREMIUM) {
                            soundQualities.add(new CheckListPreference.ListItem(TidalSoundQuality.NORMAL.getId(),
                                    getString(R.string.tidal_sound_quality_normal), currentSoundQuality == TidalSoundQuality.NORMAL));
                            soundQualities.add(new CheckListPreference.ListItem(TidalSoundQuality.HIGH.getId(),
                                    getString(R.string.tidal_sound_quality_high), currentSoundQuality == TidalSoundQuality.HIGH));
                        } else {
                            soundQualities.add(new CheckListPreference.ListItem(TidalSoundQuality.NORMAL.getId(),
                                    getString(R.string.tidal_sound_quality_normal), currentSoundQuality == TidalSoundQuality.NORMAL));
                        }
                    } else {
                        soundQualities.add(new CheckListPreference.ListItem(TidalSoundQuality.NORMAL.getId(),
                                getString(R.string.tidal_sound_quality_normal), currentSoundQuality == TidalSoundQuality.NORMAL));
                        soundQualities.add(new CheckListPreference.ListItem(TidalSoundQuality.HIGH.getId(),
                                getString(R.string.tidal_sound_quality_high), currentSoundQuality == TidalSoundQuality.HIGH));
                        soundQualities.add(new CheckListPreference.ListItem(TidalSoundQuality.HIFI.getId(),
                                getString(R.string.tidal_sound_quality_hifi), currentSoundQuality == TidalSoundQuality.HIFI));
                    }

                    ((CheckListPreference) audioQualityPreference).setItems(soundQualities);
                }
            }

        }
    }

    /**
     * Builds a new fragment on every call; nothing is looked up.
     */
    public static TidalSettingsFragment findPreferenceFragment() {
        return new TidalSettingsFragment();
    }

    /**
     * Shows the dialog only if none with this tag is already attached, so repeated taps open one
     * dialog.
     */
    private void showLoginDialog() {
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag(loginDialogTag) == null) {
            TidalLoginDialog dialog = new TidalLoginDialog();
            dialog.setListener(loginListener);
            dialog.show(fm, loginDialogTag);
        }
    }

    private void showLogoutDialog() {
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag(logoutDialogTag) == null) {
            // A confirmation with logout and cancel labels and a plain-text message. Pressing the
            // logout button leads into logoutListener.
            AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                    getString(R.string.tidal_logout), getString(R.string.label_cancel));
            dialog.setContent(AlertDialogFragment.AlertStyle.PLAIN_TEXT,
                    new String[] {getString(R.string.tidal_logout_confirm_message)});
            dialog.setListener(logoutListener);
            dialog.show(fm, logoutDialogTag);
        }
    }

    @Override
    public void onButtonClicked(Preference preference) {
        // The key must match the one used in onInitPreferences. Only the login row reacts, and the
        // current login state picks the dialog.
        if (tidalManager != null && "SettingsTidalLoginInfo".equals(preference.getKey())) {
            if (tidalManager.isLoggedIn()) {
                showLogoutDialog();
            } else {
                showLoginDialog();
            }
        }

    }

    @Override
    public boolean onSubFragmentRequested(PreferenceFragmentCompat caller, Preference preference) {
        return false;
    }

    @Override
    public boolean onSelectionChanged(CheckListPreference preference, CheckListPreference.ListItem oldValue,
                                      CheckListPreference.ListItem newValue) {
        boolean result = false;
        // Returns true only when the new item's id maps to a known TidalSoundQuality and that
        // quality was stored on the client. Any other id leaves the setting unchanged and returns
        // false.
        if (tidalManager != null && "SettingsTidalAudioQuality".equals(preference.getKey())) {
            TidalSoundQuality soundQuality = TidalSoundQuality.valueWithId(newValue.getId());
            if (soundQuality != null) {
                tidalManager.setSoundQuality(soundQuality);
                result = true;
            }
        }
        return result;
    }

    @Override
    protected int getPreferenceXmlResId() {
        return R.xml.settings_tidal;
    }

    @Override
    protected void onInitPreferences() {
        subscriptionPreference = findPreferenceByKey("SettingsTidalSubscription");
        // The subscription row only shows information and gets no listener, so its background is
        // turned off.
        if (subscriptionPreference instanceof DefaultPreference) {
            ((DefaultPreference) subscriptionPreference).setBackgroundEnabled(false);
        }

        loginInfoPreference = findPreferenceByKey("SettingsTidalLoginInfo");
        if (loginInfoPreference instanceof TextButtonPreference) {
            ((TextButtonPreference) loginInfoPreference).setClickListener(this);
        }

        audioQualityPreference = findPreferenceByKey("SettingsTidalAudioQuality");
        if (audioQualityPreference instanceof CheckListPreference) {
            ((CheckListPreference) audioQualityPreference).setSelectionListener(this);
        }

        // A null device leaves tidalManager null, which disables the rest of the screen.
        AkConnectManager connectManager = (AkConnectManager) AkConnectManager.getInstance();
        TidalDevice tidalDevice = (TidalDevice)connectManager.findDevice(DeviceType.TIDAL);
        if (tidalDevice != null) {
            tidalManager = tidalDevice.getClient();
        }

        // Passing true fills the quality list even when logged out, so it is never left empty on
        // first display.
        updateViews(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // title is a field of the base class and is set here from the TIDAL name string.
        title = getString(R.string.tidal_name);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentManager fm = getChildFragmentManager();

        // reattach listeners to dialogs restored after a configuration change
        TidalLoginDialog loginDialog = (TidalLoginDialog)fm.findFragmentByTag(loginDialogTag);
        if (loginDialog != null) {
            loginDialog.setListener(loginListener);
        }

        AlertDialogFragment logoutDialog = (AlertDialogFragment)fm.findFragmentByTag(logoutDialogTag);
        if (logoutDialog != null) {
            logoutDialog.setListener(logoutListener);
        }
    }

}
