/*
 * Holds the fields shared by media items and containers: an object id, parent id, title, creator,
 * URI, a DeviceType resource and a searchable flag. It writes them to a Parcel in a fixed order.
 * MediaItem and MediaContainer extend it and call this class's Parcel constructor and
 * writeToParcel first, so their own fields follow these in the same stream. clone gives the
 * field-for-field copy that IndexedMediaItem relies on.
 */
package com.pribenix.akconnect.model.media2;

import android.os.Parcel;
import android.os.Parcelable;

import com.pribenix.akconnect.model.device.DeviceType;

public class ContentObject  implements Parcelable, Cloneable {

    private String objectId = null;
    private String parentId = null;
    private String title = null;
    private String creator = null;
    private String uri = null;
    private DeviceType resource = null;
    /**
     * Defaults to true for objects built with the no-argument constructor; the Parcel constructor
     * overwrites it.
     */
    private boolean searchable = true;


    public ContentObject() {
    }

    protected ContentObject(Parcel in) {
        objectId = in.readString();
        parentId = in.readString();
        title = in.readString();
        creator = in.readString();
        uri = in.readString();
        // readParcelable returns null when a null resource was written, so a missing DeviceType
        // survives the round trip as null.
        resource = in.readParcelable(DeviceType.class.getClassLoader());

        byte b = in.readByte();
        // Any nonzero byte reads as true, while writeToParcel only ever writes 1 or 0.
        searchable = (b != 0);
    }

    public String getUri() {
        return uri;
    }

    public DeviceType getResource() {
        return resource;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setResource(DeviceType resource) {
        this.resource = resource;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }


    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies each field reference of the runtime class, subclass fields included,
        // so the copy shares its strings and its DeviceType with this object.
        return super.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getParentId() {
        return parentId;
    }

    public String getTitle() {
        return title;
    }

    public String getCreator() {
        return creator;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeString(parentId);
        dest.writeString(title);
        dest.writeString(creator);
        dest.writeString(uri);
        dest.writeParcelable(resource, flags);
        dest.writeByte((byte) (searchable ? 1 : 0));
    }

    public static final Parcelable.Creator<ContentObject> CREATOR = new Parcelable.Creator<ContentObject>()
    {
        @Override
        public ContentObject createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public ContentObject[] newArray(int size) {
            return createArray(size);
        }

        private ContentObject[] createArray(int size) {
            return new ContentObject[size];
        }

        private ContentObject readFromParcel(Parcel in) {
            return new ContentObject(in);
        }
    };
}
