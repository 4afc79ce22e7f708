/*
 * Pairs a contributor's name with the role they had, both read-only.
 */
package com.pribenix.akconnect.streaming.tidal.service;

public class TidalContributor {

    private String name;
    private String role;

    public String getName() {
        return name;
    }

    public String getRole() {
        return role;
    }
}
