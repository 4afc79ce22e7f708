/*
 * Robolectric tests that drive the app through Host, which starts the launcher flow and offers
 * activity, find, back, tap and settle. Each test stores its Host in the field so tearDown can
 * stop it. The class-level cleanup runs once after all tests.
 */
package com.pribenix.akconnect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.ui.fragment.BottomBarFragment;
import com.pribenix.akconnect.ui.fragment.MenuFragment;
import com.pribenix.host.Host;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start and exit through the screens: the launcher activity starts the manager and its services and
 * leads to the main screen, or to the player screen when the notification asks for it; Back on
 * the root screen offers the exit, which stops everything.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * A test that throws before assigning this makes tearDown fail as well, with a
     * NullPointerException.
     */
    private Host host;

    /** The stand-ins run per process; other test classes start their own. */
    @AfterClass
    public static void stopStandIns() {
        Host.stopStandIns();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void splashLeadsToMainWithDrawerAndBottomBar() throws Exception {
        host = Host.start(false);
        assertTrue(host.activity() instanceof MainActivity);
        MainActivity main = (MainActivity) host.activity();
        assertNotNull(main.findViewById(R.id.drawer_layout));
        Fragment menu = main.getSupportFragmentManager().findFragmentById(R.id.menu_fragment);
        Fragment bottom = main.getSupportFragmentManager().findFragmentById(R.id.bottom_bar);
        assertTrue(menu instanceof MenuFragment && menu.isAdded());
        // The bottom bar must be resumed and its view actually shown, not merely attached.
        assertTrue(bottom instanceof BottomBarFragment && bottom.isResumed() && bottom.getView().isShown());
    }

    @Test
    public void notificationExtraLeadsToPlayer() throws Exception {
        host = Host.start(false, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("com.pribenix.akconnect.noti.showPlayer", true));
        assertTrue(host.activity() instanceof PlayerActivity);
        assertNotNull(host.find("@player_content_container"));
    }

    @Test
    public void backOnRootAsksToExitAndExitStopsTheApp() throws Exception {
        host = Host.start(false);
        MainActivity main = (MainActivity) host.activity();
        // Back on the root screen brings up the exit prompt, which positive_button confirms.
        host.back();
        host.tap("@positive_button");
        // The 500 ms gives the exit time to finish the activity and stop the manager before the
        // checks.
        host.settle(500);
        assertTrue(main.isFinishing());
        // The exit must also stop the manager's control point, not only finish the activity.
        assertFalse(AkConnectManager.getInstance().getControlPointAccess().isRunning());
    }
}
