/*
 * Turns a TidalTrack into a playable music track that carries the service's metadata and can be
 * parceled. The constructor copies the track fields, builds the object id from the tree entry, and
 * appends the version to the title. It joins the artist names and sets album art sized by the tree
 * entry's image property. A track counts as searchable only when it is streamable. The parcel
 * constructor and writeToParcel keep the extra fields in one shared order after MusicTrack2's
 * state. equals matches by track id, object id or title.
 */
package com.pribenix.akconnect.streaming.tidal.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.device.DeviceType;
import com.pribenix.akconnect.model.media2.MusicTrack2;
import com.pribenix.akconnect.streaming.tidal.service.TidalAlbum;
import com.pribenix.akconnect.streaming.tidal.service.TidalArtist;
import com.pribenix.akconnect.streaming.tidal.service.TidalImage;
import com.pribenix.akconnect.streaming.tidal.service.TidalTrack;
import com.pribenix.akconnect.streaming.tidal.service.TidalTreeManager.TidalTracksItem;

import java.util.Arrays;
import java.util.List;

import org.fourthline.cling.support.model.Protocol;
import org.fourthline.cling.support.model.item.MusicTrack;

/**
 * Track built from a TidalTrack.
 */
public class TrackItem extends MusicTrack2 {

    /**
     * Android uses this creator to rebuild TrackItem instances, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<TrackItem> CREATOR = new Parcelable.Creator<TrackItem>() {
        @Override
        public TrackItem createFromParcel(Parcel source) {
            return new TrackItem(source);
        }

        @Override
        public TrackItem[] newArray(int size) {
            return new TrackItem[size];
        }
    };

    /**
     * Holds the position in the listing, not the album track number, which is passed to
     * setTrackNumber instead.
     */
    private int trackNumber2 = -1;

    private String trackId = null;
    private boolean allowStreaming = false;
    private boolean streamReady = false;
    private String streamStartDate = null;
    private boolean premiumStreamingOnly = false;
    private int volumeNumber = 0;
    private String version = null;
    private int popularity = 0;
    private String copyright = null;
    private boolean editable = false;
    private boolean explicit = false;
    private String audioQuality = null;

    private TidalArtist artist4 = null;
    private List<TidalArtist> artists = null;
    private TidalAlbum album3 = null;

    /**
     * Superclass state first, then these fields in exactly the order writeToParcel writes them.
     */
    private TrackItem(Parcel in) {
        super(in);

        trackNumber2 = in.readInt();

        trackId = in.readString();
        allowStreaming = in.readByte() != 0;
        streamReady = in.readByte() != 0;
        streamStartDate = in.readString();
        premiumStreamingOnly = in.readByte() != 0;
        volumeNumber = in.readInt();
        version = in.readString();
        popularity = in.readInt();
        copyright = in.readString();
        editable = in.readByte() != 0;
        explicit = in.readByte() != 0;
        audioQuality = in.readString();

        artist4 = in.readParcelable(TidalArtist.class.getClassLoader());
        artists = in.createTypedArrayList(TidalArtist.CREATOR);
        album3 = in.readParcelable(TidalAlbum.class.getClassLoader());
    }

    public TrackItem(@NonNull TidalTracksItem item, String parentId, @NonNull TidalTrack track, int sortOrder) {
        super();

        // sortOrder is kept here and returned by getSortOrder.
        trackNumber2 = sortOrder;

        this.trackId = track.getId();
        this.allowStreaming = track.isAllowStreaming();
        this.streamReady = track.isStreamReady();
        this.streamStartDate = track.getStreamStartDate();
        this.premiumStreamingOnly = track.isPremiumStreamingOnly();
        this.volumeNumber = track.getVolumeNumber();
        this.version = track.getVersion();
        this.popularity = track.getPopularity();
        this.copyright = track.getCopyright();
        this.editable = track.isEditable();
        this.explicit = track.isExplicit();
        this.audioQuality = track.getAudioQuality();

        this.artist4 = track.getArtist();
        this.artists = track.getArtists();
        this.album3 = track.getAlbum();

        // The object id combines the track id with sortOrder via the tree entry, and a null
        // parentId becomes "0".
        setObjectId(item.getItemId(trackId, sortOrder));

        setParentId(parentId == null ? "0" : parentId);

        setCreator(MusicTrack.CLASS.getValue());

        setUri(DeviceType.TIDAL.getName());
        setResource(DeviceType.TIDAL);

        String trackTitle = track.getTitle();
        // The version is appended only if both title and version are present. For example, "Song"
        // with version "Live" gives "Song - Live", while a null title stays null.
        if (trackTitle != null && version != null && !version.isEmpty())
            trackTitle += " - " + version;

        setTitle(trackTitle);
        setTrackNumber(Integer.valueOf(track.getTrackNumber()));
        // The service duration is multiplied by 1000L in long arithmetic. For example, 215 becomes
        // 215000.
        setDuration(Long.valueOf(track.getDuration() * 1000L));
        // The call goes through the override below, so protocol info is set with a wildcard MIME
        // type.
        setMimeType((String) null);

        // Same joining rule as AlbumItem: non-empty names separated by ", ", with the single
        // artist as fallback only when the list is null or empty.
        if (artists != null && !artists.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (TidalArtist artist : artists) {
                String artistName = artist.getName();
                if (artistName != null && !artistName.isEmpty()) {
                    if (sb.length() > 0)
                        sb.append(", ");

                    sb.append(artistName);
                }
            }

            setArtist(sb.toString());
        } else if (artist4 != null) {
            setArtist(artist4.getName());
        }

        // Art is set only when the track has an album, the tree image size is not NONE, and the
        // cover is non-empty. For the ALBUM size, a second URL at ALBUM_BIG is also set as the
        // large art.
        if (album3 != null) {
            setAlbum(album3.getTitle());

            TidalImage image = item.getProperty().getImage();
            if (image != TidalImage.NONE) {
                String cover = album3.getCover();
                if (cover != null && !cover.isEmpty()) {
                    setAlbumArtUri(TidalImage.getImageUrl(cover, image));

                    if (image == TidalImage.ALBUM)
                        setLargeAlbumArtUri(TidalImage.getImageUrl(cover, TidalImage.ALBUM_BIG));
                }
            }
        }

        // Searchable requires all three: a non-null stream start date, streaming allowed, and
        // stream ready.
        setSearchable(track.getStreamStartDate() != null &&
                      track.isAllowStreaming() &&
                      track.isStreamReady());
    }

    public boolean isExplicitTrack() {
        return explicit;
    }

    @Override
    public void setMimeType(String mimeType) {
        super.setMimeType(mimeType);

        // A null or empty MIME type becomes "*" in the protocol string. The superclass still
        // receives the original value.
        if (mimeType == null || mimeType.isEmpty())
            mimeType = "*";

        setProtocolInfo(Protocol.HTTP_GET.toString() + ":*:" + mimeType + ":*");
    }

    public int getSortOrder() {
        return trackNumber2;
    }

    public String getTrackId() {
        return trackId;
    }

    /**
     * A String argument matches when it equals the track id or the title. A TrackItem matches on
     * equal object ids. Otherwise titles are compared. For a MusicTrack2, titles are compared only
     * when either URI is null or both URIs are equal; otherwise the result is false. A null title
     * always yields false unless an id check already succeeded.
     */
    @Override
    public boolean equals(Object object) {
        if (object != null) {
            String trackId = getTrackId();
            if (trackId != null) {
                if (object instanceof String) {
                    if (trackId.equals(object))
                        return true;
                } else if (object instanceof TrackItem) {
                    String trackItemObjectId = getObjectId();
                    if (trackItemObjectId != null &&
                            trackItemObjectId.equals(((TrackItem) object).getObjectId()))
                        return true;
                }
            }

            String trackTitle = getTitle();
            if (trackTitle != null) {
                String music2Title = null;

                if (object instanceof String)
                    music2Title = (String) object;

                else if (object instanceof MusicTrack2) {
                    MusicTrack2 track2 = (MusicTrack2) object;

                    String musicTrack2Uri = getUri();

                    String actualMusicTrack2Uri = track2.getUri();

                    if (musicTrack2Uri == null || actualMusicTrack2Uri == null ||
                            musicTrack2Uri.equals(actualMusicTrack2Uri)) {
                        music2Title = track2.getTitle();
                    }
                }
                return trackTitle.equals(music2Title);
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // The hash combines track id and title, either of which may be null.
        return Arrays.hashCode(new Object[] {getTrackId(), getTitle()});
    }

    /**
     * Must mirror the parcel constructor: superclass state, trackNumber2, then the same field
     * sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(this.trackNumber2);

        dest.writeString(this.trackId);
        dest.writeByte((byte) (this.allowStreaming ? 1 : 0));
        dest.writeByte((byte) (this.streamReady ? 1 : 0));
        dest.writeString(this.streamStartDate);
        dest.writeByte((byte) (this.premiumStreamingOnly ? 1 : 0));
        dest.writeInt(this.volumeNumber);
        dest.writeString(this.version);
        dest.writeInt(this.popularity);
        dest.writeString(this.copyright);
        dest.writeByte((byte) (this.editable ? 1 : 0));
        dest.writeByte((byte) (this.explicit ? 1 : 0));
        dest.writeString(this.audioQuality);

        dest.writeParcelable(this.artist4, flags);
        dest.writeTypedList(this.artists);
        dest.writeParcelable(this.album3, flags);
    }
}
