/*
 * A read-only holder of the creator's id, name and type; with no setters, id stays 0 and the
 * strings stay null unless set by reflection.
 */
package com.pribenix.akconnect.streaming.tidal.service;

/**
 * The user or editor who made a playlist.
 */
public class TidalCreator {
    private int id;
    private String name;
    private String type;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
