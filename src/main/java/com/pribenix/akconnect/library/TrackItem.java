/*
 * Builds an app-side music track from a parsed UPnP music track item, copying its identity,
 * descriptive tags, resource details and audio properties and marking it as coming from a remote
 * server. The Parcelable creator rebuilds instances from a Parcel through the superclass's parcel
 * constructor.
 */
package com.pribenix.akconnect.library;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.device.DeviceType;
import com.pribenix.akconnect.model.media2.MusicTrack2;
import com.pribenix.upnp.item.MusicTrackItem;

public class TrackItem extends MusicTrack2 {
    /**
     * Used only by CREATOR below; every field is read back by the superclass's parcel constructor.
     */
    private TrackItem(Parcel in) {
        super(in);
    }

    /**
     * Where the UPnP item can list several genres or artists, only the first of each is kept. The
     * uri is stored as given and may be null.
     */
    public TrackItem(@NonNull MusicTrackItem item, String uri) {
        setObjectId(item.getId());
        setParentId(item.getParentID());
        setTitle(item.getTitle());
        setCreator(item.getClassValue());
        setUri(uri);

        setResource(DeviceType.REMOTE_SERVER);
        setProtocolInfo(item.getProtocolInfoString());
        setGenre(item.getFirstGenre());
        setArtist(item.getFirstArtistName());
        setAlbum(item.getAlbum());
        setAlbumArtUri(item.getAlbumArtUriString());

        setComposer(item.getCreator());
        setTrackNumber(item.getOriginalTrackNumber());
        setDate(item.getDate());
        setDuration(item.getDurationMillis());

        setBitDepth(item.getBitsPerSample());
        setSampleRate(item.getSampleFrequency());
        setResourceUri(item.getResourceValue());
        setSize(item.getResourceSize());
        setMimeType(item.getContentFormat2());

        setDescription(item.getDescription());
    }

    /**
     * Required by Parcelable so that a parcelled TrackItem comes back as a TrackItem.
     */
    public static final Parcelable.Creator<TrackItem> CREATOR = new Parcelable.Creator<TrackItem>() {
        @Override
        public TrackItem createFromParcel(Parcel in) {
            return new TrackItem(in);
        }

        @Override
        public TrackItem[] newArray(int size) {
            return new TrackItem[size];
        }
    };
}
