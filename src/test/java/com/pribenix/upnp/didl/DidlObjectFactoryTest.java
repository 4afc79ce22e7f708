/*
 * Checks DidlObjectFactory.parse on DIDL-Lite text under Robolectric's runner. A music-album
 * container comes back as a MusicAlbum2 with its id, title, artist and genre. A music-track item
 * comes back as a MusicTrackItem with its resource URL, duration and bits per sample. A
 * NOT_IMPLEMENTED answer or cut-off XML gives null. Each document is HEAD followed by the test's
 * own elements and the closing tag.
 */
package com.pribenix.upnp.didl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pribenix.upnp.item.MusicTrackItem;
import com.pribenix.upnp.model.container.MusicAlbum2;

import org.fourthline.cling.support.model.DIDLObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DidlObjectFactoryTest {
    /**
     * Root start tag declaring the default DIDL-Lite namespace and the dc and upnp prefixes that
     * the child elements use; each test appends its objects and the closing root tag.
     */
    private static final String HEAD = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
            + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">";

    @Test
    public void containerBecomesMusicAlbum() {
        // The document holds a container and then an item; the assertions expect the container,
        // the first object, to come back rather than the track.
        DIDLObject object = DidlObjectFactory.parse(HEAD
                + "<container id=\"1$2\" parentID=\"1\" childCount=\"3\" restricted=\"1\">"
                + "<dc:title>Blue Train</dc:title><upnp:class>object.container.album.musicAlbum</upnp:class>"
                + "<upnp:artist>John Coltrane</upnp:artist><upnp:genre>Jazz</upnp:genre></container>"
                + "<item id=\"9\" parentID=\"1\" restricted=\"1\"><dc:title>x</dc:title>"
                + "<upnp:class>object.item.audioItem.musicTrack</upnp:class></item></DIDL-Lite>");

        assertTrue(object instanceof MusicAlbum2);
        MusicAlbum2 album = (MusicAlbum2) object;
        assertEquals("1$2", album.getId());
        assertEquals("Blue Train", album.getTitle());
        assertEquals("John Coltrane", album.getArtistName());
        assertEquals("Jazz", album.getGenre());
    }

    @Test
    public void musicTrackKeepsItsResource() {
        DIDLObject object = DidlObjectFactory.parse(HEAD
                + "<item id=\"7\" parentID=\"1$2\" restricted=\"1\"><dc:title>Moment's Notice</dc:title>"
                + "<upnp:class>object.item.audioItem.musicTrack</upnp:class>"
                + "<upnp:artist>John Coltrane</upnp:artist>"
                + "<res protocolInfo=\"http-get:*:audio/flac:*\" size=\"1234\" duration=\"0:09:10.000\""
                + " bitsPerSample=\"24\" sampleFrequency=\"96000\">http://10.0.0.5/7.flac</res></item></DIDL-Lite>");

        assertTrue(object instanceof MusicTrackItem);
        MusicTrackItem track = (MusicTrackItem) object;
        assertEquals("Moment's Notice", track.getTitle());
        assertEquals("John Coltrane", track.getFirstArtistName());
        assertEquals("http://10.0.0.5/7.flac", track.getResourceValue());
        // The duration attribute 0:09:10.000 is 9 × 60 + 10 = 550 s, so 550000 ms.
        assertEquals(Long.valueOf(550000), track.getDurationMillis());
        assertEquals(Long.valueOf(24), track.getBitsPerSample());
    }

    @Test
    public void notImplementedAndBrokenXmlGiveNull() {
        assertNull(DidlObjectFactory.parse("NOT_IMPLEMENTED"));
        // The root start tag is cut off, so the XML is malformed; parse must return null rather
        // than throw.
        assertNull(DidlObjectFactory.parse("<DIDL-Lite"));
    }
}
