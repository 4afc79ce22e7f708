/*
 * Enumerates the kinds of media container and carries one across an Android Parcel as its constant
 * name, which the creator turns back into a constant with valueOf.
 */
package com.pribenix.akconnect.model.media2;

import android.os.Parcel;
import android.os.Parcelable;

public enum ContainerType implements Parcelable {
    ALBUM,
    ARTIST,
    GENRE,
    PLAYLIST,
    FOLDER,
    UNKNOWN;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    public static final Parcelable.Creator<ContainerType> CREATOR = new Parcelable.Creator<ContainerType>()
    {
        @Override
        public ContainerType createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public ContainerType[] newArray(int size) {
            return createArray(size);
        }

        private ContainerType[] createArray(int size) {
            return new ContainerType[size];
        }

        private ContainerType readFromParcel(Parcel in) {
            // valueOf throws IllegalArgumentException for a name no constant has, so renaming a
            // constant breaks reading parcels written with the old name.
            return ContainerType.valueOf(in.readString());
        }
    };
}
