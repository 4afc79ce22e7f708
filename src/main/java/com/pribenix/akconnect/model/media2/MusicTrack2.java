package com.pribenix.akconnect.model.media2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class MusicTrack2 extends MediaItem {

    private String sortTitle = null;
    private String sortArtist = null;
    private String composer2 = null;
    private String lyricist = null;
    private String songTitle = null;
    private String albumArtist = null;
    private String conductor = null;
    private String performer = null;
    private String producer = null;
    private Integer trackNumber = null;
    private String subgenre = null;
    private Long duration = null;
    private Long bitrate = null;
    private Long sampleRate = null;

    public MusicTrack2() {
    }

    /**
     * Reads ten strings, then track number, duration, bitrate and sample rate, mirroring
     * writeToParcel. MediaItem's fields come first through super.
     */
    protected MusicTrack2(Parcel in) {
        super(in);
        sortTitle = in.readString();
        sortArtist = in.readString();
        composer2 = in.readString();
        lyricist = in.readString();
        songTitle = in.readString();
        albumArtist = in.readString();
        conductor = in.readString();
        performer = in.readString();
        producer = in.readString();
        subgenre = in.readString();

        int trackNum = in.readInt();
        // Each number uses a negative value as its null marker. For example, a duration written as
        // -1 is read back as null.
        this.trackNumber = (trackNum >= 0) ? trackNum : null;

        long d = in.readLong();
        this.duration = (d >= 0L) ? d : null;

        long b = in.readLong();
        this.bitrate = (b >= 0L) ? b : null;

        long sr = in.readLong();
        this.sampleRate = (sr >= 0L) ? sr : null;
    }

    public String getAlbum(){
        return songTitle;
    }

    public void setChildCount(Integer count) {
        this.trackNumber = count;
    }

    public String getDisplayArtist() {
        // albumArtist wins whenever it is non-null, even when it is empty.
        return (albumArtist != null) ? albumArtist : songTitle;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public void setBitrate(Long bitrate) {
        this.bitrate = bitrate;
    }

    public void setSampleRate(Long sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setSortTitle(String sortTitle) {
        this.sortTitle = sortTitle;
    }

    public String getSortTitle() {
        return sortTitle;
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
            String t1 = getSortTitle();
            if (t1 != null) {
                String t2 = null;
                if (o instanceof String) {
                    t2 = (String) o;
                } else if (o instanceof MusicTrack2) {
                    MusicTrack2 track = (MusicTrack2) o;
                    String ax = getUri();
                    String bx = track.getUri();
                    if (ax != null && bx != null && !ax.equals(bx)) {
                        return false;
                    }
                    t2 = track.getSortTitle();
                }

                if (t1.equals(t2)) {
                    return true;
                }
            }

            String a1 = getResourceUri();
            if (a1 != null) {
                String a2 = null;
                if (o instanceof String) {
                    a2 = (String) o;
                } else if (o instanceof MusicTrack2) {
                    MusicTrack2 track = (MusicTrack2) o;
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

    public void setSortArtist(String sortArtist) {
        this.sortArtist = sortArtist;
    }

    public void setComposer2(String composer2) {
        this.composer2 = composer2;
    }

    public void setLyricist(String lyricist) {
        this.lyricist = lyricist;
    }

    @Override
    public int hashCode() {
        // Combines the two values that equals looks at; either may be null.
        return Arrays.hashCode(new Object[]{getSortTitle(), getResourceUri()});
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public void setAlbumArtist(String albumArtist) {
        this.albumArtist = albumArtist;
    }

    public String getSortArtist() {
        return sortArtist;
    }

    public void setConductor(String conductor) {
        this.conductor = conductor;
    }

    public String getComposer2() {
        return composer2;
    }

    public void setPerformer(String performer) {
        this.performer = performer;
    }

    public String getLyricist() {
        return lyricist;
    }

    public void setProducer(String producer) {
        this.producer = producer;
    }

    public String getConductor() {
        return conductor;
    }

    public void setSubgenre(String subgenre){this.subgenre = subgenre;}

    /**
     * Tries conductor, then getDisplayArtist, then getAlbum, skipping null or empty values. The
     * last step can still return null or empty.
     */
    public String getDisplayName() {
        String name = getConductor();
        if (name == null || name.isEmpty()) {
            name = getDisplayArtist();
            if (name == null || name.isEmpty()) {
                name = getAlbum();
            }
        }

        return name;
    }

    public String getPerformer() {
        return performer;
    }

    public String getProducer() {
        return producer;
    }

    public Integer getTrackNumber() {
        return trackNumber;
    }

    public String getSubgenre() {
        return subgenre;
    }

    public Long getDuration() {
        return duration;
    }

    public Long getBitrate() {
        return bitrate;
    }

    public Long getSampleRate() {
        return sampleRate;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(sortTitle);
        dest.writeString(sortArtist);
        dest.writeString(composer2);
        dest.writeString(lyricist);
        dest.writeString(songTitle);
        dest.writeString(albumArtist);
        dest.writeString(conductor);
        dest.writeString(performer);
        dest.writeString(producer);
        dest.writeString(subgenre);

        // Written after the ten strings. -1 stands for null, so a negative track number, duration,
        // bitrate or sample rate comes back as null.
        int trackNum = (trackNumber != null) ? trackNumber : -1;
        dest.writeInt(trackNum);

        long d = (duration != null) ? duration : -1L;
        dest.writeLong(d);

        long b = (bitrate != null) ? bitrate : -1L;
        dest.writeLong(b);

        long sr = (sampleRate != null) ? sampleRate : -1L;
        dest.writeLong(sr);
    }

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
