/*
 * Robolectric tests that drive PlaybackController, each starting from a fresh controller with
 * shuffle off and repeat NONE. They check where addToPlayQueue places songs relative to the
 * current one, how playNext and playPrevious move under wrap-around, repeat ONE and shuffle, and
 * that queued URLs follow a server to a new host with their percent-encoding kept. Helpers build
 * tracks whose title also serves as file path, and read the queue through the asynchronous
 * fetchItems callback by pumping the main looper.
 */
package com.pribenix.akconnect.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pribenix.akconnect.model.device.LocalServer;
import com.pribenix.akconnect.model.media2.IndexedMediaItem;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.media2.MusicTrack2;
import com.pribenix.akconnect.task.TaskListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/** The queue's placement and its next/previous rules, driven through PlaybackController. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackQueueRulesTest {
    private PlaybackController controller;

    @Before
    public void setUp() {
        // A new controller per test keeps queue contents and modes from leaking between tests, so
        // the expected orders stay deterministic.
        controller = new PlaybackController(RuntimeEnvironment.getApplication());
        controller.setShuffle(false);
        controller.setRepeatMode(RepeatMode.NONE);
    }

    /**
     * Tests identify songs only by title, so the title is reused as the file path to give each
     * track a distinct path.
     */
    static MusicTrack2 track(String title) {
        MusicTrack2 track = new MusicTrack2();
        track.setTitle(title);
        track.setFilePath(title);
        return track;
    }

    static List<MediaItem> tracks(String... titles) {
        List<MediaItem> list = new ArrayList<>();
        for (String title : titles) {
            list.add(track(title));
        }
        return list;
    }

    /**
     * Returns null when the queue has no current item, rather than failing.
     */
    private String current() {
        IndexedMediaItem item = controller.getQueue().getCurrentItem();
        return item != null ? item.getItem().getTitle() : null;
    }

    private List<String> queue() throws InterruptedException {
        final List<String> titles = new ArrayList<>();
        for (MediaItem item : items()) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    /**
     * Blocks until fetchItems reports, then returns the items in callback order; an error or
     * cancel also ends the wait and yields whatever was collected, possibly an empty list.
     */
    private List<MediaItem> items() throws InterruptedException {
        final List<MediaItem> queued = new ArrayList<>();
        // A one-element array is used because the anonymous listener can only capture effectively
        // final locals, yet must flip this flag.
        final boolean[] done = {false};
        controller.getQueue().fetchItems(new TaskListener<Collection<IndexedMediaItem>>() {
            @Override
            public void onSuccess(Collection<IndexedMediaItem> items) {
                for (IndexedMediaItem item : items) {
                    queued.add(item.getItem());
                }
                done[0] = true;
            }

            @Override
            public void onError(Exception exception) {
                done[0] = true;
            }

            @Override
            public void onCancelled() {
                done[0] = true;
            }
        });
        // The ten-second deadline keeps a listener that never fires from hanging the test.
        long end = System.currentTimeMillis() + 10000;
        while (!done[0] && System.currentTimeMillis() < end) {
            // Idling the main looper runs callbacks posted there, and the short sleep gives other
            // threads time to progress between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return queued;
    }

    @Test
    public void addsAtTopBottomAndAfterTheCurrentSong() throws Exception {
        List<MediaItem> list = tracks("A", "B", "C");
        controller.play(list, list.get(1));
        assertEquals("B", current());

        assertTrue(controller.addToPlayQueue(tracks("X"), Placement.TOP));
        assertTrue(controller.addToPlayQueue(tracks("Y"), Placement.BOTTOM));
        assertTrue(controller.addToPlayQueue(tracks("Z"), Placement.CURRENT_SONG));

        // Starting from A B C with B current, TOP puts X first, BOTTOM puts Y last, and
        // CURRENT_SONG puts Z right after B, giving X A B Z C Y.
        assertEquals(List.of("X", "A", "B", "Z", "C", "Y"), queue());
        assertEquals("B", current());
    }

    @Test
    public void nextAndPreviousFollowOrderRepeatAndShuffle() throws Exception {
        // Play with nothing current starts the first song, under repeat ONE too.
        controller.setRepeatMode(RepeatMode.ONE);
        assertTrue(controller.addToPlayQueue(tracks("A", "B"), Placement.BOTTOM));
        controller.play();
        assertEquals("A", current());
        controller.setRepeatMode(RepeatMode.NONE);

        List<MediaItem> list = tracks("A", "B", "C");
        controller.play(list, list.get(0));
        controller.playNext();
        assertEquals("B", current());
        controller.playPrevious();
        assertEquals("A", current());
        // From the first song, previous wraps to the last, C, even with repeat NONE.
        controller.playPrevious();
        assertEquals("C", current());

        // A skip ignores repeat ONE.
        controller.setRepeatMode(RepeatMode.ONE);
        assertEquals(RepeatMode.ONE, controller.getRepeatMode());
        controller.playNext();
        // Next from the last song, C, wraps to A instead of replaying C.
        assertEquals("A", current());
        controller.setRepeatMode(RepeatMode.NONE);

        // Shuffle visits every item once per pass, and previous walks the same path back.
        controller.setShuffle(true);
        List<MediaItem> five = tracks("1", "2", "3", "4", "5");
        controller.play(five, five.get(0));
        List<String> visited = new ArrayList<>();
        visited.add(current());
        for (int i = 0; i < 4; i++) {
            controller.playNext();
            visited.add(current());
        }
        // Shuffle order is random, so visits are compared as a set; five visits covering five
        // titles means each was played exactly once.
        assertEquals(new HashSet<>(List.of("1", "2", "3", "4", "5")), new HashSet<>(visited));
        // Walks back from the fourth visit to the first, expecting each previous step to retrace
        // the recorded path.
        for (int i = 3; i >= 0; i--) {
            controller.playPrevious();
            assertEquals(visited.get(i), current());
        }
    }

    @Test
    public void aServerBackAtANewAddressKeepsItsEncodedUrls() throws Exception {
        LocalServer server = new LocalServer(RuntimeEnvironment.getApplication());
        server.setAddress("newhost");
        MusicTrack2 track = track("A");
        // The track's URI holds the server's name, which ties it to that server.
        track.setUri(server.getName());
        track.setResourceUri("http://oldhost:9000/media/My%20Song.wav?v=1#t%201");
        track.setAlbumArtUri("http://oldhost:9000/art/Caf%C3%A9.jpg");
        controller.play(List.of(track), track);

        controller.updateServerState(server, false);
        long end = System.currentTimeMillis() + 10000;
        MediaItem queued = items().get(0);
        // The rewrite may land asynchronously, so the queue is re-read until oldhost disappears or
        // the deadline passes.
        while (queued.getResourceUri().contains("oldhost") && System.currentTimeMillis() < end) {
            queued = items().get(0);
        }
        // Only the host changes; port, path, query, fragment and escapes such as %20 and %C3%A9
        // stay exactly as encoded.
        assertEquals("http://newhost:9000/media/My%20Song.wav?v=1#t%201", queued.getResourceUri());
        assertEquals("http://newhost:9000/art/Caf%C3%A9.jpg", ((MusicTrack2) queued).getAlbumArtUri());
    }
}
