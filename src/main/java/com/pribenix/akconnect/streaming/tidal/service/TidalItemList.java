/*
 * A read-only page holder; getItems returns the stored list itself. offset stays 0 and items stays
 * null unless they are set by reflection.
 */
package com.pribenix.akconnect.streaming.tidal.service;

import java.util.List;

/**
 * One page of a TIDAL list: the offset the server started at and the items of the page.
 */
public class TidalItemList<T> {
    private int offset;
    private List<T> items;

    public int getOffset() {
        return offset;
    }

    public List<T> getItems() {
        return items;
    }
}
