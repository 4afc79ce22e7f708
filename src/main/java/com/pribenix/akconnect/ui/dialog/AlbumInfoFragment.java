/*
 * Shows an album's details as label and value rows in an info dialog. newInstance puts the
 * AlbumItem into the fragment arguments, onCreate reads it back and sets the title, and
 * onViewCreated adds the rows once the adapter exists. Rows are added only while the adapter is
 * empty, so recreating the view does not add them twice.
 */
package com.pribenix.akconnect.ui.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.streaming.tidal.items.AlbumItem;
import com.pribenix.akconnect.util.DurationFormatter;

public class AlbumInfoFragment extends InfoDialog {
    private AlbumItem albumContainer = null;

    /**
     * The album is passed as a Parcelable argument so the system can recreate the fragment with
     * it. onCreate reads it back under the same key.
     */
    public static AlbumInfoFragment newInstance(AlbumItem container) {
        Bundle args = new Bundle();
        args.putParcelable("ArgAlbumContainer", container);

        AlbumInfoFragment f = new AlbumInfoFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.title = this.getString(R.string.tidal_option_album_info);
        Bundle args = this.getArguments();
        if (args != null) {
            this.albumContainer = (AlbumItem)args.getParcelable("ArgAlbumContainer");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        InfoDialog.InfoAdapter adapter = this.getAdapter();
        // Nothing is added if the album or the adapter is null. A non-empty adapter means the rows
        // are already present.
        if (this.albumContainer != null && adapter != null && adapter.getItemCount() <= 0) {
            this.addItem(this.getString(R.string.tidal_info_title), this.albumContainer.getTitle());
            this.addItem(this.getString(R.string.tidal_info_artist), this.albumContainer.getArtist());
            this.addItem(this.getString(R.string.tidal_info_released), this.albumContainer.getReleaseDate());
            int numTracks = this.albumContainer.getNumberOfTracks();
            // Only a count of exactly one uses the singular label. For example, 0 gives the plural
            // label with the value "0", and 12 gives the plural label with "12".
            int lblId = numTracks == 1 ? R.string.tidal_info_track : R.string.tidal_info_tracks;
            this.addItem(this.getString(lblId), String.valueOf(numTracks));
            this.addItem(this.getString(R.string.tidal_info_length), DurationFormatter.formatDuration(this.albumContainer.getDuration()));
        }

    }
}
