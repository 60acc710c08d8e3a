/*
 * States of loading, expanding and saving a playlist, with their outcomes, plus UNKNOWN.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Where a PlaylistManager stands with its playlist. The managers store the name in their
 * preferences and send it in their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
