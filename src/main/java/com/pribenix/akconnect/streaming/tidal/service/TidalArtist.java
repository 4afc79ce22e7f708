/*
 * Carries one artist's id, name, type, url, picture and banner ids, popularity and relation type,
 * and moves them across a Parcel. The only constructor reads a Parcel, and TidalAlbum nests these
 * both singly and as a list.
 */
package com.pribenix.akconnect.streaming.tidal.service;

import android.os.Parcel;
import android.os.Parcelable;

public class TidalArtist implements Parcelable {

    public static final Parcelable.Creator<TidalArtist> CREATOR =
            new Parcelable.Creator<TidalArtist>() {
                @Override
                public TidalArtist createFromParcel(Parcel source) {
                    return new TidalArtist(source);
                }

                @Override
                public TidalArtist[] newArray(int size) {
                    return new TidalArtist[size];
                }
            };

    private int id;
    private String name;
    private String type;
    private String url;
    private String picture;
    private int popularity;
    private String banner;
    private String relationType;

    /**
     * Reads in the same order writeToParcel writes. The two must change together, or every later
     * field is misread.
     */
    private TidalArtist(Parcel in) {
        id = in.readInt();
        name = in.readString();
        type = in.readString();
        url = in.readString();
        picture = in.readString();
        popularity = in.readInt();
        banner = in.readString();
        relationType = in.readString();
    }

    public String getBanner() {
        return banner;
    }

    /**
     * The int id is returned as text, so 7 becomes "7" and an unset id gives "0".
     */
    public String getId() {
        return String.valueOf(id);
    }

    public String getName() {
        return name;
    }

    public String getPicture() {
        return picture;
    }

    public int getPopularity() {
        return popularity;
    }

    public String getRelationType() {
        return relationType;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        // Nothing here holds a file descriptor, so no special contents are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(url);
        dest.writeString(picture);
        dest.writeInt(popularity);
        dest.writeString(banner);
        dest.writeString(relationType);
    }
}
