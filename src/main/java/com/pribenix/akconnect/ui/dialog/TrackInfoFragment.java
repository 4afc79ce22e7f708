/*
 * Shows a track's details in an info dialog and appends the track's credits, which it fetches
 * through the TIDAL device's client. onCreate restores the track from the arguments, onResume adds
 * the basic rows and starts the credits request, and onPause cancels that request. The handle kept
 * in creditsRequest lets each callback check whether it still belongs to the live request.
 */
package com.pribenix.akconnect.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.model.device.DeviceType;
import com.pribenix.akconnect.model.device.TidalDevice;
import com.pribenix.akconnect.model.request.ApiError;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.model.request.Cancellable;
import com.pribenix.akconnect.streaming.tidal.items.TrackItem;
import com.pribenix.akconnect.ui.view.CustomToast;
import com.pribenix.akconnect.util.DurationFormatter;

import java.util.List;
import java.util.Map;

public class TrackInfoFragment extends InfoDialog {
    public static TrackInfoFragment newInstance(TrackItem item) {
        Bundle args = new Bundle();
        args.putParcelable("ArgMusicTrack", item);
        TrackInfoFragment dialog = new TrackInfoFragment();
        dialog.setArguments(args);
        return dialog;
    }

    //Private Member Variables
    private TrackItem track = null;
    /**
     * Handle of the credits request in flight, or null; it is replaced on every load and compared
     * against in the callbacks.
     */
    private Cancellable creditsRequest = null;

    //Private Methods
    private void loadCredits() {
        // Cancels any earlier request first, so only one credits request is tracked at a time.
        // When no TIDAL device is found, nothing is requested.
        cancelCredits();

        TidalDevice tidal = (TidalDevice) AkConnectManager.getInstance().findDevice(DeviceType.TIDAL);
        if (tidal != null) {
            creditsRequest = tidal.getClient().getCredits(track, new Callback2<Map<String, List<String>>>() {
                @Override
                public void onError(Cancellable<Map<String, List<String>>> request, final ApiError error, Object extra) {
                    // A callback from a request that was cancelled or replaced no longer matches
                    // creditsRequest and is ignored.
                    if (creditsRequest == request) {
                        creditsRequest = null;

                        if (error != null) {
                            final Activity activity = getActivity();
                            if (activity != null) {
                                // The error toast is posted to the UI thread because this code
                                // does not fix which thread runs the callback. It is skipped when
                                // the fragment has no activity.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CustomToast.showMessage(activity, error.describeDetail(activity), Toast.LENGTH_LONG);
                                    }
                                });
                            }
                        }
                    }
                }

                @Override
                public void onSuccess(Cancellable<Map<String, List<String>>> request, final Map<String, List<String>> credits, Object extra) {
                    if (creditsRequest == request) {
                        final Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A null or empty credits map adds nothing, not even the
                                    // credits header.
                                    if ((credits != null) && !credits.isEmpty()) {
                                        addHeader(getString(R.string.tidal_info_credits));

                                        // Each credit role becomes one row whose names are joined
                                        // by newlines. For example, a key with the list [A, B]
                                        // shows A on one line and B on the next.
                                        for (String property : credits.keySet()) {
                                            List<String> items = credits.get(property);
                                            addItem(property, TextUtils.join("\n", items));
                                        }

                                        refresh();
                                    }
                                }
                            });
                        }
                    }
                }
            }, null);
        }
    }

    private void cancelCredits() {
        if (creditsRequest != null) {
            creditsRequest.cancel();
            creditsRequest = null;
        }
    }

    //<editor-fold desc="InfoDialog Members">
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getString(R.string.tidal_option_track_info);

        Bundle args = getArguments();
        if (args != null) {
            track = args.getParcelable("ArgMusicTrack");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the request while paused; onResume starts it again if the credits are still
        // missing.
        cancelCredits();
    }

    @Override
    public void onResume() {
        super.onResume();

        InfoAdapter adapter = getAdapter();
        if ((track != null) && (adapter != null)) {
            // The four basic rows are added only once, into an empty adapter.
            if (adapter.getItemCount() <= 0) {
                addItem(getString(R.string.tidal_info_title), track.getTitle());
                addItem(getString(R.string.tidal_info_artist), track.getArtist());
                addItem(getString(R.string.tidal_info_album), track.getAlbum());
                // The track duration is divided by 1000 before formatting, so 215000 becomes 215.
                // The playlist dialog passes its duration to the same formatter unchanged.
                addItem(getString(R.string.tidal_info_length), DurationFormatter.formatDuration(track.getDuration() / 1000), true);
            }

            // Four or fewer items means no credit rows are present yet. Once credit rows are added
            // the count passes four, so later resumes skip the request.
            if (adapter.getItemCount() <= 4) {
                loadCredits();
            }
        }
    }
    //</editor-fold>
}
