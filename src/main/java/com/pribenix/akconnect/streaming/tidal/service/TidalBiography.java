/*
 * A read-only holder of two strings; with no constructor or setters, both stay null unless
 * something sets them by reflection.
 */
package com.pribenix.akconnect.streaming.tidal.service;

/**
 * An artist's biography text and where it comes from.
 */
public class TidalBiography {
    private String text;
    private String source;

    public String getText() {
        return text;
    }

    public String getSource() {
        return source;
    }
}
