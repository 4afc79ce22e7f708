/*
 * Runs a player screen for a remote renderer. It shows the current track, time, play state,
 * volume, repeat and shuffle taken from the app-wide PlaybackController, and sends the user's taps
 * and drags back to that controller. On resume it pulls a full snapshot through refreshAll and
 * only then registers for change callbacks; on pause it unregisters. Every update helper posts its
 * work to the activity's UI thread and drops it unless the fragment is resumed. Two fields tie the
 * UI to the device: pendingVolume holds a volume waiting for confirmation in a warning dialog, and
 * pendingSeekPosition hides stale time updates after a seek until the device reports that position
 * or a timeout clears it.
 */
package com.pribenix.akconnect.ui.fragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pribenix.akconnect.R;
import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.model.PlaybackController;
import com.pribenix.akconnect.model.RepeatMode;
import com.pribenix.akconnect.model.ServiceController;
import com.pribenix.akconnect.model.ValueRange;
import com.pribenix.akconnect.model.device.Renderer;
import com.pribenix.akconnect.model.error.PlayState;
import com.pribenix.akconnect.model.error.PlaybackInfo;
import com.pribenix.akconnect.model.error.TimeInfo;
import com.pribenix.akconnect.model.error.TrackInfo;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.media2.MusicTrack2;
import com.pribenix.akconnect.ui.dialog.AlertDialogFragment;
import com.pribenix.akconnect.ui.dialog.BaseDialogFragment;
import com.pribenix.akconnect.ui.view.PlayerAlbumArtView;
import com.pribenix.akconnect.ui.view.PlayerPlayButton;
import com.pribenix.akconnect.ui.view.PlayerRepeatButton;
import com.pribenix.akconnect.ui.view.PlayerShuffleButton;
import com.pribenix.akconnect.ui.widget.CyclingImageButton;
import com.pribenix.akconnect.ui.widget.VolumeSeekBar;
import com.pribenix.akconnect.util.DurationFormatter;
import com.pribenix.upnp.log.LogUtil;

import java.util.Locale;

/**
 * One instance serves as the listener for all of its views and for the controller, so click and
 * seek bar callbacks branch on the view id to tell the play, repeat, shuffle, progress and volume
 * controls apart.
 */
public class PlayerFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        ServiceController.ItemListener, PlaybackController.PlaybackListener,
        PlaybackController.TrackListener, PlaybackController.RepeatListener,
        PlaybackController.PlayerStateListener, PlaybackController.TransportListener,
        PlayerAlbumArtView.LayoutBoundsListener, CyclingImageButton.OnClickToggleButtonListener,
        CyclingImageButton.ToggleButtonDelegate {

    /**
     * Log tag built from the runtime class and passed to every LogUtil.debug call here.
     */
    private final String tag = LogUtil.getTag(getClass());
    private final int unusedIndex = -1;
    private final int defaultVolume = 0;
    /**
     * Time in milliseconds that scheduleVolumeHide waits before resetPendingSeek gives up on the
     * device reporting a sought position.
     */
    private final int volumeHideDelayMs = 3000;
    /**
     * Bundle key under which pendingVolume is saved and restored, so a volume still waiting for
     * confirmation survives the fragment being recreated.
     */
    private final String volumeStateKey = "LastVolumeProgress";
    /**
     * Tag of the volume warning dialog in the child FragmentManager. It is used to re-wire a
     * restored dialog and to keep a second dialog from being shown.
     */
    private final String warningDialogTag = "VolumeWarningDialog";
    /**
     * Checked only by volumeUp. It is never set to true in this class, so volumeUp always applies
     * its step without the warning check.
     */
    private boolean confirmVolumeEnabled = false;

    private View trackInfoPane = null;
    private View trackProgressPane = null;
    private View volumePane = null;
    private PlayerAlbumArtView albumArtView = null;
    private PlayerRepeatButton repeatButton = null;
    private PlayerShuffleButton shuffleButton = null;
    private TextView formatView = null;
    private TextView titleView = null;
    private TextView subtitleView = null;
    private SeekBar trackProgressBar = null;
    private TextView positionView = null;
    private TextView durationView = null;
    private PlayerPlayButton playButton = null;
    private ImageButton prevButton = null;
    private ImageButton nextButton = null;
    private ImageView volumeIcon = null;
    private TextView volumeView = null;
    private SeekBar volumeBar = null;

    /**
     * The last item shown. updateTrackDisplay redraws only when the incoming item is not equal to
     * this one.
     */
    private MediaItem currentTrack = null;

    /**
     * True while the user drags the track bar, so that updatePosition does not overwrite the
     * position label the drag is showing.
     */
    private boolean trackingTouch = false;
    /**
     * Position in seconds that a seek is waiting for the device to report, or -1 when no seek is
     * pending.
     */
    private int pendingSeekPosition = -1;
    /**
     * Volume awaiting confirmation in the warning dialog, or -1. While it is set, updateVolume
     * shows it in place of the device volume.
     */
    private int pendingVolume = -1;
    /**
     * Created once and kept across view recreation. It runs the pending-seek timeout on the main
     * looper.
     */
    private HideHandler hideHandler = null;
    /**
     * Dialog callback. It applies the held volume only on the positive button; any other outcome
     * drops it and redraws the volume bar from the controller's current value, so the bar snaps
     * back from the level that was refused. Both paths return false.
     */
    private AlertDialogFragment.AlertActionListener volumeDialogListener = new AlertDialogFragment.AlertActionListener() {
        @Override
        public boolean onItemClick(AlertDialogFragment fragment, int which) { return false; }
        @Override
        public boolean onButtonClick(AlertDialogFragment fragment, BaseDialogFragment.ButtonType which) {
            if (which == BaseDialogFragment.ButtonType.POSITIVE_BUTTON && pendingVolume != -1) {
                setVolume(pendingVolume);
                pendingVolume = -1;
            }
            else {
                pendingVolume = -1;
                PlaybackController playbackController = AkConnectManager.getInstance().getPlaybackController();
                updateVolume(playbackController.getVolume(), playbackController.getVolumeRange());
            }
            return false;
        }
    };

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them from
     * saved state.
     */
    public PlayerFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        if (LogUtil.isEnabled()) LogUtil.debug(tag, "===== onCreateView PlayerFragment - " + savedInstanceState);

        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    /**
     * Looks up each view with a null check, so a layout variant that lacks a view simply skips
     * that feature, and wires this instance as the listener for those it finds.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (LogUtil.isEnabled()) LogUtil.debug(tag, "===== onViewCreated PlayerFragment - " + savedInstanceState);

        trackInfoPane = view.findViewById(R.id.player_track_info_pane);
        trackProgressPane = view.findViewById(R.id.player_track_progress_pane);
        volumePane = view.findViewById(R.id.player_volume_pane);
        albumArtView = (PlayerAlbumArtView) view.findViewById(R.id.player_albumart_view);
        if (albumArtView != null) {
            albumArtView.addBoundsListener(this);
        }

        repeatButton = (PlayerRepeatButton) view.findViewById(R.id.player_repeat_button);
        if (repeatButton != null) {
            repeatButton.setOnClickToggleButtonListener(this);
        }

        shuffleButton = (PlayerShuffleButton) view.findViewById(R.id.player_shuffle_button);
        if (shuffleButton != null) {
            shuffleButton.setOnClickToggleButtonListener(this);
        }

        formatView = (TextView) view.findViewById(R.id.player_format_view);
        titleView = (TextView) view.findViewById(R.id.player_title_view);
        subtitleView = (TextView) view.findViewById(R.id.player_subtitle_view);
        trackProgressBar = (SeekBar) view.findViewById(R.id.player_track_progress_bar);
        if (trackProgressBar != null) {
            trackProgressBar.setOnSeekBarChangeListener(this);
        }

        positionView = (TextView) view.findViewById(R.id.player_track_position_view);
        durationView = (TextView) view.findViewById(R.id.player_track_duration_view);
        playButton = (PlayerPlayButton) view.findViewById(R.id.player_play_button);
        if (playButton != null) {
            playButton.setToggleButtonDelegate(this);
            playButton.setOnClickToggleButtonListener(this);
        }

        prevButton = (ImageButton) view.findViewById(R.id.player_prev_button);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        nextButton = (ImageButton) view.findViewById(R.id.player_next_button);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        volumeIcon = (ImageView) view.findViewById(R.id.player_volume_icon);
        volumeView = (TextView) view.findViewById(R.id.player_volume_view);
        volumeBar = (SeekBar) view.findViewById(R.id.player_volume_bar);
        if (volumeBar != null) {
            volumeBar.setOnSeekBarChangeListener(this);
            if (volumeBar instanceof VolumeSeekBar) {
                ((VolumeSeekBar) volumeBar).setTapSeekEnabled(false);
            }
        }

        // The handler is bound to the main looper, so resetPendingSeek runs on the UI thread like
        // the other code that reads pendingSeekPosition.
        if (hideHandler == null) {
            hideHandler = new HideHandler(Looper.getMainLooper());
        }

        // A warning dialog restored by the child FragmentManager is given this instance's listener
        // again, so its buttons act on this fragment's pendingVolume.
        FragmentManager fragmentManager = getChildFragmentManager();
        AlertDialogFragment dialog = (AlertDialogFragment) fragmentManager.findFragmentByTag(warningDialogTag);
        if (dialog != null) {
            dialog.setListener(volumeDialogListener);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (LogUtil.isEnabled()) LogUtil.debug(tag, "===== onActivityCreated PlayerFragment - " + savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (LogUtil.isEnabled()) LogUtil.debug(tag, "===== onCreate PlayerFragment - " + savedInstanceState);

        // Restores a volume that was waiting for confirmation when state was saved; -1 when none
        // was saved.
        if (savedInstanceState != null) {
            pendingVolume = savedInstanceState.getInt(volumeStateKey, -1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved even when it is -1, which onCreate reads back as "nothing pending".
        outState.putInt(volumeStateKey, pendingVolume);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (LogUtil.isEnabled()) LogUtil.debug(tag, "===== onResume PlayerFragment =====");

        // Selecting the title TextView lets a marquee ellipsize scroll a long title while the
        // screen is visible.
        if (titleView != null) {
            titleView.setSelected(true);
        }

        // The snapshot is drawn before the listeners are registered, so the screen starts from
        // current values and later callbacks carry the changes.
        refreshAll();
        registerListeners();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (LogUtil.isEnabled()) LogUtil.debug(tag, "===== onPause PlayerFragment =====");

        if (titleView != null) {
            titleView.setSelected(false);
        }

        // After this no controller callbacks arrive; any already posted to the UI thread are
        // dropped by their isResumed checks.
        unregisterListeners();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (LogUtil.isEnabled()) LogUtil.debug(tag, "===== onDestroyView PlayerFragment =====");

        if (albumArtView != null) {
            albumArtView.removeBoundsListener(this);
        }

        // Cancels a pending-seek timeout so it does not fire after the views are gone.
        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (LogUtil.isEnabled()) LogUtil.debug(tag, "===== onDestroy PlayerFragment =====");
    }

    /**
     * Only the previous and next buttons come through here; play, repeat and shuffle report
     * through onClickToggle.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.player_prev_button:
                playPrevious();
                break;
            case R.id.player_next_button:
                playNext();
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.player_track_progress_bar:
                if (positionView != null) {
                    positionView.setText(DurationFormatter.formatDuration(progress));
                }
                break;
            case R.id.player_volume_bar:
                if (volumeView != null) {
                    volumeView.setText(String.valueOf(progress));
                }
                if (fromUser && seekBar instanceof VolumeSeekBar && !((VolumeSeekBar) seekBar).isDraggingThumb()) {
                    if (!showVolumeWarning(progress)) {
                        setVolume(progress);
                    }
                }
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.player_track_progress_bar:
                // Freezes the position label against time updates until the finger lifts.
                trackingTouch = true;
                break;
            case R.id.player_volume_bar:
                if (LogUtil.isEnabled()) {
                    LogUtil.debug(tag, "Volume", String.format(Locale.US, "onStartTrackingTouch(%d)", seekBar.getProgress()));
                }
                if (volumeIcon != null) {
                    volumeIcon.setSelected(true);
                }
                if (volumeView != null) {
                    volumeView.setSelected(true);
                }
                break;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            // A seek is sent only once, on release, with the final position in seconds.
            case R.id.player_track_progress_bar:
                trackingTouch = false;
                int position = seekBar.getProgress();
                seekTo(position);
                break;
            case R.id.player_volume_bar:
                int volume = seekBar.getProgress();
                if (LogUtil.isEnabled()) {
                    LogUtil.debug(tag, "Volume", String.format(Locale.US, "onStopTrackingTouch(%d)", volume));
                }
                if (volumeIcon != null) {
                    volumeIcon.setSelected(false);
                }
                if (volumeView != null) {
                    volumeView.setSelected(false);
                }
                // A released drag goes through the same warning gate as other user changes, so a
                // large jump upward may be held in pendingVolume.
                if (!showVolumeWarning(volume)) {
                    setVolume(volume);
                }
                break;
        }
    }

    @Override
    public void onVolumeChanged(int volume) {
        PlaybackController playbackController = AkConnectManager.getInstance().getPlaybackController();
        updateVolume(volume, playbackController.getVolumeRange());
    }

    @Override
    public void onMuteChanged(boolean muted) {
        handleMuteChanged(muted);
    }

    @Override
    public void onTrackChanged(TrackInfo trackInfo) {
        updateTrackInfo(trackInfo, AkConnectManager.getInstance().getPlaybackController().getDefaultAlbumArt());
    }

    @Override
    public void onTimeInfoChanged(TimeInfo timeInfo) {
        updatePosition(timeInfo);
    }

    @Override
    public void onTransportInfoChanged(PlaybackInfo playbackInfo) {
        updateTransport(playbackInfo);
    }

    @Override
    public void onItemAdded(Renderer renderer) {
        resetPendingSeek();
    }

    @Override
    public void onBoundsChanged(int left, int top, int right, int bottom) {
        View root = getView();
        if (root == null) {
            return;
        }

        int parentWidth = root.getWidth();
        int end = parentWidth - right;
        if (trackInfoPane != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) trackInfoPane.getLayoutParams();
            params.setMarginStart(left);
            params.setMarginEnd(end);
            trackInfoPane.setLayoutParams(params);
        }

        if (trackProgressPane != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) trackProgressPane.getLayoutParams();
            params.setMarginStart(left);
            params.setMarginEnd(end);
            trackProgressPane.setLayoutParams(params);
        }

        if (volumePane != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) volumePane.getLayoutParams();
            params.setMarginStart(left);
            params.setMarginEnd(end);
            volumePane.setLayoutParams(params);
        }
    }

    //region ToggleButtonDelegate, OnClickToggleButtonListener Interface
    @Override
    public boolean shouldToggle(CyclingImageButton view) {
        switch (view.getId()) {
            case R.id.player_play_button:
                if (!canPlay()) return false;
                break;
        }
        return true;
    }

    @Override
    public boolean onClickToggle(CyclingImageButton view, @NonNull Object oldState, @NonNull Object newState) {
        boolean result = false;
        switch (view.getId()) {
            case R.id.player_repeat_button:
                result = handleRepeatClick(newState);
                break;
            case R.id.player_shuffle_button:
                result = handleShuffleClick(newState);
                break;
            case R.id.player_play_button:
                result = handlePlayClick(oldState);
                break;
        }

        return result;
    }
    //endregion

    public void volumeUp() {
        PlaybackController playbackController = AkConnectManager.getInstance().getPlaybackController();
        Integer volume = playbackController.getVolume();
        ValueRange range = playbackController.getVolumeRange();
        if (volume == null || range == null) return;

        int newVolume = Math.min((volume + 1), range.getMax());
        if (volumeBar != null) {
            volumeBar.setProgress(newVolume);
        }

        if (!confirmVolumeEnabled || !showVolumeWarning(newVolume)) {
            setVolume(newVolume);
        }
    }

    /**
     * Lowers the volume by one, floored at the range minimum. It skips the warning because
     * showVolumeWarning only holds increases.
     */
    public void volumeDown() {
        PlaybackController playbackController = AkConnectManager.getInstance().getPlaybackController();
        Integer volume = playbackController.getVolume();
        ValueRange range = playbackController.getVolumeRange();
        if (volume == null || range == null) return;

        int newVolume = Math.max(range.getMin(), (volume - 1));
        if (volumeBar != null) {
            volumeBar.setProgress(newVolume);
        }

        setVolume(newVolume);
    }

    /**
     * Called from callbacks and from refreshAll, so the view work is posted to the UI thread.
     */
    private void updateVolume(final Integer volume, final ValueRange volumeRange) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isResumed()) return;

                    int vol;
                    // A volume waiting for confirmation wins over the device value, so the bar
                    // keeps showing the level the dialog asks about; an unknown device volume
                    // shows as 0.
                    if (pendingVolume != -1) {
                        vol = pendingVolume;
                    }
                    else {
                        vol = volume != null ? volume : defaultVolume;
                    }

                    if (volumeView != null) {
                        volumeView.setText(String.valueOf(vol));
                    }

                    // The bar is not moved while the finger is on it. Without a range it is
                    // disabled and set to 0.
                    if (volumeBar != null && !volumeBar.isPressed()) {
                        if (volumeRange != null) {
                            volumeBar.setMax(volumeRange.getMax());
                            volumeBar.setKeyProgressIncrement(volumeRange.getStep());
                            volumeBar.setProgress(vol);
                            volumeBar.setEnabled(true);
                        }
                        else {
                            volumeBar.setProgress(0);
                            volumeBar.setEnabled(false);
                        }
                    }
                }
            });
        }
    }

    private void handleMuteChanged(Boolean mute) {
        return;
    }

    /**
     * The TrackInfo title is passed on as the metadata string that updateTrackDisplay hands to
     * formatAudioFormat, next to the detail item; a null TrackInfo clears both.
     */
    private void updateTrackInfo(final TrackInfo trackInfo, final int defaultResourceId) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isResumed()) return;

                    MediaItem item = null;
                    String content = null;
                    if (trackInfo != null) {
                        content = trackInfo.getTitle();
                        item = trackInfo.getDetail();
                    }
                    updateTrackDisplay(content, item, defaultResourceId);
                }
            });
        }
    }

    /**
     * A null repeat mode means the renderer reports none, so the button is disabled and keeps its
     * last look.
     */
    private void updateRepeatMode(final RepeatMode repeat) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isResumed()) return;

                    if (repeatButton != null) {
                        if (repeat != null) {
                            repeatButton.setRepeat(repeat);
                            repeatButton.setEnabled(true);
                        }
                        else {
                            repeatButton.setEnabled(false);
                        }
                    }
                }
            });
        }
    }

    private void updateShuffle(final boolean shuffle) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isResumed()) return;

                    if (shuffleButton != null) {
                        shuffleButton.setShuffle(shuffle);
                    }
                }
            });
        }
    }

    /**
     * Controller times are divided by 1000 into whole seconds for the bar and labels, so 125400
     * becomes 125; seekTo multiplies by 1000 on the way back. Missing values count as 0.
     */
    private void updatePosition(final TimeInfo timeInfo) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isResumed()) return;

                    int position = 0;
                    int duration = 0;
                    int total = 0;
                    if (timeInfo != null) {
                        position = (int) ((timeInfo.getPosition() != null ? timeInfo.getPosition() : 0L) / 1000L);
                        duration = (int) ((timeInfo.getDuration() != null ? timeInfo.getDuration() : 0L) / 1000L);
                        total = (int) ((timeInfo.getTotal() != null ? timeInfo.getTotal() : 0L) / 1000L);
                    }

                    // Ignore updates until the device reports the position that was sought to
                    if (pendingSeekPosition != -1 && pendingSeekPosition != position) {
                        return;
                    }

                    // The maximum is reset only when the duration changes. The secondary progress
                    // shows the total value. The bar is not moved while pressed.
                    if (trackProgressBar != null && !trackProgressBar.isPressed()) {
                        if (trackProgressBar.getMax() != duration) {
                            trackProgressBar.setMax(duration);
                        }
                        trackProgressBar.setSecondaryProgress(total);
                        trackProgressBar.setProgress(position);
                    }

                    if (!trackingTouch && positionView != null) {
                        positionView.setText(DurationFormatter.formatDuration(position));
                    }

                    if (durationView != null) {
                        durationView.setText(DurationFormatter.formatDuration(duration));
                    }

                    resetPendingSeek();
                }
            });
        }
    }

    /**
     * Sends the state to the play button, and enables seeking only while the device is playing or
     * paused; any other state, or no info, disables the bar.
     */
    private void updateTransport(final PlaybackInfo playbackInfo) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isResumed()) return;

                    if (playButton != null) {
                        playButton.setTransportInfo(playbackInfo);
                    }

                    if (trackProgressBar != null) {
                        boolean enabled = false;
                        if (playbackInfo != null) {
                            PlayState state = playbackInfo.getState();
                            if (state == PlayState.PLAYING || state == PlayState.PAUSED_PLAYBACK) {
                                enabled = true;
                            }
                        }
                        trackProgressBar.setEnabled(enabled);
                    }
                }
            });
        }
    }

    /**
     * The current image is kept as the placeholder, so the old art stays until the new one
     * arrives. The memory cache is skipped so a reused URL is fetched again, and a failed load
     * shows the default art. An exception is printed and leaves the art unchanged.
     */
    private void loadAlbumArt(@NonNull String url, int defaultArtResId) {
        if (albumArtView == null) return;

        try {
            Drawable placeholder = albumArtView.getDrawable();
            Glide.with(PlayerFragment.this)
                    .load(url)
                    .skipMemoryCache(true)
                    .centerCrop()
                    .dontAnimate()
                    .placeholder(placeholder)
                    .error(defaultArtResId)
                    .into(albumArtView.getImageView());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadDefaultArt(int defaultArtResId) {
        if (albumArtView == null) return;

        try {
            Drawable placeholder = albumArtView.getDrawable();
            // Boxing the id makes Glide load it as a drawable resource and not as a path.
            Glide.with(PlayerFragment.this)
                    .load(Integer.valueOf(defaultArtResId))
                    .skipMemoryCache(true)
                    .centerCrop()
                    .dontAnimate()
                    .placeholder(placeholder)
                    .into(albumArtView.getImageView());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The redraw runs only for an item not equal to currentTrack. A null item, or one that is not
     * a MusicTrack2, shows the default art, no format text, and the unknown title and artist
     * labels.
     */
    private void updateTrackDisplay(String metaData, MediaItem musicItem, int defaultArtResId) {
        if (currentTrack == null || !currentTrack.equals(musicItem)) {
            currentTrack = musicItem;

            String title = null;
            String author = null;
            String audioInfo = null;
            String artUrl = null;
            if (musicItem != null) {
                if (musicItem instanceof MusicTrack2) {
                    MusicTrack2 music = (MusicTrack2) musicItem;
                    title = music.getTitle();
                    audioInfo = DurationFormatter.formatAudioFormat(music.getBitDepth(), music.getSampleRate(), metaData);
                    author = music.getArtist();
                    artUrl = music.getAlbumArtPath();
                    // artUrl falls back to getLargeAlbumArtUri() when getAlbumArtPath() is null. An
                    // empty result loads the default art instead.
                    if (artUrl == null) {
                        artUrl = music.getLargeAlbumArtUri();
                    }
                }
            }

            if (albumArtView != null) {
                if (artUrl != null && !artUrl.isEmpty()) {
                    loadAlbumArt(artUrl, defaultArtResId);
                }
                else {
                    loadDefaultArt(defaultArtResId);
                }
            }
            if (formatView != null) {
                formatView.setText(audioInfo);
            }
            if (titleView != null) {
                if (title == null || title.isEmpty()) {
                    title = getString(R.string.label_unknown_title);
                }
                titleView.setText(title);
            }
            if (subtitleView != null) {
                if (author == null || author.isEmpty()) {
                    author = getString(R.string.label_unknown_artist);
                }
                subtitleView.setText(author);
            }

            // A new track makes any sought position from the old one meaningless, so the wait is
            // cleared.
            resetPendingSeek();
        }
    }

    /**
     * Playing is allowed once the controller knows a playback state of any kind, including paused
     * or stopped.
     */
    private boolean canPlay() {
        PlaybackController playbackController = AkConnectManager.getInstance().getPlaybackController();
        PlaybackInfo playbackInfo = playbackController.getPlaybackInfo();
        return playbackInfo != null && playbackInfo.getState() != null;
    }

    /**
     * Returns true when the volume was held for confirmation, in which case the caller must not
     * apply it. It can hold a value only when a current renderer exists and reports not active,
     * and both volume and range are known.
     */
    private boolean showVolumeWarning(int threshold) {
        ServiceController controller = AkConnectManager.getInstance();
        Renderer device = controller.getCurrentItem();
        if (device != null && !device.isActive()) {
            PlaybackController playbackController = controller.getPlaybackController();
            Integer volume = playbackController.getVolume();
            ValueRange range = playbackController.getVolumeRange();
            if (volume != null && range != null) {
                int oldVolume = volume;
                int newVolume = threshold;
                int maxVolume = range.getMax();
                // Ask for confirmation when raising the volume to 80% of the maximum or above
                if (newVolume - oldVolume > 0 && newVolume >= maxVolume * 0.8) {
                    FragmentManager fragmentManager = getChildFragmentManager();
                    // If the dialog is already open, no second one is shown, but pendingVolume
                    // still takes the latest request.
                    if (fragmentManager.findFragmentByTag(warningDialogTag) == null) {
                        AlertDialogFragment dialog = AlertDialogFragment.newInstance(getString(R.string.label_confirm), getString(R.string.label_cancel));
                        dialog.setContent(AlertDialogFragment.AlertStyle.PLAIN_TEXT, new String[]{getString(R.string.player_volume_warning_message)});
                        dialog.setListener(volumeDialogListener);
                        dialog.show(fragmentManager, warningDialogTag);
                    }
                    pendingVolume = newVolume;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends the shuffle state the button is changing to and always returns true.
     */
    private boolean handleShuffleClick(Object newState) {
        boolean result = true;
        Boolean shuffle = (Boolean) newState;
        PlaybackController playbackController = AkConnectManager.getInstance().getPlaybackController();
        playbackController.setShuffle(shuffle);
        return result;
    }

    /**
     * Sends the repeat mode the button is changing to and always returns true.
     */
    private boolean handleRepeatClick(Object newState) {
        boolean result = true;
        RepeatMode mode = (RepeatMode) newState;
        PlaybackController playbackController = AkConnectManager.getInstance().getPlaybackController();
        playbackController.setRepeatMode(mode);
        return result;
    }

    /**
     * With PLAY showing: a paused device with a titled track resumes, and any other state except
     * playing starts play if the renderer is ready. With PAUSE showing, only a playing device is
     * paused. Each of these paths returns false, even when play was skipped because the renderer
     * was not ready; every other case returns true.
     */
    private boolean handlePlayClick(Object oldState) {
        boolean result = true;
        PlayerPlayButton.PlayButtonType buttonType = (PlayerPlayButton.PlayButtonType) oldState;
        PlaybackController playbackController = AkConnectManager.getInstance().getPlaybackController();
        PlaybackInfo playbackInfo = playbackController.getPlaybackInfo();
        PlayState state = (playbackInfo != null ? playbackInfo.getState() : null);
        if (buttonType == PlayerPlayButton.PlayButtonType.PLAY) {
            if (state == PlayState.PAUSED_PLAYBACK && playbackController.getTrackInfo() != null && playbackController.getTrackInfo().getTitle() != null) {
                playbackController.resume();
                result = false;
            }
            else if (state != PlayState.PLAYING) {
                if (playbackController.getRenderer().isReady()) {
                    playbackController.play();
                }
                result = false;
            }
        }
        else if (buttonType == PlayerPlayButton.PlayButtonType.PAUSE) {
            if (state == PlayState.PLAYING) {
                playbackController.pause();
                result = false;
            }
        }
        return result;
    }

    /**
     * Converts bar seconds to the controller's unit, so 90 becomes 90000, then starts waiting for
     * the device to report that position.
     */
    private void seekTo(int position) {
        PlaybackController playbackController = AkConnectManager.getInstance().getPlaybackController();
        playbackController.seek((long) (position * 1000));

        scheduleVolumeHide(position);
    }

    private void setVolume(int volume) {
        PlaybackController playbackController = AkConnectManager.getInstance().getPlaybackController();
        playbackController.setVolume(volume);
    }

    private void playNext() {
        PlaybackController playbackController = AkConnectManager.getInstance().getPlaybackController();
        playbackController.playNext();
    }

    private void playPrevious() {
        PlaybackController playbackController = AkConnectManager.getInstance().getPlaybackController();
        playbackController.playPrevious();
    }

    /**
     * Listens for volume, repeat, state, transport and track changes. Each add here has a matching
     * remove in unregisterListeners, and onResume and onPause keep the two calls paired.
     */
    private void registerListeners() {
        PlaybackController playbackController = AkConnectManager.getInstance().getPlaybackController();
        playbackController.addPlaybackListener(this);
        playbackController.addRepeatListener(this);
        playbackController.addPlayerStateListener(this);
        playbackController.addTransportListener(this);
        playbackController.addTrackListener(this);
    }

    private void unregisterListeners() {
        PlaybackController playbackController = AkConnectManager.getInstance().getPlaybackController();
        playbackController.removePlaybackListener(this);
        playbackController.removeRepeatListener(this);
        playbackController.removePlayerStateListener(this);
        playbackController.removeTransportListener(this);
        playbackController.removeTrackListener(this);
    }

    /**
     * Pushes each current controller value through the same update path its callback uses, so a
     * resumed screen matches the device.
     */
    private void refreshAll() {
        PlaybackController playbackController = AkConnectManager.getInstance().getPlaybackController();
        updateTrackInfo(playbackController.getTrackInfo(), playbackController.getDefaultAlbumArt());
        updatePosition(playbackController.getTimeInfo());
        updateTransport(playbackController.getPlaybackInfo());
        updateVolume(playbackController.getVolume(), playbackController.getVolumeRange());
        updateRepeatMode(playbackController.getRepeatMode());
        handleMuteChanged(playbackController.getMuted());
        updateShuffle(playbackController.isShuffle());
    }

    /**
     * Records the sought second and restarts the timeout. If no matching time report arrives
     * within volumeHideDelayMs, message 0 clears the wait and reports show again.
     */
    private void scheduleVolumeHide(int position) {
        pendingSeekPosition = position;

        hideHandler.removeMessages(0);
        hideHandler.sendEmptyMessageDelayed(0, volumeHideDelayMs);
    }

    /**
     * Clears the wait and cancels its timeout. It does nothing harmful when no seek is pending, so
     * it can be called after every accepted update.
     */
    private void resetPendingSeek() {
        pendingSeekPosition = -1;

        hideHandler.removeMessages(0);
    }

    /**
     * Inner handler whose only message, what 0, ends a pending seek on the main thread.
     */
    private class HideHandler extends Handler {

        HideHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    resetPendingSeek();
                    break;
            }
        }
    }
}
