/*
 * Describes a music track on top of MediaItem. It adds a file path, genre, artist, album, two
 * album art URIs, conductor, art path, composer, date, and four numbers: track number, duration,
 * bit depth and sample rate. Its Parcel form follows MediaItem's with the ten strings and then the
 * four numbers, where a null number travels as -1. equals treats the file path and resource URI as
 * identity keys and also accepts a plain String matching either one, while hashCode mixes both.
 * getLargeAlbumArtUri and getDisplayName pick the first usable value from an ordered set of
 * fields.
 */
package com.pribenix.akconnect.model.media2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class MusicTrack2 extends MediaItem {

    /**
     * First key checked by equals and one of the two inputs to hashCode.
     */
    private String filePath = null;
    private String genre = null;
    private String artist = null;
    private String album = null;
    private String albumArtUri = null;
    /**
     * When null, getLargeAlbumArtUri falls back to albumArtUri.
     */
    private String largeAlbumArtUri = null;
    private String conductor = null;
    private String albumArtPath = null;
    private String composer = null;
    /**
     * The numeric fields are boxed so unset ones can be null; a Parcel carries null as -1.
     */
    private Integer trackNumber = null;
    private String date = null;
    private Long duration = null;
    private Long bitDepth = null;
    private Long sampleRate = null;

    public MusicTrack2() {
    }

    /**
     * Reads ten strings, then track number, duration, bit depth and sample rate, mirroring
     * writeToParcel. MediaItem's fields come first through super.
     */
    protected MusicTrack2(Parcel in) {
        super(in);
        filePath = in.readString();
        genre = in.readString();
        artist = in.readString();
        album = in.readString();
        albumArtUri = in.readString();
        largeAlbumArtUri = in.readString();
        conductor = in.readString();
        albumArtPath = in.readString();
        composer = in.readString();
        date = in.readString();

        int trackNum = in.readInt();
        this.trackNumber = (trackNum >= 0) ? trackNum : null;

        long d = in.readLong();
        this.duration = (d >= 0L) ? d : null;

        long b = in.readLong();
        this.bitDepth = (b >= 0L) ? b : null;

        long sr = in.readLong();
        this.sampleRate = (sr >= 0L) ? sr : null;
    }

    public String getAlbumArtUri(){
        return albumArtUri;
    }

    public void setTrackNumber(Integer count) {
        this.trackNumber = count;
    }

    public String getLargeAlbumArtUri() {
        // largeAlbumArtUri wins whenever it is non-null, even when it is empty.
        return (largeAlbumArtUri != null) ? largeAlbumArtUri : albumArtUri;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public void setBitDepth(Long bitDepth) {
        this.bitDepth = bitDepth;
    }

    public void setSampleRate(Long sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * A String argument equals this track if it matches either the sort title or the getResourceUri
     * value. Two tracks whose URIs are both set and different are never equal. Otherwise the sort
     * titles are compared first, then the getResourceUri values. A null sort title skips straight to
     * the second check.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o != null) {
            // The first key is the file path; a String argument is compared to it directly, and so
            // is another track's file path.
            String t1 = getFilePath();
            if (t1 != null) {
                String t2 = null;
                if (o instanceof String) {
                    t2 = (String) o;
                } else if (o instanceof MusicTrack2) {
                    MusicTrack2 track = (MusicTrack2) o;
                    String ax = getUri();
                    String bx = track.getUri();
                    // Two tracks with different non-null URIs are unequal at once, before either
                    // key is compared, even if their file paths match.
                    if (ax != null && bx != null && !ax.equals(bx)) {
                        return false;
                    }
                    t2 = track.getFilePath();
                }

                // A miss here does not end the test: with paths "/a" and "/b" but resource URIs
                // both "r1", the tracks are still equal through the second key.
                if (t1.equals(t2)) {
                    return true;
                }
            }

            // Reached when this track has no file path or the first key did not match; a String
            // argument is now compared with the resource URI.
            String a1 = getResourceUri();
            if (a1 != null) {
                String a2 = null;
                if (o instanceof String) {
                    a2 = (String) o;
                } else if (o instanceof MusicTrack2) {
                    MusicTrack2 track = (MusicTrack2) o;
                    // The URI check repeats because this branch is reached without the first one
                    // when this track's file path is null.
                    String ax = getUri();
                    String bx = track.getUri();
                    if (ax != null && bx != null && !ax.equals(bx)) {
                        return false;
                    }
                    a2 = track.getResourceUri();
                }

                if (a1.equals(a2)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode over the file path and resource URI, with a null element counting as 0.
        return Arrays.hashCode(new Object[]{getFilePath(), getResourceUri()});
    }

    public void setAlbumArtUri(String albumArtUri) {
        this.albumArtUri = albumArtUri;
    }

    public void setLargeAlbumArtUri(String largeAlbumArtUri) {
        this.largeAlbumArtUri = largeAlbumArtUri;
    }

    public String getGenre() {
        return genre;
    }

    public void setConductor(String conductor) {
        this.conductor = conductor;
    }

    public String getArtist() {
        return artist;
    }

    public void setAlbumArtPath(String albumArtPath) {
        this.albumArtPath = albumArtPath;
    }

    public String getAlbum() {
        return album;
    }

    public void setComposer(String composer) {
        this.composer = composer;
    }

    public String getConductor() {
        return conductor;
    }

    /**
     * The date is kept as a plain string and parceled unchanged, with no parsing.
     */
    public void setDate(String date){this.date = date;}

    /**
     * Tries conductor, then getLargeAlbumArtUri, then getAlbumArtUri, skipping null or empty values. The
     * last step can still return null or empty.
     */
    public String getDisplayName() {
        // For example, with conductor null, largeAlbumArtUri empty and albumArtUri "a", the second
        // step yields the empty string, so the third returns "a". With largeAlbumArtUri null, the
        // second step already returns "a".
        String name = getConductor();
        if (name == null || name.isEmpty()) {
            name = getLargeAlbumArtUri();
            if (name == null || name.isEmpty()) {
                name = getAlbumArtUri();
            }
        }

        return name;
    }

    public String getAlbumArtPath() {
        return albumArtPath;
    }

    public String getComposer() {
        return composer;
    }

    public Integer getTrackNumber() {
        return trackNumber;
    }

    public String getDate() {
        return date;
    }

    public Long getDuration() {
        return duration;
    }

    public Long getBitDepth() {
        return bitDepth;
    }

    public Long getSampleRate() {
        return sampleRate;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Calling super first puts the ContentObject and MediaItem fields ahead of these, which is
        // where the Parcel constructor's super(in) expects them.
        super.writeToParcel(dest, flags);

        dest.writeString(filePath);
        dest.writeString(genre);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(albumArtUri);
        dest.writeString(largeAlbumArtUri);
        dest.writeString(conductor);
        dest.writeString(albumArtPath);
        dest.writeString(composer);
        dest.writeString(date);

        // Written after the ten strings. -1 stands for null, so a negative track number, duration,
        // bit depth or sample rate comes back as null.
        int trackNum = (trackNumber != null) ? trackNumber : -1;
        dest.writeInt(trackNum);

        long d = (duration != null) ? duration : -1L;
        dest.writeLong(d);

        long b = (bitDepth != null) ? bitDepth : -1L;
        dest.writeLong(b);

        long sr = (sampleRate != null) ? sampleRate : -1L;
        dest.writeLong(sr);
    }

    /**
     * writeParcelable records the runtime class name and readParcelable uses that class's CREATOR,
     * so this one makes such a parcel come back as a MusicTrack2.
     */
    public static final Parcelable.Creator<MusicTrack2> CREATOR = new Parcelable.Creator<MusicTrack2>()
    {
        @Override
        public MusicTrack2 createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public MusicTrack2[] newArray(int size) {
            return createArray(size);
        }

        private MusicTrack2[] createArray(int size) {
            return new MusicTrack2[size];
        }

        private MusicTrack2 readFromParcel(Parcel in) {
            return new MusicTrack2(in);
        }
    };
}
