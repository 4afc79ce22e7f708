package com.pribenix.akconnect.screens;

import com.pribenix.akconnect.model.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import android.view.View;
import java.net.URL;

import stubs.tidal.TidalServer;

@RunWith(RobolectricTestRunner.class)
public class ExploreTidalTest {
    static void more(Drive d, String title) throws Exception { more(d, title, 0); }
    static void more(Drive d, String title, int skip) throws Exception {
        java.util.List<View> found = new java.util.ArrayList<>();
        for (View w : Drive.windows()) collectText(w, title, found);
        View v = found.get(skip);
        while (v.findViewById(com.pribenix.akconnect.R.id.item_more_button) == null) v = (View) v.getParent();
        v.findViewById(com.pribenix.akconnect.R.id.item_more_button).performClick();
        d.settle(500);
    }
    static void collectText(View v, String t, java.util.List<View> out) {
        if (!v.isShown()) return;
        if (v instanceof android.widget.TextView && t.contentEquals(((android.widget.TextView) v).getText())) out.add(v);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collectText(((android.view.ViewGroup) v).getChildAt(i), t, out);
    }

    @Test
    public void explore() throws Exception {
        URL api = new URL(System.getProperty("akconnect.tidal.api"));
        TidalServer server = new TidalServer(new File("stubs/tidal-server"));
        server.start(api.getHost(), api.getPort());
        try {
        AppPreferences.setTutorialShowed(RuntimeEnvironment.getApplication());
        AppPreferences.setPermissionAgreementShowed(RuntimeEnvironment.getApplication());
        Drive d = new Drive();
        d.start();
        d.tap("@toolbar_menu_button");
        System.out.println("DRAWER: " + d.texts());
        ((com.pribenix.akconnect.MainActivity) d.top()).onLibrarySelected((com.pribenix.akconnect.model.device.Server2) com.pribenix.akconnect.model.AkConnectManager.getInstance().findDevice(com.pribenix.akconnect.model.device.DeviceType.TIDAL));
        d.settle(1000);
        System.out.println("TIDAL: " + d.texts());
        d.type("@tidal_login_username_input_view", "listener@example.com");
        d.type("@tidal_login_password_input_view", "wrong");
        d.tap("@tidal_login_button");
        d.settle(2000);
        System.out.println("WRONG: " + d.texts());
        d.type("@tidal_login_password_input_view", "tide-pass-1");
        d.tap("@tidal_login_button");
        d.settle(2000);
        System.out.println("LOGGEDIN: " + d.texts());
        d.tap("@toolbar_search_button");
        d.type("@search_input_view", "harbour");
        d.tap("@search_button");
        d.settle(2000);
        System.out.println("SEARCH: " + d.texts());
        d.tap("@item_more_button");
        d.settle(500);
        System.out.println("OPTIONS: " + d.texts());
        d.tap("Favorite");
        d.settle(1500);
        System.out.println("FAV: " + d.texts());
        d.tap("@item_more_button");
        d.settle(500);
        System.out.println("OPTIONS2: " + d.texts());
        d.tap("Track info");
        d.settle(1500);
        System.out.println("INFO: " + d.texts());
        d.back();
        more(d, "Harbour Lights", 5);
        System.out.println("ARTOPT: " + d.texts());
        d.tap("Biography");
        d.settle(1500);
        System.out.println("BIO: " + d.texts());
        d.back();
        d.type("@search_input_view", "glass");
        d.tap("@search_button");
        d.settle(2000);
        System.out.println("GLASS: " + d.texts());
        more(d, "Glass Rooms", 1);
        System.out.println("ALBOPT: " + d.texts());
        d.tap("Album info");
        d.settle(1000);
        System.out.println("ALBINFO: " + d.texts());
        d.back();
        d.type("@search_input_view", "sea");
        d.tap("@search_button");
        d.settle(2000);
        System.out.println("SEA: " + d.texts());
        more(d, "Sea Songs");
        System.out.println("PLOPT: " + d.texts());
        d.tap("Description");
        d.settle(1000);
        System.out.println("PLINFO: " + d.texts());
        d.back();
        } finally { server.stop(); }
    }
}
