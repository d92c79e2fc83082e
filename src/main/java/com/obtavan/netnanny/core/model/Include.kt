/*
 * Lists the optional data sections a request can include, each paired with its lowercase wire text
 * in string.
 */
package com.obtavan.netnanny.core.model

enum class Include(val string: String) {
    AVATAR_DOWNLOAD_URL("avatar_download_url"),
    BASE_INFO("base_info"),
    CHILD_STATUS("child_status"),
    CURRENT_RULE("current_rule"),
    /**
     * The wire text writes screentime as one word, unlike the constant name.
     */
    LATEST_ACCUMULATED_SCREEN_TIME("latest_accumulated_screentime"),
    LATEST_LOCATION("latest_location"),
    MODES("modes"),
    PARENTAL_MODES("parental_modes"),
    TIME_BLOCKS("time_blocks");
}
