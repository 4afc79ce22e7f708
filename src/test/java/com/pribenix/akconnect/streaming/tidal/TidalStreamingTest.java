/*
 * Runs the TIDAL client end to end against a TidalServer started once for the whole class, going
 * through TidalDevice and TidalStreamingService the way the app does. Requests answer through
 * Callback2: any number of onSuccess pages, then one onError whose argument is null on success.
 * The Result collector and the browse and search helpers turn that into blocking calls by idling
 * the Robolectric main looper. The server's accounts, favourites and playlists outlive each test.
 * Every test that changes them therefore undoes the change before it ends, and setUp resets the
 * subscription tier.
 */
package com.pribenix.akconnect.streaming.tidal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pribenix.akconnect.model.BrowseCategory;
import com.pribenix.akconnect.model.device.TidalDevice;
import com.pribenix.akconnect.model.error.StreamInfo;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.media2.MediaContainer;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.request.ApiError;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.model.request.Cancellable;
import com.pribenix.akconnect.streaming.proxy.HttpProxy;
import com.pribenix.akconnect.streaming.tidal.items.ArtistItem;
import com.pribenix.akconnect.streaming.tidal.items.TidalPlaylistItem;
import com.pribenix.akconnect.streaming.tidal.items.TrackItem;
import com.pribenix.akconnect.streaming.tidal.request.TidalServiceException;
import com.pribenix.akconnect.streaming.tidal.service.TidalBiography;
import com.pribenix.akconnect.streaming.tidal.service.TidalSoundQuality;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import stubs.tidal.TidalServer;

/**
 * The TIDAL client against the stand-in server (stubs/tidal-server), through TidalDevice and
 * TidalStreamingService as the app uses them. The app's API and image hosts point at the stand-in
 * by the akconnect.tidal.* system properties set for the test run (pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class TidalStreamingTest {
    /**
     * Account known to TidalServer; the password must match it for login to succeed, and the
     * wrong-password test relies on any other value failing.
     */
    private static final String USER = "listener@example.com";
    private static final String PASSWORD = "tide-pass-1";
    /**
     * Shared by all tests and started once, so its state carries from one test to the next.
     */
    private static TidalServer server;

    /**
     * Rebuilt in setUp for each test, and rebuilt again mid-test to act like a fresh app start
     * that picks up the stored session.
     */
    private TidalDevice device;
    private TidalStreamingService client;

    /** Collects what a request reports; onError (null on success) ends every request. */
    static class Result<T> implements Callback2<T> {
        final List<T> values = new ArrayList<>();
        ApiError error;
        /**
         * Volatile because await polls it from the test thread while the callback sets it.
         */
        volatile boolean done;

        @Override
        public synchronized void onSuccess(Cancellable<T> request, T result, Object userData) {
            values.add(result);
        }

        @Override
        public void onError(Cancellable<T> request, ApiError error, Object userData) {
            this.error = error;
            done = true;
        }

        /**
         * Polls for up to 15 s, idling the main looper each round so callbacks posted to the main
         * thread get delivered. It sleeps 5 ms between rounds and fails the test if onError never
         * arrives.
         */
        Result<T> await() throws InterruptedException {
            for (long end = System.currentTimeMillis() + 15000; !done && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertTrue("request did not finish", done);
            return this;
        }

        /**
         * For single-answer requests only: it asserts that there was no error and exactly one
         * onSuccess value, so a paged result with two pages fails here.
         */
        T value() {
            assertNull(String.valueOf(error), error);
            assertEquals(1, values.size());
            return values.get(0);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // The server binds the host and port taken from the same property the client uses for its
        // API base, so the two always agree.
        URL api = new URL(System.getProperty("akconnect.tidal.api"));
        server = new TidalServer(new File("stubs/tidal-server"));
        server.start(api.getHost(), api.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // The last test switches this account to PREMIUM on the shared server; resetting to FREE
        // here keeps every other test on the lowest tier whatever the run order.
        server.setSubscription(USER, "FREE");
        device = new TidalDevice(RuntimeEnvironment.getApplication());
        client = device.getClient();
    }

    /**
     * Returns the login's error, or null when login succeeded.
     */
    private ApiError loginResult(String password) throws Exception {
        Result<com.pribenix.akconnect.streaming.tidal.service.TidalLoginInfo> r = new Result<>();
        client.login(USER, password, r);
        return r.await().error;
    }

    /** All pages of a browse id, failing on an error. */
    private List<ContentObject> browse(String id) throws Exception {
        Result<List<ContentObject>> r = new Result<>();
        device.browse(id, r, null);
        r.await();
        assertNull(String.valueOf(r.error), r.error);
        List<ContentObject> all = new ArrayList<>();
        for (List<ContentObject> page : r.values) {
            all.addAll(page);
        }
        return all;
    }

    /**
     * Object id of the first child of a browse id, so calls can be nested to walk down a tree,
     * always taking the first branch.
     */
    private String first(String id) throws Exception {
        List<ContentObject> items = browse(id);
        assertFalse("empty: " + id, items.isEmpty());
        return items.get(0).getObjectId();
    }

    private static List<String> titles(List<? extends ContentObject> items) {
        List<String> titles = new ArrayList<>();
        for (ContentObject item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    /**
     * Same paging and joining as browse, for a search restricted to one category.
     */
    private List<ContentObject> search(BrowseCategory category, String query) throws Exception {
        Result<List<ContentObject>> r = new Result<>();
        device.searchCategory(category, query, r, null);
        r.await();
        assertNull(r.error);
        List<ContentObject> all = new ArrayList<>();
        for (List<ContentObject> page : r.values) {
            all.addAll(page);
        }
        return all;
    }

    /**
     * For requests that report only their end: waits, then fails with the error text if there was
     * one.
     */
    private void ok(Result<Void> r) throws Exception {
        r.await();
        assertNull(String.valueOf(r.error), r.error);
    }

    @Test
    public void loginBrowsesEveryRootKindAndLogsOut() throws Exception {
        assertNull(loginResult(PASSWORD));
        assertTrue(device.isLoggedIn());
        // The lowest tier offers the lowest sound quality only.
        assertEquals(TidalSoundQuality.NORMAL, client.getSoundQuality());

        // The root's children are reached below by the ids "1" to "6", in the order listed here.
        assertEquals(Arrays.asList("What's New", "TIDAL Rising", "Playlists", "Genres", "My Favorites", "My Playlists"),
                titles(browse("0")));
        // What's New > Playlists > first featured category > its playlist > tracks
        List<ContentObject> featured = browse(first(first("1")));
        assertEquals(Collections.singletonList("Sea Songs"), titles(featured));
        assertEquals(Arrays.asList("Harbour Song", "Low Tide", "Salt Air", "Harbour Song (Night Mix)"),
                titles(browse(featured.get(0).getObjectId())));
        // Rising > Albums > first album's tracks; its cover comes from the image host
        List<ContentObject> rising = browse(first("2"));
        assertEquals(Arrays.asList("Harbour Song (Night Mix)", "Static Blue"), titles(browse(rising.get(0).getObjectId())));
        // For an album container, getAlbum holds the cover image URL, which must point at the
        // server's image host and decode as an image.
        String cover = ((MediaContainer) rising.get(0)).getAlbum();
        assertEquals(server.imageUrl() + "c0ffee00/0000/0000/0000/000000000204/320x320.jpg", cover);
        assertNotNull(ImageIO.read(new URL(cover)));
        // Playlists (moods) > Relax > its playlists
        assertEquals(Collections.singletonList("Rainy Evening"), titles(browse(first("3"))));
        // Genres > Folk > New albums
        assertEquals(Arrays.asList("Low Tide", "Salt Air EP"), titles(browse(browse(first("4")).get(1).getObjectId())));
        // My Favorites > Tracks, My Playlists: empty for a new user
        assertEquals(4, browse("5").size());
        assertTrue(browse(browse("5").get(2).getObjectId()).isEmpty());
        assertTrue(browse("6").isEmpty());

        // An artist page: top tracks first, by popularity; the biography and a track's credits.
        ArtistItem artist = (ArtistItem) search(BrowseCategory.ARTISTS, "harbour").get(0);
        List<ContentObject> artistPage = browse(artist.getObjectId());
        // The artist page has five entries: index 0 is top tracks and index 2 the list whose only
        // entry is the EP.
        assertEquals(5, artistPage.size());
        List<ContentObject> top = browse(artistPage.get(0).getObjectId());
        assertEquals("Harbour Song", top.get(0).getTitle());
        assertEquals(Collections.singletonList("Salt Air EP"), titles(browse(artistPage.get(2).getObjectId())));

        Result<TidalBiography> bio = new Result<>();
        client.getBiography(artist, bio, null);
        assertTrue(bio.await().value().getText().startsWith("Harbour Lights are"));
        Result<Map<String, List<String>>> credits = new Result<>();
        client.getCredits((TrackItem) top.get(0), credits, null);
        // Credits come back as a map from role to names; the test reads the "Composer" role.
        assertEquals(Collections.singletonList("Ada Moss"), credits.await().value().get("Composer"));

        Result<Void> logout = new Result<>();
        client.logout(logout);
        ok(logout);
        assertFalse(device.isLoggedIn());
    }

    @Test
    public void searchFavouriteAndStreamThroughProxy() throws Exception {
        assertNull(loginResult(PASSWORD));
        List<ContentObject> found = search(BrowseCategory.SONGS, "harbour");
        // Search results keep the server's order, so index 1 is the second hit.
        assertEquals(Arrays.asList("Harbour Song", "Low Tide", "Lantern", "Salt Air", "Harbour Song (Night Mix)"), titles(found));
        TrackItem track = (TrackItem) found.get(1);
        // As after a restart: a new device takes the stored session; its favourites are not read yet.
        device = new TidalDevice(RuntimeEnvironment.getApplication());
        client = device.getClient();

        assertFalse(client.isFavorite(track));
        Result<Void> add = new Result<>();
        client.addFavorite(track, add, null);
        ok(add);
        // After addFavorite, isFavorite turns true with no re-read of favourites.
        assertTrue(client.isFavorite(track));
        assertEquals(Collections.singletonList("Low Tide"), titles(browse(browse("5").get(2).getObjectId())));
        Result<Void> remove = new Result<>();
        client.removeFavorite(track, remove, null);
        ok(remove);
        assertFalse(client.isFavorite(track));
        // Removing the favourite leaves the shared favourite-tracks list empty again, which the
        // first test expects to find.
        assertTrue(browse(browse("5").get(2).getObjectId()).isEmpty());

        // The stream URL, handed on through the proxy, gives the stand-in's audio bytes.
        Result<StreamInfo> stream = new Result<>();
        device.getStreamInfo(track, stream);
        // Read straight from values rather than value(), so an error here does not fail the test
        // at this point.
        StreamInfo info = stream.await().values.get(0);
        assertEquals("audio/x-wav", info.getMimeType());
        // The proxy is a process-wide singleton; this test starts its own, as a new process would.
        HttpProxy running = ReflectionHelpers.getStaticField(HttpProxy.class, "instance");
        if (running != null) {
            running.stop();
        }
        // Clears the static field and stops whatever proxy an earlier test left running, so this
        // test does not reuse it.
        ReflectionHelpers.setStaticField(HttpProxy.class, "instance", null);
        HttpProxy.initialize(18490);
        HttpProxy.getInstance().start("127.0.0.1");
        try {
            // The first two arguments become path segments: the URL must begin with the proxy's
            // own host and port, then /track/302/.
            String url = HttpProxy.getInstance().createProxyUrl("track", "302", info.getExtension(), info.getUrl(), false);
            assertTrue(url, url.startsWith("http://127.0.0.1:18490/track/302/"));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = new URL(url).openStream()) {
                byte[] buf = new byte[4096];
                // Reads until read returns -1 at end of stream, so the whole body is compared byte
                // for byte with the server's audio file.
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            }
            assertArrayEquals(Files.readAllBytes(new File("stubs/tidal-server/tone.wav").toPath()), body.toByteArray());
        } finally {
            // Stopped in finally so the proxy's port is freed for later runs even when an
            // assertion fails.
            HttpProxy.getInstance().stop();
        }
    }

    @Test
    public void tidalPlaylistCreatedRenamedFilledTrimmedDeleted() throws Exception {
        assertNull(loginResult(PASSWORD));
        Result<ContentObject> created = new Result<>();
        device.createPlaylist("My Mix", created, null);
        // value() requires exactly one onSuccess carrying the new playlist, and isOwned marks it
        // as the user's own.
        TidalPlaylistItem playlist = (TidalPlaylistItem) created.await().value();
        assertTrue(playlist.isOwned());

        Result<Void> rename = new Result<>();
        device.renameItem(playlist, "Road Mix", rename, null);
        ok(rename);
        List<MediaItem> tracks = new ArrayList<>();
        // The query "o" is only a way to get at least three tracks; their order fixes which three
        // are added.
        for (ContentObject o : search(BrowseCategory.SONGS, "o")) {
            tracks.add((MediaItem) o);
        }
        Result<Void> fill = new Result<>();
        device.addToPlaylist(playlist, tracks.subList(0, 3), fill, null);
        ok(fill);

        List<ContentObject> mine = browse("6");
        assertEquals(Collections.singletonList("Road Mix"), titles(mine));
        Result<List<ContentObject>> lists = new Result<>();
        // browseRoot answers in a single page here, with the user's playlists only.
        device.browseRoot(lists, null);
        assertEquals(Collections.singletonList("Road Mix"), titles(lists.await().value()));
        assertEquals(3, ((TidalPlaylistItem) mine.get(0)).getNumberOfTracks());
        List<ContentObject> inside = browse(mine.get(0).getObjectId());
        // The playlist keeps the order in which the tracks were added.
        assertEquals(titles(tracks.subList(0, 3)), titles(inside));

        Result<Void> trim = new Result<>();
        // Removing the middle track must leave the first and third tracks, still in order.
        device.removeFromPlaylist(playlist, Collections.singletonList((MediaItem) inside.get(1)), trim, null);
        ok(trim);
        assertEquals(Arrays.asList(inside.get(0).getTitle(), inside.get(2).getTitle()), titles(browse(mine.get(0).getObjectId())));

        Result<Void> delete = new Result<>();
        // Deleting the playlist brings "My Playlists" back to empty on the shared server, as the
        // first test expects.
        device.deleteItems(Collections.singletonList((ContentObject) playlist), delete, null);
        ok(delete);
        assertTrue(browse("6").isEmpty());
    }

    @Test
    public void wrongPasswordAndExpiredSessionTakeTheirErrorPaths() throws Exception {
        // A rejected login reports a TidalServiceException, with HTTP code 401 and sub-code 3001
        // expected from the server.
        TidalServiceException wrong = (TidalServiceException) loginResult("not-the-password");
        assertEquals(401, wrong.getCode());
        assertEquals(3001, wrong.getSubCode());
        assertFalse(device.isLoggedIn());

        assertNull(loginResult(PASSWORD));
        // The favourite-tracks id is taken while the session is still valid, so the browse below
        // reaches the server with the expired session.
        String favouriteTracks = browse("5").get(2).getObjectId();
        server.expireSessions();
        Result<List<ContentObject>> r = new Result<>();
        device.browse(favouriteTracks, r, null);
        // A request on an expired session fails as session-expired, and the device is logged out
        // as well.
        assertTrue(((TidalServiceException) r.await().error).isSessionExpired());
        assertFalse(device.isLoggedIn());
    }

    @Test
    public void subscriptionTierCapsSoundQuality() throws Exception {
        // Set before login; the tier is read at login time. Here PREMIUM raises the quality to
        // HIGH, against NORMAL for FREE.
        server.setSubscription(USER, "PREMIUM");
        assertNull(loginResult(PASSWORD));
        assertEquals(TidalSoundQuality.HIGH, client.getSoundQuality());
    }
}
