/*
 * Marks a MediaItem as an image without adding fields. Its Parcel form is exactly the MediaItem
 * form, and its own CREATOR makes readParcelable rebuild it as an ImageItem rather than a plain
 * MediaItem.
 */
package com.pribenix.akconnect.model.media2;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageItem extends MediaItem{

    public ImageItem() {
    }

    protected ImageItem(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only delegates, so the byte layout stays identical to MediaItem.
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<ImageItem> CREATOR = new Parcelable.Creator<ImageItem>()
    {
        @Override
        public ImageItem createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return createArray(size);
        }

        private ImageItem[] createArray(int size) {
            return new ImageItem[size];
        }

        private ImageItem readFromParcel(Parcel in) {
            return new ImageItem(in);
        }
    };
}
