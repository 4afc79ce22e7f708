/*
 * Shared setup and waiting for the phone tests. setUp clears the static singletons by reflection,
 * prepares the phone through Host.preparePhone, and initializes BrowseManager and LocalWebServer
 * anew. It must run before a test builds a LocalServer. Pages and Result are callbacks that
 * collect what a request delivers. Their await methods poll done through the static await, which
 * drives the main looper while waiting so callbacks posted there can run.
 */
package com.pribenix.akconnect.local;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.pribenix.akconnect.control.ControlServer;
import com.pribenix.akconnect.local.browse.BrowseManager;
import com.pribenix.akconnect.local.playlists.PlaylistManager;
import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.local.server.LocalWebServer;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.request.ApiError;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.model.request.Cancellable;
import com.pribenix.akconnect.util.StorageManager;
import com.pribenix.host.Host;
import com.pribenix.stubs.mediastore.MediaStoreProvider;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Sets the phone up as the app finds it: storage granted, the media provider, the library singletons. */
final class PhoneTestSupport {
    private PhoneTestSupport() {
    }

    static MediaStoreProvider setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The singletons outlive one test in Robolectric's sandbox; each test starts them afresh.
        Field web = LocalWebServer.class.getDeclaredField("instance");
        web.setAccessible(true);
        if (web.get(null) != null) {
            ((LocalWebServer) web.get(null)).stop();
        }
        for (Class<?> c : new Class<?>[] {AkConnectManager.class, BrowseManager.class, StorageManager.class, LocalWebServer.class, PlaylistManager.class}) {
            // PlaylistManager's static state is the dbHelper field rather than instance; nulling
            // it drops the helper an earlier test held.
            Field f = c.getDeclaredField(c == PlaylistManager.class ? "dbHelper" : "instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // The phone is prepared after the reset, so the singletons initialized next start from the
        // new library.
        MediaStoreProvider media = Host.preparePhone();
        BrowseManager.initialize(app);
        // The web server is only initialized here; tests that serve files call start themselves.
        LocalWebServer.initialize(app, new ControlServer(app));
        return media;
    }

    /** The titles of the items, in order. */
    static List<String> titles(List<? extends ContentObject> items) {
        List<String> titles = new ArrayList<>();
        for (ContentObject item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    /** Runs the main looper until check holds, or fails after ten seconds. */
    static void await(java.util.function.BooleanSupplier check) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!check.getAsBoolean()) {
            // Wall-clock time, not looper time: the ten seconds count real waiting, whatever the
            // looper's clock does.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs the main-looper tasks due now without moving its clock, then sleeps briefly so
            // work on other threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Collects every page a request delivers until its finish signal (an onError with null). */
    static class Pages<T> implements Callback2<List<T>> {
        final List<T> items = new ArrayList<>();
        /**
         * A null error on finish means success; a non-null one marks a failed request.
         */
        ApiError error;
        boolean done;

        @Override
        public void onSuccess(Cancellable<List<T>> request, List<T> result, Object userData) {
            // Pages are appended as they arrive, so once done is set, items holds the whole
            // listing.
            items.addAll(result);
        }

        @Override
        public void onError(Cancellable<List<T>> request, ApiError error, Object userData) {
            this.error = error;
            // The end signal and a real error both arrive here; onSuccess never sets done.
            done = true;
        }

        List<T> await() throws InterruptedException {
            PhoneTestSupport.await(() -> done);
            if (error != null) {
                throw new AssertionError("request failed: " + error);
            }
            return items;
        }
    }

    /** One result of a request that delivers once. */
    static class Result<T> implements Callback2<T> {
        T value;
        ApiError error;
        boolean done;

        @Override
        public void onSuccess(Cancellable<T> request, T result, Object userData) {
            // A request that delivers once must still send the closing onError before await
            // returns, because only onError sets done.
            value = result;
        }

        @Override
        public void onError(Cancellable<T> request, ApiError error, Object userData) {
            this.error = error;
            done = true;
        }

        T await() throws InterruptedException {
            PhoneTestSupport.await(() -> done);
            if (error != null) {
                throw new AssertionError("request failed: " + error);
            }
            // The value stays null for Void requests and when no onSuccess came.
            return value;
        }
    }
}
