/*
 * Builds a plain folder container straight from a tree entry, with no service object behind it. It
 * adds no state, so parceling is handled entirely by TidalItem.
 */
package com.pribenix.akconnect.streaming.tidal.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.media2.ContainerType;
import com.pribenix.akconnect.streaming.tidal.service.TidalTreeManager.TidalTreeItem;

public class FolderItem extends TidalItem {

    public static final Parcelable.Creator<FolderItem> CREATOR = new Parcelable.Creator<FolderItem>() {
        @Override
        public FolderItem createFromParcel(Parcel source) {
            return new FolderItem(source);
        }

        @Override
        public FolderItem[] newArray(int size) {
            return new FolderItem[size];
        }
    };

    private FolderItem(Parcel in) {
        super(in);
    }

    /**
     * No cover is passed, so TidalItem never sets an album art URL for folders. The object id is
     * taken from the tree entry as is, without sortOrder.
     */
    public FolderItem(@NonNull TidalTreeItem treeItem, String id, int sortOrder) {
        super(sortOrder, id, treeItem.getItemId(), treeItem.getTitle(), treeItem.getProperty().getImage(), null, ContainerType.FOLDER, treeItem.getProperty().getTreeGroup());
    }
}
