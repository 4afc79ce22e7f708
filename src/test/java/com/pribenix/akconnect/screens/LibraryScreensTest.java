package com.pribenix.akconnect.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.pribenix.akconnect.MainActivity;
import com.pribenix.akconnect.R;
import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.model.AppPreferences;
import com.pribenix.akconnect.model.ServiceController;
import com.pribenix.akconnect.ui.widget.touch.ItemTouchListener;
import com.pribenix.host.Host;

import org.fourthline.cling.support.model.TransportState;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Locale;

import stubs.upnp.RendererStandIn;

/**
 * The library jobs through the screens, from the launcher, with the stand-ins (Host): the drawer,
 * browsing, edit mode and playlists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LibraryScreensTest {
    /**
     * Null until a test calls Host.start, so tearDown skips the stop when a test failed before
     * that.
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

    /** Lets the drawer's slide end. */
    private void frame() throws InterruptedException {
        host.settle(600);
    }

    /** Opens the drawer and the device group, which lists every device once it has two. */
    private void openGroup(String group) throws InterruptedException {
        // The first frame lets any earlier slide finish before the menu button opens the drawer;
        // the second waits for the drawer to open before the group is tapped.
        frame();
        host.tap("@toolbar_menu_button");
        frame();
        host.tap(group);
    }

    /** Found devices are listed, chosen, browsed down to tracks; a lost one leaves. */
    @Test
    public void drawerListsFoundDevicesAndBrowsesTheServer() throws Exception {
        // false is passed here and true in the first-run test, which then meets the permission
        // notice.
        host = Host.start(false);
        RendererStandIn kitchen = new RendererStandIn("Kitchen Speaker", 100);
        kitchen.start();
        try {
            // Waits up to 15 seconds until three renderers and three lists are known, Kitchen
            // Speaker among them, before the drawer is used.
            host.settleUntil(() -> AkConnectManager.getInstance().getItems().size() == 3
                    && AkConnectManager.getInstance().getLists().size() == 3, 15000);
            openGroup(host.activity().getString(R.string.menu_library_u));
            host.tap("Stand-in Media Server");
            frame();
            host.await("Music");
            host.tap("Music");
            host.await("Blue Hour");
            host.tap("Blue Hour");
            host.await("Morning Tide");
            assertTrue(host.texts().containsAll(Arrays.asList("Harbour Lights", "Ana Lind")));

            openGroup(host.activity().getString(R.string.menu_speaker_u));
            host.tap("Kitchen Speaker");
            frame();
            // Kitchen Speaker chosen in the drawer must become the manager's current renderer,
            // matched by its id.
            assertEquals("Kitchen Speaker", AkConnectManager.getInstance().getCurrentItem().getId());
            // Losing it brings the renderers back to two and shows the renderer-disconnected
            // dialog, which is confirmed before the drawer is reopened.
            kitchen.stop();
            host.settleUntil(() -> AkConnectManager.getInstance().getItems().size() == 2, 15000);
            host.await(host.activity().getString(R.string.label_renderer_disconnected));
            host.tap(host.activity().getString(R.string.label_confirm));
            frame();
            host.tap("@toolbar_menu_button");
            frame();
            assertTrue(host.texts().contains("Stand-in Renderer"));
            assertFalse(host.texts().contains("Kitchen Speaker"));
        } finally {
            // This also stops the extra speaker when the test fails before the stop above.
            kitchen.stop();
        }
    }

    /** Long press starts edit mode in a list with its row selected; then each tap selects a row. */
    private void select(String... rows) throws InterruptedException {
        // Edit mode is offered once the list has loaded.
        host.settleUntil(() -> host.find("@navibar_edit_button").isEnabled(), 5000);
        // rows must hold at least one title, since rows[0] is read unconditionally; the 300 ms
        // settle lets the last selection show.
        host.longTap(rows[0]);
        for (int i = 1; i < rows.length; i++) {
            host.tap(rows[i]);
        }
        host.settle(300);
    }

    /** A new playlist from the edit toolbar, renamed, opened, edited, played, deleted. */
    @Test
    public void phonePlaylistFromCreationToDeletion() throws Exception {
        host = Host.start(false);
        host.await("SONGS");
        host.tap("SONGS");
        host.await("Red Kite");
        // The two selected songs go into a new playlist named Road Mix through the add dialog,
        // which gets a second to finish.
        select("Night Drive", "Red Kite");
        host.tap("@edit_add_to_playlist_button");
        host.tap("@playlist_new_playlist");
        host.type("@input_view Road Mix");
        host.tap(host.activity().getString(R.string.label_add));
        host.settle(1000);

        openGroup(host.activity().getString(R.string.menu_playlist_u));
        frame();
        host.await("Road Mix");
        // Renaming needs edit mode with the playlist's row selected.
        select("Road Mix");
        host.tap("@edit_rename_button");
        // The name unchanged, Rename stays off.
        assertFalse(host.find("@positive_button").isEnabled());
        host.type("@input_view Night Mix");
        host.tap(host.activity().getString(R.string.label_rename));
        host.await("Night Mix");

        host.tap("Night Mix");
        host.await("Red Kite");
        // Before the drag, Night Drive is listed above Red Kite.
        assertTrue(host.texts().indexOf("Night Drive") < host.texts().indexOf("Red Kite"));
        // A drag of the first row onto the second, as the list's touch helper reports it; the order is kept.
        Fragment members = ((MainActivity) host.activity()).getSupportFragmentManager().findFragmentByTag("PLAYLIST")
                .getChildFragmentManager().findFragmentById(R.id.content_list);
        ((ItemTouchListener) members).onItemMove(0, 1);
        host.settle(500);
        // Leaving and reopening the playlist shows whether the move lasted: Red Kite must now be
        // above Night Drive.
        host.back();
        host.await(host.activity().getString(R.string.tidal_playlist_name_hint));
        host.tap("Night Mix");
        host.await("Red Kite");
        assertTrue(host.texts().indexOf("Red Kite") < host.texts().indexOf("Night Drive"));
        select("Red Kite");
        // Deleting Red Kite must leave Night Drive, and tapping it must put its title in the mini
        // player within 5 seconds.
        host.tap("@edit_delete_button");
        host.tap(host.activity().getString(R.string.label_confirm));
        host.settleUntil(() -> !host.texts().contains("Red Kite"), 5000);
        host.tap("Night Drive");
        host.settleUntil(() -> "Night Drive".equals(((TextView) host.find("@mini_player_title_view")).getText().toString()), 5000);

        host.back();
        host.await(host.activity().getString(R.string.tidal_playlist_name_hint));
        select("Night Mix");
        host.tap("@edit_delete_button");
        host.tap(host.activity().getString(R.string.label_confirm));
        // With Night Mix deleted, the playlist list shows its empty message.
        host.await(host.activity().getString(R.string.playlist_empty_message));
    }

    /** In the Korean locale the first run shows the permission notice, then three tutorial pages and Start. */
    @Test
    public void firstRunShowsNoticeAndTutorial() throws Exception {
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so it is restored in finally to keep the Korean setting
        // out of later tests.
        Locale.setDefault(Locale.KOREA);
        try {
            host = Host.start(true);
            host.tap("@permission_ok_button");
            ViewPager pages = (ViewPager) host.find("@tutorial_viewpager");
            // Three pages: two left swipes reach the last one, where the start button is tapped.
            // SONGS must then show, and the tutorial-or-permission flag must be off.
            assertEquals(3, pages.getAdapter().getCount());
            host.swipe("@tutorial_viewpager", "left", 0);
            host.swipe("@tutorial_viewpager", "left", 0);
            host.tap("@tutorial_start_button");
            host.await("SONGS");
            assertFalse(AppPreferences.shouldShowTutorialOrPermission(host.activity()));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** The phone browsed by album; selected songs go to now playing where the dialog says. */
    @Test
    public void albumSongsGoToNowPlayingWhereChosen() throws Exception {
        host = Host.start(false);
        host.await("ALBUMS");
        host.tap("ALBUMS");
        host.await("Coastlines");
        host.tap("Coastlines");
        host.await("Harbour Walk");
        select("Morning Light", "Harbour Walk");
        host.tap("@edit_add_to_nowplay_button");
        host.tap(host.activity().getString(R.string.settings_nowplay_add_to_bottom));
        host.tap(host.activity().getString(R.string.label_confirm));
        host.settle(500);
        // The text is read from the toast's own toast_message_view and must be the added-songs
        // string for 2, the number of songs selected.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message_view);
        assertEquals(host.activity().getString(R.string.edit_added_songs, 2), toast.getText().toString());
        assertTrue(AkConnectManager.getInstance().getPlaybackController().getQueue().hasPlayableItems());
    }

    /** With the network gone, a network library is not chosen and the dialog says why. */
    @Test
    public void networkLibraryNeedsTheNetwork() throws Exception {
        host = Host.start(false);
        ConnectivityManager connectivity = (ConnectivityManager) host.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and sending CONNECTIVITY_ACTION tells the app's receivers
        // that the network is gone; 1.5 seconds let them react.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.activity().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle(1500);
        openGroup(host.activity().getString(R.string.menu_library_u));
        host.tap("TIDAL");
        host.await(host.activity().getString(R.string.label_check_connectivity_message));
        // The list selected before the tap on TIDAL must still be active.
        assertTrue(AkConnectManager.getInstance().getSelectedList().isActive());
    }

    /** Wi-Fi off drops the network library and speaker with their alerts; back on, both are found again and play. */
    @Test
    public void networkLostAndBack() throws Exception {
        host = Host.start(false);
        ServiceController manager = AkConnectManager.getInstance();
        host.settleUntil(() -> manager.getItems().size() == 2 && manager.getLists().size() == 3, 15000);
        openGroup(host.activity().getString(R.string.menu_speaker_u));
        host.tap("Stand-in Renderer");
        openGroup(host.activity().getString(R.string.menu_library_u));
        host.tap("Stand-in Media Server");
        host.await("Music");

        host.network(false);
        host.await(host.activity().getString(R.string.label_renderer_disconnected));
        assertTrue(host.texts().contains(host.activity().getString(R.string.label_server_disconnected)));
        assertNotEquals("Stand-in Renderer", manager.getCurrentItem().getId());

        host.network(true);
        // Up to 20 seconds for both devices to be found again; the two confirms dismiss the two
        // dialogs.
        host.settleUntil(() -> manager.getItems().size() == 2 && manager.getLists().size() == 3, 20000);
        host.tap(host.activity().getString(R.string.label_confirm));
        host.tap(host.activity().getString(R.string.label_confirm));
        // Both groups open as they list the devices again.
        frame();
        host.tap("@toolbar_menu_button");
        frame();
        host.tap("Stand-in Renderer");
        frame();
        host.tap("SONGS");
        host.await("Red Kite");
        host.tap("Red Kite");
        host.settleUntil(() -> Host.speaker().getState() == TransportState.PLAYING, 10000);
    }

    /** TIDAL chosen in the drawer asks for the login, browses down to tracks with their covers; a playlist of the user's own. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tidalBrowsedAfterLogin() throws Exception {
        // Native graphics mode draws real pixels, which the cover check below needs in order to
        // compare colours.
        host = Host.start(false);
        openGroup(host.activity().getString(R.string.menu_library_u));
        host.tap("TIDAL");
        host.await(host.activity().getString(R.string.tidal_login));
        host.type("@tidal_login_username_input_view listener@example.com");
        host.type("@tidal_login_password_input_view tide-pass-1");
        host.tap("@tidal_login_button");
        host.await("Genres");
        host.tap("Genres");
        host.await("Folk");
        host.tap("Folk");
        host.await("New Albums");
        host.tap("New Albums");
        host.await("Low Tide");
        // The row shows the album's cover from TIDAL, not the album icon.
        host.settle(1000);
        // The colour at pixel (24, 24) of the album icon must differ from the colour shown in Low
        // Tide's icon view.
        assertNotEquals(BitmapFactory.decodeResource(host.activity().getResources(), R.drawable.list_album_icon).getPixel(24, 24),
                host.shownColour("@item_icon_view in Low Tide"));
        host.tap("Low Tide");
        host.await("Harbour Song");
        assertTrue(host.texts().containsAll(Arrays.asList("Lantern", "Harbour Lights")));

        // A TIDAL playlist made from the edit toolbar, its track removed, renamed and deleted in My Playlists.
        select("Lantern");
        host.tap("@edit_add_to_tidal_playlist_button");
        host.tap("@playlist_new_playlist");
        // An empty name is not offered.
        assertFalse(host.find("@positive_button").isEnabled());
        host.type("@input_view Beach Mix");
        host.tap(host.activity().getString(R.string.label_add));
        host.settle(2000);
        // Tapping the logo button must bring up a screen that lists My Playlists.
        host.tap("@toolbar_logo_button");
        host.await("My Playlists");
        host.tap("My Playlists");
        host.await("Beach Mix");
        host.tap("Beach Mix");
        host.await("Lantern");
        select("Lantern");
        host.tap("@edit_delete_button");
        host.tap(host.activity().getString(R.string.label_confirm));
        host.settleUntil(() -> !host.texts().contains("Lantern"), 5000);
        host.back();
        // The list reloads on the playlist's change.
        host.await("Beach Mix");
        select("Beach Mix");
        host.tap("@edit_rename_button");
        host.type("@input_view Dune Mix");
        host.tap(host.activity().getString(R.string.label_rename));
        host.await("Dune Mix");
        // Renaming and deleting each need the row selected in edit mode again; Dune Mix must then
        // disappear within 5 seconds.
        select("Dune Mix");
        host.tap("@edit_delete_button");
        host.tap(host.activity().getString(R.string.label_confirm));
        host.settleUntil(() -> !host.texts().contains("Dune Mix"), 5000);
    }
}
