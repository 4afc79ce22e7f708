/*
 * Compact now-playing bar that shows the current track's title, artist and album art, a circular
 * position-over-duration ring, and a play or pause button. It listens to the shared
 * PlaybackController, and each callback goes through a post method that runs the matching update
 * method on the owning Activity's UI thread, so views are only touched there. The host must call
 * onResume to register the listeners and pull the current track, time and state, and call onPause
 * to unregister; the attached flag turns the updates into no-ops in between. Play and pause taps
 * drive the controller directly, while other taps go to the delegate.
 */
package com.pribenix.akconnect.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.bumptech.glide.Glide;
import com.pribenix.akconnect.R;
import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.model.PlaybackController;
import com.pribenix.akconnect.model.error.PlayState;
import com.pribenix.akconnect.model.error.PlaybackInfo;
import com.pribenix.akconnect.model.error.TimeInfo;
import com.pribenix.akconnect.model.error.TrackInfo;
import com.pribenix.akconnect.model.media2.ImageItem;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.media2.MusicTrack2;
import com.pribenix.upnp.log.LogUtil;

public class MiniPlayer extends FrameLayout 
	implements View.OnClickListener,
	    PlaybackController.PlaybackListener, PlaybackController.RepeatListener, 
	    	PlaybackController.PlayerStateListener {
	private final String tag = LogUtil.getTag(getClass());
	
	private TextView titleView = null;
	private TextView subtitleView = null;
	private ImageView albumArtView = null;

	private CircleProgressView progressView = null;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;

	/**
	 * True only between onResume and onPause; each update method checks it, so runnables that were
	 * already posted and run after onPause do nothing.
	 */
	private boolean attached = false;

	/**
	 * Stays null in the layout editor preview, where onResume and onPause must not be called
	 * because they use it without a check.
	 */
	private PlaybackController player = null;
	/**
	 * Last item drawn, compared against new track reports so that the same item is not redrawn and
	 * its art not reloaded.
	 */
	private MediaItem currentTrack = null;

	private MiniPlayerDelegate delegate = null;

	public MiniPlayer(Context context) {
		this(context, null);
	}

	public MiniPlayer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MiniPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		initViews(context);
		
		// Keeps the layout preview from touching the manager singleton.
		if (isInEditMode() == false) {
			player = AkConnectManager.getInstance().getPlaybackController();
		}
	}

	private void initViews(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		View root = inflater.inflate(R.layout.mini_player_layout, this, true);
		if (root != null) {
			titleView = (TextView)root.findViewById(R.id.mini_player_title_view);
			subtitleView = (TextView)root.findViewById(R.id.mini_player_subtitle_view);
			albumArtView = (ImageView)root.findViewById(R.id.mini_player_albumart_view);
			progressView = (CircleProgressView)root.findViewById(R.id.mini_player_progress_view);

			playButton = (ImageButton)root.findViewById(R.id.mini_player_play_button);
			if (playButton != null) {
				playButton.setOnClickListener(this);
			}
			
			pauseButton = (ImageButton)root.findViewById(R.id.mini_player_pause_button);
			if (pauseButton != null) {
				pauseButton.setOnClickListener(this);
			}
			
			ImageView nowPlayButton = (ImageView)root.findViewById(R.id.mini_player_nowplay_button);
			if (nowPlayButton != null) {
				nowPlayButton.setOnClickListener(this);
			}

			// The root is this view itself, so a tap that hits no listed button reaches the
			// default branch of onClick as a body click.
			root.setOnClickListener(this);
		}
	}

	/**
	 * If no Activity is found in the context chain, the update is silently dropped.
	 */
	private void postSongUpdate(final TrackInfo track, final int errorRes) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateSong(track, errorRes);
				}
			});
		}
	}

	/**
	 * A null track, or an item that is not a MusicTrack2, leaves every field null, so the
	 * unknown-title and unknown-artist strings are shown with the errorRes image. An item equal to
	 * the last one drawn returns early.
	 */
	private void updateSong(TrackInfo track, int errorRes) {
		if (attached == true) {
			MediaItem media = null;
			if (track != null) {
				media = track.getDetail();
			}

			if (currentTrack != null && currentTrack.equals(media)) {
				return;
			}

			String title = null;
			String subtitle = null;
			String albumArtUrl = null;

			if (media != null) {
				if (media instanceof MusicTrack2) {
					MusicTrack2 audio = (MusicTrack2)media;
					title = audio.getTitle();
					subtitle = audio.getArtist();

					// Use the second source when the first one is missing
					albumArtUrl = audio.getAlbumArtPath();
					if (albumArtUrl == null || albumArtUrl.isEmpty()) {
						albumArtUrl = audio.getAlbumArtUri();
					}
				}
				else if (media instanceof ImageItem) {
				}
			}

			if (titleView != null) {
				if (title == null || title.isEmpty()) {
					title = getContext().getString(R.string.label_unknown_title);
				}

				titleView.setText(title);
			}

			if (subtitleView != null) {
				if (subtitle == null || subtitle.isEmpty()) {
					subtitle = getContext().getString(R.string.label_unknown_artist);
				}

				subtitleView.setText(subtitle);
			}

			if (albumArtView != null) {
				if (albumArtUrl != null && albumArtUrl.isEmpty() == false) {
					loadAlbumArt(albumArtUrl, errorRes);
				}
				else {
					setAlbumArt(errorRes);
				}
			}

			// Recorded only after the views are updated, since the whole method is skipped while
			// not attached.
			currentTrack = media;
		}
	}

	private void postProgress(final TimeInfo timeInfo) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateProgress(timeInfo);
				}
			});
		}
	}

	private void postPlayState(final PlaybackInfo playInfo) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updatePlayState(playInfo);
				}
			});
		}
	}

	/**
	 * Only the PLAYING state shows the pause button; any other state, or null info, shows the play
	 * button.
	 */
	private void updatePlayState(PlaybackInfo playInfo) {
		if (attached == true) {
			boolean playing = (playInfo != null && playInfo.getState() == PlayState.PLAYING);
			if (playing == true) {
				if (playButton != null) {
					playButton.setVisibility(View.GONE);
				}
				if (pauseButton != null) {
					pauseButton.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (pauseButton != null) {
					pauseButton.setVisibility(View.GONE);
				}
				if (playButton != null) {
					playButton.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Position and duration are each divided by 1000 with truncation, and a null value counts as
	 * 0, e.g. 95500 and 240000 become 95 on a ring with a maximum of 240.
	 */
	private void updateProgress(TimeInfo timeInfo) {
		if (attached == true) {

			int current = 0;
			int duration = 0;

			if (timeInfo != null) {
				current = (int)((timeInfo.getPosition() != null ? timeInfo.getPosition() : 0L) / 1000L);
				duration = (int)((timeInfo.getDuration() != null ? timeInfo.getDuration() : 0L) / 1000L);
			}

			if (progressView != null) {
				progressView.setMaxValue(duration);
				progressView.setValue(current);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Without a delegate, even the play and pause buttons do nothing.
		if (delegate != null) {
			switch (v.getId()) {
			case R.id.mini_player_play_button:
				togglePlayback();
				break;

			case R.id.mini_player_pause_button:
				pausePlayback();
				break;
			
			case R.id.mini_player_nowplay_button:
				delegate.onNowPlayClick();
				break;
				
			default:
				delegate.onBodyClick();
				break;
			}
		}
	}

	/**
	 * Resumes when paused and a track with detail is loaded; otherwise starts the queue when not
	 * already playing and it has playable items. Null playback info gives a null state, which
	 * takes the play branch.
	 */
	private void togglePlayback() {
		PlaybackController controller = AkConnectManager.getInstance().getPlaybackController();
		
		PlaybackInfo pb = controller.getPlaybackInfo();
		PlayState state = (pb != null) ? pb.getState() : null;

		if (state == PlayState.PAUSED_PLAYBACK && controller.getTrackInfo() != null
				&& controller.getTrackInfo().getDetail() != null) {
			controller.resume();
		}
		else if (state != PlayState.PLAYING && controller.getQueue().hasPlayableItems()) {
			controller.play();
		}
	}

	/**
	 * Pauses only from the PLAYING state; any other state is ignored.
	 */
	private void pausePlayback() {
		PlaybackController controller = AkConnectManager.getInstance().getPlaybackController();
		
		PlaybackInfo pb = controller.getPlaybackInfo();
		PlayState state = (pb != null) ? pb.getState() : null;

		if (state == PlayState.PLAYING) {
			controller.pause();
		}
	}

	@Override
	public void onTrackChanged(TrackInfo info) {
		// The controller's default album art is used when the track has no art or the load fails.
		postSongUpdate(info, AkConnectManager.getInstance().getPlaybackController().getDefaultAlbumArt());
	}

	@Override
	public void onTimeChanged(TimeInfo info) {
		postProgress(info);
	}

	@Override
	public void onPlaybackStateChanged(PlaybackInfo info) {
		postPlayState(info);
	}

	/**
	 * Views can be given a wrapped context, so the loop unwraps ContextWrapper base contexts until
	 * it finds an Activity, and returns null if it reaches a context that is not a wrapper.
	 */
	private Activity getActivity() {
		Context ctx = getContext();
		while (ctx instanceof ContextWrapper) {
			if (ctx instanceof Activity) {
				return (Activity)ctx;
			}

			ctx = ((ContextWrapper)ctx).getBaseContext();
		}

		return null;
	}

	/**
	 * Uses the drawable already shown as the placeholder, so the old art stays visible while the
	 * new one loads; errorRes is shown if the load fails, and exceptions are printed rather than
	 * thrown.
	 */
	private void loadAlbumArt(@NonNull String url, int errorRes) {
		if (albumArtView != null) {
			try {
				Drawable placeholder = albumArtView.getDrawable();

				Glide.with(getContext())
				.load(url)
				.skipMemoryCache(true)
				.centerCrop()
				.placeholder(placeholder)
				.error(errorRes)
				.into(albumArtView);
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same load chain for a drawable resource id, boxed as an Integer so that Glide loads it as a
	 * resource.
	 */
	private void setAlbumArt(int resource) {
		if (albumArtView != null) {
			try {
				Drawable placeholder = albumArtView.getDrawable();

				Glide.with(getContext())
				.load(Integer.valueOf(resource))
				.skipMemoryCache(true)
				.centerCrop()
				.placeholder(placeholder)
				.into(albumArtView);
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets attached before posting, so the three posted updates pass their check. Selecting the
	 * title lets a marquee-configured TextView scroll.
	 */
	public void onResume() {
		if (LogUtil.isEnabled()) {
			LogUtil.debug(tag, "###### Resume MiniPlayer ######");
		}

		attached = true;

		if (titleView != null) {
			titleView.setSelected(true);
		}

		// Each cast picks the add method for one listener type, and all three are undone in
		// onPause.
		player.addPlaybackListener((PlaybackController.PlaybackListener)this);
		player.addPlayerStateListener((PlaybackController.PlayerStateListener)this);
		player.addRepeatListener((PlaybackController.RepeatListener)this);
		
		postSongUpdate(player.getTrackInfo(), AkConnectManager.getInstance().getPlaybackController().getDefaultAlbumArt());
		postProgress(player.getTimeInfo());
		postPlayState(player.getPlaybackInfo());
	}

	/**
	 * Clearing attached first makes any runnable that is still queued a no-op.
	 */
	public void onPause() {
		if (LogUtil.isEnabled()) {
			LogUtil.debug(tag, "###### Pause MiniPlayer ######");
		}

		attached = false;
		if (titleView != null) {
			titleView.setSelected(false);
		}

		player.removePlaybackListener((PlaybackController.PlaybackListener)this);
		player.removePlayerStateListener((PlaybackController.PlayerStateListener)this);
		player.removeRepeatListener((PlaybackController.RepeatListener)this);
	}

	public void setDelegate(MiniPlayerDelegate delegate) {
		this.delegate = delegate;
	}

	public interface MiniPlayerDelegate {
		public void onBodyClick();
		public void onNowPlayClick();
	}

}
