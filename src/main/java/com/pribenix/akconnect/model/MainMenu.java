package com.pribenix.akconnect.model;

/**
 * Top-level sections; LIBRARY is the default and what stop() resets to.
 */
public enum MainMenu {

    LIBRARY,
    SPEAKER,
    PLAYLIST,
    SETTINGS,

    EXIT
}
