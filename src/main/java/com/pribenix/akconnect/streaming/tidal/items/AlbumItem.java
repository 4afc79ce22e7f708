/*
 * Builds a browsable album container from a TidalAlbum and the tree entry it was listed under, and
 * lets it cross process boundaries as a Parcelable. The public constructor passes ids, title,
 * image size, cover and tree group to TidalItem. It then flattens the album's artists into one
 * display string and copies the album's metadata into private fields. The parcel constructor and
 * writeToParcel must handle the same fields in the same order, after the TidalItem state. Any
 * field added to one must be added at the same position in the other, or every later read is
 * shifted.
 */
package com.pribenix.akconnect.streaming.tidal.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.media2.ContainerType;
import com.pribenix.akconnect.streaming.tidal.service.TidalAlbum;
import com.pribenix.akconnect.streaming.tidal.service.TidalArtist;
import com.pribenix.akconnect.streaming.tidal.service.TidalTreeManager.TidalAlbumsItem;

import java.util.List;

public class AlbumItem extends TidalItem {

    /**
     * Android uses this creator to rebuild AlbumItem instances, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<AlbumItem> CREATOR = new Parcelable.Creator<AlbumItem>() {
        @Override
        public AlbumItem createFromParcel(Parcel source) {
            return new AlbumItem(source);
        }

        @Override
        public AlbumItem[] newArray(int size) {
            return new AlbumItem[size];
        }
    };

    private String albumId = null;
    private int duration = 0;
    private boolean streamReady = false;
    private String streamStartDate = null;
    private boolean allowStreaming = false;
    private boolean premiumStreamingOnly = false;
    private int numberOfTracks = 0;
    private int numberOfVideos = 0;
    private int numberOfVolumes = 0;
    private String releaseDate = null;
    private String copyright = null;
    private String type = null;
    private String version = null;
    private boolean explicit = false;
    private int popularity = 0;
    private String audioQuality = null;

    private TidalArtist artist2 = null;
    private List<TidalArtist> artists = null;

    /**
     * The superclass reads its own state first. The fields below are then read in exactly the
     * order writeToParcel writes them.
     */
    private AlbumItem(Parcel in) {
        super(in);

        this.albumId = in.readString();
        this.duration = in.readInt();
        this.streamReady = in.readByte() != 0;
        this.streamStartDate = in.readString();
        this.allowStreaming = in.readByte() != 0;
        this.premiumStreamingOnly = in.readByte() != 0;
        this.numberOfTracks = in.readInt();
        this.numberOfVideos = in.readInt();
        this.numberOfVolumes = in.readInt();
        this.releaseDate = in.readString();
        this.copyright = in.readString();
        this.type = in.readString();
        this.version = in.readString();
        this.explicit = in.readByte() != 0;
        this.popularity = in.readInt();
        this.audioQuality = in.readString();

        // artist2 is read with TidalArtist's class loader. The artists list is rebuilt through
        // TidalArtist.CREATOR and comes back as null if a null list was written.
        this.artist2 = in.readParcelable(TidalArtist.class.getClassLoader());
        this.artists = in.createTypedArrayList(TidalArtist.CREATOR);
    }

    /**
     * The object id comes from the tree entry, combining the album id with sortOrder. The tree
     * entry's property supplies the image size and tree group, and the album cover becomes the art
     * source in TidalItem.
     */
    public AlbumItem(@NonNull TidalAlbumsItem albumItem, String id, @NonNull TidalAlbum album, int sortOrder) {
        super(sortOrder, id, albumItem.getItemId(album.getId(), sortOrder), album.getTitle(), albumItem.getProperty().getImage(), album.getCover(), ContainerType.ALBUM, albumItem.getProperty().getTreeGroup());

        List<TidalArtist> artists = album.getArtists();
        // The artist list takes precedence over the single artist. Names are joined with ", " and
        // null or empty names are skipped. For example, names "A", null and "B" give "" → "A" →
        // "A, B". If every name is empty, the artist is set to "".
        if (artists != null && !artists.isEmpty()) {
            String artistsStr = "";

            for (TidalArtist artist : artists) {
                String artistName = artist.getName();
                if (artistName != null && !artistName.isEmpty())
                    artistsStr = (artistsStr.isEmpty() ? artistsStr : artistsStr + ", ") + artistName;
            }

            setArtist(artistsStr);

        } else {
            // Fallback when the album has no artist list, or an empty one. If the single artist is
            // also null, no artist is set.
            TidalArtist artist = album.getArtist();
            if (artist != null)
                setArtist(artist.getName());
        }

        this.albumId = album.getId();
        this.duration = album.getDuration();
        this.streamReady = album.isStreamReady();
        this.streamStartDate = album.getStreamStartDate();
        this.allowStreaming = album.isAllowStreaming();
        this.premiumStreamingOnly = album.isPremiumStreamingOnly();
        this.numberOfTracks = album.getNumberOfTracks();
        this.numberOfVideos = album.getNumberOfVideos();
        this.numberOfVolumes = album.getNumberOfVolumes();
        this.releaseDate = album.getReleaseDate();
        this.copyright = album.getCopyright();
        this.type = album.getType();
        this.version = album.getVersion();
        this.explicit = album.isExplicit();
        this.popularity = album.getPopularity();
        this.audioQuality = album.getAudioQuality();

        // The raw service artist objects are kept so they survive parceling along with the
        // flattened string.
        this.artist2 = album.getArtist();
        this.artists = album.getArtists();
    }

    public String getAlbumId() {
        return albumId;
    }

    public int getDuration() {
        return duration;
    }

    public int getNumberOfTracks() {
        return numberOfTracks;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public boolean isExplicit() {
        return explicit;
    }

    /**
     * The write order must mirror the parcel constructor: superclass state first, then these
     * fields in the same sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(this.albumId);
        dest.writeInt(this.duration);
        // Booleans are written as the bytes 1 or 0 and read back as true for any nonzero byte.
        dest.writeByte((byte) (this.streamReady ? 1 : 0));
        dest.writeString(this.streamStartDate);
        dest.writeByte((byte) (this.allowStreaming ? 1 : 0));
        dest.writeByte((byte) (this.premiumStreamingOnly ? 1 : 0));
        dest.writeInt(this.numberOfTracks);
        dest.writeInt(this.numberOfVideos);
        dest.writeInt(this.numberOfVolumes);
        dest.writeString(this.releaseDate);
        dest.writeString(this.copyright);
        dest.writeString(this.type);
        dest.writeString(this.version);
        dest.writeByte((byte) (this.explicit ? 1 : 0));
        dest.writeInt(this.popularity);
        dest.writeString(this.audioQuality);

        dest.writeParcelable(this.artist2, flags);
        dest.writeTypedList(this.artists);
    }
}
