/*
 * Robolectric tests of LocalServer against the phone library that PhoneTestSupport.setUp prepares.
 * Browsing starts at root id "0" and drills down through the object ids the results carry.
 * Searches go through searchCategory. A media store change notification bumps the server's content
 * version after a delay. The browse helper and searches wait on a Pages collector that gathers
 * every page until the end signal. The expected titles and orders all come from the library
 * Host.preparePhone seeds.
 */
package com.pribenix.akconnect.local;

import static com.pribenix.akconnect.local.PhoneTestSupport.titles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.os.Looper;
import android.provider.MediaStore;

import com.pribenix.akconnect.local.browse.BrowseManager;

import com.pribenix.akconnect.model.BrowseCategory;
import com.pribenix.akconnect.model.device.LocalServer;
import com.pribenix.akconnect.model.media2.ContentObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The phone's library and its search through LocalServer. */
@RunWith(RobolectricTestRunner.class)
public class LocalLibraryTest {
    /**
     * Built after PhoneTestSupport.setUp, so it reads the freshly seeded library.
     */
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        PhoneTestSupport.setUp();
        server = new LocalServer(RuntimeEnvironment.getApplication());
    }

    private List<ContentObject> browse(String id) throws InterruptedException {
        PhoneTestSupport.Pages<ContentObject> pages = new PhoneTestSupport.Pages<>();
        // User data is null; results arrive only through the collector.
        server.browse(id, pages, null);
        return pages.await();
    }

    /**
     * The failure message lists the titles present, so a missing entry shows what was there
     * instead.
     */
    private static ContentObject named(List<ContentObject> items, String title) {
        for (ContentObject item : items) {
            if (title.equals(item.getTitle())) {
                return item;
            }
        }
        throw new AssertionError(title + " not in " + titles(items));
    }

    @Test
    public void browsesEachRootAndDrillsDown() throws Exception {
        List<ContentObject> roots = browse("0");
        // Roots come in the server's category order, not alphabetically.
        assertEquals(List.of("SONGS", "ARTISTS", "ALBUMS", "GENRES", "FOLDER", "PLAYLISTS"), titles(roots));

        // Songs come back sorted by title.
        assertEquals(List.of("Harbour Walk", "Morning Light", "Night Drive", "Paper Boats", "Red Kite", "Slow River"),
                titles(browse(named(roots, "SONGS").getObjectId())));
        assertEquals(List.of("City Lines", "Coastlines", "Hill Country", "Singles"),
                titles(browse(named(roots, "ALBUMS").getObjectId())));
        assertEquals(List.of("Jazz", "Pop", "Rock"), titles(browse(named(roots, "GENRES").getObjectId())));
        List<ContentObject> playlists = browse(named(roots, "PLAYLISTS").getObjectId());
        assertEquals(List.of("Road Trip"), titles(playlists));
        // Playlist members keep their play order rather than title order.
        assertEquals(List.of("Night Drive", "Red Kite", "Morning Light"), titles(browse(playlists.get(0).getObjectId())));
        // One storage volume: its top level is listed directly.
        List<ContentObject> folders = browse(named(roots, "FOLDER").getObjectId());
        assertEquals(List.of("Music"), titles(folders));
        // Inside a folder, subfolders are listed before files.
        assertEquals(List.of("Alma Reyes", "Ben Ortiz", "01 Paper Boats.wav"), titles(browse(folders.get(0).getObjectId())));

        List<ContentObject> artists = browse(named(roots, "ARTISTS").getObjectId());
        assertEquals(List.of("Alma Reyes", "Ben Ortiz"), titles(artists));
        List<ContentObject> albums = browse(named(artists, "Alma Reyes").getObjectId());
        // An artist's container lists that artist's albums, and an album lists its tracks in an
        // order other than by title: Morning Light before Harbour Walk.
        assertEquals(List.of("City Lines", "Coastlines"), titles(albums));
        assertEquals(List.of("Morning Light", "Harbour Walk"), titles(browse(named(albums, "Coastlines").getObjectId())));
    }

    @Test
    public void libraryChangeGivesTheServerANewRootPath() {
        // As the manager starts them.
        BrowseManager.getInstance().registerObserver();
        // Both the observer and the server's listening are started, as the manager does, for a
        // change to reach the version.
        server.startListening();
        String before = server.getContentVersion();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Two changes in a burst are reported once, half a second after the last.
        resolver.notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
        resolver.notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
        // At 400 ms after the second change the 500 ms delay has not run out, so the version is
        // unchanged; another 200 ms passes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(before, server.getContentVersion());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The version is a decimal counter as text, and the two-change burst moves it one step,
        // for example "7" to "8".
        assertEquals(String.valueOf(Long.parseLong(before) + 1), server.getContentVersion());
        // Unregistering and stopping keeps this observer from reacting to changes in later tests
        // in the same sandbox.
        BrowseManager.getInstance().unregisterObserver();
        server.stopListening();
    }

    @Test
    public void searchesSongsArtistsAndAlbums() throws Exception {
        PhoneTestSupport.Pages<ContentObject> songs = new PhoneTestSupport.Pages<>();
        // Matching ignores case: "river" finds "Slow River".
        server.searchCategory(BrowseCategory.SONGS, "river", songs, null);
        assertEquals(List.of("Slow River"), titles(songs.await()));

        PhoneTestSupport.Pages<ContentObject> artists = new PhoneTestSupport.Pages<>();
        server.searchCategory(BrowseCategory.ARTISTS, "ortiz", artists, null);
        assertEquals(List.of("Ben Ortiz"), titles(artists.await()));

        PhoneTestSupport.Pages<ContentObject> albums = new PhoneTestSupport.Pages<>();
        server.searchCategory(BrowseCategory.ALBUMS, "lines", albums, null);
        // A substring anywhere in the title matches, so "lines" finds both City Lines and
        // Coastlines.
        assertEquals(List.of("City Lines", "Coastlines"), titles(albums.await()));
    }
}
