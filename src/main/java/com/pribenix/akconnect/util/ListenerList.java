/*
 * Keeps a duplicate-free list of listeners behind a lock on the backing list. getItems hands out a
 * copy, so callers can iterate and notify while other threads add or remove entries.
 */
package com.pribenix.akconnect.util;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;

public class ListenerList<T> {
    private final ArrayList<T> items = new ArrayList<>();

    @NonNull
    public Collection<T> getItems() {
        ArrayList<T> list = new ArrayList<>();
        synchronized (items) {
            list.addAll(items);
            return list;
        }
    }

    public void addItem(T item) {
        synchronized (items) {
            // Duplicates are judged by equals, so adding an equal listener twice has no effect.
            if (!items.contains(item)) {
                items.add(item);
            }
        }
    }

    public void removeItem(T item) {
        synchronized (items) {
            items.remove(item);
        }
    }
}
