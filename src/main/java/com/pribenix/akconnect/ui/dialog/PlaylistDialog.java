/*
 * Full-screen dialog that hosts a PlaylistFragment for one server and forwards item taps to an
 * optional listener. The server id passes from the arguments to the child fragment. That fragment
 * is created once and found again by its container id after recreation. Tapping or long-tapping an
 * item calls the listener, and the dialog closes unless the listener returns true. The back button
 * also closes it.
 */
package com.pribenix.akconnect.ui.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.ui.fragment.PlaylistFragment;

public class PlaylistDialog extends BaseDialogFragment implements View.OnClickListener {
    private OnItemActionListener actionListener = null;
    /**
     * Both callbacks behave the same way. With no listener, or a listener returning false, the
     * dialog is dismissed. Both always return true to the playlist fragment.
     */
    private PlaylistFragment.PlaylistItemListener playlistListener = new PlaylistFragment.PlaylistItemListener() {
        @Override
        public boolean onItemSelected(ContentObject item) {
            if (PlaylistDialog.this.actionListener == null || !PlaylistDialog.this.actionListener.onAction(PlaylistDialog.this, item)) {
                PlaylistDialog.this.dismiss();
            }

            return true;
        }

        @Override
        public boolean onItemLongSelected(ContentObject item) {
            if (PlaylistDialog.this.actionListener == null || !PlaylistDialog.this.actionListener.onAction(PlaylistDialog.this, item)) {
                PlaylistDialog.this.dismiss();
            }

            return true;
        }
    };

    public static PlaylistDialog newInstance(String streamId) {
        Bundle args = new Bundle();
        args.putString("ArgServerId", streamId);

        PlaylistDialog f = new PlaylistDialog();
        f.setArguments(args);

        return f;
    }

    /**
     * The listener is a plain field, not part of the arguments, so it has to be set again on a
     * recreated dialog.
     */
    public void setActionListener(OnItemActionListener listener) {
        this.actionListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled; clicks from any other view are ignored.
        switch (v.getId()) {
            case R.id.playlist_back_button:
                this.dismiss();
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-frame style with a full-screen theme makes the playlist fill the screen.
        this.setStyle(STYLE_NO_FRAME, R.style.DialogNoFrameStyle_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playlist_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageButton backButton = (ImageButton) view.findViewById(R.id.playlist_back_button);
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }

        FragmentManager fm = this.getChildFragmentManager();
        // Looking the fragment up first keeps a restored playlist and its state instead of adding
        // a new one over it.
        PlaylistFragment playlist = (PlaylistFragment)fm.findFragmentById(R.id.playlist_container);
        if (playlist == null) {
            Bundle args = this.getArguments();
            // A missing arguments bundle gives a null server id to the playlist.
            String serverId = args != null ? args.getString("ArgServerId") : null;
            playlist = PlaylistFragment.newInstance(serverId, false);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.playlist_container, playlist);
            transaction.commit();
        }

        // Set on both paths, so a restored playlist also reports taps to this dialog.
        playlist.setItemListener(this.playlistListener);
    }

    /**
     * Returning true keeps the dialog open after handling the item; false lets it close.
     */
    public interface OnItemActionListener {
        boolean onAction(PlaylistDialog dialog, ContentObject item);
    }
}
