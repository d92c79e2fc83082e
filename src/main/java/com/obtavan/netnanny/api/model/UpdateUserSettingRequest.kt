/*
 * Request updating one user's settings, from screen time limits and overrides to content filtering
 * and device protections.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class UpdateUserSettingRequest(
    @SerializedName("user_id")
    val userId: String,

    @SerializedName("settings")
    val settings: Settings
) : BaseRequest("/user/settings/update") {
    /**
     * All fields default to null, so one request can change any subset; under Gson's default
     * settings nulls are omitted, leaving unset values out of the JSON. screenTimeLimitInMinutes
     * holds a list of minute values rather than one number.
     */
    class Settings(
        @SerializedName("screen_time_exhausted_mode_id")
        val screenTimeExhaustedModeId: String? = null,

        @SerializedName("screen_time_override_date")
        val screenTimeOverrideDate: String? = null,

        @SerializedName("screen_time_override_in_minutes")
        val screenTimeOverrideInMinutes: Int? = null,

        @SerializedName("screen_time_limit_in_minutes")
        val screenTimeLimitInMinutes: List<Int>? = null,

        @SerializedName("force_safe_search")
        val forceSafeSearch: Boolean? = null,

        @SerializedName("mask_profanity")
        val maskProfanity: Boolean? = null,

        @SerializedName("zift_removal_protection")
        val removalProtection: Boolean? = null,

        @SerializedName("block_android_settings")
        val blockAndroidSettings: Boolean? = null
    )
}
