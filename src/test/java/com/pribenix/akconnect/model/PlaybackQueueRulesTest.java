/*
 * Exercises PlaybackController's queue with no renderer or network: each test builds plain tracks,
 * starts play on a list, then checks the current item after placements and next or previous calls.
 * The queue's full order is read through its asynchronous fetchItems, which the queue helper
 * drives to completion by idling the main looper.
 */
package com.pribenix.akconnect.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
        // Each test begins with shuffle off and repeat NONE, so the rules start from the list's
        // own order.
        controller = new PlaybackController(RuntimeEnvironment.getApplication());
        controller.setShuffle(false);
        controller.setRepeatMode(RepeatMode.NONE);
    }

    /**
     * The title doubles as the file path, so every track has a path and tracks with different
     * titles have different paths.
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

    private String current() {
        IndexedMediaItem item = controller.getQueue().getCurrentItem();
        return item != null ? item.getItem().getTitle() : null;
    }

    /**
     * fetchItems answers through a listener; the loop idles the main looper until any callback
     * sets done or 10 seconds pass. On error, cancellation or timeout, the titles gathered so far,
     * possibly none, are returned and the assertion on them fails.
     */
    private List<String> queue() throws InterruptedException {
        final List<String> titles = new ArrayList<>();
        final boolean[] done = {false};
        controller.getQueue().fetchItems(new TaskListener<Collection<IndexedMediaItem>>() {
            @Override
            public void onSuccess(Collection<IndexedMediaItem> items) {
                for (IndexedMediaItem item : items) {
                    titles.add(item.getItem().getTitle());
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
        long end = System.currentTimeMillis() + 10000;
        while (!done[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return titles;
    }

    @Test
    public void addsAtTopBottomAndAfterTheCurrentSong() throws Exception {
        List<MediaItem> list = tracks("A", "B", "C");
        controller.play(list, list.get(1));
        assertEquals("B", current());

        // Trace from A, B, C with B current: TOP gives X, A, B, C; BOTTOM gives X, A, B, C, Y;
        // CURRENT_SONG puts Z right after B, giving X, A, B, Z, C, Y. Each call must return true.
        assertTrue(controller.addToPlayQueue(tracks("X"), Placement.TOP));
        assertTrue(controller.addToPlayQueue(tracks("Y"), Placement.BOTTOM));
        assertTrue(controller.addToPlayQueue(tracks("Z"), Placement.CURRENT_SONG));

        assertEquals(List.of("X", "A", "B", "Z", "C", "Y"), queue());
        assertEquals("B", current());
    }

    @Test
    public void nextAndPreviousFollowOrderRepeatAndShuffle() throws Exception {
        List<MediaItem> list = tracks("A", "B", "C");
        controller.play(list, list.get(0));
        controller.playNext();
        assertEquals("B", current());
        controller.playPrevious();
        assertEquals("A", current());
        // Even with repeat NONE, previous from A, the first item, wraps to C, the last.
        controller.playPrevious();
        assertEquals("C", current());

        // A skip ignores repeat ONE.
        controller.setRepeatMode(RepeatMode.ONE);
        assertEquals(RepeatMode.ONE, controller.getRepeatMode());
        // From C, next goes to A although repeat is ONE.
        controller.playNext();
        assertEquals("A", current());
        controller.setRepeatMode(RepeatMode.NONE);

        // Shuffle visits every item once per pass, and previous walks the same path back.
        controller.setShuffle(true);
        List<MediaItem> five = tracks("1", "2", "3", "4", "5");
        // A new list is played while shuffle is on. Four nexts from 1 give five entries, and the
        // set check needs all five distinct, so no track repeats within the pass.
        controller.play(five, five.get(0));
        List<String> visited = new ArrayList<>();
        visited.add(current());
        for (int i = 0; i < 4; i++) {
            controller.playNext();
            visited.add(current());
        }
        assertEquals(new HashSet<>(List.of("1", "2", "3", "4", "5")), new HashSet<>(visited));
        // Previous retraces visited from index 3 down to 0, the shuffle path in reverse.
        for (int i = 3; i >= 0; i--) {
            controller.playPrevious();
            assertEquals(visited.get(i), current());
        }
    }
}
