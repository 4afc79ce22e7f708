/*
 * Wraps one TidalPlaylist as a browsable playlist container item. The public constructor copies
 * the playlist's fields and works out whether the given user owns the playlist. The private Parcel
 * constructor and writeToParcel carry the same fields across a Parcel. The base TidalItem handles
 * the shared values: position, handler id, item id, title, images, container type and tree group.
 * Both parcel paths call the base first, so its data always comes before this class's fields in
 * the stream.
 */
package com.pribenix.akconnect.streaming.tidal.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.media2.ContainerType;
import com.pribenix.akconnect.streaming.tidal.service.TidalCreator;
import com.pribenix.akconnect.streaming.tidal.service.TidalPlaylist;
import com.pribenix.akconnect.streaming.tidal.service.TidalTreeManager;

public class TidalPlaylistItem extends TidalItem {

    /**
     * Required by the Parcelable contract to rebuild items, and arrays of them, from a Parcel; it
     * delegates to the private Parcel constructor.
     */
    public static final Parcelable.Creator<TidalPlaylistItem> CREATOR =
            new Parcelable.Creator<TidalPlaylistItem>() {
                @Override
                public TidalPlaylistItem createFromParcel(Parcel source) {
                    return new TidalPlaylistItem(source);
                }

                @Override
                public TidalPlaylistItem[] newArray(int size) {
                    return new TidalPlaylistItem[size];
                }
            };

    private String uuid = null;
    private int numberOfTracks = 0;
    private int creatorId = 0;
    private String creatorName = null;
    private String creatorType = null;
    private String description = null;
    private int duration = 0;
    private String lastUpdated = null;
    private String created = null;
    private String type = null;
    private boolean owned = false;
    private boolean publicPlaylist = false;
    private int popularity = 0;

    public TidalPlaylistItem(@NonNull TidalTreeManager.TidalPlaylistsItem treeItem, String handlerId,
                             @NonNull TidalPlaylist playlist, String userId, int position) {
        // The item id comes from the tree item, keyed by the playlist uuid and position. The
        // fallback image comes from the tree item's property, while the playlist supplies its own
        // image.
        super(position, handlerId, treeItem.getItemId(playlist.getUuid(), position),
                playlist.getTitle(), treeItem.getProperty().getImage(), playlist.getImage(),
                ContainerType.PLAYLIST, treeItem.getProperty().getTreeGroup());
        uuid = playlist.getUuid();
        numberOfTracks = playlist.getNumberOfTracks();
        TidalCreator creator = playlist.getCreator();
        // A playlist with no creator keeps creatorId 0 and a null creator name and type.
        if (creator != null) {
            creatorId = creator.getId();
            creatorName = creator.getName();
            creatorType = creator.getType();
        }
        description = playlist.getDescription();
        duration = playlist.getDuration();
        lastUpdated = playlist.getLastUpdated();
        created = playlist.getCreated();
        type = playlist.getType();
        // Must come after type and creatorId are assigned. Creator id 12345 with userId "12345" on
        // a USER playlist gives true. userId "54321", or any type other than USER, gives false,
        // and a null userId always gives false.
        owned = "USER".equals(type) && userId != null &&
                userId.equals(String.valueOf(creatorId));
        publicPlaylist = playlist.isPublicPlaylist();
        popularity = playlist.getPopularity();
    }

    private TidalPlaylistItem(Parcel in) {
        // Reads in exactly the order writeToParcel writes, after the base fields. Reordering only
        // one side shifts every later value.
        super(in);
        uuid = in.readString();
        numberOfTracks = in.readInt();
        creatorId = in.readInt();
        creatorName = in.readString();
        creatorType = in.readString();
        description = in.readString();
        duration = in.readInt();
        lastUpdated = in.readString();
        created = in.readString();
        type = in.readString();
        // Booleans travel as a single byte, and any non-zero byte reads back as true.
        owned = in.readByte() != 0;
        publicPlaylist = in.readByte() != 0;
        popularity = in.readInt();
    }

    public String getDescription() {
        return description;
    }

    public int getDuration() {
        return duration;
    }

    public int getNumberOfTracks() {
        return numberOfTracks;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isOwned() {
        return owned;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(uuid);
        dest.writeInt(numberOfTracks);
        dest.writeInt(creatorId);
        dest.writeString(creatorName);
        dest.writeString(creatorType);
        dest.writeString(description);
        dest.writeInt(duration);
        dest.writeString(lastUpdated);
        dest.writeString(created);
        dest.writeString(type);
        dest.writeByte((byte) (owned ? 1 : 0));
        dest.writeByte((byte) (publicPlaylist ? 1 : 0));
        dest.writeInt(popularity);
    }
}
