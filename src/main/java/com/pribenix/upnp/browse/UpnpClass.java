/*
 * Lists the UPnP classes a search can ask for; each constant holds the class string taken from the
 * library, which SearchCommand puts into its upnp:class criterion.
 */
package com.pribenix.upnp.browse;

import org.fourthline.cling.support.model.container.MusicAlbum;
import org.fourthline.cling.support.model.container.MusicArtist;
import org.fourthline.cling.support.model.item.MusicTrack;

/**
 * UPnP Class types available in this application
 */
public enum UpnpClass {
    MUSIC_TRACK(MusicTrack.CLASS.getValue()),
    MUSIC_ALBUM(MusicAlbum.CLASS.getValue()),
    MUSIC_ARTIST(MusicArtist.CLASS.getValue());

    private String className = null;

    private UpnpClass(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
