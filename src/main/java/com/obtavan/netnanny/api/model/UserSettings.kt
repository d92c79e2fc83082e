/*
 * Per-user setting flags and screen-time values from the API; every field is nullable, so an
 * absent key leaves it null.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

/**
 * Several properties differ from their keys, e.g. force_safe_search becomes
 * isForceSafeSearchEnabled, and screen_time_limit_in_minutes holds a list of Int minutes, not a
 * single value.
 */
class UserSettings(
    @SerializedName("force_safe_search")
    val isForceSafeSearchEnabled: Boolean?,
    @SerializedName("allow_requests_from_child")
    val isRequestsFromChildEnabled: Boolean?,
    @SerializedName("zift_removal_protection")
    val isRemovalProtectionEnabled: Boolean?,
    @SerializedName("mask_profanity")
    val isMaskProfanityEnabled: Boolean?,
    @SerializedName("screen_time_limit_in_minutes")
    val screenTimeLimitsInMinutes: List<Int>?,
    @SerializedName("screen_time_exhausted_mode_id")
    val screenTimeExhaustedModeId: String?,
    @SerializedName("track_location")
    val isTrackLocationEnabled: Boolean?,
    @SerializedName("screen_time_override_in_minutes")
    val screenTimeOverrideInMinutes: Int?,
    @SerializedName("screen_time_override_date")
    val screenTimeOverrideDate: String?,
    @SerializedName("block_android_settings")
    val isBlockAndroidSettings: Boolean?
)
