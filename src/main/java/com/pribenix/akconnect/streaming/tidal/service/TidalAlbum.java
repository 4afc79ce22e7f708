package com.pribenix.akconnect.streaming.tidal.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class TidalAlbum implements Parcelable {

    /**
     * Parcelable entry point: it delegates to the private Parcel constructor or to plain array
     * creation, and nothing else in this class creates a TidalAlbum.
     */
    public static final Parcelable.Creator<TidalAlbum> CREATOR =
            new Parcelable.Creator<TidalAlbum>() {
                @Override
                public TidalAlbum createFromParcel(Parcel source) {
                    return new TidalAlbum(source);
                }

                @Override
                public TidalAlbum[] newArray(int size) {
                    return new TidalAlbum[size];
                }
            };

    /**
     * Stored as an int but exposed only as a string through getId.
     */
    private int id;
    private String title;
    private int duration;
    private boolean streamReady;
    private String streamStartDate;
    private boolean allowStreaming;
    private boolean premiumStreamingOnly;
    private int numberOfTracks;
    private int numberOfVideos;
    private int numberOfVolumes;
    private String releaseDate;
    private String copyright;
    private String type;
    private String version;
    private String url;
    private String cover;
    private String videoCover;
    private boolean explicit;
    private String upc;
    private int popularity;
    private String audioQuality;
    /**
     * The main artist and the artist list are kept separately, and nothing here requires the list
     * to contain the main artist.
     */
    private TidalArtist artist;
    private List<TidalArtist> artists;

    private TidalAlbum(Parcel in) {
        id = in.readInt();
        title = in.readString();
        duration = in.readInt();
        streamReady = in.readByte() != 0;
        streamStartDate = in.readString();
        allowStreaming = in.readByte() != 0;
        premiumStreamingOnly = in.readByte() != 0;
        numberOfTracks = in.readInt();
        numberOfVideos = in.readInt();
        numberOfVolumes = in.readInt();
        releaseDate = in.readString();
        copyright = in.readString();
        type = in.readString();
        version = in.readString();
        url = in.readString();
        cover = in.readString();
        videoCover = in.readString();
        explicit = in.readByte() != 0;
        upc = in.readString();
        popularity = in.readInt();
        audioQuality = in.readString();
        // Nested artists need TidalArtist's class loader to be rebuilt. The typed list read must
        // pair with writeTypedList in writeToParcel.
        artist = in.readParcelable(TidalArtist.class.getClassLoader());
        artists = in.createTypedArrayList(TidalArtist.CREATOR);
    }

    public String getAudioQuality() {
        return audioQuality;
    }

    public List<TidalArtist> getArtists() {
        return artists;
    }

    public String getCover() {
        return cover;
    }

    public String getVersion() {
        return version;
    }

    public String getTitle() {
        return title;
    }

    public TidalArtist getArtist() {
        return artist;
    }

    public String getUrl() {
        return url;
    }

    public boolean isAllowStreaming() {
        return allowStreaming;
    }

    public String getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isPremiumStreamingOnly() {
        return premiumStreamingOnly;
    }

    public String getUpc() {
        return upc;
    }

    public int getNumberOfVideos() {
        return numberOfVideos;
    }

    public String getStreamStartDate() {
        return streamStartDate;
    }

    public int getNumberOfVolumes() {
        return numberOfVolumes;
    }

    public int getNumberOfTracks() {
        return numberOfTracks;
    }

    public boolean isExplicit() {
        return explicit;
    }

    public String getVideoCover() {
        return videoCover;
    }

    public String getCopyright() {
        return copyright;
    }

    public int getPopularity() {
        return popularity;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    /**
     * Converts the stored int, so an id of 42 becomes "42" and an id of 0 becomes "0"; the result
     * is never null.
     */
    public String getId() {
        return String.valueOf(id);
    }

    public boolean isStreamReady() {
        return streamReady;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format the Parcel constructor reads back. A new field
        // must be added at the same position in both places.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeInt(duration);
        dest.writeByte((byte) (streamReady ? 1 : 0));
        dest.writeString(streamStartDate);
        dest.writeByte((byte) (allowStreaming ? 1 : 0));
        dest.writeByte((byte) (premiumStreamingOnly ? 1 : 0));
        dest.writeInt(numberOfTracks);
        dest.writeInt(numberOfVideos);
        dest.writeInt(numberOfVolumes);
        dest.writeString(releaseDate);
        dest.writeString(copyright);
        dest.writeString(type);
        dest.writeString(version);
        dest.writeString(url);
        dest.writeString(cover);
        dest.writeString(videoCover);
        dest.writeByte((byte) (explicit ? 1 : 0));
        dest.writeString(upc);
        dest.writeInt(popularity);
        dest.writeString(audioQuality);
        // The main artist's own fields are nested inside this album's record, written with the
        // same flags. A null artist is written as null and read back as null.
        dest.writeParcelable(artist, flags);
        // A null artist list is written as a null marker, and createTypedArrayList then returns
        // null on the reading side.
        dest.writeTypedList(artists);
    }
}
