/*
 * Maps each feed kind to the lowercase string that identifies it; these strings may hold
 * underscores or a slash, as in location/geofence.
 */
package com.obtavan.netnanny.core.model

enum class FeedType(val string: kotlin.String) {
    //region Values
    ADVICE("advice"),
    APPLICATION_USAGE("applications_usage"),
    BLOCK("block"),
    ALERT("alert"),
    CHILD_APP_INSTALL("child_app_install"),
    INSTALL("install"),
    LOCATION_GEO_FENCE("location/geofence"),
    SCREEN_TIME_EXHAUSTED("screentime_exhausted"),
    SEARCH("search"),
    REQUEST_ACCESS("request_access"),
    WARN("warn")
    //endregion
}
