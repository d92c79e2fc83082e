/*
 * Gson model of one application's setting within a mode: its action, logging and masking flags,
 * and whether it is customizable.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class ApplicationSetting(
    @SerializedName("id") val id: Long,
    @SerializedName("application_id") val applicationId: Long,
    @SerializedName("action") val action: String,
    @SerializedName("mode_id") val modeId: String,
    @SerializedName("log") val log: Boolean,
    @SerializedName("mask") val mask: Boolean,
    @SerializedName("is_customizable") val isCustomizable: Boolean,
)
