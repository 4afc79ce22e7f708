/*
 * Maps hardware volume keys, and volume keys forwarded from dialogs, onto the shared playback
 * controller, stepping the volume one unit within the range the controller reports. It also turns
 * status entries from the StatusNotifier singleton into alert dialogs. On resume it replays
 * statuses that are still queued and then registers a listener, and on pause it removes that
 * listener. A high-volume warning dialog keeps the requested level in savedVolume until the user
 * answers. That value survives recreation through the saved-state bundle, and onCreate rebinds the
 * dialog's callback. An exit broadcast finishes the activity; its receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.pribenix.akconnect;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.model.PlaybackController;
import com.pribenix.akconnect.model.ServiceController;
import com.pribenix.akconnect.model.StatusNotifier;
import com.pribenix.akconnect.model.ValueRange;
import com.pribenix.akconnect.model.device.Renderer;
import com.pribenix.akconnect.model.error.ErrorCode;
import com.pribenix.akconnect.ui.dialog.AlertDialogFragment;
import com.pribenix.akconnect.ui.dialog.BaseDialogFragment;
import com.pribenix.upnp.log.LogUtil;

import java.util.List;
import java.util.Locale;

/**
 * Suppresses lint's check that the activity is declared in the manifest.
 */
@SuppressLint("Registered")
public class VolumeActivity extends AppCompatActivity implements BaseDialogFragment.VolumeKeyListener {
    /**
     * Built from the runtime class, so each subclass logs under its own tag.
     */
    protected final String logTag = LogUtil.getTag(this.getClass());
    /**
     * Marks that no warned volume is waiting; dialogCallback and onSaveInstanceState compare
     * savedVolume against it.
     */
    private final int unsetVolume = -1;

    private final String savedVolumeKey = "SavedVolumeValue";

    /**
     * Each tag is checked with findFragmentByTag before showing, so only one dialog of each kind
     * is open at a time.
     */
    private final String volumeWarningTag = "VolumeWarningDialog";
    private final String serverAlertTag = "ServerDisconnectAlert";
    private final String rendererAlertTag = "RendererDisconnectAlert";
    private final String rendererErrorTag = "RendererErrorAlert";
    private final String tidalErrorTag = "TidalStreamUrlErrorAlert";

    /**
     * Holds the volume that was requested when the warning appeared; it is applied only if the
     * user confirms.
     */
    private int savedVolume = unsetVolume;

    /**
     * Gates checkVolumeWarning; while false, increaseVolume sets every raised volume directly.
     */
    private boolean warningEnabled = false;

    private BroadcastReceiver exitReceiver;
    private StatusNotifier.StatusListener alertListener;
    /**
     * Handles the warning dialog's answer. Item clicks are ignored, and any button clears the
     * pending volume.
     */
    private AlertDialogFragment.AlertActionListener dialogCallback = new AlertDialogFragment.AlertActionListener() {
        @Override
        public boolean onItemClick(AlertDialogFragment f, int item) {
            return false;
        }
        @Override
        public boolean onButtonClick(AlertDialogFragment f, BaseDialogFragment.ButtonType buttonType) {
            // Example: the warning was raised for 82. POSITIVE calls setVolume(82) and savedVolume
            // returns to -1. Any other button only resets it, so the volume stays where it was.
            if (savedVolume != unsetVolume) {
                if (buttonType == BaseDialogFragment.ButtonType.POSITIVE_BUTTON) {
                    AkConnectManager.getInstance().getPlaybackController().setVolume(savedVolume);
                }
                savedVolume = unsetVolume;
            }
            return false;
        }
    };

    /**
     * The receiver and listener are only built here; they start receiving in onCreate and
     * onResume.
     */
    public VolumeActivity() {
        this.exitReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Must match the action given to the IntentFilter in onCreate, or the exit
                // broadcast is never delivered.
                if ("com.pribenix.akconnect.noti.exit".equals(intent.getAction())) {
                    finish();
                }
            }
        };

        this.alertListener = new StatusNotifier.StatusListener() {
            @Override
            public boolean matches(StatusNotifier.Status status) {
                // Returns true for types 1 to 4 and false for any other type.
                boolean handled = true;

                int type = status.getType();
                int code = status.getValue();
                String extra = status.getExtra();

                // Status types: 1 server disconnected, 2 renderer disconnected, 3 renderer error, 4 Tidal stream error
                if (type == 4) {
                    showTidalError(extra);
                } else if (type == 3) {
                    showRendererError(code, extra);
                } else if (type == 2) {
                    showRendererDisconnectedAlert();
                } else if (type == 1) {
                    // popToRoot only shows the server-disconnected alert; it does not change
                    // navigation.
                    popToRoot();
                } else {
                    handled = false;
                }

                return handled;
            }
        };
    }

    /**
     * Maps the status code to a message; ErrorCode.OK shows nothing and unknown codes get the
     * generic text.
     */
    private void showRendererError(final int code, final String extra) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // An open renderer-error dialog blocks new ones, so further errors are dropped rather than
        // stacked.
        if (fragmentManager.findFragmentByTag(rendererErrorTag) == null) {
            ErrorCode errorCode = ErrorCode.fromCode(code);

            if (errorCode != ErrorCode.OK) {
                String errorText;
                switch (errorCode) {
                    case MEDIA_UNSUPPORTED:
                        errorText = getString(R.string.label_renderer_media_unsupported);
                        break;
                    case FILE_NOT_FOUND:
                        errorText = getString(R.string.label_renderer_file_not_found);
                        break;
                    case SERVER_NOT_RESPOND:
                        errorText = getString(R.string.label_renderer_server_not_respond);
                        break;
                    default:
                        errorText = getString(R.string.label_renderer_error_occurred);
                        break;
                }

                // Example: FILE_NOT_FOUND with extra "x.flac" shows the file-not-found text, then
                // "x.flac" on the next line.
                if (extra != null && !extra.isEmpty()) {
                    errorText += "\n" + extra;
                }

                AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(getString(R.string.label_confirm));
                dialogFragment.setContent(AlertDialogFragment.AlertStyle.PLAIN_TEXT, new String[] {errorText});
                dialogFragment.show(fragmentManager, rendererErrorTag);
            }
        }
    }

    /**
     * A null or empty extra shows no dialog, because the detail text is the whole message.
     */
    private void showTidalError(final String extra) {
        if (extra != null && !extra.isEmpty()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.findFragmentByTag(tidalErrorTag) == null) {
                String errorText = getString(R.string.tidal_name) + "\n" + extra;

                AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(getString(R.string.label_confirm));
                dialogFragment.setContent(AlertDialogFragment.AlertStyle.PLAIN_TEXT, new String[] {errorText});
                dialogFragment.show(fragmentManager, tidalErrorTag);
            }
        }
    }

    /**
     * Replays statuses that are still queued, for example ones posted while the listener was
     * detached. It uses the same type dispatch as alertListener.
     */
    private void handleBackPress() {
        StatusNotifier statusNotifier = StatusNotifier.getInstance();
        List<StatusNotifier.Status> statusList = statusNotifier.getStatuses();

        if (statusList != null && !statusList.isEmpty()) {
            for (StatusNotifier.Status status : statusList) {
                boolean handled = true;

                int type = status.getType();
                int code = status.getValue();
                String extra = status.getExtra();

                if (type == 4) {
                    showTidalError(extra);
                } else if (type == 3) {
                    showRendererError(code, extra);
                } else if (type == 2) {
                    showRendererDisconnectedAlert();
                } else if (type == 1) {
                    popToRoot();
                } else {
                    handled = false;
                }

                // Only recognised types are removed; types other than 1 to 4 stay queued.
                if (handled) {
                    StatusNotifier.getInstance().removeStatus(type);
                }
            }
        }
    }

    private void popToRoot() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(serverAlertTag) == null) {
            String message = getString(R.string.label_server_disconnected);
            AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(getString(R.string.label_confirm));
            dialogFragment.setContent(AlertDialogFragment.AlertStyle.PLAIN_TEXT, new String[]{message});
            dialogFragment.show(fragmentManager, serverAlertTag);
        }
    }

    private void showRendererDisconnectedAlert() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(rendererAlertTag) == null) {
            String message = getString(R.string.label_renderer_disconnected);
            AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(getString(R.string.label_confirm));
            dialogFragment.setContent(AlertDialogFragment.AlertStyle.PLAIN_TEXT, new String[]{message});
            dialogFragment.show(fragmentManager, rendererAlertTag);
        }
    }

    /**
     * Keys forwarded by a dialog take the same path as onKeyDown, including the warning check on
     * increase.
     */
    @Override
    public void onVolumeDown() {
        decreaseVolume();
    }

    @Override
    public void onVolumeUp() {
        increaseVolume();
    }

    /**
     * Returns true when the raise must wait for confirmation. Example: max 100, current 79, new 80
     * gives 80 >= 80.0 and a rise, so it warns. It also returns true while the dialog is already
     * open.
     */
    protected boolean checkVolumeWarning(int newVolume) {
        boolean needWarn = false;

        if (warningEnabled) {
            ServiceController serviceController = AkConnectManager.getInstance();
            Renderer renderer = serviceController.getCurrentItem();
            // The warning is only considered when a current renderer exists and reports not
            // active.
            if (renderer != null && !renderer.isActive()) {
                PlaybackController playbackController = serviceController.getPlaybackController();
                Integer value = playbackController.getVolume();
                ValueRange range = playbackController.getVolumeRange();
                // newVolume - value > 0 limits the warning to raises; decreaseVolume never calls
                // this method.
                if (value != null && range != null && (newVolume - value > 0) && newVolume >= range.getMax() * 0.8) {
                    needWarn = true;
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    if (fragmentManager.findFragmentByTag(volumeWarningTag) == null) {
                        AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(getString(R.string.label_confirm), getString(R.string.label_cancel));
                        dialogFragment.setContent(AlertDialogFragment.AlertStyle.PLAIN_TEXT, new String[]{getString(R.string.player_volume_warning_message)});
                        dialogFragment.setListener(dialogCallback);
                        dialogFragment.show(fragmentManager, volumeWarningTag);
                        // Set only when a new dialog opens. Further raises while it is open return
                        // true but leave the first requested value in place.
                        savedVolume = newVolume;
                    }
                }
            }
        }

        return needWarn;
    }

    /**
     * Shows the volume overlay with the new level and range. When VolumeDialog.show reports true,
     * the no_change animations replace the default transition.
     */
    protected void applyVolume(int newVolume) {
        PlaybackController playbackController = AkConnectManager.getInstance().getPlaybackController();
        Integer volume = playbackController.getVolume();
        ValueRange volumeRange = playbackController.getVolumeRange();
        // The current volume must be known, even though only the new level is displayed.
        if (volume != null && volumeRange != null && VolumeDialog.show(this, newVolume, volumeRange.getMin(), volumeRange.getMax())) {
            overridePendingTransition(R.anim.no_change, R.anim.no_change);
        }
    }

    protected void increaseVolume() {
        PlaybackController playbackController = AkConnectManager.getInstance().getPlaybackController();
        Integer volume = playbackController.getVolume();
        ValueRange volumeRange = playbackController.getVolumeRange();
        if (volume != null && volumeRange != null) {
            // Clamps at the maximum. Example: at max 100 a press still calls setVolume(100) and
            // shows the overlay.
            int newVolume = Math.min(volume.intValue() + 1, volumeRange.getMax());

            // When the warning is shown, nothing is set now; dialogCallback applies savedVolume
            // after POSITIVE.
            if (!checkVolumeWarning(newVolume)) {
                AkConnectManager.getInstance().getPlaybackController().setVolume(newVolume);
                applyVolume(newVolume);
            }
        }
    }

    protected void decreaseVolume() {
        PlaybackController playbackController = AkConnectManager.getInstance().getPlaybackController();
        Integer volume = playbackController.getVolume();
        ValueRange volumeRange = playbackController.getVolumeRange();

        if (volume != null && volumeRange != null) {
            // Clamps at the minimum, and lowering never triggers the warning.
            int newVolume = Math.max(volume.intValue() - 1, volumeRange.getMin());
            AkConnectManager.getInstance().getPlaybackController().setVolume(newVolume);
            applyVolume(newVolume);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        if (LogUtil.isEnabled()) {
            LogUtil.error(logTag, String.format(Locale.US, "===========> Before calling super.onCreate %s <===========", getClass().getSimpleName()));
        }

        // Runs before super.onCreate, so the manager exists and discovery has started by the time
        // restored fragments are recreated.
        ServiceController serviceController = AkConnectManager.getInstance();
        if (serviceController == null || !serviceController.isConnected()) {
            AkConnectManager.initialize(getApplicationContext());
            AkConnectManager.getInstance().startDiscovery();
        }

        super.onCreate(savedInstanceState);

        if (LogUtil.isEnabled()) {
            LogUtil.info(logTag, String.format(Locale.US, "##### onCreate %s(%s) #####", getClass().getSimpleName(), savedInstanceState != null ? savedInstanceState.toString() : "null"));
        }

        if (savedInstanceState != null) {
            // Brings back the pending warned volume, or -1 if none was pending when the state was
            // saved.
            savedVolume = savedInstanceState.getInt(savedVolumeKey);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // A warning dialog restored after recreation is rebound, so its answer reaches this
        // instance's dialogCallback and savedVolume.
        AlertDialogFragment dialogFragment = ((AlertDialogFragment)fragmentManager.findFragmentByTag(volumeWarningTag));
        if (dialogFragment != null) {
            dialogFragment.setListener(dialogCallback);
        }

        IntentFilter alertFilter = new IntentFilter("com.pribenix.akconnect.noti.exit");
        registerReceiver(exitReceiver, alertFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (LogUtil.isEnabled()) {
            LogUtil.info(logTag, String.format(Locale.US, "##### onDestroy %s #####", getClass().getSimpleName()));
        }

        // Pairs with registerReceiver in onCreate; the exit receiver lives for the whole activity
        // lifetime.
        unregisterReceiver(exitReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the volume key, so the system does not also change the device's
        // own stream volume.
        boolean handled = true;

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (LogUtil.isEnabled()) {
                LogUtil.error(logTag, "##### onKeyDown: KEYCODE_VOLUME_DOWN #####");
            }

            decreaseVolume();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (LogUtil.isEnabled()) {
                LogUtil.error(logTag, "##### onKeyDown: KEYCODE_VOLUME_UP #####");
            }

            increaseVolume();
        } else {
            // Every other key keeps the default handling.
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (LogUtil.isEnabled()) {
            LogUtil.info(logTag, String.format(Locale.US, "##### onPause %s #####", getClass().getSimpleName()));
        }

        // Removed while paused. Statuses that are still queued in StatusNotifier are picked up by
        // handleBackPress on the next resume.
        StatusNotifier.getInstance().removeListener(alertListener);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (LogUtil.isEnabled()) {
            LogUtil.info(logTag, String.format(Locale.US, "##### onRestart %s #####", getClass().getSimpleName()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (LogUtil.isEnabled()) {
            LogUtil.info(logTag, String.format(Locale.US, "##### onResume %s #####", getClass().getSimpleName()));
        }

        // Draining queued statuses before adding the listener shows what arrived while paused
        // before live updates begin.
        handleBackPress();
        StatusNotifier.getInstance().addListener(alertListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (LogUtil.isEnabled()) {
            LogUtil.info(logTag, String.format(Locale.US, "##### onSaveInstanceState %s #####", getClass().getSimpleName()));
        }

        // Saves the pending warned volume, even when it is -1, so onCreate can restore it
        // alongside the restored dialog.
        outState.putInt(savedVolumeKey, savedVolume);
    }

    /**
     * onStart, onStop and onRestart only log the lifecycle step after calling the superclass.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (LogUtil.isEnabled()) {
            LogUtil.info(logTag, String.format(Locale.US, "##### onStart %s #####", getClass().getSimpleName()));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (LogUtil.isEnabled()) {
            LogUtil.info(logTag, String.format(Locale.US, "##### onStop %s #####", getClass().getSimpleName()));
        }
    }
}
