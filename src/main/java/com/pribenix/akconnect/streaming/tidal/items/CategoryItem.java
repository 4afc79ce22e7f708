/*
 * Builds a folder container for a TidalCategory so that categories can be browsed like folders. It
 * adds no state of its own, so parceling relies entirely on TidalItem's fields.
 */
package com.pribenix.akconnect.streaming.tidal.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.media2.ContainerType;
import com.pribenix.akconnect.streaming.tidal.service.TidalCategory;
import com.pribenix.akconnect.streaming.tidal.service.TidalTreeManager.TidalCategoryItem;

public class CategoryItem extends TidalItem {

    public static final Parcelable.Creator<CategoryItem> CREATOR = new Parcelable.Creator<CategoryItem>() {
        @Override
        public CategoryItem createFromParcel(Parcel source) {
            return new CategoryItem(source);
        }

        @Override
        public CategoryItem[] newArray(int size) {
            return new CategoryItem[size];
        }
    };

    private CategoryItem(Parcel in) {
        super(in);
    }

    /**
     * The object id is derived from the category's path rather than an id, combined with
     * sortOrder. The category image is the art source and the container type is FOLDER.
     */
    public CategoryItem(@NonNull TidalCategoryItem categoryItem, String id, @NonNull TidalCategory category, int sortOrder) {
        super(sortOrder, id, categoryItem.getItemId(category.getPath(), sortOrder), category.getName(), categoryItem.getProperty().getImage(), category.getImage(), ContainerType.FOLDER, categoryItem.getProperty().getTreeGroup());
    }
}
