package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

/**
 * One allowed or blocked domain of a mode (an item of "url_settings"); id is null for a new one.
 */
class WebsiteSetting(
    @SerializedName("id") val id: Long?,
    @SerializedName("top_level_domain") val topLevelDomain: String?,
    @SerializedName("action") val action: String?,
    @SerializedName("log") val log: Boolean,
    @SerializedName("mask") val mask: Boolean,
    @SerializedName("is_customizable") val isCustomizable: Boolean,
    @SerializedName("mode_id") val modeId: String?
)
