/*
 * Shows a playlist's details in an info dialog. The factory stores the playlist in the arguments,
 * and onCreate reads it back and sets the dialog title. onViewCreated then fills one set of rows:
 * title, track count, length and description.
 */
package com.pribenix.akconnect.ui.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.streaming.tidal.items.TidalPlaylistItem;
import com.pribenix.akconnect.util.DurationFormatter;

public class PlaylistInfoFragment extends InfoDialog {
    /**
     * Packs the playlist as a parcelable under the same key that onCreate reads back, so the
     * playlist survives the fragment being recreated.
     */
    public static PlaylistInfoFragment newInstance(TidalPlaylistItem item) {
        Bundle args = new Bundle();
        args.putParcelable("ArgPlaylistContainer", item);
        PlaylistInfoFragment dialog = new PlaylistInfoFragment();
        dialog.setArguments(args);
        return dialog;
    }

    //Private Member Variables
    private TidalPlaylistItem playlist = null;

    //<editor-fold desc="InfoDialog Members">
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getString(R.string.tidal_option_description);

        Bundle args = getArguments();
        if (args != null) {
            playlist = args.getParcelable("ArgPlaylistContainer");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        InfoAdapter adapter = getAdapter();
        // Rows are added only while the adapter is still empty, so a recreated view with a filled
        // adapter does not get them twice. A null playlist or a missing adapter leaves the dialog
        // without rows.
        if ((playlist != null) && (adapter != null) && (adapter.getItemCount() <= 0)) {
            addItem(getString(R.string.tidal_info_title), playlist.getTitle());

            int numTracks = playlist.getNumberOfTracks();
            // The singular label is used only for exactly one track; 0 or 12 tracks get the plural
            // label.
            addItem(
                (numTracks == 1)
                    ? getString(R.string.tidal_info_track)
                    : getString(R.string.tidal_info_tracks),
                String.valueOf(numTracks)
            );

            addItem(
                getString(R.string.tidal_info_length),
                DurationFormatter.formatDuration(playlist.getDuration()),
                true
            );

            addHeader(getString(R.string.tidal_option_description));
            String desc = playlist.getDescription();
            // A null or empty description falls back to a fixed placeholder text.
            addDescription((desc == null || desc.isEmpty()) ? getString(R.string.tidal_info_no_playlist_description) : desc);
        }
    }
    //</editor-fold>
}
