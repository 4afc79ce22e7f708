/*
 * Drives search, settings and the TIDAL dialogs through the screens under Robolectric; each test
 * starts its own Host and tearDown stops it, while the Host's devices stop once after the class.
 * The search helper opens SearchActivity when needed, types the query and waits for the loading
 * view to go. The more helper finds a row by its exact visible text and clicks its more button.
 * Results are checked on screen and through AkConnectManager, AppPreferences and the TIDAL client,
 * and Host.tidal() changes the service's subscription and sessions mid-test. queueTitles reads the
 * now playing queue through its asynchronous fetch.
 */
package com.pribenix.akconnect.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribenix.akconnect.MainActivity;
import com.pribenix.akconnect.R;
import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.model.AppPreferences;
import com.pribenix.akconnect.model.Placement;
import com.pribenix.akconnect.model.device.DeviceType;
import com.pribenix.akconnect.model.device.TidalDevice;
import com.pribenix.akconnect.model.media2.IndexedMediaItem;
import com.pribenix.akconnect.streaming.tidal.TidalStreamingService;
import com.pribenix.akconnect.streaming.tidal.service.TidalSoundQuality;
import com.pribenix.akconnect.task.TaskListener;
import com.pribenix.host.Host;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Search, settings and the TIDAL dialogs through the screens, from the launcher, with the
 * stand-ins (Host): search on the phone, the UPnP server and TIDAL; TIDAL login, logout,
 * subscription and sound quality; favourites; the info dialogs; the settings pages.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchSettingsScreensTest {
    /**
     * The account logIn types; the settings page shows this name once logged in, and Host.tidal()
     * sets subscriptions for it.
     */
    private static final String USER = "listener@example.com";
    private static final String PASSWORD = "tide-pass-1";
    /**
     * Null until a test starts a Host, which is why tearDown checks it.
     */
    private Host host;

    @After
    public void tearDown() throws Exception {
        if (host != null) {
            host.stop();
        }
    }

    @AfterClass
    public static void stopStandIns() {
        Host.stopStandIns();
    }

    /** Opens search from the main screen's toolbar and searches the chosen library. */
    private void search(String query) throws InterruptedException {
        // Only taps the search button when search is not already on top, so a second search reuses
        // the open screen's input.
        if (!(host.activity() instanceof com.pribenix.akconnect.SearchActivity)) {
            host.tap("@toolbar_search_button");
        }
        host.type("@search_input_view " + query);
        host.tap("@search_button");
        // Up to 15 seconds for the loading view to vanish; shown() turns a failed lookup into
        // false.
        host.settleUntil(() -> !shown("@search_loading_view"), 15000);
    }

    /**
     * Relies on host.find throwing AssertionError when nothing matches, so a missing view reads as
     * not shown instead of failing the test.
     */
    private boolean shown(String target) {
        try {
            return host.find(target) != null;
        } catch (AssertionError e) {
            return false;
        }
    }

    /**
     * Null when the queue has no current item, so callers compare with the expected title first.
     */
    private String playing() {
        IndexedMediaItem current = AkConnectManager.getInstance().getPlaybackController().getQueue().getCurrentItem();
        return current == null ? null : current.getItem().getTitle();
    }

    /** Taps the "more" button on the row showing that title (the nth such row). */
    private void more(String title, int nth) throws InterruptedException {
        List<View> rows = new ArrayList<>();
        // Collects every visible TextView whose text equals the title, in tree order, and takes
        // the nth. It then climbs its ancestors until one holds item_more_button, the row's own
        // button, and clicks it directly.
        collect(host.activity().getWindow().getDecorView(), title, rows);
        View row = rows.get(nth);
        while (row.findViewById(R.id.item_more_button) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.item_more_button).performClick();
        host.settle(300);
    }

    /**
     * Depth first, so matches come in layout order. isShown skips hidden views and contentEquals
     * needs the whole text, so "Harbour Song" does not match longer titles.
     */
    private static void collect(View view, String text, List<View> found) {
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /**
     * Reports nothing itself: after typing and tapping login it settles 1.5 seconds, and callers
     * await the outcome they expect.
     */
    private void logIn(String password) throws InterruptedException {
        host.await(host.activity().getString(R.string.tidal_login));
        host.type("@tidal_login_username_input_view " + USER);
        host.type("@tidal_login_password_input_view " + password);
        host.tap("@tidal_login_button");
        host.settle(1500);
    }

    /** Settles until the latest toast shows that message. */
    private void awaitToast(int message) throws InterruptedException {
        // Only the latest toast counts, so an earlier toast with the same message does not end the
        // wait.
        String text = host.activity().getString(message);
        host.settleUntil(() -> {
            Toast toast = ShadowToast.getLatestToast();
            return toast != null && text.contentEquals(((TextView) toast.getView().findViewById(R.id.toast_message_view)).getText());
        }, 5000);
    }

    private TidalStreamingService tidal() {
        // The TIDAL device is looked up by its type and cast to TidalDevice to reach its client.
        return ((TidalDevice) AkConnectManager.getInstance().findDevice(DeviceType.TIDAL)).getClient();
    }

    private List<String> queueTitles() throws InterruptedException {
        AtomicReference<Collection<IndexedMediaItem>> items = new AtomicReference<>();
        // Only a successful fetch sets items, so the wait below ends on success alone.
        AkConnectManager.getInstance().getPlaybackController().getQueue().fetchItems(new TaskListener<Collection<IndexedMediaItem>>() {
            public void onSuccess(Collection<IndexedMediaItem> result) { items.set(result); }
            public void onError(Exception exception) { }
            public void onCancelled() { }
        });
        host.settleUntil(() -> items.get() != null, 5000);
        List<String> titles = new ArrayList<>();
        for (IndexedMediaItem item : items.get()) {
            titles.add(item.getItem().getTitle());
        }
        return titles;
    }

    /** Search on the phone: a tab per category, an album opens, a song plays, edit mode adds to the queue; an empty search. */
    @Test
    public void phoneSearchOpensAlbumPlaysAndAddsInEditMode() throws Exception {
        host = Host.start(false);
        search("o");
        host.await("Songs (4)");
        // The result screen has a tab per category, each heading with its count, such as "Songs
        // (4)".
        assertTrue(host.texts().containsAll(Arrays.asList("Songs", "Artists", "Albums")));
        host.tap("Artists");
        host.await("Artist (1)");

        host.tap("Albums");
        host.await("Albums (2)");
        host.tap("Coastlines");
        host.await("Morning Light");
        // The album shows only its own songs, so a song from the other album is absent.
        assertFalse(host.texts().contains("Hill Country"));
        host.back();
        host.await("Hill Country");

        host.tap("Songs");
        host.tap("Harbour Walk");
        host.settleUntil(() -> "Harbour Walk".equals(playing()), 5000);

        // Edit mode: the toolbar slides in; "add to now playing" puts the song where the setting says.
        AppPreferences.setNowPlayLocationPopup(host.activity(), false);
        AppPreferences.setNowPlayLocation(host.activity(), Placement.TOP.getValue());
        host.longTap("Slow River");
        assertTrue(shown("@search_edit_tool_bar"));
        host.tap("@edit_add_to_nowplay_button");
        host.settle(500);
        assertEquals("Slow River", queueTitles().get(0));
        // Adding ends edit mode, so its toolbar is gone again.
        assertFalse(shown("@search_edit_tool_bar"));

        search("zzzz");
        host.await("No results.");
        // With no results the result view is not shown at all, only the "No results." message.
        assertFalse(shown("@search_result_view"));
    }

    /** Chooses a library in the drawer's library group. */
    private void chooseLibrary(String name) throws InterruptedException {
        host.tap("@toolbar_menu_button");
        // Settles 500 ms so the drawer is open before its group label is tapped.
        host.settle(500);
        host.tap(host.activity().getString(R.string.menu_library_u));
        host.await(name);
        host.tap(name);
        host.settle(300);
    }

    private void openSettings() throws InterruptedException {
        host.tap("@toolbar_menu_button");
        host.settle(500);
        host.tap(host.activity().getString(R.string.menu_settings_u));
    }

    private void chooseTidal() throws InterruptedException {
        chooseLibrary("TIDAL");
    }

    /** TIDAL login from its dialog (a wrong password first), search on TIDAL, favourite add and remove, the four info dialogs. */
    @Test
    public void tidalLoginSearchFavouriteAndInfoDialogs() throws Exception {
        host = Host.start(false);
        chooseTidal();
        logIn("not-the-password");
        // A wrong password keeps the login dialog up with this message, and the correct one then
        // opens the library at My Favorites.
        host.await("The username or password is not correct.");
        logIn(PASSWORD);
        host.await("My Favorites");

        search("harbour");
        host.await("Songs (5)");
        host.tap("Low Tide");
        host.settleUntil(() -> "Low Tide".equals(playing()), 5000);

        // The same favourite option adds the song and then removes it, each confirmed by its
        // toast.
        more("Harbour Song", 0);
        host.tap(host.activity().getString(R.string.tidal_option_favorite));
        awaitToast(R.string.tidal_added_to_favorites);
        more("Harbour Song", 0);
        host.tap(host.activity().getString(R.string.tidal_option_favorite));
        awaitToast(R.string.tidal_removed_from_favorites);

        more("Harbour Song", 0);
        host.tap(host.activity().getString(R.string.tidal_option_track_info));
        host.await("Credits");
        assertTrue(host.texts().containsAll(Arrays.asList("Harbour Lights", "Low Tide", "03:35")));
        host.back();
        // The artist row follows the five songs, each of which names the artist too.
        host.tap("Artists");
        more("Harbour Lights", 5);
        host.tap(host.activity().getString(R.string.tidal_option_bio));
        host.settleUntil(() -> host.texts().contains("Harbour Lights are a four-piece band from a fishing town,"
                + " known for slow, warm songs about the sea. They toured with Nora Vale and The Quiet Engines."
                + "\n\nSource: Stand-in notes"), 5000);
        host.back();

        search("glass");
        host.tap("Albums");
        // Index 1 picks the second visible row whose text is Glass Rooms.
        more("Glass Rooms", 1);
        host.tap(host.activity().getString(R.string.tidal_option_album_info));
        host.await("2021-02-19");
        assertTrue(host.texts().containsAll(Arrays.asList("Nora Vale", "07:15")));
        host.back();
        search("sea");
        more("Sea Songs", 0);
        host.tap(host.activity().getString(R.string.tidal_option_description));
        host.await("Songs about the sea");
        assertTrue(host.texts().contains("14:21"));
    }

    /** TIDAL from settings: login, the subscription and the qualities it offers, logout; an expired session leads back to login. */
    @Test
    public void tidalSettingsLoginQualityLogoutAndExpiredSession() throws Exception {
        host = Host.start(false);
        // The subscription is set before login, so the settings page shows the FREE tier's
        // qualities.
        Host.tidal().setSubscription(USER, "FREE");
        openSettings();
        host.await("About");
        host.tap("TIDAL");
        host.tap(host.activity().getString(R.string.tidal_login));
        logIn(PASSWORD);
        host.await(USER);
        // The lowest tier offers the lowest quality only.
        assertTrue(host.texts().contains("Normal"));
        assertFalse(host.texts().contains("High"));

        // Logout asks for confirmation; the positive button logs out, shows a toast, brings back
        // the login entry, and the client must report logged out.
        host.tap(host.activity().getString(R.string.tidal_logout));
        host.await(host.activity().getString(R.string.tidal_logout_confirm_message));
        host.tap("@positive_button");
        awaitToast(R.string.tidal_logout_done_message);
        host.await(host.activity().getString(R.string.tidal_login));
        assertFalse(tidal().isLoggedIn());

        // Changed before the next login, so the account comes back as PREMIUM and offers High,
        // which a tap stores as the client's sound quality.
        Host.tidal().setSubscription(USER, "PREMIUM");
        host.tap(host.activity().getString(R.string.tidal_login));
        logIn(PASSWORD);
        host.await("PREMIUM");
        host.tap("High");
        assertEquals(TidalSoundQuality.HIGH, tidal().getSoundQuality());

        // Two backs leave settings for the main screen.
        host.back();
        host.back();
        host.settleUntil(() -> host.activity() instanceof MainActivity, 5000);
        chooseTidal();
        host.await("My Favorites");
        host.tap("My Favorites");
        host.await("Tracks");
        // Sessions expire after the favourites list has loaded, so opening Tracks meets the
        // invalid-session dialog, whose positive button leads back to login.
        Host.tidal().expireSessions();
        host.tap("Tracks");
        host.await(host.activity().getString(R.string.tidal_invalid_session_message));
        host.tap("@positive_button");
        host.await(host.activity().getString(R.string.tidal_login));
        assertTrue(shown("@tidal_login_password_input_view"));
    }

    /** The playback page writes the now-play location and the popup setting, which adding to now playing follows; About shows the version and its pages. */
    @Test
    public void settingsPlaybackWritesPreferencesAndAboutOpensItsPages() throws Exception {
        host = Host.start(false);
        // Turned off first because the setting below is a toggle: one tap then turns the popup on.
        AppPreferences.setNowPlayLocationPopup(host.activity(), false);
        openSettings();
        host.await(host.activity().getString(R.string.settings_playback));
        host.tap(host.activity().getString(R.string.settings_playback));
        host.await(host.activity().getString(R.string.settings_nowplay_add_to_current));
        host.tap(host.activity().getString(R.string.settings_nowplay_add_to_current));
        // The tapped choice is written to the preferences as CURRENT_SONG's value.
        assertEquals(Placement.CURRENT_SONG.getValue(), AppPreferences.getNowPlayLocation(host.activity()));
        host.tap(host.activity().getString(R.string.settings_show_nowplay_location_popup));
        assertTrue(AppPreferences.isNowPlayLocationPopupShown(host.activity()));
        host.back();

        host.await(host.activity().getString(R.string.settings_about_app_l));
        host.tap(host.activity().getString(R.string.settings_about_app_l));
        host.await("1.0");
        for (int page : new int[] {R.string.settings_terms_service, R.string.settings_open_source_license}) {
            host.tap(host.activity().getString(page));
            // Robolectric's WebView has no size, so it is looked up, not found on the screen.
            host.settleUntil(() -> host.activity().findViewById(R.id.settings_web_view) != null, 5000);
            WebView web = host.activity().findViewById(R.id.settings_web_view);
            // The page is checked through the shadow's last loaded URL; it must lie under the
            // app's html assets.
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith("file:///android_asset/html/"));
            // Stripping the asset prefix gives the path inside assets; open throws if that file is
            // missing, failing the test.
            host.activity().getAssets().open(url.substring("file:///android_asset/".length())).close();
            host.back();
        }
        // Two backs leave About and settings for the main screen.
        host.back();
        host.back();
        host.settleUntil(() -> host.activity() instanceof MainActivity, 5000);

        // With the popup on, adding to now playing asks where first.
        search("o");
        host.longTap("Slow River");
        host.tap("@edit_add_to_nowplay_button");
        host.await(host.activity().getString(R.string.settings_nowplay_add_to_current));
        host.tap("@ok_button");
        host.settleUntil(() -> {
            try {
                return queueTitles().contains("Slow River");
            } catch (InterruptedException e) {
                // Wrapped unchecked because the lambda cannot throw InterruptedException from
                // queueTitles.
                throw new IllegalStateException(e);
            }
        }, 5000);
    }

    /** Search on a UPnP media server: the server's own search, an album opens, a track plays. */
    @Test
    public void upnpServerSearchOpensAlbumAndPlays() throws Exception {
        host = Host.start(false);
        chooseLibrary("Stand-in Media Server");
        // The server's search capabilities are asked once it is chosen; search opens after that.
        host.settleUntil(() -> Boolean.TRUE.equals(AkConnectManager.getInstance().getSelectedList().isSearchable()), 5000);
        search("night");
        host.tap("Albums");
        host.await("Night Trains");
        host.tap("Night Trains");
        host.await("Signal Box");
        host.tap("Signal Box");
        // A track opened from a server album plays, checked through the queue's current item.
        host.settleUntil(() -> "Signal Box".equals(playing()), 5000);
    }
}
