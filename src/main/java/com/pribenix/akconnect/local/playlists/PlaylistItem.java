/*
 * Represents a music track as an entry of a local playlist, adding its position (play order), a
 * kind value and a member id to the track's data. The three ints are written after the
 * superclass's parcel data and read back in the same order. Equality between two entries depends
 * only on play order.
 */
package com.pribenix.akconnect.local.playlists;

import android.os.Parcel;
import android.os.Parcelable;

import com.pribenix.akconnect.model.media2.MusicTrack2;

public class PlaylistItem extends MusicTrack2 {

    private int playOrder;
    private int kind;
    private int memberId;

    /**
     * memberId is not set here and keeps the int default of 0.
     */
    public PlaylistItem() {
        super();
        playOrder = 0;
        kind = 0;
    }

    /**
     * Must read playOrder, kind and memberId in exactly the order writeToParcel writes them, after
     * the superclass data.
     */
    private PlaylistItem(Parcel in) {
        super(in);
        playOrder = in.readInt();
        kind = in.readInt();
        memberId = in.readInt();
    }

    /**
     * The _id of the members row this item was read from.
     */
    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setPlayOrder(int playOrder) {
        this.playOrder = playOrder;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getPlayOrder() {
        return playOrder;
    }

    public int getKind() {
        return kind;
    }

    /**
     * Two entries with the same play order are equal even if they hold different tracks; two
     * tracks both at play order 3 compare equal. Any argument that is not a PlaylistItem falls
     * back to the superclass comparison.
     */
    @Override
    public boolean equals(Object item) {
        boolean sameItem;
        if (item != null && item instanceof PlaylistItem) {
            sameItem = ((PlaylistItem) item).getPlayOrder() == playOrder;
        } else {
            sameItem = super.equals(item);
        }
        return sameItem;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(playOrder);
        parcel.writeInt(kind);
        parcel.writeInt(memberId);
    }

    public static final Parcelable.Creator<PlaylistItem> CREATOR = new Parcelable.Creator<PlaylistItem>() {

        @Override
        public PlaylistItem createFromParcel(Parcel parcel) {
            return parseFromParcel(parcel);
        }

        public PlaylistItem parseFromParcel(Parcel in) {
            return new PlaylistItem(in);
        }

        @Override
        public PlaylistItem[] newArray(int size) {
            return newPlaylistArray(size);
        }

        public PlaylistItem[] newPlaylistArray(int size) {
            return new PlaylistItem[size];
        }
    };

}
