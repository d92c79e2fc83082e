/*
 * Gson model for one app's social media entry; the icon URL and the protection-support flag may be
 * absent, so both are nullable.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class SocialMediaSetting(
    @SerializedName("app_action")
    val appAction: String,

    @SerializedName("app_name")
    val appName: String,

    @SerializedName("icon_url")
    val iconUrl: String?,

    @SerializedName("supports_protection")
    val supportsProtection: Boolean?
)
