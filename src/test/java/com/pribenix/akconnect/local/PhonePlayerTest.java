/*
 * Robolectric tests of LocalRenderer playing library tracks through MediaPlaybackService on the
 * seeded phone. setUp builds the service by hand and registers its binder for bindService. It then
 * records each state change from the listener into volatile fields that the tests poll with
 * PhoneTestSupport.await. Playback time moves only when a test idles the main looper, so positions
 * are exact: one second of idling gives a position of 1000.
 */
package com.pribenix.akconnect.local;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.pribenix.akconnect.local.player.MediaPlaybackService;
import com.pribenix.akconnect.model.device.LocalRenderer;
import com.pribenix.akconnect.model.device.LocalServer;
import com.pribenix.akconnect.model.device.Renderer;
import com.pribenix.akconnect.model.device.RendererListener;
import com.pribenix.akconnect.model.error.ErrorCode;
import com.pribenix.akconnect.model.error.PlayState;
import com.pribenix.akconnect.model.error.PlaybackInfo;
import com.pribenix.akconnect.model.error.TimeInfo;
import com.pribenix.akconnect.model.error.TrackInfo;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.media2.MediaItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/** On the phone: a library track played, paused and sought through LocalRenderer and MediaPlaybackService. */
@RunWith(RobolectricTestRunner.class)
public class PhonePlayerTest {
    private Application app;
    private LocalRenderer renderer;
    /**
     * Written by the listener callback and read by the await checks; volatile keeps the latest
     * value visible to the polling thread.
     */
    private volatile PlayState state;
    private volatile ErrorCode status;

    @Before
    public void setUp() throws Exception {
        PhoneTestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
        // The host creates the manifest's service and hands its binder to bindService.
        Intent intent = new Intent(app, MediaPlaybackService.class);
        // Only onCreate is run; onBind below then supplies the binder.
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class, intent).create().get();
        // Robolectric hands this binder to any bindService call for this component, which is how
        // the renderer reaches the service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), service.onBind(intent));
        renderer = new LocalRenderer(app);
        // Only state changes are recorded; track, volume and mute callbacks are ignored.
        renderer.addListener(new RendererListener() {
            @Override
            public void onTrackChanged(Renderer source, TrackInfo track) {
            }

            @Override
            public void onVolumeChanged(Renderer source, int volume) {
            }

            @Override
            public void onMuteChanged(Renderer source, boolean mute) {
            }

            @Override
            public void onStateChanged(Renderer source, PlaybackInfo info) {
                state = info.getState();
                status = info.getStatus();
            }
        });
        renderer.start();
        // Idling runs the main-thread work queued by start before any test sends a command.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MediaItem song(String title) throws InterruptedException {
        PhoneTestSupport.Pages<ContentObject> pages = new PhoneTestSupport.Pages<>();
        // Browsing "1" yields the song list, from which the tests pick tracks by title.
        new LocalServer(app).browse("1", pages, null);
        for (ContentObject song : pages.await()) {
            if (title.equals(song.getTitle())) {
                return (MediaItem) song;
            }
        }
        throw new AssertionError(title);
    }

    /**
     * The position is in milliseconds, as the asserts after elapse(1000) show.
     */
    private long position() throws InterruptedException {
        PhoneTestSupport.Result<TimeInfo> time = new PhoneTestSupport.Result<>();
        renderer.getTimeInfo(time, null);
        return time.await().getPosition();
    }

    private static void elapse(long ms) {
        // Advances the main looper's clock by ms and runs what falls due, which is how playback
        // time passes here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsPausesAndSeeksALibraryTrack() throws Exception {
        PhoneTestSupport.Result<Void> set = new PhoneTestSupport.Result<>();
        renderer.setMedia(song("Red Kite"), set, null);
        // setMedia must complete before play, so play never meets a renderer with no media.
        set.await();
        renderer.play(new PhoneTestSupport.Result<Void>(), null);
        PhoneTestSupport.await(() -> state == PlayState.PLAYING);

        elapse(1000);
        assertEquals(1000, position());

        renderer.pause(new PhoneTestSupport.Result<Void>(), null);
        PhoneTestSupport.await(() -> state == PlayState.PAUSED_PLAYBACK);
        elapse(500);
        // While paused, another 500 ms leaves the position at 1000.
        assertEquals(1000, position());

        PhoneTestSupport.Result<Void> sought = new PhoneTestSupport.Result<>();
        renderer.seek(3000, sought, null);
        sought.await();
        // The position reads 3000 right after seek completes, with no time elapsed.
        assertEquals(3000, position());

        // Resumed, it plays the last 500 ms of the 3.5 s track and stops.
        renderer.play(new PhoneTestSupport.Result<Void>(), null);
        PhoneTestSupport.await(() -> state == PlayState.PLAYING);
        // Another 600 ms from 3000 passes the 3500 ms end of the track, so playback stops by
        // itself.
        elapse(600);
        PhoneTestSupport.await(() -> state == PlayState.STOPPED);
        // Reaching the end gives STOPPED with status OK, unlike a stop caused by an error.
        assertEquals(ErrorCode.OK, status);
    }

    @Test
    public void missingFileIsReported() throws Exception {
        MediaItem track = song("Slow River");
        // The file is removed after browsing, so the item still carries its path and the failure
        // surfaces when playback starts; setMedia's result is not awaited.
        new java.io.File(((com.pribenix.akconnect.model.media2.MusicTrack2) track).getFilePath()).delete();
        renderer.setMedia(track, new PhoneTestSupport.Result<Void>(), null);
        renderer.play(new PhoneTestSupport.Result<Void>(), null);
        // The test waits for the first non-OK status rather than a state, then checks that the
        // state is STOPPED alongside it.
        PhoneTestSupport.await(() -> status != null && status != ErrorCode.OK);
        assertEquals(ErrorCode.FILE_NOT_FOUND, status);
        assertEquals(PlayState.STOPPED, state);
    }
}
