/*
 * Builds a browsable artist container from a TidalArtist and the tree entry it was listed under,
 * and makes it Parcelable. The public constructor hands the name, picture and tree data to
 * TidalItem and keeps the artist's own metadata. The parcel constructor reads those fields in the
 * same order writeToParcel writes them.
 */
package com.pribenix.akconnect.streaming.tidal.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.media2.ContainerType;
import com.pribenix.akconnect.streaming.tidal.service.TidalArtist;
import com.pribenix.akconnect.streaming.tidal.service.TidalTreeManager.TidalArtistsItem;

public class ArtistItem extends TidalItem {

    public static final Parcelable.Creator<ArtistItem> CREATOR = new Parcelable.Creator<ArtistItem>() {
        @Override
        public ArtistItem createFromParcel(Parcel source) {
            return new ArtistItem(source);
        }

        @Override
        public ArtistItem[] newArray(int size) {
            return new ArtistItem[size];
        }
    };

    private String artistId = null;
    private String type = null;
    private int popularity = 0;
    private String banner = null;
    private String relationType = null;

    /**
     * The superclass state is read first, then the five artist fields in writeToParcel's order.
     */
    private ArtistItem(Parcel in) {
        super(in);

        this.artistId = in.readString();
        this.type = in.readString();
        this.popularity = in.readInt();
        this.banner = in.readString();
        this.relationType = in.readString();
    }

    /**
     * The object id is built from the artist id and sortOrder. The artist's picture is the art
     * source, sized by the tree entry's image property.
     */
    public ArtistItem(@NonNull TidalArtistsItem artistsItem, String id, @NonNull TidalArtist artist, int sortOrder) {
        super(sortOrder, id, artistsItem.getItemId(artist.getId(), sortOrder), artist.getName(), artistsItem.getProperty().getImage(), artist.getPicture(), ContainerType.ARTIST, artistsItem.getProperty().getTreeGroup());

        this.artistId = artist.getId();
        this.type = artist.getType();
        this.popularity = artist.getPopularity();
        this.banner = artist.getBanner();
        this.relationType = artist.getRelationType();
    }

    /**
     * Returns the service artist id, not the object id that the tree entry builds from it.
     */
    public String getId() {
        return artistId;
    }

    /**
     * Must stay in step with the parcel constructor's read order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(this.artistId);
        dest.writeString(this.type);
        dest.writeInt(this.popularity);
        dest.writeString(this.banner);
        dest.writeString(this.relationType);
    }
}
