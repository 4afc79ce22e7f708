/*
 * Wraps one favorited item of any type T together with its created text, both read-only.
 */
package com.pribenix.akconnect.streaming.tidal.service;

public class TidalFavorite<T> {

    private T item;
    private String created;

    public String getCreated() {
        return created;
    }

    public T getItem() {
        return item;
    }
}
