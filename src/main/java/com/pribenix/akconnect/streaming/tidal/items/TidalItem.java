/*
 * Base container for all browsable entries in the tree. It fills the shared MediaContainer fields
 * and tags each entry with a sort position and a tree group. Subclasses call the field constructor
 * with their own ids, titles and covers. For parceling, they call super first and then append
 * their own fields after sortOrder and the tree group id.
 */
package com.pribenix.akconnect.streaming.tidal.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.pribenix.akconnect.model.device.DeviceType;
import com.pribenix.akconnect.model.media2.ContainerType;
import com.pribenix.akconnect.model.media2.MediaContainer;
import com.pribenix.akconnect.streaming.tidal.service.TidalImage;
import com.pribenix.akconnect.streaming.tidal.service.TidalTreeManager.TidalTreeGroup;

public class TidalItem extends MediaContainer {

    public static final Parcelable.Creator<TidalItem> CREATOR = new Parcelable.Creator<TidalItem>() {
        @Override
        public TidalItem createFromParcel(Parcel source) {
            return new TidalItem(source);
        }

        @Override
        public TidalItem[] newArray(int size) {
            return new TidalItem[size];
        }
    };

    private int sortOrder = -1;
    private TidalTreeGroup treeGroup = TidalTreeGroup.NONE;

    /**
     * Rejects a null objectId with IllegalArgumentException. A null parentId becomes "0" and a
     * null treeGroup becomes NONE. Album art is set only when an image size other than NONE and a
     * non-null cover are both given.
     */
    TidalItem(int sortOrder, String parentId, String objectId, String title, TidalImage image, String cover, ContainerType containerType, TidalTreeGroup treeGroup) {
        super();

        if (objectId == null)
            throw new IllegalArgumentException("Container id must not be null!");

        this.sortOrder = sortOrder;

        setObjectId(objectId);

        setParentId(parentId == null ? "0" : parentId);

        setTitle(title);
        setUri(DeviceType.TIDAL.getName());
        setResource(DeviceType.TIDAL);

        setContainerType(containerType);

        setContainerClass(containerType);

        if (image != null && image != TidalImage.NONE &&
            cover != null) {
            setAlbum(TidalImage.getImageUrl(cover, image));
        }

        this.treeGroup = treeGroup == null ? TidalTreeGroup.NONE : treeGroup;
    }

    /**
     * Reads sortOrder, then the tree group id resolved back through valueOfId, matching
     * writeToParcel's order.
     */
    TidalItem(Parcel in) {
        super(in);

        this.sortOrder = in.readInt();

        this.treeGroup = TidalTreeGroup.valueOfId(in.readString());
    }

    public TidalTreeGroup getTreeGroup2() {
        return treeGroup;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(this.sortOrder);

        // The group is stored by its id string, which the parcel constructor maps back to a
        // TidalTreeGroup.
        dest.writeString(this.treeGroup.getId());
    }
}
