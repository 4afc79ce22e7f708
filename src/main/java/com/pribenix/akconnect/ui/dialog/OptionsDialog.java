/*
 * Builds the option menu for a content object. newInstance stores the object and its favourite
 * flag as arguments, and onCreate turns them into the title, the option rows and the payload
 * handed back with a selection. A favourite toggle comes first, followed by an info entry whose
 * label depends on the object's kind.
 */
package com.pribenix.akconnect.ui.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.media2.MediaContainer;
import com.pribenix.akconnect.model.media2.MusicTrack2;
import com.pribenix.akconnect.ui.view.OptionItemView;

import java.util.ArrayList;

public class OptionsDialog extends OptionDialog {
    public static OptionsDialog newInstance(ContentObject container, boolean isFavorite) {
        Bundle args = new Bundle();
        args.putParcelable("ArgTargetObject", container);
        args.putBoolean("ArgIsFavorite", isFavorite);

        OptionsDialog f = new OptionsDialog();
        f.setArguments(args);

        return f;
    }

    /**
     * The favourite option has id 0 and is checked when isFavorite is true; the info option has id
     * 1. A null container leaves title and options as the base class set them.
     */
    private void populateOptions(ContentObject container, boolean isFavorite) {
        if (container != null) {
            this.title = container.getTitle();
            this.options = new ArrayList<>();
            this.options.add(new OptionItemView.OptionItem(0, R.drawable.option_item_favorite_icon, this.getString(R.string.tidal_option_favorite), isFavorite));
            String additionalInfoText = null;

            if (container instanceof MediaContainer) {
                // Any other container type gets no info entry, since additionalInfoText stays
                // null.
                switch (((MediaContainer) container).getContainerType()) {
                    case PLAYLIST:
                        additionalInfoText = this.getString(R.string.tidal_option_description);
                        break;
                    case ARTIST:
                        additionalInfoText = this.getString(R.string.tidal_option_bio);
                        break;
                    case ALBUM:
                        additionalInfoText = this.getString(R.string.tidal_option_album_info);
                }
            } else if (container instanceof MusicTrack2) {
                additionalInfoText = this.getString(R.string.tidal_option_track_info);
            }

            if (additionalInfoText != null) {
                this.options.add(new OptionItemView.OptionItem(1, R.drawable.option_item_info_icon, additionalInfoText, false));
            }
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        if (args != null) {
            ContentObject container = (ContentObject)args.getParcelable("ArgTargetObject");
            boolean isFavorite = args.getBoolean("ArgIsFavorite", false);
            this.populateOptions(container, isFavorite);
            // The payload is set even when the object is null, so a selection can carry a null
            // payload.
            this.payload = container;
        }

    }
}
