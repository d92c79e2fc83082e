/*
 * Gson model of one parental mode setting for a user, with every field nullable.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

/**
 * DurationInMinutes counts minutes, so 90 means an hour and a half. StartTime stays a raw string.
 */
data class ParentalMode(
    @SerializedName("duration_in_minutes")
    val durationInMinutes: Int?,
    @SerializedName("id")
    val id: Int?,
    @SerializedName("mode_id")
    val modeId: String?,
    @SerializedName("start_time")
    val startTime: String?,
    @SerializedName("user_id")
    val userId: String?
)
