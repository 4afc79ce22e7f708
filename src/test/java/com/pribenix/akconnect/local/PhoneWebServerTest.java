/*
 * Robolectric test that starts LocalWebServer, takes two songs from the phone library through
 * LocalServer, and fetches their resource and album art URLs over real HTTP. Bodies are compared
 * byte for byte with the files on disk and the bundled placeholder asset. It also checks the DLNA
 * transfer header, maps a track URL back to its id, and expects a 404 for an id the library lacks.
 * tearDown stops the server so the next setUp finds it stopped.
 */
package com.pribenix.akconnect.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pribenix.akconnect.local.item.LocalAudioItem;
import com.pribenix.akconnect.local.server.LocalWebServer;
import com.pribenix.akconnect.model.device.LocalServer;
import com.pribenix.akconnect.model.media2.ContentObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/** The phone-to-renderer leg of playback: LocalWebServer serves phone tracks and their art at the URLs the items carry. */
@RunWith(RobolectricTestRunner.class)
public class PhoneWebServerTest {
    private LocalAudioItem track;
    private LocalAudioItem noArt;

    @Before
    public void setUp() throws Exception {
        PhoneTestSupport.setUp();
        // PhoneTestSupport.setUp only initializes the server; it is started here, before any URL
        // is fetched.
        LocalWebServer.getInstance().start();
        PhoneTestSupport.Pages<ContentObject> pages = new PhoneTestSupport.Pages<>();
        new LocalServer(RuntimeEnvironment.getApplication()).browse("1", pages, null);
        for (ContentObject song : pages.await()) {
            if ("Morning Light".equals(song.getTitle())) {
                // Morning Light's folder holds a cover.jpg, and Red Kite's album has no art; that
                // one serves the placeholder check.
                track = (LocalAudioItem) song;
            } else if ("Red Kite".equals(song.getTitle())) {
                noArt = (LocalAudioItem) song;
            }
        }
    }

    @After
    public void tearDown() {
        LocalWebServer.getInstance().stop();
    }

    private static byte[] body(HttpURLConnection conn) throws Exception {
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // transferTo reads to the end of the stream, so the whole body is compared.
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void servesTrackAndAlbumArtAndRefusesUnknownIds() throws Exception {
        String audioUrl = track.getResourceUri();
        HttpURLConnection audio = (HttpURLConnection) new URL(audioUrl).openConnection();
        assertEquals(200, audio.getResponseCode());
        assertEquals("audio/x-wav", audio.getContentType());
        assertEquals("Streaming", audio.getHeaderField("transferMode.dlna.org"));
        assertArrayEquals(Files.readAllBytes(new File(track.getFilePath()).toPath()), body(audio));
        // toTrackPath must give the last $-separated part of the object id: an id ending in "$17"
        // maps the URL to "17".
        assertEquals(track.getObjectId().substring(track.getObjectId().lastIndexOf('$') + 1),
                LocalWebServer.getInstance().toTrackPath(audioUrl));

        HttpURLConnection art = (HttpURLConnection) new URL(track.getAlbumArtUri()).openConnection();
        assertEquals(200, art.getResponseCode());
        assertEquals("image/jpeg", art.getContentType());
        // The art served is the cover.jpg beside the track's file.
        assertArrayEquals(Files.readAllBytes(new File(new File(track.getFilePath()).getParentFile(), "cover.jpg").toPath()),
                body(art));

        // An album without art gets the app's placeholder image.
        HttpURLConnection placeholder = (HttpURLConnection) new URL(noArt.getAlbumArtUri()).openConnection();
        assertEquals(200, placeholder.getResponseCode());
        assertEquals("image/jpeg", placeholder.getContentType());
        try (InputStream asset = RuntimeEnvironment.getApplication().getAssets().open("list_no_album_art_01.jpg")) {
            assertArrayEquals(asset.readAllBytes(), body(placeholder));
        }

        // The same URL with its last path segment replaced by 999, an id that is not in the
        // library.
        String unknown = audioUrl.substring(0, audioUrl.lastIndexOf('/') + 1) + "999";
        assertEquals(404, ((HttpURLConnection) new URL(unknown).openConnection()).getResponseCode());
    }
}
