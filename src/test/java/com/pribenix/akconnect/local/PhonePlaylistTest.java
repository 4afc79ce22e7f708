/*
 * Robolectric tests that drive LocalServer's playlist calls through a whole life cycle (create,
 * rename, refused duplicate name, adding songs plus a non-track item, swapping play order,
 * emptying, deleting) and check that a member's resource URL is stored exactly as given. Each
 * asynchronous call reports into a PhoneTestSupport Result or Pages object whose await blocks
 * until the callback has run, and the helpers read the server back through browseRoot for
 * playlists, browseChildren for members and browse on the container "1" for songs.
 */
package com.pribenix.akconnect.local;

import static com.pribenix.akconnect.local.PhoneTestSupport.titles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pribenix.akconnect.local.playlists.PlaylistItem;
import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.model.device.DeviceType;
import com.pribenix.akconnect.model.device.LocalServer;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.media2.ImageItem;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.media2.MusicTrack2;
import com.pribenix.akconnect.task.TaskListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A phone playlist (Playlist.db through the manifest's PlaylistsProvider) handled through LocalServer. */
@RunWith(RobolectricTestRunner.class)
public class PhonePlaylistTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        PhoneTestSupport.setUp();
        // The app's start: the manager holds the phone's server among its libraries.
        AkConnectManager.initialize(RuntimeEnvironment.getApplication());
        // Cast because the playlist calls used below belong to LocalServer rather than to the
        // device type findDevice returns.
        server = (LocalServer) AkConnectManager.getInstance().findDevice(DeviceType.LOCAL_SERVER);
    }

    private List<ContentObject> playlists() throws InterruptedException {
        PhoneTestSupport.Pages<ContentObject> pages = new PhoneTestSupport.Pages<>();
        server.browseRoot(pages, null);
        return pages.await();
    }

    private List<MediaItem> members(ContentObject playlist) throws InterruptedException {
        PhoneTestSupport.Pages<MediaItem> pages = new PhoneTestSupport.Pages<>();
        server.browseChildren(playlist, pages, null);
        return pages.await();
    }

    /**
     * Picks songs in the order of wanted by exact title; a missing title adds nothing, and a title
     * matching several songs adds each of them.
     */
    private List<MediaItem> songs(String... wanted) throws InterruptedException {
        PhoneTestSupport.Pages<ContentObject> pages = new PhoneTestSupport.Pages<>();
        server.browse("1", pages, null);
        List<MediaItem> picked = new ArrayList<>();
        for (String title : wanted) {
            for (ContentObject song : pages.await()) {
                if (title.equals(song.getTitle())) {
                    picked.add((MediaItem) song);
                }
            }
        }
        return picked;
    }

    private static <T> T done(PhoneTestSupport.Result<T> result) throws InterruptedException {
        return result.await();
    }

    @Test
    public void playlistIsCreatedRenamedFilledReorderedEmptiedAndDeleted() throws Exception {
        PhoneTestSupport.Result<ContentObject> created = new PhoneTestSupport.Result<>();
        server.createPlaylist("Mix", created, null);
        ContentObject mix = done(created);
        assertNotNull(mix);

        PhoneTestSupport.Result<Void> renamed = new PhoneTestSupport.Result<>();
        server.renameItem(mix, "Evening", renamed, null);
        done(renamed);
        // A single entry named Evening shows the rename changed the playlist rather than adding a
        // second one.
        assertEquals(List.of("Evening"), titles(playlists()));

        // Names stay unique.
        PhoneTestSupport.Result<ContentObject> again = new PhoneTestSupport.Result<>();
        server.createPlaylist("Evening", again, null);
        // Waits on the done flag instead of done(), then expects an error because the name Evening
        // is taken.
        PhoneTestSupport.await(() -> again.done);
        assertNotNull(again.error);

        // Non-track items are stored without breaking the batch, and are not listed.
        List<MediaItem> add = songs("Morning Light", "Red Kite", "Slow River");
        ImageItem cover = new ImageItem();
        cover.setObjectId("6$1$9");
        cover.setTitle("cover.jpg");
        add.add(cover);
        PhoneTestSupport.Result<Void> filled = new PhoneTestSupport.Result<>();
        server.addToPlaylist(mix, add, filled, null);
        done(filled);
        List<MediaItem> items = members(mix);
        // The three songs come back in the order added, and the image item is absent from the
        // listing.
        assertEquals(List.of("Morning Light", "Red Kite", "Slow River"), titles(items));
        PlaylistItem first = (PlaylistItem) items.get(0);
        assertEquals("Alma Reyes", first.getArtist());
        assertEquals("Coastlines", first.getAlbum());
        assertTrue(new File(first.getFilePath()).isFile());
        // Its library is online and still holds the track.
        assertTrue(first.isSearchable());

        PlaylistItem last = (PlaylistItem) items.get(2);
        // Swaps the play order values of the first and last members and sends only those two
        // changed items.
        int order = first.getPlayOrder();
        first.setPlayOrder(last.getPlayOrder());
        last.setPlayOrder(order);
        // A one-element array lets the anonymous listener set a flag the test can poll.
        final boolean[] reordered = {false};
        List<PlaylistItem> changed = new ArrayList<>();
        changed.add(first);
        changed.add(last);
        server.updatePlayOrderAsync(changed, new TaskListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                reordered[0] = true;
            }

            @Override
            public void onError(Exception exception) {
            }

            @Override
            public void onCancelled() {
            }
        });
        PhoneTestSupport.await(() -> reordered[0]);
        items = members(mix);
        // After the swap Slow River and Morning Light trade places, and Red Kite stays in the
        // middle.
        assertEquals(List.of("Slow River", "Red Kite", "Morning Light"), titles(items));

        PhoneTestSupport.Result<Void> emptied = new PhoneTestSupport.Result<>();
        // Removes the members as read after the reorder, leaving the playlist empty but still
        // present until deleteItems.
        server.removeFromPlaylist(mix, items, emptied, null);
        done(emptied);
        assertEquals(List.of(), titles(members(mix)));

        PhoneTestSupport.Result<Void> deleted = new PhoneTestSupport.Result<>();
        List<ContentObject> gone = new ArrayList<>();
        gone.add(mix);
        server.deleteItems(gone, deleted, null);
        done(deleted);
        assertEquals(List.of(), titles(playlists()));
    }

    @Test
    public void aMemberUrlKeepsItsEncodedPath() throws Exception {
        // The app names the phone's server after its address once the network is up.
        server.setAddress("phone");
        PhoneTestSupport.Result<ContentObject> created = new PhoneTestSupport.Result<>();
        server.createPlaylist("Mix", created, null);
        ContentObject mix = done(created);
        MusicTrack2 track = new MusicTrack2();
        track.setObjectId("1$7");
        track.setTitle("Tide Song");
        // The track's uri is the server's name, read after setAddress has set it.
        track.setUri(server.getName());
        // The path holds an encoded space and the fragment another, so any decoding or re-encoding
        // on the way would change the string.
        track.setResourceUri("http://phone:8080/media/Tide%20Song.wav#t%201");
        List<MediaItem> add = new ArrayList<>();
        add.add(track);
        PhoneTestSupport.Result<Void> filled = new PhoneTestSupport.Result<>();
        server.addToPlaylist(mix, add, filled, null);
        done(filled);

        // Exact string equality shows the stored URL was neither decoded nor re-encoded and kept
        // its fragment.
        assertEquals("http://phone:8080/media/Tide%20Song.wav#t%201", members(mix).get(0).getResourceUri());
    }
}
