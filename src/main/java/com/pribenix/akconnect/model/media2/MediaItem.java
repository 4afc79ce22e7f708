/*
 * Extends ContentObject with a resource URI, protocol info, MIME type, description and a size.
 * These are parceled after the ContentObject fields, and ImageItem and MusicTrack2 build on this
 * class the same way.
 */
package com.pribenix.akconnect.model.media2;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaItem extends ContentObject {

    private String resourceUri = null;
    /**
     * Boxed so an unknown size can be null.
     */
    private Long size = null;
    private String protocolInfo = null;
    private String mimeType = null;
    private String description = null;


    public MediaItem() {
    }

    protected MediaItem(Parcel in) {
        super(in);
        resourceUri = in.readString();
        protocolInfo = in.readString();
        mimeType = in.readString();
        description = in.readString();
        // The size is read last even though it is declared second, because writeToParcel writes it
        // after the four strings; both orders have to change together.
        long sz = in.readLong();
        // A negative long maps back to null, so a size of 0 survives but -1, the null marker, does
        // not.
        this.size = (sz >= 0L) ? sz : null;
    }


    public void setSize(Long size) {
        this.size = size;
    }

    public void setResourceUri(String resourceUri) {
        this.resourceUri = resourceUri;
    }

    public void setProtocolInfo(String protocolInfo){
        this.protocolInfo = protocolInfo;
    }

    public String getResourceUri(){
        return this.resourceUri;
    }

    public void setMimeType(String mimeType){
        this.mimeType = mimeType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getSize() {
        return size;
    }

    public String getProtocolInfo() {
        return protocolInfo;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(resourceUri);
        dest.writeString(protocolInfo);
        dest.writeString(mimeType);
        dest.writeString(description);
        // Null is written as -1L, since a long slot cannot hold null.
        long sz = (size != null) ? size : -1L;
        dest.writeLong(sz);
    }

    public static final Parcelable.Creator<MediaItem> CREATOR = new Parcelable.Creator<MediaItem>()
    {
        @Override
        public MediaItem createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return createArray(size);
        }

        private MediaItem[] createArray(int size) {
            return new MediaItem[size];
        }

        private MediaItem readFromParcel(Parcel in) {
            return new MediaItem(in);
        }
    };
}
