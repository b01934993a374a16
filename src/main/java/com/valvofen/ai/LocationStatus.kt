package com.valvofen.ai

/**
 * Granular state of the location acquisition pipeline, used by the UI to show
 * the user an accurate, honest status indicator rather than a binary "on/off".
 */
enum class LocationStatus {
    /** Service started, no fix yet. */
    ACQUIRING,
    /** A valid GPS/network fix is active and recent. */
    ACTIVE,
    /** We have a cached fix but it is stale or GPS was lost. */
    STALE,
    /** Device GPS provider is disabled in system settings. */
    GPS_OFF,
    /** Location permission was denied. */
    PERMISSION_DENIED,
    /** No fix obtained within the timeout window. */
    TIMEOUT,
    /** Something unexpected went wrong fetching the location. */
    ERROR
}
