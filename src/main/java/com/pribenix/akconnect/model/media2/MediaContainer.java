/*
 * Models a media container such as an album, artist, genre, playlist or folder, adding art URI,
 * artist, album, genre, composer, child count and a ContainerType to the ContentObject fields. The
 * Parcel constructor reads these after super(in), in the same order writeToParcel writes them
 * after super.writeToParcel, with a null child count sent as -1. setContainerClass turns a
 * ContainerType into a Cling UPnP class string stored as the creator. equals and hashCode identify
 * containers by object id, and differing URIs rule out equality.
 */
package com.pribenix.akconnect.model.media2;

import android.os.Parcel;
import android.os.Parcelable;

import org.fourthline.cling.support.model.container.Album;
import org.fourthline.cling.support.model.container.MusicArtist;
import org.fourthline.cling.support.model.container.MusicGenre;
import org.fourthline.cling.support.model.container.PlaylistContainer;
import org.fourthline.cling.support.model.container.StorageFolder;

public class MediaContainer extends ContentObject {

    private String albumArtUri = null;
    private String artist = null;
    private String album = null;
    private String genre = null;
    private String composer = null;
    /**
     * Boxed so that an unknown count can be null; in a Parcel it travels as -1.
     */
    private Integer childCount = null;
    private ContainerType containerType = null;


    public MediaContainer() {
    }

    protected MediaContainer(Parcel in) {
        super(in);
        albumArtUri = in.readString();
        artist = in.readString();
        album = in.readString();
        genre = in.readString();
        composer = in.readString();
        containerType = in.readParcelable(ContainerType.class.getClassLoader());
        int childCnt = in.readInt();
        // Any negative count comes back as null, so 0 stays 0 but -1 or -5 both read as null.
        this.childCount = (childCnt >= 0) ? childCnt : null;

    }

    public String getAlbum(){
        return album;
    }

    public void setContainerType(ContainerType containerType) {
        this.containerType = containerType;
    }

    public void setChildCount(Integer childCount) {
        this.childCount = childCount;
    }

    public void setAlbumArtUri(String uri) {
        albumArtUri = uri;
    }


    protected void setContainerClass(ContainerType containerType) {
        // The storage folder class is the fallback, kept for a null type as well as for FOLDER and
        // UNKNOWN.
        String creator = StorageFolder.CLASS.getValue();

        if (containerType != null) {
            switch (containerType) {
                case ALBUM:
                    creator = Album.CLASS.getValue();
                    break;
                case ARTIST:
                    creator = MusicArtist.CLASS.getValue();
                    break;
                case GENRE:
                    creator = MusicGenre.CLASS.getValue();
                    break;
                case PLAYLIST:
                    creator = PlaylistContainer.CLASS.getValue();
                    break;
                case FOLDER:
                case UNKNOWN:
                default:
                    break;
            }
        }
        // The class string goes into the creator field inherited from ContentObject, so a later
        // setCreator call replaces it.
        setCreator(creator);
    }

    public void setArtist(String artist){
        this.artist = artist;
    }

    public String getArtist(){
        return artist;
    }

    public void setAlbum(String album){
        this.album = album;
    }

    public String getComposer() {
        return composer;
    }

    public void setComposer(String composer) {
        this.composer = composer;
    }

    public ContainerType getContainerType() {
        return containerType;
    }

    @Override
    public boolean equals(Object o) {
        String objectId = getObjectId();
        // A container without an object id equals nothing, not even itself.
        if (objectId != null) {
            if ((o instanceof MediaContainer)) {
                String ax = getUri();
                String bx = ((MediaContainer) o).getUri();
                // Differing URIs rule out equality only when both are set; with ids "7" and "7"
                // and URIs "a" and null, the containers are equal.
                if (ax != null && bx != null && !ax.equals(bx)) {
                    return false;
                }
                return objectId.equals(((MediaContainer) o).getObjectId());
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        String objectId = getObjectId();
        if (objectId != null) {
            // Uses only the object id, which equals also requires to match, so equal containers
            // share a hash; a null id gives 0.
            return objectId.hashCode();
        }
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(albumArtUri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(genre);
        dest.writeString(composer);
        dest.writeParcelable(containerType, flags);

        int childCnt = (childCount != null) ? childCount : -1;
        dest.writeInt(childCnt);
    }

    public static final Parcelable.Creator<MediaContainer> CREATOR = new Parcelable.Creator<MediaContainer>()
    {
        @Override
        public MediaContainer createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public MediaContainer[] newArray(int size) {
            return createArray(size);
        }

        private MediaContainer[] createArray(int size) {
            return new MediaContainer[size];
        }

        private MediaContainer readFromParcel(Parcel in) {
            return new MediaContainer(in);
        }
    };
}
