package com.pribenix.akconnect.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pribenix.akconnect.MainActivity;
import com.pribenix.akconnect.R;
import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.host.Host;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.upnp.RendererStandIn;

/**
 * The library jobs through the screens, from the launcher, with the stand-ins (Host): the drawer,
 * browsing, edit mode and playlists.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {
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

    /** The drawer slides only while frames are drawn: let its slide end. */
    private void frame() throws InterruptedException {
        host.settle(500);
        View root = host.activity().getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        host.settle(100);
    }

    /** Opens the drawer and the device group, which lists every device once it has two. */
    private void openGroup(String group) throws InterruptedException {
        frame();
        host.tap("@toolbar_menu_button");
        frame();
        host.tap(group);
    }

    /** J3, J4, J6: found devices are listed, chosen, browsed down to tracks; a lost one leaves. */
    @Test
    public void drawerListsFoundDevicesAndBrowsesTheServer() throws Exception {
        host = Host.start(false);
        RendererStandIn kitchen = new RendererStandIn("Kitchen Speaker", 100);
        kitchen.start();
        try {
            host.settleUntil(() -> AkConnectManager.getInstance().getItems().size() == 3, 15000);
            openGroup(host.activity().getString(R.string.menu_library_u));
            host.tap("Stand-in Media Server");
            host.await("Music");
            host.tap("Music");
            host.await("Blue Hour");
            host.tap("Blue Hour");
            host.await("Morning Tide");
            assertTrue(host.texts().containsAll(java.util.Arrays.asList("Harbour Lights", "Ana Lind")));

            openGroup(host.activity().getString(R.string.menu_speaker_u));
            host.tap("Kitchen Speaker");
            assertEquals("Kitchen Speaker", AkConnectManager.getInstance().getCurrentItem().getId());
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
            kitchen.stop();
        }
    }
}
