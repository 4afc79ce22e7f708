package com.pribenix.akconnect.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pribenix.akconnect.MainActivity;
import com.pribenix.akconnect.PlayerActivity;
import com.pribenix.akconnect.R;
import com.pribenix.akconnect.VolumeDialog;
import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.model.PlaybackController;
import com.pribenix.akconnect.model.RepeatMode;
import com.pribenix.akconnect.model.error.PlayState;
import com.pribenix.akconnect.model.media2.IndexedMediaItem;
import com.pribenix.akconnect.task.TaskListener;
import com.pribenix.host.Host;

import org.fourthline.cling.support.model.TransportState;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Player jobs through the screens, from SplashActivity with the stand-ins: the phone's
 * library played on the phone and on the stand-in UPnP renderer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerScreensTest {
    /**
     * Replaced by chooseSpeaker during a test, so tearDown always stops whichever Host is current.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        // A new Host per test, so every test starts again from the app's first screens.
        host = Host.start(false);
    }

    /** The stand-ins run per process; other test classes start their own. */
    @AfterClass
    public static void stopStandIns() {
        Host.stopStandIns();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /**
     * Looked up on every call rather than kept in a field, so the polling lambdas always read the
     * manager's current controller.
     */
    private static PlaybackController controller() {
        return AkConnectManager.getInstance().getPlaybackController();
    }

    private void awaitState(PlayState state) throws InterruptedException {
        // getPlaybackInfo can be null before the player has reported anything, so it is checked
        // before its state; the wait gives up after 10 seconds.
        host.settleUntil(() -> controller().getPlaybackInfo() != null
                && controller().getPlaybackInfo().getState() == state, 10000);
    }

    private String text(String id) {
        // The id string is resolved by the Host; the cast fails if that view is not a TextView.
        return ((TextView) host.find(id)).getText().toString();
    }

    /** A key to the top activity's window (the overlay's window is not among the host's windows). */
    private void key(int code) throws InterruptedException {
        // The decor view of whatever activity is on top receives the keys, so once VolumeDialog is
        // showing, later keys go to it.
        View window = host.activity().getWindow().getDecorView();
        // DOWN then UP make one full press, and the 100 ms settle below lets the app handle it
        // before the next key.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        host.settle(100);
    }

    /** Deletes the song's file from the phone's storage. */
    private static void deleteSong(String title) throws Exception {
        // Walks the whole external storage tree and deletes every file whose name contains the
        // title, so one call removes every match. The paths are collected into an array before any
        // delete, and a failed delete fails the test.
        for (File file : Files.walk(Environment.getExternalStorageDirectory().toPath()).map(Path::toFile)
                .toArray(File[]::new)) {
            if (file.getName().contains(title)) {
                assertTrue(file.delete());
            }
        }
    }

    /** The volume overlay's label. */
    private String overlayVolume() {
        // Read from the top activity, so it only works while the VolumeDialog overlay is on top.
        return ((TextView) host.activity().findViewById(R.id.volume_value_view)).getText().toString();
    }

    /** Plays a song of the phone's library from the Songs list, on the phone. */
    private void playPhoneSong(String title) throws InterruptedException {
        // The SONGS tab is awaited first because the library loads asynchronously after launch.
        host.await("SONGS");
        host.tap("SONGS");
        host.await(title);
        host.tap(title);
    }

    /** Chooses the stand-in renderer in the drawer's speaker group. */
    private void chooseSpeaker() throws Exception {
        // The app starts again with the devices already on the network, so its first search finds them.
        host.stop();
        // A new Host, so the app's first search sees the renderer that is already on the network.
        host = Host.start(false);
        host.await("SONGS");
        // Up to 20 seconds for the renderer to appear among the manager's items, matched by its
        // id.
        host.settleUntil(() -> AkConnectManager.getInstance().getItems().stream()
                .anyMatch(r -> "Stand-in Renderer".equals(r.getId())), 20000);
        host.tap("@toolbar_menu_button");
        host.settle(500);
        // The drawer's speaker group is opened by its localised label, so the test follows the
        // string resource rather than fixed text.
        host.tap(host.activity().getString(R.string.menu_speaker_u));
        host.await("Stand-in Renderer");
        host.tap("Stand-in Renderer");
        // Done only when the controller has a volume and its renderer is the chosen one, so volume
        // reads later in the test come from that renderer.
        host.settleUntil(() -> controller().getVolume() != null
                && "Stand-in Renderer".equals(controller().getRenderer().getId()), 10000);
    }

    /** On the phone: a tapped song plays; mini player and player screen follow and control it. */
    @Test
    public void phoneSongPlaysAndPlayerScreensControlIt() throws Exception {
        playPhoneSong("Red Kite");
        awaitState(PlayState.PLAYING);
        // Pausing straight away gives the player screen a known paused state to start from.
        host.tap("@mini_player_pause_button");
        awaitState(PlayState.PAUSED_PLAYBACK);
        assertEquals("Red Kite", text("@mini_player_title_view"));
        assertEquals("Ben Ortiz", text("@mini_player_subtitle_view"));

        host.tap("@mini_player_title_view");
        assertTrue(host.activity() instanceof PlayerActivity);
        assertEquals("Red Kite", text("@player_title_view"));
        assertEquals("Ben Ortiz", text("@player_subtitle_view"));
        // On the phone the player's heading is the label_my_device string formatted with the
        // device model.
        assertEquals(host.activity().getString(R.string.label_my_device, android.os.Build.MODEL),
                text("@player_title"));

        SeekBar progress = (SeekBar) host.find("@player_track_progress_bar");
        // setProgress alone seeks nothing: the seek happens in the bar's listener when tracking
        // stops, so that callback is invoked by hand. The wait for a position of at least 2000
        // below reads the controller after this seek.
        progress.setProgress(2);
        shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
        // The button's paused colour is recorded so the later checks can tell the play and pause
        // looks apart.
        int paused = host.shownColour("@player_play_button");
        host.tap("@player_play_button");
        awaitState(PlayState.PLAYING);
        host.settleUntil(() -> controller().getTimeInfo().getPosition() >= 2000, 5000);
        // The button shows the state: pause while playing, play while paused.
        assertNotEquals(paused, host.shownColour("@player_play_button"));
        host.tap("@player_play_button");
        awaitState(PlayState.PAUSED_PLAYBACK);
        assertEquals(paused, host.shownColour("@player_play_button"));

        // Slow River follows Red Kite in the queue built from the Songs list, so next and then
        // previous land back on Red Kite.
        host.tap("@player_next_button");
        host.settleUntil(() -> "Slow River".equals(text("@player_title_view")), 5000);
        host.tap("@player_prev_button");
        host.settleUntil(() -> "Red Kite".equals(text("@player_title_view")), 5000);

        // One tap is expected to leave the controller's repeat mode at ALL, and one tap on shuffle
        // turns shuffle on.
        host.tap("@player_repeat_button");
        assertEquals(RepeatMode.ALL, controller().getRepeatMode());
        host.tap("@player_shuffle_button");
        assertTrue(controller().isShuffle());
    }

    /** The player's two-pane layout: a wide screen shows the player and now playing side by side. */
    @Test
    @Config(qualifiers = "w720dp-land")
    public void wideScreenShowsPlayerBesideNowPlaying() throws Exception {
        // Under the w720dp-land qualifier the NOW PLAYING pane and the player's title are both on
        // screen at once.
        playPhoneSong("Red Kite");
        awaitState(PlayState.PLAYING);
        host.tap("@mini_player_pause_button");
        host.tap("@mini_player_title_view");
        host.await("NOW PLAYING");
        assertEquals("Red Kite", text("@player_title_view"));
    }

    /** Titles of the now playing queue, in play order. */
    private List<String> queue() {
        // fetchItems answers through a callback, so titles fill in asynchronously and the method
        // waits on the flag. Every outcome sets the flag, so an error or a cancel ends the wait
        // with whatever titles were gathered, usually none.
        List<String> titles = new ArrayList<>();
        AtomicBoolean done = new AtomicBoolean();
        controller().getQueue().fetchItems(new TaskListener<Collection<IndexedMediaItem>>() {
            @Override
            public void onSuccess(Collection<IndexedMediaItem> items) {
                for (IndexedMediaItem item : items) {
                    titles.add(item.getItem().getTitle());
                }
                done.set(true);
            }

            @Override
            public void onError(Exception exception) {
                done.set(true);
            }

            @Override
            public void onCancelled() {
                done.set(true);
            }
        });
        try {
            host.settleUntil(done::get, 5000);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return titles;
    }

    /** The queue is listed; a tap plays a row; rows are moved, removed and added to a playlist. */
    @Test
    public void nowPlayingListsPlaysMovesRemovesAndAddsToPlaylist() throws Exception {
        // Playing from the Songs list fills the queue with the library's songs, and the now
        // playing list shows them.
        playPhoneSong("Harbour Walk");
        awaitState(PlayState.PLAYING);
        host.tap("@mini_player_pause_button");
        host.tap("@mini_player_nowplay_button");
        assertTrue(host.activity() instanceof PlayerActivity);
        host.await("NOW PLAYING");

        host.tap("Red Kite");
        // A tapped row plays, checked by the title of the controller's current track.
        host.settleUntil(() -> "Red Kite".equals(controller().getTrackInfo().getDetail().getTitle()), 5000);
        // The toggled layout: back to the player to pause, then to now playing again.
        host.tap("@player_button");
        host.tap("@player_play_button");
        host.tap("@player_nowplay_button");

        // Edit mode shows the rows' move handles; the first row is dragged below the second.
        host.longTap("Night Drive");
        // After the drag the former second row, Morning Light, heads the queue, polled through
        // queue().
        host.swipe("@item_move_button in Harbour Walk", "down", 80);
        host.settleUntil(() -> queue().indexOf("Morning Light") == 0, 5000);

        // Deletes the row selected by the long tap above (Night Drive) once OK confirms; five
        // songs remain, so the queue held six.
        host.tap("@edit_delete_button");
        host.tap("OK");
        host.settleUntil(() -> !queue().contains("Night Drive"), 5000);
        assertEquals(5, queue().size());

        host.longTap("Slow River");
        host.tap("@edit_add_to_playlist_button");
        host.tap("New playlist");
        host.type("@input_view Evening");
        host.tap("Add");
        // The toast uses a custom view, so its message is read from toast_message_view rather than
        // from the toast's text.
        host.settleUntil(() -> ShadowToast.getLatestToast() != null, 5000);
        assertEquals("1 song added.", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.toast_message_view)).getText().toString());
    }

    /** Volume keys change the phone's volume through the VolumeDialog overlay. */
    @Test
    public void volumeKeysShowTheOverlayAndStopAtTheBounds() throws Exception {
        host.await("SONGS");
        // Both range and volume must be known before the key presses, because the bound check
        // below depends on the range's max.
        host.settleUntil(() -> controller().getVolumeRange() != null && controller().getVolume() != null, 5000);
        int max = controller().getVolumeRange().getMax();
        // The first press shows 1, so the volume starts at 0; the second of the two downs below
        // presses against the lower bound and the label stays at 0.
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(host.activity() instanceof VolumeDialog);
        assertEquals("1", overlayVolume());
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("0", overlayVolume());
        host.settleUntil(() -> Integer.valueOf(0).equals(controller().getVolume()), 5000);
        // max + 1 presses from 0, one more than needed, so the last press hits the upper bound.
        // With a max of 15, sixteen presses still show "15".
        for (int i = 0; i <= max; i++) {
            key(KeyEvent.KEYCODE_VOLUME_UP);
        }
        assertEquals(String.valueOf(max), overlayVolume());
        host.settleUntil(() -> Integer.valueOf(max).equals(controller().getVolume()), 5000);
        // The overlay hides itself two seconds after the last key.
        host.settleUntil(() -> host.activity() instanceof MainActivity, 5000);
    }

    /** The notification shows the song; its buttons, pulled headphones, the headset button and its exit reach the player. */
    @Test
    public void notificationAndHeadsetButtonsControlPlaybackAndExit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        playPhoneSong("Red Kite");
        awaitState(PlayState.PLAYING);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The player's notification is expected under id 1, the id the exit check at the end waits
        // on too.
        host.settleUntil(() -> shadowOf(notifications).getNotification(1) != null, 5000);
        host.notificationShade();
        assertEquals("Red Kite", text("@noti_track_title_view"));

        host.tap("@noti_pause_button");
        awaitState(PlayState.PAUSED_PLAYBACK);
        host.tap("@noti_play_button");
        awaitState(PlayState.PLAYING);
        // Back closes the shade. Pulled headphones must pause playback and the headset button must
        // resume it.
        host.back();
        host.unplug();
        awaitState(PlayState.PAUSED_PLAYBACK);
        host.headset();
        awaitState(PlayState.PLAYING);

        // The exit button ends the screens too. Robolectric hands a broadcast addressed to one class
        // to every receiver of its action; Android hands it to that class alone, so it has to be
        // addressed to the app's package to reach the screens' receivers.
        host.notificationShade();
        host.tap("@noti_exit_button");
        // The shadow records every broadcast sent, so the exit intent can be checked for being
        // addressed to the package and not to a component.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent exit = sent.stream().filter(i -> "com.pribenix.akconnect.noti.exit".equals(i.getAction()))
                .findFirst().orElseThrow(AssertionError::new);
        assertNull(exit.getComponent());
        assertEquals(app.getPackageName(), exit.getPackage());
        // No top activity means every screen has finished, and the notification with id 1 is then
        // expected to be cancelled.
        host.settleUntil(() -> host.activity() == null, 5000);
        host.settleUntil(() -> shadowOf(notifications).getNotification(1) == null, 5000);
    }

    /** A song the phone's player cannot find raises the speaker-error alert. */
    @Test
    public void missingSongRaisesTheSpeakerErrorAlert() throws Exception {
        host.await("SONGS");
        host.tap("SONGS");
        // The row is awaited before its file is deleted, so the song is still listed while the
        // player can no longer find its file.
        host.await("Paper Boats");
        deleteSong("Paper Boats");
        host.tap("Paper Boats");
        String alert = host.activity().getString(R.string.label_renderer_file_not_found);
        host.await(alert);
        host.tap("OK");
        // OK must dismiss the alert, so its text disappears from the screen.
        host.settleUntil(() -> !host.texts().contains(alert), 5000);
    }

    /** Playing on the UPnP renderer (through the phone's web server), the 80% volume warning, and its speaker-error alert. */
    @Test
    public void phoneSongPlaysOnSpeakerAndLoudVolumeAsksFirstAndAlerts() throws Exception {
        chooseSpeaker();
        playPhoneSong("Red Kite");
        // The renderer's own transport state, read through the Host, shows the song reached the
        // speaker.
        host.settleUntil(() -> Host.speaker().getState() == TransportState.PLAYING, 10000);
        host.tap("@mini_player_title_view");
        assertEquals("Stand-in Renderer", text("@player_title"));
        assertEquals("Red Kite", text("@player_title_view"));

        SeekBar volume = (SeekBar) host.find("@player_volume_bar");
        // Dragging the bar fully right goes past the warning level and asks first; Cancel must
        // leave both the bar and the controller at 20.
        host.swipe("@player_volume_bar", "right", 0);
        host.await(host.activity().getString(R.string.player_volume_warning_message));
        host.tap("Cancel");
        host.settleUntil(() -> volume.getProgress() == 20, 5000);
        assertEquals(Integer.valueOf(20), controller().getVolume());

        // A song the speaker cannot fetch from the phone, from the songs list the player was opened over.
        host.tap("@player_close_button");
        host.await("Paper Boats");
        deleteSong("Paper Boats");
        host.tap("Paper Boats");
        // On the speaker a missing file raises label_renderer_error_occurred, not the
        // file-not-found alert the phone's player shows.
        host.await(host.activity().getString(R.string.label_renderer_error_occurred));
    }
}
