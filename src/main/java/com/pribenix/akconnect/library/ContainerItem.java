/*
 * Builds an app-side media container from a parsed UPnP album object, copying its identifiers,
 * title, artist and child count and marking it as coming from a remote server. The container kind
 * is worked out from the UPnP class string, and the Parcelable creator rebuilds instances from a
 * Parcel through the superclass's parcel constructor.
 */
package com.pribenix.akconnect.library;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.device.DeviceType;
import com.pribenix.akconnect.model.media2.ContainerType;
import com.pribenix.akconnect.model.media2.MediaContainer;
import com.pribenix.upnp.model.container.MusicAlbum2;

import java.util.Locale;

public class ContainerItem extends MediaContainer {
    /**
     * Used only by CREATOR below; every field is read back by the superclass's parcel constructor.
     */
    private ContainerItem(Parcel in) {
        super(in);
    }

    /**
     * The uri is stored as given and may be null, as when MediaInfoWrapper converts playback
     * metadata without one.
     */
    public ContainerItem(@NonNull MusicAlbum2 album, String uri) {
        setObjectId(album.getId());
        setParentId(album.getParentID());
        setTitle(album.getTitle());
        setCreator(album.getUpnpClass());
        setUri(uri);

        setResource(DeviceType.REMOTE_SERVER);
        setAlbumArtUri(album.getGenre());
        setArtist(album.getArtistName());
        setAlbum(album.getAlbumArtUriString());

        setChildCount(album.getChildCount());
        applyClassType(album.getUpnpClass());
    }

    /**
     * Matches on the suffix of the lower-cased class string, so a class such as
     * object.container.album.musicAlbum gives ALBUM, and a null or unmatched class gives UNKNOWN.
     * Locale.US keeps the lower-casing independent of the device language.
     */
    private void applyClassType(String className) {
        ContainerType type = ContainerType.UNKNOWN;
        if (className != null) {
            String temp = className.toLowerCase(Locale.US);
            if (temp.endsWith("musicalbum")) {
                type = ContainerType.ALBUM;
            } else if (temp.endsWith("musicartist")) {
                type = ContainerType.ARTIST;
            } else if (temp.endsWith("musicgenre")) {
                type = ContainerType.GENRE;
            } else if (temp.endsWith("playlist")) {
                type = ContainerType.PLAYLIST;
            } else if (temp.endsWith("storagefolder")) {
                type = ContainerType.FOLDER;
            }
        }
        setContainerType(type);
    }

    /**
     * Required by Parcelable so that a ContainerItem put into a Parcel comes back as a
     * ContainerItem and not as the base container type.
     */
    public static final Parcelable.Creator<ContainerItem> CREATOR = new Parcelable.Creator<ContainerItem>() {
        @Override
        public ContainerItem createFromParcel(Parcel in) {
            return new ContainerItem(in);
        }

        @Override
        public ContainerItem[] newArray(int size) {
            return new ContainerItem[size];
        }
    };
}
