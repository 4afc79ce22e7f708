/*
 * Pairs a cloned MediaItem with an integer index, and compares and hashes the pair by the index
 * alone.
 */
package com.pribenix.akconnect.model.media2;

import android.support.annotation.NonNull;

public class IndexedMediaItem {

    private int index = 0;
    private MediaItem item = null;

    public IndexedMediaItem(@NonNull MediaItem item, int index) throws CloneNotSupportedException {
        // The clone keeps later setter calls on the caller's item from reaching this copy.
        this.item = (MediaItem) item.clone();
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    @NonNull
    public MediaItem getItem(){
        return item;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof IndexedMediaItem) {
            // The items are never compared: two wrappers with index 3 are equal whatever they
            // hold.
            if (((IndexedMediaItem)o).getIndex() == index) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return index;
    }
}
