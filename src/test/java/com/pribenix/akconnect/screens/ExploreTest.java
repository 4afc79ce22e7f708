package com.pribenix.akconnect.screens;

import com.pribenix.akconnect.model.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    @Test
    public void explore() throws Exception {
        AppPreferences.setTutorialShowed(RuntimeEnvironment.getApplication());
        AppPreferences.setPermissionAgreementShowed(RuntimeEnvironment.getApplication());
        Drive d = new Drive();
        d.start();
        System.out.println("MAIN: " + d.texts());
        d.tap("@toolbar_search_button");
        d.settle(500);
        System.out.println("TOP: " + d.top() + " " + d.texts());
        d.type("@search_input_view", "o");
        d.tap("@search_button");
        d.settle(3000);
        System.out.println("RESULT: " + d.texts());
        d.tap("Harbour Walk");
        d.settle(2000);
        System.out.println("PLAY: " + com.pribenix.akconnect.model.AkConnectManager.getInstance().getPlaybackController().getTrackInfo().getTitle() + " " + d.texts());
        d.tap("Coastlines");
        d.settle(2000);
        System.out.println("ALBUM: " + d.texts());
        d.back();
        System.out.println("BACK: " + d.texts());
        d.longTap("Slow River");
        d.settle(1000);
        System.out.println("EDIT: " + d.texts() + " toolbar " + d.find("@search_edit_tool_bar").isShown());
        d.back();
        d.type("@search_input_view", "zzzz");
        d.tap("@search_button");
        d.settle(2000);
        com.pribenix.akconnect.model.ContentLoader l = com.pribenix.akconnect.model.AkConnectManager.getInstance().getPlayQueue();
        System.out.println("LOADER: loaded " + l.isLoaded() + " loading " + l.isLoading() + " q " + l.getQuery());
        System.out.println("EMPTY: " + d.texts() + " empty " + d.find("@search_empty_view").isShown());
    }
}
