/*
 * Models a playlist stored on the device as a playlist container tied to the local server type,
 * and adds a source path and an artwork URI to the inherited container fields. Instances are built
 * in this package from an integer id, or rebuilt from a Parcel through CREATOR. Equality and
 * hashing both rest only on the object id, which comes from that integer.
 */
package com.pribenix.akconnect.local.playlists;

import android.os.Parcel;
import android.os.Parcelable;

import com.pribenix.akconnect.model.device.DeviceType;
import com.pribenix.akconnect.model.media2.ContainerType;
import com.pribenix.akconnect.model.media2.MediaContainer;

public class LocalPlaylist extends MediaContainer {

    private String sourcePath = null;
    private String artworkUri = null;

    /**
     * Package-private, so only this package creates playlists. The int id becomes the object id
     * string (7 gives "7"). Container type and class are both PLAYLIST, and the URI is the local
     * server type's name.
     */
    LocalPlaylist(int id, String title, String sourcePath, String artworkUri) {
        setObjectId(String.valueOf(id));
        setTitle(title);
        setContainerType(ContainerType.PLAYLIST);
        setContainerClass(ContainerType.PLAYLIST);
        setUri(DeviceType.LOCAL_SERVER.getName());
        setResource(DeviceType.LOCAL_SERVER);
        this.sourcePath = sourcePath;
        this.artworkUri = artworkUri;
    }

    /**
     * Reads in the order writeToParcel writes: superclass fields, then sourcePath, then
     * artworkUri. Changing either order alone would swap the values.
     */
    private LocalPlaylist(Parcel in) {
        super(in);
        sourcePath = in.readString();
        artworkUri = in.readString();
    }

    /**
     * Two playlists are equal only when both carry the same non-null object id. A playlist with a
     * null id equals nothing, not even itself.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null && obj instanceof LocalPlaylist) {
            String objectId = getObjectId();
            if (objectId != null) {
                result = objectId.equals(((LocalPlaylist) obj).getObjectId());
            }
        }
        return result;
    }

    /**
     * Uses the same object id as equals and needs it to be non-null.
     */
    @Override
    public int hashCode() {
        return getObjectId().hashCode();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(sourcePath);
        parcel.writeString(artworkUri);
    }

    public static final Parcelable.Creator<LocalPlaylist> CREATOR = new Parcelable.Creator<LocalPlaylist>() {

        @Override
        public LocalPlaylist createFromParcel(Parcel parcel) {
            return parseFromParcel(parcel);
        }

        public LocalPlaylist parseFromParcel(Parcel in) {
            return new LocalPlaylist(in);
        }

        @Override
        public LocalPlaylist[] newArray(int size) {
            return newPlaylistArray(size);
        }

        public LocalPlaylist[] newPlaylistArray(int size) {
            return new LocalPlaylist[size];
        }

    };

}
