/*
 * Holds the status, sub-status and user-facing message of an error reply. There are no setters or
 * constructors here, so the values are read-only.
 */
package com.pribenix.akconnect.streaming.tidal.service;

public class TidalError {

    private int status;
    private int subStatus;
    private String userMessage;

    public int getStatus() {
        return status;
    }

    public int getSubStatus() {
        return subStatus;
    }

    public String getUserMessage() {
        return userMessage;
    }

}
