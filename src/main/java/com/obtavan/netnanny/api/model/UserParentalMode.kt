/*
 * Parental mode entry: an Int id, a mode id, and a start time with a duration in minutes, all
 * nullable.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class UserParentalMode(
    @SerializedName("duration_in_minutes")
    val durationInMinutes: Int?,
    @SerializedName("id")
    val id: Int?,
    @SerializedName("mode_id")
    val modeId: String?,
    @SerializedName("start_time")
    val startTime: String?
)
