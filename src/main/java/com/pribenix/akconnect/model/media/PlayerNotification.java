/*
 * Builds and posts the single ongoing media-player notification. Its collapsed and expanded
 * layouts show the current track from a NowPlayingState and carry play, pause, previous, next and
 * exit buttons. The constructor gets the NotificationManager and, from API 26, registers the
 * channel. showNotification builds both RemoteViews through buildRemoteViews and adds a
 * PendingIntent that opens SplashActivity. buildNotification then assembles them, using the
 * platform builder from API 24 and NotificationCompat below. Every post uses the same id, so each
 * call replaces the previous notification and cancelNotification removes it.
 */
package com.pribenix.akconnect.model.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.SplashActivity;

public class PlayerNotification {
	private final Context context;
	private final NotificationManager notificationManager;
	/**
	 * Shared by showNotification and cancelNotification; because it never changes, at most one
	 * player notification exists at a time.
	 */
	private final int notificationId = 1;
	private final String channelId = "com.pribenix.akconnect.player";
	/**
	 * From API 31 every PendingIntent has to state its mutability.
	 */
	private final int immutableFlag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;

	PlayerNotification(Context context) {
		this.context = context;

		notificationManager
				= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// From API 26 a notification is shown only on a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Low importance posts the notification without sound. Creating a channel whose id
			// already exists keeps that channel, so constructing this class again does not add a
			// second one.
			NotificationChannel channel = new NotificationChannel(channelId,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(channel);
		}
	}

	private Notification buildNotification(
			RemoteViews content, RemoteViews bigContent, PendingIntent intent) {
		// The platform builder is used from API 24, where it has setCustomContentView. Below that
		// the compat builder offers the same calls, and no channel is set because channels start
		// at API 26.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return buildNotificationApi24(content, bigContent, intent);
		} else {
			return new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_notification)
					.setOngoing(true)
					.setCustomContentView(content)
					.setCustomBigContentView(bigContent)
					.setContentIntent(intent)
					.build();
		}
	}

	private RemoteViews buildRemoteViews(
			@LayoutRes int layout, @NonNull final NowPlayingState state) {
		boolean isPlaying = state.isPlaying();
		String trackKey = state.getTrackKey();
		String title = state.getTitle();
		String artist = state.getArtist();
		Bitmap albumArt = state.getAlbumArt();

		// 앨범아트가 없어도 그냥 넘긴다.
		if (trackKey == null || trackKey.isEmpty()) {
			// Null and empty text both fall back to string resources, so no text view is left
			// blank. The track key goes into the view named noti_device_name.
			trackKey = context.getString(R.string.label_unknown);
		}
		if (title == null || title.isEmpty()) {
			title = context.getString(R.string.label_unknown_title);
		}
		if (artist == null || artist.isEmpty()) {
			artist = context.getString(R.string.label_unknown_artist);
		}

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout);
		remoteViews.setTextViewText(R.id.noti_device_name, trackKey);
		// Exactly one of the two buttons is visible: while playing only pause shows, and while
		// paused only play, so each tap sends the opposite command.
		remoteViews.setViewVisibility(R.id.noti_play_button, (isPlaying ? View.GONE : View.VISIBLE));
		remoteViews.setViewVisibility(R.id.noti_pause_button, (isPlaying ? View.VISIBLE : View.GONE));
		remoteViews.setTextViewText(R.id.noti_track_title_view, title);
		remoteViews.setTextViewText(R.id.noti_track_artist_view, artist);
		if (albumArt != null) {
			remoteViews.setImageViewBitmap(R.id.noti_albumart_view, albumArt);
		}

		// The buttons' broadcasts stay inside this app: addressed to its package, they reach its
		// manifest receiver (from API 26 implicit broadcasts do not) and the screens' receivers.
		Intent intent;
		// All five broadcasts use request code 0 but differ in action, so the system keeps a
		// separate PendingIntent for each. FLAG_UPDATE_CURRENT reuses that same one every time the
		// views are rebuilt instead of adding new ones.
		intent = new Intent("com.pribenix.akconnect.noti.play").setPackage(context.getPackageName());
		remoteViews.setOnClickPendingIntent(R.id.noti_play_button, PendingIntent
				.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag));

		intent = new Intent("com.pribenix.akconnect.noti.pause").setPackage(context.getPackageName());
		remoteViews.setOnClickPendingIntent(R.id.noti_pause_button, PendingIntent
				.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag));

		intent = new Intent("com.pribenix.akconnect.noti.prev").setPackage(context.getPackageName());
		remoteViews.setOnClickPendingIntent(R.id.noti_prev_button, PendingIntent
				.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag));

		intent = new Intent("com.pribenix.akconnect.noti.next").setPackage(context.getPackageName());
		remoteViews.setOnClickPendingIntent(R.id.noti_next_button, PendingIntent
				.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag));

		intent = new Intent("com.pribenix.akconnect.noti.exit").setPackage(context.getPackageName());
		remoteViews.setOnClickPendingIntent(R.id.noti_exit_button, PendingIntent
				.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag));

		return remoteViews;
	}

	@RequiresApi(api = Build.VERSION_CODES.N)
	private Notification buildNotificationApi24(
			RemoteViews content, RemoteViews bigContent, PendingIntent intent) {
		Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				? new Notification.Builder(context, channelId) : new Notification.Builder(context);
		return builder
				.setSmallIcon(R.drawable.ic_notification)
				.setOngoing(true)
				.setCustomContentView(content)
				.setCustomBigContentView(bigContent)
				.setContentIntent(intent)
				.build();
	}

	void cancelNotification() {
		notificationManager.cancel(notificationId);
	}

	void showNotification(final NowPlayingState state) {
		// A null state posts nothing and leaves any notification already shown unchanged.
		if (state == null) {
			return;
		}

		RemoteViews content = buildRemoteViews(R.layout.noti_content_layout, state);
		RemoteViews bigContent = buildRemoteViews(R.layout.noti_big_content_layout, state);

		// The cast keeps only the low 32 bits of the time, so the value may be negative; it serves
		// only to give each call its own request code.
		final int requestCode = (int) System.currentTimeMillis();
		Intent intent = new Intent(context, SplashActivity.class);
		intent.putExtra("com.pribenix.akconnect.noti.showPlayer", true);
		// If SplashActivity is already in the task, CLEAR_TOP finishes the activities above it and
		// SINGLE_TOP hands this intent to that instance instead of starting a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent pendingIntent;
		// On API 19 alone, the earlier PendingIntent with this request code is cancelled and
		// replaced rather than updated, and no immutability flag is added.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			pendingIntent = PendingIntent
					.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		} else {
			pendingIntent = PendingIntent
					.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag);
		}

		notificationManager.notify(notificationId, buildNotification(content, bigContent, pendingIntent));
	}
}
